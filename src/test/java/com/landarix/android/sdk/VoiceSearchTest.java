/*
 * Runs voice searches built by search() against the SearchServer started before each test, and
 * checks the callbacks, states and info that Outcome records. The server does not recognise
 * speech. For each stream it sends a partial transcript every 0.25 s of samples and ends with a
 * Done partial. Its answer is "You said: " plus the audio's length and loudness, so the tests
 * check that text rather than recognised words. Each case waits with TestSupport.awaitMain until
 * Outcome records an end before it reads any fields.
 */
package com.landarix.android.sdk;

import com.landarix.TestSupport;
import com.landarix.core.model.sdk.PartialTranscript;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SearchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    private SearchServer server;

    /** Keeps what a VoiceSearchListener was told. */
    static class Outcome extends TextSearchTest.Outcome implements VoiceSearchListener {
        final List<PartialTranscript> transcripts = new CopyOnWriteArrayList<>();
        volatile boolean recordingStopped;

        public void onTranscriptionUpdate(PartialTranscript transcript) {
            transcripts.add(transcript);
        }

        public void onRecordingStopped() {
            recordingStopped = true;
        }
    }

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Only builds the search, without starting it. The port is a parameter so that a test can aim
     * the search at a port where nothing listens.
     */
    private VoiceSearch search(InputStream audio, String key, int port, Outcome outcome) {
        return new VoiceSearch.Builder().setEndpoint("ws://127.0.0.1:" + port + "/v1/audio")
                .setRequestInfo(TestSupport.requestInfo()).setAudioSource(audio)
                .setClientId(TestSupport.CLIENT_ID).setClientKey(key).setListener(outcome).build();
    }

    @Test
    public void voiceSearchStreamsAudioAndAnswers() throws Exception {
        Outcome outcome = new Outcome();
        // The audio is held back until the state right after start() has been read.
        CountDownLatch started = new CountDownLatch(1);
        // Every read blocks on the latch, so no audio reaches the search before the test has
        // checked the state just after start(). Without the latch, the search could already have
        // moved past STATE_STARTED.
        InputStream audio = new FilterInputStream(TestSupport.pcm(1000, 1000)) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    started.await();
                } catch (InterruptedException e) {
                    // read may only throw IOException, so the interruption is reported as its I/O
                    // subtype.
                    throw new InterruptedIOException();
                }
                return super.read(buffer, offset, length);
            }
        };
        VoiceSearch search = search(audio, TestSupport.CLIENT_KEY, server.wsPort(), outcome);
        search.start();
        assertEquals(VoiceSearchState.STATE_STARTED, search.getState());
        started.countDown();
        TestSupport.awaitMain(outcome::ended);

        assertTrue(outcome.recordingStopped);
        assertFalse(outcome.transcripts.isEmpty());
        // After the server sends a Done partial it sends no more partials, whether that Done came
        // from quiet after loud audio or from the end of audio. So the last partial kept must be
        // done.
        assertTrue(outcome.transcripts.get(outcome.transcripts.size() - 1).isDone());
        assertTrue(outcome.response.getResults().get(0).getWrittenResponse().startsWith("You said: 2.00 s of audio"));
        assertEquals(VoiceSearchState.STATE_FINISHED, search.getState());
        assertNull(outcome.info.getErrorType());
        assertFalse(outcome.info.getPartialTranscriptFullLatencyAmounts().isEmpty());
    }

    @Test
    public void stopAbortAndErrorPaths() throws Exception {
        // stopRecording() ends an endless recording; the search still answers.
        Outcome stopped = new Outcome();
        VoiceSearch search = search(TestSupport.endlessTone(), TestSupport.CLIENT_KEY, server.wsPort(), stopped);
        search.start();
        // Waiting for a first partial proves that audio is already streaming and was accepted
        // before recording is stopped.
        TestSupport.awaitMain(() -> !stopped.transcripts.isEmpty());
        search.stopRecording();
        assertEquals(VoiceSearchState.STATE_SEARCHING, search.getState());
        TestSupport.awaitMain(stopped::ended);
        assertTrue(stopped.recordingStopped);
        assertEquals(VoiceSearchInfo.VadSource.MANUAL, stopped.info.getVadSource());
        assertTrue(stopped.response.getResults().get(0).getWrittenResponse().startsWith("You said: "));

        // abort() gives onAbort and no response.
        Outcome aborted = new Outcome();
        search = search(TestSupport.endlessTone(), TestSupport.CLIENT_KEY, server.wsPort(), aborted);
        search.start();
        TestSupport.awaitMain(() -> !aborted.transcripts.isEmpty());
        search.abort();
        TestSupport.awaitMain(aborted::ended);
        // The pause gives any late callback time to arrive after onAbort, so the null response
        // checked below also rules out an answer that comes later.
        Thread.sleep(500);
        TestSupport.awaitMain(aborted::ended);
        assertTrue(aborted.aborted);
        assertNull(aborted.response);
        assertEquals(VoiceSearchState.STATE_ABORTED, search.getState());

        // A wrong key and a server that is not there each end in onError with their type.
        Outcome refused = new Outcome();
        // With a key other than the server's, the nonce signature does not match. The server then
        // sends an error with "Authentication failed" and closes the connection.
        search = search(TestSupport.pcm(500, 0), TestSupport.newKey(), server.wsPort(), refused);
        search.start();
        TestSupport.awaitMain(refused::ended);
        assertEquals(VoiceSearchState.STATE_ERROR, search.getState());
        assertEquals(VoiceSearchInfo.ErrorType.NETWORK, refused.info.getErrorType());
        assertTrue(refused.error.getMessage().contains("Authentication failed"));

        Outcome unreachable = new Outcome();
        // After stop(), nothing listens on this port, so the WebSocket connection itself fails.
        int closedPort = server.httpPort();
        server.stop();
        search(TestSupport.pcm(500, 0), TestSupport.CLIENT_KEY, closedPort, unreachable).start();
        TestSupport.awaitMain(unreachable::ended);
        assertEquals(VoiceSearchInfo.ErrorType.NETWORK, unreachable.info.getErrorType());
        assertNull(unreachable.response);
    }
}

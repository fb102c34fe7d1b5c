/*
 * Runs PhraseSpotterReader over generated or scripted input streams. The reader pulls audio on its
 * own thread and reports onPhraseSpotted or onError to its listener. Each test starts the reader,
 * waits on the Recorder latch or polls isRunning, then stops it and checks which callbacks came. A
 * done count still at 1 means no callback arrived at all.
 */
package com.landarix.android.libphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// No @Config: the native library can be loaded by one sandbox only.
@RunWith(RobolectricTestRunner.class)
public class PhraseSpotterTest {

    /** Counts callbacks; done opens on the first one. */
    static class Recorder implements PhraseSpotterReader.Listener {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger spotted = new AtomicInteger();
        volatile Exception error;

        public void onPhraseSpotted() { spotted.incrementAndGet(); done.countDown(); }
        public void onError(Exception ex) { error = ex; done.countDown(); }
    }

    /** 16-bit little-endian mono PCM at 16 kHz: a square wave of the given amplitude. */
    static byte[] pcm(int ms, int amplitude) {
        // 32 bytes per millisecond is 16 samples of 2 bytes each. i / 20 flips the sign every 20
        // samples, giving a 40-sample period, which is 400 Hz at 16 kHz. Amplitude 0 gives silence
        // of the same length.
        byte[] b = new byte[ms * 32];
        for (int i = 0; i < b.length / 2; i++) {
            short v = (short) ((i / 20) % 2 == 0 ? amplitude : -amplitude);
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    /** Endless silence. */
    static class Silence extends InputStream {
        @Override public int read() { return 0; }
        /**
         * Fills every requested byte with zero and never returns -1, so the reader never sees the
         * audio end.
         */
        @Override public int read(byte[] b, int off, int len) { Arrays.fill(b, off, off + len, (byte) 0); return len; }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before the deadline, so one that is already true passes at
        // once; after 5 s the assertion fails the test.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void spotsPhraseInLoudStretch() throws Exception {
        // Fails here, rather than later, if the spotter cannot run in this sandbox.
        assertTrue(PhraseSpotterStream.isSupported());
        byte[] audio = new byte[32000 * 2];  // 0.5 s silence, 1 s loud, 0.5 s silence
        // Offset 16000 bytes is 0.5 s at 32 bytes per ms. The loud part fills the next 32000 bytes
        // and leaves the last 16000 zero.
        System.arraycopy(pcm(1000, 8000), 0, audio, 16000, 32000);

        PhraseSpotterReader reader = new PhraseSpotterReader(new ByteArrayInputStream(audio));
        reader.setConfidenceScoreThreshold(0.8f);
        assertEquals(0.8f, reader.getConfidenceScoreThreshold(), 0f);
        Recorder recorder = new Recorder();
        reader.setListener(recorder);
        reader.start();

        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        reader.stop();
        // Exactly one callback for the whole loud stretch.
        assertEquals(1, recorder.spotted.get());
        assertNull(recorder.error);
        assertFalse(reader.isRunning());
    }

    @Test
    public void errorAndStopPaths() throws Exception {
        // Silence: no callback until stop, which returns once the thread has ended.
        Recorder recorder = new Recorder();
        PhraseSpotterReader reader = new PhraseSpotterReader(new Silence());
        reader.setListener(recorder);
        reader.start();
        waitFor(reader::isRunning);
        // Gives the thread time to read and process silence before it is stopped.
        Thread.sleep(200);
        reader.stop();
        assertFalse(reader.isRunning());
        // Still 1, so the silence produced no callback.
        assertEquals(1, recorder.done.getCount());

        // The thread released the stream, so the reader cannot start again.
        try {
            reader.start();
            fail("expected IllegalStateException");
        } catch (IllegalStateException expected) {
        }

        // A failing read gives onError.
        IOException failure = new IOException("read failed");
        recorder = new Recorder();
        // Only read() is overridden. InputStream's bulk read calls it, so the failure reaches the
        // reader on its first read.
        reader = new PhraseSpotterReader(new InputStream() {
            @Override public int read() throws IOException { throw failure; }
        });
        reader.setListener(recorder);
        reader.start();
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        reader.stop();
        // assertSame shows that the listener receives the very exception the stream threw.
        assertSame(failure, recorder.error);
        assertEquals(0, recorder.spotted.get());

        // Audio that ends before a phrase ends the reader and closes the input, with no callback.
        AtomicInteger closed = new AtomicInteger();
        recorder = new Recorder();
        // pcm(100, 0) is 3200 zero bytes, too short for any phrase. close is overridden to count
        // calls. A new variable is used because the lambda below needs an effectively final one,
        // and reader is reassigned.
        PhraseSpotterReader endedReader = new PhraseSpotterReader(new ByteArrayInputStream(pcm(100, 0)) {
            @Override public void close() { closed.incrementAndGet(); }
        });
        endedReader.setListener(recorder);
        endedReader.start();
        // A count of 1 shows the reader closed its input exactly once when the data ran out.
        waitFor(() -> closed.get() == 1 && !endedReader.isRunning());
        assertEquals(1, recorder.done.getCount());

        // stopAsync returns at once; the thread ends soon after.
        recorder = new Recorder();
        PhraseSpotterReader asyncReader = new PhraseSpotterReader(new Silence());
        asyncReader.setListener(recorder);
        asyncReader.start();
        waitFor(asyncReader::isRunning);
        // Unlike stop, stopAsync does not wait for the thread, so isRunning is polled afterwards.
        asyncReader.stopAsync();
        waitFor(() -> !asyncReader.isRunning());
        assertEquals(1, recorder.done.getCount());
    }
}

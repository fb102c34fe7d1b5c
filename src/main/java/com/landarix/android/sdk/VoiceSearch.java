/*
 * Runs one voice search over a websocket. start() moves INIT to STARTED, opens a
 * WebsocketVoiceConnection and spawns RecordingThread, which copies the audio source into pooled
 * buffers on the connection's audio queue while the state stays STARTED. Recording ends at end of
 * audio, on stopRecording(), or when the server marks a transcript done. The state then becomes
 * SEARCHING, and the thread queues ByteOutput.STOP and closes the source. The first response,
 * error, timeout or abort wins through finish(), which sets the end state under stateLock and
 * stops the connection. Every listener call is posted to the main looper, and a static
 * conversation state carries from one search's response into the next.
 */
package com.landarix.android.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.android.sdk.bytesplitter.ByteOutput;
import com.landarix.android.sdk.impl.connection.VoiceConnection;
import com.landarix.android.sdk.impl.connection.VoiceConnectionConfig;
import com.landarix.android.sdk.impl.connection.WebsocketVoiceConnection;
import com.landarix.android.sdk.util.ByteBufferPool;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.android.sdk.util.MonitoredPartialTranscript;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * One voice search: start() streams the audio source (16 kHz mono 16-bit PCM) to the server and
 * the listener hears, on the main thread, of partial transcripts, the end of recording and the
 * outcome. An instance serves a single search.
 */
@Exposed
public class VoiceSearch {

    /** The audio endpoint on the host of the default text endpoint. */
    private static final String DEFAULT_ENDPOINT =
            "wss://" + URI.create(new AsyncTextSearch.Builder().getEndpoint()).getAuthority() + "/v1/audio";
    /**
     * Despite its name, it is passed to the connection as the receiving timeout.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Volatile so that a state kept by one thread is seen by the next search, which may start on
     * another thread.
     */
    private static volatile JsonNode savedConversationState;

    @Exposed
    public static boolean isDebug() {
        // One flag shared by every search, text and voice.
        return AsyncTextSearch.isDebug();
    }

    @Exposed
    public static JsonNode getSavedConversationState() {
        return savedConversationState;
    }

    @Exposed
    public static void setSavedConversationState(JsonNode savedConversationState) {
        VoiceSearch.savedConversationState = savedConversationState;
    }

    /**
     * Keeps the conversation state that a response's first result carries, for the next search,
     * text or voice.
     */
    public static void keepConversationState(HoundResponse response) {
        // A response with no results, or whose first result has no state, leaves the saved state
        // as it was rather than clearing it.
        if (!response.getResults().isEmpty()
                && response.getResults().get(0).getConversationState() != null) {
            savedConversationState = response.getResults().get(0).getConversationState();
        }
    }

    @Exposed
    public static class Builder {
        private String endpoint = DEFAULT_ENDPOINT;
        private HoundRequestInfo requestInfo;
        private InputStream audioSource;
        private String clientId;
        private String clientKey;
        private VoiceSearchListener listener;

        @Exposed
        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        @Exposed
        public Builder setRequestInfo(HoundRequestInfo requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        /** Raw 16 kHz mono 16-bit PCM; the search closes it when recording ends. */
        @Exposed
        public Builder setAudioSource(InputStream audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        @Exposed
        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        @Exposed
        public Builder setClientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        @Exposed
        public Builder setListener(VoiceSearchListener listener) {
            this.listener = listener;
            return this;
        }

        @Exposed
        public VoiceSearch build() {
            // The required fields are checked in order and the first missing one throws. The
            // endpoint starts at the default, so it is null only if it was explicitly set to null.
            if (endpoint == null) {
                throw new IllegalArgumentException("Endpoint must not be null");
            }
            if (requestInfo == null) {
                throw new IllegalArgumentException("You must set a request info");
            }
            if (audioSource == null) {
                throw new IllegalArgumentException("You must set an audio source");
            }
            if (clientId == null) {
                throw new IllegalArgumentException("You must set a clientId");
            }
            if (clientKey == null) {
                throw new IllegalArgumentException("You must set a clientKey");
            }
            if (listener == null) {
                throw new IllegalArgumentException("You must set a listener");
            }
            return new VoiceSearch(this);
        }
    }

    private final Builder builder;
    private final VoiceSearchListener listener;
    /**
     * Bound to the main looper, so listener calls run on the main thread whichever thread the
     * connection or the recording thread reports from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VoiceSearchInfo.Builder searchInfoBuilder = new VoiceSearchInfo.Builder();
    /**
     * One latency per partial transcript received while the search is running.
     */
    private final List<Long> transcriptLatencies = new ArrayList<Long>();
    /**
     * Guards every read and change of state, so start(), endRecording() and finish() each test and
     * move it atomically against the recording thread and the connection callbacks.
     */
    private final Object stateLock = new Object();
    private VoiceSearchState state = VoiceSearchState.STATE_INIT;
    /**
     * Written by the recording thread and read by other threads, hence volatile. It is reset to 0
     * when recording stops.
     */
    private volatile int currentVolume;
    private VoiceConnection connection;

    private VoiceSearch(Builder builder) {
        this.builder = builder;
        this.listener = builder.listener;
    }

    @Exposed
    public VoiceSearchState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * @return the volume of the latest audio block, in dB of its RMS over one sample step
     */
    @Exposed
    public int getCurrentVolume() {
        return currentVolume;
    }

    @Exposed
    public void start() {
        // The check and the move to STARTED happen together under the lock, so a second start(),
        // even from another thread, throws instead of opening a second connection.
        synchronized (stateLock) {
            if (state != VoiceSearchState.STATE_INIT) {
                throw new IllegalStateException("A voice search can only be started once");
            }
            state = VoiceSearchState.STATE_STARTED;
        }
        final HoundRequestInfo requestInfo = builder.requestInfo;
        // The last kept conversation state is written into this search's request info before it is
        // sent. When no state is kept, whatever the request info already holds is left unchanged.
        if (savedConversationState != null) {
            requestInfo.setConversationState(savedConversationState);
        }
        searchInfoBuilder.withStartTime(SystemClock.elapsedRealtime());
        searchInfoBuilder.withRequestInfo(requestInfo);
        searchInfoBuilder.setPartialTranscriptFullLatencyAmounts(transcriptLatencies);

        final VoiceConnectionConfig config = new VoiceConnectionConfig()
                .setRequestInfo(requestInfo)
                .setClientId(builder.clientId)
                .setClientKey(builder.clientKey)
                .setEndpoint(Uri.parse(builder.endpoint))
                .setReceivingTimeout(CONNECT_TIMEOUT);
        // The listener is attached before start() so that no early callback is missed. The
        // recording thread starts only after the connection is assigned, because it offers buffers
        // to that connection's queue.
        connection = new WebsocketVoiceConnection(config);
        connection.setListener(connectionListener);
        connection.start();
        new RecordingThread().start();
    }

    /**
     * Ends the recording; the search goes on with the audio sent so far.
     */
    @Exposed
    public void stopRecording() {
        // Does nothing unless the search is still recording.
        endRecording(VoiceSearchInfo.VadSource.MANUAL);
    }

    @Exposed
    public void abort() {
        // Reports only when this call ended a running search; an abort before start() or after an
        // outcome is ignored. The recording thread sees the new state and stops reading.
        if (finish(VoiceSearchState.STATE_ABORTED)) {
            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            final VoiceSearchInfo info = searchInfoBuilder.build();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onAbort(info);
                }
            });
        }
    }

    /**
     * STARTED turns SEARCHING; the recording thread then puts STOP on the audio queue.
     */
    private void endRecording(VoiceSearchInfo.VadSource vadSource) {
        // Reached from the recording thread, stopRecording() and the transcript callback. Only the
        // first caller moves STARTED to SEARCHING, and the rest return, so onRecordingStopped is
        // posted once.
        synchronized (stateLock) {
            if (state != VoiceSearchState.STATE_STARTED) {
                return;
            }
            state = VoiceSearchState.STATE_SEARCHING;
        }
        searchInfoBuilder.withRecordingEndTime(SystemClock.elapsedRealtime());
        searchInfoBuilder.setVadSource(vadSource);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordingStopped();
            }
        });
    }

    /**
     * Moves a running search to its end state and stops the connection.
     *
     * @return false when the search had already ended or never started
     */
    private boolean finish(VoiceSearchState endState) {
        synchronized (stateLock) {
            // Both running states may end here, so a response or error during recording also ends
            // the search. The recording thread then leaves its loop because the state is no longer
            // STARTED.
            if (state != VoiceSearchState.STATE_STARTED && state != VoiceSearchState.STATE_SEARCHING) {
                return false;
            }
            state = endState;
        }
        // A connection that reported an error or a timeout has already stopped itself.
        if (connection.isRunning()) {
            connection.stop();
        }
        return true;
    }

    private void fail(VoiceSearchInfo.ErrorType errorType, final Exception ex) {
        // Nothing is reported when the search had already ended, so an error after a response or
        // abort is dropped.
        if (finish(VoiceSearchState.STATE_ERROR)) {
            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            searchInfoBuilder.withError(errorType, ex);
            final VoiceSearchInfo info = searchInfoBuilder.build();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ex, info);
                }
            });
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Example: the samples 3000 and -4000 give RMS sqrt((9e6 + 16e6) / 2) ≈ 3536, and 20 ×
     * log10(3536) ≈ 70.97, which truncates to 70. The RMS is floored at 1, so silence or an empty
     * block gives 0 rather than minus infinity. An odd trailing byte is ignored.
     */
    private static int volumeOf(byte[] pcm, int length) {
        long sum = 0;
        final int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            // Little-endian: the low byte is masked to 0..255, the high byte keeps its sign when
            // shifted, and the cast to short yields the signed 16-bit sample.
            final int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (long) sample * sample;
        }
        final double rms = samples == 0 ? 0 : Math.sqrt(sum / (double) samples);
        return (int) (20 * Math.log10(Math.max(rms, 1)));
    }

    /**
     * Reads the audio source into pooled buffers on the connection's queue while the search is
     * recording, then ends the audio with ByteOutput.STOP.
     */
    private class RecordingThread extends Thread {

        RecordingThread() {
            super("VoiceSearchRecording");
        }

        @Override
        public void run() {
            final ByteBufferPool pool = ByteBufferPool.getInstance();
            try {
                // Tested before each read, so after an abort, an error or the end of recording,
                // only a block already being read is still sent.
                while (VoiceSearch.this.getState() == VoiceSearchState.STATE_STARTED) {
                    final ByteBuffer buffer = pool.getBuffer();
                    // Asks for the buffer's full capacity, but fewer bytes may come back. The
                    // limit is set to the count read, so only those bytes go to the connection.
                    final int read = builder.audioSource.read(buffer.array(), 0, buffer.capacity());
                    // End of the audio source is treated like a manual stop, so the search goes on
                    // to a response using the audio already sent.
                    if (read < 0) {
                        pool.releaseBuffer(buffer);
                        endRecording(VoiceSearchInfo.VadSource.MANUAL);
                        break;
                    }
                    buffer.limit(read);
                    currentVolume = volumeOf(buffer.array(), read);
                    connection.getAudioDataInputQueue().offer(buffer);
                }
            } catch (IOException ex) {
                // A read failure ends the search as an AUDIO error. The finally block still queues
                // STOP and closes the source.
                fail(VoiceSearchInfo.ErrorType.AUDIO, ex);
            } finally {
                currentVolume = 0;
                // Queued on every exit from the loop, so the connection always learns that the
                // audio has ended. The source is closed afterwards, and a failure to close is
                // ignored.
                connection.getAudioDataInputQueue().offer(ByteOutput.STOP);
                try {
                    builder.audioSource.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private final VoiceConnection.Listener connectionListener = new VoiceConnection.Listener() {
        @Override
        public void onPartialTranscript(final MonitoredPartialTranscript partialTranscript) {
            // Transcripts that arrive when the search is not running are dropped without recording
            // a latency.
            if (getState() != VoiceSearchState.STATE_STARTED && getState() != VoiceSearchState.STATE_SEARCHING) {
                return;
            }
            transcriptLatencies.add(partialTranscript.getLatency());
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onTranscriptionUpdate(partialTranscript);
                }
            });
            // A done transcript ends recording, with SERVER recorded as the reason.
            if (partialTranscript.isDone()) {
                endRecording(VoiceSearchInfo.VadSource.SERVER);
            }
        }

        @Override
        public void onResponse(final HoundResponse response, String rawResponse) {
            searchInfoBuilder.withContentBody(rawResponse);
            if (!finish(VoiceSearchState.STATE_FINISHED)) {
                return;
            }
            // The conversation state is kept only from a response that actually ended the search.
            keepConversationState(response);
            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            final VoiceSearchInfo info = searchInfoBuilder.build();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response, info);
                }
            });
        }

        @Override
        public void onConnectionError(String message, Exception ex) {
            // A ParseException is reported as PROTOCOL, and any other exception as NETWORK.
            fail(ex instanceof ParseException ? VoiceSearchInfo.ErrorType.PROTOCOL
                    : VoiceSearchInfo.ErrorType.NETWORK, ex);
        }

        @Override
        public void onConnectionTimeout() {
            fail(VoiceSearchInfo.ErrorType.TIMEOUT, new TimeoutException("Voice search timed out"));
        }
    };
}

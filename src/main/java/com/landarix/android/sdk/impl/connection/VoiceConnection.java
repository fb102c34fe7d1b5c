/*
 * Contract for one streaming voice search: the caller sets a listener and starts the connection,
 * then feeds audio buffers into the queue while it runs. Each partial transcript arrives with its
 * measured latency.
 */
package com.landarix.android.sdk.impl.connection;

import com.landarix.android.sdk.util.MonitoredPartialTranscript;
import com.landarix.core.model.sdk.HoundResponse;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Streams the audio put on its queue to the server until ByteOutput.STOP; partial transcripts and
 * the response come to the listener from a background thread.
 */
public interface VoiceConnection {

    interface Listener {
        void onPartialTranscript(MonitoredPartialTranscript partialTranscript);

        void onResponse(HoundResponse response, String rawResponse);

        void onConnectionError(String message, Exception ex);

        void onConnectionTimeout();
    }

    /**
     * A BlockingQueue lets the recording thread and the sending thread hand buffers over without
     * any further locking.
     */
    BlockingQueue<ByteBuffer> getAudioDataInputQueue();

    void setListener(Listener listener);

    void start();

    boolean isRunning();

    void stop();
}

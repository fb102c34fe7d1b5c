/*
 * Wraps a PartialTranscript read from the server and pairs it with a latency. The three getters
 * forward to the wrapped object, so the fields inherited from PartialTranscript keep their
 * defaults and are not what callers see.
 */
package com.landarix.android.sdk.util;

import com.landarix.core.model.sdk.PartialTranscript;

/**
 * A partial transcript with the latency measured for it, handed to listeners as a
 * PartialTranscript.
 */
public class MonitoredPartialTranscript extends PartialTranscript {

    private final PartialTranscript partialTranscript;
    private final long latency;

    /**
     * Neither argument is checked; a null transcript fails only once one of the getters is called.
     */
    public MonitoredPartialTranscript(PartialTranscript partialTranscript, long latency) {
        this.partialTranscript = partialTranscript;
        this.latency = latency;
    }

    /**
     * @return milliseconds from sending the audio the transcript covers to its arrival
     */
    public long getLatency() {
        return latency;
    }

    @Override
    public String getPartialTranscript() {
        return partialTranscript.getPartialTranscript();
    }

    @Override
    public long getDurationMs() {
        return partialTranscript.getDurationMs();
    }

    @Override
    public boolean isDone() {
        return partialTranscript.isDone();
    }
}

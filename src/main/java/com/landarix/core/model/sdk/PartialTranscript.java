/*
 * Transcript fragment read from the server's JSON and validated by HoundMapper: the text must be
 * present, while DurationMS and Done read as 0 and false when absent.
 */
package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;

/**
 * Transcript so far of a voice search. The last one of a search is marked done.
 */
@SanityCheck
public class PartialTranscript {

    @MustExist
    @JsonProperty("PartialTranscript")
    String partialTranscript;

    /**
     * Milliseconds of audio the transcript covers.
     */
    @JsonProperty("DurationMS")
    long durationMs;

    @JsonProperty("Done")
    boolean done;

    public String getPartialTranscript() {
        return partialTranscript;
    }

    /**
     * PartialTranscriptionLatencyMonitor turns this duration into a count of audio bytes.
     */
    public long getDurationMs() {
        return durationMs;
    }

    public boolean isDone() {
        return done;
    }
}

package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Beta;
import com.landarix.core.HoundMapper;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.util.List;

/**
 * Container for key properties about a voice search.
 */
@Beta
public class VoiceSearchInfo {

    public enum VadSource {

        /** No VAD. Search was manually set to end. */
        MANUAL,

        /** Local VAD detected silence. */
        LOCAL,

        /** Server detected voice end. */
        SERVER,

        /** Search timed out, during or before recording. */
        TIMEOUT
    }

    public enum ErrorType {
        NETWORK,
        PROTOCOL,
        TIMEOUT,
        AUDIO,
        AUTHENTICATION,
        UNKNOWN
    }

    /**
     * In TextSearch these are SystemClock.elapsedRealtime() values in milliseconds. A value of -1
     * means the Builder never set it.
     */
    private final long startTime;
    private final long recordingEndTime;
    private final long endTime;
    private final long parseDuration;
    private final boolean vadEnabled;
    private final VadSource vadSource;
    private final String requestInfo;
    private final String contentBody;
    private final List<Long> partialTranscriptFullLatencyAmounts;
    private final List<Long> partialTranscriptNetworkLatencyAmounts;
    private final ErrorType errorType;
    private final Exception errorException;

    private VoiceSearchInfo(final Builder builder) {
        this.startTime = builder.startTime;
        this.recordingEndTime = builder.recordingEndTime;
        this.endTime = builder.endTime;
        this.parseDuration = builder.parseDuration;
        this.vadEnabled = builder.vadEnabled;
        this.vadSource = builder.vadSource;
        this.requestInfo = builder.requestInfo;
        this.contentBody = builder.contentBody;
        // The lists are kept by reference, so changes made by whoever passed them in show up here.
        this.partialTranscriptFullLatencyAmounts = builder.partialTranscriptFullLatencyAmounts;
        this.partialTranscriptNetworkLatencyAmounts = builder.partialTranscriptNetworkLatencyAmounts;
        this.errorType = builder.errorType;
        this.errorException = builder.errorException;
    }

    /**
     * @return
     *      The total duration of the search in milliseconds, from start time to end time.
     */
    public long getTotalDuration() {
        // No unset check is made. With start 5000 and an unset end of -1, the result is -5001.
        return endTime - startTime;
    }

    /** The duration of recording, if known, or -1. */
    public long getRecordingDuration() {
        // For example, start 1000 and recording end 3500 give 2500. With end 4200,
        // getReceivingDuration() gives 700.
        return (recordingEndTime >= 0) ? (recordingEndTime - startTime) : -1;
    }

    /** The duration of wait after recording stopped, if known, or -1. */
    public long getReceivingDuration() {
        return (recordingEndTime >= 0) ? (endTime - recordingEndTime) : -1;
    }

    /** @return The start time in ms. */
    public long getStartTime() {
        return startTime;
    }

    /** @return The recording end time in ms. */
    public long getRecordingEndTime() {
        return recordingEndTime;
    }

    /** @return The end time in ms. */
    public long getEndTime() {
        return endTime;
    }

    /** @return The parsing duration in ms. */
    public long getParseDuration() {
        return parseDuration;
    }

    /** @return True if VAD was enabled for the search. */
    public boolean isVadEnabled() {
        return vadEnabled;
    }

    /** @return The source of the VAD end of speech determination. */
    public VadSource getVadSource() {
        return vadSource;
    }

    /** @return The configured RequestInfo, JSON encoded. */
    public String getRequestInfo() {
        return requestInfo;
    }

    /** @return The content body of the HTTP response. */
    public String getContentBody() {
        return contentBody;
    }

    /** @return The type of error the request resulted in, if any. */
    public ErrorType getErrorType() {
        return errorType;
    }

    /** @return If this request resulted in an exception, return it. */
    public Exception getErrorException() {
        return errorException;
    }

    /**
     * @return List of PartialTranscript response latency values
     */
    public List<Long> getPartialTranscriptFullLatencyAmounts() {
        return partialTranscriptFullLatencyAmounts;
    }

    /**
     * @return List of PartialTranscript network latency values
     */
    public List<Long> getPartialTranscriptNetworkLatencyAmounts() {
        return partialTranscriptNetworkLatencyAmounts;
    }

    /**
     * The fields are volatile so different threads can set them. build() copies whatever values
     * are current at that moment.
     */
    public static class Builder {
        private volatile long startTime = -1;
        private volatile long recordingEndTime = -1;
        private volatile long endTime = -1;
        private volatile long parseDuration = -1;
        private volatile boolean vadEnabled;
        private volatile VadSource vadSource;
        private volatile String requestInfo;
        private volatile String contentBody;
        @SuppressWarnings("unused") private volatile String audioFilePath;
        private volatile List<Long> partialTranscriptFullLatencyAmounts;
        private volatile List<Long> partialTranscriptNetworkLatencyAmounts;
        private volatile ErrorType errorType;
        private volatile Exception errorException;

        public Builder withStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder withRecordingEndTime(long recordingEndTime) {
            this.recordingEndTime = recordingEndTime;
            return this;
        }

        public Builder withEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setVadEnabled(boolean vadEnabled) {
            this.vadEnabled = vadEnabled;
            return this;
        }

        public Builder setVadSource(VadSource vadSource) {
            this.vadSource = vadSource;
            return this;
        }

        public Builder withRequestInfo(String requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        public Builder withRequestInfo(HoundRequestInfo requestInfo) {
            // Serialised at once, so later changes to the object are not reflected.
            this.requestInfo = HoundMapper.get().writeValueAsString(requestInfo);
            return this;
        }

        public Builder withContentBody(String contentBody) {
            this.contentBody = contentBody;
            return this;
        }

        /**
         * Type and exception are always set together.
         */
        public Builder withError(ErrorType type, Exception ex) {
            this.errorType = type;
            this.errorException = ex;
            return this;
        }

        public Builder withParseDuration(long parseDuration) {
            this.parseDuration = parseDuration;
            return this;
        }

        public Builder setPartialTranscriptFullLatencyAmounts(List<Long> amounts) {
            this.partialTranscriptFullLatencyAmounts = amounts;
            return this;
        }

        public Builder setPartialTranscriptNetworkLatencyAmounts(List<Long> amounts) {
            this.partialTranscriptNetworkLatencyAmounts = amounts;
            return this;
        }

        public VoiceSearchInfo build() {
            return new VoiceSearchInfo(this);
        }
    }
}

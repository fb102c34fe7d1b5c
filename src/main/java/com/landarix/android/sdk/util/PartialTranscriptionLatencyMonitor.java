/*
 * The sender calls audioDataSent after each chunk, which records the running byte total and the
 * time. When a transcript arrives, getLatency converts its duration to bytes, finds the first send
 * that reached that many bytes and returns the time since that send. Both methods lock on the
 * instance, so they may be called from different threads.
 */
package com.landarix.android.sdk.util;

import android.os.SystemClock;

import com.landarix.core.model.sdk.PartialTranscript;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures, for each partial transcript, the time from sending the audio it covers to its
 * arrival. The audio a transcript covers is converted to bytes at the byte rate of the audio sent.
 */
public class PartialTranscriptionLatencyMonitor {

    /** 16 kHz mono 16-bit audio, as the voice search sends it. */
    private static final int PCM_16KHZ_BYTES_PER_SECOND = 16000 * 2;

    private final int bytesPerSecond;
    /** Bytes sent in all, after each send, and the time of that send. */
    private final List<long[]> sends = new ArrayList<long[]>();
    private long bytesSent;

    public PartialTranscriptionLatencyMonitor(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public static PartialTranscriptionLatencyMonitor getForSpeexAudio() {
        return new PartialTranscriptionLatencyMonitor(PCM_16KHZ_BYTES_PER_SECOND);
    }

    public synchronized void audioDataSent(int bytes) {
        bytesSent += bytes;
        // elapsedRealtime is monotonic, so changes to the wall clock do not skew the measured
        // latency.
        sends.add(new long[] {bytesSent, SystemClock.elapsedRealtime()});
    }

    /**
     * @return milliseconds since the last byte the transcript covers was sent, or 0 when nothing
     * was sent yet
     */
    public synchronized long getLatency(PartialTranscript transcript) {
        // Example: 1500 ms at 32000 bytes per second gives 48000 bytes; with sends recorded at
        // totals 32768 and 49152, the second send is the one chosen.
        final long bytesCovered = transcript.getDurationMs() * bytesPerSecond / 1000;
        for (long[] send : sends) {
            if (send[0] >= bytesCovered) {
                return SystemClock.elapsedRealtime() - send[1];
            }
        }
        // A transcript that covers more audio than was sent falls back to the time of the last
        // send.
        return sends.isEmpty() ? 0 : SystemClock.elapsedRealtime() - sends.get(sends.size() - 1)[1];
    }
}

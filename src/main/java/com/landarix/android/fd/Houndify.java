/*
 * Holds the process-wide settings that voice searches are built from: client id and key, how
 * request info is made, where audio comes from, a hook on each search builder, and the UI config.
 * get() makes one instance on the application context and returns that same instance afterwards,
 * so every setter changes shared state. Request info and audio fall back to defaults lazily. A
 * DefaultRequestInfoFactory is made on the first getRequestInfo(), and a fresh microphone stream
 * on each getAudioInputStream() when no stream was set.
 */
package com.landarix.android.fd;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * The settings that the search screen builds its voice searches from, one instance per process.
 */
@Exposed
public class Houndify {

    private static final int SAMPLE_RATE = 16000;

    /**
     * Created on the first get() and never cleared, so it lives as long as the process.
     */
    private static Houndify instance;

    private final Context context;
    private String clientId;
    private String clientKey;
    private RequestInfoFactory requestInfoFactory;
    private InputStream audioInputStream;
    private VoiceSearchBuilderInterceptor voiceSearchBuilderInterceptor;
    private final VoiceSearchUIConfig voiceSearchUIConfig = new VoiceSearchUIConfig();

    private Houndify(Context context) {
        this.context = context;
    }

    @Exposed
    public static synchronized Houndify get(Context context) {
        if (instance == null) {
            instance = new Houndify(context.getApplicationContext());
        }
        return instance;
    }

    @Exposed
    public String getClientId() {
        return clientId;
    }

    @Exposed
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Exposed
    public String getClientKey() {
        return clientKey;
    }

    @Exposed
    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    /**
     * Defaults to a DefaultRequestInfoFactory of the application context.
     */
    @Exposed
    public void setRequestInfoFactory(RequestInfoFactory requestInfoFactory) {
        this.requestInfoFactory = requestInfoFactory;
    }

    @Exposed
    public HoundRequestInfo getRequestInfo() {
        if (requestInfoFactory == null) {
            requestInfoFactory = new DefaultRequestInfoFactory(context);
        }
        return requestInfoFactory.create();
    }

    /**
     * Raw 16 kHz mono 16-bit PCM for the next search; null goes back to the microphone.
     */
    @Exposed
    public void setAudioInputStream(InputStream audioInputStream) {
        this.audioInputStream = audioInputStream;
    }

    /**
     * @return the stream set, else a new stream from the microphone
     */
    @Exposed
    public InputStream getAudioInputStream() {
        // A set stream is returned as it is on every call until it is cleared with null. A
        // microphone stream is made new each time and records nothing until its first read.
        return audioInputStream != null ? audioInputStream : new MicrophoneInputStream();
    }

    @Exposed
    public void setVoiceSearchBuilderInterceptor(VoiceSearchBuilderInterceptor interceptor) {
        this.voiceSearchBuilderInterceptor = interceptor;
    }

    @Exposed
    public VoiceSearchBuilderInterceptor getVoiceSearchBuilderInterceptor() {
        return voiceSearchBuilderInterceptor;
    }

    @Exposed
    public VoiceSearchUIConfig getVoiceSearchUIConfig() {
        return voiceSearchUIConfig;
    }

    /**
     * Makes the request info of each search.
     */
    @Exposed
    public interface RequestInfoFactory {
        HoundRequestInfo create();
    }

    /**
     * Sees every VoiceSearch.Builder before its search is built, for example to set the endpoint.
     */
    @Exposed
    public interface VoiceSearchBuilderInterceptor {
        void intercept(VoiceSearch.Builder builder);
    }

    /**
     * Records from the microphone from the first read until closed.
     */
    private static class MicrophoneInputStream extends InputStream {
        /**
         * Null until the first read opens it and again after close(), so reading a closed stream
         * reopens the microphone.
         */
        private AudioRecord audioRecord;

        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            // Delegates to the bulk read, where a negative count ends the stream. The byte is
            // masked to 0..255, so 0xFF returns 255 rather than the end-of-stream -1.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (audioRecord == null) {
                // The buffer is at least 8192 bytes, about a quarter second at 32000 bytes per
                // second, or the platform minimum if that is larger.
                final int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8192));
                audioRecord.startRecording();
            }
            final int read = audioRecord.read(buffer, offset, length);
            // AudioRecord reports failures as negative codes. Turning them into an IOException
            // lets the reader see a failed stream rather than an end of stream.
            if (read < 0) {
                throw new IOException("Microphone read failed: " + read);
            }
            return read;
        }

        @Override
        public synchronized void close() {
            // A second close, or a close before any read, does nothing.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
    }
}

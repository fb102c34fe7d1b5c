/*
 * Wraps a native phrase spotter whose state the JNI code keeps in native_context; the static block
 * loads the native library when the class is first initialized. The constructor creates the native
 * state, the audio and query methods forward to natives, and release frees the state once, guarded
 * by the released flag, with finalize calling release as a fallback.
 */
package com.landarix.android.libphs;

public class PhraseSpotterStream {
    static {
        System.loadLibrary("phrase_spotter_sh");
    }

    private volatile boolean released;
    private long native_context;  // accessed in JNI

    public static boolean isSupported() {
        return native_isSupported();
    }

    public PhraseSpotterStream() {
        native_init();
    }

    public void release() {
        // A second call does nothing, so explicit release followed by finalization frees the
        // native state once.
        if (!released) {
            native_release();
            released = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    /**
     * len is the count of valid bytes at the start of rawBlock; PhraseSpotterReader treats any
     * non-zero result as a failure.
     */
    public int processAudio(byte[] rawBlock, int len) {
        return native_processAudio(rawBlock, len);
    }

    public boolean isPhraseSpotted() {
        return native_isPhraseSpotted();
    }

    public boolean isVoiceDetected() {
        return native_isVoiceDetected();
    }

    public void restart() {
        native_restart();
    }

    public void enableSavedAudio(boolean enable) {
        native_enableSaveAudio(enable);
    }

    /**
     * Returns whatever the native side kept after enableSavedAudio(true).
     */
    public byte[] getSavedAudio() {
        return native_savedAudio();
    }

    // *********************************************************************************************
    // Natives
    // *********************************************************************************************
    private static native boolean native_isSupported();

    private native void native_init();
    private native int native_processAudio(byte[] rawBlock, int len);
    private native boolean native_isPhraseSpotted();
    private native boolean native_isVoiceDetected();
    private native void native_restart();
    private native void native_release();
    private native void native_enableSaveAudio(boolean enable);
    private native byte[] native_savedAudio();
    public  native void native_setConfidenceScoreThreshold(float value);

}

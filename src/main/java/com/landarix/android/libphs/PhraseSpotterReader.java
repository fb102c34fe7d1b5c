/*
 * Runs a read loop on its own thread that pulls up to 1024 bytes at a time from an InputStream,
 * passes each chunk to a PhraseSpotterStream and reports the outcome to a Listener. The
 * constructor builds the spotting stream, start resets it and starts the thread, and stop or
 * stopAsync interrupt the loop. The spotting stream is shared between the caller's thread and the
 * reader thread, and releaseResources releases it and sets it to null under the object lock.
 * Listener callbacks run on the reader thread while holding the same lock that setListener takes.
 */
package com.landarix.android.libphs;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads audio on a private thread and feeds it to a PhraseSpotterStream until a phrase is spotted,
 * the audio ends, reading or spotting fails or the thread is interrupted. The thread is created
 * once, so a reader can run only once.
 */
public class PhraseSpotterReader {
    private static final String LOG_TAG = "PhraseSpotterReader";
    private static final boolean LOG_DEBUG = false;

    public interface Listener {
        void onPhraseSpotted();
        void onError(Exception ex);
    }

    private final InputStream audioInputStream;
    /**
     * When true, the reader thread closes the input stream after the loop ends, on every exit
     * path, and ignores any error from close.
     */
    private final boolean cleanup;
    private float confidenceScoreThreshold = 0f;
    /**
     * Volatile so that isRunning() on other threads sees updates made by the reader thread; it is
     * true from the first step of run until after cleanup.
     */
    private volatile boolean isRunning;
    private Listener listener;
    private PhraseSpotterStream phraseSpotterStream;

    private final Thread thread;

    public PhraseSpotterReader(InputStream audioInputStream) {
        this(audioInputStream, true);
    }

    public PhraseSpotterReader(InputStream audioInputStream, boolean cleanup) {
        this.audioInputStream = audioInputStream;
        this.cleanup = cleanup;
        // The thread is bound to runnable here, and a Thread can be started only once, so a second
        // start() call throws IllegalThreadStateException even while the stream still exists.
        thread = new Thread(runnable, "PhraseSpotterReader");

        phraseSpotterStream = new PhraseSpotterStream();
        if (confidenceScoreThreshold != 0f) {
            phraseSpotterStream.native_setConfidenceScoreThreshold(confidenceScoreThreshold);
        }
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // The stream is null only after releaseResources has run, so start after any finished run
        // fails here.
        if (phraseSpotterStream == null) {
            throw new IllegalStateException("Reader already release!");
        }

        // Clears the spotter's state before the thread begins feeding it audio.
        phraseSpotterStream.restart();
        thread.start();
    }

    public void setConfidenceScoreThreshold(float confidenceScoreThreshold) {
        this.confidenceScoreThreshold = confidenceScoreThreshold;
        // This may be called before start or during a run; after release the value is only stored.
        if (phraseSpotterStream != null)
            phraseSpotterStream.native_setConfidenceScoreThreshold(confidenceScoreThreshold);
    }

    public float getConfidenceScoreThreshold() {
        return confidenceScoreThreshold;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Waits until the reader thread ends, swallowing interruptions of the calling thread and
     * retrying join; the loop checks its interrupt flag only at the top of each pass.
     */
    public void stop() {
        thread.interrupt();
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                // retry
            }
        }
    }

    /**
     * Returns at once; isRunning() reports when the loop has actually ended.
     */
    public void stopAsync() {
        thread.interrupt();
    }

    /**
     * Being synchronized and null-checked lets the spotted, error and final paths each call this
     * while only the first one releases.
     */
    private synchronized void releaseResources() {
        if (phraseSpotterStream != null) {
            phraseSpotterStream.release();
            phraseSpotterStream = null;
        }
    }

    private final Runnable runnable = new Runnable() {
        public void run() {
            isRunning = true;

            Log.i(LOG_TAG, "Phrase Spotting Active");
            final int BUFFER_SIZE = 1024;

            final byte[] audioBuffer = new byte[BUFFER_SIZE];

            int read;
            boolean isPhraseSpotted;
            do {
                // Thread.interrupted also clears the flag it checks.
                if (Thread.interrupted()) {
                    break;
                }

                try {
                    read = audioInputStream.read(audioBuffer, 0, audioBuffer.length);
                    if (read < 0) {
                        // The audio ended before a phrase was spotted.
                        break;
                    }
                    // Only the read bytes are passed, so a short read of, say, 300 bytes sends
                    // 300; a non-zero status becomes an IOException so it takes the error path
                    // below.
                    final int status = phraseSpotterStream.processAudio(audioBuffer, read);
                    if (status != 0) {
                        throw new IOException("Error passing data to the phrase spotter :: " + status);
                    }

                    isPhraseSpotted = phraseSpotterStream.isPhraseSpotted();
                    if (isPhraseSpotted) {
                        Log.i(LOG_TAG, "Phrase Detected");
                        // Released before the listener runs, so the callback never sees a live
                        // stream.
                        releaseResources();
                        callListenerPhraseSpotted();
                        break;
                    }
                } catch (IOException ex) {
                    releaseResources();
                    callListenerError(ex);
                    break;
                }
            } while (true);

            if (cleanup) {
                try {
                    audioInputStream.close();
                } catch (IOException ignored) {}
            }
            // Covers the interrupt and end-of-audio exits; it does nothing when an earlier path
            // already released.
            releaseResources();
            // Cleared only after the input is closed and the spotter released.
            isRunning = false;
            Log.i(LOG_TAG, "Phrase Spotting Inactive");
        }
    };

    private synchronized void callListenerPhraseSpotted() {
        if (listener != null) {
            listener.onPhraseSpotted();
        }
    }

    private synchronized void callListenerError(Exception ex) {
        if (listener != null) {
            listener.onError(ex);
        }
    }

}

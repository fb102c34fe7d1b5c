/*
 * Plays the two short beeps that bracket recording through one ToneGenerator shared by the
 * process. getInstance() makes it on the first call, and each play method starts a 150 ms tone on
 * the music stream at volume 80.
 */
package com.landarix.android.fd;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short tones that mark the start and the end of recording.
 */
class SoundManager {

    private static final int TONE_DURATION_MS = 150;

    private static SoundManager instance;

    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);

    static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    void playStart() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_DURATION_MS);
    }

    void playStop() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, TONE_DURATION_MS);
    }
}

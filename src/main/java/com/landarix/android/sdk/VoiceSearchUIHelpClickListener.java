/*
 * A single callback with no arguments, so the implementer decides what help to show.
 */
package com.landarix.android.sdk;

/**
 * Called when the user asks for help from the voice search screen.
 */
public interface VoiceSearchUIHelpClickListener {
    void onHelpClick();
}

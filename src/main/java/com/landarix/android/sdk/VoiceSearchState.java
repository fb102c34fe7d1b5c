/*
 * ERROR, ABORTED and FINISHED are final: no code path leaves them, and start() accepts only INIT,
 * so a used search cannot be restarted.
 */
package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Exposed;

/**
 * The life of one search: INIT until start(), STARTED while recording, SEARCHING while waiting for
 * the response, then one of the three end states.
 */
@Exposed
public enum VoiceSearchState {
    STATE_INIT,
    STATE_STARTED,
    STATE_SEARCHING,
    STATE_ERROR,
    STATE_ABORTED,
    STATE_FINISHED
}

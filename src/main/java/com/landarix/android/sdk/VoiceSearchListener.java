/*
 * The callbacks a voice search posts to its listener: transcript updates while it runs, one notice
 * when recording stops, and at most one of response, error or abort. Each outcome is posted only
 * after the search state has already changed.
 */
package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;

/**
 * Callbacks of a voice search, all made on the main thread.
 */
@Exposed
public interface VoiceSearchListener {

    @Exposed
    void onTranscriptionUpdate(PartialTranscript transcript);

    @Exposed
    void onResponse(HoundResponse response, VoiceSearchInfo info);

    @Exposed
    void onError(Exception ex, VoiceSearchInfo info);

    @Exposed
    void onRecordingStopped();

    @Exposed
    void onAbort(VoiceSearchInfo info);
}

/*
 * Receives the outcome of a text search, a parsed response, a failure or an abort, each paired
 * with its search metadata.
 */
package com.landarix.android.sdk;

import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundResponse;

@Exposed
public interface TextSearchListener {

    @Exposed
    void onResponse(HoundResponse response, VoiceSearchInfo info);

    @Exposed
    void onError(Exception ex, VoiceSearchInfo info);

    @Exposed
    void onAbort(VoiceSearchInfo info);

}

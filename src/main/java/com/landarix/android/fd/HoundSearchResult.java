/*
 * Holds the outcome of one voice search, built only through three static factories, one each for
 * success, error and abort. Each factory sets just the fields for its outcome and leaves the rest
 * null or false, so callers tell outcomes apart with hasResult, getException or isAborted.
 */
package com.landarix.android.fd;

import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundResponse;

@Exposed
public class HoundSearchResult {

    private HoundSearchResult() {
        // no inst access allowed
    }

    /**
     * Only createAborted sets this; that factory leaves searchInfo null as well.
     */
    private boolean aborted;
    private HoundResponse response;
    /**
     * Set, together with errorType, only by createError.
     */
    private Exception exception;
    private VoiceSearchInfo.ErrorType errorType;
    /**
     * Set by createSuccess and createError, null for an aborted result.
     */
    private VoiceSearchInfo searchInfo;

    @Exposed
    public static HoundSearchResult createSuccess(HoundResponse response, VoiceSearchInfo searchInfo) {
        HoundSearchResult result = new HoundSearchResult();
        result.response = response;
        result.searchInfo = searchInfo;
        return result;
    }

    @Exposed
    public static HoundSearchResult createError(Exception exception, VoiceSearchInfo.ErrorType errorType, VoiceSearchInfo searchInfo) {
        HoundSearchResult result = new HoundSearchResult();
        result.exception = exception;
        result.errorType = errorType;
        result.searchInfo = searchInfo;
        return result;
    }

    @Exposed
    public static HoundSearchResult createAborted() {
        HoundSearchResult result = new HoundSearchResult();
        result.aborted = true;
        return result;
    }

    @Exposed
    public boolean hasResult() {
        // Only tests the response, so a success built with a null response also reports false.
        return response != null;
    }

    /**
     *
     * @return the response or null
     */
    @Exposed
    public HoundResponse getResponse() {
        return response;
    }

    /**
     * May be null. Check for exceptions
     * @return non-null exception if there was one.
     */
    @Exposed
    public Exception getException() {
        return exception;
    }


    @Exposed
    public boolean isAborted() {
        return aborted;
    }

    @Exposed
    public VoiceSearchInfo.ErrorType getErrorType() {
        return errorType;
    }

    @Exposed
    public VoiceSearchInfo getSearchInfo() {
        return searchInfo;
    }


}

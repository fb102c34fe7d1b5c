/*
 * Produces a fresh HoundRequestInfo on each call with only TimeStamp set; every other field stays
 * null until callers fill it.
 */
package com.landarix.android.sdk.util;

import android.content.Context;

import com.landarix.core.model.sdk.HoundRequestInfo;

/**
 * Makes the request info that each request starts from.
 */
public class HoundRequestInfoFactory {

    /**
     * @return a new request info stamped with the current time in seconds
     */
    public static HoundRequestInfo getDefault(Context context) {
        final HoundRequestInfo requestInfo = new HoundRequestInfo();
        // Integer division truncates, for example 1500 ms gives 1 s.
        requestInfo.setTimeStamp(System.currentTimeMillis() / 1000);
        return requestInfo;
    }
}

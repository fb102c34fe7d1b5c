/*
 * Runs one text search under the same state rules as a voice search, but with no recording. The
 * constructor copies the builder's settings into a connection config and picks the connection by
 * endpoint scheme. start() moves INIT straight to SEARCHING and opens the connection, and the
 * first response, error, timeout or abort ends the search through finish(). The end state is set
 * under stateLock before the connection stops, so any later outcome finds the search no longer
 * SEARCHING and is dropped. Each outcome builds its search info and posts the listener call to the
 * main looper, and a response also keeps its conversation state for later searches.
 */
package com.landarix.android.sdk.impl;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.landarix.android.sdk.AsyncTextSearch;
import com.landarix.android.sdk.TextSearch;
import com.landarix.android.sdk.TextSearchListener;
import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.VoiceSearchState;
import com.landarix.android.sdk.impl.connection.HttpTextConnection;
import com.landarix.android.sdk.impl.connection.TextConnection;
import com.landarix.android.sdk.impl.connection.VoiceConnectionConfig;
import com.landarix.android.sdk.impl.connection.WebsocketTextConnection2;
import com.landarix.core.model.sdk.HoundResponse;

import java.util.concurrent.TimeoutException;

/**
 * The AsyncTextSearch that Builder.build() returns: http and https go through HttpTextConnection,
 * ws and wss through WebsocketTextConnection2. The listener is called on the main thread.
 */
public class AsyncTextSearchImpl extends AsyncTextSearch {

    private final TextSearchListener listener;
    private final TextConnection connection;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VoiceSearchInfo.Builder searchInfoBuilder = new VoiceSearchInfo.Builder();
    private final Object stateLock = new Object();
    private VoiceSearchState state = VoiceSearchState.STATE_INIT;

    public AsyncTextSearchImpl(AsyncTextSearch.Builder builder) {
        this.listener = builder.listener;
        // The saved conversation state is applied when the search is built, not at start(), and it
        // is written into the builder's request info object.
        if (getSavedConversationState() != null) {
            builder.requestInfo.setConversationState(getSavedConversationState());
        }
        searchInfoBuilder.withRequestInfo(builder.requestInfo);
        // The builder's searchingMaxDuration is passed on as the connection's receiving timeout.
        final VoiceConnectionConfig config = new VoiceConnectionConfig()
                .setRequestInfo(builder.requestInfo)
                .setClientId(builder.clientId)
                .setClientKey(builder.clientKey)
                .setEndpoint(Uri.parse(builder.endpoint.toString()))
                .setReceivingTimeout(builder.searchingMaxDuration)
                .setQuery(builder.query)
                .setInputLanguageIetfTag(builder.inputLanguageIetfTag)
                .setInputLanguageEnglishName(builder.inputLanguageEnglishName)
                .setSendRequestInfoInHttpHeader(builder.sendRequestInfoInHttpHeader)
                .setWaitForExtraData(builder.waitForExtraData)
                .setVersionExtension(builder.versionExtension);
        // Only ws and wss choose the websocket connection. Any other scheme, including none at all
        // (getScheme() returns null for a relative Uri), goes to HttpTextConnection.
        final String scheme = builder.endpoint.getScheme();
        if ("ws".equals(scheme) || "wss".equals(scheme)) {
            connection = new WebsocketTextConnection2(config);
        } else {
            connection = new HttpTextConnection(config);
        }
        // Attached in the constructor, so the listener is in place before start() can trigger any
        // callback.
        connection.setListener(connectionListener);
    }

    @Override
    public void start() {
        synchronized (stateLock) {
            if (state != VoiceSearchState.STATE_INIT) {
                throw new IllegalStateException("A text search can only be started once");
            }
            // Text searches have no recording phase, so they skip STARTED, and finish() therefore
            // accepts only SEARCHING.
            state = VoiceSearchState.STATE_SEARCHING;
        }
        // The start time is taken before the connection starts, so the measured span includes
        // connecting.
        searchInfoBuilder.withStartTime(SystemClock.elapsedRealtime());
        connection.start();
    }

    @Override
    public void abort() {
        // Only an abort that ends a running search is reported. An abort before start() or after
        // an outcome does nothing.
        if (finish(VoiceSearchState.STATE_ABORTED)) {
            final VoiceSearchInfo info = endInfo();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAbort(info);
                }
            });
        }
    }

    @Override
    public VoiceSearchState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * @return false when the search is not running, so only the first outcome is reported
     */
    private boolean finish(VoiceSearchState endState) {
        synchronized (stateLock) {
            if (state != VoiceSearchState.STATE_SEARCHING) {
                return false;
            }
            state = endState;
        }
        // Reached only by the single caller that moved the state off SEARCHING, so the connection
        // is stopped exactly once.
        connection.stop();
        return true;
    }

    /**
     * Stamps the end time just before building, so each outcome's info ends at the moment it is
     * reported.
     */
    private VoiceSearchInfo endInfo() {
        searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
        return searchInfoBuilder.build();
    }

    /**
     * Only posts the call. Every caller has already won finish(), so onError is never posted
     * twice.
     */
    private void fail(final Exception ex, final VoiceSearchInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ex, info);
            }
        });
    }

    private final TextConnection.Listener connectionListener = new TextConnection.Listener() {
        @Override
        public void onResponse(final HoundResponse response, String rawResponse) {
            // A response after an abort, error or timeout is dropped, and its conversation state
            // is not kept.
            if (!finish(VoiceSearchState.STATE_FINISHED)) {
                return;
            }
            // The state is kept in VoiceSearch's static field, so it carries into the next search,
            // text or voice.
            VoiceSearch.keepConversationState(response);
            searchInfoBuilder.withContentBody(rawResponse);
            final VoiceSearchInfo info = endInfo();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response, info);
                }
            });
        }

        @Override
        public void onConnectionError(String message, Exception ex) {
            if (!finish(VoiceSearchState.STATE_ERROR)) {
                return;
            }
            // A TextSearchException carries its own search info, which is reported as it is. Any
            // other exception is recorded as a NETWORK error in this search's info.
            if (ex instanceof TextSearch.TextSearchException) {
                fail(ex, ((TextSearch.TextSearchException) ex).getSearchInfo());
            } else {
                searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.NETWORK, ex);
                fail(ex, endInfo());
            }
        }

        @Override
        public void onConnectionTimeout() {
            if (!finish(VoiceSearchState.STATE_ERROR)) {
                return;
            }
            // The timeout is wrapped in a TimeoutException so that onError receives an exception
            // in every failure case.
            final TimeoutException ex = new TimeoutException("Text search timed out");
            searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.TIMEOUT, ex);
            fail(ex, endInfo());
        }
    };
}

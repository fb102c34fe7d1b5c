/*
 * Contract for one text query: set a listener, then start, then poll isRunning or call stop;
 * results arrive as a response with its raw text, an error or a timeout.
 */
package com.landarix.android.sdk.impl.connection;

import com.landarix.core.model.sdk.HoundResponse;

/**
 * One text query sent to the server; the outcome comes to the listener from a background thread.
 */
public interface TextConnection {

    interface Listener {
        void onResponse(HoundResponse response, String rawResponse);

        void onConnectionError(String message, Exception ex);

        void onConnectionTimeout();
    }

    void setListener(Listener listener);

    void start();

    boolean isRunning();

    void stop();
}

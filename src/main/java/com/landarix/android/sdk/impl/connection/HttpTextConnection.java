/*
 * Sends a text query as an HTTP POST on a background thread and reports the parsed reply or an
 * error to a listener. start clears the abort flag and launches a fresh SendRequestThread. stop
 * sets the flag, cancels calls tagged with the query and interrupts the worker. The worker
 * serialises the request info to JSON with the client ID and language fields, then puts that JSON
 * either in a header or in the body, adding auth headers when both client ID and key are present.
 * The abort flag is checked before sending and again after a successful reply is parsed, so a stop
 * in either phase ends in an error callback instead of a response.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.TextSearch;
import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.HoundAuthHelper;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.HoundResponse;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Each start runs one request on its own worker thread, and listener callbacks arrive on that
 * worker thread, not the caller's.
 */
public class HttpTextConnection implements TextConnection {

    private static final String LOG_TAG = "HOUNDIFY_DEBUG";

    private final static String HEADER_NAME_DEBUG = "Hound-Request-Info";
    private final static String HEADER_NAME_LENGTH = "Hound-Request-Info-Length";

    private int responseTimeout;
    private Listener listener;

    private final OkHttpClient okHttpClient;

    /**
     * Written by stop on the caller's thread and read by the worker without the lock, so it is
     * volatile to make the change visible there.
     */
    private volatile boolean aborted;
    /**
     * Guards sendRequestThread so that start replacing the worker and stop interrupting it cannot
     * interleave.
     */
    private final Object threadLock = new Object();
    private SendRequestThread sendRequestThread;

    final VoiceConnectionConfig config;

    private static final boolean LOG_DEBUG = false;
    /**
     * Static, so every instance shares it, and each constructor overwrites it with the current
     * debug setting.
     */
    private static boolean showDebugLogs = VoiceSearch.isDebug();

    public HttpTextConnection(VoiceConnectionConfig config) {
        okHttpClient = new OkHttpClient();
        showDebugLogs = VoiceSearch.isDebug();
        this.config = config;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (showDebugLogs) {
            Log.d(LOG_TAG, "HttpVoiceConnection: Start");
        }

        synchronized (threadLock) {
            // Clears the flag left by any earlier stop before the worker runs, so a stop that
            // follows at once is not lost.
            aborted = false;
            sendRequestThread = new SendRequestThread();
            sendRequestThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        // True before start as well, and stays false only from stop until the next start.
        return !aborted;
    }

    @Override
    public void stop() {
        if (showDebugLogs) {
            Log.d(LOG_TAG, "HttpVoiceConnection: Stop");
        }

        aborted = true;

        try {
            // The query is the tag the worker puts on its request, so this cancels that in-flight
            // call. A NetworkOnMainThreadException here is swallowed so the interrupt below still
            // runs.
            okHttpClient.cancel(config.getQuery());
        } catch (NetworkOnMainThreadException ex) {
        }

        // The worker is interrupted and dropped but not waited for, so it may still reach a
        // callback after stop returns.
        synchronized (threadLock) {
            if (sendRequestThread != null) {
                sendRequestThread.interrupt();
                sendRequestThread = null;
            }
        }
    }

    private class SendRequestThread extends Thread {
        public SendRequestThread() {
            super("SendRequestThread");
        }

        @Override
        public void run() {
            // Collects timing, request info and error details; the end time and error are added
            // only in the branch that handles each outcome.
            VoiceSearchInfo.Builder voiceSearchInfoBuilder =
                    new VoiceSearchInfo.Builder();

            voiceSearchInfoBuilder.withStartTime(SystemClock.elapsedRealtime());
            voiceSearchInfoBuilder.withRequestInfo(config.getRequestInfo());
            // Whole seconds, for example 12,345,678 ms gives 12,345. The same value is stamped
            // into the request info and passed to the auth helper, so both carry one timestamp.
            long searchTimestamp = System.currentTimeMillis() / 1000;
            try {
                // The receiving timeout, in milliseconds, is both the connect and the read timeout.
                okHttpClient.setConnectTimeout(config.getReceivingTimeout(), TimeUnit.MILLISECONDS);
                okHttpClient.setReadTimeout(config.getReceivingTimeout(), TimeUnit.MILLISECONDS);

                // construct the URL var
                Uri.Builder uriBuilder = Uri.parse(config.getEndpoint().toString()).buildUpon();
                // Uri.Builder encodes the query text, so spaces and symbols in it do not break the
                // URL.
                uriBuilder.appendQueryParameter("query", config.query);

                // construct the JSON request info
                config.getRequestInfo().setTimeStamp(searchTimestamp);
                // Serialised after the timestamp is set, so the JSON carries it.
                ObjectNode requestJson = HoundMapper.get()
                        .writeValueAsNode(config.getRequestInfo());

                // Add the Hound client ID
                requestJson.put("ClientID", config.getClientId());

                if (config.getInputLanguageIetfTag() != null) {
                    requestJson.put("InputLanguageIETFTag", config.getInputLanguageIetfTag());
                }
                if (config.getInputLanguageEnglishName() != null) {
                    requestJson.put("InputLanguageEnglishName", config.getInputLanguageEnglishName());
                }

                // add any extra stuff if you so desire
                RequestInfoExtras.append(requestJson);

                String requestJsonString = requestJson.toString();

                MediaType mediaType = MediaType.parse("application/json");
                RequestBody requestInfoBody = null;
                // In header mode the body is just an empty JSON object "{}", and the full JSON
                // travels in the Hound-Request-Info header added below.
                if (config.isSendRequestInfoInHttpHeader()) {
                    requestInfoBody = RequestBody.create(mediaType, "{}");
                } else {
                    requestInfoBody = RequestBody.create(mediaType, requestJsonString);
                }

                // Set up the POST connection
                Request.Builder requestBuilder = new Request.Builder()
                        .url(uriBuilder.build().toString())
                        .post(requestInfoBody)
                        .addHeader("User-Agent", System.getProperty("http.agent"));
                if (config.getInputLanguageIetfTag() != null) {
                    requestBuilder.addHeader("Hound-Input-Language-IETF-Tag", config.getInputLanguageIetfTag());
                }
                if (config.getInputLanguageEnglishName() != null) {
                    requestBuilder.addHeader("Hound-Input-Language-English-Name", config.getInputLanguageEnglishName());
                }


                // Send the request info either as a header or announce its length in the body
                if (config.isSendRequestInfoInHttpHeader()) {
                    requestBuilder.addHeader(HEADER_NAME_DEBUG, requestJsonString);
                } else {
                    // The length is counted in UTF-8 bytes, not characters; a body containing "é"
                    // counts 2 for that letter, not 1.
                    requestBuilder.addHeader(HEADER_NAME_LENGTH, Integer.toString(requestJsonString.getBytes("UTF-8").length));
                }

                // Generate the auth headers if configured to do so
                if (config.getClientId() != null && config.getClientKey() != null) {
                    HoundAuthHelper authHelper = new HoundAuthHelper()
                            .setClientId(config.getClientId())
                            .setClientKey(config.getClientKey())
                            .setRequestId(config.getRequestId())
                            .setUserId(config.getUserId())
                            .setSearchTimestamp(searchTimestamp);
                    Map<String, String> authHeaders = authHelper.generateHeaders();
                    for (String headerName : authHeaders.keySet()) {
                        requestBuilder.addHeader(headerName, authHeaders.get(headerName));
                    }
                }

                if (VoiceSearch.isDebug()) {
                    // In debug mode the request info is also sent as a header.
                    requestBuilder.addHeader(HEADER_NAME_DEBUG, requestJsonString);
                }

                // The last abort check before the network call; a stop after this point is handled
                // by the cancel in stop and by the check after parsing.
                if (aborted && listener != null) {
                    final String errorMsg = "Text search aborted";
                    listener.onConnectionError(errorMsg, new Exception(errorMsg));
                    return;
                }

                // Tagging with the query is what lets stop cancel this call by that same tag.
                final Request okHttpRequest = requestBuilder.tag(config.getQuery()).build();
                final Response okHttpResponse = okHttpClient.newCall(okHttpRequest).execute();
                final int statusCode = okHttpResponse.code();

                // Any code from 200 up to 299 counts as success and its body is parsed.
                if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    // A Jackson syntax error from readTree is an IOException and lands in the
                    // network branch, while a ParseException raised while mapping lands in the
                    // protocol branch.
                    JsonNode responseJsonNode = HoundMapper.get().getObjectMapper().readTree(okHttpResponse.body().charStream());
                    voiceSearchInfoBuilder.withContentBody(responseJsonNode.toString());
                    HoundResponse result = HoundMapper.get().read(responseJsonNode,
                            HoundResponse.class);
                    voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                    // A stop that arrives while the reply is in flight discards the parsed result
                    // and reports an abort error instead.
                    if (aborted) {
                        if (listener != null) {
                            String errorMsg = "Text search aborted";
                            listener.onConnectionError(errorMsg, new Exception(errorMsg));
                        }
                    } else if (listener != null) {
                        listener.onResponse(result, responseJsonNode.toString());
                    }
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN){
                    // The body is not read on this path, so it is closed to release the
                    // connection.
                    okHttpResponse.body().close();
                    voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                    voiceSearchInfoBuilder.withError(VoiceSearchInfo.ErrorType.AUTHENTICATION,
                            new AuthenticationException());
                    if (listener != null) {
                        final String errorMsg = "Authentication error";
                        listener.onConnectionError(errorMsg,
                                new TextSearch.TextSearchException(voiceSearchInfoBuilder.build(), errorMsg));
                    }
                } else {
                    // Other codes are reported with a plain IOException and no search info, and
                    // the body is closed unread.
                    okHttpResponse.body().close();
                    if (listener != null) {
                        listener.onConnectionError("Unknown status code: " + statusCode,
                                new IOException("Unknown status code:" + statusCode));
                    }

                }
            } catch (ParseException e) {
                // Mapping failures are recorded as protocol errors together with the end time.
                voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                voiceSearchInfoBuilder.withError(VoiceSearchInfo.ErrorType.PROTOCOL, e);
                if (listener != null) {
                    final String errorMsg = "Error parsing text search JSON";
                    listener.onConnectionError(errorMsg,
                                    new TextSearch.TextSearchException(voiceSearchInfoBuilder.build(), errorMsg,
                                    e));
                }
            } catch (IOException e) {
                // Covers connection failures, timeouts and calls cancelled by stop. A cancelled
                // call is therefore reported as a network error, not as an abort.
                voiceSearchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                voiceSearchInfoBuilder.withError(VoiceSearchInfo.ErrorType.NETWORK, e);
                if (listener != null) {
                    String errorMsg = "Network error with text search";
                    listener.onConnectionError(errorMsg,
                            new TextSearch.TextSearchException(voiceSearchInfoBuilder.build(), errorMsg,
                                    e));
                }
            }
        }
    }
}

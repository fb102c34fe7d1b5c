/*
 * Runs one blocking text query against an HTTP search endpoint and returns the parsed response
 * along with timing and error metadata. Callers fill a Builder, whose build() checks the required
 * fields and passes itself to the private constructor. The constructor stamps a timestamp into the
 * request info and freezes it as a JSON string. search() posts that string, or an empty JSON
 * object when it travels in a header, adds language and authentication headers, and turns the
 * reply into a Result or a TextSearchException carrying a VoiceSearchInfo. abort() can run on
 * another thread: it sets a volatile flag and cancels the OkHttp call tagged with the query, which
 * makes search() return null.
 */
package com.landarix.android.sdk;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.impl.connection.AuthenticationException;
import com.landarix.android.sdk.impl.connection.VoiceConnectionConfig;
import com.landarix.android.sdk.util.Beta;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.android.sdk.util.HoundAuthHelper;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Exposed
public class TextSearch {

    /**
     * Container for a TextSearch result, including the {@link #getSearchInfo()}
     * metadata and the actual {@link #getResponse()}.
     */
    @Exposed
    public static class Result {

        /**
         * Timing, the request info and, once the reply is read, the response body text recorded
         * for this search.
         */
        private final VoiceSearchInfo searchInfo;
        private final HoundResponse response;

        /**
         * Private so that only search() creates results, always with both the parsed response and
         * the finished search info.
         */
        private Result(final HoundResponse response, final VoiceSearchInfo searchInfo) {
            this.searchInfo = searchInfo;
            this.response = response;
        }

        @Beta
        public VoiceSearchInfo getSearchInfo() {
            return searchInfo;
        }

        public HoundResponse getResponse() {
            return response;
        }

    }

    /**
     * Thrown by search() for authentication, parse and network failures; its search info holds the
     * end time and the error type and exception recorded for that failure.
     */
    @Exposed
    public static class TextSearchException extends Exception {
        private VoiceSearchInfo searchInfo;

        public TextSearchException(final VoiceSearchInfo searchInfo, final String message, final Exception cause) {
            super(message, cause);
            this.searchInfo = searchInfo;
        }

        public TextSearchException(VoiceSearchInfo searchInfo, String message) {
            super(message);
            this.searchInfo = searchInfo;
        }

        public VoiceSearchInfo getSearchInfo() {
            return searchInfo;
        }

    }

    @Exposed
    public static class Builder {

        /**
         * Starts at the built-in default endpoint, so callers only need setEndpoint to reach
         * another server.
         */
        private URI endpoint = DEFAULT_ENDPOINT;

        /** @exposed Must be set. */
        public HoundRequestInfo requestInfo;

        /** @exposed Must be set. */
        public String query;

        /** @exposed Must be set. */
        public String clientId;

        /** @exposed Must be set. */
        public String clientKey;

        /** @exposed */
        public String inputLanguageEnglishName;

        /** @exposed */
        public String inputLanguageIetfTag;

        /** @exposed */
        public boolean sendRequestInfoInHttpHeader = false;

        /** Defaults to 'false' **/
        private boolean debug = false;

        /** Customize the HTTP endpoint used. */
        @Beta
        public Builder setEndpoint(final URI endpoint, final boolean appendTextPath) {
           // The endpoint must be non-null, since it is read here before the try block. With
           // appendTextPath set, trailing slashes are stripped before '/text' is added, so a path
           // ending in '/v1//' becomes '/v1/text'.
           final String endPointStr = endpoint.toString();
            try {
                this.endpoint = new URI(
                        appendTextPath ? endPointStr.replaceAll("/+$", "") + "/text" : endPointStr);
            } catch (final Exception e) {
                // If the joined string is not a valid URI, the endpoint passed in is kept as
                // given.
                this.endpoint = endpoint;
            }
            return this;
        }

        /** @exposed */
        @Exposed
        public String getInputLanguageEnglishName() {
            return inputLanguageEnglishName;
        }

        /** @exposed */
        @Exposed
        public Builder setInputLanguageEnglishName(String inputLanguageEnglishName) {
            this.inputLanguageEnglishName = inputLanguageEnglishName;
            return this;
        }

        /** @exposed */
        @Exposed
        public String getInputLanguageIetfTag() {
            return this.inputLanguageIetfTag;
        }

        /** @exposed */
        @Exposed
        public Builder setInputLanguageIetfTag(String inputLanguageIetfTag) {
            this.inputLanguageIetfTag = inputLanguageIetfTag;
            return this;
        }

        /** @exposed */
        @Exposed
        public Builder setSendRequestInfoInHttpHeader(final boolean requestInfoInHttpHeader) {
            this.sendRequestInfoInHttpHeader = requestInfoInHttpHeader;
            return this;
        }

        /**
         * Base information about the request.
         *
         * @exposed
         */
        @Exposed
        public Builder setRequestInfo(final HoundRequestInfo requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        /**
         * The text query to search for.
         *
         * @exposed
         */
        @Exposed
        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * Used to authenticate against the Houndify backend.
         *
         * @exposed
         */
        @Exposed
        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        /**
         * Used to authenticate against the Houndify backend.
         *
         * @exposed
         */
        @Exposed
        public Builder setClientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        /**
         * Set to true to also send the request info in an HTTP header.
         *
         * @exposed
         */
        @Beta
        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * @return The currently set requestInfo.
         */
        public HoundRequestInfo getRequestInfo() {
            return requestInfo;
        }

        /**
         * @return The currently set endpoint.
         */
        public URI getEndpoint() {
            return endpoint;
        }

        /**
         * @return The currently set query.
         */
        public String getQuery() {
            return query;
        }

        /**
         * @return The currently set clientId.
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * Build a configured TextSearch instance.
         *
         * @exposed
         */
        @Exposed
        public TextSearch build() {
            // Checks run in this order and stop at the first missing value, so the message names
            // only the first problem. The user and request IDs must be set inside requestInfo; the
            // language fields and both flags stay optional.
            if (endpoint == null) {
                throw new IllegalArgumentException("endpoint must not be null");
            }
            if (requestInfo == null) {
                throw new IllegalArgumentException("requestInfo must not be null");
            }
            if (query == null) {
                throw new IllegalArgumentException("query must not be null");
            }
            if (requestInfo.getUserId() == null) {
                throw new IllegalArgumentException("You must set a 'UserId in the request info");
            }
            if (requestInfo.getRequestId() == null) {
                throw new IllegalArgumentException("You must set a 'RequestId' in the request info");
            }
            if (clientId == null) {
                throw new IllegalArgumentException("You must set a clientId");
            }
            if (clientKey == null) {
                throw new IllegalArgumentException("You must set a clientKey");
            }
            return new TextSearch(this);
        }

    }

    private static final String LOG_TAG = TextSearch.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;
    /**
     * Three seconds, applied only as the connect timeout in search().
     */
    private static final int SOCKET_TIMEOUT = 3 * 1000;

    /**
     * Carries the whole request info JSON when debug is on or when request info is sent in a
     * header instead of the body.
     */
    private static final String HEADER_NAME_DEBUG = "Hound-Request-Info";
    /**
     * Sent with the UTF-8 byte length of the request info whenever it travels in the body.
     */
    private static final String HEADER_NAME_LENGTH = "Hound-Request-Info-Length";

    private static final URI DEFAULT_ENDPOINT = URI.create("https://api.houndify.com/v1/text");
    /**
     * One client per instance; abort() cancels through this client, so search() and abort() must
     * be called on the same instance.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final URI endpoint;
    private final String requestInfo;
    private final String query;
    private final String clientId;
    private final String clientKey;
    private final String userId;
    private final String requestId;
    private final String inputLanguageEnglishName;
    private final String inputLanguageIetfTag;
    private final boolean sendRequestInfoInHttpHeader;
    private final boolean includeDebugHeader;
    /**
     * Volatile because abort() is expected to run on a thread other than the one blocked in
     * search().
     */
    private volatile boolean aborted;
    /**
     * Seconds since the epoch, fixed when the instance is created; it is written into the request
     * info and reused for the authentication headers, so both carry the same value.
     */
    private long searchTimestampSeconds = System.currentTimeMillis() / 1000L;

    private TextSearch(final Builder builder) {
        // This mutates the caller's HoundRequestInfo object held by the builder, before it is
        // serialized below.
        builder.requestInfo.setTimeStamp(searchTimestampSeconds);

        // Store the configuration:
        this.endpoint = builder.endpoint;
        this.query = builder.query;
        this.clientId = builder.clientId;
        this.clientKey = builder.clientKey;
        this.userId = builder.requestInfo.getUserId();
        this.requestId = builder.requestInfo.getRequestId();
        this.inputLanguageEnglishName = builder.inputLanguageEnglishName;
        this.inputLanguageIetfTag = builder.inputLanguageIetfTag;
        this.sendRequestInfoInHttpHeader = builder.sendRequestInfoInHttpHeader;
        this.includeDebugHeader = builder.debug;

        // Convert the RequestInfo.
        final ObjectNode requestInfoJson = HoundMapper.get().writeValueAsNode(builder.requestInfo);
        // The client ID and the optional language fields are added to the JSON after
        // serialization, so they reach the server even though they are not part of the
        // HoundRequestInfo object.
        requestInfoJson.put("ClientID", clientId);
        if (inputLanguageIetfTag != null) {
            requestInfoJson.put("InputLanguageIETFTag", inputLanguageIetfTag);
        }
        if (inputLanguageEnglishName != null) {
            requestInfoJson.put("InputLanguageEnglishName", inputLanguageEnglishName);
        }

        // Further fields are added by RequestInfoExtras before the JSON becomes the string that
        // every later search on this instance reuses.
        RequestInfoExtras.append(requestInfoJson);
        requestInfo = requestInfoJson.toString();
        // The string is also kept in VoiceConnectionConfig as the last request info sent.
        VoiceConnectionConfig.setRequestInfoString(requestInfo);
    }

    /**
     * <b>You have control of the threading.</b> This method will block until the result is
     * returned. It's your responsibility to run it on a background thread.
     * <p/>
     *
     * @return The result, or null if the search was aborted.
     * @throws TextSearchException Network failures, parse failures or error responses will
     *                             result in an exception.
     * @exposed
     */
    @Exposed
    public Result search() throws TextSearchException {
        final VoiceSearchInfo.Builder searchInfoBuilder = new VoiceSearchInfo.Builder();

        searchInfoBuilder.withStartTime(SystemClock.elapsedRealtime());
        searchInfoBuilder.withRequestInfo(requestInfo);

        try {
            // The flag is cleared at the start of each search, so an abort() issued before
            // search() begins has no effect on it.
            aborted = false;

            okHttpClient.setConnectTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);

            // Android's Uri encodes the text into one 'query' parameter appended after any
            // parameters the endpoint already has, so "coffee near me" is sent as
            // query=coffee%20near%20me.
            final Uri searchUri = Uri.parse(endpoint.toASCIIString())
                    .buildUpon()
                    .appendQueryParameter("query", query)
                    .build();

            // When request info goes in the header, the body is just "{}" and the length header
            // below is left out.
            final RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                    sendRequestInfoInHttpHeader ? "{}" : requestInfo);

            final Request.Builder requestBuilder = new Request.Builder().url(searchUri.toString()).post(body)
                    .addHeader("User-Agent", System.getProperty("http.agent"));
            if (!sendRequestInfoInHttpHeader) {
                // The length is counted in UTF-8 bytes, not characters: {"A":"é"} is 9 characters
                // but 10 bytes.
                requestBuilder.addHeader(HEADER_NAME_LENGTH, Integer.toString(requestInfo.getBytes("UTF-8").length));
            }

            if (inputLanguageIetfTag != null) {
                requestBuilder.addHeader("Hound-Input-Language-IETF-Tag", inputLanguageIetfTag);
            }

            if (inputLanguageEnglishName != null) {
                requestBuilder.addHeader("Hound-Input-Language-English-Name", inputLanguageEnglishName);
            }

            // The authentication headers are derived from the client credentials, the request and
            // user IDs and searchTimestampSeconds, the same timestamp placed in the request info.
            if (clientId != null && clientKey != null) {
                final Map<String, String> authHeaders = new HoundAuthHelper()
                        .setClientId(clientId)
                        .setClientKey(clientKey)
                        .setRequestId(requestId)
                        .setUserId(userId)
                        .setSearchTimestamp(searchTimestampSeconds)
                        .generateHeaders();
                for (final String headerName : authHeaders.keySet()) {
                    requestBuilder.addHeader(headerName, authHeaders.get(headerName));
                }
            }

            if (includeDebugHeader || sendRequestInfoInHttpHeader) {
                requestBuilder.addHeader(HEADER_NAME_DEBUG, requestInfo);
            }

            // This check comes before the network call, so an abort() that arrived while headers
            // were being built returns null without sending anything.
            if (this.aborted) {
                return null;
            }

            // The query string is the tag abort() passes to cancel, so it must be set before the
            // call is made.
            requestBuilder.tag(query);

            Response okhttpResponse = okHttpClient.newCall(requestBuilder.build()).execute();

            int responseCode = okhttpResponse.code();

            // Only 2xx codes pass: 204 is accepted, while 301 or 500 fall through. The body is
            // closed first because it will not be read.
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                okhttpResponse.body().close();
                // A 403 becomes an AUTHENTICATION error thrown directly; it is not an IOException,
                // so the catch blocks below do not rewrap it.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
                    searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.AUTHENTICATION, new AuthenticationException());
                    throw new TextSearchException(searchInfoBuilder.build(), "Authentication error");
                } else {
                    // Every other non-2xx code is raised as an IOException, so the catch below
                    // reports it as a NETWORK error, or returns null if the search was aborted.
                    throw new IOException("Unknown status code: " + responseCode);
                }
            }

            // The body is read into a tree first so its text is stored in the search info before
            // mapping; if the mapping then fails, the error info still holds the body. Malformed
            // JSON fails here inside Jackson with an IOException subtype and goes to the network
            // branch, not the parse branch.
            final JsonNode jsonRoot = HoundMapper.get().getObjectMapper().readTree(okhttpResponse.body().charStream());
            searchInfoBuilder.withContentBody(jsonRoot.toString());

            final HoundResponse response = HoundMapper.get().read(jsonRoot, HoundResponse.class);

            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            // An abort() that lands after the reply was read still wins: the parsed response is
            // discarded and null is returned.
            if (this.aborted) {
                return null;
            }
            return new Result(response, searchInfoBuilder.build());
        } catch (final ParseException e) {
            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.PROTOCOL, e);
            throw new TextSearchException(searchInfoBuilder.build(), "Error parsing text search JSON", e);
        } catch (final IOException e) {
            // An abort() cancels the running call, which fails it with an IOException.
            if (this.aborted) {
                // After abort(), an IOException is treated as the cancellation itself rather than
                // as an error.
                return null;
            }
            // Note: SocketTimeoutException is a subclass of IOException
            searchInfoBuilder.withEndTime(SystemClock.elapsedRealtime());
            searchInfoBuilder.withError(VoiceSearchInfo.ErrorType.NETWORK, e);
            throw new TextSearchException(searchInfoBuilder.build(), "Network error with text search", e);
        }
    }

    @Exposed
    public void abort() {
        // The flag is set before cancelling, so search(), on seeing the cancelled call's
        // IOException, returns null instead of throwing.
        this.aborted = true;
        try {
            // Cancels calls on this client tagged with the query string. If no call is running
            // yet, only the flag takes effect, at search()'s next check.
            okHttpClient.cancel(query);
        } catch (NetworkOnMainThreadException e) {
            // cancelling from the main thread may throw this; it is ignored
        }
    }
}

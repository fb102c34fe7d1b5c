/*
 * Defines the public handle for a text search that runs asynchronously, with start, abort and a
 * state query left to the implementation, plus static access to a debug flag and to saved
 * conversation state, which is delegated to VoiceSearch. A nested Builder gathers endpoint,
 * credentials, request info, listener and options through chained setters. build() checks that the
 * required values are present and hands the builder itself to AsyncTextSearchImpl, which reads its
 * public fields.
 */
package com.landarix.android.sdk;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.android.sdk.impl.AsyncTextSearchImpl;
import com.landarix.android.sdk.util.Beta;
import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

@Exposed
public abstract class AsyncTextSearch {
    private static final URI DEFAULT_ENDPOINT = URI.create("https://api.houndify.com/v1/text");

    /**
     * A process-wide flag shared by all searches; it is separate from the Builder's own debug
     * field.
     */
    protected static boolean debug = false;

    @Exposed
    public abstract void start();

    @Exposed
    public abstract void abort();

    @Exposed
    public abstract VoiceSearchState getState();

    // Static Methods
    @Exposed
    public static boolean isDebug() {
        return debug;
    }

    @Exposed
    public static void setDebug(boolean debug) {
        AsyncTextSearch.debug = debug;
    }

    @Exposed
    public static JsonNode getSavedConversationState() {
        // Text and voice searches share one conversation state, so both read and write it through
        // VoiceSearch.
        return VoiceSearch.getSavedConversationState();
    }

    @Exposed
    public static void setSavedConversationState(JsonNode savedConversationState) {
        VoiceSearch.setSavedConversationState(savedConversationState);
    }
    // End Static Methods

    @Exposed
    public static class Builder {
        /**
         * Endpoint schemes accepted by setEndpoint; build() itself checks only for null.
         */
        private static final List<String> SUPPORTED_SCHEMES = Arrays.asList("http", "https", "ws",
                "wss");

        /**
         * Fields are public, so values assigned directly bypass the setters' checks; build() still
         * validates the required ones.
         */
        public URI endpoint = DEFAULT_ENDPOINT;
        public HoundRequestInfo requestInfo;
        public TextSearchListener listener;
        public String clientId;
        public String clientKey;
        public String query;
        /**
         * Milliseconds, per the label toString prints; defaults to ten seconds.
         */
        public int searchingMaxDuration = 10000;
        public File outputFile;
        public boolean debug = false;
        public boolean waitForExtraData = false;
        public String versionExtension = "";
        public String inputLanguageIetfTag;
        public String inputLanguageEnglishName;
        public boolean sendRequestInfoInHttpHeader = false;

        @Beta
        public Builder setEndpoint(URI endpoint) {
            // The field is assigned before the scheme check, so a rejected URI stays stored when
            // the exception is thrown. A null URI fails with NullPointerException at getScheme.
            this.endpoint = endpoint;
            // A URI with no scheme, such as "v1/text", has a null scheme and is rejected here.
            if (SUPPORTED_SCHEMES.contains(endpoint.getScheme())) {
                return this;
            } else {
                throw new IllegalArgumentException("Hound only supports the following schemes: " +
                        TextUtils.join(",", SUPPORTED_SCHEMES));
            }
        }

        @Beta
        public String getEndpoint() {
            // Returns an empty string rather than null when no endpoint is stored, for example
            // after direct field assignment.
            if (endpoint != null) {
                return endpoint.toString();
            } else {
                return "";
            }
        }

        @Beta
        public Builder setEndpoint(String endpoint) {
            try {
                // Parsing errors are rethrown as IllegalArgumentException, so both overloads fail
                // with the same exception type.
                return setEndpoint(new URI(endpoint));
            } catch (URISyntaxException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        @Exposed
        public Builder setRequestInfo(HoundRequestInfo requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        @Exposed
        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        @Exposed
        public Builder setSearchMaxDuration(int searchingMaxDuration) {
            this.searchingMaxDuration = searchingMaxDuration;
            return this;
        }

        @Exposed
        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        @Exposed
        public Builder setClientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        @Exposed
        public Builder setListener(TextSearchListener listener) {
            this.listener = listener;
            return this;
        }

        @Exposed
        public Builder setWaitForExtraData(boolean waitForExtraData) {
            this.waitForExtraData = waitForExtraData;
            return this;
        }

        @Exposed
        public Builder setVersionExtension(String versionExtension) {
            this.versionExtension = versionExtension;
            return this;
        }

        @Exposed
        public Builder setInputLanguageIetfTag(String inputLanguageIetfTag) {
            this.inputLanguageIetfTag = inputLanguageIetfTag;
            return this;
        }

        @Exposed
        public Builder setInputLanguageEnglishName(String inputLanguageEnglishName) {
            this.inputLanguageEnglishName = inputLanguageEnglishName;
            return this;
        }

        @Exposed
        public Builder setSendRequestInfoInHttpHeader(boolean requestInfoInHttpHeader) {
            this.sendRequestInfoInHttpHeader = requestInfoInHttpHeader;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        @Exposed
        public AsyncTextSearch build() {
            // Checks run in order and the first missing value throws; requestInfo is null-checked
            // before its ids are read.
            if (endpoint == null) {
                throw new IllegalArgumentException("Endpoint must not be null");
            }
            if (requestInfo == null) {
                throw new IllegalArgumentException("You must set a request info");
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
            if (listener == null) {
                throw new IllegalArgumentException("You must set a listener");
            }
            // The implementation receives this builder, so later changes to its fields are not
            // guarded by these checks.
            return new AsyncTextSearchImpl(this);
        }

        @Exposed
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();

            builder.append("endPoint = ");
            if (endpoint != null) {
                builder.append(endpoint.toString());
            } else {
                builder.append("not set");
            }
            builder.append("\n");

            builder.append("searchingMaxDuration = ");
            builder.append(searchingMaxDuration);
            builder.append(" ms\n");

            builder.append("outputFile = ");
            if (outputFile != null) {
                builder.append(outputFile);
            } else {
                builder.append("not set");
            }
            builder.append("\n");

            builder.append("clientId = ");
            if (clientId != null) {
                builder.append(clientId);
            } else {
                builder.append(" error - not set");
            }
            builder.append("\n");

            builder.append("clientKey = ");
            if (clientKey != null) {
                // Only whether the key is present is printed, never its value.
                builder.append("set");
            } else {
                builder.append(" error - not set");
            }
            builder.append("\n");

            builder.append("listener = ");
            if (listener != null) {
                // Prints the listener's class name rather than calling its own toString.
                builder.append(listener.getClass().getName());
            } else {
                builder.append(" error - not set");
            }
            builder.append("\n");

            builder.append("debug = ");
            builder.append(debug);
            builder.append(" \n");
            return builder.toString();
        }
    }
}

/*
 * Collects credentials and request ids through chained setters, and generateHeaders then builds
 * two header values. The request header is userId;requestId, and the client header is
 * clientId;timestamp;signature. All five setters should be called first, because unset strings are
 * joined as the text null and an unset timestamp as 0.
 */
package com.landarix.android.sdk.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the authentication headers of an HTTP request. The signature is the HMAC-SHA256, keyed
 * with the client key decoded from URL-safe Base64, of "userId;requestId" + timestamp + clientId,
 * encoded as URL-safe Base64.
 */
public class HoundAuthHelper {

    private static final String HEADER_REQUEST_AUTHENTICATION = "Hound-Request-Authentication";
    private static final String HEADER_CLIENT_AUTHENTICATION = "Hound-Client-Authentication";

    private String clientId;
    private String clientKey;
    private String requestId;
    private String userId;
    /** In seconds. */
    private long searchTimestamp;

    public HoundAuthHelper setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public HoundAuthHelper setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public HoundAuthHelper setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public HoundAuthHelper setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public HoundAuthHelper setSearchTimestamp(long searchTimestamp) {
        this.searchTimestamp = searchTimestamp;
        return this;
    }

    public Map<String, String> generateHeaders() {
        // Built once and used both as the header value and as the start of the signed message, so
        // the two cannot disagree.
        final String requestAuthentication = userId + ";" + requestId;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(HEADER_REQUEST_AUTHENTICATION, requestAuthentication);
        // Example: userId u, requestId r, timestamp 100 and clientId c give the header c;100;sig,
        // where sig signs the text u;r100c.
        headers.put(HEADER_CLIENT_AUTHENTICATION, clientId + ";" + searchTimestamp + ";"
                + sign(requestAuthentication + searchTimestamp + clientId));
        return headers;
    }

    private String sign(String message) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.decode(clientKey, Base64.URL_SAFE), "HmacSHA256"));
            // NO_WRAP keeps the signature on one line, as a line break would break the HTTP header
            // value; getBytes uses the platform default charset.
            return Base64.encodeToString(mac.doFinal(message.getBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            // Both checked exceptions are rethrown unchecked, so callers of generateHeaders need
            // no try block.
            throw new RuntimeException(ex);
        }
    }
}

/*
 * Mutable settings bundle for one server connection, filled through chained setters and read back
 * by connection code. The user and request ids are not stored separately but are read through the
 * request info, so setRequestInfo must be called before getUserId or getRequestId. A static
 * volatile slot also holds the serialized request info of the last search; every instance shares
 * it, and other threads see it.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.Uri;

import com.landarix.core.model.sdk.HoundRequestInfo;

/**
 * Settings of one connection to the server. Setters return this so calls can be chained.
 */
public class VoiceConnectionConfig {

    /**
     * The JSON request info that the last search sent.
     */
    private static volatile String requestInfoString;

    private HoundRequestInfo requestInfo;
    private String clientId;
    private String clientKey;
    private Uri endpoint;
    /**
     * Plain int with no range check; zero or negative values are passed on unchanged.
     */
    private int receivingTimeout;
    /**
     * Package-private, unlike the other fields, so code in this package can set it without the
     * setter.
     */
    String query;
    private String inputLanguageIetfTag;
    private String inputLanguageEnglishName;
    private boolean sendRequestInfoInHttpHeader;
    private boolean waitForExtraData;
    /**
     * Defaults to an empty string, while the other String fields stay null until set.
     */
    private String versionExtension = "";

    /**
     * Static and shared by all configs: the last writer wins, and volatile makes the new value
     * visible to other threads at once.
     */
    public static void setRequestInfoString(String requestInfo) {
        requestInfoString = requestInfo;
    }

    public static String getRequestInfoString() {
        return requestInfoString;
    }

    public HoundRequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * Stores the reference, not a copy, so later changes to the request info show through
     * getUserId and getRequestId.
     */
    public VoiceConnectionConfig setRequestInfo(HoundRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
        return this;
    }

    /** Taken from the request info. */
    public String getUserId() {
        // Throws NullPointerException if setRequestInfo has not been called, since no other field
        // holds the user id.
        return requestInfo.getUserId();
    }

    /** Taken from the request info. */
    public String getRequestId() {
        // Same precondition as getUserId: the request info must be set first.
        return requestInfo.getRequestId();
    }

    public String getClientId() {
        return clientId;
    }

    public VoiceConnectionConfig setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientKey() {
        return clientKey;
    }

    public VoiceConnectionConfig setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public Uri getEndpoint() {
        return endpoint;
    }

    public VoiceConnectionConfig setEndpoint(Uri endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    /** In milliseconds. */
    public int getReceivingTimeout() {
        return receivingTimeout;
    }

    public VoiceConnectionConfig setReceivingTimeout(int receivingTimeout) {
        this.receivingTimeout = receivingTimeout;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public VoiceConnectionConfig setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getInputLanguageIetfTag() {
        return inputLanguageIetfTag;
    }

    public VoiceConnectionConfig setInputLanguageIetfTag(String inputLanguageIetfTag) {
        this.inputLanguageIetfTag = inputLanguageIetfTag;
        return this;
    }

    public String getInputLanguageEnglishName() {
        return inputLanguageEnglishName;
    }

    public VoiceConnectionConfig setInputLanguageEnglishName(String inputLanguageEnglishName) {
        this.inputLanguageEnglishName = inputLanguageEnglishName;
        return this;
    }

    public boolean isSendRequestInfoInHttpHeader() {
        return sendRequestInfoInHttpHeader;
    }

    public VoiceConnectionConfig setSendRequestInfoInHttpHeader(boolean sendRequestInfoInHttpHeader) {
        this.sendRequestInfoInHttpHeader = sendRequestInfoInHttpHeader;
        return this;
    }

    public boolean isWaitForExtraData() {
        return waitForExtraData;
    }

    public VoiceConnectionConfig setWaitForExtraData(boolean waitForExtraData) {
        this.waitForExtraData = waitForExtraData;
        return this;
    }

    public String getVersionExtension() {
        return versionExtension;
    }

    public VoiceConnectionConfig setVersionExtension(String versionExtension) {
        this.versionExtension = versionExtension;
        return this;
    }
}

/*
 * Request info that the SDK fills through setters and HoundMapper writes as the JSON sent with a
 * search. Each field maps to the JSON name in its annotation, and any field left null is left out.
 * The class carries no @SanityCheck, so reading one back through HoundMapper applies no rules to
 * it.
 */
package com.landarix.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Request info sent with every search. Fields are boxed so that unset values are left out of the
 * JSON.
 */
public class HoundRequestInfo {

    /**
     * VoiceConnectionConfig reads this value and RequestID through its getters, and returns null
     * for either while it is unset.
     */
    @JsonProperty("UserID")
    String userId;

    @JsonProperty("RequestID")
    String requestId;

    @JsonProperty("SessionID")
    String sessionId;

    /**
     * Seconds since the epoch.
     */
    @JsonProperty("TimeStamp")
    Long timeStamp;

    /**
     * Latitude, Longitude and PositionHorizontalAccuracy are set independently; nothing here
     * requires them to be set together.
     */
    @JsonProperty("Latitude")
    Double latitude;

    @JsonProperty("Longitude")
    Double longitude;

    @JsonProperty("PositionHorizontalAccuracy")
    Double positionHorizontalAccuracy;

    @JsonProperty("Street")
    String street;

    @JsonProperty("City")
    String city;

    @JsonProperty("State")
    String state;

    @JsonProperty("Country")
    String country;

    /**
     * Kept as untyped JSON, so Jackson writes the node exactly as it was given.
     */
    @JsonProperty("ConversationState")
    JsonNode conversationState;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the boxed value, which is null until set; unboxing an unset value into a long throws
     * NullPointerException.
     */
    public Long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Takes a primitive long, so this setter can never clear TimeStamp back to null once it is
     * set.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getPositionHorizontalAccuracy() {
        return positionHorizontalAccuracy;
    }

    public void setPositionHorizontalAccuracy(Double positionHorizontalAccuracy) {
        this.positionHorizontalAccuracy = positionHorizontalAccuracy;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public JsonNode getConversationState() {
        return conversationState;
    }

    public void setConversationState(JsonNode conversationState) {
        this.conversationState = conversationState;
    }
}

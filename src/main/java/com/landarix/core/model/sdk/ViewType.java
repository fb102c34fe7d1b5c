package com.landarix.core.model.sdk;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.landarix.core.util.ViewTypeDeserializer;
import com.landarix.core.util.ViewTypeSerializer;

/**
 * Type of Result from server response.
 *
 */
@JsonSerialize(using = ViewTypeSerializer.class)
@JsonDeserialize(using = ViewTypeDeserializer.class)
public enum ViewType {
    /**
     * Native views
     */
    NATIVE("Native"),

    /**
     * The server applied a predefined template with predefined sub templates
     * There is a class in model.sdk.template that describre this source
     */
    TEMPLATE("Template"),

    /**
     * Html content
     */
    HTML("HTML"),

    NONE("None"),

    ERROR("Error"),

    /**
     * ViewTypes not implemented by the SDK yet
     */
    UNKNOWN("Unknown");

    private final String jsonKey;

    ViewType(String jsonStr) {
        jsonKey = jsonStr;
    }

    /**
     * Matches the exact, case-sensitive JSON string. A null or unrecognised value returns UNKNOWN
     * instead of throwing, so new server view types still deserialize.
     */
    public static ViewType fromJsonStr(String jsonStr) {
        for (ViewType vt : values()) {
            if (vt.jsonKey.equals(jsonStr))
                return vt;
        }

        return UNKNOWN;
    }

    /**
     * Give every ViewType a dedicated Key to exceptions.
     */
    public String getExceptionKey() {
        // Built from the constant name, not the JSON key; HTML gives "HTMLException".
        return this.name() + "Exception";
    }

    public String getJsonKey() {
        return this.jsonKey;
    }

}

/*
 * Turns JSON into a ViewType by first reading the token as a String and then passing it to
 * ViewType.fromJsonStr. This keeps the mapping from text to constant in that one method.
 */
package com.landarix.core.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.landarix.core.model.sdk.ViewType;

import java.io.IOException;

/**
 * Unrecognised strings, and JSON null, read as UNKNOWN (see ViewType.fromJsonStr).
 */
public class ViewTypeDeserializer extends JsonDeserializer<ViewType> {

    @Override
    public ViewType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return ViewType.fromJsonStr(ctxt.readValue(p, String.class));
    }

    @Override
    public ViewType getNullValue(DeserializationContext ctxt) {
        // Jackson calls this for a JSON null instead of calling deserialize, so null also goes
        // through fromJsonStr.
        return ViewType.fromJsonStr(null);
    }
}

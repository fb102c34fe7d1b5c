/*
 * Writes a ViewType as the string its getJsonKey returns, which is the form that
 * ViewTypeDeserializer reads back through fromJsonStr.
 */
package com.landarix.core.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.landarix.core.model.sdk.ViewType;

import java.io.IOException;

public class ViewTypeSerializer extends JsonSerializer<ViewType> {

    @Override
    public void serialize(ViewType value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        gen.writeString(value.getJsonKey());
    }
}

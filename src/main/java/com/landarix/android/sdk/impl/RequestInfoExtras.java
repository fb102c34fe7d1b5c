/*
 * Keeps one process-wide JSON object of extra request-info fields, which put edits and append
 * merges into a request's JSON. Both methods lock on the class, so a put never interleaves with an
 * append.
 */
package com.landarix.android.sdk.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Extra request info fields that every request carries on top of HoundRequestInfo's.
 */
public class RequestInfoExtras {

    private static final ObjectNode extras = JsonNodeFactory.instance.objectNode();

    /**
     * Adds a field, or removes it when the value is null.
     */
    public static synchronized void put(String name, JsonNode value) {
        if (value == null) {
            extras.remove(name);
        } else {
            extras.set(name, value);
        }
    }

    /**
     * Copies the extra fields into the request JSON; a field already there is replaced.
     */
    public static synchronized void append(ObjectNode requestInfo) {
        // The deep copy means the request shares no nodes with the stored fields, so later puts
        // cannot alter a request already built.
        requestInfo.setAll(extras.deepCopy());
    }
}

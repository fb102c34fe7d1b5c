/*
 * Wraps the text of a single table cell, read from the JSON key Text. Nothing here is required, so
 * a cell without that key keeps a null text.
 */
package com.landarix.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.landarix.java.sanity.SanityCheck;

/**
 * One cell of a MultiColumnTable header or content row.
 */
@SanityCheck
public class MultiColumnTableTextItem {

    @JsonProperty("Text")
    String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

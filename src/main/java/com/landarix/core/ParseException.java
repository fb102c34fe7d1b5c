/*
 * Checked exception from HoundMapper reads; the two-argument form keeps the Jackson or sanity
 * failure as its cause.
 */
package com.landarix.core;

/**
 * A payload that could not be read as JSON, or that the model's checks refused.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * A checked exception carrying the message of a failed sanity check.
 */
package com.landarix.java.sanity;

public class SanityException extends Exception {

    public SanityException(String message) {
        super(message);
    }
}

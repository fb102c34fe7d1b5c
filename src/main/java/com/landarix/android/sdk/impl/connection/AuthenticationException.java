/*
 * Checked exception that carries only the fixed message below and wraps no cause.
 */
package com.landarix.android.sdk.impl.connection;

/**
 * The server refused the client id or key.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException() {
        super("Authentication failed");
    }
}

/*
 * Unchecked, and thrown when a connection test cannot get an access token.
 */
package com.k15t.scroll.acrolinx.services.client;

public class ConnectionTestFailedException extends RuntimeException {

    public ConnectionTestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}

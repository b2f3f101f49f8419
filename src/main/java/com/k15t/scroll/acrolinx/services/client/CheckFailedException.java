/*
 * Unchecked exception that keeps a message and the cause it wraps.
 */
package com.k15t.scroll.acrolinx.services.client;

public class CheckFailedException extends RuntimeException {

    public CheckFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.acrolinx.client.sdk.exceptions;

/**
 * Stand-in for the Acrolinx SDK's failure of a platform call.
 */
public class AcrolinxException extends Exception {

    public AcrolinxException(String message) {
        super(message);
    }
}

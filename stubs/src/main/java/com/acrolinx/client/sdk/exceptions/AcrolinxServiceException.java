package com.acrolinx.client.sdk.exceptions;

/**
 * Stand-in for the Acrolinx SDK's error answered by the platform, with its type (such as "auth").
 */
public class AcrolinxServiceException extends AcrolinxException {

    private final String type;

    public AcrolinxServiceException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

package com.acrolinx.client.sdk;

/**
 * Stand-in for the Acrolinx SDK's access token.
 */
public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getAccessTokenAsString() {
        return token;
    }

    public boolean isEmpty() {
        return token == null || token.isEmpty();
    }
}

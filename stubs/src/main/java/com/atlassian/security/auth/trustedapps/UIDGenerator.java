package com.atlassian.security.auth.trustedapps;

import java.util.UUID;

/**
 * Stand-in for the trusted apps library's unique id generator.
 */
public class UIDGenerator {

    public static String generateUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

package com.atlassian.sal.api.user;

/**
 * Stand-in for SAL's user key: the stable key of a user (here its name).
 */
public final class UserKey {

    /**
     * Without equals or hashCode, two keys of one value are unequal here, unlike SAL's UserKey,
     * which compares by value.
     */
    private final String value;

    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}

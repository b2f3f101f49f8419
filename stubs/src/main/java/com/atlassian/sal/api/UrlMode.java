package com.atlassian.sal.api;

/**
 * Stand-in for SAL's URL modes: an absolute URL, or one relative to the server.
 */
public enum UrlMode {
    ABSOLUTE, RELATIVE
}

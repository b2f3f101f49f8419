package com.atlassian.xwork;

/**
 * Stand-in for Atlassian xwork extras: the HTTP methods an action method may permit.
 */
public enum HttpMethod {
    GET, POST
}

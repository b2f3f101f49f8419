package com.atlassian.confluence.search.v2;

/**
 * Stand-in for Confluence's exception of a search that cannot be run.
 */
public class InvalidSearchException extends Exception {

    public InvalidSearchException(String message) {
        super(message);
    }
}

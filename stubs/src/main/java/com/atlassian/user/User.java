package com.atlassian.user;

/**
 * Stand-in for atlassian-user's user: a user known by name.
 */
public interface User {
    String getName();
}

package com.atlassian.confluence.security;

/**
 * Stand-in for Confluence's permission types.
 */
public enum Permission {
    VIEW, ADMINISTER
}

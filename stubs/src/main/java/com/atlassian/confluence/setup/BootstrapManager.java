package com.atlassian.confluence.setup;

/**
 * Stand-in for Confluence's bootstrap manager; the plugin imports it but calls none of its members.
 */
public class BootstrapManager {
}

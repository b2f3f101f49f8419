package com.atlassian.confluence.setup.settings;

/**
 * Stand-in for Confluence's settings manager; the plugin imports it but calls none of its members.
 */
public class SettingsManager {
}

package com.atlassian.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for atlassian-plugins' plugin accessor: knows which other apps the host seed data enables.
 */
public class PluginAccessor {

    private final Set<String> enabledPlugins = ConcurrentHashMap.newKeySet();

    public void enablePlugin(String pluginKey) {
        enabledPlugins.add(pluginKey);
    }

    public boolean isPluginEnabled(String pluginKey) {
        return enabledPlugins.contains(pluginKey);
    }
}

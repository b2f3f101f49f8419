package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Confluence's content properties: text properties per page, in memory, kept across page versions.
 */
public class ContentPropertyManager {

    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public String getTextProperty(AbstractPage page, String key) {
        return properties.getOrDefault(page.getId(), Map.of()).get(key);
    }

    public void setTextProperty(AbstractPage page, String key, String value) {
        properties.computeIfAbsent(page.getId(), id -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void removeProperty(AbstractPage page, String key) {
        Map<String, String> pageProperties = properties.get(page.getId());
        if (pageProperties != null) {
            pageProperties.remove(key);
        }
    }
}

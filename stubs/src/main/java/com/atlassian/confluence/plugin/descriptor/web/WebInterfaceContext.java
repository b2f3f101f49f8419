package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.spaces.Space;

import java.util.Map;

/**
 * Stand-in for Confluence's web interface context, made from the host's context of a web item or panel.
 */
public class WebInterfaceContext {

    private final Map<String, Object> context;

    public WebInterfaceContext(Map<String, Object> context) {
        this.context = context;
    }

    public String getSpaceKey() {
        return (String) context.get("spacekey");
    }

    public Space getSpace() {
        return (Space) context.get("space");
    }
}

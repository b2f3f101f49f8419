package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.Map;

/**
 * Stand-in for Confluence's base of web conditions: the host asks {@link #shouldDisplay(Map)}.
 */
public abstract class BaseConfluenceCondition {

    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(new WebInterfaceContext(context));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}

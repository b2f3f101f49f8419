/*
 * Web-item condition that shows its element only when the space in the current page context has
 * the integration enabled, as read from that space's configuration.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;

import org.springframework.beans.factory.annotation.Autowired;

public class AcrolinxEnabledCondition extends BaseConfluenceCondition {

    @Autowired
    private ConfigurationManager configurationManager;


    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        String spaceKey = context.getSpaceKey();
        // Some contexts carry a space object but no key, so the key is taken from the space; with
        // neither, null is passed on.
        if (spaceKey == null && context.getSpace() != null) {
            spaceKey = context.getSpace().getKey();
        }
        return configurationManager.loadSpaceConfiguration(spaceKey).isEnabledInSpace();
    }
}

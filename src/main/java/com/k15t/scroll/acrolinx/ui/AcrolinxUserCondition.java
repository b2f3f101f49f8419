/*
 * Web-item condition that ignores the page context and shows its element only when the logged-in
 * user belongs to a configured group, as decided by the permission helper.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import org.springframework.beans.factory.annotation.Autowired;

public class AcrolinxUserCondition extends BaseConfluenceCondition {

    @Autowired
    private AcrolinxPermissionHelper permissionHelper;


    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return permissionHelper.isCurrentUserInAcrolinxUsersGroups();
    }
}

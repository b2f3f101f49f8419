/*
 * Opens the connector's settings tab in space tools. It sets the Spark resource path and the
 * selected tab, then renders "notpermitted" for users outside the Acrolinx users groups and
 * otherwise defers to the parent index.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.k15t.scroll.acrolinx.ui.spark.ConfluenceSpaceAppAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Configure the Connector Space Settings
 */
public class SettingsAction extends ConfluenceSpaceAppAction {

    @Autowired
    AcrolinxPermissionHelper permissionHelper;

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String index() {
        setSparkResourcePath("/com/k15t/scroll/acrolinx/ui/acrolinx-spacetools");
        setSparkSelectedWebItemKey("alx-space-settings-tab-web-item");

        // The resource path and the tab key are set before this check, so they are already in
        // place when the not-permitted result is returned.
        if (!permissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
            return "notpermitted";
        }

        return super.index();
    }

    @Override
    public String getTitleAsHtml() {
        return "Settings - Acrolinx Connector";
    }
}

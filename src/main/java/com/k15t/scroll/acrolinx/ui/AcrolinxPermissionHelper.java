/*
 * Decides whether a user may use the integration by intersecting the group names allowed in the
 * global configuration with the group names the user accessor returns for that user. The user
 * condition and the config web panel both call the current-user variant, which passes the
 * logged-in user's name to the general check.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class AcrolinxPermissionHelper {

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private UserAccessor userAccessor;


    public boolean isCurrentUserInAcrolinxUsersGroups() {
        return isUserInAcrolinxUsersGroups(AuthenticatedUserThreadLocal.getUsername());
    }


    public boolean isUserInAcrolinxUsersGroups(String username) {
        List<String> acrolinxUsersGroups = configurationManager.getConfig().getGroups();
        List<String> currentUserGroups = userAccessor.getGroupNamesForUserName(username);
        // True as soon as one name appears in both lists; Spring's containsAny returns false when
        // either list is null or empty, so with no configured groups nobody qualifies.
        return CollectionUtils.containsAny(acrolinxUsersGroups, currentUserGroups);
    }
}

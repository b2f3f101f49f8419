package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

/**
 * Stand-in for SAL's user manager: the signed-in user, and whether a user is a Confluence administrator
 * (a member of confluence-administrators).
 */
public class UserManager {

    private final UserAccessor userAccessor;

    public UserManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserKey getRemoteUserKey() {
        return AuthenticatedUserThreadLocal.get() == null ? null : AuthenticatedUserThreadLocal.get().getKey();
    }

    public boolean isAdmin(UserKey userKey) {
        return userKey != null
                && userAccessor.getGroupNamesForUserName(userKey.getStringValue()).contains("confluence-administrators");
    }
}

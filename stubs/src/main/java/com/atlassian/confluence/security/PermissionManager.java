package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.Collections;

/**
 * Stand-in for Confluence's permission manager: a space is viewed by its admins and the members of its viewer
 * groups and administered by its admins; a page is viewed by who may view its space and, if it is restricted,
 * is one of its viewers.
 */
public class PermissionManager {

    private final SpaceManager spaceManager;
    private final UserAccessor userAccessor;

    public PermissionManager(SpaceManager spaceManager, UserAccessor userAccessor) {
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        // This stub always refuses a null user, while Confluence treats it as anonymous and may
        // still grant view access.
        if (user == null) {
            return false;
        }
        if (target instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) target;
            return permission == Permission.VIEW
                    && hasPermission(user, Permission.VIEW, spaceManager.getSpace(page.getSpaceKey()))
                    && (page.getViewers().isEmpty() || page.getViewers().contains(user.getName()));
        }
        if (target instanceof Space) {
            Space space = (Space) target;
            boolean admin = space.getAdminUsers().contains(user.getName());
            return permission == Permission.ADMINISTER ? admin
                    : admin || !Collections.disjoint(space.getViewerGroups(), userAccessor.getGroupNamesForUserName(user.getName()));
        }
        return false;
    }
}

package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Stand-in for Confluence's factory of the query that keeps only what the signed-in user may view.
 */
public class SiteSearchPermissionsQueryFactory {

    private final PermissionManager permissionManager;
    private final PageManager pageManager;

    public SiteSearchPermissionsQueryFactory(PermissionManager permissionManager, PageManager pageManager) {
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
    }

    public SearchQuery create() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return document -> permissionManager.hasPermission(user, Permission.VIEW,
                pageManager.getPage(Long.parseLong(document.get("id"))));
    }
}

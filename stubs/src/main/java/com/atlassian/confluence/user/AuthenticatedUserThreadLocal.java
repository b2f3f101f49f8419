package com.atlassian.confluence.user;

/**
 * Stand-in for Confluence's thread local of the signed-in user; the host sets it for each request.
 */
public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> user = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return user.get();
    }

    public static ConfluenceUser getUser() {
        return user.get();
    }

    public static String getUsername() {
        ConfluenceUser current = user.get();
        return current == null ? null : current.getName();
    }

    public static void set(ConfluenceUser confluenceUser) {
        user.set(confluenceUser);
    }
}

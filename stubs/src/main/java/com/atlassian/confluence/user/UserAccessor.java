package com.atlassian.confluence.user;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Confluence's user directory: the users and groups of the host seed data, in memory.
 */
public class UserAccessor {

    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();

    public void addUser(ConfluenceUser user) {
        users.put(user.getName(), user);
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    public List<String> getGroupNamesForUserName(String name) {
        ConfluenceUser user = getUserByName(name);
        return user == null ? Collections.emptyList() : user.getGroups();
    }
}

package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.util.List;

/**
 * Stand-in for Confluence's user: a name and the groups the host seed data gives it.
 */
public class ConfluenceUser implements User {

    private final String name;
    private final List<String> groups;

    public ConfluenceUser(String name, List<String> groups) {
        this.name = name;
        this.groups = List.copyOf(groups);
    }

    @Override
    public String getName() {
        return name;
    }

    public UserKey getKey() {
        return new UserKey(name);
    }

    public List<String> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return name;
    }
}

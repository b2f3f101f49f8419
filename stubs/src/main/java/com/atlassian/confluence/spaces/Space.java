package com.atlassian.confluence.spaces;

import java.util.List;

/**
 * Stand-in for Confluence's space: its key and name, the users who administer it and the groups who may view it.
 */
public class Space {

    private final String key;
    private final String name;
    private final List<String> adminUsers;
    private final List<String> viewerGroups;

    public Space(String key, String name, List<String> adminUsers, List<String> viewerGroups) {
        this.key = key;
        this.name = name;
        this.adminUsers = List.copyOf(adminUsers);
        this.viewerGroups = List.copyOf(viewerGroups);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<String> getAdminUsers() {
        return adminUsers;
    }

    public List<String> getViewerGroups() {
        return viewerGroups;
    }
}

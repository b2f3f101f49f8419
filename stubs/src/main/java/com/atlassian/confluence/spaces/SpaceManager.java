package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Confluence's space manager: the spaces of the host seed data, in memory.
 */
public class SpaceManager {

    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    public void addSpace(Space space) {
        spaces.put(space.getKey(), space);
    }

    public Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces.get(spaceKey);
    }

    public List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }
}

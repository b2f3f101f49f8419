package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Map;

/**
 * Stand-in for Confluence's query of the content of one space.
 */
public class InSpaceQuery implements SearchQuery {

    private final String spaceKey;

    public InSpaceQuery(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @Override
    public boolean matches(Map<String, String> document) {
        return spaceKey.equals(document.get("spacekey"));
    }
}

package com.atlassian.confluence.search.v2;

import java.util.Map;

/**
 * Stand-in for Confluence's search result: the stored fields of one search document.
 */
public class SearchResult {

    private final Map<String, String> fields;

    public SearchResult(Map<String, String> fields) {
        this.fields = Map.copyOf(fields);
    }

    public String getField(String name) {
        return fields.get(name);
    }
}

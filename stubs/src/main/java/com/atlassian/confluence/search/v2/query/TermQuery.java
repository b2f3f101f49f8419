package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Map;

/**
 * Stand-in for Confluence's term query: the field holds exactly the value.
 */
public class TermQuery implements SearchQuery {

    private final String fieldName;
    private final String value;

    public TermQuery(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @Override
    public boolean matches(Map<String, String> document) {
        return value.equals(document.get(fieldName));
    }
}

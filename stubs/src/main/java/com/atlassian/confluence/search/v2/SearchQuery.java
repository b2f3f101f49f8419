package com.atlassian.confluence.search.v2;

import java.util.Map;

/**
 * Stand-in for Confluence's search query: tells whether a search document (its fields) matches.
 */
public interface SearchQuery {

    boolean matches(Map<String, String> document);
}

package com.atlassian.confluence.search.v2;

/**
 * Stand-in for Confluence's search: a query and the page of results asked for.
 */
public interface ISearch {

    SearchQuery getQuery();

    int getStartOffset();

    int getLimit();
}

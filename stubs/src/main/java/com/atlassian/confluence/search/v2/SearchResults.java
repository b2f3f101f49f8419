package com.atlassian.confluence.search.v2;

import java.util.List;

/**
 * Stand-in for Confluence's search results: one page of results and the search of the next page, if any.
 */
public class SearchResults {

    private final List<SearchResult> results;
    private final ISearch nextPageSearch;

    public SearchResults(List<SearchResult> results, ISearch nextPageSearch) {
        this.results = results;
        this.nextPageSearch = nextPageSearch;
    }

    public List<SearchResult> getAll() {
        return results;
    }

    public boolean isLastPage() {
        return nextPageSearch == null;
    }

    public ISearch getNextPageSearch() {
        return nextPageSearch;
    }
}

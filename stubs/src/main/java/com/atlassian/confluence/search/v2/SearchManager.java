package com.atlassian.confluence.search.v2;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/**
 * Stand-in for Confluence's search manager: an in-memory index of one search document per page, searched by
 * evaluating the query on every document, in page id order, a page of results at a time.
 */
public class SearchManager {

    private final Map<Long, Map<String, String>> documents = new ConcurrentSkipListMap<>();

    public void index(long pageId, Map<String, String> document) {
        documents.put(pageId, new TreeMap<>(document));
    }

    public SearchResults search(ISearch search) throws InvalidSearchException {
        if (search.getQuery() == null || search.getLimit() <= 0) {
            throw new InvalidSearchException("A search needs a query and a positive limit");
        }
        List<SearchResult> matches = documents.values().stream()
                .filter(search.getQuery()::matches)
                .map(SearchResult::new)
                .collect(Collectors.toList());
        int from = Math.min(search.getStartOffset(), matches.size());
        int to = Math.min(from + search.getLimit(), matches.size());
        ISearch next = to < matches.size() ? new ContentSearch(search.getQuery(), to, search.getLimit()) : null;
        return new SearchResults(matches.subList(from, to), next);
    }
}

package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Confluence's boolean query: every "must" query matches, no "must not" query matches, and where
 * there are "should" queries but no "must" query, at least one of them matches.
 */
public class BooleanQuery implements SearchQuery {

    private final Collection<? extends SearchQuery> must;
    private final Collection<? extends SearchQuery> should;
    private final Collection<? extends SearchQuery> mustNot;

    public BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
                        Collection<? extends SearchQuery> mustNot) {
        this.must = must == null ? Collections.emptyList() : must;
        this.should = should == null ? Collections.emptyList() : should;
        this.mustNot = mustNot == null ? Collections.emptyList() : mustNot;
    }

    public static SearchQuery orQuery(SearchQuery... queries) {
        return new BooleanQuery(null, Arrays.asList(queries), null);
    }

    public static SearchQuery composeAndQuery(Collection<? extends SearchQuery> queries) {
        return new BooleanQuery(queries, null, null);
    }

    @Override
    public boolean matches(Map<String, String> document) {
        return must.stream().allMatch(query -> query.matches(document))
                && mustNot.stream().noneMatch(query -> query.matches(document))
                && (should.isEmpty() || !must.isEmpty() || should.stream().anyMatch(query -> query.matches(document)));
    }
}

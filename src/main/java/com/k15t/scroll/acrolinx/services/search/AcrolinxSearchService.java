/*
 * Finds Confluence pages in one space through the search index and returns every hit. Each public
 * method collects sub-queries in a set and joins them with AND: space, page content type, an
 * optional version clause and an optional permission clause. searchOutdatedPagesInSpace adds one
 * more clause that ORs the outdated score marker with a nested query holding a term range over the
 * score field. Both hand the finished query to search, which fetches results in pages of 500 and
 * keeps following the next-page search until the last page, so callers get one flat list.
 */
package com.k15t.scroll.acrolinx.services.search;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.confluence.search.v2.query.TermRangeQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcrolinxSearchService {

    /**
     * Index field names and values used by the version clause; they have to match the field names
     * and values stored in the search index, or the clause matches nothing.
     */
    private static final String INDEX_FIELD_VERSION_ID = "com.k15t.scroll.versions.version-id";
    private static final String INDEX_FIELD_PAGE_TYPE = "com.k15t.scroll.versions.scroll-page-type";

    private static final String PAGE_TYPE_MASTER = "masterPage";
    private static final String PAGE_TYPE_CHANGE = "change";

    @Autowired
    private SearchManager searchManager;
    /**
     * Injected through the constructor, unlike searchManager, which Spring sets on the field after
     * construction, so searchManager is still null while the constructor runs.
     */
    private final SiteSearchPermissionsQueryFactory siteSearchPermissionsQueryFactory;

    public AcrolinxSearchService(@ComponentImport SiteSearchPermissionsQueryFactory siteSearchPermissionsQueryFactory) {
        this.siteSearchPermissionsQueryFactory = siteSearchPermissionsQueryFactory;
    }

    public List<SearchResult> searchAllPagesInSpace(String spaceKey, boolean filterForCurrentUser,
            @Nullable String versionId) {
        // A set is enough because the sub-queries are ANDed, so their order does not change which
        // pages match.
        Set<SearchQuery> queries = new HashSet<>();
        queries.add(new InSpaceQuery(spaceKey));
        queries.add(new ContentTypeQuery(ContentTypeEnum.PAGE));

        // A null, empty or whitespace-only versionId leaves out the version clause, so pages of
        // every version in the space match. Otherwise a page matches when its version id equals
        // versionId, or when it matches the nested query built on the page-type field.
        if (StringUtils.isNotBlank(versionId)) {
            queries.add(BooleanQuery.orQuery(
                    new TermQuery(INDEX_FIELD_VERSION_ID, versionId),
                    new BooleanQuery(
                            null,
                            null,
                            ImmutableList.of(
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_MASTER),
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_CHANGE)))));
        }

        // Without this clause the results are not limited to what the current user may view.
        if (filterForCurrentUser) {
            queries.add(this.siteSearchPermissionsQueryFactory.create());
        }

        // Every sub-query in the set must match for a page to be returned.
        SearchQuery query = BooleanQuery.composeAndQuery(queries);
        return search(query);
    }

    public List<SearchResult> searchOutdatedPagesInSpace(String spaceKey, boolean filterForCurrentUser,
            @Nullable String versionId) {
        // Builds the same space, content-type, version and permission clauses as
        // searchAllPagesInSpace, plus the score clause below.
        Set<SearchQuery> queries = new HashSet<>();
        queries.add(new InSpaceQuery(spaceKey));
        queries.add(new ContentTypeQuery(ContentTypeEnum.PAGE));

        // check for any numeric scores or 'outdated' text
        queries.add(BooleanQuery.orQuery(
                new TermQuery(PageScoreHelper.KEY_ACROLINX_SCORE, PageScoreHelper.VALUE_ACROLINX_SCORE_OUTDATED),
                new BooleanQuery(null, null, ImmutableList.of(
                        new TermRangeQuery(PageScoreHelper.KEY_ACROLINX_SCORE, "0", "999999999", true,
                                true))))
        );

        // Same version clause as in searchAllPagesInSpace; a blank versionId skips it.
        if (StringUtils.isNotBlank(versionId)) {
            queries.add(BooleanQuery.orQuery(
                    new TermQuery(INDEX_FIELD_VERSION_ID, versionId),
                    new BooleanQuery(
                            null,
                            null,
                            ImmutableList.of(
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_MASTER),
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_CHANGE)))));
        }

        if (filterForCurrentUser) {
            queries.add(this.siteSearchPermissionsQueryFactory.create());
        }

        // The score clause is ANDed with the others, so a page must meet it as well as the space,
        // type, version and permission clauses.
        SearchQuery query = BooleanQuery.composeAndQuery(queries);
        return search(query);
    }


    private List<SearchResult> search(SearchQuery query) {

        List<SearchResult> results = new ArrayList<>();
        // The first request starts at offset 0 and asks for at most 500 hits. Later pages come
        // from getNextPageSearch, so a space with 1,200 matching pages takes three requests of
        // 500, 500 and 200.
        ISearch search =
                ContentSearch.builder()
                        .query(query)
                        .startOffset(0)
                        .limit(500)
                        .build();
        try {
            SearchResults searchResults = searchManager.search(search);
            do {
                results.addAll(searchResults.getAll());
                // Setting searchResults to null is what ends the loop once the index reports the
                // last page.
                if (searchResults.isLastPage()) {
                    searchResults = null;
                } else {
                    ISearch nextPageSearch = searchResults.getNextPageSearch();
                    if (nextPageSearch != null) {
                        searchResults = searchManager.search(nextPageSearch);
                    }
                }
            } while (searchResults != null);
            return results;
        } catch (InvalidSearchException e) {
            // Wraps the checked search exception so that callers of both public methods do not
            // have to declare it.
            throw new RuntimeException(e);
        }
    }

}

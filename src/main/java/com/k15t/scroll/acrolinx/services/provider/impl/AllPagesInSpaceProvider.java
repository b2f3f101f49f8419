/*
 * Lists the Confluence page ids of the search hits for one space, optionally limited to a version.
 * Each hit is turned into a page id, and hits that yield none are dropped.
 */
package com.k15t.scroll.acrolinx.services.provider.impl;

import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.services.search.AcrolinxSearchService;
import com.k15t.scroll.acrolinx.services.search.SearchUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Provides all pages of a space (of the given Scroll Versions version, if any).</p>
 */
public class AllPagesInSpaceProvider implements PageListProvider {

    /**
     * Set by Spring autowiring, not by the constructor, so an instance needs autowiring before
     * getPages is called.
     */
    @Autowired
    private AcrolinxSearchService acrolinxSearchService;

    private final String spaceKey;

    private final String versionId;

    public AllPagesInSpaceProvider(String spaceKey, String versionId) {
        this.spaceKey = spaceKey;
        this.versionId = versionId;
    }

    @Override
    public List<Long> getPages() {
        // Hits for which SearchUtil gives no page id are skipped, so the list can be shorter than
        // the hit count.
        return acrolinxSearchService.searchAllPagesInSpace(spaceKey, false, versionId).stream()
                .map(SearchUtil::getConfluencePageId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}

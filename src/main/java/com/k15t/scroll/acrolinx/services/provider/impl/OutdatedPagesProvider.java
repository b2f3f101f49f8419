package com.k15t.scroll.acrolinx.services.provider.impl;

import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.services.search.AcrolinxSearchService;
import com.k15t.scroll.acrolinx.services.search.SearchUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Provides the pages of a space (of the given Scroll Versions version, if any) whose score is outdated or that
 * have not been checked yet.</p>
 */
public class OutdatedPagesProvider implements PageListProvider {

    @Autowired
    private AcrolinxSearchService acrolinxSearchService;

    private final String spaceKey;

    private final String versionId;

    public OutdatedPagesProvider(String spaceKey, String versionId) {
        this.spaceKey = spaceKey;
        this.versionId = versionId;
    }

    @Override
    public List<Long> getPages() {
        return acrolinxSearchService.searchOutdatedPagesInSpace(spaceKey, false, versionId).stream()
                .map(SearchUtil::getConfluencePageId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}

/*
 * Supplies a page list holding exactly one given page id.
 */
package com.k15t.scroll.acrolinx.services.provider.impl;

import com.k15t.scroll.acrolinx.model.check.PageListProvider;

import java.util.Collections;
import java.util.List;

/**
 * <p>Provides a single page.</p>
 */
public class SinglePageProvider implements PageListProvider {

    private final long pageId;

    public SinglePageProvider(long pageId) {
        this.pageId = pageId;
    }

    @Override
    public List<Long> getPages() {
        // singletonList is immutable, so callers cannot add pages to the list.
        return Collections.singletonList(pageId);
    }
}

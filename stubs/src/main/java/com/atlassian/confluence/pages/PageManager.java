package com.atlassian.confluence.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Confluence's page manager: the current version of each page, in memory.
 */
public class PageManager {

    private final Map<Long, Page> pages = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(65537);

    public long nextPageId() {
        return nextId.getAndIncrement();
    }

    public void savePage(Page page) {
        pages.put(page.getId(), page);
    }

    public Page getPage(long pageId) {
        return pages.get(pageId);
    }

    public AbstractPage getAbstractPage(long pageId) {
        return pages.get(pageId);
    }
}

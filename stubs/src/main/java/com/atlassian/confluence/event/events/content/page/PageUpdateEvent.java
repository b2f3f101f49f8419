package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

/**
 * Stand-in for Confluence's event of an edited page, published by the host when a page is saved again.
 */
public class PageUpdateEvent {

    private final Page page;

    public PageUpdateEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}

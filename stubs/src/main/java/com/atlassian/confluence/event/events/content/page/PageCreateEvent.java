package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

/**
 * Stand-in for Confluence's event of a new page, published by the host when a page is created.
 */
public class PageCreateEvent {

    private final Page page;

    public PageCreateEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}

package com.atlassian.confluence.renderer;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Stand-in for Confluence's render context of a page.
 */
public class PageContext {

    private final AbstractPage page;

    public PageContext(AbstractPage page) {
        this.page = page;
    }

    public AbstractPage getEntity() {
        return page;
    }
}

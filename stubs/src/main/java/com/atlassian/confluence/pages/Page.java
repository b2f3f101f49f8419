package com.atlassian.confluence.pages;

import java.util.List;

/**
 * Stand-in for Confluence's page type; its class name makes the search index handle of the page.
 */
public class Page extends AbstractPage {

    public Page(long id, String spaceKey, String title, String body, int version, List<String> viewers) {
        super(id, spaceKey, title, body, version, viewers);
    }
}

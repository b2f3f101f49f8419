package com.atlassian.confluence.pages;

import com.atlassian.confluence.renderer.PageContext;

import java.util.List;

/**
 * Stand-in for Confluence's page: one immutable version of a page (saving a change makes the next version). An
 * empty list of viewers leaves the page open to everyone who may view its space.
 */
public abstract class AbstractPage {

    private final long id;
    private final String spaceKey;
    private final String title;
    private final String body;
    private final int version;
    private final List<String> viewers;

    protected AbstractPage(long id, String spaceKey, String title, String body, int version, List<String> viewers) {
        this.id = id;
        this.spaceKey = spaceKey;
        this.title = title;
        this.body = body;
        this.version = version;
        this.viewers = List.copyOf(viewers);
    }

    public long getId() {
        return id;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getTitle() {
        return title;
    }

    public String getBodyAsString() {
        return body;
    }

    public int getVersion() {
        return version;
    }

    public List<String> getViewers() {
        return viewers;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", space=" + spaceKey + ", title='" + title + "', version=" + version + "}";
    }
}

package com.atlassian.confluence.search.service;

/**
 * Stand-in for Confluence's content types as the search index names them.
 */
public enum ContentTypeEnum {

    PAGE("page");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }
}

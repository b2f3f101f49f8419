package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Map;

/**
 * Stand-in for Confluence's query of one content type.
 */
public class ContentTypeQuery implements SearchQuery {

    private final ContentTypeEnum contentType;

    public ContentTypeQuery(ContentTypeEnum contentType) {
        this.contentType = contentType;
    }

    @Override
    public boolean matches(Map<String, String> document) {
        return contentType.getRepresentation().equals(document.get("type"));
    }
}

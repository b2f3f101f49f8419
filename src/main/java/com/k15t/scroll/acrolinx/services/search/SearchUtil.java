/*
 * Turns a search result into a Confluence page id by reading its "handle" field.
 */
package com.k15t.scroll.acrolinx.services.search;

import com.atlassian.confluence.search.v2.SearchResult;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SearchUtil {

    @Nullable
    public static Long getConfluencePageId(SearchResult searchResult) {
        // Returns null when the handle is missing, has no page prefix, or has nothing but blanks
        // after it. For example "com.atlassian.confluence.pages.Page-12345" yields 12345, while a
        // non-numeric remainder makes parseLong throw NumberFormatException.
        return Optional.ofNullable(searchResult.getField("handle"))
                .filter(handle -> StringUtils.startsWith(handle, "com.atlassian.confluence.pages.Page-"))
                .map(handle -> StringUtils.removeStart(handle, "com.atlassian.confluence.pages.Page-"))
                .map(StringUtils::trimToNull)
                .map(Long::parseLong)
                .orElse(null);
    }

}

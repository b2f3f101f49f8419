package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Map;

/**
 * Stand-in for Confluence's term range query: the field's value lies between the two terms, compared as text.
 */
public class TermRangeQuery implements SearchQuery {

    private final String fieldName;
    private final String lowerTerm;
    private final String upperTerm;
    private final boolean includeLower;
    private final boolean includeUpper;

    public TermRangeQuery(String fieldName, String lowerTerm, String upperTerm, boolean includeLower, boolean includeUpper) {
        this.fieldName = fieldName;
        this.lowerTerm = lowerTerm;
        this.upperTerm = upperTerm;
        this.includeLower = includeLower;
        this.includeUpper = includeUpper;
    }

    @Override
    public boolean matches(Map<String, String> document) {
        String value = document.get(fieldName);
        if (value == null) {
            return false;
        }
        // A null term throws here, though Lucene treats it as an open end; order is UTF-16 units,
        // not Lucene's UTF-8 bytes.
        int lower = value.compareTo(lowerTerm);
        int upper = value.compareTo(upperTerm);
        return (includeLower ? lower >= 0 : lower > 0) && (includeUpper ? upper <= 0 : upper < 0);
    }
}

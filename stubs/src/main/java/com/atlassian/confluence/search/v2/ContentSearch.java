package com.atlassian.confluence.search.v2;

/**
 * Stand-in for Confluence's content search and its builder.
 */
public class ContentSearch implements ISearch {

    private final SearchQuery query;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, int startOffset, int limit) {
        this.query = query;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SearchQuery getQuery() {
        return query;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLimit() {
        return limit;
    }

    public static class Builder {
        private SearchQuery query;
        private int startOffset;
        private int limit = 100;

        public Builder query(SearchQuery query) {
            this.query = query;
            return this;
        }

        public Builder startOffset(int startOffset) {
            this.startOffset = startOffset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public ContentSearch build() {
            return new ContentSearch(query, startOffset, limit);
        }
    }
}

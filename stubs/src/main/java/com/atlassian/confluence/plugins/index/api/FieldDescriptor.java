package com.atlassian.confluence.plugins.index.api;

/**
 * Stand-in for Confluence's index field: a name and value an extractor adds to a page's search document.
 */
public class FieldDescriptor {

    public enum Store { YES, NO }

    public enum Index { ANALYZED, NOT_ANALYZED }

    private final String name;
    private final String value;

    public FieldDescriptor(String name, String value, Store store, Index index) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

/**
 * Stand-in for Confluence's index extractor: the host's indexer asks each one for the fields of a page.
 */
public interface Extractor2 {

    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}

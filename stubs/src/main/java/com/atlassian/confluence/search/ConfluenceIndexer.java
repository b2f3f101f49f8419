package com.atlassian.confluence.search;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.v2.SearchManager;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in for Confluence's indexer: writes a page's search document, its own fields plus those of every
 * {@link Extractor2} of the application context, into the {@link SearchManager}'s index. Like Confluence's index
 * queue, it indexes one page at a time, so the last document written holds the latest fields.
 */
public class ConfluenceIndexer {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private SearchManager searchManager;

    /**
     * This stub writes the document at once, while Confluence queues the page and indexes it
     * later.
     */
    public synchronized void reIndex(AbstractPage page) {
        Map<String, String> document = new HashMap<>();
        document.put("handle", page.getClass().getName() + "-" + page.getId());
        document.put("id", String.valueOf(page.getId()));
        document.put("title", page.getTitle());
        document.put("spacekey", page.getSpaceKey());
        document.put("type", "page");
        for (Extractor2 extractor : applicationContext.getBeansOfType(Extractor2.class).values()) {
            for (FieldDescriptor field : extractor.extractFields(page)) {
                document.put(field.getName(), field.getValue());
            }
        }
        searchManager.index(page.getId(), document);
    }
}

package com.k15t.scroll.acrolinx.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * This {@link Extractor2} persists metadata about a pages Acrolinx score for
 * all languages the document is translated into to the search index. This data
 * can then be used to search for the best or worst rated Acrolinx document. The
 * actual conversion to values is handled by {@link PageScoreHelper}, so this
 * implementation handles all handed over pages, even if they don't have any
 * stored Acrolinx score at all because it makes the implementation quite easy.
 * </p>
 */
@ExportAsService
@Component
public class AcrolinxScoreExtractor implements Extractor2 {

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private PageScoreHelper pageScoreHelper;

    /**
     * We're not interested in that, always return an empty {@link StringBuilder}
     */
    public StringBuilder extractText(Object searchable) {
        // Capacity 0 because this extractor adds no text to the index.
        return new StringBuilder(0);
    }

    /**
     * Yields up to three fields per language key (score, report path, document status) and skips
     * any the helper returns as null. Content that is not a page, or a page in a space whose
     * configuration is not enabled, gets an empty list.
     */
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        if (searchable instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) searchable;
            if (configurationManager.loadSpaceConfiguration(page.getSpaceKey())
                                    .isEnabledInSpace()) {
                // A capacity of 3 fits one language; the list grows for more.
                List<FieldDescriptor> descriptors = new ArrayList<>(3);
                // getLanguageKeys always returns at least one entry. A single null key gives field
                // names without a language suffix.
                for (String languageKey : pageScoreHelper.getLanguageKeys(page)) {
                    FieldDescriptor scoreDescriptor = pageScoreHelper.createScoreDescriptor(page, languageKey);
                    if (scoreDescriptor != null) {
                        descriptors.add(scoreDescriptor);
                    }
                    FieldDescriptor reportUrlDescriptor = pageScoreHelper.createReportUrlDescriptor(page, languageKey);
                    if (reportUrlDescriptor != null) {
                        descriptors.add(reportUrlDescriptor);
                    }
                    FieldDescriptor documentStatusDescriptor = pageScoreHelper.createDocumentStatusDescriptor(page, languageKey);
                    if (documentStatusDescriptor != null) {
                        descriptors.add(documentStatusDescriptor);
                    }
                }

                return descriptors;
            }
        }
        return Collections.emptyList();
    }
}

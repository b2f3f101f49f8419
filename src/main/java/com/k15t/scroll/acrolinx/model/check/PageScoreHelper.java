package com.k15t.scroll.acrolinx.model.check;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.scm.ScmIntegrationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Provides convenient methods to load Acrolinx scores as well as track their
 * validity. All page properties containing an Acrolinx score, its report path
 * and its document status are handled through this class.
 * </p>
 */
@Component
public class PageScoreHelper {

    /**
     * The score property holds either a number, the marker "outdated" or the marker "updating".
     * The report path and document status properties sit next to it under the same language
     * suffix.
     */
    private static final Logger logger = LoggerFactory.getLogger(PageScoreHelper.class);

    public static final String VALUE_ACROLINX_SCORE_OUTDATED = "outdated";

    public static final String VALUE_ACROLINX_SCORE_UPDATING = "updating";

    public static final String KEY_ACROLINX_SCORE = "com.k15t.scroll.acrolinx.score";

    public static final String KEY_ACROLINX_REPORT_PATH = "com.k15t.scroll.acrolinx.report-path";

    public static final String KEY_ACROLINX_DOCUMENT_STATUS = "com.k15t.scroll.acrolinx.document-status";

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    @Autowired
    private ApplicationProperties applicationProperties;
    
    @Autowired
    private ConfluenceIndexer confluenceIndexer;
    
    @Autowired
    private PageManager pageManager;
    
    @Autowired
    private ScmIntegrationService scmIntegrationService;

    // ======================================================================
    // Fetching the score
    // ======================================================================

    /**
     * Gets the score of a previously (successfully) performed Acrolinx check or null, if no score has been persisted.
     */
    public Integer getScore(AbstractPage page, String languageKey) {
        // Returns null when no property is stored. Only a numeric value converts, so check
        // hasValidScore first when a marker may be present.
        return convertToScore(getScoreString(page, languageKey));
    }

    /**
     * Gets the score of a previously (successfully) performed Acrolinx check or null, if no score has been persisted.
     */
    public Integer getScore(SearchResult searchResult, String languageKey) {
        return convertToScore(getScoreString(searchResult, languageKey));
    }

    /**
     * Returns true if the page has an outdated Acrolinx score for the given language. This means that the page has been changed since
     * the last check.
     */
    public boolean hasOutdatedScore(AbstractPage page, String languageKey) {
        return isOutdatedScore(getScoreString(page, languageKey));
    }

    /**
     * Returns true if the page has an outdated Acrolinx score for the given language. This means that the page has been changed since
     * the last check.
     */
    public boolean hasOutdatedScore(SearchResult searchResult, String languageKey) {
        return isOutdatedScore(getScoreString(searchResult, languageKey));
    }

    /**
     * Returns true if the page currently is being updated
     */
    public boolean isUpdating(AbstractPage page, String languageKey) {
        return isUpdating(getScoreString(page, languageKey));
    }
    
    /**
     * Returns true if the page has neither a valid nor an outdated Acrolinx score, e.g. because it has not been checked yet or is
     * currently being updated.
     */
    public boolean isNotChecked(SearchResult searchResult, String languageKey) {
        String score = getScoreString(searchResult, languageKey);
        // An "updating" marker counts as not checked. For search results this also covers pages
        // whose score field was left out of the index.
        return !isOutdatedScore(score) && !isValidScore(score);
    }

    /**
     * Returns true if the page has a valid Acrolinx score for the given language.
     */
    public boolean hasValidScore(AbstractPage page, String languageKey) {
        return isValidScore(getScoreString(page, languageKey));
    }

    /**
     * Returns true if the page has a valid Acrolinx score for the given language.
     */
    public boolean hasValidScore(SearchResult searchResult, String languageKey) {
        return isValidScore(getScoreString(searchResult, languageKey));
    }

    /**
     * Key example: languageKey "de" gives "com.k15t.scroll.acrolinx.score.de", while a null or
     * blank key gives the bare "com.k15t.scroll.acrolinx.score".
     */
    protected String getScoreString(AbstractPage page, String languageKey) {
        return contentPropertyManager.getTextProperty(
                page,
                KEY_ACROLINX_SCORE + getSuffix(languageKey)
        );
    }

    /**
     * Index fields share their names with the content properties because the descriptors are
     * created with the same keys.
     */
    protected String getScoreString(SearchResult searchResult, String languageKey) {
        return getFieldValue(searchResult, KEY_ACROLINX_SCORE + getSuffix(languageKey));
    }

    // ======================================================================
    // Fetching the report path
    // ======================================================================

    /**
     * Gets the absolute URL pointing to the Acrolinx report for the pages latest check
     */
    public String getAbsoluteReportUrl(AbstractPage page, String languageKey) {
        return convertRelativePathToAbsoluteReportUrl(getRelativeReportPath(page, languageKey));
    }

    /**
     * Gets the absolute URL pointing to the Acrolinx report for the pages latest check
     */
    public String getAbsoluteReportUrl(SearchResult searchResult, String languageKey) {
        return convertRelativePathToAbsoluteReportUrl(getRelativeReportPath(searchResult, languageKey));
    }

    /**
     * Gets the server-relative report path of the given page
     */
    public String getRelativeReportPath(AbstractPage page, String languageKey) {
        return contentPropertyManager.getTextProperty(
                page,
                KEY_ACROLINX_REPORT_PATH + getSuffix(languageKey)
        );
    }

    /**
     * Gets the server-relative report path of the given page
     */
    public String getRelativeReportPath(SearchResult searchResult, String languageKey) {
        return getFieldValue(searchResult, KEY_ACROLINX_REPORT_PATH + getSuffix(languageKey));
    }

    /**
     * <p>Returns the language keys of the page's space if Scroll Translations is enabled there, otherwise a list
     * containing a single null key.</p>
     */
	public List<String> getLanguageKeys(AbstractPage page) {
		List<String> ret = new ArrayList<String>();
		if (scmIntegrationService.isScrollTranslationsEnabled(page.getSpaceKey())){
			ret.addAll(scmIntegrationService.getLanguageKeys(page.getSpaceKey()));
		}
		if (ret.isEmpty()) {
			ret.add(null);
		}
		return ret;
	}

    /**
     * Converts the relative report path as delivered by the Acrolinx checking API to an absolute URL, that can be rendered in a browser.
     */
    public String convertRelativePathToAbsoluteReportUrl(String relativePath) {
        // UrlMode.RELATIVE yields only the context path. Example: context "/confluence" and path
        // "/r/7" give "/confluence/plugins/servlet/com.k15t.confluence.acrolinx/proxy/r/7". The
        // path is appended unchanged, so it must bring its own leading slash.
        String serverUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/plugins/servlet/com.k15t.confluence.acrolinx/proxy";
        return serverUrl + relativePath;
    }

    // ======================================================================
    // Fetching the document status
    // ======================================================================

    /**
     * Gets the simple document status of the given page
     */
    public DocumentStatus getDocumentStatus(AbstractPage page, String languageKey) {
        return DocumentStatus.parse(contentPropertyManager.getTextProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + getSuffix(languageKey)));
    }

    /**
     * Gets the simple document status of the given page
     */
    public DocumentStatus getDocumentStatus(SearchResult searchResult, String languageKey) {
        return DocumentStatus.parse(getFieldValue(searchResult, KEY_ACROLINX_DOCUMENT_STATUS + getSuffix(languageKey)));
    }

    // ======================================================================
    // Creating field descriptors for the indexer
    // ======================================================================

    /**
     * Creates a field descriptor for the pages score, unless the score is missing or currently being updated.
     */
    public FieldDescriptor createScoreDescriptor(AbstractPage page, String languageKey) {
        String score = getScoreString(page, languageKey);
        // The "updating" marker is kept out of the index, so searches see no score for that
        // language. The "outdated" marker is still indexed and stays searchable.
        if (isUpdating(score)) {
            score = null;
        }
        return createDescriptor(KEY_ACROLINX_SCORE + getSuffix(languageKey), score);
    }

    /**
     * Creates a field descriptor for the pages report path Acrolinx report URL.
     */
    public FieldDescriptor createReportUrlDescriptor(AbstractPage page, String languageKey) {
        return createDescriptor(KEY_ACROLINX_REPORT_PATH + getSuffix(languageKey), getRelativeReportPath(page, languageKey));
    }

    /**
     * Creates a field descriptor for the pages overall document status.
     */
    public FieldDescriptor createDocumentStatusDescriptor(AbstractPage page, String languageKey) {
        DocumentStatus status = getDocumentStatus(page, languageKey);

        // Stores the lower-case name so DocumentStatus.parse can read it back from the index.
        return createDescriptor(KEY_ACROLINX_DOCUMENT_STATUS + getSuffix(languageKey), (status == null) ? null : status.toString());
    }

    protected FieldDescriptor createDescriptor(String key, String value) {
        // Blank or null values produce no field. Store.YES lets getFieldValue read the value back
        // from a SearchResult, and NOT_ANALYZED keeps the whole value as one exact term.
        if (StringUtils.isNotBlank(value)) {
            return new FieldDescriptor(key, value, FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
        }
        else {
            return null;
        }
    }

    protected String getFieldValue(SearchResult searchResult, String fieldname) {
        Object o = searchResult.getField(fieldname);
        return o != null ? o.toString() : null;
    }

    // ======================================================================
    // Score validation and conversion
    // ======================================================================

    /**
     * Returns true, if the given value is a valid Acrolinx score, i.e. a number and not a marker like 'outdated' or 'updating'.
     */
    public static boolean isValidScore(String value) {
        // The marker checks run before the numeric parse. The literal text "null" counts as no
        // score.
        return StringUtils.isNotBlank(value) && !isOutdatedScore(value) && !isUpdating(value) && !"null".equals(value)
                && NumberUtils.createInteger(value) != null;
    }

    /**
     * Returns true, if the given score value indicates, that the score is outdated
     */
    public static boolean isOutdatedScore(String value) {
        return VALUE_ACROLINX_SCORE_OUTDATED.equalsIgnoreCase(value);
    }

    public static boolean isUpdating(String value) {
        return VALUE_ACROLINX_SCORE_UPDATING.equalsIgnoreCase(value);
    }

    public static Integer convertToScore(String value) {
        return NumberUtils.createInteger(value);
    }

    /**
     * A blank key maps to no suffix, so the unsuffixed properties double as the default for pages
     * without a language.
     */
    protected static String getSuffix(String languageKey) {
        if (StringUtils.isBlank(languageKey)) {
            return "";
        } else {
            return "." + languageKey;
        }
    }

    // ======================================================================
    // Updating properties on Acrolinx-Score change
    // ======================================================================

    /**
     * Updates the pages score, document status and report URL based on the results of the given checking result.
     */
    public void updateScore(AcrolinxCheckResult checkResult) {
    	AbstractPage page = pageManager.getPage(checkResult.getConfluencePageId());
    	if (page == null) {
    		return;
    	}
    	// Discards results for a page that was edited while the check ran; the score would
    	// describe an older revision.
    	if (page.getVersion() != checkResult.getCheckedVersion()) {
    		logger.warn("Page has been updated to revision {} while check was performed, not storing Acrolinx check results: {}", page.getVersion(), checkResult);
    		return;
    	}

    	String suffix = getSuffix(checkResult.getLanguageKey());
        logger.debug("Saving check result for page {} with suffix '{}' to contentproperties: {}", page, suffix, checkResult);

        // Always overwrites any marker. The report path and status are written only when present;
        // after markAsUpdating they remain absent otherwise.
        contentPropertyManager.setTextProperty(page, KEY_ACROLINX_SCORE + suffix, Integer.toString(checkResult.getScore()));

        if (checkResult.getReportPath() != null) {
            contentPropertyManager.setTextProperty(page, KEY_ACROLINX_REPORT_PATH + suffix, checkResult.getReportPath());
        }

        if (checkResult.getDocumentStatus() != null) {
            contentPropertyManager.setTextProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + suffix, checkResult.getDocumentStatus().toString());
        }
        // Re-indexing makes the extractor pick up the new property values.
        updateIndexes(page);
    }

    /**
     * Updates state of a Confluence page, as it has been updated in the meantime.
     */
    public void markAsOutdated(AbstractPage page, String languageKey) {
        String suffix = getSuffix(languageKey);
        // Only pages that already carry a score property, numeric or marker, are marked.
        // Never-checked pages stay unmarked, while an "updating" page becomes "outdated".
        if(contentPropertyManager.getTextProperty(page, KEY_ACROLINX_SCORE + suffix) != null) {
        	logger.debug("Marking page {} as 'outdated' for language {} with suffix '{}'.", page, languageKey, suffix);
            contentPropertyManager.setTextProperty(page, KEY_ACROLINX_SCORE + suffix, VALUE_ACROLINX_SCORE_OUTDATED);

            // clean up data records of old reports
            contentPropertyManager.removeProperty(page, KEY_ACROLINX_REPORT_PATH + suffix);
            contentPropertyManager.removeProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + suffix);

            updateIndexes(page);
        }
    }

	private void updateIndexes(AbstractPage page) {
		logger.debug("Submitting page {} to re-indexing.", page);
		confluenceIndexer.reIndex(page);
	}

	/**
	 * updates state of a page to updating
	 */
	public void markAsUpdating(AbstractPage page, String languageKey) {
	    // Unlike markAsOutdated, this writes the marker even when no score was stored before.
	    String suffix = getSuffix(languageKey);
        logger.debug("Marking page {} as 'updating' for language {} with suffix '{}'.", page, languageKey, suffix);
		contentPropertyManager.setTextProperty(page, KEY_ACROLINX_SCORE + suffix, PageScoreHelper.VALUE_ACROLINX_SCORE_UPDATING);
		contentPropertyManager.removeProperty(page, KEY_ACROLINX_REPORT_PATH + suffix);
		contentPropertyManager.removeProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + suffix);

		updateIndexes(page);
	}

}

package com.k15t.scroll.acrolinx.services.scm;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.PluginAccessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Integration with Scroll Translations and Scroll Versions: whether Scroll Translations runs in a space and with
 * which languages (the comma separated language keys it keeps in the space's Bandana context), and the Scroll
 * page titles of a page.
 * </p>
 */
@Component
public class ScmIntegrationService {

    public static final String SCROLL_TRANSLATIONS_PLUGIN_KEY = "com.k15t.scroll.scroll-translations";

    private static final String KEY_TRANSLATIONS_LANGUAGES = "com.k15t.scroll.translations.languages";

    private static final String KEY_TRANSLATED_TITLE = "com.k15t.scroll.versions.translations.title.";

    private static final String KEY_SCROLL_PAGE_TITLE = "com.k15t.scroll.versions.scroll-page-title";

    @Autowired
    private PluginAccessor pluginAccessor;

    @Autowired
    private BandanaManager bandanaManager;

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    public boolean isScrollTranslationsEnabled(String spaceKey) {
        return pluginAccessor.isPluginEnabled(SCROLL_TRANSLATIONS_PLUGIN_KEY) && !getLanguageKeys(spaceKey).isEmpty();
    }

    public List<String> getLanguageKeys(String spaceKey) {
        Object languages = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), KEY_TRANSLATIONS_LANGUAGES);
        return languages != null ? Arrays.asList(StringUtils.split(languages.toString(), ", ")) : Collections.emptyList();
    }

    public String getScrollPageTitle(AbstractPage page) {
        return getScrollPageTitle(page, null);
    }

    /**
     * Returns the page's title in the given language, else its Scroll page title, else its Confluence title.
     */
    public String getScrollPageTitle(AbstractPage page, String languageKey) {
        String title = null;
        if (languageKey != null) {
            title = contentPropertyManager.getTextProperty(page, KEY_TRANSLATED_TITLE + languageKey);
        }
        if (StringUtils.isBlank(title)) {
            title = contentPropertyManager.getTextProperty(page, KEY_SCROLL_PAGE_TITLE);
        }
        return StringUtils.isBlank(title) ? page.getTitle() : title;
    }
}

package com.k15t.scroll.acrolinx.services.config;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Loads and stores the plugin's configuration in Bandana: the global {@link IntegrationConfig}, the default
 * guidance profile per language (the language "default" holds the default profile) and the {@link SpaceConfig}
 * of each space.
 * </p>
 */
@Component
public class ConfigurationManager {

    public static final String DEFAULT_LANGUAGE = "default";

    private static final String KEY_INTEGRATION_CONFIG = "com.k15t.scroll.acrolinx.integration-config";

    private static final String KEY_LANGUAGE_GUIDANCE_PROFILES = "com.k15t.scroll.acrolinx.language-guidance-profiles";

    private static final String KEY_SPACE_CONFIG = "com.k15t.scroll.acrolinx.space-config";

    @Autowired
    private BandanaManager bandanaManager;

    public IntegrationConfig getConfig() {
        Object config = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, KEY_INTEGRATION_CONFIG);
        return config != null ? (IntegrationConfig) config : new IntegrationConfig(null, null, null);
    }

    public void saveConfig(IntegrationConfig config) {
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, KEY_INTEGRATION_CONFIG, config);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getLanguageDefaultGuidanceProfiles() {
        Object profiles = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, KEY_LANGUAGE_GUIDANCE_PROFILES);
        return profiles != null ? new HashMap<>((Map<String, String>) profiles) : new HashMap<>();
    }

    public void saveLanguageDefaultGuidanceProfiles(Map<String, String> guidanceProfileIds) {
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, KEY_LANGUAGE_GUIDANCE_PROFILES, new HashMap<>(guidanceProfileIds));
    }

    public String getDefaultGuidanceProfileId() {
        return getLanguageDefaultGuidanceProfiles().get(DEFAULT_LANGUAGE);
    }

    public SpaceConfig loadSpaceConfiguration(String spaceKey) {
        Object config = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), KEY_SPACE_CONFIG);
        return config != null ? (SpaceConfig) config : new SpaceConfig();
    }

    public void saveSpaceConfiguration(String spaceKey, SpaceConfig spaceConfig) {
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), KEY_SPACE_CONFIG, spaceConfig);
    }

    /**
     * Returns the guidance profile to check a space's pages in the given language with: the space's profile for
     * the language, else the global default of the language, else the space's default, else the global default.
     */
    public String getGuidanceProfileIdForSpace(String spaceKey, String languageKey) {
        String language = StringUtils.defaultIfBlank(languageKey, DEFAULT_LANGUAGE);
        SpaceConfig spaceConfig = loadSpaceConfiguration(spaceKey);
        Map<String, String> languageDefaults = getLanguageDefaultGuidanceProfiles();
        return Stream.of(spaceConfig.getGuidanceProfileId(language), languageDefaults.get(language),
                        spaceConfig.getGuidanceProfileId(DEFAULT_LANGUAGE), languageDefaults.get(DEFAULT_LANGUAGE))
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }
}

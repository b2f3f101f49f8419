/*
 * Checks the fallback order of getGuidanceProfileIdForSpace on the space ORDER by saving global
 * language defaults and a SpaceConfig through the shared host's ConfigurationManager bean and
 * changing them step by step. Each step shows which candidate wins: the space's profile for the
 * language, the global one for the language, the space default, and last the global default.
 */
package com.k15t.scroll.acrolinx.services.config;

import com.k15t.scroll.acrolinx.StandInHost;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ConfigurationManagerTest {

    @Test
    void guidanceProfileOfASpaceFallsBackFromLanguageToDefault() throws Exception {
        ConfigurationManager configurationManager = StandInHost.get().confluence.getBean(ConfigurationManager.class);
        Map<String, String> languageDefaults = new HashMap<>();
        languageDefaults.put("fr", "global-fr");
        configurationManager.saveLanguageDefaultGuidanceProfiles(languageDefaults);
        // Only fr has a global default and ORDER has no saved config yet, so every candidate for
        // de is blank and null comes back.
        assertNull(configurationManager.getGuidanceProfileIdForSpace("ORDER", "de"));

        languageDefaults.put("default", "global-default");
        configurationManager.saveLanguageDefaultGuidanceProfiles(languageDefaults);
        SpaceConfig spaceConfig = new SpaceConfig(true, new HashMap<>());
        spaceConfig.setGuidanceProfileId("de", "space-de");
        configurationManager.saveSpaceConfiguration("ORDER", spaceConfig);
        // de takes the space's own profile; fr falls back to the global fr profile; it has no
        // entry anywhere and the space has no default yet, so the global default wins.
        assertEquals("space-de", configurationManager.getGuidanceProfileIdForSpace("ORDER", "de"));
        assertEquals("global-fr", configurationManager.getGuidanceProfileIdForSpace("ORDER", "fr"));
        assertEquals("global-default", configurationManager.getGuidanceProfileIdForSpace("ORDER", "it"));

        spaceConfig.setGuidanceProfileId("default", "space-default");
        configurationManager.saveSpaceConfiguration("ORDER", spaceConfig);
        // The space default now ranks above the global default for it, and a null language is
        // looked up as "default".
        assertEquals("space-default", configurationManager.getGuidanceProfileIdForSpace("ORDER", "it"));
        assertEquals("space-default", configurationManager.getGuidanceProfileIdForSpace("ORDER", null));
        // fr still takes global-fr, since a global language default ranks above the space default.
        assertEquals("global-fr", configurationManager.getGuidanceProfileIdForSpace("ORDER", "fr"));
    }
}

/*
 * Web panel that emits a block of HTML meta tags named with an ajs- prefix, carrying plugin name
 * and version, configuration and license state, the proxy URL, guidance-profile settings and the
 * client locale. getHtml gathers the global values from the configuration manager, license
 * manager, product info provider and permission helper. It adds space-specific tags only when the
 * render context holds a non-blank space key.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.plugin.web.api.model.WebPanel;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigWebPanel implements WebPanel {

    /**
     * Paths appended to the relative base URL; the part after # is a client-side fragment.
     */
    private static final String CONFIG_URL = "/plugins/servlet/acrolinx-globalconfig/#/config";
    private static final String GUIDANCE_PROFILE_URL = "/plugins/servlet/acrolinx-globalconfig/#/guidance-profiles";
    /**
     * Shared Gson instance, used only to serialize the language-to-profile map.
     */
    private static final Gson gson = new Gson();

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private AlxLicenseManager alxLicenseManager;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private I18nResolver i18nResolver;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;


    @Override
    public String getHtml(Map<String, Object> context) {
        String pluginName = scrollProductInfoProvider.getPluginName();
        String pluginVersionForAcrolinx = scrollProductInfoProvider.getVersionForAcrolinx();

        IntegrationConfig integrationConfig = configurationManager.getConfig();
        boolean isConfigured = integrationConfig.isValid();
        String configUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + CONFIG_URL;
        boolean isInGroup = acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups();

        // The defaults describe a valid license; the try block may downgrade them to a warning or
        // an error.
        boolean isLicensed = true;
        String licenseMessageType = "valid";
        String licenseMessage = "";
        try {
            // validateLicense reports failure only by throwing LicenseException, so the expiration
            // check runs only for a license that passed validation.
            alxLicenseManager.validateLicense();
            if (alxLicenseManager.isNearExpirationDate()) {
                // A license near expiration must have a date; an empty Optional throws
                // IllegalStateException, which the LicenseException handler does not catch. The
                // date is formatted as four-digit year, month and day joined by hyphens.
                String date = ((DateTime) alxLicenseManager.getExpirationDate()
                        .orElseThrow(IllegalStateException::new)).toString("yyyy-MM-dd");
                licenseMessage = i18nResolver.getText("scroll.acrolinx.ui.warning.license.near.expiration",
                        new Serializable[] {date});
                licenseMessageType = "warning";
            }
        } catch (LicenseException e) {
            licenseMessage = e.getMessage();
            licenseMessageType = "error";
            isLicensed = false;
        }
        // The message may come from the i18n bundle or from an exception, so it is HTML-escaped
        // before going inside a quoted attribute.
        licenseMessage = StringEscapeUtils.escapeHtml4(licenseMessage);

        String serverUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE)
                + "/plugins/servlet/com.k15t.confluence.acrolinx/proxy";
        // A blank id counts as undefined here, not only a null one.
        boolean isDefaultGuidanceProfileDefined = StringUtils.isNotBlank(configurationManager.getDefaultGuidanceProfileId());
        String guidanceProfileUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + GUIDANCE_PROFILE_URL;

        String clientLocale = i18nResolver.getText("scroll.acrolinx.ui.editor.clientLocale");

        String result = "";
        result += "<meta name=\"ajs-k15t-acrolinx-name\" content=\"" + pluginName + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-version\" content=\"" + pluginVersionForAcrolinx + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-is-configured\" content=\"" + isConfigured + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-config-url\" content=\"" + configUrl + "\">\n"
                + "<meta name=\"ajs-k15t-is-user-in-acrolinx-group\" content=\"" + isInGroup + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-is-licensed\" content=\"" + isLicensed + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-license-message-type\" content=\"" + licenseMessageType + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-license-message\" content=\"" + licenseMessage + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-server-url\" content=\"" + serverUrl + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-is-default-guidance-profile-defined\" content=\"" + isDefaultGuidanceProfileDefined + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-guidance-profile-url\" content=\"" + guidanceProfileUrl + "\">\n"
                + "<meta name=\"ajs-k15t-acrolinx-client-locale\" content=\"" + clientLocale + "\">\n";

        // The render context uses the lowercase key spacekey; pages outside a space get none of
        // the tags below.
        String spaceKey = (String) context.get("spacekey");
        if (StringUtils.isNotBlank(spaceKey)) {
            SpaceConfig spaceConfig = configurationManager.loadSpaceConfiguration(spaceKey);
            boolean enabledInSpace = spaceConfig.isEnabledInSpace();
            result += "<meta name=\"ajs-k15t-acrolinx-is-enabled-in-space\" content=\"" + enabledInSpace + "\">\n";

            // Space-specific profiles override the language defaults.
            Map<String, String> languagesMappedToProfileIds = new HashMap<>();
            // The language defaults go in first and the space map second, so putAll overwrites per
            // language: defaults {en: A, de: B} and space {de: C} give {en: A, de: C}.
            languagesMappedToProfileIds.putAll(configurationManager.getLanguageDefaultGuidanceProfiles());
            languagesMappedToProfileIds.putAll(spaceConfig.getGuidanceProfileIds());
            // The JSON is escaped because its double quotes would otherwise end the content
            // attribute.
            String json = gson.toJson(languagesMappedToProfileIds);
            result += "<meta name=\"ajs-k15t-acrolinx-guidance-profiles\" content=\"" +
                    StringEscapeUtils.escapeHtml4(json) + "\">\n";

            // The space's profile stored under the key default wins; if it is blank, the global
            // default id is used.
            String guidanceProfileId = StringUtils.defaultIfBlank(spaceConfig.getGuidanceProfileId("default"),
                    configurationManager.getDefaultGuidanceProfileId());
            result += "<meta name=\"ajs-k15t-acrolinx-default-guidance-profile-id\" content=\"" +
                    StringEscapeUtils.escapeHtml4(guidanceProfileId) + "\">\n";
        }

        return result;
    }


    @Override
    public void writeHtml(Writer writer, Map<String, Object> context) throws IOException {
        // Delegates to getHtml so both rendering entry points emit the same markup.
        writer.write(getHtml(context));
    }
}

/*
 * Answers license questions from the license the Universal Plugin Manager holds for this plugin.
 * It reports whether one is installed and whether it is valid, throwing a localized
 * LicenseException or a 403 response for REST callers. It also gives the expiry date, whether
 * expiry is within 30 days, and the UPM page where the license is managed. Each call asks the
 * PluginLicenseManager afresh, so nothing is cached between calls.
 */
package com.k15t.scroll.acrolinx.services.license;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbMessage;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Checks the plugin's license as the Universal Plugin Manager (UPM) holds it.
 * </p>
 */
@Component
public class AlxLicenseManager {

    /**
     * Days before the expiry date from which isNearExpirationDate reports true.
     */
    private static final int NEAR_EXPIRATION_DAYS = 30;

    @Autowired
    private PluginLicenseManager pluginLicenseManager;

    @Autowired
    private I18nResolver i18nResolver;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    public boolean isLicenseInstalled() {
        // Only presence counts here: an installed license with an error still gives true.
        return pluginLicenseManager.getLicense().isPresent();
    }

    /**
     * Throws a {@link LicenseException} telling why, unless a valid license is installed.
     */
    public void validateLicense() throws LicenseException {
        Optional<PluginLicense> license = pluginLicenseManager.getLicense();
        if (!license.isPresent()) {
            throw new LicenseException(i18nResolver.getText("scroll.acrolinx.ui.license.missing"));
        }
        Optional<LicenseError> error = license.get().getError();
        if (error.isPresent()) {
            // The error's enum constant name fills the placeholder of the localized message.
            throw new LicenseException(i18nResolver.getText("scroll.acrolinx.ui.license.invalid", error.get().name()));
        }
    }

    /**
     * Like {@link #validateLicense()}, but answers a REST request without a valid license with 403 and a message.
     */
    public void validateLicenseForRestScope() {
        try {
            validateLicense();
        } catch (LicenseException e) {
            // Throwing WebApplicationException lets RestExecutionHelper.execute return this
            // ready-made 403 as it is, with a JSON JaxbMessage of the license title and the
            // reason.
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                    .entity(new JaxbMessage(i18nResolver.getText("scroll.acrolinx.ui.license.title"), e.getMessage()))
                    .type(MediaType.APPLICATION_JSON)
                    .build());
        }
    }

    public boolean isNearExpirationDate() {
        // True from 30 days before expiry onward, including after expiry. No license or no expiry
        // date gives false. Example: with expiry on day 100, the date minus 30 is day 70, so from
        // day 70 on the result is true.
        return getExpirationDate().map(date -> date.minusDays(NEAR_EXPIRATION_DAYS).isBeforeNow()).orElse(false);
    }

    public Optional<DateTime> getExpirationDate() {
        return pluginLicenseManager.getLicense().flatMap(PluginLicense::getExpiryDate);
    }

    public URI getLicenseManagementUrl() {
        // UrlMode.RELATIVE yields only the context path, so the URI has no host and resolves
        // against the page that shows it.
        return URI.create(applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/plugins/servlet/upm#manage/"
                + scrollProductInfoProvider.getPluginKey());
    }
}

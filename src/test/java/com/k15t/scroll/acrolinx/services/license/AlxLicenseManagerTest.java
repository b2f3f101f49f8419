/*
 * Checks how AlxLicenseManager judges the license installed on the shared host: none, expired,
 * with a license error, or valid with an expiry date near or far. The license is removed after
 * each test so no later test inherits one.
 */
package com.k15t.scroll.acrolinx.services.license;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.k15t.scroll.acrolinx.StandInHost;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbMessage;

import javax.ws.rs.WebApplicationException;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlxLicenseManagerTest {

    @AfterEach
    void removeLicense() throws Exception {
        // Runs after each test, including failing ones.
        StandInHost.get().license(null);
    }

    @Test
    void missingOrFaultyLicenseIsRefusedWithItsReason() throws Exception {
        StandInHost host = StandInHost.get();
        AlxLicenseManager licenseManager = host.confluence.getBean(AlxLicenseManager.class);
        host.license(null);
        // With no license installed, validateLicense throws LicenseException with a fixed message.
        assertFalse(licenseManager.isLicenseInstalled());
        assertEquals("No license of the Acrolinx Connector is installed.",
                assertThrows(LicenseException.class, licenseManager::validateLicense).getMessage());
        // The REST variant turns the same refusal into a 403 answer whose entity is a JaxbMessage
        // containing "No license".
        WebApplicationException rest = assertThrows(WebApplicationException.class, licenseManager::validateLicenseForRestScope);
        assertEquals(403, rest.getResponse().getStatus());
        assertTrue(rest.getResponse().getEntity().toString().contains("No license"));
        assertTrue(rest.getResponse().getEntity() instanceof JaxbMessage);

        // Expired one day ago: counted as installed, but validation fails with a message naming
        // EXPIRED.
        host.license(new PluginLicense(DateTime.now().minusDays(1), null));
        assertTrue(licenseManager.isLicenseInstalled());
        assertTrue(assertThrows(LicenseException.class, licenseManager::validateLicense).getMessage().contains("EXPIRED"));

        // A license error is named in the message, here USER_MISMATCH.
        host.license(new PluginLicense(null, LicenseError.USER_MISMATCH));
        assertTrue(assertThrows(LicenseException.class, licenseManager::validateLicense).getMessage().contains("USER_MISMATCH"));
    }

    @Test
    void validLicenseIsNearExpirationWithinThirtyDays() throws Exception {
        StandInHost host = StandInHost.get();
        AlxLicenseManager licenseManager = host.confluence.getBean(AlxLicenseManager.class);
        // Ten days to expiry lies within the thirty-day window, so the license is near expiration;
        // sixty days lies outside it.
        DateTime soon = DateTime.now().plusDays(10);
        host.license(new PluginLicense(soon, null));
        licenseManager.validateLicense();
        assertTrue(licenseManager.isNearExpirationDate());
        // The expiration date comes back as the same instant that was installed.
        assertEquals(soon, licenseManager.getExpirationDate().get());

        host.license(new PluginLicense(DateTime.now().plusDays(60), null));
        licenseManager.validateLicense();
        assertFalse(licenseManager.isNearExpirationDate());
        // Without an expiry date the license is not near expiration.
        host.license(new PluginLicense(null, null));
        assertFalse(licenseManager.isNearExpirationDate());
    }
}

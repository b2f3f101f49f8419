package com.atlassian.upm.api.license.entity;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Stand-in for UPM's plugin license: valid unless it has an error; one past its expiry date has expired.
 */
public class PluginLicense {

    private final DateTime expiryDate;
    private final LicenseError error;

    public PluginLicense(DateTime expiryDate, LicenseError error) {
        this.expiryDate = expiryDate;
        this.error = error;
    }

    public Optional<DateTime> getExpiryDate() {
        return Optional.ofNullable(expiryDate);
    }

    public Optional<LicenseError> getError() {
        if (error == null && expiryDate != null && expiryDate.isBeforeNow()) {
            return Optional.of(LicenseError.EXPIRED);
        }
        return Optional.ofNullable(error);
    }

    public boolean isValid() {
        return getError().isEmpty();
    }
}

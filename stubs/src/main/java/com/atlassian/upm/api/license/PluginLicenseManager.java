package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

/**
 * Stand-in for UPM, the Atlassian Marketplace's license store: it answers that no license is installed. Only a
 * test's own call of {@link #setLicense(PluginLicense)} installs one; no start, setting or data file does.
 */
public class PluginLicenseManager {

    private volatile PluginLicense license;

    public Optional<PluginLicense> getLicense() {
        return Optional.ofNullable(license);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}

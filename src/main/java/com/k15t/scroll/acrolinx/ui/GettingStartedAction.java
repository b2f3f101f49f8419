/*
 * Action that checks three setup steps: a server URL and user groups in the global configuration,
 * an installed and valid license, and a default guidance profile. doDefault computes every flag
 * and management URL once and stores them in fields. The getters only return those fields, so they
 * read false or null until doDefault has run. The three services come in through the setters and
 * must be set before doDefault is called.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;

import org.apache.commons.lang.StringUtils;

public class GettingStartedAction extends ConfluenceActionSupport {

    /**
     * The same global configuration paths the config web panel uses, made relative to the base URL
     * in doDefault.
     */
    protected static final String CONFIG_URL = "/plugins/servlet/acrolinx-globalconfig/#/config";
    protected static final String GUIDANCE_PROFILES_URL = "/plugins/servlet/acrolinx-globalconfig/#/guidance-profiles";

    private ConfigurationManager configurationManager;
    private AlxLicenseManager alxLicenseManager;
    private ApplicationProperties applicationProperties;

    private boolean serverUrlConfigured;
    private boolean enabledUserGroupsConfigured;
    private String configurationUrl;

    private boolean licenseInstalled;
    private boolean licenseValid;
    private String licenseManagementUrl;

    private boolean guidanceProfilesDefined;
    private String guidanceProfileManagementUrl;


    @Override
    public String doDefault() throws Exception {
        IntegrationConfig config = configurationManager.getConfig();
        serverUrlConfigured = StringUtils.isNotBlank(config.getServerUrl());
        // At least one group name is needed for this step to count as done.
        enabledUserGroupsConfigured = !config.getGroups().isEmpty();
        configurationUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + CONFIG_URL;

        // Installed and valid are tracked separately, because an installed license can still fail
        // validation.
        licenseInstalled = alxLicenseManager.isLicenseInstalled();
        // Failure is signalled only by LicenseException, which becomes the false flag instead of
        // leaving doDefault.
        try {
            alxLicenseManager.validateLicense();
            licenseValid = true;
        } catch (LicenseException e) {
            licenseValid = false;
        }
        licenseManagementUrl = alxLicenseManager.getLicenseManagementUrl().toASCIIString();

        // Only a null id counts as missing here, so a blank id still marks this step as done.
        guidanceProfilesDefined = configurationManager.getDefaultGuidanceProfileId() != null;
        guidanceProfileManagementUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + GUIDANCE_PROFILES_URL;

        return SUCCESS;
    }


    public boolean isServerUrlConfigured() {
        return serverUrlConfigured;
    }


    public boolean isEnabledUserGroupsConfigured() {
        return enabledUserGroupsConfigured;
    }


    public String getConfigurationUrl() {
        return configurationUrl;
    }


    public boolean isLicenseInstalled() {
        return licenseInstalled;
    }


    public boolean isLicenseValid() {
        return licenseValid;
    }


    public String getLicenseManagementUrl() {
        return licenseManagementUrl;
    }


    public boolean isGuidanceProfilesDefined() {
        return guidanceProfilesDefined;
    }


    public String getGuidanceProfileManagementUrl() {
        return guidanceProfileManagementUrl;
    }


    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }


    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }


    public AlxLicenseManager getAlxLicenseManager() {
        return alxLicenseManager;
    }


    public void setAlxLicenseManager(AlxLicenseManager alxLicenseManager) {
        this.alxLicenseManager = alxLicenseManager;
    }


    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }


    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }
}

package com.k15t.scroll.acrolinx.services.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * The global configuration of the connection to the Acrolinx server: its URL, the SSO password (generic
 * token) and the user groups that may use Acrolinx. It is valid once URL and password are set.
 * </p>
 */
public class IntegrationConfig {

    private final String serverUrl;

    private final String ssoPassword;

    private final List<String> groups;

    public IntegrationConfig(String serverUrl, String ssoPassword, List<String> groups) {
        this.serverUrl = serverUrl;
        this.ssoPassword = ssoPassword;
        this.groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSsoPassword() {
        return ssoPassword;
    }

    public List<String> getGroups() {
        return groups;
    }

    public boolean isValid() {
        return StringUtils.isNotBlank(serverUrl) && StringUtils.isNotBlank(ssoPassword);
    }
}

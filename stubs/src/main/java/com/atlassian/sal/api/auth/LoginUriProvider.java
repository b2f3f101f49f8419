package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for SAL's login URI provider: the host's sign-in page, returning to the given URI.
 */
public class LoginUriProvider {

    private final ApplicationProperties applicationProperties;

    public LoginUriProvider(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/login.action?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}

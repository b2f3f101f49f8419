package com.atlassian.sal.api;

import java.net.URI;

/**
 * Stand-in for SAL's application properties: the base URL the host serves under.
 */
public class ApplicationProperties {

    private final URI baseUrl;

    public ApplicationProperties(String baseUrl) {
        this.baseUrl = URI.create(baseUrl);
    }

    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.ABSOLUTE ? baseUrl.toString() : baseUrl.getRawPath();
    }
}

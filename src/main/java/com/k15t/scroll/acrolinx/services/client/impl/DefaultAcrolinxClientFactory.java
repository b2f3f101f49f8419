/*
 * Builds a new DefaultAcrolinxClient on each call, from either the configuration held by
 * ConfigurationManager or one passed in for a connection test. Each client gets a new endpoint
 * pointed at the configured server url and the plugin's proxy servlet url. The endpoint also
 * receives a fixed client signature, the version from the product info provider and the UI
 * language "en". Every client also gets the configured SSO password and the one shared token
 * cache.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.acrolinx.client.sdk.AcrolinxEndpoint;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAcrolinxClientFactory implements AcrolinxClientFactory {

    /**
     * Passed unchanged as the client signature argument of every endpoint this factory creates.
     */
    public static final String ACROLINX_CLIENT_SIGNATURE = "U2Nyb2xsQWNyb2xpbnhDb25uZWN0b3JTaWRlYmFy";

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private AcrolinxAccessTokenCacheManager cacheManager;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Override
    public AcrolinxClient createClient() {
        IntegrationConfig config = configurationManager.getConfig();
        return createClient(config);
    }

    @Override
    public AcrolinxClient createClientForConnectionTest(IntegrationConfig integrationConfig) {
        // Uses the given configuration instead of reading the stored one, while still sharing the
        // same token cache.
        return createClient(integrationConfig);
    }

    private AcrolinxClient createClient(IntegrationConfig config) {
        // The base url plus a fixed servlet path; the same string is passed to the client so it
        // can strip this prefix from report links.
        String proxyUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/com.k15t.confluence.acrolinx/proxy";
        String acrolinxServerUrl = config.getServerUrl();

        // URI.create throws IllegalArgumentException on a malformed server url, before any network
        // call is made.
        AcrolinxEndpoint acrolinxEndpoint = new AcrolinxEndpoint(
                URI.create(acrolinxServerUrl),
                URI.create(proxyUrl),
                ACROLINX_CLIENT_SIGNATURE,
                scrollProductInfoProvider.getVersionForAcrolinx(),
                // Acrolinx client UI language
                "en");

        return new DefaultAcrolinxClient(acrolinxEndpoint, proxyUrl, config.getSsoPassword(), cacheManager.getAccessTokenCache());
    }

}

/*
 * Builds clients either from the stored configuration or from a configuration supplied for a
 * connection test.
 */
package com.k15t.scroll.acrolinx.services.client;

import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

public interface AcrolinxClientFactory {

    AcrolinxClient createClient();

    AcrolinxClient createClientForConnectionTest(IntegrationConfig integrationConfig);
}

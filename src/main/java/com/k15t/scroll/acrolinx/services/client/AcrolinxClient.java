package com.k15t.scroll.acrolinx.services.client;

import java.util.List;

/**
 * Talks to one configured Acrolinx server on behalf of the Confluence user on the current thread.
 */
public interface AcrolinxClient {

    /**
     * Check Confluence page content to determine its quality. This api call is synchronous and
     * might block for some time until Acrolinx finished checking the content.
     *
     * @param confluencePageId Confluence page id
     * @param pageRevision     Confluence page revision
     * @param languageKey      Language key
     * @return the check result containing the score and the document status
     * @throws CheckFailedException when the check operation failed
     */
    AcrolinxCheckResult performCheck(String guidanceProfileId, String contentTitle, String contentBody, long confluencePageId, int pageRevision, String languageKey) throws CheckFailedException;

    /**
     * Throws if signing in with the given configuration fails for any reason.
     */
    void testConnection() throws ConnectionTestFailedException;

    List<AcrolinxGuidanceProfile> getAvailableGuidanceProfiles();
}

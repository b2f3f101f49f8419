/*
 * Immutable result of one content check: the page id and revision checked, the score, the
 * traffic-light status, the report path and the language key. All values are set in the
 * constructor and only read afterwards.
 */
package com.k15t.scroll.acrolinx.services.client;

import com.k15t.scroll.acrolinx.model.check.DocumentStatus;

public class AcrolinxCheckResult {

    private final long confluencePageId;

    /**
     * The page revision that was checked, taken from the pageRevision argument of
     * DefaultAcrolinxClient.performCheck.
     */
    private final int checkedVersion;

    private final int score;

    /**
     * The scorecard link with the proxy url prefix removed; if the link did not start with that
     * prefix, the full link is stored unchanged.
     */
    private final String reportPath;

    private final DocumentStatus documentStatus;

    /**
     * May be blank or null; DefaultAcrolinxClient passes it through as it received it.
     */
    private final String languageKey;

    public AcrolinxCheckResult(long confluencePageId, int checkedVersion, int score, String reportPath, DocumentStatus documentStatus, String languageKey) {
        this.confluencePageId = confluencePageId;
        this.checkedVersion = checkedVersion;
        this.score = score;
        this.reportPath = reportPath;
        this.documentStatus = documentStatus;
        this.languageKey = languageKey;
    }

    @Override
    public String toString() {
        return "AcrolinxCheckResult{" + "confluencePageId=" + confluencePageId + ", checkedVersion=" + checkedVersion + ", score=" + score + ", reportPath='" + reportPath + '\'' + ", documentStatus=" + documentStatus + ", languageKey=" + languageKey + "}";
    }

    public long getConfluencePageId() {
        return confluencePageId;
    }

    public int getCheckedVersion() {
        return checkedVersion;
    }

    public int getScore() {
        return score;
    }

    public String getReportPath() {
        return reportPath;
    }

    public DocumentStatus getDocumentStatus() {
        return documentStatus;
    }

    public String getLanguageKey() {
        return languageKey;
    }
}

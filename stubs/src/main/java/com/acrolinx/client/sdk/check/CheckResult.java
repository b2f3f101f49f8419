package com.acrolinx.client.sdk.check;

/**
 * Stand-in for the Acrolinx SDK's check result: the quality and the scorecard report link.
 */
public class CheckResult {

    private final Quality quality;
    private final String scorecardLink;

    public CheckResult(Quality quality, String scorecardLink) {
        this.quality = quality;
        this.scorecardLink = scorecardLink;
    }

    public Quality getQuality() {
        return quality;
    }

    public Report getReport(ReportType reportType) {
        return new Report(scorecardLink);
    }

    public static class Report {
        private final String link;

        Report(String link) {
            this.link = link;
        }

        public String getLink() {
            return link;
        }
    }
}

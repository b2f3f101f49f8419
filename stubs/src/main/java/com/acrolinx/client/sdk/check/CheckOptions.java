/*
 * Keeps only the guidance profile id, while the Acrolinx SDK builder also stores the other
 * options.
 */
package com.acrolinx.client.sdk.check;

import java.util.List;

/**
 * Stand-in for the Acrolinx SDK's check options.
 */
public class CheckOptions {

    private String guidanceProfileId;

    public static Builder getBuilder() {
        return new Builder();
    }

    public String getGuidanceProfileId() {
        return guidanceProfileId;
    }

    public static class Builder {
        private final CheckOptions options = new CheckOptions();

        public Builder withContentFormat(String contentFormat) {
            return this;
        }

        public Builder withCheckType(CheckType checkType) {
            return this;
        }

        public Builder withGuidanceProfileId(String guidanceProfileId) {
            options.guidanceProfileId = guidanceProfileId;
            return this;
        }

        public Builder withGenerateReportTypes(List<ReportType> reportTypes) {
            return this;
        }

        public CheckOptions build() {
            return options;
        }
    }
}

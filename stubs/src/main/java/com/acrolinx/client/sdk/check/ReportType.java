package com.acrolinx.client.sdk.check;

/**
 * Stand-in for the Acrolinx SDK's report types.
 */
public enum ReportType {
    scorecard
}

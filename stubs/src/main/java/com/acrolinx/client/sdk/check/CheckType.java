package com.acrolinx.client.sdk.check;

/**
 * Stand-in for the Acrolinx SDK's check types.
 */
public enum CheckType {
    automated
}

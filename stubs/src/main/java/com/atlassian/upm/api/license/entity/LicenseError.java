package com.atlassian.upm.api.license.entity;

/**
 * Stand-in for UPM's license errors.
 */
public enum LicenseError {
    EXPIRED, USER_MISMATCH
}

package com.k15t.scroll.acrolinx.services.license;

/**
 * Thrown when no valid license of the plugin is installed; the message tells why.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}

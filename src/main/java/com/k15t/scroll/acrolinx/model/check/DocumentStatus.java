package com.k15t.scroll.acrolinx.model.check;

/**
 * <p>
 * Defines the simple Acrolinx document status as either red, yellow or green.
 * </p>
 */
public enum DocumentStatus {

    Green, Yellow, Red;

    /**
     * Matching ignores case. Any other input, including null, yields null rather than an
     * exception.
     */
    public static DocumentStatus parse(String name) {
        if ("green".equalsIgnoreCase(name)) {
            return Green;
        }
        if ("yellow".equalsIgnoreCase(name)) {
            return Yellow;
        }
        if ("red".equalsIgnoreCase(name)) {
            return Red;
        }
        return null;
    }

    @Override
    public String toString() {
        // The lower-case form, e.g. "green", is what gets stored and indexed, and parse reads it
        // back.
        return this.name().toLowerCase();
    }
}

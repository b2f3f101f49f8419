package com.k15t.scroll.acrolinx.services.client;

/**
 * A guidance profile offered by the Acrolinx server, with the locale of its language.
 */
public class AcrolinxGuidanceProfile {

    private final String id;

    private final String name;

    private final String locale;

    public AcrolinxGuidanceProfile(String id, String name, String locale) {
        this.id = id;
        this.name = name;
        this.locale = locale;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocale() {
        return locale;
    }
}

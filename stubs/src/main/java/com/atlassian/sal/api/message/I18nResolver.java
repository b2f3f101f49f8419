package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for SAL's i18n resolver: the texts of the plugin's i18n resource bundle, formatted with their
 * arguments; an unknown key is answered with the key itself.
 */
public class I18nResolver {

    private final String bundleName;

    public I18nResolver(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getText(String key, Serializable... arguments) {
        try {
            String pattern = ResourceBundle.getBundle(bundleName).getString(key);
            return MessageFormat.format(pattern, (Object[]) arguments);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}

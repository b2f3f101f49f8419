package com.k15t.spark.base.util;

import com.google.gson.Gson;
import com.k15t.spark.base.MessageBundleProvider;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Stand-in for Spark's provider of an i18n properties bundle (the bundle path, without ".properties") as the
 * JSON object of its keys and texts for the locale.
 */
public class NgTranslateMessageBundleProvider implements MessageBundleProvider {

    private final String bundlePath;

    public NgTranslateMessageBundleProvider(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMessageBundle(Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle(bundlePath.replace('/', '.'), locale);
        Map<String, String> messages = new TreeMap<>();
        for (String key : bundle.keySet()) {
            messages.put(key, bundle.getString(key));
        }
        return new Gson().toJson(messages);
    }
}

package com.k15t.scroll.acrolinx.ui;

import com.k15t.spark.base.MessageBundleProvider;

import java.io.IOException;
import java.util.Locale;

/**
 * Hands on the message bundle of another provider as a script that assigns it to the global variable
 * {@code i18n}, so the pages of an app load it with a script tag.
 */
public class JsVariableMessageBundleProvider implements MessageBundleProvider {

    private final MessageBundleProvider messageBundleProvider;

    public JsVariableMessageBundleProvider(MessageBundleProvider messageBundleProvider) {
        this.messageBundleProvider = messageBundleProvider;
    }

    @Override
    public String getContentType() {
        return "application/javascript";
    }

    @Override
    public String getMessageBundle(Locale locale) throws IOException {
        return "window.i18n = " + messageBundleProvider.getMessageBundle(locale) + ";\n";
    }
}

package com.k15t.spark.base;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for Spark's message bundle provider (written from this plugin's calls): the messages of an app for a
 * locale, as a document of the provider's content type.
 */
public interface MessageBundleProvider {

    String getContentType();

    String getMessageBundle(Locale locale) throws IOException;
}

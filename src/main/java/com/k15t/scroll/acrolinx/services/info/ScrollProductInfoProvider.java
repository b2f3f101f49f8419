/*
 * Reads the plugin descriptor atlassian-plugin.xml from the class path once, in the constructor,
 * and keeps three values for the getters: the root element's key and name attributes and the
 * trimmed text of the first version element.
 */
package com.k15t.scroll.acrolinx.services.info;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

/**
 * Provides this plugin's key, name and version as its descriptor, atlassian-plugin.xml, gives them.
 */
@Component
public class ScrollProductInfoProvider {

    private final String pluginKey;

    private final String pluginName;

    private final String pluginVersion;

    public ScrollProductInfoProvider() throws Exception {
        // If the descriptor is absent the stream is null and parsing throws, so the bean cannot be
        // created; parse errors also fail construction.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            this.pluginKey = plugin.getAttribute("key");
            this.pluginName = plugin.getAttribute("name");
            // With no version element, item(0) gives null and construction fails here.
            this.pluginVersion = plugin.getElementsByTagName("version").item(0).getTextContent().trim();
        }
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getVersionForAcrolinx() {
        return pluginVersion;
    }
}

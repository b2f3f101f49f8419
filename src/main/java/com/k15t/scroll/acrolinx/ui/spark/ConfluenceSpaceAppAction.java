package com.k15t.scroll.acrolinx.ui.spark;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Base of space tools actions that show a Spark app: the index.html of the app folder at the spark resource
 * path, for the space of the request's "key" parameter, below the space tools tab of the selected web item.
 * </p>
 */
public class ConfluenceSpaceAppAction extends ConfluenceActionSupport {

    private String key;

    private String sparkResourcePath;

    private String sparkSelectedWebItemKey;

    public String index() {
        return SUCCESS;
    }

    public String getTitleAsHtml() {
        return "";
    }

    /**
     * Returns the app's index.html, which the action's template puts into the page.
     */
    public String getAppHtml() throws IOException {
        try (InputStream in = getClass().getResourceAsStream(sparkResourcePath + "/index.html")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSparkResourcePath() {
        return sparkResourcePath;
    }

    public void setSparkResourcePath(String sparkResourcePath) {
        this.sparkResourcePath = sparkResourcePath;
    }

    public String getSparkSelectedWebItemKey() {
        return sparkSelectedWebItemKey;
    }

    public void setSparkSelectedWebItemKey(String sparkSelectedWebItemKey) {
        this.sparkSelectedWebItemKey = sparkSelectedWebItemKey;
    }
}

package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

/**
 * Stand-in for Confluence's format converter. Pages of the host stand-in are stored as plain XHTML, which is
 * already the editor format, so the storage format is handed back as it is.
 */
public class FormatConverter {

    public String convertToEditorFormat(String storageFormat, PageContext context) {
        return storageFormat == null ? "" : storageFormat;
    }
}

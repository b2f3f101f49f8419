package com.atlassian.confluence.core;

import com.opensymphony.xwork2.ActionSupport;

/**
 * Stand-in for Confluence's action base class: an xwork action whose default method shows its input.
 */
public class ConfluenceActionSupport extends ActionSupport {

    public String doDefault() throws Exception {
        return INPUT;
    }
}

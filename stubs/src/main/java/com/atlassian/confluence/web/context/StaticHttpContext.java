package com.atlassian.confluence.web.context;

import com.atlassian.core.filters.ServletContextThreadLocal;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for Confluence's access to the current HTTP request.
 */
public class StaticHttpContext {

    public HttpServletRequest getRequest() {
        return ServletContextThreadLocal.getRequest();
    }
}

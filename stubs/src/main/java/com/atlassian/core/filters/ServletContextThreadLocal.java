package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for atlassian-core's thread local of the current HTTP request; the host sets it for each request.
 */
public class ServletContextThreadLocal {

    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return request.get();
    }

    public static void setRequest(HttpServletRequest httpServletRequest) {
        request.set(httpServletRequest);
    }
}

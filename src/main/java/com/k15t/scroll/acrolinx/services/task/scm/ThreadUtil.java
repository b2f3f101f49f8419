/*
 * Installs and removes the per-thread state that Confluence and Struts code reads: a bound
 * ActionContext, the authenticated user, the HTTP request and the request cache. setupThreadLocals
 * gives a background thread that state, and cleanupThreadLocals resets each setting it made.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.opensymphony.xwork2.ActionContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

public class ThreadUtil {

    public static void setupThreadLocals(ConfluenceUser remoteUser, HttpServletRequest request, Map requestCache) {
        ActionContext actionContext = ActionContext.of();
        // ServletActionContext stores the request in the thread's current ActionContext, so the
        // fresh context is bound before the request is set.
        actionContext.bind();
        AuthenticatedUserThreadLocal.set(remoteUser);
        ServletActionContext.setRequest(request);
        ServletContextThreadLocal.setRequest(request);
        RequestCacheThreadLocal.setRequestCache(requestCache);
    }

    public static void cleanupThreadLocals() {
        AuthenticatedUserThreadLocal.set(null);
        ServletActionContext.setRequest(null);
        ServletContextThreadLocal.setRequest(null);
        RequestCacheThreadLocal.setRequestCache(null);
        // Cleared last, after the request has been removed from it.
        ActionContext.clear();
    }

}

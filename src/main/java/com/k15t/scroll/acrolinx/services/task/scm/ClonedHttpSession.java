/*
 * Takes a snapshot of an HttpSession. The constructor copies every attribute reference plus the
 * creation time, id, last access time, servlet context and max inactive interval, and the getters
 * return these stored values. Attribute writes and the interval setter change only the copy.
 * Lifecycle calls have no effect: invalidate does nothing and isNew is always false.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class ClonedHttpSession implements HttpSession {

    /**
     * Attribute name to value; the values are the source session's objects, shared by reference.
     */
    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private Map<String, Object> values = new LinkedHashMap<String, Object>();

    private long creationTime;
    private String id;
    private long lastAccessedTime;
    private ServletContext servletContext;
    private int maxInactiveInterval;
    private WeakReference<HttpSession> src;

    /**
     * Reads the attributes and the metadata once; src must not be null, since its methods are
     * called directly.
     */
    public ClonedHttpSession(HttpSession src) {

        // attributes
        Enumeration attrNames = src.getAttributeNames();
        while (attrNames.hasMoreElements()) {
            String name = String.valueOf(attrNames.nextElement());
            attributes.put(name, src.getAttribute(name));
        }

        // session data
        this.creationTime = src.getCreationTime();
        this.id = src.getId();
        this.lastAccessedTime = src.getLastAccessedTime();
        this.servletContext = src.getServletContext();
        this.maxInactiveInterval = src.getMaxInactiveInterval();

        this.src = new WeakReference<HttpSession>(src);
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getId() {
        return id;
    }

    /**
     * Last access time as of the snapshot; reading the copy does not update it.
     */
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Only the copy's value changes; the source session keeps its own interval.
     */
    public void setMaxInactiveInterval(int i) {
        maxInactiveInterval = i;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Deprecated
    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String s) {
        return attributes.get(s);
    }

    /**
     * The deprecated value methods do not use the attribute map: getValue gives null,
     * getValueNames gives an empty array, and putValue and removeValue do nothing.
     */
    @Deprecated
    public Object getValue(String s) {
        return null;
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Deprecated
    public String[] getValueNames() {
        return new String[0];
    }

    public void setAttribute(String s, Object o) {
        attributes.put(s, o);
    }

    @Deprecated
    public void putValue(String s, Object o) {
    }

    public void removeAttribute(String s) {
        attributes.remove(s);
    }

    @Deprecated
    public void removeValue(String s) {
    }

    /**
     * Invalidation has no effect, so the attributes stay readable afterwards.
     */
    public void invalidate() {
    }

    public boolean isNew() {
        return false;
    }
}

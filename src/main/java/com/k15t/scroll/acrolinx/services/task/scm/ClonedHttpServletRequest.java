/*
 * Builds a detached snapshot of an HttpServletRequest. The constructor reads the attributes,
 * parameters, cookies, headers, locales, connection, path, authentication and session values from
 * the source once and stores copies in its own fields, so later getters answer from these fields
 * and not from the source request. Attributes can still be set and removed on the copy without
 * affecting the source. Header names are stored lower-cased, so header lookups ignore case. Calls
 * that need the request body, the container or a live login throw UnsupportedOperationException,
 * and most methods log their call at TRACE level with a stack trace.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.user.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClonedHttpServletRequest implements HttpServletRequest {

    private static final Logger logger = LoggerFactory.getLogger(ClonedHttpServletRequest.class);
    /**
     * Attribute values are shared by reference: the map belongs to the copy, but the objects in it
     * are the source request's objects.
     */
    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    /**
     * Parameter name to its own cloned value array, in the source map's iteration order.
     */
    private Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    /**
     * Keyed by lower-cased header name; each list keeps every value of that header in the order
     * the source returned them.
     */
    private Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    /**
     * Stays null when the source had no cookies, so getCookies also returns null in that case.
     */
    private Cookie[] cookies = null;

    private String queryString;
    private String requestURI;
    private Locale locale;
    /**
     * Cloned locales in the source's preference order.
     */
    private List<Locale> locales = new ArrayList<Locale>();
    private String characterEncoding;
    private String contentType;

    private String contextPath;
    private String remoteUser;

    private String protocol;
    private String scheme;
    private String serverName;
    private int serverPort;

    private String pathInfo;
    private String pathTranslated;
    /**
     * Held as a String instead of the source's StringBuffer; getRequestURL builds a new buffer
     * from it.
     */
    private String requestUrl;
    private String servletPath;

    private String remoteAddr;
    private String remoteHost;
    private int remotePort;

    private String localAddr;
    private String localName;
    private int localPort;

    private boolean isSecure;

    private String authType;
    private String method;
    private Principal principal;

    private String requestedSessionId;
    /**
     * Session snapshot built from the source session in the constructor.
     */
    private HttpSession session;
    private boolean isRequestedSessionIdValid;
    private boolean isRequestedSessionIdFromCookie;
    private boolean isRequestedSessionIdFromURL;

    /**
     * Every value is read from src in this one pass; after it returns, the getters answer from
     * these fields.
     */
    public ClonedHttpServletRequest(HttpServletRequest src) {

        // attributes
        Enumeration attrNames = src.getAttributeNames();
        while (attrNames.hasMoreElements()) {
            // String.valueOf turns each element into a String, so a null element would be stored
            // under the key "null".
            String name = String.valueOf(attrNames.nextElement());
            attributes.put(name, src.getAttribute(name));
        }

        // parameters
        Map parameters = src.getParameterMap();
        for (Iterator<?> it = parameters.keySet().iterator(); it.hasNext(); ) {
            String name = (String) it.next();
            String[] values = (String[]) parameters.get(name);
            // Cloning the array means later changes to the source's arrays do not show up in the
            // copy; a null value stays null.
            this.parameters.put(name, values != null ? values.clone() : null);
        }

        // cookies
        Cookie[] srcCookies = src.getCookies();
        if (srcCookies != null) {
            // Each cookie is rebuilt field by field instead of sharing the source's Cookie
            // objects, so setters called on the copy's cookies leave the source's cookies
            // unchanged.
            this.cookies = new Cookie[srcCookies.length];
            for (int i = 0; i < srcCookies.length; i++) {
                Cookie srcCookie = srcCookies[i];
                Cookie newCookie = new Cookie(srcCookie.getName(), srcCookie.getValue());
                newCookie.setComment(srcCookie.getComment());
                // The domain is copied only when the source cookie has one; otherwise the new
                // cookie's domain is left unset.
                if (srcCookie.getDomain() != null) {
                    newCookie.setDomain(srcCookie.getDomain());
                }
                newCookie.setMaxAge(srcCookie.getMaxAge());
                newCookie.setPath(srcCookie.getPath());
                newCookie.setSecure(srcCookie.getSecure());
                newCookie.setVersion(srcCookie.getVersion());
                cookies[i] = newCookie;
            }
        }

        // headers
        Enumeration headerNames = src.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = String.valueOf(headerNames.nextElement());
            Enumeration<String> values = src.getHeaders(name);
            // A header whose value enumeration is null is skipped entirely, so it is missing from
            // getHeaderNames as well.
            if (values != null) {
                // Lower-casing makes "Content-Type" and "content-type" the same key; if the source
                // listed one name in two spellings, the later list replaces the earlier one.
                headers.put(StringUtils.lowerCase(name), Collections.list(values));
            }
        }

        // request properties
        queryString = src.getQueryString();
        requestURI = src.getRequestURI();
        // Locales are cloned one by one, both the preferred locale and each entry of the list.
        locale = (Locale) src.getLocale().clone();
        Enumeration locales = src.getLocales();
        while (locales.hasMoreElements()) {
            Locale locale = (Locale) locales.nextElement();
            this.locales.add((Locale) locale.clone());
        }
        characterEncoding = src.getCharacterEncoding();
        contentType = src.getContentType();

        contextPath = src.getContextPath();
        remoteUser = src.getRemoteUser();

        protocol = src.getProtocol();
        scheme = src.getScheme();
        serverName = src.getServerName();
        serverPort = src.getServerPort();

        pathInfo = src.getPathInfo();
        pathTranslated = src.getPathTranslated();
        // Only the text of the buffer is kept; a null buffer leaves requestUrl null, which
        // getRequestURL turns into an empty buffer.
        StringBuffer sb = src.getRequestURL();
        if (sb != null) {
            requestUrl = sb.toString();
        }
        servletPath = src.getServletPath();

        remoteAddr = src.getRemoteAddr();
        remoteHost = src.getRemoteHost();
        remotePort = src.getRemotePort();

        localAddr = src.getLocalAddr();
        localName = src.getLocalName();
        localPort = src.getLocalPort();

        isSecure = src.isSecure();

        authType = src.getAuthType();
        method = src.getMethod();

        // A User principal (or none) is kept as is; any other principal is wrapped so only its name is exposed
        final Principal pal = src.getUserPrincipal();
        if (pal == null || pal instanceof User) {
            this.principal = pal;
        } else {
            // The wrapper captures the source principal in pal and forwards getName to it on every
            // call, so nothing else of that principal can be reached through the copy.
            this.principal = new Principal() {
                @Override
                public String getName() {
                    return pal.getName();
                }
            };
        }

        requestedSessionId = src.getRequestedSessionId();
        // getSession() on the source creates a session there if the request had none, so a session
        // snapshot is taken either way.
        session = new ClonedHttpSession(src.getSession());
        isRequestedSessionIdValid = src.isRequestedSessionIdValid();
        isRequestedSessionIdFromCookie = src.isRequestedSessionIdFromCookie();
        isRequestedSessionIdFromURL = src.isRequestedSessionIdFromURL();
    }

    /**
     * A fresh Exception is attached so the TRACE log shows the stack of whoever called the getter;
     * when TRACE is off, no exception is created.
     */
    private void trace(String msg) {
        if (logger.isTraceEnabled()) {
            logger.trace(msg, new Exception());
        }
    }


    @Override
    public Object getAttribute(String name) {
        trace("Called getAttribute(" + name + ")");
        // Unknown names give null.
        return attributes.get(name);
    }

    @Override
    public Enumeration getAttributeNames() {
        trace("Called getAttributeNames()");
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object o) {
        trace("Called setAttribute(" + name + ", " + o + ")");
        // Only the copy's map changes; a null value is stored as an entry with a null value and
        // does not remove the name.
        attributes.put(name, o);
    }

    @Override
    public void removeAttribute(String name) {
        trace("Called removeAttribute(" + name + ")");
        attributes.remove(name);
    }

    @Override
    public String getParameter(String name) {
        trace("Called getParameter(" + name + ")");
        // First value of the stored array, so a=1&a=2 gives "1"; an unknown name or an empty array
        // gives null.
        String[] values = parameters.get(name);
        if (values != null && values.length > 0) {
            return values[0];
        }
        return null;
    }

    public Enumeration getParameterNames() {
        trace("Called getParameterNames()");
        return Collections.enumeration(parameters.keySet());
    }

    public String[] getParameterValues(String name) {
        trace("Called getParameterValues(" + name + ")");
        // Returns the stored cloned array itself, so every call hands out the same array.
        return parameters.get(name);
    }

    @Override
    public Map getParameterMap() {
        trace("Called getParameterMap()");
        // Returns the internal map directly, so changes a caller makes to it are seen by
        // getParameter, getParameterNames and getParameterValues.
        return parameters;
    }

    @Override
    public Cookie[] getCookies() {
        trace("Called getCookies()");
        // The internal array is returned, so callers share the copied cookies; null when the
        // source had none.
        return cookies;
    }

    public long getDateHeader(String name) {
        trace("Called getDateHeader(" + name + ")");
        // Only the first value is used. It is parsed as an RFC 1123 date and converted to epoch
        // milliseconds. An absent or empty header gives -1, and a value that does not parse
        // becomes an IllegalArgumentException wrapping the parse error.
        List<String> headers = this.headers.get(StringUtils.lowerCase(name));
        if (headers != null && headers.size() > 0) {
            try {
                return ZonedDateTime.parse(headers.get(0), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return -1;
    }

    @Override
    public String getHeader(String name) {
        trace("Called getHeader(" + name + ")");
        // Name is lower-cased to match the stored keys; the first value is returned, or null when
        // the header is absent or has no values.
        List<String> headers = this.headers.get(StringUtils.lowerCase(name));
        if (headers != null && headers.size() > 0) {
            return headers.get(0);
        }
        return null;
    }

    @Override
    public Enumeration getHeaders(String name) {
        trace("Called getHeaders(" + name + ")");
        List<String> headers = this.headers.get(StringUtils.lowerCase(name));
        // An unknown name yields an empty enumeration rather than null.
        if (headers != null) {
            return Collections.enumeration(headers);
        }
        return Collections.enumeration(new ArrayList<String>(0));
    }

    @Override
    public Enumeration getHeaderNames() {
        trace("Called getHeaderNames()");
        // Names come back lower-cased in the source's order, not in their original spelling.
        return Collections.enumeration(headers.keySet());
    }

    public int getIntHeader(String name) {
        trace("Called getIntHeader(" + name + ")");
        List<String> headers = this.headers.get(StringUtils.lowerCase(name));
        if (headers != null && headers.size() > 0) {
            // First value through Integer.parseInt, so "42" gives 42 and a non-numeric value
            // throws NumberFormatException; an absent header gives -1.
            return Integer.parseInt(headers.get(0));
        }
        return -1;
    }

    @Override
    public String getQueryString() {
        trace("Called getQueryString()");
        return queryString;
    }

    @Override
    public String getRequestURI() {
        trace("Called getRequestURI()");
        return requestURI;
    }

    @Override
    public Locale getLocale() {
        trace("Called getLanguage()");
        return locale;
    }

    @Override
    public Enumeration getLocales() {
        trace("Called getLocales()");
        // Enumerates the stored list of cloned locales; it is empty only if the source enumeration
        // was empty.
        return Collections.enumeration(this.locales);
    }

    @Override
    public String getCharacterEncoding() {
        trace("Called getcharacterEncoding()");
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        trace("Called getContentType()");
        return contentType;
    }

    @Override
    public String getContextPath() {
        trace("Called getContextPath()");
        return contextPath;
    }

    @Override
    public String getRemoteUser() {
        trace("Called getRemoteUser()");
        return remoteUser;
    }

    @Override
    public String getProtocol() {
        trace("Called getProtocol()");
        return protocol;
    }

    @Override
    public String getScheme() {
        trace("Called getScheme()");
        return scheme;
    }

    @Override
    public String getServerName() {
        trace("Called getServerName()");
        return serverName;
    }

    @Override
    public int getServerPort() {
        trace("Called getServerPort()");
        return serverPort;
    }

    @Override
    public String getPathInfo() {
        trace("Called getPathInfo()");
        return pathInfo;
    }

    @Override
    public String getPathTranslated() {
        trace("Called getPathTranslated()");
        return pathTranslated;
    }

    @Override
    public StringBuffer getRequestURL() {
        trace("Called getRequestURL()");
        // A fresh buffer on each call, so a caller that appends to it, for example a query string,
        // does not change what later calls return.
        return new StringBuffer(requestUrl != null ? requestUrl : "");
    }

    @Override
    public String getServletPath() {
        trace("Called getServletPath()");
        return servletPath;
    }

    @Override
    public String getRemoteAddr() {
        trace("Called getRemoteAddr()");
        return remoteAddr;
    }

    @Override
    public String getRemoteHost() {
        trace("Called getRemoteHost()");
        return remoteHost;
    }

    @Override
    public int getRemotePort() {
        trace("Called getRemotePort()");
        return remotePort;
    }

    @Override
    public String getLocalAddr() {
        trace("Called getLocalAddr()");
        return localAddr;
    }

    @Override
    public String getLocalName() {
        trace("Called getLocalName()");
        return localName;
    }

    @Override
    public int getLocalPort() {
        trace("Called getLocalPort()");
        return localPort;
    }

    /**
     * No servlet context is copied, so this method, both startAsync variants and getDispatcherType
     * throw UnsupportedOperationException.
     */
    @Override
    public ServletContext getServletContext() {
        trace("Called getDispatcherType()");
        throw new UnsupportedOperationException();
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        trace("Called getDispatcherType()");
        throw new UnsupportedOperationException();
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
        trace("Called getDispatcherType()");
        throw new UnsupportedOperationException();
    }

    /**
     * Async processing is reported as neither started nor supported, and getAsyncContext returns
     * null instead of throwing.
     */
    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public AsyncContext getAsyncContext() {
        return null;
    }

    @Override
    public DispatcherType getDispatcherType() {
        trace("Called getDispatcherType()");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSecure() {
        trace("Called isSecure()");
        return isSecure;
    }

    @Override
    public String getAuthType() {
        trace("Called getAuthType()");
        return authType;
    }

    @Override
    public String getMethod() {
        trace("Called getMethod()");
        return method;
    }

    @Override
    public Principal getUserPrincipal() {
        // Returns the source's User principal as is, a name-only wrapper around any other
        // principal, or null.
        trace("Called getUserPrincipal()");
        return principal;
    }

    @Override
    public String getRequestedSessionId() {
        trace("Called getRequestedSessionId()");
        return requestedSessionId;
    }

    /**
     * Returns the session snapshot taken in the constructor; no new session is created here, and a
     * request to create one when none was stored throws.
     */
    public HttpSession getSession(boolean create) {
        trace("Called getSession(" + create + ")");
        if (session == null && create) {
            throw new UnsupportedOperationException("Can't create a new session in the export thread");
        }
        return session;
    }

    @Override
    public HttpSession getSession() {
        trace("Called getSession()");
        // Passes create=false, so this call never tries to create a session.
        return this.getSession(false);
    }

    @Override
    public String changeSessionId() {
        trace("Called changeSessionId()");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        trace("Called isRequestedSessionIdValid()");
        return isRequestedSessionIdValid;
    }

    public boolean isRequestedSessionIdFromCookie() {
        trace("Called isRequestedSessionIdFromCookie()");
        return isRequestedSessionIdFromCookie;
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        trace("Called isRequestedSessionIdFromURL()");
        return isRequestedSessionIdFromURL;
    }

    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        // The deprecated spelling forwards to the URL variant, so both methods always report the
        // same value.
        trace("Called isRequestedSessionIdFromUrl(), forwarding to isRequestedSessionIdFromURL()");
        return this.isRequestedSessionIdFromURL();
    }

    /**
     * Authentication, login and logout are not supported on the copy and throw
     * UnsupportedOperationException.
     */
    @Override
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        trace("Called login()");
        throw new UnsupportedOperationException();
    }

    @Override
    public void login(String username, String password) throws ServletException {
        trace("Called login()");
        throw new UnsupportedOperationException();
    }

    @Override
    public void logout() throws ServletException {
        trace("Called logout()");
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
        // Multipart parts and protocol upgrade depend on the request body and connection, which
        // are not copied, so these methods throw.
        trace("Called getParts()");
        throw new UnsupportedOperationException();
    }

    @Override
    public Part getPart(String name) throws IOException, ServletException {
        trace("Called getPart(" + name + ")");
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
        trace("Called upgrade(" + handlerClass.getCanonicalName() + ")");
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
        // Throws instead of changing the stored encoding, so getCharacterEncoding keeps reporting
        // the source's value.
        trace("Called setCharacterEncoding(" + encoding + ")");
        throw new UnsupportedOperationException();
    }

    @Override
    public int getContentLength() {
        // The body is not copied: content length, input stream and reader all throw, so code that
        // reads the request body cannot run against the copy.
        trace("Called getContentLength()");
        throw new UnsupportedOperationException();
    }

    @Override
    public long getContentLengthLong() {
        trace("Called getContentLengthLong()");
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        trace("Called getInputStream()");
        throw new UnsupportedOperationException();
    }

    @Override
    public BufferedReader getReader() throws IOException {
        trace("Called getReader()");
        throw new UnsupportedOperationException();
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        // Dispatching and real-path lookup need the servlet context, which is not kept, so both
        // throw.
        trace("Called getRequestDispatcher(" + path + ")");
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public String getRealPath(String path) {
        trace("Called getRealPath(" + path + ")");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUserInRole(String role) {
        // Role checks throw; only the principal and the remote user are available for identity on
        // the copy.
        trace("Called isUserInRole(" + role + ")");
        throw new UnsupportedOperationException();
    }
}

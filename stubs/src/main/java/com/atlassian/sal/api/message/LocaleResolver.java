package com.atlassian.sal.api.message;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for SAL's locale resolver: the locale the request asks for.
 */
public class LocaleResolver {

    public Locale getLocale(HttpServletRequest request) {
        return request.getLocale();
    }
}

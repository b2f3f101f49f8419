package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Confluence's per-request cache; every thread starts with an empty one.
 */
public class RequestCacheThreadLocal {

    private static final ThreadLocal<Map> requestCache = ThreadLocal.withInitial(HashMap::new);

    public static Map getRequestCache() {
        return requestCache.get();
    }

    public static void setRequestCache(Map cache) {
        if (cache == null) {
            requestCache.remove();
        } else {
            requestCache.set(cache);
        }
    }
}

package com.atlassian.confluence.util.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Confluence's logging context: values of the current thread that log lines are tagged with.
 */
public class LoggingContext {

    private static final ThreadLocal<Map<String, Object>> context = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        context.get().put(key, value);
    }

    public static boolean isEmpty() {
        return context.get().isEmpty();
    }

    public static Map<String, Object> getContext() {
        return new HashMap<>(context.get());
    }

    public static void clearAll() {
        context.remove();
    }
}

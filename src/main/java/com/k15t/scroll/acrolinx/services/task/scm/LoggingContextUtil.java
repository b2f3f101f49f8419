/*
 * Copies entries between Confluence's thread-bound LoggingContext and plain maps, so a context
 * captured in one thread can be restored in another.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.util.logging.LoggingContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingContextUtil {
    private static final Logger logger = LoggerFactory.getLogger(LoggingContextUtil.class);

    public static void addToContext(Map<String, Object> loggingInformation) {

        // Entries are added on top of what the current thread's context already holds; nothing is
        // removed first.
        for(Map.Entry<String, Object> entry : loggingInformation.entrySet()) {
            LoggingContext.put(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Returns the current logging context, or an empty map if it is empty or cannot be retrieved.
     */
    public static Map<String, Object> getContext() {
        if (!LoggingContext.isEmpty()) {

            try {
                return LoggingContext.getContext();
            } catch (RuntimeException e) {
                // The failure is logged and swallowed, so a caller capturing the context never
                // fails on logging state.
                logger.warn("Could not retrieve LoggingContext.getContext(), will return an empty map", e);
                return new HashMap<>();
            }
        } else {
            return new HashMap<>();

        }

    }

}

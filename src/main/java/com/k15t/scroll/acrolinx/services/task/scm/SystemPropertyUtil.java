/*
 * Reads an int from a JVM system property, falling back to a default when the property is blank or
 * not an integer, and logs which value was chosen.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemPropertyUtil {

    private static final Logger logger = LoggerFactory.getLogger(SystemPropertyUtil.class);

    public static int getIntProperty(String propertyKey, int defaultValue, @Nullable Logger contextLogger) {
        // Lets callers log under their own logger; null falls back to this class's logger.
        Logger loggerUsed = contextLogger == null ? logger : contextLogger;

        int result;
        String value = System.getProperty(propertyKey);

        if (StringUtils.isBlank(value)) {
            result = defaultValue;
            loggerUsed.info("System property {} is not defined, using default value {}", propertyKey, result);
        } else {
            try {
                // parseInt does not trim: a value of " 42" fails, is logged as an error and gives
                // the default, as does "abc".
                result = Integer.parseInt(value);
                loggerUsed.info("System property {} is defined, using value {}", propertyKey, result);
            } catch (NumberFormatException e) {
                result = defaultValue;
                loggerUsed.error("System property {} is defined, value {} cannot be parsed as an int, falling back to default value {}",
                        propertyKey, value, result);
            }
        }

        return result;
    }

}

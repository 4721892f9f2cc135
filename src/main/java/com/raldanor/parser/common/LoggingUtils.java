/*
 * Hands out loggers by name, unless setLogger installed one logger, which is then returned for
 * every name until it is reset to null.
 */
package com.raldanor.parser.common;

import java.util.logging.Logger;

public final class LoggingUtils {

    private static Logger logger;

    private LoggingUtils() {}

    public static synchronized void setLogger(Logger logger) {
        LoggingUtils.logger = logger;
    }

    public static synchronized Logger getLogger(String name) {
        if (logger != null) {
            return logger;
        }
        return Logger.getLogger(name);
    }

}

/*
 * Applies name/value parameters to any object through its public setters, found by reflection, so
 * configured options reach the client without this code naming each one.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.common.LoggingUtils;
import com.raldanor.parser.upload.Param;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Some method to help us to handle options used to configure filecatalyst
 * client objects.
 */
final class OptionUtils {
    /**
     * utility class has no public constructor.
     */
    private OptionUtils() {
    }

    /**
     * Set options in a FCClient object.
     * 
     * @param client
     *            the client
     * @param options
     *            the options
     */
    static void setOptions(final Object client, final List<Param> options) {
        if (logger().isLoggable(Level.FINEST)) {
            logger().finest(String.format("applying '%s' to '%s' bean", options, client));
        }
        // Each option is handled on its own: one that fails is logged and the rest still run.
        for (final Param option : options) {

            setOption(client, option.getName(), option.getValue());
        }
    }

    @SuppressWarnings("boxing")
    private static void setOption(final Object client, final String name, final String value) {
        try {
            for (final Method method : client.getClass().getMethods()) {
                // Case-insensitive match on 'set' plus the option name, e.g. option 'blockSize'
                // finds setBlocksize or setBlockSize; only the first match in getMethods order,
                // which Java leaves unspecified, is called.
                if (method.getName().toLowerCase().equals("set" + name.toLowerCase())) {
                    final Class<?> type = method.getParameterTypes()[0];

                    // The text is converted for boolean, int and long parameters and passed as a
                    // String otherwise; parseBoolean gives false for anything but 'true' in any
                    // case.
                    if (type == boolean.class) {
                        method.invoke(client, Boolean.parseBoolean(value));
                    } else if (type == int.class) {
                        method.invoke(client, Integer.parseInt(value));
                    } else if (type == long.class) {
                        method.invoke(client, Long.parseLong(value));
                    } else {
                        method.invoke(client, value);
                    }
                    break;
                }
            }
        } catch (final Exception e) {
            // Parse errors, a matched setter with no parameter and invocation failures all end
            // here, so a bad option is skipped with a warning; an option with no matching setter
            // is skipped without any log.
            logger().log(Level.WARNING, String.format("Unable to set '%s' with '%s'", name, value), e);
        }
    }

    /**
     * @return the application's logger
     */
    private static Logger logger() {
        return LoggingUtils.getLogger(OptionUtils.class.getName());
    }
}

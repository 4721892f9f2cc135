/*
 * Offers isVoid, true for a null or zero-length string.
 */
package com.raldanor.parser.common;

public final class StringUtils {

    private StringUtils() {}

    public static boolean isVoid(String string) {
        return string == null || string.isEmpty();
    }

}

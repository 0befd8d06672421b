// Stand-in for the Braze SDK's string checks.
package com.braze.support;

public class StringUtils {
    public static boolean isNullOrEmpty(String reference) {
        return reference == null || reference.length() == 0;
    }

    public static boolean isNullOrBlank(String reference) {
        return reference == null || reference.trim().length() == 0;
    }
}

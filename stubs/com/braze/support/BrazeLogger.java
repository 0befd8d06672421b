// Stand-in for the Braze SDK's logger.
package com.braze.support;

import android.util.Log;

public class BrazeLogger {
    public static String getBrazeLogTag(Class<?> classForTag) {
        return "Braze." + classForTag.getSimpleName();
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}

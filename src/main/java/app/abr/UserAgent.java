/*
 * Builds the user-agent string: a default from the Android release, replaced once by
 * resolveUserAgent with a version that also names the app's package. Both methods lock the class,
 * and getUserAgent returns the default until resolveUserAgent has run.
 */
package app.abr;

import android.content.Context;
import android.os.Build;

public class UserAgent {
    private static final String baseUserAgent = "inimedia/1.2.0"
            + " (Android " + Build.VERSION.RELEASE + ";"
            + " ibis" + ")";
    private static boolean appInfoResolved = false;
    private static String userAgent = baseUserAgent;

    public static synchronized String getUserAgent() {
        return userAgent;
    }

    public static synchronized String resolveUserAgent(Context context) {
        if (!appInfoResolved) {
            String appName = "Unknown Application";
            // Set before the lookups, so even a failed lookup is never retried and later calls
            // return the stored string.
            appInfoResolved = true;
            String androidVersion = Build.VERSION.RELEASE;

            try {
                appName = context.getApplicationContext().getApplicationInfo().packageName;
            } catch (Exception ignored) {
            }

            try {
                userAgent = "inimedia/1.2.0"
                        + " (Android " + androidVersion + ";"
                        + " " + appName + ";"
                        + " ibis" + ")";
            } catch (Throwable ignored) {
                userAgent = baseUserAgent;
            }
        }

        return userAgent;
    }
}

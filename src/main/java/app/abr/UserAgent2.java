/*
 * Holds one process-wide user agent string. initUserAgent rebuilds it from the Android release and
 * the app's package name, and keeps a placeholder name if that lookup throws.
 */
package app.abr;

import android.content.Context;
import android.os.Build;

public class UserAgent2 {
    /**
     * Initial value, returned until initUserAgent runs.
     */
    private static String userAgent = "sampleagent/2.0 (Android)";

    public static void initUserAgent(Context context) {
        String androidVersion = Build.VERSION.RELEASE;

        String appName = "Unknown Application";
        try {
            appName = context.getApplicationContext().getApplicationInfo().packageName;
        } catch (Exception e) {
            // Ignore exception and use default app name
        }

        userAgent = "sampleagent/2.0 (Android " + androidVersion + "; " + appName + ")";
    }

    public static String getUserAgent() {
        return userAgent;
    }
}

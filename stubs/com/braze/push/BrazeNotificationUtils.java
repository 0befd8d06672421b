// Stand-in for the Braze SDK's push helpers.
package com.braze.push;

import android.os.Bundle;

public class BrazeNotificationUtils {
    private static final String UNINSTALL_TRACKING_KEY = "appboy_uninstall_tracking";

    public static boolean isUninstallTrackingPush(Bundle notificationExtras) {
        if (notificationExtras == null) {
            return false;
        }
        Bundle extra = notificationExtras.getBundle("extra");
        return notificationExtras.containsKey(UNINSTALL_TRACKING_KEY)
                || (extra != null && extra.containsKey(UNINSTALL_TRACKING_KEY));
    }
}

/*
 * Static helper; Locale.US keeps the digits independent of the device locale.
 */
package app.abr;

import java.util.Locale;

/**
 * Formats a time in milliseconds for log text as h:mm:ss.SSS.
 */
public final class TimeFormat {

    public static String format(long ms) {
        String sign = ms < 0 ? "-" : "";
        long abs = Math.abs(ms);
        // Hours are not wrapped: 3,723,004 ms gives 1:02:03.004 and -1,500 gives -0:00:01.500.
        return String.format(Locale.US, "%s%d:%02d:%02d.%03d", sign,
                abs / 3600000, abs / 60000 % 60, abs / 1000 % 60, abs % 1000);
    }
}

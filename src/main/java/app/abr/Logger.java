/*
 * Static calls passed straight to android.util.Log at debug, info, warn and error, each with an
 * optional Throwable overload. Nothing is filtered or reformatted, and no tag is added.
 */
package app.abr;

import android.util.Log;

/**
 * The SDK's log facade over android.util.Log. log writes at debug level.
 */
public final class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Log adds the Throwable's stack trace after the message.
     */
    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}

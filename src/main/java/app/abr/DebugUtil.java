/*
 * Logs only while the shared static flag is on, and turns a measure mode constant into a readable
 * label for debug output.
 */
package app.abr;

import android.view.View;

class DebugUtil {

  public static boolean enabled = false;

  static void log(String tag, String msg) {
    if (enabled) {
      Logger.log(tag, msg);
    }
  }

  public static String describeMeasureMode(int spec) {
    switch (spec) {
      case View.MeasureSpec.EXACTLY:
        return "exactly";
      case View.MeasureSpec.AT_MOST:
        return "at-most";
      case View.MeasureSpec.UNSPECIFIED:
        return "unspecified";
      default:
        // Unknown modes keep their raw value, such as unknown7.
        return "unknown" + spec;
    }
  }
}

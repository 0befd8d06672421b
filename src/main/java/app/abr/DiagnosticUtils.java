/*
 * Builds diagnostic strings: tagged build and device property lines sent to Logger under
 * MEDIA_COMMON, a numbered listing of the caller's stack frames, and hex or printable-ASCII
 * renderings of byte arrays. The methods are independent and share no state beyond the hex digit
 * table.
 */
package app.abr;

import android.os.Build;

import java.util.Locale;

public class DiagnosticUtils {

  public static void logBuildProperties(String version, String type, String hash) {
    // Each field follows a one-letter @ tag, so version 1, type debug and hash ab give
    // DICEBLDPROP: @V1@Tdebug@Hab.
    String logMessage = "DICEBLDPROP: @V" + version + "@T" + type + "@H" + hash;
    Logger.log("MEDIA_COMMON", logMessage);
  }

  /**
   * Logs system properties like the product, model number, android version, board, hardware, cpu_abi.
   */
  public static void logSystemProperties() {
    int androidVersion = Build.VERSION.SDK_INT;
    String[] supportedAbis = getSupportedAbis();
    String logMessage =
        "DICESYSPROP: " + "@N"
            + Build.PRODUCT + "@M"
            + Build.MODEL + "@S"
            + androidVersion + "@B"
            + Build.BOARD + "@H"
            + Build.HARDWARE + "@A"
            + join(supportedAbis,",","","");

    Logger.log("MEDIA_COMMON", logMessage);
  }

  private static String formatLocation(StackTraceElement path) {
    return path.getFileName() + ":" + path.getLineNumber();
  }

  public static String formatStackTrace(int nbrFrames) {
    StackTraceElement[] path = Thread.currentThread().getStackTrace();

    StringBuilder stackTrace = new StringBuilder();
    // Skip the frames of the VM, the thread and this method;
    // path[3] is the caller that we are interested in.
    int startFrame = 3;

    boolean isFirstFrame = true;
    // Stops at nbrFrames frames or the end of the stack, whichever comes first, so a zero or
    // negative nbrFrames returns an empty string.
    for (int i = startFrame; i < path.length && nbrFrames > 0; i++, nbrFrames--) {
      if (!isFirstFrame) {
        stackTrace.append("\n");
      }
      StackTraceElement e = path[i];
      // Numbering starts at 0 for the caller and is padded to width two, so the third frame listed
      // is labelled " 2".
      String frame = String.format(Locale.US, "%2d", i - startFrame);
      stackTrace.append(frame).append(": ").append(e.getClassName()).append(".").append(
          e.getMethodName()).append("(").append(formatLocation(e)).append(")");
      isFirstFrame = false;
    }

    return stackTrace.toString();
  }

  private static final char[] HEX_DIGITS =
      {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  public static String toHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking yields 0 to 255 instead of a negative value, so byte -1 becomes 255 and writes ff,
      // and byte 10 writes 0a.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_DIGITS[v >>> 4];
      hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(hexChars);
  }

  public static String toPrintableString(byte[] bytes) {
    char[] chars = new char[bytes.length];
    for (int j = 0; j < bytes.length; j++) {
      char c = (char) (bytes[j]);
      // Keeps only 0x20 through 0x7E; a negative byte casts to a char far above that range, so it
      // also becomes a dot.
      if (!(c >= ' ' && c <= '~')) {
        c = '.';
      }
      chars[j] = c;
    }
    return new String(chars);
  }

  private static String[] getSupportedAbis() {
    return Build.SUPPORTED_ABIS;
  }

  private static String join(Object[] items, String delimiter, String prefix, String suffix) {
    // Empty input returns just prefix plus suffix; otherwise delimiters go only between items, so
    // {a, b} joined with "," gives a,b.
    if (items.length == 0) {
      return prefix + suffix;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(prefix);
    for (int i = 0; ; i++) {
      sb.append(items[i]);
      if (i == items.length - 1) {
        break;
      }
      sb.append(delimiter);
    }
    sb.append(suffix);
    return sb.toString();
  }
}

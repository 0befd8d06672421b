/*
 * Static helpers forward tagged messages to app.abr Logger at a matching level, with v and d both
 * going to debug.
 */
package com.lantalia.media;

import app.abr.Logger;

public class MediaLog {

  /**
   * Starts at the SILENT level's value.
   */
  private static int logLevel = defaultLogLevel();

  public static void v(String tag, String message) {
    Logger.debug(tag, message);
  }

  public static void d(String tag, String message) {
    Logger.debug(tag, message);
  }

  public static void i(String tag, String message) {
    Logger.info(tag, message);
  }

  public static void w(String tag, String message) {
    Logger.warn(tag, message);
  }

  /**
   * Passes the throwable through to Logger.warn.
   */
  public static void w(String tag, String message, Throwable tr) {
    Logger.warn(tag, message, tr);
  }

  public static void e(String tag, String message) {
    Logger.error(tag, message);
  }

  private static int defaultLogLevel() {
    return LogLevel.SILENT.value();
  }
}

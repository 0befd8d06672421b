package app.abr;

import android.os.SystemClock;

/**
 * A simple time watcher that accumulates time.
 */
class ElapsedTimer {

  /**
   * Zero means not running. start() while running and stop() while stopped do nothing.
   */
  private long startedAt = 0;
  private long elapsedMs = 0;

  /** Returns the total number of whole seconds accumulated between starts and stops. */
  int getElapsedSeconds() {
    // Truncates toward zero, e.g. 1999 ms gives 1.
    return (int) (elapsedMs / 1000);
  }

  /** Stops tracking time. */
  void stop() {
    if (startedAt != 0) {
      elapsedMs += (SystemClock.elapsedRealtime() - startedAt);
      startedAt = 0;
    }
  }

  /** Starts tracking time. */
  void start() {
    if (startedAt == 0) {
      startedAt = SystemClock.elapsedRealtime();
    }
  }
}

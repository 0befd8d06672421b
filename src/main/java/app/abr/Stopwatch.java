/*
 * Measures elapsed milliseconds on SystemClock.elapsedRealtime, which keeps running while the
 * device sleeps.
 */
package app.abr;

import android.os.SystemClock;

/**
 * Measures time from the last start() on the elapsedRealtime clock. start() starts over, and
 * elapsedMillis() is 0 when not started.
 */
public class Stopwatch {
    /**
     * -1 means not started; elapsedMillis checks for it.
     */
    private long startedAt = -1L;

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void reset() {
        startedAt = -1L;
    }

    public long elapsedMillis() {
        // Started at 5000 and read at 7300, it returns 2300.
        return startedAt == -1L ? 0L : SystemClock.elapsedRealtime() - startedAt;
    }
}

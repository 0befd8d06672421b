/*
 * Tracks request and response events in two timestamp lists and reports each as a per-second rate
 * over the last 4000 ms. A separate idle check is based on the last touch.
 */
package app.abr;

import android.os.SystemClock;

import java.util.LinkedList;

class ThroughputTracker {
    private final TimestampWindow requestTimestamps;
    private final TimestampWindow responseTimestamps;
    private long lastUpdateMs;

    public ThroughputTracker() {
        requestTimestamps = new TimestampWindow();
        responseTimestamps = new TimestampWindow();
    }

    public void recordRequest() {
        // Each list is guarded by its own monitor, so request and response updates lock
        // independently.
        synchronized (requestTimestamps) {
            requestTimestamps.addTimestamp(SystemClock.elapsedRealtime());
        }
    }

    public float getRequestRate() {
        // Old entries are pruned only when a rate is read, not when one is added.
        final long minTime = SystemClock.elapsedRealtime() - 4000L;
        synchronized (requestTimestamps) {
            requestTimestamps.removeOlderThan(minTime);
            return requestTimestamps.computeRate();
        }
    }

    public float getResponseRate() {
        final long minTime = SystemClock.elapsedRealtime() - 4000L;
        synchronized (responseTimestamps) {
            responseTimestamps.removeOlderThan(minTime);
            return responseTimestamps.computeRate();
        }
    }

    public boolean isIdle() {
        // lastUpdateMs starts at 0, so before the first touch this is true once elapsed realtime
        // reaches 3000 ms.
        return SystemClock.elapsedRealtime() - lastUpdateMs >= 3000L;
    }

    public void touch() {
        lastUpdateMs = SystemClock.elapsedRealtime();
    }

    public void recordResponse() {
        synchronized (responseTimestamps) {
            responseTimestamps.addTimestamp(SystemClock.elapsedRealtime());
        }
    }

    private static class TimestampWindow extends LinkedList<Long> {
        public void addTimestamp(final long timestamp) {
            super.add(timestamp);
        }

        public void removeOlderThan(final long timestamp) {
            // Timestamps are appended in clock order, so pruning from the head can stop at the
            // first entry inside the window.
            while (!isEmpty() && getFirst() < timestamp) {
                removeFirst();
            }
        }

        /**
         * Returns events per second; two or fewer entries give 0. Example: five entries at 0,
         * 1000, 2000, 3000 and 4000 ms give (5 - 1) / 4000 * 1000 = 1.
         */
        public float computeRate() {
            final int count = size();
            if (count <= 2) {
                return 0.0f;
            }
            return (count - 1) / (float) (getLast() - getFirst()) * 1000.0f;
        }
    }
}

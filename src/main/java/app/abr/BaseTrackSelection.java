/*
 * Copies the chosen formats from the group, sorts them highest bitrate first, and keeps one
 * exclusion deadline per sorted index. Every index taken by getFormat, isTrackExcluded and
 * blacklist refers to that sorted order, not to the order the tracks were given in. A track counts
 * as excluded while its deadline is later than the current elapsed realtime.
 */
package app.abr;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * Holds a selection's tracks, highest bitrate first, and which of them are excluded until when.
 */
public abstract class BaseTrackSelection implements ExoTrackSelection {
    protected final int length;
    private final Format[] formats;
    private final long[] excludeUntilTimes;

    public BaseTrackSelection(TrackGroup group, int... tracks) {
        length = tracks.length;
        formats = new Format[length];
        for (int i = 0; i < length; i++) {
            formats[i] = group.getFormat(tracks[i]);
        }
        Arrays.sort(formats, (a, b) -> Integer.compare(b.bitrate, a.bitrate));
        excludeUntilTimes = new long[length];
    }

    public final int length() {
        return length;
    }

    public final Format getFormat(int index) {
        return formats[index];
    }

    protected final boolean isTrackExcluded(int index, long nowMs) {
        return excludeUntilTimes[index] > nowMs;
    }

    /**
     * The last track that is not excluded stays selectable.
     */
    @Override
    public boolean blacklist(int index, long excludeDurationMs) {
        long nowMs = SystemClock.elapsedRealtime();
        boolean otherAvailable = false;
        // The scan stops at the first other track that is still selectable.
        for (int i = 0; i < length && !otherAvailable; i++) {
            otherAvailable = i != index && !isTrackExcluded(i, nowMs);
        }
        if (!otherAvailable) {
            // With two tracks and track 1 excluded, blacklisting track 0 returns false and leaves
            // 0 selectable.
            return false;
        }
        // Math.max keeps a longer exclusion already in place from being cut short.
        excludeUntilTimes[index] = Math.max(excludeUntilTimes[index], nowMs + excludeDurationMs);
        return true;
    }
}

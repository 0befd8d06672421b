/*
 * Lets a plug-in make two adaptive choices for a stream: which track to play next, and how many
 * queued chunks (TrackCandidate) to keep. The first choice uses the tracks, the current index, a
 * bandwidth figure and the buffer state in TrackSelectionParams. Both methods get the tracks as a
 * TrackDescriptor array, so a returned index is a position in that array.
 */
package com.lantalia.media.filter;

import android.net.Uri;

import java.util.List;

/**
 * Picks the next representation of a stream and how much of the buffered queue to keep.
 */
public interface TrackSelectionFilter {
    /**
     * Returns the index of the next representation, or -1 to leave the choice to the player.
     */
    int determineNextRepresentation(int streamId, TrackDescriptor[] tracks, int currentIndex, long bandwidth, float maxRate, TrackSelectionParams params);

    /**
     * Returns how many of the queued candidates to keep.
     */
    int determineBufferSize(int streamId, TrackDescriptor[] tracks, long mediaPositionMs, List<TrackCandidate> candidates, float maxPlaybackRate);

    /**
     * Describes one track by its bitrate and two flags; since disabled is a field, a disabled
     * track still takes a slot in the array and keeps its index.
     */
    final class TrackDescriptor {
        public final int bitrate;
        public final boolean preferred;
        public final boolean disabled;

        public TrackDescriptor(int bitrate, boolean preferred, boolean disabled) {
            this.bitrate = bitrate;
            this.preferred = preferred;
            this.disabled = disabled;
        }
    }

    /**
     * Buffered (cache) and available durations in ms, chunks so far, and the chunk duration in ms.
     */
    final class TrackSelectionParams {
        public final long cache;
        public final long available;
        public final int cumulativeCount;
        public final long duration;

        /**
         * Plain value holder; cache and duration are both in ms, so cache 30000 with duration 2000
         * means 15 chunk lengths are buffered.
         */
        public TrackSelectionParams(long cache, long available, int cumulativeCount, long duration) {
            this.cache = cache;
            this.available = available;
            this.cumulativeCount = cumulativeCount;
            this.duration = duration;
        }
    }

    /**
     * A queued chunk: its times in ms and its format's bitrate and size.
     */
    final class TrackCandidate {
        public final long startTime;
        public final long endTime;
        public final int bitrate;
        public final int width;
        public final int height;

        public TrackCandidate(Uri uri, long startTime, long endTime, int bitrate, int width, int height) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
        }
    }
}

/*
 * SelectionOverride records the tracks chosen in one group, and Factory flattens a period's
 * overrides into one stream key per track.
 */
package app.abr;

import java.util.ArrayList;
import java.util.List;

/** Chooses the tracks of adaptive content to download. */
public final class TrackSelector {

    /** Turns the overrides chosen for a period's renderer into the stream keys of the request. */
    public static final class Factory {

        /**
         * Keys follow the order of the overrides: for period 0, overrides (group 1, tracks 0 and
         * 2) and (group 3, track 1) give keys (0,1,0), (0,1,2), (0,3,1); an empty list gives no
         * keys.
         */
        List<DownloadRequest.StreamKey> createStreamKeys(int periodIndex, List<SelectionOverride> overrides) {
            List<DownloadRequest.StreamKey> keys = new ArrayList<>();
            for (SelectionOverride override : overrides) {
                for (int track : override.tracks) {
                    keys.add(new DownloadRequest.StreamKey(periodIndex, override.groupIndex, track));
                }
            }
            return keys;
        }
    }

    /** The tracks chosen in one track group. */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;
        public final int reason;
        public final boolean data;

        public SelectionOverride(int groupIndex, int[] tracks, int reason, boolean data) {
            this.groupIndex = groupIndex;
            // Cloned so that later changes to the caller's array leave this override's tracks
            // unchanged.
            this.tracks = tracks.clone();
            this.reason = reason;
            this.data = data;
        }
    }
}

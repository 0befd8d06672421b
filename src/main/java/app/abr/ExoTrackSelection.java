/*
 * Declares how a track selection is made and used. A Factory turns each Definition, a TrackGroup
 * plus the indices of its tracks to choose among, into one selection. updateSelection feeds the
 * selection playback position, buffer and queued chunks. evaluateChunks tells how much of the
 * queue to keep, and getSelectedIndex, getSelectionReason and getSelectionData read back the
 * current choice. blacklist can keep a track out of the choice for a while.
 */
package app.abr;

import java.util.List;

/**
 * Chooses which of a group's tracks is loaded, and may change the choice as playback goes on.
 * Indices are into the selection's own tracks.
 */
public interface ExoTrackSelection {
    int getSelectedIndex();

    int getSelectionReason();

    Object getSelectionData();

    void setSpeed(float speed);

    void onReset();

    void resetLastChunk();

    /**
     * Times unknown are -9223372036854775807L; chunkCount is the number of chunks loaded so far.
     */
    void updateSelection(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators, int chunkCount);

    /**
     * Returns how many of the queued chunks to keep.
     */
    int evaluateChunks(long playbackPositionUs, List<? extends MediaChunk> queue);

    /**
     * Keeps the track from being selected for excludeDurationMs; false if it cannot be excluded.
     */
    boolean blacklist(int index, long excludeDurationMs);

    void selectFormat(Format format, int reason);

    /**
     * The tracks of group that one selection chooses among.
     */
    final class Definition {
        public final TrackGroup group;
        public final int[] tracks;

        public Definition(TrackGroup group, int... tracks) {
            this.group = group;
            // The varargs array is stored by reference, not copied, so later writes to the
            // caller's array show through here.
            this.tracks = tracks;
        }
    }

    /**
     * Definitions and results match by position, so the i-th selection is built from the i-th
     * definition.
     */
    interface Factory {
        /**
         * Returns one selection per definition, null where the definition is null.
         */
        ExoTrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter, MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline);
    }
}

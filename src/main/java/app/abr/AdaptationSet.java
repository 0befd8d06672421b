/*
 * Keeps the given track group array as is and hands its groups out by index; the count is taken
 * once from the array length.
 */
package app.abr;

/**
 * The track groups of one adaptation set.
 */
public final class AdaptationSet {
    public final int trackGroupCount;
    private final TrackGroup[] trackGroups;

    public AdaptationSet(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        this.trackGroupCount = trackGroups.length;
    }

    public TrackGroup getTrackGroup(int index) {
        // An index outside 0 to trackGroupCount - 1 throws ArrayIndexOutOfBoundsException.
        return trackGroups[index];
    }
}

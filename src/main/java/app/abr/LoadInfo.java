package app.abr;

/**
 * The track groups of one adaptation set.
 */
public final class LoadInfo {
    public final int trackGroupCount;
    private final TrackGroup[] trackGroups;

    public LoadInfo(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        this.trackGroupCount = trackGroups.length;
    }

    public TrackGroup getTrackGroup(int index) {
        return trackGroups[index];
    }
}

/*
 * An immutable description of what a load fetches. The only constructor takes just the data type
 * and sets every track field to its unset value, so every instance made here describes a load that
 * belongs to no track.
 */
package app.abr;

/** The media that a load is for: its data type and, where known, its track. */
public final class LoadDataSpec {

    /** The kind of data loaded (4 for a manifest or description). */
    public final int dataType;
    /** The track type, or -1 if the data belongs to no one track. */
    public final int trackType;
    public final Format trackFormat;
    public final int trackSelectionReason;
    public final Object trackSelectionData;
    /** The chunk index, or -1. */
    public final long trackSelectionExtra;
    /** Media times, -9223372036854775807L when unset. */
    public final long mediaStartTimeMs;
    public final long mediaEndTimeMs;

    /**
     * The unset values are trackType -1, no format, reason 0, trackSelectionExtra -1, and both
     * media times at the unset marker.
     */
    public LoadDataSpec(int dataType) {
        this.dataType = dataType;
        this.trackType = -1;
        this.trackFormat = null;
        this.trackSelectionReason = 0;
        this.trackSelectionData = null;
        this.trackSelectionExtra = -1;
        this.mediaStartTimeMs = -9223372036854775807L;
        this.mediaEndTimeMs = -9223372036854775807L;
    }
}

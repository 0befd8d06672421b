/*
 * Immutable record of one chunk's request, format and time span; subclasses report through
 * bytesLoaded how much of it has loaded.
 */
package app.abr;

/**
 * A piece of media loaded from dataSpec, in trackFormat, covering startTimeUs to endTimeUs.
 */
public abstract class Chunk {
    public final DataSpec dataSpec;
    public final Format trackFormat;
    public final long startTimeUs;
    public final long endTimeUs;

    protected Chunk(DataSpec dataSpec, Format trackFormat, long startTimeUs, long endTimeUs) {
        this.dataSpec = dataSpec;
        this.trackFormat = trackFormat;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    public abstract long bytesLoaded();
}

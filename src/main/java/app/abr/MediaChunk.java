/*
 * A Chunk with a chunk index added; the DataSpec, format and start and end times are passed up to
 * Chunk unchanged.
 */
package app.abr;

/**
 * A chunk of media samples, numbered within its track.
 */
public abstract class MediaChunk extends Chunk {
    public final long chunkIndex;

    protected MediaChunk(DataSpec dataSpec, Format trackFormat, long startTimeUs, long endTimeUs, long chunkIndex) {
        super(dataSpec, trackFormat, startTimeUs, endTimeUs);
        this.chunkIndex = chunkIndex;
    }
}

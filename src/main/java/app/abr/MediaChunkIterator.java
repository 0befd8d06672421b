/*
 * A caller steps through chunks with next(). The two time getters describe the chunk that the last
 * successful next() moved to.
 */
package app.abr;

/**
 * Walks the chunks that could be loaded next for one track.
 */
public interface MediaChunkIterator {
    /**
     * Moves to the next chunk; false when there is none.
     */
    boolean next();

    long getChunkStartTimeUs();

    long getChunkEndTimeUs();
}

package app.abr;

/**
 * A decoder's counters, written on the playback thread and read on others.
 */
public final class DecoderInfo {

    /**
     * Synchronizes on this object, which makes the values written before it visible to the calling
     * thread.
     */
    public synchronized void ensureUpdated() {
    }
}

/*
 * Wraps an array of entries that each write their fields into a MediaMetadata builder; callers
 * walk them by index using length and get.
 */
package app.abr;

/** Timed metadata: a list of entries, each of which can fill in media metadata. */
public final class Metadata {

    /** One metadata entry. */
    public interface Entry {
        void populateMediaMetadata(MediaMetadata.MediaMetadataBuilder builder);
    }

    private final Entry[] entries;

    /**
     * Unlike MediaTimeline, the array is kept as given, not cloned.
     */
    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}

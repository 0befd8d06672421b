package app.abr;

import java.util.UUID;

/**
 * The DRM scheme data a format carries: one entry per scheme.
 */
public final class DrmInitData {

    /** One scheme's UUID and its initialization data (a PSSH box, or null if not known yet). */
    public static final class Entry {
        public final UUID uuid;
        public final byte[] data;

        public Entry(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }

        public boolean hasData() {
            return data != null;
        }
    }

    private final Entry[] entries;
    public final int schemeDataCount;

    public DrmInitData(Entry... entries) {
        this.entries = entries;
        schemeDataCount = entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}

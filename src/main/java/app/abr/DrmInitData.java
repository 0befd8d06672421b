/*
 * Carries one Entry per DRM scheme and writes them through a Parcel. The count comes first, then
 * each scheme's UUID as two longs followed by its data.
 */
package app.abr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * The DRM scheme data a format carries: one entry per scheme.
 */
public final class DrmInitData implements Parcelable {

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
        // The varargs array is kept as given, not copied, so the caller's later changes to it show
        // here. schemeDataCount is fixed at construction.
        this.entries = entries;
        schemeDataCount = entries.length;
    }

    public Entry get(int index) {
        // An index outside 0 to schemeDataCount - 1 throws ArrayIndexOutOfBoundsException.
        return entries[index];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(schemeDataCount);
        for (Entry entry : entries) {
            // The most significant bits are written first. On read, new UUID(msb, lsb) gets them
            // in that order because the two readLong calls run left to right.
            dest.writeLong(entry.uuid.getMostSignificantBits());
            dest.writeLong(entry.uuid.getLeastSignificantBits());
            // Null data is written so that it reads back as null, so hasData stays false after
            // unparceling.
            dest.writeByteArray(entry.data);
        }
    }

    public static final Creator<DrmInitData> CREATOR = new Creator<DrmInitData>() {
        @Override
        public DrmInitData createFromParcel(Parcel in) {
            Entry[] entries = new Entry[in.readInt()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new Entry(new UUID(in.readLong(), in.readLong()), in.createByteArray());
            }
            return new DrmInitData(entries);
        }

        @Override
        public DrmInitData[] newArray(int size) {
            return new DrmInitData[size];
        }
    };
}

/*
 * Describes one download and travels between components as a Parcelable. writeToParcel and CREATOR
 * must keep the same field order: id, URI text, MIME type, key count, each key as
 * "period.group.track" text, cache key, then key set id.
 */
package app.abr;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What to download: the content's id and URI, the tracks of adaptive content (stream keys; none
 * for progressive content, which is read whole) and the offline DRM key set id.
 */
public final class DownloadRequest implements Parcelable {

    public final String id;
    public final Uri uri;
    public final String mimeType;
    public final List<StreamKey> streamKeys;
    public final String customCacheKey;
    public final byte[] keySetId;

    public DownloadRequest(String id, Uri uri, String mimeType, List<StreamKey> streamKeys,
                           String customCacheKey, byte[] keySetId) {
        this.id = id;
        this.uri = uri;
        this.mimeType = mimeType;
        // Copies the list and clones the array, so later changes by the caller cannot reach this
        // request. A null streamKeys list throws here.
        this.streamKeys = Collections.unmodifiableList(new ArrayList<>(streamKeys));
        this.customCacheKey = customCacheKey;
        this.keySetId = keySetId != null ? keySetId.clone() : null;
    }

    /** A copy of this request with the given key set id. */
    public DownloadRequest setKeySetId(byte[] keySetId) {
        return new DownloadRequest(id, uri, mimeType, streamKeys, customCacheKey, keySetId);
    }

    /** A track of adaptive content: period, group and track index. */
    public static final class StreamKey {
        public final int periodIndex;
        public final int groupIndex;
        public final int trackIndex;

        public StreamKey(int periodIndex, int groupIndex, int trackIndex) {
            this.periodIndex = periodIndex;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }

        /** "period.group.track", as {@link #parse} reads it. */
        @Override
        public String toString() {
            return periodIndex + "." + groupIndex + "." + trackIndex;
        }

        public static StreamKey parse(String text) {
            // split takes a regex, so the dot is escaped. "0.2.1" gives period 0, group 2, track
            // 1. Text with fewer than three parts, or with parts that aren't numbers, throws.
            String[] parts = text.split("\\.");
            return new StreamKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // uri must be non-null here; it is written as text and rebuilt by Uri.parse.
        dest.writeString(uri.toString());
        dest.writeString(mimeType);
        dest.writeInt(streamKeys.size());
        for (StreamKey key : streamKeys) {
            dest.writeString(key.toString());
        }
        dest.writeString(customCacheKey);
        dest.writeByteArray(keySetId);
    }

    public static final Creator<DownloadRequest> CREATOR = new Creator<DownloadRequest>() {
        @Override
        public DownloadRequest createFromParcel(Parcel in) {
            String id = in.readString();
            Uri uri = Uri.parse(in.readString());
            String mimeType = in.readString();
            List<StreamKey> streamKeys = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                streamKeys.add(StreamKey.parse(in.readString()));
            }
            // Java evaluates arguments left to right, so the cache key is read before the key set
            // id, matching the write order. A null key set id written by writeByteArray comes back
            // as null.
            return new DownloadRequest(id, uri, mimeType, streamKeys, in.readString(), in.createByteArray());
        }

        @Override
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };
}

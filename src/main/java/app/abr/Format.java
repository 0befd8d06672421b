/*
 * Describes one media track as a value built through Format.Builder. Setters fill a builder,
 * build() copies it into final fields, and buildUpon() starts a builder from an existing format so
 * a changed copy can be made. Formats are compared by value, with initialization data compared
 * byte for byte. They cross process boundaries as Parcelables: writeToParcel writes them field by
 * field, and CREATOR reads them back in the same order.
 */
package app.abr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A media format: MIME types, codec, size, bitrate and language of a track. -1 marks an unknown
 * number, -1f an unset frame rate, Long.MAX_VALUE no subsample offset.
 */
public final class Format implements Parcelable {

    public final String id;
    public final String language;
    public final int roleFlags;
    public final int bitrate;
    public final String codecs;
    public final String containerMimeType;
    public final String sampleMimeType;
    /**
     * Codec setup data as raw byte arrays. It is never null once built, and equals compares it by
     * content.
     */
    public final List<byte[]> initializationData;
    public final long subsampleOffsetUs;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int representationId;
    public final DrmInitData drmInitData;

    /**
     * Fields start at the unknown markers, so a format built after only some setters keeps the
     * rest unknown. roleFlags starts at 0, and the strings and drmInitData start at null.
     */
    public static final class Builder {
        private String id;
        private String language;
        private int roleFlags;
        private int bitrate = -1;
        private String codecs;
        private String containerMimeType;
        private String sampleMimeType;
        private List<byte[]> initializationData;
        private long subsampleOffsetUs = Long.MAX_VALUE;
        private int width = -1;
        private int height = -1;
        private float frameRate = -1f;
        private int representationId = -1;
        private DrmInitData drmInitData;

        public Builder() {
        }

        /**
         * Copies every field, so buildUpon().build() gives a format equal to this one. The
         * initialization data list is shared, not copied.
         */
        private Builder(Format format) {
            id = format.id;
            language = format.language;
            roleFlags = format.roleFlags;
            bitrate = format.bitrate;
            codecs = format.codecs;
            containerMimeType = format.containerMimeType;
            sampleMimeType = format.sampleMimeType;
            initializationData = format.initializationData;
            subsampleOffsetUs = format.subsampleOffsetUs;
            width = format.width;
            height = format.height;
            drmInitData = format.drmInitData;
            frameRate = format.frameRate;
            representationId = format.representationId;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setRoleFlags(int roleFlags) {
            this.roleFlags = roleFlags;
            return this;
        }

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setCodecs(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setContainerMimeType(String containerMimeType) {
            this.containerMimeType = containerMimeType;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setInitializationData(List<byte[]> initializationData) {
            this.initializationData = initializationData;
            return this;
        }

        public Builder setSubsampleOffsetUs(long subsampleOffsetUs) {
            this.subsampleOffsetUs = subsampleOffsetUs;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFrameRate(float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setRepresentationId(int representationId) {
            this.representationId = representationId;
            return this;
        }

        public Builder setDrmInitData(DrmInitData drmInitData) {
            this.drmInitData = drmInitData;
            return this;
        }

        /**
         * Each call makes a new Format from the builder's current values. One builder can
         * therefore yield several formats, and later setter calls leave formats already built
         * unchanged.
         */
        public Format build() {
            return new Format(this);
        }
    }

    private Format(Builder builder) {
        id = builder.id;
        language = builder.language;
        roleFlags = builder.roleFlags;
        bitrate = builder.bitrate;
        codecs = builder.codecs;
        containerMimeType = builder.containerMimeType;
        sampleMimeType = builder.sampleMimeType;
        // A null list becomes the empty list, so equals and writeToParcel can call size() without
        // a null check. A given list is kept by reference.
        initializationData = builder.initializationData == null
                ? Collections.emptyList() : builder.initializationData;
        subsampleOffsetUs = builder.subsampleOffsetUs;
        width = builder.width;
        height = builder.height;
        frameRate = builder.frameRate;
        representationId = builder.representationId;
        drmInitData = builder.drmInitData;
    }

    /**
     * Starts a builder that holds this format's values; change a field and call build() to get a
     * modified copy, leaving this format as it is.
     */
    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Format other = (Format) obj;
        // Scalars, strings and list sizes are compared first, so the loop below runs only on lists
        // of equal length. drmInitData takes no part. Float.compare counts two NaN frame rates as
        // equal, which == would not.
        if (roleFlags != other.roleFlags || bitrate != other.bitrate
                || subsampleOffsetUs != other.subsampleOffsetUs || width != other.width
                || height != other.height || Float.compare(frameRate, other.frameRate) != 0
                || representationId != other.representationId
                || !Util.areEqual(id, other.id) || !Util.areEqual(language, other.language)
                || !Util.areEqual(codecs, other.codecs)
                || !Util.areEqual(containerMimeType, other.containerMimeType)
                || !Util.areEqual(sampleMimeType, other.sampleMimeType)
                || initializationData.size() != other.initializationData.size()) {
            return false;
        }
        for (int i = 0; i < initializationData.size(); i++) {
            // byte[] has no content equals of its own, so Arrays.equals is needed. With it, two
            // formats whose initialization data are separate arrays holding the same bytes are
            // equal.
            if (!Arrays.equals(initializationData.get(i), other.initializationData.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal formats always hash alike.
        // Initialization data and drmInitData are left out; byte arrays would hash by identity and
        // break that.
        return java.util.Objects.hash(id, language, roleFlags, bitrate, codecs, containerMimeType,
                sampleMimeType, subsampleOffsetUs, width, height, frameRate, representationId);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs
                + ", " + bitrate + ", " + language + ", [" + width + ", " + height + ", " + frameRate + "])";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in CREATOR. A field added or moved on one side must
        // be matched on the other, or every later field is read from the wrong place.
        dest.writeString(id);
        dest.writeString(language);
        dest.writeInt(roleFlags);
        dest.writeInt(bitrate);
        dest.writeString(codecs);
        dest.writeString(containerMimeType);
        dest.writeString(sampleMimeType);
        // The count goes first, so the reader knows how many arrays follow.
        dest.writeInt(initializationData.size());
        for (byte[] data : initializationData) {
            dest.writeByteArray(data);
        }
        dest.writeLong(subsampleOffsetUs);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(frameRate);
        dest.writeInt(representationId);
        dest.writeParcelable(drmInitData, flags);
    }

    public static final Creator<Format> CREATOR = new Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            // The chained setters run left to right, so each read takes the next value in the
            // order writeToParcel wrote it.
            Builder builder = new Builder()
                    .setId(in.readString())
                    .setLanguage(in.readString())
                    .setRoleFlags(in.readInt())
                    .setBitrate(in.readInt())
                    .setCodecs(in.readString())
                    .setContainerMimeType(in.readString())
                    .setSampleMimeType(in.readString());
            // A format written with two arrays has 2 here; the loop then calls createByteArray
            // twice. With 0, an empty list comes back and still equals the original's empty list.
            int count = in.readInt();
            List<byte[]> initializationData = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                initializationData.add(in.createByteArray());
            }
            // The remaining reads come after the initialization data, again in written order.
            // DrmInitData's class loader lets readParcelable find that type's creator.
            return builder.setInitializationData(initializationData)
                    .setSubsampleOffsetUs(in.readLong())
                    .setWidth(in.readInt())
                    .setHeight(in.readInt())
                    .setFrameRate(in.readFloat())
                    .setRepresentationId(in.readInt())
                    .setDrmInitData(in.readParcelable(DrmInitData.class.getClassLoader()))
                    .build();
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };
}

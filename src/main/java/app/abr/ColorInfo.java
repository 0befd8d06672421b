/*
 * Holds a video stream's color space, range, transfer and optional HDR static info as an immutable
 * value that can be compared, hashed, printed and sent through an Android Parcel. Equality and
 * hashing both cover all four values, and the byte array is compared by content. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package app.abr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** Video color information. */
public final class ColorInfo implements Parcelable {

    public final int colorSpace;
    public final int colorRange;
    public final int colorTransfer;
    /**
     * Holds the lazily computed hash, where 0 means not yet computed, so a hash that works out to
     * 0 is recomputed on each call.
     */
    private int cachedHashCode;
    public final byte[] hdrStaticInfo;

    public ColorInfo(
            int colorSpace,
            int colorRange,
            int colorTransfer,
            byte[] hdrStaticInfo) {
        this.colorSpace = colorSpace;
        this.colorRange = colorRange;
        this.colorTransfer = colorTransfer;
        this.hdrStaticInfo = hdrStaticInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Color infos are equal if the color space, color range, color transfer and HDR
        // static info are the same.
        ColorInfo other = (ColorInfo) obj;
        return colorSpace == other.colorSpace
                && colorRange == other.colorRange
                && colorTransfer == other.colorTransfer
                && Arrays.equals(hdrStaticInfo, other.hdrStaticInfo);
    }

    @Override
    public int hashCode() {
        if (cachedHashCode == 0) {
            int result = 17;
            result = 31 * result + colorSpace;
            result = 31 * result + colorRange;
            result = 31 * result + colorTransfer;
            // Arrays.hashCode gives 0 for a null array, so a missing HDR block still hashes in
            // line with equals, which treats two null arrays as equal.
            result = 31 * result + Arrays.hashCode(hdrStaticInfo);
            cachedHashCode = result;
        }
        return cachedHashCode;
    }

    @Override
    public String toString() {
        return "ColorInfo("
                + colorSpace
                + ", "
                + colorRange
                + ", "
                + colorTransfer
                + ", "
                + (hdrStaticInfo != null)
                + ")";
    }

    // Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(colorSpace);
        dest.writeInt(colorRange);
        dest.writeInt(colorTransfer);
        boolean hasHdrStaticInfo = hdrStaticInfo != null;
        // A presence flag is written before the array so that the reader can tell a null array
        // from an empty one and skips reading bytes when the array is absent.
        Util.writeBoolean(dest, hasHdrStaticInfo);
        if (hasHdrStaticInfo) {
            dest.writeByteArray(hdrStaticInfo);
        }
    }

    public static final Creator<ColorInfo> CREATOR =
            new Creator<ColorInfo>() {

                @Override
                public ColorInfo createFromParcel(Parcel in) {
                    return new ColorInfo(in);
                }

                @Override
                public ColorInfo[] newArray(int size) {
                    return new ColorInfo[size];
                }
            };

    /* package */ ColorInfo(Parcel in) {
        colorSpace = in.readInt();
        colorRange = in.readInt();
        colorTransfer = in.readInt();
        // Reads the presence flag written by writeToParcel, and the reads must stay in the same
        // order as the writes.
        boolean hasHdrStaticInfo = Util.readBoolean(in);
        this.hdrStaticInfo = hasHdrStaticInfo ? in.createByteArray() : null;
    }
}

/*
 * A Parcelable value that pairs a download id and URI with a key set id. It is written to a Parcel
 * as id, URI string and byte array, and CREATOR reads it back in that same order.
 */
package app.abr;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** Gives the download with this id the newly fetched offline license (key set id). */
public final class LicenseRenewalAction implements Parcelable {

    public final String id;
    public final Uri uri;
    public final byte[] keySetId;

    public LicenseRenewalAction(String id, Uri uri, byte[] keySetId) {
        this.id = id;
        this.uri = uri;
        this.keySetId = keySetId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These three writes must stay in the order createFromParcel reads them, or each field is
        // read into the wrong one.
        dest.writeString(id);
        dest.writeString(uri.toString());
        dest.writeByteArray(keySetId);
    }

    /**
     * Android rebuilds the object from a Parcel through this static field named CREATOR.
     */
    public static final Creator<LicenseRenewalAction> CREATOR = new Creator<LicenseRenewalAction>() {
        @Override
        public LicenseRenewalAction createFromParcel(Parcel in) {
            return new LicenseRenewalAction(in.readString(), Uri.parse(in.readString()), in.createByteArray());
        }

        @Override
        public LicenseRenewalAction[] newArray(int size) {
            return new LicenseRenewalAction[size];
        }
    };
}

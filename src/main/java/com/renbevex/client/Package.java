/*
 * Parcelable record for one lock's update package, so it can be passed through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because a
 * Parcel has no field names. Util.doJsonParse also fills these objects from JSON.
 */
package com.renbevex.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * this Class hold packages/locks information.
 */
public class Package implements Parcelable {

    public String lockId;  /* Unique identifier  */
    public String version; /* Package version */
    public String description; /* Package description */
    public String path; /* path to downloaded package file */
    public int size; /* package size */
    public int flags; /* package flags */
    public int result; /* package result */
    public int vdmError; /* internal error code given by the vdm*/

    public Package () {
    }
    public Package (String lockId) {
        this.lockId = lockId;
    }

    /**
     * Returning 0 declares that no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The flags parameter is unused, and it shadows the field of the same name, so the field is
     * written through this.flags. Strings are written first, then the four ints, and the Parcel
     * constructor reads them back in exactly this order.
     */
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(this.lockId);
        dest.writeString(this.version);
        dest.writeString(this.description);
        dest.writeString(this.path);
        dest.writeInt(this.size);
        dest.writeInt(this.flags);
        dest.writeInt(this.result);
        dest.writeInt(this.vdmError);
    }

    protected Package (Parcel in) {
        this.lockId = in.readString();
        this.version = in.readString();
        this.description = in.readString();
        this.path = in.readString();
        this.size = in.readInt();
        this.flags = in.readInt();
        this.result = in.readInt();
        this.vdmError = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild a Package, and to size arrays
     * of them, when a Parcel is read.
     */
    public static final Parcelable.Creator<Package> CREATOR = new Parcelable.Creator<Package>() {
        public Package createFromParcel(Parcel source) {
            return new Package(source);
        }

        public Package[] newArray(int size) {
            return new Package[size];
        }
    };
}

package com.melvelia.multilocksdk.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvelia.multilocksdk.interfaces.IUsers;

/**
 * A user with separate mobile and RC states, merged into one state for IUsers.
 */
public class UserNiz implements Parcelable, IUsers{

    private String name;
    protected int role;
    protected int mobileState;
    protected int rcState;

    public UserNiz(String name, int role, int mobileState, int rcState) {
        this.name = name;
        this.role = role;
        this.mobileState = mobileState;
        this.rcState = rcState;
    }

    @Override
    public String getUserName() {
        return this.name;
    }

    @Override
    public int getUserRole() {
        return this.role;
    }

    @Override
    public int getUserState() {
        // Pending on either side wins. Otherwise the user is disabled when both sides are
        // disabled, or one is disabled and the other does not exist. Every other pair, such as
        // enabled plus disabled, reads as enabled.
        return (mobileState == User.ENUM_PENDING || rcState == User.ENUM_PENDING) ? User.ENUM_PENDING :
                ((mobileState == User.ENUM_DISABLE && rcState == User.ENUM_DISABLE) || (mobileState == User.ENUM_NOT_EXISTING && rcState == User.ENUM_DISABLE) || (mobileState == User.ENUM_DISABLE && rcState == User.ENUM_NOT_EXISTING)) ?
                        User.ENUM_DISABLE : User.ENUM_ENABLE;
    }

    @Override
    public boolean isDisable() {
        // Stricter than getUserState: disabled plus not-existing is not counted as disabled here.
        return mobileState == User.ENUM_DISABLE && rcState == User.ENUM_DISABLE;
    }

    public int getMobileState() {
        return mobileState;
    }

    public int getRcState() {
        return rcState;
    }

    public void setMobileState(int mobileState) {
        this.mobileState = mobileState;
    }

    public void setRcState(int rcState) {
        this.rcState = rcState;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back by the Parcel constructor in this order: name, role, mobileState, rcState.
        dest.writeString(this.name);
        dest.writeInt(this.role);
        dest.writeInt(this.mobileState);
        dest.writeInt(this.rcState);
    }

    protected UserNiz(Parcel in) {
        this.name = in.readString();
        this.role = in.readInt();
        this.mobileState = in.readInt();
        this.rcState = in.readInt();
    }

    public static final Parcelable.Creator<UserNiz> CREATOR = new Parcelable.Creator<UserNiz>() {
        @Override
        public UserNiz createFromParcel(Parcel source) {
            return new UserNiz(source);
        }

        @Override
        public UserNiz[] newArray(int size) {
            return new UserNiz[size];
        }
    };
}

package com.melvelia.multilocksdk.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvelia.multilocksdk.interfaces.IUsers;

/**
 * This class responsible for holding all the Data related for User
 *
 * @see Parcelable
 */
public class User implements Parcelable, IUsers {
    /**
     * These state values are shared with UserNiz, which combines two of them per user.
     */
    public static final int ENUM_NOT_EXISTING = -1;
    public static final int ENUM_DISABLE = 0;
    public static final int ENUM_ENABLE = 1;
    public static final int ENUM_PENDING = 2;
    public static final int ADMIN = 1;
    public static final int USER = 0;
    public static final int OWNER = 2;
    private String name;
    protected int role;
    protected int state;

    public User(String userName, int role, int state) {
        this.name = userName;
        this.role = role;
        this.state = state;
    }

    /**
     * state keeps its default 0, so this user starts as ENUM_DISABLE.
     */
    public User(String userName, int role) {
        this.name = userName;
        this.role = role;
    }

    /**
     * name stays null and state stays 0 (ENUM_DISABLE).
     */
    public User(int role) {
        this.role = role;
    }

    /**
     * Set the disabled status of the user
     *
     * @param disabled true if the user is disabled
     */
    public void setDisabled(boolean disabled) {
        // Any earlier ENUM_PENDING or other state is overwritten here.
        this.state = disabled ? ENUM_DISABLE : ENUM_ENABLE;
    }

    /**
     * @return - user name
     */
    @Override
    public String getUserName() {
        return this.name;
    }

    /**
     * @return - user role
     */
    @Override
    public int getUserRole() {
        return this.role;
    }

    /**
     * @return - User Enabled/Disabled
     */
    @Override
    public int getUserState() {
        return this.state;
    }

    @Override
    public boolean isDisable() {
        // Only ENUM_DISABLE counts. ENUM_PENDING and ENUM_NOT_EXISTING report as not disabled.
        return state == ENUM_DISABLE;
    }

    public boolean isOwner() {
        return role == OWNER;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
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
        // Written as role, state, name. The Parcel constructor must read in this same order or the
        // fields get mixed.
        dest.writeInt(this.role);
        dest.writeInt(this.state);
        dest.writeString(this.name);
    }

    protected User(Parcel in) {
        this.role = in.readInt();
        this.state = in.readInt();
        this.name = in.readString();
    }

    /**
     * @see Creator
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}

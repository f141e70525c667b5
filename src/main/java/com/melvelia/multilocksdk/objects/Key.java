/*
 * Holds one key's name, pin bytes, owning user and open mode, plus a parking flag and an auto-open
 * timestamp, and carries all of them through a Parcel. The parking flag expires on its own:
 * isParkingOn clears it once 15 minutes have passed, and getStr, setMode and isRequireServiceToRun
 * all go through that check. The Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package com.melvelia.multilocksdk.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvelia.multilocksdk.R;

public class Key implements Parcelable {
    public String TAG = Key.class.getSimpleName();

    private User user;
    private String name;
    private byte[] code;


    public final static int MANUAL = 0;
    public final static int AUTO = 1;
    public final static int NOTIFICATION = 2;
    public final static int PARKING = 3;

    private int mode;

    private long autoOpenTime;

    private long parkingTime;
    private boolean parkingMode;

    private byte[] pinCode;

    /**
     * 300000 ms is 5 minutes for shouldReopen; PARKING_TIME is 900000 ms, which is 15 minutes.
     */
    private final static long REOPEN_LIMIT = 1000 * 60 * 5;
    private final static long PARKING_TIME = 1000 * 60 * 15;

    /**
     * The same array is stored in both code and pinCode, so changing one array's contents also
     * changes the other.
     */
    public Key(String name, byte[] pinCode, User user) {
        this.name = name;
        this.code = pinCode;
        this.pinCode = pinCode;
        this.user = user;
    }

    protected Key(Parcel in) {
        this.TAG = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.name = in.readString();
        this.code = in.createByteArray();
        this.mode = in.readInt();
        this.pinCode = in.createByteArray();
        this.autoOpenTime = in.readLong();
        this.parkingTime = in.readLong();
        this.parkingMode = in.readByte() != 0;
    }

    public static final Creator<Key> CREATOR = new Creator<Key>() {
        @Override
        public Key createFromParcel(Parcel in) {
            return new Key(in);
        }

        @Override
        public Key[] newArray(int size) {
            return new Key[size];
        }
    };

    /**
     * Parking is checked before mode, so a parked AUTO key yields the temporary string, and any
     * unknown mode falls back to manual.
     */
    public static int getStr(Key key) {
        int result;
        if (key.isParkingOn()) {
            result = R.string.key_chain_temporary;
        } else {
            switch (key.getMode()) {
                case Key.AUTO:
                    result = R.string.key_chain_auto;
                    break;
                case Key.MANUAL:
                    result = R.string.key_chain_manual;
                    break;
                case Key.NOTIFICATION:
                    result = R.string.key_chain_notification;
                    break;

                default:
                    result = R.string.key_chain_manual;
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to pinCode when code is null and caches it in code.
     */
    public byte[] getPinCode() {

        if (code != null) {
            return code;
        }
        code = pinCode;
        return code;
    }

    public User getUser() {
        return user;
    }

    public int getMode() {
        return mode;
    }

    /**
     * PARKING is never stored as the mode; it toggles the parking flag, so AUTO followed by
     * setMode(PARKING) leaves the mode as AUTO with parking on.
     */
    public void setMode(int mode) {
        if (mode == PARKING) {
            setParking(!isParkingOn());
        } else {
            this.mode = mode;
        }
    }

    public void setAutoOpenTime() {
        this.autoOpenTime = System.currentTimeMillis();
    }

    /**
     * With autoOpenTime still 0 this is true, and after setAutoOpenTime it stays false for 5
     * minutes.
     */
    public boolean shouldReopen() {

        return (autoOpenTime < (System.currentTimeMillis() - REOPEN_LIMIT));

    }

    /**
     * Turning parking off leaves parkingTime unchanged.
     */
    public void setParking(boolean on) {
        this.parkingMode = on;
        if (on) {
            this.parkingTime = System.currentTimeMillis();
        }
    }

    public boolean isParkingOn() {
        boolean result;
        // The check is strict, so parking set at time t reads false from t+15 minutes onward, and
        // that call also clears the flag.
        if (parkingMode && parkingTime > (System.currentTimeMillis() - PARKING_TIME)) {
            result = true;
        } else {
            setParking(false);
            result = false;
        }
        return result;
    }

    public boolean isRequireServiceToRun() {
        return isParkingOn() || this.mode == AUTO || this.mode == NOTIFICATION;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.TAG);
        dest.writeParcelable(this.user, 0);
        dest.writeString(this.name);
        dest.writeByteArray(this.code);
        dest.writeInt(this.mode);
        dest.writeByteArray(this.pinCode);
        dest.writeLong(this.autoOpenTime);
        dest.writeLong(this.parkingTime);
        dest.writeByte((byte) (this.parkingMode ? 1 : 0));
    }
}

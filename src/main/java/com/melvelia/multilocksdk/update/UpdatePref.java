/*
 * Carries the transfer state of one update package sent to a lock. This covers the package
 * metadata copied from a Package, the chunk size and start offset, the progress so far, the ack
 * array and the content byte the device reports. Static helpers read device status bytes to tell a
 * failure, a retryable failure, a restart request and a text reason. As a Parcelable it passes
 * between Android components, so writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. remainingTime is not among those fields, so it is null after a round
 * trip.
 */
package com.melvelia.multilocksdk.update;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.renbevex.client.Package;

import java.util.Arrays;

public class UpdatePref implements Parcelable {
    private String description = "";
    private int progress;
    private int preferredSize = 256;
    private int preferredStart;
    private String path = "";
    private String version = "";
    private Package aPackage;
    /**
     * With the no-argument constructor this default of 512 keeps getPercent from dividing by zero
     * until real values are set.
     */
    private int fileSize = 512;
    /**
     * Stays null until setAckArray is called; toString then prints "null" through Arrays.toString.
     */
    private int[] ackArray;
    private byte content;
    private boolean installCommandSent = false;
    private String remainingTime;
    private String percentForView;

    public UpdatePref() {
    }

    protected UpdatePref(Parcel in) {
        description = in.readString();
        progress = in.readInt();
        // Logged every time an instance is rebuilt from a Parcel.
        BLEHelper.LogInfo("QA", "Progress : " + progress);
        preferredSize = in.readInt();
        preferredStart = in.readInt();
        path = in.readString();
        version = in.readString();
        // Package's own class loader lets the Parcel find the Package class while rebuilding it.
        aPackage = in.readParcelable(Package.class.getClassLoader());
        fileSize = in.readInt();
        ackArray = in.createIntArray();
        content = in.readByte();
        // The boolean travels as a byte: 1 for true, 0 for false.
        installCommandSent = in.readByte() != 0;
        percentForView = in.readString();
    }

    /**
     * Copies path, description, version and size from the package. progress and preferredStart
     * start at 0 and preferredSize at 256. A null package throws NullPointerException on the first
     * field read.
     */
    public UpdatePref(Package aPackage) {
        this.aPackage = aPackage;
        this.path = aPackage.path;
        this.description = aPackage.description;
        this.version = aPackage.version;
        this.fileSize = aPackage.size;
        installCommandSent = false;
    }

    /**
     * 0x12, 0x22 and 0x42 are 18, 34 and 66, the scout failures getFailedReason describes. 0x01 is
     * the integrity failure that isRecoverable allows to retry.
     */
    public static boolean isFailed(byte status) {
        // Status bytes that report a failed update
        return (status == 0x22 || status == 0x12 || status == 0x42 || status == 0x01);
    }

    /**
     * Any code not listed returns "No reason", including a negative value from a widened byte.
     * Example: status 0x22 widens to 34 and yields the Main-MCU message.
     */
    public static String getFailedReason(int statusCode) {
        String reason = "No reason";
        switch (statusCode) {
            case 0:
                reason = "DP downloaded, checked and all ok. Content field is valid.";
                break;
            case 1:
                reason = "DP integrity check failed. (Can try resending.)  ";
                break;
            case 5:
                reason = " Other internal error. (Better add error codes for any specific reason, instead of this one.)  ";
                break;
            case 18:
                reason = "BLE Delta Scout failure.0x02|(bit field as in DPContent)(DP not meant for this version)";
                break;
            case 34:
                reason = "Main-MCU Delta Scout failure. (DP not meant for this version)  ";
                break;
            case 66:
                reason = "BlueNRG Delta Scout failure. (DP not meant for this version)    ";
                break;
        }
        return reason;
    }

    public static boolean isRecoverable(byte status) {
        return status == 1;
    }

    /**
     * Tests bit 0x10 only: content 0x11 gives true, and 0x01 gives false.
     */
    public static boolean needRestart(byte content) {
        return ((content & 0x10) == 0x10);
    }

    public int getPreferredSize() {
        return preferredSize;
    }

    public void setPreferredSize(int preferredSize) {
        this.preferredSize = preferredSize;
    }

    public int getPreferredStart() {
        return preferredStart;
    }

    public void setPreferredStart(int preferredStart) {
        this.preferredStart = preferredStart;
    }

    public String getPath() {
        return path;
    }


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Package getPackage() {
        return aPackage;
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up here.
     */
    public int[] getAckArray() {
        return ackArray;
    }

    public void setAckArray(int[] ackArray) {
        this.ackArray = ackArray;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(String remainingTime) {
        this.remainingTime = remainingTime;
    }

    @Override
    public String toString() {
        return "UpdatePref{" +
                "description='" + description + '\'' +
                ", progress=" + progress +
                ", preferredSize=" + preferredSize +
                ", preferredStart=" + preferredStart +
                ", path='" + path + '\'' +
                ", version='" + version + '\'' +
                ", aPackage=" + aPackage +
                ", fileSize=" + fileSize +
                ", ackArray=" + Arrays.toString(ackArray) +
                '}';
    }

    public void setContent(byte content) {
        this.content = content;
    }

    /**
     * Writes a log line on every call.
     */
    public boolean isInstallCommandSent() {
        Log.d("UpdateManager", "Install command has been send" + installCommandSent);
        return installCommandSent;
    }

    /**
     * Same rule as the static isRecoverable, applied to the last byte passed to setContent.
     */
    public boolean isRecoverable() {
        return content == 1;
    }

    /**
     * Integer math: progress 256 of fileSize 512 yields 50. A fileSize of 0 throws
     * ArithmeticException.
     */
    public int getPercent() {
        // 100L makes the product a long, so progress times 100 does not overflow int for large
        // packages.
        return (int) (progress * 100L / fileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor above; a new field must go
     * at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(progress);
        dest.writeInt(preferredSize);
        dest.writeInt(preferredStart);
        dest.writeString(path);
        dest.writeString(version);
        // Written with flags 0 and read back in the constructor with Package's class loader.
        dest.writeParcelable(aPackage, 0);
        dest.writeInt(fileSize);
        dest.writeIntArray(ackArray);
        dest.writeByte(content);
        dest.writeByte((byte) (installCommandSent ? 1 : 0));
        dest.writeString(percentForView);
    }

    /**
     * Lets a Parcel or Intent extras rebuild an UpdatePref through the Parcel constructor.
     */
    public static final Creator<UpdatePref> CREATOR = new Creator<UpdatePref>() {
        @Override
        public UpdatePref createFromParcel(Parcel in) {
            return new UpdatePref(in);
        }

        @Override
        public UpdatePref[] newArray(int size) {
            return new UpdatePref[size];
        }
    };
}

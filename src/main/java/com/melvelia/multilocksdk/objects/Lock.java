/*
 * Lock holds what the SDK knows about one Bluetooth lock: connection state, lock and door status,
 * battery, passcode need, version strings, the access key and any pending firmware update. The
 * static updateLock* methods copy values from Bundle or Intent extras into an existing Lock and
 * return that same object, so a caller keeps one instance and refreshes it as messages arrive. The
 * version helpers use the comm version and update-status fields to decide whether the lock is
 * supported, old, or has finished an update. Instances travel between components as Parcelables,
 * and a copy constructor duplicates most of the state.
 */
package com.melvelia.multilocksdk.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.melvelia.multilocksdk.R;
import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.bluetooth.BleUtils;
import com.melvelia.multilocksdk.helpers.Provider;
import com.melvelia.multilocksdk.update.UpdatePref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Instances are mutable; every static update method changes the lock passed in and returns that
 * same reference rather than a new object.
 */
public class Lock implements Parcelable {

    public static final int LOCK_TYPE_REGULAR = 0;
    public static final int LOCK_TYPE_DANISH_MPL = 1;
    public static final int LOCK_TYPE_NIZ_HANDLE_LIFT = 2;
    public static final int CONTROL_UNIT_STATE_NOT_EXIST = 0;
    public static final int CONTROL_UNIT_STATE_DISABLED = 1;
    public static final int CONTROL_UNIT_STATE_ACTIVE = 2;
    public static final int CONTROL_UNIT_STATE_REQUESTED = 3;
    public static final int CONTROL_UNIT_STATE_PENDING = 4;
    /**
     * Codes for the OWNER_UNLOCK_CODE_REQUIRED extra: setNeedPasscode(byte) maps 0 to true and 1
     * to false. PASSCODE_FIELD_EMPTY (9) is the default used when the extra is absent, and it
     * leaves needPasscode unchanged.
     */
    public static final byte PASSCODE_NEEDED = 0;
    public static final int PASSCODE_NOT_NEEDED = 1;
    public static final int PASSCODE_FIELD_EMPTY = 9;
    public static final String FIRST_COMM_VERSION = "1.27r";
    /**
     * Reading Lock.COMM_VERSION_1_28_R1 and _R6 before their declarations works because they are
     * compile-time String constants and get inlined. The result is the two versions joined into
     * one text, "1.28r11.28r6". Callers test it with contains, so "1.28r1" and "1.28r6" both match
     * while "1.29r3" does not.
     */
    private static final String OLD_COMM_VERSION = Lock.COMM_VERSION_1_28_R1
            + Lock.COMM_VERSION_1_28_R6;
    /**
     * The comm version this SDK speaks. isCommunicationVersionSupported compares the lock's
     * commVersion against it.
     */
    public static final String MY_CURRENT_VERSION = "1.29r3";
    private static final String NOT_SUPPORT_UPDATE_STATUS = Lock.COMM_VERSION_1_28_R1
            + Lock.COMM_VERSION_1_28_R6;
    public static final String COMM_VERSION_1_27_R7 = "1.27r7";
    public static final String COMM_VERSION_1_28_R1 = "1.28r1";
    public static final String COMM_VERSION_1_28_R6 = "1.28r6";
    public static final String COMM_VERSION_1_29_R1 = "1.29r1";
    public static final String COMM_VERSION_1_29_R3 = "1.29r3";
    public static final String COMM_VERSION_1_29_R5 = "1.29r5";
    /**
     * Tested with contains in isNotSupportLockConfig, so it matches only "1.28r1" or a part of
     * that text.
     */
    private static final String NOT_SUPPORT_LOCK_CONFIG = COMM_VERSION_1_28_R1;
    private static HashSet<String> appVersion = new HashSet<>();
    /**
     * Values for initializeState. The constructor takes one of them. The Context overload of
     * updateLockFromBundle moves the lock to LOCK_STATE_PAIRED unless it is
     * LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED.
     */
    public static final byte LOCK_STATE_UNINITIALIZED = 0;
    public static final byte LOCK_STATE_INITIALIZED = 1;
    public static final byte LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING = 2;
    public static final byte LOCK_STATE_INITIALIZED_WITH_FAST_KEYS_PENDING = 3;
    public static final byte LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED = 4;
    public static final byte LOCK_STATE_PAIRED = 10;

    static {
        appVersion.add(COMM_VERSION_1_29_R3);
        appVersion.add(COMM_VERSION_1_29_R1);
        appVersion.add(COMM_VERSION_1_28_R6);
        appVersion.add(COMM_VERSION_1_28_R1);
    }

    /**
     * Four-byte statuses that isLockUpdated matches against versionStatus. getVersionStatus
     * returns FAILED_TO_INSTALL while no status has been set.
     */
    private static final byte[] SUCCESS_INSTALLATION = {0x30, (byte) 0xff, 0, 0};
    private static final byte[] FAILED_TO_INSTALL = {0, 0, 0, 0};

    /**
     * Holds a CONNECTION value and starts as DISCONNECTED. It is exposed through getConnection
     * and setConnection.
     */
    private int communication = CONNECTION.DISCONNECTED;
    /**
     * A new lock starts locked, and resetSession sets this back to true.
     */
    private boolean locked = true;
    private boolean mute;
    private boolean doorClosed;
    private boolean charging;
    private boolean needPasscode;
    private boolean found;
    private boolean auto;
    private int bleIndex;
    private int battery;
    private int lockVolume;
    /**
     * Versions the lock reports it can speak. isCommunicationVersionSupported reads this only when
     * the lock is newer than MY_CURRENT_VERSION. It may be null.
     */
    private String supportedCommVersion[];
    private int initializeState;
    private String version;
    private String provider;
    private String name;
    private String id;
    private String model;
    private String firmware;
    private String bleVersion;
    private String mcuVersion;
    private String bootloaderVersion;
    private String radioVersion;
    private String lockSn;
    private boolean latchEnabled = true;
    /**
     * Raw update-status bytes from the lock, null until setVersionStatus is called.
     */
    private byte[] versionStatus;
    private String commVersion;
    /**
     * Firmware version recorded before an update. On old comm versions isLockUpdated compares
     * version against it, and deleteUpdate clears it.
     */
    private String backupVersion;
    private Key key;
    /**
     * Non-null exactly while an update is pending: setUpdate sets it, deleteUpdate clears it, and
     * hasUpdate tests it.
     */
    private UpdatePref updatePref;
    private int wallReader;
    private int integrationUnit;
    private int doorDirection;
    private int lockType;
    private boolean snResponseArrived;
    /**
     * Neither written to the parcel nor copied by the copy constructor, so it is null in both
     * kinds of copy.
     */
    private ArrayList<User> lockUsers;

    /**
     * The int is stored as initializeState, normally a LOCK_STATE_* value. Every other field keeps
     * its initializer, so connection is DISCONNECTED, locked and latchEnabled are true, and the
     * strings are null.
     */
    public Lock(String name, int initialize) {
        snResponseArrived = false;
        this.name = name;
        this.initializeState = initialize;
    }

    /**
     * Refreshes the status fields only; the key, name and initializeState stay as they were.
     * Extras missing from the bundle read as false or 0.
     */
    public static Lock updateLockFromBundle(Lock lock, Bundle extras) {
        boolean mute = extras.getBoolean("DEVICE_MUTE");
        boolean auto = extras.getBoolean("DEVICE_AUTO_LOCK");
        boolean locked = extras.getBoolean("LOCK_IS_LOCKED");
        boolean closed = extras.getBoolean("DOOR_IS_CLOSED");
        boolean charging = extras.getBoolean("LOCK_IS_CHARGING");
        byte statusVal = extras.getByte("DEVICE_STATUS");
        int lockVolume = extras.getInt("STR_DEVICE_CONFIG_LOCK_VOLUME");
        // The default 0xff is -1 as a signed byte, so -1 means "no percentage". In that case
        // battery comes from the status byte instead. For example, BATTERY_PERCENTAGE 80 goes to
        // getBatteryStateFromPercents(80), while an absent extra goes to
        // getBatteryState(DEVICE_STATUS).
        byte batteryPercent = extras.getByte("BATTERY_PERCENTAGE", (byte) 0xff);
        int battery = batteryPercent == -1 ? new BleUtils().
                getBatteryState(statusVal) :
                BleUtils.getBatteryStateFromPercents(batteryPercent);
        byte provider = extras.getByte("PROVIDER_ID");
        byte unlockCodeRequired = extras.getByte("OWNER_UNLOCK_CODE_REQUIRED",
                (byte) PASSCODE_FIELD_EMPTY);
        lock.setMute(mute);
        lock.setNeedPasscode(unlockCodeRequired);
        lock.setAuto(auto);
        lock.setDoorClosed(closed);
        lock.setLocked(locked);
        lock.setBatteryState(battery);
        lock.setLockVolume(lockVolume);
        lock.setCharging(charging);
        // getByte yields 0 when PROVIDER_ID is absent, and 0 leaves the current provider in place.
        if (provider != 0) {
            lock.setProvider(Provider.getLocalProviderFromByte(provider, false));
        }
        return lock;
    }

    /**
     * Used once a key is received. It builds the owner's Key and marks the lock as paired. Unlike
     * the two-argument overload it does not touch battery. It also sets the provider even when
     * PROVIDER_ID is 0 or absent.
     */
    public static Lock updateLockFromBundle(Lock lock, Bundle extras, Context context) {

        byte provider = extras.getByte("PROVIDER_ID");
        byte[] key = extras.getByteArray("LEKEY");
        byte[] owner = extras.getByteArray("USER_ID");
        boolean charging = extras.getBoolean("LOCK_IS_CHARGING");
        boolean autoLock = extras.getBoolean("DEVICE_AUTO_LOCK");
        boolean locked = extras.getBoolean("LOCK_IS_LOCKED");
        boolean mute = extras.getBoolean("DEVICE_MUTE");
        boolean closed = extras.getBoolean("DOOR_IS_CLOSED");
        byte unlockCodeRequired = extras.getByte("OWNER_UNLOCK_CODE_REQUIRED",
                (byte) PASSCODE_FIELD_EMPTY);
        int volume = extras.getInt("STR_DEVICE_CONFIG_LOCK_VOLUME");
        // USER_ID must be present; new String(null) throws NullPointerException. The bytes are
        // decoded with the platform default charset.
        String ownStr = new String(owner);
        User user = new User(ownStr, User.OWNER, User.ENUM_ENABLE);
        // The key is named after the lock's current name plus a string resource, and its user is
        // an enabled OWNER.
        Key lekey = new Key(lock.getName() + context.
                getString(R.string.key_extention), key, user);
        lock.setCharging(charging);
        lock.setAuto(autoLock);
        lock.setLocked(locked);
        lock.setKey(lekey);
        lock.setMute(mute);
        lock.setNeedPasscode(unlockCodeRequired);
        lock.setDoorClosed(closed);
        lock.setProvider(Provider.getLocalProviderFromByte(provider, false));
        lock.setLockVolume(volume);

        // An uncalibrated lock keeps its state. Every other state, including UNINITIALIZED,
        // becomes PAIRED (10).
        if (lock.getInitializeState() ==
                Lock.LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED) {
            lock.setInitializeState(LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED);
        } else {
            lock.setInitializeState(LOCK_STATE_PAIRED);
        }
        return lock;
    }

    /**
     * getExtras() must be non-null and carry USER_ID and LEKEY. PROVIDER_ID falls back to
     * ASSA_ABLOY_BYTE (6) when absent, so the provider is always set.
     */
    public static Lock updateLockFromGetKey(Lock lock, String name, Intent intent) {
        // A missing USER_ROLE reads as 0. The key is named with the name argument, not with the
        // lock's own name, and initializeState is not changed.
        byte type = intent.getExtras().getByte("USER_ROLE");
        byte provider = intent.getByteExtra("PROVIDER_ID", Provider.ASSA_ABLOY_BYTE);
        byte mustChangeCode = intent.getByteExtra("OWNER_UNLOCK_CODE_REQUIRED",
                (byte) PASSCODE_FIELD_EMPTY);
        String username = new String(intent.getExtras().getByteArray("USER_ID"));
        User user = new User(username, type);
        Key key = new Key(name, intent.getExtras().getByteArray("LEKEY"), user);
        lock.setKey(key);
        lock.setProvider(Provider.getLocalProviderFromByte(provider, false));
        lock.setNeedPasscode(mustChangeCode);
        return lock;
    }

    /**
     * A status refresh like updateLockFromBundle, except that mute is never read. Auto-lock and
     * the extra unit fields are read only for NIZ_YALE firmware. Provider is replaced only when
     * PROVIDER_ID is non-zero.
     */
    public static Lock updateLockSupport(Lock lock, Bundle extras) {
        boolean locked = extras.getBoolean("LOCK_IS_LOCKED");
        boolean closed = extras.getBoolean("DOOR_IS_CLOSED");
        boolean charging = extras.getBoolean("LOCK_IS_CHARGING");
        byte statusVal = extras.getByte("DEVICE_STATUS");
        byte unlockCodeRequired = extras.getByte("OWNER_UNLOCK_CODE_REQUIRED",
                (byte) PASSCODE_FIELD_EMPTY);
        byte provider = extras.getByte("PROVIDER_ID");
        int volume = extras.getInt("STR_DEVICE_CONFIG_LOCK_VOLUME");
        byte batteryPercent = extras.getByte("BATTERY_PERCENTAGE", (byte) 0xff);
        int battery = batteryPercent == -1 ? new BleUtils().
                getBatteryState(statusVal) :
                BleUtils.getBatteryStateFromPercents(batteryPercent);
        lock.setNeedPasscode(unlockCodeRequired);
        lock.setDoorClosed(closed);
        lock.setLocked(locked);
        lock.setBatteryState(battery);
        lock.setCharging(charging);
        lock.setLockVolume(volume);
        // TextUtils.equals tolerates a null firmware, which simply skips this block.
        if (TextUtils.equals(lock.getFirmware(), "NIZ_YALE")) {
            // Each value is read as a signed byte and widened, so a byte 0xff becomes -1 rather
            // than 255. An absent extra becomes 0.
            int wallReadStatus = extras.getByte("STR_WALL_READER_STATUS");
            int integrationStatus = extras.getByte("STR_INTEGRATION_UNIT_STATUS");
            int doorDirection = extras.getByte("STR_DOOR_DIRECTION");
            int lockType = extras.getByte("STR_LOCK_TYPE");
            boolean auto = extras.getBoolean("DEVICE_AUTO_LOCK");
            lock.setWallReader(wallReadStatus);
            lock.setDoorDirection(doorDirection);
            lock.setIntegrationUnit(integrationStatus);
            lock.setLockType(lockType);
            lock.setAuto(auto);
        }
        if (provider != 0) {
            lock.setProvider(Provider.getLocalProviderFromByte(provider, false));
        }
        return lock;
    }

    /**
     * Only the two known codes change the flag. Any other byte, such as PASSCODE_FIELD_EMPTY,
     * keeps the previous value, so an absent extra never resets a passcode requirement.
     */
    private void setNeedPasscode(byte unlockCodeRequired) {
        if (unlockCodeRequired == Lock.PASSCODE_NEEDED) {
            this.setNeedPasscode(true);
        }
        if (unlockCodeRequired == Lock.PASSCODE_NOT_NEEDED) {
            this.setNeedPasscode(false);
        }
    }

    public void setLockUsers(ArrayList<User> users) {
        this.lockUsers = users;
    }

    public ArrayList<User> getLockUsers() {
        return lockUsers;
    }

    public int getWallReader() {
        return wallReader;
    }

    public void setWallReader(int wallReader) {
        this.wallReader = wallReader;
    }

    public int getIntegrationUnit() {
        return integrationUnit;
    }

    public void setIntegrationUnit(int integrationUnit) {
        this.integrationUnit = integrationUnit;
    }

    public int getDoorDirection() {
        return doorDirection;
    }

    public void setDoorDirection(int doorDirection) {
        this.doorDirection = doorDirection;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public int getLockVolume() {
        return lockVolume;
    }

    public void setLockVolume(int lockVolume) {
        this.lockVolume = lockVolume;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Throws NullPointerException if name is null.
     */
    public String getNameTrim() {
        return name.trim();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getConnection() {
        return communication;
    }

    public void setConnection(int connection) {
        this.communication = connection;
    }

    public boolean isDoorClosed() {
        return doorClosed;
    }

    public void setDoorClosed(boolean doorClosed) {
        this.doorClosed = doorClosed;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setBatteryState(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public int getInitializeState() {
        return initializeState;
    }

    public void setInitializeState(int initialize) {
        this.initializeState = initialize;
    }

    public int getBleIndex() {
        return bleIndex;
    }

    public void setBleIndex(int bleIndex) {
        this.bleIndex = bleIndex;
    }

    public boolean isPasscodeNeeded() {
        return needPasscode;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the same field as getVersion, with no formatting.
     */
    public String getVersionForUI() {
        return version;
    }

    /**
     * getCommVersion/setCommVersion and getCommunicationVersion/setCommunicationVersion all read
     * and write the same commVersion field.
     */
    public String getCommVersion() {
        return commVersion;
    }

    public void setCommVersion(String version) {
        this.commVersion = version;
    }

    public String[] getSupportedCommVersion() {
        return supportedCommVersion;
    }

    public void setSupportedCommVersion(String[] supportedVersions) {
        supportedCommVersion = supportedVersions;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * True for CONNECTED, CONNECTING and COMMUNICATE. DISCONNECTING, DISCONNECTED and any unknown
     * value give false.
     */
    public boolean isNeedToDisconnect() {
        boolean disconnect = false;
        switch (communication) {
            case CONNECTION.CONNECTED:
            case CONNECTION.CONNECTING:
            case CONNECTION.COMMUNICATE:
                disconnect = true;
                break;
        }
        return disconnect;
    }

    /**
     * Puts the connection back to CONNECTION.DISCONNECTED and locked back to true, as in a new
     * instance. doorClosed becomes true here, although a new instance starts with false. All other
     * fields are kept.
     */
    public void resetSession() {
        this.communication = CONNECTION.DISCONNECTED;
        this.locked = true;
        this.doorClosed = true;
    }

    public UpdatePref getUpdate() {
        return updatePref;
    }

    /**
     * Replaces any earlier UpdatePref without deleting its file; only deleteUpdate removes the
     * file.
     */
    public void setUpdate(com.renbevex.client.Package pkg) {
        this.updatePref = new UpdatePref(pkg);
    }

    /**
     * backupVersion is cleared even when no update is pending. When one is, its file is deleted
     * and the preference is dropped whether or not the delete succeeded; only success is logged.
     */
    public void deleteUpdate() {
        backupVersion = null;
        if (updatePref != null) {
            boolean deleted = BLEHelper.deleteFile(updatePref.getPath());
            if (deleted) {
                Log.i("UpdateManager", "Update file deleted successfully");
            }
            this.updatePref = null;
        }
    }

    public boolean hasUpdate() {
        return updatePref != null;
    }

    public void setNeedPasscode(boolean needPasscode) {
        this.needPasscode = needPasscode;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public String getCommunicationVersion() {
        return commVersion;
    }

    public void setCommunicationVersion(String commVersion) {
        this.commVersion = commVersion;
    }

    public void setLockSn(String lockSN) {
        this.lockSn = lockSN;
    }

    public String getLockSn() {
        return lockSn;
    }

    /**
     * Never returns null. It returns the stored array itself, not a copy.
     */
    public byte[] getVersionStatus() {
        return versionStatus == null ? FAILED_TO_INSTALL : versionStatus;
    }

    public void setVersionStatus(byte[] versionStatus) {
        this.versionStatus = versionStatus;
    }

    /**
     * A null commVersion counts as not old. Otherwise it is a substring test against
     * OLD_COMM_VERSION: "1.28r6" gives true and "1.29r3" gives false.
     */
    public boolean isLockCommVersionOld() {
        return commVersion == null ? false :
                OLD_COMM_VERSION.contains(commVersion);
    }

    /**
     * commVersion must be non-null here, since String.contains(null) throws NullPointerException.
     */
    public boolean isNotSupportLockConfig() {
        return NOT_SUPPORT_LOCK_CONFIG.contains(commVersion);
    }

    /**
     * Returns false for every lock.
     */
    public boolean isNotSupportFotaAndLockConfig() {
        return false;
    }

    public void setBackupVersion(String backupVersion) {
        this.backupVersion = backupVersion;
    }

    /**
     * commVersion must be non-null, because contains would throw on null. The old-version branch
     * also calls version.equals, so version must be set whenever backupVersion is.
     */
    public boolean isLockUpdated() {
        boolean updated = false;
        if (OLD_COMM_VERSION.contains(commVersion)) { //Firmware version is old
            // On old firmware there is no status telegram, so success is inferred from the version
            // having changed. For example, backupVersion "A" with version "B" gives true.
            if (backupVersion != null && !version.equals(backupVersion)) {
                updated = true;
            }
        } else { //Firmware version supports update status
            // Only an exact SUCCESS_INSTALLATION match counts as updated. Any other or missing
            // status gives false.
            if (BLEHelper.compare(versionStatus, SUCCESS_INSTALLATION)) {
                //Got info telegram and the status indicates update success
                updated = true;
            } else if (BLEHelper.compare(versionStatus, FAILED_TO_INSTALL)) {
                //Got info telegram and the status indicates update failure
                updated = false;
            } else { //No info telegram
                updated = false;
            }
        }
        return updated;
    }

    @Override
    public String toString() {
        // supportedCommVersion is concatenated directly, so it prints the array reference, while
        // versionStatus is printed element by element. key and updatePref use their own toString.
        // latchEnabled, firmware and the component versions are not included.
        return "Lock{" +
                "communication=" + communication +
                ", locked=" + locked +
                ", mute=" + mute +
                ", doorClosed=" + doorClosed +
                ", charging=" + charging +
                ", needPasscode=" + needPasscode +
                ", found=" + found +
                ", auto=" + auto +
                ", bleIndex=" + bleIndex +
                ", battery=" + battery +
                ", lockVolume=" + lockVolume +
                ", supportedCommVersion='" + supportedCommVersion + '\'' +
                ", initializeState=" + initializeState +
                ", version='" + version + '\'' +
                ", provider='" + provider + '\'' +
                ", name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", model='" + model + '\'' +
                ", lockSn=" + lockSn +
                ", versionStatus=" + Arrays.toString(versionStatus) +
                ", commVersion='" + commVersion + '\'' +
                ", backupVersion='" + backupVersion + '\'' +
                ", key=" + key +
                ", updatePref=" + updatePref +
                ", wallReader=" + wallReader +
                ", integrationUnit=" + integrationUnit +
                ", doorDirection=" + doorDirection +
                ", lockType=" + lockType +
                '}';
    }

    /**
     * Compares comm versions number by number: negative, zero or positive as a is older than, the
     * same as or newer than b. "1.29r10" is newer than "1.29r5", and "1.29r3" than "1.28r6".
     */
    public static int compareVersions(String a, String b) {
        // Splits on runs of non-digits, so "1.29r3" becomes ["1","29","3"]. Null arguments throw
        // NullPointerException.
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < x.length && i < y.length; i++) {
            // Digit strings without leading zeros compare numerically: the longer one is larger,
            // and equal lengths compare character by character. For example, "10" against "5"
            // gives length 2 minus 1, which is 1.
            int res = x[i].length() != y[i].length() ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
            if (res != 0) {
                return res;
            }
        }
        // When all shared parts are equal, the one with more parts is newer. For example, "1.29"
        // against "1.29r3" gives 2 minus 3, which is -1.
        return x.length - y.length;
    }

    /**
     * A lock on MY_CURRENT_VERSION or older is accepted. A lock reporting a newer version, such
     * as "1.29r10", is accepted only if it lists MY_CURRENT_VERSION among its supported versions.
     */
    public boolean isCommunicationVersionSupported() {
        boolean result = false;
        // A null commVersion is never supported.
        if (commVersion != null) {
            // res >= 0 means the lock is on MY_CURRENT_VERSION or older. For example, "1.29r1"
            // gives "3" against "1", a positive result, so it is accepted.
            int res = compareVersions(MY_CURRENT_VERSION, commVersion);
            if (res >= 0) {
                result = true;
            } else if (supportedCommVersion != null) {
                for (String aSupportedVersion : supportedCommVersion) {
                    if (MY_CURRENT_VERSION.equals(aSupportedVersion)) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    public void setLatchEnabled(boolean enableLatch) {
        this.latchEnabled = enableLatch;
    }

    public boolean isLatchEnabled() {
        return latchEnabled;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setSnResponseArrived(boolean snResponseArrived) {
        this.snResponseArrived = snResponseArrived;
    }

    public boolean isSnResponseArrived() {
        return snResponseArrived;
    }

    public void setBleVersion(String bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setMcuVersion(String mcuVersion) {
        this.mcuVersion = mcuVersion;
    }

    public void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    public void setRadioVersion(String radioVersion) {
        this.radioVersion = radioVersion;
    }

    public String getBleVersion() {
        return bleVersion;
    }

    public String getMcuVersion() {
        return mcuVersion;
    }

    public String getBootloaderVersion() {
        return bootloaderVersion;
    }

    public String getRadioVersion() {
        return radioVersion;
    }

    /**
     * Values for the communication field. isNeedToDisconnect treats CONNECTED, CONNECTING and
     * COMMUNICATE as live links.
     */
    public static class CONNECTION {
        public static final int CONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int DISCONNECTING = 2;
        public static final int DISCONNECTED = 3;
        public static final int COMMUNICATE = 4;
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, since fields are read back by
        // position. Booleans go as bytes 1 or 0, and lockUsers is not written.
        dest.writeInt(communication);
        dest.writeByte(locked ? (byte) 1 : (byte) 0);
        dest.writeByte(mute ? (byte) 1 : (byte) 0);
        dest.writeByte(doorClosed ? (byte) 1 : (byte) 0);
        dest.writeByte(charging ? (byte) 1 : (byte) 0);
        dest.writeByte(needPasscode ? (byte) 1 : (byte) 0);
        dest.writeByte(found ? (byte) 1 : (byte) 0);
        dest.writeByte(auto ? (byte) 1 : (byte) 0);
        dest.writeInt(bleIndex);
        dest.writeInt(battery);
        dest.writeInt(lockVolume);
        dest.writeInt(wallReader);
        dest.writeInt(integrationUnit);
        dest.writeInt(doorDirection);
        dest.writeInt(lockType);
        dest.writeInt(initializeState);
        dest.writeString(provider);
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(id);
        dest.writeString(model);
        dest.writeString(firmware);
        dest.writeString(bleVersion);
        dest.writeString(mcuVersion);
        dest.writeString(bootloaderVersion);
        dest.writeString(lockSn);
        dest.writeByte(latchEnabled ? (byte) 1 : (byte) 0);
        dest.writeByteArray(versionStatus);
        dest.writeString(commVersion);
        dest.writeString(backupVersion);
        dest.writeStringArray(supportedCommVersion);
        dest.writeParcelable(key, 0);
        dest.writeParcelable(updatePref, 0);
        dest.writeByte(snResponseArrived ? (byte) 1 : (byte) 0);
        dest.writeString(radioVersion);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. Key and UpdatePref use their
     * own class loaders. A null versionStatus or supportedCommVersion written out reads back as
     * null.
     */
    protected Lock(Parcel in) {
        communication = in.readInt();
        locked = in.readByte() != 0;
        mute = in.readByte() != 0;
        doorClosed = in.readByte() != 0;
        charging = in.readByte() != 0;
        needPasscode = in.readByte() != 0;
        found = in.readByte() != 0;
        auto = in.readByte() != 0;
        bleIndex = in.readInt();
        battery = in.readInt();
        lockVolume = in.readInt();
        wallReader = in.readInt();
        integrationUnit = in.readInt();
        doorDirection = in.readInt();
        lockType = in.readInt();
        initializeState = in.readInt();
        provider = in.readString();
        name = in.readString();
        version = in.readString();
        id = in.readString();
        model = in.readString();
        firmware = in.readString();
        bleVersion = in.readString();
        mcuVersion = in.readString();
        bootloaderVersion = in.readString();
        lockSn = in.readString();
        latchEnabled = in.readByte() != 0;
        versionStatus = in.createByteArray();
        commVersion = in.readString();
        backupVersion = in.readString();
        supportedCommVersion = in.createStringArray();
        key = in.readParcelable(Key.class.getClassLoader());
        updatePref = in.readParcelable(UpdatePref.class.getClassLoader());
        snResponseArrived = in.readByte() != 0;
        radioVersion = in.readString();
    }

    /**
     * Required by Parcelable so a Lock can be read back from a Parcel, such as an Intent extra.
     */
    public static final Creator<Lock> CREATOR = new Creator<Lock>() {
        @Override
        public Lock createFromParcel(Parcel in) {
            return new Lock(in);
        }

        @Override
        public Lock[] newArray(int size) {
            return new Lock[size];
        }
    };

    /**
     * Copies status, identity and version fields. key and updatePref end up as the same object
     * references as in the source. commVersion, supportedCommVersion, firmware, backupVersion,
     * versionStatus and lockUsers stay null, latchEnabled stays true and snResponseArrived stays
     * false, so version checks on the copy see no comm version.
     */
    public Lock(Lock newLock) {
        communication = newLock.getConnection();
        locked = newLock.isLocked();
        mute = newLock.isMute();
        doorClosed = newLock.isDoorClosed();
        charging = newLock.isCharging();
        needPasscode = newLock.isPasscodeNeeded();
        found = newLock.isFound();
        auto = newLock.isAuto();
        bleIndex = newLock.getBleIndex();
        battery = newLock.getBattery();
        lockVolume = newLock.getLockVolume();
        initializeState = newLock.getInitializeState();
        version = newLock.getVersion();
        bleVersion = newLock.getBleVersion();
        mcuVersion = newLock.getMcuVersion();
        bootloaderVersion = newLock.getBootloaderVersion();
        radioVersion = newLock.getRadioVersion();
        provider = newLock.getProvider();
        name = newLock.getName();
        id = newLock.getId();
        model = newLock.getModel();
        key = newLock.getKey();
        updatePref = newLock.getUpdate();
        lockSn = newLock.getLockSn();
        wallReader = newLock.getWallReader();
        integrationUnit = newLock.getIntegrationUnit();
        doorDirection = newLock.getDoorDirection();
        lockType = newLock.getLockType();
    }
}

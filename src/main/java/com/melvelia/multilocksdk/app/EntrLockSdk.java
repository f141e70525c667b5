/*
 * Gives apps a single entry point for scanning, connecting to and managing BLE locks. It passes
 * most requests to the shared LockManager and turns LockManager's ILockManager events into calls
 * on registered IEntrLockCallbacks listeners. Requests pack byte fields such as admin code, app
 * id, role, names and random key into a Bundle for LockManager, and many first check the connected
 * key's role through getMyRole and post an Error instead. Each incoming event is stored in one
 * shared CallbacksRunnable and posted to a main-looper Handler, while the notifyOn* methods loop
 * over the listener set under its monitor. Several multi-step flows keep state in fields between a
 * request and its reply, and init must run first because it stores the Context the Bluetooth,
 * permission and network checks read.
 */
package com.melvelia.multilocksdk.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvelia.multilocksdk.bluetooth.BLECommandController;
import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.helpers.KeepAlive;
import com.melvelia.multilocksdk.helpers.Provider;
import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.helpers.StringUtils;
import com.melvelia.multilocksdk.interfaces.CallbacksRunnable;
import com.melvelia.multilocksdk.interfaces.IDataHandler;
import com.melvelia.multilocksdk.interfaces.ILockManager;
import com.melvelia.multilocksdk.managers.LockManager;
import com.melvelia.multilocksdk.network.OnlineManager;
import com.melvelia.multilocksdk.network.PostBranding;
import com.melvelia.multilocksdk.objects.ControlUnitType;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Key;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.OnlineUser;
import com.melvelia.multilocksdk.objects.PasswordPolicy;
import com.melvelia.multilocksdk.objects.User;
import com.melvelia.multilocksdk.objects.UserNiz;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Singleton facade that also implements ILockManager, so LockManager can report results back to it
 * once init has registered it as listener.
 */
public class EntrLockSdk implements ILockManager {

    public static final String TAG = EntrLockSdk.class.getSimpleName();
    /**
     * Static, so every EntrLockSdk call and both delayed install runnables talk to the same
     * LockManager instance, obtained when this class loads.
     */
    private static LockManager mLockManager = LockManager.getInstance();

    /**
     * Listeners registered by the app. The set keeps one copy of each listener, and each notify
     * method iterates it while synchronized on it.
     */
    private final CopyOnWriteArraySet<IEntrLockCallbacks> mListener = new CopyOnWriteArraySet<>();
    /**
     * Set to true by connectLock when it starts a connection and back to false in
     * onLockConnection. It is public and static, so any code can read or change it.
     */
    public static boolean isConnecting = false;
    /**
     * Extras of the last onGetNewKey reply whose key role was ADMIN. setAdminCode adds the admin
     * code to this bundle and sends it back, and refuses while it is null.
     */
    private Bundle mGetKeyResponse;
    /**
     * Name passed to getNewKey and used by onGetNewKey for the new key. While it is null, the key
     * is named after the connected lock with " - key" appended.
     */
    private String mKeyName;
    /**
     * Pending unit type set by addControlUnit and addRemoteControl, and read by onLockConnection
     * and onGetUsers.
     */
    private ControlUnitType mControlUnitType;
    /**
     * Key name of the pending unit: the enum name for addControlUnit, or the caller's name for
     * addRemoteControl.
     */
    private String mControlUnitName;
    /**
     * Admin code from the last addControlUnit. Together with a pending unit type, it makes
     * onLockConnection request the user list.
     */
    private String mPassword;
    /**
     * Lock name as passed to setOwner, stored before any old-protocol truncation. onSetOwner
     * applies it to the lock and derives the key name from it.
     */
    private String mLockName;
    /**
     * User from the last permitted enableDisableUser call. The enable and disable notifications
     * update its disabled flag.
     */
    private User mEnableDisableUser;

    /************************************************************************************************
     * SDK initialization and preparation
     ***********************************************************************************************/

    private static Context mContext;
    /**
     * Returns the Context stored by init, or null until init has run.
     */
    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Posted by installFota so the connection is dropped 3000 ms after installFota is called.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            mLockManager.disconnectLock(false);
        }
    };

    /**
     * Posted by installFota to start a normal, non-factory-reset scan with scan time 2000, 5000 ms
     * after installFota is called.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            mLockManager.scanForLocks(2000, false);
        }
    };

    /**
     * Bound to the main looper, so every event posted here and both install runnables run on the
     * main thread, whatever thread posted them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns 32 fresh bytes from the shared SecureRandom on each call. Callers pass them through
     * SecUtils.manipulateRandom before putting them in a RANDOM_KEY field.
     */
    private static byte[] newRandomNum() {
        byte[] randomNum = new byte[32];
        RANDOM.nextBytes(randomNum);
        return randomNum;
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once even with concurrent callers.
     */
    private static class LazyHolder {
        private static final EntrLockSdk INSTANCE = new EntrLockSdk();
    }

    public static EntrLockSdk getInstance() {
        return LazyHolder.INSTANCE;
    }

    private EntrLockSdk() {
    }

    /**
     * Must run before any method that uses the Context. Calling it again replaces the Context and
     * registers this object as listener again, but LockManager is initialized only while it has no
     * BLE helper.
     */
    public void init(Context context) {
        mContext = context;
        if (mLockManager.getBle() == null) {
            mLockManager.initialize();
        }
        mLockManager.setListener(this);
    }

    /**
     * Reads the adapter on each call, so the answer follows the current system state. Returns
     * false when the device has no adapter.
     */
    public boolean isBluetoothOn() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Returns the role of the user on the connected lock's key, or -1 when no lock is connected or
     * the lock has no key; only the no-lock case also posts SDK error 5. Callers compare the
     * result with a role or test for a positive value, and -1 fails the positive tests.
     */
    private int getMyRole() {
        Lock lock = getConnectedLock();
        if (lock == null) {
            onError(new Error(Error.ErrorDomain.SDK, 5, "Lock was disconnected"));
        } else if (lock.getKey() != null) {
            return lock.getKey().getUser().getUserRole();
        }
        return -1;
    }

    /************************************************************************************************
     * Bluetooth and location support
     ***********************************************************************************************/
    public void checkBluetoothAvailability() {
        // Runs a chain of checks, each reporting one result to every listener: BLE feature, then
        // adapter state, then coarse location, then phone state. The chain stops at the first
        // false result. For example, with Bluetooth switched off, listeners get
        // onBluetoothSupported(true) and onBluetoothPermissions(false) and nothing more.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            updateBluetoothSupport(true);
            checkBluetoothPermissions();
        } else {
            updateBluetoothSupport(false);
        }
    }

    private void updateBluetoothSupport(boolean state) {
        synchronized (mListener) {
            // Listeners are called while holding mListener. A callback may add or remove listeners
            // on the same thread because the lock is reentrant; the loop goes on over the set as
            // it stood when the loop began.
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onBluetoothSupported(state);
            }
        }
    }

    private void checkBluetoothPermissions() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();

        // A device without an adapter reports the same result as an adapter that is switched off.
        if (adapter == null || !adapter.isEnabled()) {
            updateBluetoothState(false);
        } else {
            updateBluetoothState(true);
            checkLocationPermissions();
        }
    }

    private void updateBluetoothState(boolean state) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onBluetoothPermissions(state);
            }
        }
    }

    public void checkLocationPermissions() {
        // Below API 23 the condition is false, so those devices report false here and the
        // phone-state check is not reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            updateLocationState(true);
            checkPhoneStatePermissions();
        } else {
            updateLocationState(false);
        }
    }

    private void updateLocationState(boolean state) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onLocationPermissions(state);
            }
        }
    }

    /**
     * Only reports the permission state and requests nothing. It uses the same API 23 condition as
     * the location check.
     */
    public void checkPhoneStatePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            updatePhoneStateState(true);
        } else {
            updatePhoneStateState(false);
        }
    }

    private void updatePhoneStateState(boolean state) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onPhoneStatePermissions(state);
            }
        }
    }

    /**
     * A standalone check that the Bluetooth chain never reaches. Its result goes only to
     * onCameraPermissions.
     */
    public void checkCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            updateCameraState(true);
        } else {
            updateCameraState(false);
        }
    }

     private void updateCameraState(boolean state) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onCameraPermissions(state);
            }
        }
    }

    /************************************************************************************************
     * Lock managing
     ***********************************************************************************************/
    public void addListener(IEntrLockCallbacks listener) {
        // Adding a listener that is already registered has no effect, because the set keeps one
        // copy.
        synchronized (mListener) {
            mListener.add(listener);
        }
    }

    public void removeListener(IEntrLockCallbacks listener) {
        synchronized (mListener) {
            mListener.remove(listener);
        }
    }

    /**
     * Uses scan time 2000 with factory-reset mode off. The overloads below only change these two
     * values.
     */
    public void scanForLocks() {
        mLockManager.scanForLocks(2000, false);
    }

    public void scanForLocks(boolean factoryReset) {
        mLockManager.scanForLocks(2000, factoryReset);
    }

    /**
     * The argument order differs here: LockManager takes the scan time first, then the
     * factory-reset flag.
     */
    public void scanForLocks(boolean factoryReset, int scanTime) {
        mLockManager.scanForLocks(scanTime, factoryReset);
    }

    public boolean isScanning() {
        return mLockManager.isScanning();
    }

    public ArrayList<Lock> getUninitializedLocks() {
        return mLockManager.getLocksUninitialized();
    }

    public ArrayList<Lock> getInitializedLocks(){
        return mLockManager.getInitializedLocks();
    }

    public ArrayList<Lock> getPendingLocks() {
        return mLockManager.getLocksPending();
    }

    public ArrayList<Lock> getPairedLocks() {
        return mLockManager.getLocksPaired();
    }

    public ArrayList<Lock> getOwnerLocks() {
        return mLockManager.getOwnerLocks();
    }

    public ArrayList<Lock> getFoundLocks() {
        return mLockManager.getLocksFound();
    }

    public ArrayList<Lock> getWorkingList() {
        return mLockManager.getWorkingList();
    }

    public ArrayList<Lock> getSavedLocksList() {
        // The cast succeeds only when LockManager's result is actually an ArrayList.
        return (ArrayList<Lock>) mLockManager.getLocksFromPersistent();
    }

    public Lock getCurrentLockFromWorkingList() {
        return mLockManager.getCurrentLockFromWorkingList();
    }

    public Lock getLockFromWorkingList(int position){
        return mLockManager.getLockFromWorkingList(position);
    }

    public int getWorkingListIndex() {
        return mLockManager.getWorkingListIndex();
    }

    public void setWorkingList(ArrayList<Lock> workingList) {
        mLockManager.setWorkingList(workingList);
    }

    public void setWorkingListIndex(int value) {
        mLockManager.setWorkingListIndex(value);
    }

    public void updateSavedLock(Lock lock) {
        mLockManager.updateSavedLock(lock);
    }

    /**
     * Locks are compared by reference. If the same object is already connected and its connection
     * is not DISCONNECTED, nothing is done and isConnecting is left as it was.
     */
    public void connectLock(Lock lock) {
        // A new connection starts only in three cases: no lock is connected, a different object is
        // connected, or the same object is disconnected. isConnecting is reset later by
        // onLockConnection.
        Lock cLock = mLockManager.getConnectedLock();
        if (cLock == null) {
            isConnecting = true;
            mLockManager.connectLock(lock);
        } else if (cLock != lock) {
            isConnecting = true;
            // When another lock is connected, LockManager receives both the connected lock and the
            // requested one.
            mLockManager.smartConnect(cLock, lock);
        } else if (cLock.getConnection() == Lock.CONNECTION.DISCONNECTED) {
            isConnecting = true;
            mLockManager.connectLock(lock);
        }
    }

    public void connectToLastConnectedLock() {
        mLockManager.connectToLastConnectedLock();
    }

    public boolean isLockConnected() {
        return mLockManager.isLockConnected();
    }

    public void disconnectLock() {
        mLockManager.disconnectLock(false);
    }

    public void closeBleActiveConnections() {
        mLockManager.closeBleActiveConnections();
    }

    /**
     * The admin code travels as the string's bytes in the platform default charset, under the same
     * ADMIN_CODE key the other admin requests use.
     */
    public void recoverLock(String admin) {
        Bundle data = new Bundle();
        data.putByteArray("ADMIN_CODE", admin.getBytes());
        mLockManager.recoverLock(data);
    }

    /************************************************************************************************
     * Connected lock data
     ***********************************************************************************************/
    public Lock getConnectedLock() {
        return mLockManager.getConnectedLock();
    }

    public int getConnectedLockIndex(){
        return mLockManager.getConnectedLockIndex();
    }

    public void setLastConnectedLockName(String name) {
        mLockManager.setLastConnectedLockName(name);
    }

    public String getLastConnectedLockName() {
        return mLockManager.getLastConnectedLockName();
    }

    /************************************************************************************************
     * Lock control
     ***********************************************************************************************/
    public void lock() {
        // lock passes the connected lock explicitly, while unlock lets LockManager choose its own
        // target. With no lock connected, null is passed here.
        mLockManager.secureLock(getConnectedLock());
    }

    public void unlock() {
        mLockManager.unlock();
    }

    public void getUsers(String adminCode) {
        // Any positive role may read the user list. Otherwise SDK error 4 is posted with the name
        // of command 26, and nothing is sent.
        if (getMyRole() > 0) {
            mLockManager.getUsers(adminCode);
        } else {
            onError(new Error(Error.ErrorDomain.SDK, 4, BLECommandController.getCommandName(26)));
        }
    }

    public void createNewKey(String keyName, int role, String adminCode, String keyStateValue, int expiring) {
        // Builds the add-key request from the caller's values: admin code, key name converted by
        // BLEHelper.returnByteArray with length 16, keyStateValue as USER_PIN, expiration, role
        // and this app's id. No role check is made here.
        Bundle data = new Bundle();
        data.putByteArray("ADMIN_CODE", adminCode.getBytes());
        data.putByteArray("USER_ID", BLEHelper.returnByteArray(keyName, 16));
        data.putByteArray("USER_PIN", keyStateValue.getBytes());
        // Both ints are narrowed to one byte, keeping the low 8 bits. Role -1 from an unknown
        // control unit becomes 0xFF, and an expiration of 300 becomes 44.
        data.putByte("GET_KEY_EXPIRATION", (byte) expiring);
        data.putByte("USER_ROLE", (byte) role);
        byte[] appId = mLockManager.getAppId();
        data.putByteArray("APP_ID", appId);

        mLockManager.addNewKey(data);
    }

    /**
     * Requests a key for this phone using the code the user received. mKeyName is stored first so
     * onGetNewKey can name the resulting key.
     */
    public void getNewKey(String keyCode, String name) {
        mKeyName = name;
        byte[] randomNum = newRandomNum();
        Bundle data = new Bundle();
        data.putByteArray("USER_PIN", keyCode.getBytes());
        byte[] appId = mLockManager.getAppId();
        data.putByteArray("APP_ID", appId);
        // The role sent is fixed at 6. onGetNewKey reads the role back from the lock after
        // updating it with the reply.
        data.putByte("USER_ROLE", (byte) 6);
        data.putByteArray("KEY_NAME", BLEHelper.returnByteArray(name, 16));
        // Each request gets new random bytes, transformed by SecUtils.manipulateRandom before
        // sending.
        data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(randomNum));
        mLockManager.getNewKey(data);
    }

    public boolean setAdminCode(String adminCode) {
        // Second step of receiving an admin key, allowed only when the connected key's role is
        // ADMIN and onGetNewKey has stored its reply. Returns true only after LockManager accepts
        // the code and the lock is marked paired, saved and re-sorted. A code LockManager rejects
        // returns false without posting an error; a wrong role posts SDK error 4 with command 36's
        // name.
        if (getMyRole() == User.ADMIN && mGetKeyResponse != null) {
            mGetKeyResponse.putByteArray("ADMIN_CODE", adminCode.getBytes());
            if (mLockManager.setAdminCode(mGetKeyResponse)) {
                getConnectedLock().setInitializeState(Lock.LOCK_STATE_PAIRED);
                mLockManager.addAndSaveLock(getConnectedLock());
                mLockManager.getSortedList();
                return true;
            }
        } else {
            onError(new Error(Error.ErrorDomain.SDK, 4, BLECommandController.getCommandName(36)));
        }
        return false;
    }

    public void saveLocksAtPersistent() {
        mLockManager.saveLocksAtPersistent();
    }

    public void sortLocksList() {
        mLockManager.getSortedList();
    }

    public OnlineUser getAppUser() {
        return mLockManager.getUser();
    }

    /**
     * Claims a lock for this user. The OnlineUser is saved locally first, the name is encoded to
     * suit the lock's protocol, and the request carries factoryAdminCode as the previous code with
     * the caller's code as the new one. onSetOwner later finishes the flow using mLockName.
     */
    public void setOwner(String fName, String lName, String phone, String adminCode, String lockName, byte provider) {
        mLockName = lockName;
        byte[] factoryAdminCode = "000000".getBytes();
        byte[] randomNum = newRandomNum();
        byte[] userId;
        OnlineUser user = new OnlineUser(User.OWNER, fName, lName, lName, phone);
        mLockManager.saveUser(user);

        byte[] lockNameBytes;
        if (!getConnectedLock().isLockCommVersionOld()) {
            lockNameBytes = StringUtils.buildLockName(lockName);
        } else {
            // old protocol locks accept at most 8 name bytes
            lockName = StringUtils.cutToBytes(lockName, 8);
            lockNameBytes = BLEHelper.convertLockNameToByte(lockName);
        }

        Bundle data = new Bundle();
        data.putByteArray("PREV_ADMIN_CODE", factoryAdminCode);
        data.putByteArray("ADMIN_CODE", adminCode.getBytes());
        byte[] appId = mLockManager.getAppId();
        data.putByteArray("APP_ID", appId);
        data.putByte ("PROVIDER_ID", provider);
        data.putByte("MODE", (byte) 0);
        data.putByteArray("LOCK_NAME", lockNameBytes);
        data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(randomNum));
        // The user id sent to the lock is derived from the last name, not the first name.
        userId = BLEHelper.convertUserNameToByte(lName);
        data.putByteArray("USER_ID", userId);
        mLockManager.setOwner(data);
    }

    public void enableDisableUser(User user, String adminCode, boolean isEnable) {
        // The name bytes are built before any permission check, so the user must be non-null even
        // for a request that will be refused.
        byte[] name = BLEHelper.convertUserNameToByte(user.getUserName());
        // Owners may change any non-owner, and admins may change only USER-role entries. Anyone
        // else gets SDK error 4 with the name of command 32 for enable or 29 for disable.
        if (
            (getMyRole() == User.OWNER && user.getUserRole() != User.OWNER) ||
            (getMyRole() == User.ADMIN && user.getUserRole() == User.USER)) {
            Bundle data = new Bundle();
            data.putByteArray("USER_ID", name);
            data.putByteArray("ADMIN_CODE", adminCode.getBytes());
            data.putByte("USER_ROLE", (byte) user.getUserRole());
            // Kept for the enable or disable notification. A refused request leaves the previously
            // stored user in place.
            mEnableDisableUser = user;
            mLockManager.enableUser(data, isEnable);
        } else {
            onError(new Error(Error.ErrorDomain.SDK, 4, BLECommandController.getCommandName(isEnable ? 32 : 29)));
        }
    }

    public void deleteUser(User user, String adminCode) {
        // Same request layout as enableDisableUser, but isAuthorized decides, and a refusal posts
        // SDK error 3 with command 28's name.
        byte[] name = BLEHelper.convertUserNameToByte(user.getUserName());

        if (isAuthorized(user)) {
            Bundle data = new Bundle();
            data.putByteArray("USER_ID", name);
            data.putByteArray("ADMIN_CODE", adminCode.getBytes());
            data.putByte("USER_ROLE", (byte) user.getUserRole());
            mLockManager.deleteUser(data);
        } else {
            onError(new Error(Error.ErrorDomain.SDK, 3, BLECommandController.getCommandName(28)));
        }
    }

    private boolean isAuthorized(User user) {
        // On locks whose firmware string equals the NIZ value, the owner may remove any user,
        // another owner included. Other locks keep the owner from removing an owner. On both
        // kinds, admins may remove only USER-role entries.
        if (getConnectedLock() != null && TextUtils.equals(getConnectedLock().getFirmware(), "NIZ_YALE")) {
            return getMyRole() == User.OWNER || (getMyRole() == User.ADMIN && user.getUserRole() == User.USER);
        } else {
            return (getMyRole() == User.OWNER && user.getUserRole() != User.OWNER) ||
                    (getMyRole() == User.ADMIN && user.getUserRole() == User.USER);
        }

    }

    public void getLockSn() {
        mLockManager.getLockSN();
    }


    /************************************************************************************************
     * Lock settings
     ***********************************************************************************************/
    public void getDeviceConfig() {
        // Any positive role may read the configuration. Others get SDK error 3 with command 30's
        // name.
        if (getMyRole() > 0) {
            mLockManager.getDeviceConfig();
        } else {
            onError(new Error(Error.ErrorDomain.SDK, 3, BLECommandController.getCommandName(30)));
        }
    }

    public void updateLockSettings(String code) {
        // Builds a configuration request from the connected Lock's current fields. Only the owner
        // may send it; others get SDK error 3 with command 47's name.
        if (getMyRole() == User.OWNER) {
            byte lockBitInConfigupdate = (byte)0x00;
            // All four activation bytes are 0x00 for locks flagged as not supporting lock config,
            // and 0xFF otherwise.
            byte[] activationState = new byte[4];
            if (getConnectedLock().isNotSupportLockConfig()) {
                Arrays.fill(activationState, (byte) 0x00);
            } else {
                Arrays.fill(activationState, (byte) 0xFF);
            }

            // the auto-mode bit is inverted on NIZ locks
            if (getConnectedLock().isAuto()) {
                if (TextUtils.equals(getConnectedLock().getFirmware(), "NIZ_YALE")) {//Niz lock
                    lockBitInConfigupdate = (byte)0x00;
                } else {
                    lockBitInConfigupdate |=  (byte)0x02;
                }
            } else {
                if (TextUtils.equals(getConnectedLock().getFirmware(), "NIZ_YALE")) {//Niz lock
                    lockBitInConfigupdate |=  (byte)0x02;
                } else {
                    lockBitInConfigupdate = (byte)0x00;
                }

            }
            // The lock volume is ORed into the same byte. Example with volume 0x01: a non-NIZ lock
            // in auto mode gives 0x02 | 0x01 = 0x03, and a NIZ lock in auto mode gives 0x01.
            lockBitInConfigupdate |= getConnectedLock().getLockVolume();

            // The same code fills both positions that changeLockPassword fills with the old and
            // new code, so the code is sent unchanged.
            Bundle data = BLECommandController.setDeviceConfig(mLockManager.getConnectedLock(), mLockManager.getAppId(), code, code, lockBitInConfigupdate, activationState, getConnectedLock().getName());
            mLockManager.setDeviceConfig(data);

        } else {
            onError(new Error(Error.ErrorDomain.SDK, 3, BLECommandController.getCommandName(47)));
        }
    }

    public void changeLockPassword(String oldCode, String newCode) {
        // Unlike updateLockSettings, any positive role may use this, and the refusal is SDK error
        // 4 with command 47's name.
        if (getMyRole() <= 0) {
            onError(new Error(Error.ErrorDomain.SDK, 4, BLECommandController.getCommandName(47)));
        } else {
            byte lockBitInConfigupdate = 0x00;
            byte[] activationState = new byte[4];
            if (getConnectedLock().isNotSupportLockConfig()) {
                Arrays.fill(activationState, (byte) 0x00);
            } else {
                Arrays.fill(activationState, (byte) 0xFF);
            }
            // Bit 0x02 follows isAuto and bit 0x04 follows isMute, with no firmware inversion and
            // no volume. Example: auto and mute give 0x06, neither gives 0x00.
            if (mLockManager.getConnectedLock().isAuto()) {
                lockBitInConfigupdate = 0x02;
            }
            if (mLockManager.getConnectedLock().isMute()) {
                lockBitInConfigupdate |= 0x04;
            } else {
                lockBitInConfigupdate &= 0xFB;
            }

            Bundle data = BLECommandController.setDeviceConfig(mLockManager.getConnectedLock(), mLockManager.getAppId(), oldCode, newCode, lockBitInConfigupdate, activationState, getConnectedLock().getName());
            mLockManager.setDeviceConfig(data);
        }
    }

    /************************************************************************************************
     * Lock validations
     ***********************************************************************************************/
    public boolean isNameValid(String name) {
        // An empty name fails before BLEHelper.isLockNameLegal is consulted, and a null name
        // throws.
        return name.length() > 0 && BLEHelper.isLockNameLegal(name);
    }

    public boolean isLockNameExist(String name) {
        return mLockManager.hasKeyForLock(name);
    }

    public boolean isPasswordMatchPolicy(String programingCode) {
        if (PasswordPolicy.isMatchPolicy(programingCode, 6)) {
            return true;
        }
        return false;
    }

    /************************************************************************************************
     * Web server
     ***********************************************************************************************/
    public void registerOnlineUser() {
        // Uploads the saved app user with the connected lock's serial, or with the fixed literal
        // serial when no lock is connected. A reply containing "error" in any letter case gives
        // each listener SERVER error 1 with the reply text. This result is not posted through the
        // main-thread handler, so listeners run on whatever thread OnlineManager calls back on.
        new OnlineManager(getAppContext(),new IDataHandler() {
            @Override
            public void onResult(String result) {
                synchronized (mListener) {
                    for (IEntrLockCallbacks callbacks : mListener) {
                        if (!result.toLowerCase().contains("error")) {
                            callbacks.onOnlineUserSaved();
                        } else {
                            callbacks.onError(new Error(Error.ErrorDomain.SERVER, 1, result));
                        }
                    }
                }
            }
        }).registerUser(getAppUser(), getConnectedLock() == null ? "0123456789" : getConnectedLock().getLockSn());
    }

    /*
    * This method sends lock serial number as parameter
    * and the brand that was created for this serial number is returned.
    * */
    public void getBrand(final String serial) {
        // Asks the server for the brand tied to a lock serial. An empty serial sends nothing and
        // produces no callback, and a null serial throws.
        BLEHelper.LogInfo("QA","GET BRAND");
        if (!serial.isEmpty()) {
            new OnlineManager(getAppContext(), new IDataHandler() {
                @Override
                public void onResult(String result) {
                    BLEHelper.LogInfo("QA","ON GET BRAND RESULT" + result);
                    // Unlike registerOnlineUser, this reply is routed through the shared runnable
                    // and the main-thread handler.
                    mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_GET_BRAND, result);
                    mHandler.post(mRunnable);
                }
            }).getBrand(serial);
        }
    }

    public void notifyOnGetBrand(String result) {
        // For each listener, a reply without "error" is parsed by PostBranding.ParseJson, mapped
        // to a provider byte, stored on the connected lock and reported with its local provider
        // value. A reply containing "error" posts SERVER error 0 and reports a default provider
        // chosen from the firmware instead. The connected lock must be non-null, and with no
        // listeners its provider is not updated.
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                if (!result.toLowerCase().contains("error")) {
                    byte provider = Provider.getProvider(PostBranding.ParseJson(result));
                    getConnectedLock().setProvider(Provider.getLocalProviderFromByte(provider, false));
                    callbacks.onGetBrand(provider, Provider.getLocalProviderFromByte(provider, true));
                } else {
                    callbacks.onError(new Error(Error.ErrorDomain.SERVER, 0, result));
                    // fall back to a default provider depending on the firmware
                    byte defaultProvider = Provider.ASSA_ABLOY_BYTE;
                    // NIZ firmware falls back to a different default provider byte than every
                    // other firmware.
                    if (getConnectedLock().getFirmware().equals("NIZ_YALE")) {
                        defaultProvider = Provider.YALE_BYTE;
                    }
                    getConnectedLock().setProvider(Provider.getLocalProviderFromByte(defaultProvider, false));
                    callbacks.onGetBrand(defaultProvider, Provider.getLocalProviderFromByte(defaultProvider, true));
                }
            }
        }
    }

    /************************************************************************************************
     * Utils
     ***********************************************************************************************/
    private boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected. init must
        // already have stored the Context.
        ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /************************************************************************************************
     * Lock callbacks
     ***********************************************************************************************/
    private CallbacksRunnable mRunnable = new CallbacksRunnable();

    @Override
    public void onStartScan() {
        // All events share one CallbacksRunnable instance, which queues them and delivers them in
        // order.
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_START_SCAN, null);
        mHandler.post(mRunnable);
    }

    /**
     * Each notify method has this shape: hold the set's monitor, then call the matching listener
     * method on every registered listener in insertion order.
     */
    public void notifyOnStartScan() {
        synchronized (mListener) {
            for (IEntrLockCallbacks iEntrLockCallbacks : mListener) {
                iEntrLockCallbacks.onStartScan();
            }
        }
    }

    @Override
    public void onStopScan(ArrayList<Lock> locks) {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_STOP_SCAN, locks);
        mHandler.post(mRunnable);
    }

    public void notifyOnStopScan(ArrayList<Lock> locks) {
        synchronized (mListener) {
            for (IEntrLockCallbacks iEntrLockCallbacks : mListener) {
                iEntrLockCallbacks.onStopScan(locks);
            }
        }
    }

    @Override
    public void onTryToConnect() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_TRY_TO_CONNECT, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnTryToConnect() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onTryToConnect();
            }
        }
    }

    @Override
    public void onLastConnectedDeviceFound(int index) {
        // The index is forwarded to listeners unchanged.
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LAST_CONNECTED_DEVICE_FOUND, index);
        mHandler.post(mRunnable);
    }

    public void notifyOnLastConnectedDeviceFound(int index) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onLastConnectedDeviceFound(index);
            }
        }
    }

    @Override
    public void onConnectAttemptFailed() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_CONNECT_ATTEMPT_FAILED, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnConnectAttemptFailed() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onConnectAttemptFailed();
            }
        }
    }

    @Override
    public void onLockConnection(boolean connect) {
        // A pending control unit with a stored admin code sends a user-list request straight to
        // LockManager, skipping getUsers' role check, so onGetUsers can confirm the unit. This
        // happens whether connect is true or false.
        if (mControlUnitType != null && mPassword != null) {
            mLockManager.getUsers(mPassword);
        }
        isConnecting = false;
        // Needs a connected lock even when connect is false. The trimmed name is stored as the
        // last connected lock name.
        setLastConnectedLockName(getConnectedLock().getNameTrim());
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LOCK_CONNECTION, connect);
        mHandler.post(mRunnable);
    }

    public void notifyOnLockConnection(boolean connect) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onLockConnection(connect);
            }
        }
    }

    @Override
    public void onBluetoothGattConnected() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_BLUETOOTH_GATT_CONNECTED, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnBluetoothGattConnected() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onBluetoothGattConnected();
            }
        }
    }

    @Override
    public void onDoKdf() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_DO_KDF, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnDoKdf() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onDoKdf();
            }
        }
    }

    @Override
    public void onReadyToCommunicate() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_READY_TO_COMMUNICATE, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnReadyToCommunicate() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onReadyToCommunicate();
            }
        }
    }

    @Override
    public void onLockDisconnected(boolean unexpected) {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LOCK_DISCONNECTED, unexpected);
        mHandler.post(mRunnable);
    }

    public void notifyOnLockDisconnected(boolean unexpected) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onLockDisconnected(unexpected);
            }
        }
    }

    @Override
    public void onLockRecover(Bundle data) {
        // Merges the recovery reply into the connected lock, then saves, re-sorts and records the
        // untrimmed name as last connected, all before listeners hear of it.
        mLockManager.addAndSaveLock(Lock.updateLockFromBundle(getConnectedLock(), data, getAppContext()));
        mLockManager.getSortedList();
        mLockManager.setLastConnectedLockName(getConnectedLock().getName());
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LOCK_RECOVER, data);
        mHandler.post(mRunnable);
    }

    public void notifyOnLockRecover(Bundle data) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onLockRecover(data);
            }
        }
    }

    @Override
    public void onError(Error error) {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_ERROR, error);
        mHandler.post(mRunnable);
    }

    public void notifyOnError(Error error) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onError(error);
            }
        }
    }

    @Override
    public void onLockUnlock() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LOCK_UNLOCK, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnLockUnlock() {
        synchronized (mListener) {
            // Logs a warning-level line on every delivery, even when no listeners are registered.
            BLEHelper.LogWarning("QA", "onLockUnlock callback triggered.");
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onLockUnlock();
            }
        }
    }

    @Override
    public void onGetUsers(ArrayList<User> users) {
        // While mControlUnitType is set, a user list is reported only as a control-unit result and
        // never as ON_GET_USERS; it is cleared once that result is reported. Names are compared
        // after trimming, against the name the unit's key was given.
        if (mControlUnitType != null) {
            // Example: a returned user named "WallReader  " matches a pending WallReader unit once
            // its trailing spaces are trimmed.
            boolean isCuAddedSuccessfully = false;
            for (User addedCu : users) {
                if (addedCu.getUserName().trim().equals(mControlUnitName)) {
                    isCuAddedSuccessfully = true;
                    break;
                }
            }
            // Cleared before posting, so any later user list arrives as a normal ON_GET_USERS
            // event.
            mControlUnitType = null;

            if (isCuAddedSuccessfully) {
                mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_CONTROL_UNIT_ADDED, true);
                mHandler.post(mRunnable);
            } else {
                mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_CONTROL_UNIT_ADDED, false);
                mHandler.post(mRunnable);
            }
        } else {
            mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_GET_USERS, users);
            mHandler.post(mRunnable);
        }
    }

    public void notifyOnGetUsers(ArrayList<User> users) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onGetUsers(users);
            }
        }
    }

    public void notifyOnControlUnitAdded(boolean isCUAdded) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onControlUnitAdded(isCUAdded);
            }
        }
    }

    @Override
    public void onCreateNewKey() {
        // The names differ along this path: this posts ON_ADD_USER, and notifyOnCreateNewKey calls
        // onAddUser on listeners.
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_ADD_USER, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnCreateNewKey() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onAddUser();
            }
        }
    }

    @Override
    public void onSetOwner(Bundle result) {
        // Completes setOwner. The reply's LEKEY bytes become a key named mLockName plus " - key",
        // owned by the saved app user. The lock then takes mLockName, the key and the paired state
        // before it is saved, sorted and recorded as last connected.
        String lockName = mLockName + " - key";
        byte[] lekey = result.getByteArray("LEKEY");
        // The provider is read before setName and setKey and written back after them, so the saved
        // lock keeps the provider it had before those setters ran.
        String lockProvider = getConnectedLock().getProvider();
        Key key = new Key(lockName, lekey, mLockManager.getUser());
        getConnectedLock().setName(mLockName);
        getConnectedLock().setKey(key);
        getConnectedLock().setProvider(lockProvider);
        getConnectedLock().setInitializeState(Lock.LOCK_STATE_PAIRED);
        mLockManager.setLastConnectedLockName(mLockName);
        mLockManager.addAndSaveLock(getConnectedLock());
        mLockManager.getSortedList();
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_SET_OWNER, result);
        mHandler.post(mRunnable);
    }

    public void notifyOnSetOwner(Bundle result) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onSetOwner(result);
            }
        }
    }

    @Override
    public void onGetNewKey(Intent data) {
        // The key name is mKeyName when getNewKey set it; otherwise it is the lock name with " -
        // key" appended.
        Lock lock = Lock.updateLockFromGetKey(getConnectedLock(), mKeyName == null ? getConnectedLock().getName() + " - key" : mKeyName, data);
        // role 1 keys still need an admin code before the lock is saved
        if (lock.getKey().getUser().getUserRole() == User.ADMIN) {
            // The extras are stored so setAdminCode can send them back with the code.
            mGetKeyResponse = data.getExtras();
        } else {
            lock.setInitializeState(Lock.LOCK_STATE_PAIRED);
            mLockManager.addAndSaveLock(lock);
            mLockManager.getSortedList();
        }
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_GET_NEW_KEY, data);
        mHandler.post(mRunnable);
    }

    public void notifyOnGetNewKey(Intent data) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                // Listeners receive the extras Bundle, not the Intent itself.
                callbacks.onGetNewKey(data.getExtras());
            }
        }
    }

    @Override
    public void onEnableUser() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_ENABLE_USER, null);
        mHandler.post(mRunnable);
    }

    /**
     * Marks the user passed to enableDisableUser as enabled once per listener, so with no
     * listeners the flag is not changed.
     */
    public void notifyOnEnableUser() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                mEnableDisableUser.setDisabled(false);
                callbacks.onEnableUser();
            }
        }
    }

    @Override
    public void onDisableUser() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_DISABLE_USER, null);
        mHandler.post(mRunnable);
    }

    /**
     * Marks the user passed to enableDisableUser as disabled once per listener, so with no
     * listeners the flag is not changed.
     */
    public void notifyOnDisableUser() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                mEnableDisableUser.setDisabled(true);
                callbacks.onDisableUser();
            }
        }
    }

    @Override
    public void onDeleteUser() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_DELETE_USER, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnDeleteUser() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onDeleteUser();
            }
        }
    }

    @Override
    public void onGetLockSn(String sn) {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_GET_LOCK_SN, sn);
        mHandler.post(mRunnable);
    }

    public void notifyOnGetLockSn(String sn) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onGetLockSn(sn);
            }
        }
    }

    @Override
    public void onGetDeviceConfig(Lock lock) {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_GET_DEVICE_CONFIG, lock);
        mHandler.post(mRunnable);
    }

    public void notifyOnGetDeviceConfig(Lock lock) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onGetDeviceConfig(lock);
            }
        }
    }

    @Override
    public void onUpdateLockSettings() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_UPDATE_LOCK_SETTINGS, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnUpdateLockSettings() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onUpdateLockSettings();
            }
        }
    }

    public void getAuditrailData(byte[] adminCode, byte index, byte numberOfRecords) {
        // Passes the audit-trail paging values straight to LockManager, with no role check.
        mLockManager.getData(adminCode, index, numberOfRecords);
    }

    @Override
    public void onExtractUpdateComplete(Lock lock) {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_EXTRACT_UPDATE_COMPLETE, lock);
        mHandler.post(mRunnable);
    }

    public void notifyOnExtractUpdateComplete(Lock lock) {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onExtractUpdateComplete(lock);
            }
        }
    }

    public void checkForUpdate() {
        mLockManager.checkForUpdate();
    }

    @Override
    public void onDownloadParams() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_DOWNLOAD_PARAMS, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnDownloadParams() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onDownloadParams();
            }
        }
    }

    @Override
    public void onFotaDownloadComplete() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_FOTA_DOWNLOAD_COMPLETE, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnFotaDownloadComplete() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onFotaDownloadComplete();
            }
        }
    }

    @Override
    public void onFotaDownloadNeedRestart() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_FOTA_DOWNLOAD_NEED_RESTART, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnFotaDownloadNeedRestart() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onFotaDownloadNeedRestart();
            }
        }
    }

    @Override
    public void onFotaDownloadFailed() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_FOTA_DOWNLOAD_FAILED, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnFotaDownloadFailed() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onFotaDownloadFailed();
            }
        }
    }

    @Override
    public void onFotaDownloadFailedCanRetry() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_FOTA_DOWNLOAD_FAILED_RETRY, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnFotaDownloadFailedRetry() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onFotaDownloadFailedCanRetry();
            }
        }
    }

    public void updateFota(Lock lock) {
        // Only the owner may start an update. KeepAlive is stopped first, then the file path from
        // the lock's update info goes to LockManager. Others get SDK error -104.
        if (getMyRole() == User.OWNER) {
            KeepAlive.getInstance().kill();
            mLockManager.update(lock.getUpdate().getPath());
        } else {
            onError(new Error(Error.ErrorDomain.SDK, -104, "unauthorized request"));
        }
    }

    public int getUpdateProgress() {
        // Requires a connected lock with non-null update info.
        return mLockManager.getConnectedLock().getUpdate().getProgress();
    }

    public int getUpdateProgressPercentage() {
        // Returns 0 while getUpdateFileSize is not positive. It still needs a connected lock to
        // read the size.
        int result = 0;
        if (getUpdateFileSize() > 0) {
            double receivedBytes = getTotalBytesSent();
            // Divides by whole multiples first: once at least the full file has been sent the
            // result is 100 or more, and the clamp below brings it to 100. Example: 2048 of 1000
            // bytes gives 2 * 100 = 200, clamped to 100.
            result = (int) (receivedBytes / getUpdateFileSize());
            result *= 100;
            if (result < 100) {
                // Below one full file the first result is 0, so the exact share is recomputed: 512
                // of 1000 bytes gives (int) 51.2 = 51.
                result = (int) (receivedBytes / getUpdateFileSize() * 100);
            }
            if (result > 100) {
                result = 100;
            }
        }
        return result;
    }

    public int getTotalBytesSent() {
        // Counts 256 bytes for each leading zero entry of the ack array and stops at the first
        // non-zero entry. Example: [0, 0, 1, 0] gives 512. Returns 0 when there is no connected
        // lock, no update info or no ack array.
        int result = 0;
        Lock lock = mLockManager.getConnectedLock();
        if (lock != null && lock.getUpdate() != null && lock.getUpdate().getAckArray() != null) {
            int[] array = lock.getUpdate().getAckArray();
            int numOfBytes;
            if (array != null) {
                numOfBytes = 256;
                // count leading acknowledged chunks
                for (int i = 0; i < array.length; i++) {
                    if (array[i] == 0) {
                        result += numOfBytes;
                    } else {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public String getUpdateRemainingTime() {
        // Requires a connected lock with non-null update info.
        return mLockManager.getConnectedLock().getUpdate().getRemainingTime();
    }

    public int getUpdateFileSize() {
        // Returns 0 when the connected lock has no update info, but a connected lock is still
        // required.
        if (mLockManager.getConnectedLock().getUpdate() != null) {
            return mLockManager.getConnectedLock().getUpdate().getFileSize();
        }
        return 0;
    }

    public void installFota() {
        // The disconnect and the rescan are scheduled before install is requested. They fire 3000
        // ms and 5000 ms after this call, whatever install does.
        mHandler.postDelayed(disconnectRunnable, 3000);
        mHandler.postDelayed(scanRunnable, 5000);
        mLockManager.install();
    }

    public void notifyOnAuditTrailDataReceived() {
    }

    @Override
    public void onLockCalibration() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LOCK_CALIBRATION, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnLockCalibration() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onLockCalibration();
            }
        }
    }

    @Override
    public void onLockMagnetCalibration() {
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LOCK_MAGNET_CALIBRATION, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnMagnetCalibration() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onMagnetCalibration();
            }
        }
    }

    public void calibrateLock(String adminPIN, int lockType, int openDirectionReversed) {
        // Both ints are narrowed to one byte. The admin PIN is sent as its default-charset bytes
        // together with this app's id.
        Bundle data = BLECommandController.setLockCalib(mLockManager.getAppId(), adminPIN.getBytes(), (byte) lockType, (byte) openDirectionReversed);
        mLockManager.setLockCalib(data);
    }

    public void magnetCalibration(String adminPIN) {
        // Sends the same kind of fields as calibrateLock, with the last value fixed at 0.
        Bundle data = BLECommandController.setMagnetCalib(mLockManager.getAppId(), adminPIN.getBytes(), (byte) 0);
        mLockManager.setMagnetCalib(data);
    }

    @Override
    public void onLockFactoryReset() {
        // A factory-reset scan with scan time 2000 starts before listeners hear of the reset.
        mLockManager.scanForLocks(2000, true);
        mRunnable.setRunnableEvent(CallbacksRunnable.RunnableEvent.ON_LOCK_FACTORY_RESET, null);
        mHandler.post(mRunnable);
    }

    public void notifyOnFactoryReset() {
        synchronized (mListener) {
            for (IEntrLockCallbacks callbacks : mListener) {
                callbacks.onFactoryReset();
            }
        }
    }

    public void factoryReset(String adminCode) {
        // The lock is captured before the reset command is sent, so the delayed delete acts on
        // that object even if the connected lock changes within the 300 ms.
        final Lock lock = mLockManager.getConnectedLock();
        Bundle data = BLECommandController.setFactoryReset(mLockManager.getAppId(), adminCode);
        mLockManager.setFactoryReset(data);
        // new Handler() binds to the calling thread's looper, so the caller must be on a thread
        // that has a Looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mLockManager.deleteLock(lock);
            }
        }, 300);
    }

    public Lock deleteLock(final Lock lock) {
        // A lock in COMMUNICATE state is disconnected first. LockManager.deleteLock runs 300 ms
        // later on the calling thread's looper, while the same lock object is returned at once.
        if (lock.getConnection() == Lock.CONNECTION.COMMUNICATE) {
            mLockManager.disconnectLock(false);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mLockManager.deleteLock(lock);
            }
        }, 300);
        return lock;
    }

    /************************************************************************************************
     * App code
     ***********************************************************************************************/
    public String getAppCode() {
        return mLockManager.getAppCode();
    }

    public void setNeedAppCode(boolean isNeedAppCode, String[] hints) {
        mLockManager.setNeedAppCode(isNeedAppCode, hints);
    }

    public boolean isNeedAppCode() {
        return mLockManager.isNeedAppCode();
    }

    public String[] getHintRecover() {
        return mLockManager.getHintRecover();
    }

    /************************************************************************************************
     * Remote control
     ***********************************************************************************************/
    public void addRemoteControl(String name, String adminCode) {
        // Sets the pending unit type but not mPassword, so onLockConnection does not fetch users
        // for it. onGetUsers compares the list against name.
        mControlUnitType = ControlUnitType.RemoteControl;
        mControlUnitName = name;
        createNewKey(name, 3, adminCode, PasswordPolicy.generatePassword(), 0);
    }

    /************************************************************************************************
     * Control Units
     ***********************************************************************************************/
    public void addControlUnit(String adminCode, ControlUnitType controlUnitType) {
        // Starts adding a control unit. Its enum name serves as both the key name and the name
        // onGetUsers looks for, and the admin code is kept for onLockConnection. The key is
        // created with a generated password and expiration 0.
        mControlUnitType = controlUnitType;
        mControlUnitName = controlUnitType.name();
        mPassword = adminCode;
        int role;
        // WallReader maps to role 4, IntegUnit to role 5, and any other type to -1, which
        // createNewKey narrows to byte 0xFF.
        switch (controlUnitType) {
            case WallReader:
                role = 4;
                break;

            case IntegUnit:
                role = 5;
                break;

            default: role = -1;
        }

        createNewKey(controlUnitType.name(), role, adminCode, PasswordPolicy.generatePassword(), 0);
    }

    public void enableDisableRemoteControl(String name, String adminCode, boolean isEnable) {
        // Builds a User with role 3, the role addRemoteControl creates keys with, so
        // enableDisableUser's role rules and name bytes apply to the remote control.
        User user = new User(name, 3);
        enableDisableUser(user, adminCode, isEnable);
    }

    public void enableDisableControlUnits(ControlUnitType controlUnitType, String adminCode, boolean isEnable) {
        int role;
        // Same type-to-role mapping as addControlUnit.
        switch (controlUnitType) {
            case WallReader:
                role = 4;
                break;

            case IntegUnit:
                role = 5;
                break;

            default: role = -1;
        }

        // The name is the enum name, matching the key name addControlUnit used.
        User user = new User(controlUnitType.name(), role);
        enableDisableUser(user, adminCode, isEnable);
    }

    public void removeRemoteControl(String name, String adminCode) {
        // Goes through deleteUser, so isAuthorized decides using role 3.
        User user = new User(name, 3);
        deleteUser(user, adminCode);
    }

    public void removeControlUnits(ControlUnitType controlUnitType, String adminCode) {
        int role;
        // Same type-to-role mapping as addControlUnit.
        switch (controlUnitType) {
            case WallReader:
                role = 4;
                break;

            case IntegUnit:
                role = 5;
                break;

            default: role = -1;
        }

        // Works like removeRemoteControl but uses the mapped role and the enum name.
        User user = new User(controlUnitType.name(), role);
        deleteUser(user, adminCode);
    }

    public ArrayList<UserNiz> getNizUsers(ArrayList<User> users) {
        // Folds the flat user list into one UserNiz per user name, with mobile and remote-control
        // state kept side by side. Example: ("Ann", role 2, state A) followed by ("Ann", role 3,
        // state B) gives one item with mobile state A, role 2 and remote state B. A null list
        // gives an empty result.
        ArrayList<UserNiz> nizList = new ArrayList<>();

        if (users != null) {
            for (User item : users) {
                boolean isNew = true;
                for (UserNiz nizItem : nizList) {
                    // Names are compared exactly, with no trimming and no case folding.
                    if (nizItem.getUserName().equals(item.getUserName())) {
                        isNew = false;
                        // An existing item merges by role: 3 sets its remote state, 4 and 5 are
                        // ignored, and any other role sets the mobile state and overwrites the
                        // item's role.
                        switch (item.getUserRole()) {
                            case 3:
                                nizItem.setRcState(item.getUserState());
                                break;
                            case 4:
                            case 5:
                                break;
                            default:
                                nizItem.setMobileState(item.getUserState());
                                nizItem.setRole(item.getUserRole());
                        }
                    }
                }

                // Entries with a role above 3 never start a new item, so a name seen only with
                // role 4, 5 or 6 is left out.
                if (isNew && item.getUserRole() <= 3) {
                    // A new item starts as USER with both states set to ENUM_NOT_EXISTING until a
                    // matching entry fills one in.
                    UserNiz newNizItem = new UserNiz(item.getUserName(), User.USER, User.ENUM_NOT_EXISTING, User.ENUM_NOT_EXISTING);
                    // A remote-control entry that arrives first keeps the item at USER role, and a
                    // later mobile entry for the same name sets the real role.
                    switch (item.getUserRole()){
                        case 3:
                            newNizItem.setRcState(item.getUserState());
                            newNizItem.setRole(User.USER);
                            break;
                        default:
                            newNizItem.setMobileState(item.getUserState());
                            newNizItem.setRole(item.getUserRole());
                    }
                    nizList.add(newNizItem);
                }
            }
        }

        return nizList;
    }
}

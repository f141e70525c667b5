/*
 * Declares the callbacks a screen receives for lock events, grouped as scanning, Bluetooth,
 * startup, commands, firmware download, calibration, factory reset, Android permissions and adding
 * a control unit. LockActivity implements every method and registers itself with the SDK manager
 * while resumed, so a screen can subclass it and override only what it needs.
 */
package com.melvelia.multilocksdk.app;

import android.os.Bundle;

import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;

import java.util.ArrayList;

/**
 * SDK manager activity callbacks.
 */

public interface IEntrLockCallbacks {

    /**
     * SDK manager callbacks for activity or fragments. All UI changes with the SDK module will be
     * called here.
     */

    //---------------  SCANNING --------------------

    void onStartScan();
    void onStopScan(ArrayList<Lock> locksFound);
    void onLastConnectedDeviceFound(int index);
    void onTryToConnect();
    void onConnectAttemptFailed();

    //---------------  BLUETOOTH --------------------

    void onBluetoothSupported(boolean enabled);
    /**
     * LockActivity treats false as a cue to ask the user to switch Bluetooth on, and only while
     * the adapter is reported off.
     */
    void onBluetoothPermissions(boolean enabled);

    //---------------  STRATUP --------------------

    void onLockConnection(boolean connected);
    void onBluetoothGattConnected();
    void onDoKdf();
    void onReadyToCommunicate();
    void onLockDisconnected(boolean unexpected);
    void onLockRecover(Bundle data);
    /**
     * The SDK's own Error type is written out in full because the bare name Error would resolve to
     * java.lang.Error, which is not imported here.
     */
    void onError(com.melvelia.multilocksdk.objects.Error error);

    //---------------  COMMANDS --------------------

    void onLockUnlock();
    void onGetUsers(ArrayList<User> users);
    void onAddUser();
    void onSetOwner(Bundle data);
    void onOnlineUserSaved();
    void onGetBrand(byte provider, String providerName);
    void onGetNewKey(Bundle data);
    void onEnableUser();
    void onDisableUser();
    void onDeleteUser();
    void onGetLockSn(String sn);
    void onGetDeviceConfig(Lock lock);
    void onUpdateLockSettings();
    void onExtractUpdateComplete(Lock lock);
    void onDownloadParams();

    //---------------  FOTA ----------------------

    void onFotaDownloadComplete();
    void onFotaDownloadNeedRestart();
    void onFotaDownloadFailed();
    void onFotaDownloadFailedCanRetry();

    //---------------  CALIBRATION --------------------

    void onLockCalibration();
    void onMagnetCalibration();

    //--------------- FACTORY RESET --------------------

    void onFactoryReset();

    //---------------  ANDROID PERMISSIONS --------------------

    void onLocationPermissions(boolean enabled);
    /**
     * In LockActivity a false value for this and the next callback leads to a runtime permission
     * request on Android 6.0 and later, and to a toast on older versions.
     */
    void onPhoneStatePermissions(boolean enabled);
    void onCameraPermissions(boolean enabled);

    //---------------  EASY ADD --------------------

    void onControlUnitAdded(boolean success);
}

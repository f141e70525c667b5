/*
 * Base activity that attaches to the shared SDK manager while on screen and walks the user through
 * the setup checks. On resume it registers as a listener and asks the SDK to check Bluetooth. On
 * pause it unregisters and disconnects the lock unless a KeepAlive flag is set. The permission
 * callbacks form a chain: Bluetooth enable (request 88), then location permission (5) and location
 * services (4), then phone state (6), then camera (7). Each granted step triggers the next check,
 * and a denial shows a toast and stops the chain. The other callbacks do nothing, so subclasses
 * override only what they need.
 */
package com.melvelia.multilocksdk.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.helpers.KeepAlive;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;

import java.util.ArrayList;

/**
 * Base activity for android bluetooth.
 * Callbacks are defined for the bluetooth connection.
 */

public class LockActivity extends Activity implements IEntrLockCallbacks {

    /**
     * Used only as a prefix in the log lines below.
     */
    public static final String TAG = LockActivity.class.getSimpleName();

    /**
     * Request code for the Bluetooth enable dialog, matched again in onActivityResult.
     */
    public static final int PERMISSIONS_REQUEST_CODE_BLUETOOTH = 88;

    /**
     * Taken from the singleton when the field is initialised, so every LockActivity subclass talks
     * to the same manager.
     */
    protected EntrLockSdk sdkManager = EntrLockSdk.getInstance();

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is added before the availability check, so this activity is already
        // registered when the check runs.
        sdkManager.addListener(this);
        sdkManager.checkBluetoothAvailability();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering keeps a paused activity from receiving lock callbacks.
        sdkManager.removeListener(this);

        // The lock is disconnected only when all three keep-alive flags are false; if one is true,
        // such as isKeepAliveGetKey, the connection survives the pause.
        if (!KeepAlive.isKeepAliveAddUser() && !KeepAlive.isKeepAliveGetKey() && !KeepAlive.isKeepAliveSetOwner()) {
            sdkManager.disconnectLock();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 4 comes from the location settings screen opened by locationTurnOn. Calling it
            // again re-reads the mode and reopens the settings if location is still off.
            case 4: // location
                locationTurnOn();
                break;
            case PERMISSIONS_REQUEST_CODE_BLUETOOTH:
                // Only RESULT_OK moves on to the location permission check; if the user cancels
                // the Bluetooth dialog, the chain stops here.
                if (resultCode == Activity.RESULT_OK) {
                    sdkManager.checkLocationPermissions();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // Codes 5, 6 and 7 match the requestPermissions calls in onLocationPermissions,
        // onPhoneStatePermissions and onCameraPermissions. Only grantResults[0] is inspected. An
        // empty array, as from a cancelled request, counts as a denial.
        switch (requestCode) {
            case 5: {
                // ---- LOCATION ---- //
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The return value is ignored, so the phone state check below runs even when
                    // the location settings screen has just been opened.
                    locationTurnOn();

                    sdkManager.checkPhoneStatePermissions();

                } else {
                    Toast.makeText(this, "Location permissions needed.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 6: {
                // ---- READ PHONE STATE  ---- //
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    sdkManager.checkCameraPermissions();

                } else {
                    Toast.makeText(this, "Phone state permissions needed.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 7: {
                // ---- CAMERA  ---- //
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Called on this activity directly rather than through the SDK; with true, the
                    // base version only logs, so any follow-up belongs in a subclass override.
                    onCameraPermissions(true);

                } else {
                    Toast.makeText(this, "Camera permissions needed.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }


    /**
     * Returns false only when LOCATION_MODE reads as off, in which case the system location
     * settings open with request code 4. If the setting cannot be read, a toast is shown and the
     * method still returns true.
     */
    protected boolean locationTurnOn() {

        boolean locationOn = true;

        try {
            // Settings.Secure.getInt throws SettingNotFoundException when the key is absent, which
            // sends control to the catch below.
            int mode = Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.LOCATION_MODE);

            if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 4);
                locationOn = false;
            }

        } catch (Settings.SettingNotFoundException e) {

            Toast.makeText(this, "Go to settings and enable locations", Toast.LENGTH_LONG).show();

        }

        return locationOn;
    }

    /** All androids PERMISSION callbacks will be handled here. NEEDED IN BLUETOOTH CONTEXT */

    //----------------------------------------------------------------------------------------
    //                                      BLUETOOTH
    //----------------------------------------------------------------------------------------

    @CallSuper
    @Override
    public void onBluetoothSupported(boolean enabled) {
    }

    /**
     * Overrides must call super (CallSuper), because this base body is what opens the Bluetooth
     * enable dialog. The adapter state is read from the singleton, the same object as sdkManager.
     */
    @CallSuper
    @Override
    public void onBluetoothPermissions(boolean enabled) {
        BLEHelper.LogInfo("QA", TAG + " --> onBluetoothPermissions --> " + enabled);

        if (!enabled && !EntrLockSdk.getInstance().isBluetoothOn()) {
            // The result of this dialog returns to onActivityResult under
            // PERMISSIONS_REQUEST_CODE_BLUETOOTH.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, PERMISSIONS_REQUEST_CODE_BLUETOOTH);
        }
    }


    //----------------------------------------------------------------------------------------
    //                                   ANDROID PERMISSIONS
    //----------------------------------------------------------------------------------------

    @CallSuper
    @Override
    public void onLocationPermissions(boolean enabled) {
        BLEHelper.LogInfo("QA", TAG + " --> onLocationPermissions --> " + enabled);

        if(enabled) {
            // LOCATION GRANTED

            locationTurnOn();

        } else {
            // LOCATION NOT GRANTED

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // Coarse location and read phone state are requested together under code 5. The
                // result handler checks only the first, so location decides whether the chain
                // continues.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE}, 5);

            } else {
                // Before Android 6.0 there is no runtime request, so the code goes straight to
                // checking whether location services are on.
                locationTurnOn();
            }
        }
    }


    @CallSuper
    @Override
    public void onPhoneStatePermissions(boolean enabled) {
        BLEHelper.LogInfo("QA", TAG + " --> onPhoneStatePermissions --> " + enabled);

        // A true value does nothing here; moving on to the camera happens only through the result
        // of request code 6.
        if (!enabled) {
            // PHONE STATE NOT GRANTED

            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {

                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 6);

            } else {

                // Before Android 6.0 permissions cannot be requested at runtime, so the user is
                // sent to the app settings by message instead.
                Toast.makeText(this, "Go to your device app settings and turn on phone state permissions!", Toast.LENGTH_LONG).show();

            }
        }
    }


    @CallSuper
    @Override
    public void onCameraPermissions(boolean enabled) {
        BLEHelper.LogInfo("QA", TAG + " --> onCameraPermissions --> " + enabled);

        // As with phone state, only a denial acts; request code 7 returns through
        // onRequestPermissionsResult, which calls back into this method with true.
        if (!enabled) {
            // CAMERA NOT GRANTED

            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {

                requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);

            } else {

                Toast.makeText(this, "Go to your device app settings and turn on camera permissions!", Toast.LENGTH_LONG).show();

            }
        }
    }


    //----------------------------------------------------------------------------------------
    //                                   SCANNING
    //----------------------------------------------------------------------------------------

    @Override public void onStartScan() {}

    /**
     * This and the scanning, startup and command callbacks below are deliberate no-ops without
     * CallSuper, so a subclass may override them without calling super.
     */
    @Override public void onStopScan(ArrayList<Lock> locksFound) {}

    @Override public void onLastConnectedDeviceFound(int index) {}

    @Override public void onTryToConnect() {}

    @Override public void onConnectAttemptFailed() {}

    //----------------------------------------------------------------------------------------
    //                                  STARTUP
    //----------------------------------------------------------------------------------------

    @Override public void onLockConnection(boolean isConnected) {}

    @Override public void onBluetoothGattConnected() {}

    @Override public void onDoKdf() {}

    @Override public void onReadyToCommunicate() {}

    @Override public void onLockDisconnected(boolean unexpected) {}

    @Override public void onLockRecover(Bundle bundle) {}

    @Override public void onError(com.melvelia.multilocksdk.objects.Error error) {}

    //----------------------------------------------------------------------------------------
    //                                     COMMANDS
    //----------------------------------------------------------------------------------------

    @Override public void onLockUnlock() {}

    @Override public void onGetUsers(ArrayList<User> users) {}

    @Override public void onAddUser() {}

    @Override public void onSetOwner(Bundle data) {}

    @Override public void onOnlineUserSaved() {}

    @Override public void onGetBrand(byte provider, String providerName) {}

    @Override public void onGetNewKey(Bundle bundle) {}

    @Override public void onEnableUser() {}

    @Override public void onDisableUser() {}

    @Override public void onDeleteUser() {}

    @Override public void onGetLockSn(String sn) {}

    @Override public void onGetDeviceConfig(Lock lock) {}

    @Override public void onUpdateLockSettings() {}

    @Override public void onExtractUpdateComplete(Lock lock) {}

    @Override public void onDownloadParams() {}

    //----------------------------------------------------------------------------------------
    //                                     FOTA
    //----------------------------------------------------------------------------------------

    @Override public void onFotaDownloadComplete() {}

    @Override public void onFotaDownloadNeedRestart() {}

    @Override public void onFotaDownloadFailed() {}

    @Override public void onFotaDownloadFailedCanRetry() {}

    //----------------------------------------------------------------------------------------
    //                               CALIBRATION
    //----------------------------------------------------------------------------------------

    @Override public void onLockCalibration() {}

    /**
     * The calibration, factory reset and easy-add callbacks also have no base behaviour; the SDK's
     * data reaches the screen only through a subclass override.
     */
    @Override public void onMagnetCalibration() {}

    //----------------------------------------------------------------------------------------
    //                               FACTORY RESET
    //----------------------------------------------------------------------------------------

    @Override public void onFactoryReset() {}

    //----------------------------------------------------------------------------------------
    //                                     EASY ADD
    //----------------------------------------------------------------------------------------

    @Override public void onControlUnitAdded(boolean success) {}
}

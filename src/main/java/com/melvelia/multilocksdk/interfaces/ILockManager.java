package com.melvelia.multilocksdk.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;

import java.util.ArrayList;

/**
 * Listener for lock events. Parameters are primitives, so boolean and int values arrive unboxed
 * and are never null. The error type is fully qualified so it does not resolve to java.lang.Error.
 * Some names differ from the matching event names: onCreateNewKey matches ON_ADD_USER,
 * onFotaDownloadFailedCanRetry matches ON_FOTA_DOWNLOAD_FAILED_RETRY, and onLockMagnetCalibration
 * matches ON_LOCK_MAGNET_CALIBRATION.
 */
public interface ILockManager {

    /**
     * Occurs when the device scan has been started.
     */
    void onStartScan();

    /**
     * Occurs when the scan has stopped.
     *
     * @param foundLocks the found locks
     */
    void onStopScan(ArrayList<Lock> foundLocks);

    /**
     * Occurs if the last connected lock device has been found during scan.
     *
     * @param index the index of found device in the found devices array
     */
    void onLastConnectedDeviceFound(int index);

    /**
     * Occurs when the application will initialize the Bluetooth service to try to
     * connect to the specified lock.
     */
    void onTryToConnect();

    /**
     * Occurs when successfully made a connection process but failed to connect to the
     * lock
     */
    void onConnectAttemptFailed();

    /**
     * Occurs when connection to the lock failed, or after a successful connection to
     * the lock where all the data are valid and comparable
     *
     * @param connected {@code TRUE} if all data are valid, otherwise {@code FALSE}
     */
    void onLockConnection(boolean connected);

    /**
     * Occurs when the Bluetooth Gatt is connected to the lock.
     */
    void onBluetoothGattConnected();

    /**
     * Occurs when we need to start a key derive process.
     */
    void onDoKdf();

    /**
     * Called when the lock is ready to send/receive data or used as an alias for an
     * established communication sequence.
     */
    void onReadyToCommunicate();

    /**
     * Called when the lock was disconnected from the android device.
     *
     * @param unexpected {@code FALSE} if disconnection was made by user command,
     *                   otherwise {@code TRUE}
     */
    void onLockDisconnected(boolean unexpected);


    /**
     * Called after reading the BLE device state and the result is OPEN/CLOSE and
     * transferred here in parameter
     *
     * @param info the state of the lock after the recover
     */
    void onLockRecover(Bundle info);


    /**
     * Called in the event that an error occurred and the error details were sent here in
     * the parameter.
     *
     * @param error the error object which contains code and message for request failed.
     */
    void onError(com.melvelia.multilocksdk.objects.Error error);

    /**
     * Called after the lock starts/stops discharging the Break.
     */
    void onLockUnlock();


    /**
     * Called when receiving the keys list from the lock
     *
     * @param users the list of locks keys we received
     */
    void onGetUsers(ArrayList<User> users);

    /**
     * Called when a new user has been successfully added to the lock
     */
    void onCreateNewKey();

    /**
     * Called when the lock works properly and handled the owner request
     *
     * @param info The info gives more details about the owner set status like whether the lock
     *             was paired successfully to the control unit, in case that it has one.
     */
    void onSetOwner(Bundle info);

    /**
     * Receiving an intent to add a new user. This intent should be used to move on from the
     * application.
     *
     * @param intent The intent to move from the application to the system to open a new
     *               user page.
     */
    void onGetNewKey(Intent intent);

    /**
     * Called when a user has been successfully enabled
     */
    void onEnableUser();

    /**
     * Called when a user has been successfully disabled
     */
    void onDisableUser();

    /**
     * Called when a user has been successfully deleted
     */
    void onDeleteUser();

    /**
     * Obtain the serial number from the lock
     *
     * @param lockSN the current lock serial number
     */
    void onGetLockSn(String lockSN);

    /**
     * Receiving the configuration from the locked device.
     *
     * @param lock the lock which contains the new details found on the lock
     */
    void onGetDeviceConfig(Lock lock);

    /**
     * Called when the lock has been successfully updated
     */
    void onUpdateLockSettings();

    /**
     * Called when receiving the update details from the system.
     *
     * @param uLock the lock which contains the new details found on the system
     */
    void onExtractUpdateComplete(Lock uLock);

    /**
     * Called when successfully fetch the parameters from the system to begin the download
     * process.
     */
    void onDownloadParams();

    /**
     * Called when the download has completed and the lock is ready for installation.
     */
    void onFotaDownloadComplete();

    /**
     * Called when the download cannot proceed and the lock needs to be restarted
     * before attempting again.
     */
    void onFotaDownloadNeedRestart();

    /**
     * Called when the download failed and the user must delete the update files
     * before proceeding.
     */
    void onFotaDownloadFailed();

    /**
     * Called when the download failed but can be tried again without deleting
     * the update files, using the applications downloader or by downloading the
     * FOTA package from the system and proceed to FOTA.
     */
    void onFotaDownloadFailedCanRetry();

    /**
     * Called upon completion of the calibration.
     * In case it failed there was probably a timeout in the process. The calibration
     * needs to be restarted.
     */
    void onLockCalibration();

    /**
     * Called upon update when magnet calibration has been completed.
     */
    void onLockMagnetCalibration();

    /**
     * Called when the lock has been reset to factory settings.
     */
    void onLockFactoryReset();


}

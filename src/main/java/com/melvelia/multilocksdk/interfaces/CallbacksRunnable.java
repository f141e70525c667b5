/*
 * Provides a thread-safe event queue: setRunnableEvent may be called from any thread, and run
 * drains the queue on whichever thread executes it. Each entry pairs an event with an untyped
 * extra, and deliver casts that extra to the type the matching notify method expects. The queue is
 * guarded by the instance's monitor. The current event and extra are copied into fields so that
 * deliver can read them.
 */
package com.melvelia.multilocksdk.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Carries the SDK's events and their payloads, and when run forwards those queued, oldest first,
 * to the matching notify methods on EntrLockSdk.getInstance(), so every event set is delivered
 * once, in order.
 */
public class CallbacksRunnable implements Runnable{

    /**
     * Events with no case in deliver, such as the permission events and ON_ONLINE_USER_SAVED, are
     * removed from the queue without calling anything.
     */
    public enum RunnableEvent {
        ON_BLUETOOTH_SUPPORTED,
        ON_BLUETOOTH_PERMISSIONS,
        ON_LOCATION_PERMISSIONS,
        ON_PHONE_STATE_PERMISSIONS,
        ON_CAMERA_PERMISSIONS,
        ON_START_SCAN,
        ON_STOP_SCAN,
        ON_LAST_CONNECTED_DEVICE_FOUND,
        ON_TRY_TO_CONNECT,
        ON_CONNECT_ATTEMPT_FAILED,
        ON_LOCK_CONNECTION,
        ON_BLUETOOTH_GATT_CONNECTED,
        ON_DO_KDF,
        ON_READY_TO_COMMUNICATE,
        ON_LOCK_DISCONNECTED,
        ON_LOCK_RECOVER,
        ON_ERROR,
        ON_LOCK_UNLOCK,
        ON_GET_USERS,
        ON_ADD_USER,
        ON_SET_OWNER,
        ON_ONLINE_USER_SAVED,
        ON_GET_BRAND,
        ON_GET_NEW_KEY,
        ON_ENABLE_USER,
        ON_DISABLE_USER,
        ON_DELETE_USER,
        ON_GET_LOCK_SN,
        ON_GET_DEVICE_CONFIG,
        ON_UPDATE_LOCK_SETTINGS,
        ON_EXTRACT_UPDATE_COMPLETE,
        ON_DOWNLOAD_PARAMS,
        ON_FOTA_DOWNLOAD_COMPLETE,
        ON_FOTA_DOWNLOAD_NEED_RESTART,
        ON_FOTA_DOWNLOAD_FAILED,
        ON_FOTA_DOWNLOAD_FAILED_RETRY,
        ON_LOCK_CALIBRATION,
        ON_LOCK_MAGNET_CALIBRATION,
        ON_LOCK_FACTORY_RESET,
        ON_CONTROL_UNIT_ADDED,
        ON_AUDIT_TRAIL_DATA_RECEIVED
    }

    /**
     * The event being delivered, taken from the queue at the start of run.
     */
    private RunnableEvent mRunnableEvent;
    /**
     * Its runtime type must match the cast deliver applies for the current event, for example
     * Boolean for ON_LOCK_CONNECTION or ArrayList of Lock for ON_STOP_SCAN; otherwise a
     * ClassCastException is thrown.
     */
    private Object mExtra;

    /**
     * Each entry is a two-element array holding the event and its extra. The list is read and
     * written only while holding this instance's lock.
     */
    private final LinkedList<Object[]> mPending = new LinkedList<>();

    /**
     * Queues the event for the next run.
     */
    public synchronized void setRunnableEvent(RunnableEvent event, Object extra) {
        // Extra may be null for events whose case ignores it, such as ON_START_SCAN; event itself
        // must not be null, because deliver switches on it.
        mPending.add(new Object[]{event, extra});
    }

    /**
     * Delivers every event queued so far, oldest first; a later post finds nothing left.
     */
    @Override
    public void run() {
        // The loop repeats until poll finds the queue empty, so a single run also delivers events
        // queued while earlier callbacks were executing.
        while (true) {
            synchronized (this) {
                Object[] next = mPending.poll();
                if (next == null) return;
                this.mRunnableEvent = (RunnableEvent) next[0];
                this.mExtra = next[1];
            }
            // The call runs outside the lock, so other threads can keep queueing while a notify
            // callback is in progress.
            deliver();
        }
    }

    private void deliver() {

        // A null event would throw NullPointerException here, since switching on a null enum
        // fails.
        switch (mRunnableEvent) {
            case ON_START_SCAN:
                EntrLockSdk.getInstance().notifyOnStartScan();
                break;
            case ON_STOP_SCAN:
                // This is an unchecked cast: only the list itself is checked, and its elements are
                // not.
                EntrLockSdk.getInstance().notifyOnStopScan((ArrayList<Lock>) mExtra);
                break;
            case ON_LAST_CONNECTED_DEVICE_FOUND:
                EntrLockSdk.getInstance().notifyOnLastConnectedDeviceFound((Integer) mExtra);
                break;
            case ON_TRY_TO_CONNECT:
                EntrLockSdk.getInstance().notifyOnTryToConnect();
                break;
            case ON_CONNECT_ATTEMPT_FAILED:
                EntrLockSdk.getInstance().notifyOnConnectAttemptFailed();
                break;
            case ON_LOCK_CONNECTION:
                EntrLockSdk.getInstance().notifyOnLockConnection((Boolean) mExtra);
                break;
            case ON_BLUETOOTH_GATT_CONNECTED:
                EntrLockSdk.getInstance().notifyOnBluetoothGattConnected();
                break;
                case ON_DO_KDF:
                EntrLockSdk.getInstance().notifyOnDoKdf();
                break;
            case ON_READY_TO_COMMUNICATE:
                EntrLockSdk.getInstance().notifyOnReadyToCommunicate();
                break;
            case ON_LOCK_DISCONNECTED:
                // Per ILockManager, TRUE means the disconnect was unexpected rather than requested
                // by the user.
                EntrLockSdk.getInstance().notifyOnLockDisconnected((Boolean) mExtra);
                break;
            case ON_LOCK_RECOVER:
                EntrLockSdk.getInstance().notifyOnLockRecover((Bundle) mExtra);
                break;
            case ON_ERROR:
                EntrLockSdk.getInstance().notifyOnError((com.melvelia.multilocksdk.objects.Error) mExtra);
                break;
            case ON_LOCK_UNLOCK:
                EntrLockSdk.getInstance().notifyOnLockUnlock();
                break;
            case ON_GET_USERS:
                EntrLockSdk.getInstance().notifyOnGetUsers((ArrayList<User>) mExtra);
                break;
            case ON_ADD_USER:
                // ON_ADD_USER is routed to the create-new-key notification; no separate add-user
                // notify exists.
                EntrLockSdk.getInstance().notifyOnCreateNewKey();
                break;
            case ON_SET_OWNER:
                EntrLockSdk.getInstance().notifyOnSetOwner((Bundle) mExtra);
                break;
            case ON_GET_BRAND:
                EntrLockSdk.getInstance().notifyOnGetBrand((String) mExtra);
                break;
            case ON_GET_NEW_KEY:
                EntrLockSdk.getInstance().notifyOnGetNewKey((Intent) mExtra);
                break;
            case ON_ENABLE_USER:
                EntrLockSdk.getInstance().notifyOnEnableUser();
                break;
            case ON_DISABLE_USER:
                EntrLockSdk.getInstance().notifyOnDisableUser();
                break;
            case ON_DELETE_USER:
                EntrLockSdk.getInstance().notifyOnDeleteUser();
                break;
            case ON_GET_LOCK_SN:
                EntrLockSdk.getInstance().notifyOnGetLockSn((String) mExtra);
                break;
            case ON_GET_DEVICE_CONFIG:
                EntrLockSdk.getInstance().notifyOnGetDeviceConfig((Lock) mExtra);
                break;
            case ON_UPDATE_LOCK_SETTINGS:
                EntrLockSdk.getInstance().notifyOnUpdateLockSettings();
                break;
            case ON_EXTRACT_UPDATE_COMPLETE:
                EntrLockSdk.getInstance().notifyOnExtractUpdateComplete((Lock) mExtra);
                break;
            case ON_DOWNLOAD_PARAMS:
                EntrLockSdk.getInstance().notifyOnDownloadParams();
                break;
            case ON_FOTA_DOWNLOAD_COMPLETE:
                EntrLockSdk.getInstance().notifyOnFotaDownloadComplete();
                break;
            case ON_FOTA_DOWNLOAD_NEED_RESTART:
                EntrLockSdk.getInstance().notifyOnFotaDownloadNeedRestart();
                break;
            case ON_FOTA_DOWNLOAD_FAILED:
                EntrLockSdk.getInstance().notifyOnFotaDownloadFailed();
                break;
            case ON_FOTA_DOWNLOAD_FAILED_RETRY:
                // The enum's FAILED_RETRY event maps to notifyOnFotaDownloadFailedRetry.
                EntrLockSdk.getInstance().notifyOnFotaDownloadFailedRetry();
                break;
            case ON_LOCK_CALIBRATION:
                EntrLockSdk.getInstance().notifyOnLockCalibration();
                break;
            case ON_LOCK_MAGNET_CALIBRATION:
                EntrLockSdk.getInstance().notifyOnMagnetCalibration();
                break;
            case ON_LOCK_FACTORY_RESET:
                EntrLockSdk.getInstance().notifyOnFactoryReset();
                break;
            case ON_CONTROL_UNIT_ADDED:
                EntrLockSdk.getInstance().notifyOnControlUnitAdded((Boolean) mExtra);
                break;
            case ON_AUDIT_TRAIL_DATA_RECEIVED:
                EntrLockSdk.getInstance().notifyOnAuditTrailDataReceived();
                break;
            // Unhandled events end up here and are dropped silently.
            default:
                break;
        }
    }

}

/*
 * Declares the callbacks through which Bluetooth LE work is reported to a listener: GATT
 * connection and service discovery, scan results, the response to each protocol phase, and
 * firmware-update characteristic traffic. Connection callbacks carry an int id, and most phase
 * responses deliver their fields in a Bundle. The listener object is handed over on
 * onCreateService, and both ends must agree on the Bundle keys.
 */
package com.melvelia.multilocksdk.interfaces;

import android.os.Bundle;

import com.melvelia.multilocksdk.bluetooth.BleUtils;
import com.melvelia.multilocksdk.services.BluetoothLeService;

import java.util.ArrayList;

public interface BleInterface {
    //ON CONNECTION
    void onGattConnected(int id);
    /**
     * Reports a GATT failure for the link identified by id, separately from a disconnect.
     */
    void onGattError(int id);
    /**
     * gattError is true for a link that dropped, false for a disconnect the SDK asked for.
     */
    void onGattDisconnected(int id, boolean gattError);
    void onDiscoverServiceDone();
    void onDiscoverServiceFailed();
    void onBleReady2Comm(Bundle bundle);
    /**
     * The executor byte identifies which step failed.
     */
    void onExecutionError(byte executor);
    /**
     * Takes the timer's number as a byte, in the same form as ITimer.onTimerExpired.
     */
    void onTimerExpired(byte timerNumber);
    void onCreateService(BluetoothLeService bluetoothLeService);
    /**
     * The index gives the device's place among the devices found in the current scan.
     */
    void onLeScanDeviceFound(BleUtils.BleDevice device, int index);
    void onStopScan();

    //ON PHASES
    void onGetDeviceInfoResponse(Bundle bundle);
    void onSendPublicKeyResponse(Bundle bundle);
    void onHandshakeResponse(Bundle bundle);
    void onKdfResponse(Bundle bundle);
    void onRequestSuccess(Bundle bundle);
    void onSendError();
    /**
     * Carries no payload; only the fact that the last request succeeded.
     */
    void onLastRequestSuccess();
    void onGetLockSnResponse(Bundle bundle);
    void onGetDeviceConfigResponse(Bundle bundle);
    void onRequestError(Bundle bundle);
    void onGetErrorsResponse(Bundle bundle);
    void onGetIvResponse(Bundle bundle);
    void onGetCommVersionResponse(Bundle bundle);
    void onGetNewKeyResponse(Bundle bundle);
    /**
     * Unlike the other phase responses, keys arrive as a typed list rather than a Bundle.
     */
    void onGetKeysResponse(ArrayList<BleUtils.LockKeyData> keys);
    void onGetKeysLeft(int left);
    void onSetOwnerResponse(Bundle bundle);
    void onStatusResponse(Bundle bundle);
    void onRecoverOwnerResponse(Bundle bundle);
    void onGetSupportedVersion(Bundle bundle);
    void onDownloadParamsResponse(Bundle bundle);
    void onDownloadChunkStatus(Bundle bundle);
    void onDownloadCompleteResponse(Bundle bundle);
    void onInstallStatus(Bundle bundle);

    //ON FOTA
    void onDiscoverFotaServiceFailed();
    void onDiscoverFotaServiceDone();
    void onResponsePrimaryChanged();
    void onResponsePrimaryRead();
    void onResponseSecondaryChanged();
    void onRequestControlWrite();
    void onResponseControlRead();
    void onResponseControlChanged();

}

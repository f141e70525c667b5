package com.melvelia.multilocksdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's Bluetooth LE service, handed to BleInterface.onCreateService. It offers no binding.
 */
public class BluetoothLeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Callback that receives the device once EleaBluetoothManager's GATT link is up.
 */
package es.valnolix.eleaopenentr.Listeners;

import android.bluetooth.BluetoothDevice;

public interface OnBleConnectedListener {
    public void onResult(BluetoothDevice device);
}

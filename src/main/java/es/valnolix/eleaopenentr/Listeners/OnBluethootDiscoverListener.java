/*
 * Receives each device reported by a Bluetooth LE scan.
 */
package es.valnolix.eleaopenentr.Listeners;

import android.bluetooth.BluetoothDevice;

public interface OnBluethootDiscoverListener {
    public void onResult(BluetoothDevice device);
}

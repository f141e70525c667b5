/*
 * Bluetooth operations that EleaBluetoothManager implements: checking the adapter, connecting and
 * disconnecting a device, a scan that reports each device found, and read and write whose results
 * go to listeners.
 */
package es.valnolix.eleaopenentr.Interfaces;

import android.bluetooth.BluetoothDevice;

import es.valnolix.eleaopenentr.Listeners.OnBleConnectedListener;
import es.valnolix.eleaopenentr.Listeners.OnBleReadListener;
import es.valnolix.eleaopenentr.Listeners.OnBleWriteListener;
import es.valnolix.eleaopenentr.Listeners.OnBluethootDiscoverListener;

public interface BluetoothProtocol {
    Boolean isBluetoothEnabled();
    Boolean connect(BluetoothDevice device, OnBleConnectedListener listener);
    Boolean disconnect(BluetoothDevice device);
    void discover(OnBluethootDiscoverListener listener);
    void cancelDiscover();
    void read(OnBleReadListener listener);
    void write(String message, OnBleWriteListener listener);

}

/*
 * Gateway contract: three status flags, connecting to a Bluetooth device, discovery and cancelling
 * it, disconnecting, and reading and writing, with events and results delivered through a
 * PasarelaListener.
 */
package es.valnolix.eleaopenentr.Interfaces;

import android.bluetooth.BluetoothDevice;

import es.valnolix.eleaopenentr.Listeners.PasarelaListener;

public interface PasarelaProtocol {
    public Boolean isEngineConnected();
    public Boolean isLockPaired();
    public Boolean isRemoteControlPaired();
    public Boolean connect(BluetoothDevice device, PasarelaListener listener);
    public void discover(PasarelaListener listener);
    public void cancelDiscover();
    public Boolean disconnect();
    public void write(String data, PasarelaListener listener);
    public void read(PasarelaListener listener);
}

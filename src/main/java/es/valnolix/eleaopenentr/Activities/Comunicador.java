/*
 * Keeps one BluetoothGatt and one byte array in static fields, so any code in the process can hand
 * them over through the setters and read them back through the getters; each set replaces the
 * previous value.
 */
package es.valnolix.eleaopenentr.Activities;

import android.bluetooth.BluetoothGatt;

public class Comunicador {
    private static BluetoothGatt mBluetoothGatt;
    private static byte[] bites;

    public Comunicador() {
    }

    public static void setmBluetoothGatt(BluetoothGatt mBluetoothGatt) {
        Comunicador.mBluetoothGatt = mBluetoothGatt;
    }

    public static BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    public static void setBites(byte[] bites) {
        Comunicador.bites = bites;
    }

    public static byte[] getBites() {
        return bites;
    }
}

package es.valnolix.eleaopenentr.Adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per Bluetooth device found, showing its name, or its address when it has none. Devices
 * are added to the list the adapter was built with, in the order found.
 */
public class BleDiscoverDialogAdapter extends ArrayAdapter<BluetoothDevice> {

    public BleDiscoverDialogAdapter(Activity context, List<BluetoothDevice> devices) {
        super(context, android.R.layout.simple_list_item_1, devices);
    }

    public void addDevice(BluetoothDevice device) {
        add(device);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        row.setText(device.getName() == null ? device.getAddress() : device.getName());
        return row;
    }
}

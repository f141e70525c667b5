/*
 * Builds a near-full-screen dialog that runs a Bluetooth discovery and lists the devices found. A
 * loading panel shows until the first discovery callback, then the list replaces it. Tapping a row
 * reports DIALOG_OK with that device, and the cancel button reports DIALOG_CANCEL. Both then
 * dismiss. The caller must show the returned Dialog. Cancelling by touching outside dismisses it
 * without calling the listener.
 */
package es.valnolix.eleaopenentr.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import es.valnolix.eleaopenentr.Adapters.BleDiscoverDialogAdapter;
import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Listeners.OnBluethootDiscoverListener;
import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

import java.util.List;

public class BleDiscoverDialog extends DialogFragment {
    OnDialogResultListener onDialogResultListener;
    private Dialog return_dialog;

    public Dialog getDialog(final Activity parent, final String title, final List<BluetoothDevice> list, final OnDialogResultListener listener) {
        onDialogResultListener = listener;
        return_dialog = new Dialog(parent);
        return_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        // The visible display frame sizes the layout to 90% of the window, e.g. a 1080x1920 frame
        // gives a minimum of 972x1728.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);


        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_ble_discover, null);

        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));

        return_dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return_dialog.setContentView(layout);

        return_dialog.setCanceledOnTouchOutside(true);
        return_dialog.setCancelable(true);

        final View pnlLoading = layout.findViewById(R.id.pnlLoading);
        Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
        TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        final ListView listview = (ListView) layout.findViewById(R.id.listView);
        pnlLoading.setVisibility(View.VISIBLE);
        listview.setVisibility(View.GONE);

        // Row clicks read the device from the caller's list by position, so the adapter's rows
        // must keep that list's order for the right device to be reported.
        final BleDiscoverDialogAdapter adapter = new BleDiscoverDialogAdapter(parent, list);

        listview.setAdapter(adapter);
        // Every result appends to the adapter and swaps the panels. Repeating the swap on later
        // results is harmless, because it sets the same visibilities.
        EleaApp.bm.discover(new OnBluethootDiscoverListener() {
            @Override
            public void onResult(BluetoothDevice device) {
                ((BleDiscoverDialogAdapter) listview.getAdapter()).addDevice(device);
                pnlLoading.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);

            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDialogResultListener.onResult(Constants.DIALOG_OK, list.get(position));
                return_dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A cancel passes a null device, so listeners must check the result code before
                // using the device.
                onDialogResultListener.onResult(Constants.DIALOG_CANCEL, null);
                return_dialog.dismiss();
            }
        });


        return_dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;


        return return_dialog;

    }


    public interface OnDialogResultListener {
        void onResult(String resultCode, BluetoothDevice device);
    }


}

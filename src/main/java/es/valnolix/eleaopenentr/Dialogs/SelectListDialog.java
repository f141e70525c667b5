/*
 * Lists Bluetooth devices found by a discovery run and reports the one the user taps to a
 * callback, as a result code plus an ItemSelect. getDialog binds items to the list and starts
 * discovery through EleaApp.bm. Each found device is appended to the adapter as an ItemSelect
 * keyed by its address and labelled with its name, or with its address when the name is null.
 * Every device found hides the loading panel and reveals the list. A row tap looks the entry up in
 * items by position; cancel reports a null item. The dialog is returned unshown.
 */
package es.valnolix.eleaopenentr.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Adapters.ItemSelectDialogAdapter;
import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Listeners.OnBluethootDiscoverListener;
import es.valnolix.eleaopenentr.Models.ItemSelect;
import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

import java.util.List;

public class SelectListDialog extends DialogFragment {


    OnDialogResultListener onDialogResultListener;

    public interface OnDialogResultListener{
        void onResult(String code, ItemSelect itemSelect);
    }

    private Dialog dialog;

    public Dialog getDialog(Activity parent, String title, final List<ItemSelect> items, OnDialogResultListener listener){

        this.onDialogResultListener = listener;

        dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // inflate and adjust layout
        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_ble_discover, null);
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // Closing by back press or outside tap sends no result, so a discovery in progress gets no
        // answer from the user in that case.
        dialog.setCancelable(true);

        // Declared final so the discovery callback can reach it; the same holds for listview.
        final View pnlLoading = layout.findViewById(R.id.pnlLoading);

        Button btnCancel = (Button)layout.findViewById(R.id.btn_cancel);

        TextView tvTitle = (TextView)layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        final ListView listview = (ListView) layout.findViewById(R.id.listView);
        ItemSelectDialogAdapter adapter = new ItemSelectDialogAdapter(parent, items);
        listview.setAdapter(adapter);

        // Discovery starts as soon as the dialog is built, before the caller shows it, and results
        // may arrive at any point afterwards.
        EleaApp.bm.discover( new OnBluethootDiscoverListener() {
            @Override
            public void onResult(BluetoothDevice device) {
                // Added to items too (the adapter's own list), so a row's position indexes items.
                String name = device.getName() == null ? device.getAddress() : device.getName();
                ((ItemSelectDialogAdapter) listview.getAdapter()).add(new ItemSelect(device.getAddress(), name));
                // This runs for every device, and from the second device onward these two calls
                // change nothing.
                pnlLoading.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // With an initially empty items list, the first device found becomes row 0, so
                // tapping it reports DIALOG_OK with items.get(0), whose key is that device's
                // address.
                onDialogResultListener.onResult(Constants.DIALOG_OK, items.get(position));
                dialog.dismiss();

            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Cancel passes a null item, so callers must check the code before using the item.
                onDialogResultListener.onResult(Constants.DIALOG_CANCEL, null);
                dialog.dismiss();
            }
        });


        TypefaceHelper.typeface(layout);

        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        return dialog;
    }

}

/*
 * Shows a titled list of ItemSelect entries in a dialog and reports either the tapped row's
 * position or -1 for the cancel button to a callback. getDialog sizes the layout from the parent
 * window, binds the list through ItemSelectDialogAdapter and wires the row and cancel handlers.
 * Each handler reports and then dismisses. The returned dialog is not shown here.
 */
package es.valnolix.eleaopenentr.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Adapters.ItemSelectDialogAdapter;
import es.valnolix.eleaopenentr.Models.ItemSelect;
import es.valnolix.eleaopenentr.R;

import java.util.List;

public class SelectDialog extends DialogFragment {


    OnDialogResultListener onDialogResultListener;

    public interface OnDialogResultListener{
        void onResult(int which);
    }

    private Dialog dialog;
    /**
     * The position passed to onResult indexes the adapter built from items, so with three items a
     * tap on the second row reports 1.
     */
    public Dialog getDialog(Activity parent, String title, final List<ItemSelect> items, String buttonCancelText, OnDialogResultListener listener){

        this.onDialogResultListener = listener;

        dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // inflate and adjust layout
        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_select, null);
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        // Outside taps and back presses close the dialog without a callback, so in that case the
        // caller receives neither a position nor -1.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // A null cancel text is set as given rather than hiding the button, unlike QuestionDialog.
        TextView btnCancel = (TextView)layout.findViewById(R.id.tvButton2);
        btnCancel.setText(buttonCancelText);

        TextView tvTitle = (TextView)layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        ListView listview = (ListView) layout.findViewById(R.id.listView);
        ItemSelectDialogAdapter adapter = new ItemSelectDialogAdapter(parent, items);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The listener must be non-null, since both handlers call it directly, and the
                // result is delivered before the dialog is dismissed.
                onDialogResultListener.onResult(position);
                dialog.dismiss();

            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // -1 cannot match a row, because list positions start at 0.
                onDialogResultListener.onResult(-1);
                dialog.dismiss();
            }
        });


        TypefaceHelper.typeface(layout);

        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        return dialog;
    }

}

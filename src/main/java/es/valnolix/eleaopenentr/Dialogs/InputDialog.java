/*
 * Shows a titled dialog with one text field and reports the text entered through
 * OnDialogResultListener. The flags choose number or text input, password masking and an
 * exact-length rule. OK goes through closeDialog, which reports DIALOG_OK with the text. Cancel
 * reports DIALOG_CANCEL with "". The caller must show the returned Dialog.
 */
package es.valnolix.eleaopenentr.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

public class InputDialog extends DialogFragment {
    OnDialogResultListener onDialogResultListener;
    private Dialog return_dialog;

    /**
     * The Boolean flags are unboxed in the if statements, so passing null for any of them throws a
     * NullPointerException.
     */
    public Dialog getDialog(final Activity parent, final Boolean checkLength, Boolean isNumber, final Boolean isPassword, String title, String button, final OnDialogResultListener listener) {
        onDialogResultListener = listener;
        return_dialog = new Dialog(parent);
        return_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);


        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_input, null);

        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));

        return_dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return_dialog.setContentView(layout);

        return_dialog.setCanceledOnTouchOutside(true);
        return_dialog.setCancelable(true);

        TextView btn = (TextView) layout.findViewById(R.id.tvButton1);
        btn.setText(button);
        TextView btnCancel = (TextView) layout.findViewById(R.id.tvButton2);
        final EditText edt = (EditText) layout.findViewById(R.id.editText);
        // Later matches override earlier ones: number alone gives a numeric field, number plus
        // password gives a masked numeric field, and password alone gives masked text. With
        // neither flag, the layout's own input type stays.
        if (isNumber) {
            edt.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (isPassword && isNumber) {
            edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        if (isPassword && !isNumber) {
            edt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        // The filter blocks typing beyond INPUT_LENGHT, and the OK handler requires exactly that
        // length. So the text can never be too long, only too short.
        if (checkLength) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(Constants.INPUT_LENGHT);
            edt.setFilters(FilterArray);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkLength) {
                    // Shorter input keeps the dialog open and shows the length error. For a limit
                    // of N, N-1 characters is rejected.
                    if (edt.getText().toString().length() == Constants.INPUT_LENGHT) {
                        closeDialog(edt.getText().toString());
                    } else {
                        edt.setError(parent.getString(R.string.user_data_password_length));
                    }
                } else {
                    closeDialog(edt.getText().toString());
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel sends an empty string rather than null, so the text is always non-null in
                // the callback.
                onDialogResultListener.onResult(Constants.DIALOG_CANCEL, "");
                return_dialog.dismiss();
            }
        });

        TypefaceHelper.typeface(layout);

        return_dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;


        return return_dialog;

    }

    /**
     * The listener runs before the dismiss, and both OK paths in getDialog come through here.
     */
    private void closeDialog(String textToSend) {
        onDialogResultListener.onResult(Constants.DIALOG_OK, textToSend);
        return_dialog.dismiss();
    }


    public interface OnDialogResultListener {
        void onResult(String resultCode, String text);
    }
}

/*
 * Builds a confirm-style dialog with a title, a question and one or two buttons, and reports the
 * pressed button to a callback as a result code. getDialog stores the listener, sizes the inflated
 * layout from the parent window's visible frame, fills the texts and wires both buttons. Each
 * button reports its code and then dismisses. The dialog is returned without being shown, so the
 * caller must show it.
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
import android.widget.Button;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

public class QuestionDialog extends DialogFragment {


    OnDialogResultListener onDialogResultListener;

    public interface OnDialogResultListener{
        void onResult(String code);
    }

    /**
     * The click handlers read this field when clicked rather than capturing a copy, so they act on
     * whichever dialog the most recent getDialog call built.
     */
    private Dialog dialog;
    public Dialog getDialog(Activity parent, String title, String question, String buttonOkText, String buttonCancelText, OnDialogResultListener listener){

        this.onDialogResultListener = listener;

        dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // inflate and adjust layout
        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_question, null);
        // The minimum size is 90% of the visible frame, truncated to int: a 1080x1920 frame gives
        // at least 972x1728 pixels.
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));

        // A transparent window background means only the inflated layout's own drawing shows
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // A back press or an outside tap closes the dialog without any callback, because only the
        // two buttons report a result.
        dialog.setCancelable(true);

        Button buttonOk = (Button)layout.findViewById(R.id.tvButton1);
        buttonOk.setText(buttonOkText);

        Button btnCancel = (Button)layout.findViewById(R.id.tvButton2);
        // Passing null for the cancel text gives a single-button dialog, and GONE also frees the
        // button's space in the layout.
        if(buttonCancelText == null){
            btnCancel.setVisibility(View.GONE);
        }else{
            btnCancel.setText(buttonCancelText);
        }


        TextView tvTitle = (TextView)layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView tvQuestion = (TextView)layout.findViewById(R.id.tvQuestion);
        tvQuestion.setText(question);

        // The listener is optional here, and the code is sent before dismiss() is called, so the
        // callback runs while the dialog is still showing.
        buttonOk.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (onDialogResultListener != null) {
                    onDialogResultListener.onResult(Constants.DIALOG_OK);
                }
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (onDialogResultListener != null) {
                    onDialogResultListener.onResult(Constants.DIALOG_CANCEL);
                }
                dialog.dismiss();
            }
        });


        TypefaceHelper.typeface(layout);

        // Set after setContentView on the window's attributes, so the style's enter and exit
        // animations apply when the caller shows the dialog.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        return dialog;
    }

}

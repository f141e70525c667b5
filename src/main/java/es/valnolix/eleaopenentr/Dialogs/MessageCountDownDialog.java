/*
 * Shows a titled message with a seconds countdown and dismisses itself when the countdown ends.
 * The timer starts as soon as the dialog is built, not when the caller shows it, so it also runs
 * during any delay before show(). Touching outside or pressing back closes it early.
 */
package es.valnolix.eleaopenentr.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.R;

public class MessageCountDownDialog extends DialogFragment {
    private Dialog return_dialog;

    public Dialog getDialog(final Activity parent, String title, String msg, int segs) {
        return_dialog = new Dialog(parent);
        return_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);


        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_countdown, null);

        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));

        return_dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return_dialog.setContentView(layout);

        return_dialog.setCanceledOnTouchOutside(true);
        return_dialog.setCancelable(true);

        TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMsg = (TextView) layout.findViewById(R.id.tvMsg);
        tvMsg.setText(msg);
        final TextView tvSeconds = (TextView) layout.findViewById(R.id.tvSeconds);
        // segs is converted to milliseconds with 1000 ms ticks. Integer division shows whole
        // seconds left, e.g. 2999 ms remaining shows "2 segundos".
        new CountDownTimer(segs * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                tvSeconds.setText(millisUntilFinished / 1000 + " segundos");
            }

            // onFinish calls dismiss even when the user has already closed the dialog.
            public void onFinish() {
                return_dialog.dismiss();
            }
        }.start();

        TypefaceHelper.typeface(layout);

        return_dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;


        return return_dialog;

    }


}

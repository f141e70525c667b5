/*
 * Builds a cancelable, near-full-screen dialog that shows only a message. When no text is
 * supplied, the default loading string is shown. It has no listener, so the caller shows it and
 * dismisses it.
 */
package es.valnolix.eleaopenentr.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.R;

public class LoadingDialog extends DialogFragment {
    private Dialog return_dialog;

    public Dialog getDialog(final Activity parent, final String text) {
        return_dialog = new Dialog(parent);
        return_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);


        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_loading, null);

        TextView tvTitle = (TextView) layout.findViewById(R.id.tvText);
        // Both null and "" fall back to R.string.str_loading. Any other text, including blanks, is
        // shown as given.
        tvTitle.setText((text == null || text.isEmpty()) ? parent.getString(R.string.str_loading) : text);

        // The minimum size is 90% of the visible window frame, as in the other dialogs here.
        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));

        return_dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return_dialog.setContentView(layout);

        return_dialog.setCanceledOnTouchOutside(true);
        return_dialog.setCancelable(true);

        TypefaceHelper.typeface(layout);

        // It uses its own loading animation style, not the dialog_animation shared by the other
        // dialogs.
        return_dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_loading_animation;


        return return_dialog;

    }


}

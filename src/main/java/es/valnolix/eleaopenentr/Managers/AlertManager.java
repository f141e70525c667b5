/*
 * Shows a message as a multi-line snackbar over the given Activity, using the nispok Snackbar
 * builder.
 */
package es.valnolix.eleaopenentr.Managers;

import android.app.Activity;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;

public class AlertManager {
    public static void showAlert(Activity ctx, String message){
        Snackbar.with(ctx)
                .text(message)
                .type(SnackbarType.MULTI_LINE)
                .show(ctx);
    }
}

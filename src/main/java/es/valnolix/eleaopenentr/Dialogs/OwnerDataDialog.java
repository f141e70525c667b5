/*
 * Collects owner details (name, email, phone, password, lock name) in a dialog and returns them as
 * an Owner. The EditTexts and the parent activity are kept in fields so that, after getDialog has
 * run, the OK handler can validate them and build the Owner. OK dismisses and reports only when
 * every check passes. Otherwise errors are shown on the fields and the dialog stays open. Cancel
 * reports onCancelResult.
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Models.Owner;
import es.valnolix.eleaopenentr.R;

import java.util.ArrayList;

public class OwnerDataDialog extends DialogFragment {

    EditText name;
    EditText email;
    EditText phone;
    EditText password;
    EditText lockname;
    OwnerDialogResultListener onDialogResultListener;
    /**
     * Set in getDialog. Validation uses it to load the shake animation and the error strings, so
     * clicks work only after getDialog has run.
     */
    Activity parent;
    private Dialog return_dialog;
    private Owner ownerData;

    public Dialog getDialog(final Activity parent, final String title, final String brandValue, final OwnerDialogResultListener listener) {

        this.parent = parent;

        onDialogResultListener = listener;
        return_dialog = new Dialog(parent);
        return_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);


        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_owner_data, null);

        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));

        return_dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return_dialog.setContentView(layout);

        return_dialog.setCanceledOnTouchOutside(true);
        return_dialog.setCancelable(true);

        name = (EditText) layout.findViewById(R.id.ownerDataNameField);
        email = (EditText) layout.findViewById(R.id.ownerDataEmailField);
        phone = (EditText) layout.findViewById(R.id.ownerDataPhoneField);
        password = (EditText) layout.findViewById(R.id.ownerDataPasswordField);
        lockname = (EditText) layout.findViewById(R.id.ownerDataLockNameField);

        // The mandatory-field check walks this list, so all five fields must be non-blank.
        final ArrayList<EditText> fieldList = new ArrayList<EditText>();
        fieldList.add(name);
        fieldList.add(email);
        fieldList.add(phone);
        fieldList.add(password);
        fieldList.add(lockname);

        Button btnOk = (Button) layout.findViewById(R.id.ownerDataOk);
        Button btnNok = (Button) layout.findViewById(R.id.ownerDataCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onSuccessResult, the reverse of the cancel
                // handler's order.
                if (validateAllFields(fieldList)) {
                    return_dialog.dismiss();
                    onDialogResultListener.onSuccessResult(getOwner());
                }
            }
        });

        btnNok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDialogResultListener.onCancelResult();
                return_dialog.dismiss();
            }
        });

        return_dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        TypefaceHelper.typeface(layout);

        return return_dialog;

    }

    private void setTestData() {
        name.setText("Tester");
        email.setText("tester@mail.example");
        phone.setText("600000000");
        password.setText("PASSWORD");
        lockname.setText("EleaLock");
    }

    /**
     * Every check runs without stopping early, so all failing fields show errors at once. A later
     * setError on the same field replaces the earlier message. Limits: lock name at most 12
     * characters and accepted by the SDK, name and phone at most 16, password at least 6, e.g.
     * "abc12" (5) fails. Email is only checked for being non-blank.
     */
    private boolean validateAllFields(ArrayList<EditText> fields) {
        boolean valid = true;

        for (int i = 0; i < fields.size(); i++) {
            if (!validateText(fields.get(i).getText().toString())) {
                fields.get(i).startAnimation(AnimationUtils.loadAnimation(parent, R.anim.shake));
                fields.get(i).setError(parent.getResources().getString(R.string.owner_form_mandatory));
                valid = false;
            }
        }

        if (!EntrLockSdk.getInstance().isNameValid(lockname.getText().toString())) {
            lockname.setError(parent.getResources().getString(R.string.user_data_lockname_invalid));
            valid = false;
        }

        if (lockname.getText().toString().length() > 12) {
            lockname.setError(parent.getResources().getString(R.string.user_data_lockname_length));
            valid = false;
        }

        if (name.getText().toString().length() > 16) {
            name.setError(parent.getResources().getString(R.string.user_data_name_length));
            valid = false;
        }

        if (phone.getText().toString().length() > 16) {
            phone.setError(parent.getResources().getString(R.string.user_data_phone_length));
            valid = false;
        }

        if (password.getText().toString().length() < 6) {
            password.setError(parent.getResources().getString(R.string.user_data_password_length));
            valid = false;
        }

        return valid;
    }

    /**
     * Trimming makes whitespace-only input count as empty, e.g. "   " fails.
     */
    private boolean validateText(String stringToValidate) {
        return (stringToValidate.trim().length() > 0);
    }


    public interface OwnerDialogResultListener {
        public void onSuccessResult(Owner owner);

        public void onCancelResult();
    }

    /**
     * Copies the raw field text untrimmed. This runs only after validateAllFields has passed.
     */
    private Owner getOwner() {
        Owner owner = new Owner();

        owner.setEmail(email.getText().toString());
        owner.setLockName(lockname.getText().toString());
        owner.setPassword(password.getText().toString());
        owner.setPhone(phone.getText().toString());
        owner.setUserName(name.getText().toString());

        return owner;
    }
}

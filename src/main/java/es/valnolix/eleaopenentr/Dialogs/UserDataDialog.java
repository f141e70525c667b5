/*
 * Collects a new user's name, password, PIN and role in a form dialog, then hands back a UserData
 * on OK or calls a cancel callback. getDialog stores the parent activity and the field views in
 * instance fields, which setHintData, validateAllFields and getUser read later, so those methods
 * only work after getDialog has run. OK validates every field, and only when all rules pass does
 * it dismiss and build the UserData from the current field text. Cancel reports and then
 * dismisses. The dialog is returned unshown.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Models.UserData;
import es.valnolix.eleaopenentr.R;

import java.util.ArrayList;

public class UserDataDialog extends DialogFragment {


    UserDataDialogResultListener onDialogResultListener;

    private Dialog dialog;
    EditText userName;
    RadioGroup userRole;
    EditText userPass;
    EditText userPin;

    private UserData userData;
    Activity parent;

    public Dialog getDialog(Activity parent, String title, UserDataDialogResultListener listener){
        this.parent = parent;
        this.onDialogResultListener = listener;

        dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = parent.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // inflate and adjust layout
        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_user_data, null);
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        userName = (EditText) layout.findViewById(R.id.userDataNameField);
        userRole = (RadioGroup) layout.findViewById(R.id.userDataRoleField);
        userPass = (EditText) layout.findViewById(R.id.userDataPasswordField);
        userPin = (EditText) layout.findViewById(R.id.userDataPinField);


        // Only the three text fields go through the blank check, and the role group is not
        // validated, so an unchecked role still passes.
        final  ArrayList<EditText> fieldList = new ArrayList<>();
        fieldList.add(userName);
        fieldList.add(userPass);
        fieldList.add(userPin);

        Button btnOk = (Button) layout.findViewById(R.id.ownerDataOk);
        Button btnNok = (Button) layout.findViewById(R.id.ownerDataCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View V) {
                // On failure the dialog stays open with errors on the offending fields, so the
                // user can correct them and press OK again.
                if (validateAllFields(fieldList)) {
                    dialog.dismiss();
                    onDialogResultListener.onSuccessResult(getUser());
                }
            }
        });

        btnNok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogResultListener.onCancelResult();
                dialog.dismiss();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        TypefaceHelper.typeface(layout);

        // Runs last, and it relies on parent and the field views assigned earlier in this method.
        setHintData();

        return dialog;
    }

    private void setHintData(){
        userName.setHint(parent.getResources().getString(R.string.user_data_hint1));
        userPass.setHint(parent.getResources().getString(R.string.user_data_hint2));
        userPin.setHint(parent.getResources().getString(R.string.user_data_hint3));

    }

    /**
     * Every rule runs even after one fails, so all errors appear at once instead of stopping at
     * the first.
     */
    private boolean validateAllFields(ArrayList<EditText> fields) {
        boolean valid = true;
        Animation shake;
        // Blank means empty after trim: a field holding only spaces shakes and gets the mandatory
        // error.
        for (int i = 0; i < fields.size(); i++) {
            if (!validateText(fields.get(i).getText().toString())) {
                shake = AnimationUtils.loadAnimation(parent, R.anim.shake);
                fields.get(i).startAnimation(shake);
                fields.get(i).setError(parent.getResources().getString(R.string.owner_form_mandatory));
                valid = false;
            }
        }

        // A later setError on the same field replaces the earlier message, so an empty password
        // first gets the mandatory error, then this length error, and the length error is what
        // shows.
        if (userPass.getText().toString().length()<6){
            userPass.setError(parent.getResources().getString(R.string.user_data_password_length));
            valid = false;
        }

        // Length counts the raw, untrimmed text, so a 13-character name fails here, and the SDK
        // name check below may overwrite this message.
        if (userName.getText().toString().length()>12){
            userName.setError(parent.getResources().getString(R.string.user_data_username_length));
            valid = false;
        }

        // The SDK check runs last among the name rules, so its message wins whenever it also
        // fails.
        if (!EntrLockSdk.getInstance().isNameValid(userName.getText().toString())){
            userName.setError(parent.getResources().getString(R.string.user_data_username_invalid));
            valid = false;
        }

        // The PIN rule reuses the password-length message, so a 4-digit PIN such as 1234 fails
        // here with that text.
        if (userPin.getText().toString().length()<6){
            userPin.setError(parent.getResources().getString(R.string.user_data_password_length));
            valid = false;
        }

        return valid;
    }

    private boolean validateText(String stringToValidate) {
        return stringToValidate.trim().length() > 0;
    }

    /**
     * Reads the live field text at the moment of the call, and is only called from the OK handler
     * after validation has passed.
     */
    private UserData getUser(){
        UserData userData = new UserData();
        userData.setUserName(userName.getText().toString());
        // If setPin throws, the pin field shows the mandatory error, but the method still goes on
        // to set the remaining values and return the object.
        try {
            userData.setPin(userPin.getText().toString());
        } catch (Exception e) {
            userPin.setError(getResources().getString(R.string.owner_form_mandatory));
        }

        // The expiration time is fixed at 1 for every user built here.
        userData.setExpirationTime(1);
        userData.setPassword(userPass.getText().toString());
        // Any selection other than the regular-user button maps to role 1, including no selection,
        // where getCheckedRadioButtonId returns -1.
        if(R.id.regular_user == (userRole.getCheckedRadioButtonId())){
            userData.setRole(0);
        }else {
            userData.setRole(1);
        }

        return userData;
    }

    public interface UserDataDialogResultListener{
        void onSuccessResult(UserData userData);
        void onCancelResult();
    }

}

/*
 * Runs the setup screen for a Bluetooth lock through the lock SDK singleton. The user searches for
 * locks, picks one, and connects to it. Depending on the lock's initialize state, the screen then
 * collects owner data (optionally after scanning a barcode to fetch a brand), asks for a recovery
 * password, or lists the users when the connected key belongs to the owner. Each SDK request is
 * asynchronous: its result comes back through an overridden LockActivity callback (onStopScan,
 * onLockConnection, onSetOwner, onGetUsers and others), which closes the shared progress dialog
 * and starts the next step. The steps share currentLock, lockConnected, the cached owner password,
 * the users list and the provider fields. On failure, resetStatus, hideUserList and initStatus
 * together return the screen to its starting state.
 */
package es.valnolix.eleaopenentr.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.vision.barcode.Barcode;
import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.app.LockActivity;
import com.melvelia.multilocksdk.helpers.KeepAlive;
import com.melvelia.multilocksdk.helpers.Provider;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;
import com.norbsoft.typefacehelper.TypefaceHelper;

import dmax.dialog.SpotsDialog;

import es.valnolix.eleaopenentr.Adapters.UsersAdapter;
import es.valnolix.eleaopenentr.Dialogs.InputDialog;
import es.valnolix.eleaopenentr.Dialogs.OwnerDataDialog;
import es.valnolix.eleaopenentr.Dialogs.QuestionDialog;
import es.valnolix.eleaopenentr.Dialogs.SelectDialog;
import es.valnolix.eleaopenentr.Dialogs.UserDataDialog;
import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Managers.AlertManager;
import es.valnolix.eleaopenentr.Models.ItemSelect;
import es.valnolix.eleaopenentr.Models.Owner;
import es.valnolix.eleaopenentr.Models.UserData;
import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de la puerta TESA
 */
public class ConfigTesaActivity extends LockActivity {

    /**
     * Tag for every printText log line.
     */
    private static final String TAG = ConfigTesaActivity.class.getSimpleName();

    @BindView(R.id.lock_container)
    RelativeLayout lockContainer;
    @BindView(R.id.users_contaier)
    CardView usersContainer;
    @BindView(R.id.tesa_search_button)
    Button searchLocksButton;
    /**
     * Card that offers the barcode scanner; setScanState shows it only while no scanned value is
     * held.
     */
    @BindView(R.id.tesa_scan_card)
    CardView scanCard;
    @BindView(R.id.tesa_scan_button)
    Button scanButton;
    @BindView(R.id.addUserButton)
    Button addUserButton;
    @BindView(R.id.lock_name)
    TextView lockName;
    @BindView(R.id.userList)
    ListView userList;

    /**
     * Last scanner result; its raw value is copied to codeBarValue and sent to getBrand.
     */
    private Barcode currentBarCode;
    /**
     * Its nullness drives scanCard visibility: null shows the card, non-null hides it.
     */
    private String codeBarValue;
    /**
     * Lock picked from the scan list, replaced by the SDK's connected lock once pairing is
     * confirmed; cleared by a new search, a disconnect and resetStatus.
     */
    private Lock currentLock;
    /**
     * Backing list for the user adapter; it is mostly replaced rather than edited, so an adapter
     * built earlier keeps the old list.
     */
    private List<User> users;
    private Owner currentOwner;
    /**
     * Brand name from onGetBrand; when non-null, tryToAddOwner uses providerByte instead of the
     * SDK's default provider constant.
     */
    private String providerValue;
    private byte providerByte;
    /**
     * Password cached after the first prompt, so later tryToGetUsers calls go straight to the SDK;
     * cleared only by resetStatus.
     */
    private String currentOwnerPass;

    /**
     * Coarse stage of the setup flow; only showMessageIfNeeded reads it, to decide whether a
     * failed user search resets the lock.
     */
    private enum TesaStatus {
        INIT,
        SEARCHING_LOCKS,
        CONNECTING,
        SEARCHING_USERS,
        CONNECTED
    }

    private TesaStatus currentStatus = TesaStatus.INIT;
    private EleaApp eleaApp;
    private Handler handler = new Handler();

    /**
     * The single shared progress dialog; null means none is open, and hideDialog nulls it so the
     * next showDialog builds a new one.
     */
    AlertDialog dialog;

    /**
     * Rebuilt on every showUserList call over the users list current at that moment.
     */
    UsersAdapter adapter;

    /**
     * Set by the first onLockConnection result after a connect attempt; while true, later
     * connection callbacks are ignored until searchAction or resetStatus clears it.
     */
    Boolean lockConnected = false;

    /**
     * Scan results, replaced in onStopScan; the selection dialog's positions index straight into
     * this list.
     */
    ArrayList<Lock> locks = new ArrayList<>();


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item closes the screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_tesa);
        // Views must be bound before addListeners and initStatus run, because both touch the bound
        // fields.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.config_tesa_activity_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        eleaApp = ((EleaApp) getApplication());

        addListeners();
        initStatus();
    }

    /**
     * Hides the lock, scan and user panels and reapplies the typeface to the activity's views; it
     * does not clear any session field, which is resetStatus's job.
     */
    private void initStatus() {
        setCurrentStatus(TesaStatus.INIT);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockContainer.setVisibility(View.GONE);
                scanCard.setVisibility(View.GONE);
                usersContainer.setVisibility(View.GONE);
                TypefaceHelper.typeface(ConfigTesaActivity.this);
            }
        });
    }

    /**
     * Fills the screen with sample data and shows the user list.
     */
    private void testingData() {
        initMockupData();
        showUserList();
    }

    /**
     * Adds ten sample locks, named with their index, and ten users with a long name that wraps
     * onto two lines.
     */
    private void initMockupData() {

        users = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            locks.add(new Lock("Cerradura" + i, i));
            users.add(new User("Nombre largo para que salte a dos lineas", 0));
        }


    }

    private void addListeners() {

        // Each search starts from scratch (see searchAction).
        searchLocksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchAction();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanner = new Intent(ConfigTesaActivity.this, ScannerActivity.class);
                scanner.putExtra(ScannerActivity.AUTO_FOCUS, true);
                // The brand found from the code is set on the connected lock, so the lock stays
                // connected while the scanner is in front.
                KeepAlive.setIsKeepAliveSetOwner(true);
                // Request code 0 is matched in onActivityResult, which also clears the keep-alive
                // flag.
                startActivityForResult(scanner, 0);
            }
        });

        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form's success path ends in createNewKey, and onAddUser then reloads the
                // list.
                showUserDataForm();
            }
        });
    }

    /**
     * Drops the current selection and its panels before scanning, so the result in onStopScan
     * starts a fresh choice.
     */
    private void searchAction() {
        setCurrentStatus(TesaStatus.SEARCHING_LOCKS);
        lockConnected = false;
        currentLock = null;
        setLockState();
        hideUserList();
        startScanning();
    }

    private void startScanning() {
        // Skips a second scan, and a second progress dialog, while one is already running.
        if (!EntrLockSdk.getInstance().isScanning()) {
            EntrLockSdk.getInstance().scanForLocks(true);
            showDialog(getString(R.string.config_tesa_serching));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The keep-alive flag is cleared for every result of the scanner request, including a
        // cancel with no data, before the barcode is checked.
        if (requestCode == 0) {
            KeepAlive.setIsKeepAliveSetOwner(false);
        }
        if (requestCode == 0 && data != null && data.hasExtra(ScannerActivity.BARCODE)) {
            // The barcode's raw value hides the scan card and is sent to getBrand; the reply
            // arrives in onGetBrand, which opens the owner form.
            currentBarCode = (Barcode) data.getExtras().get(ScannerActivity.BARCODE);
            codeBarValue = currentBarCode.rawValue;
            setScanState();
            tryToGetBrand(codeBarValue);
        }
    }

    /**
     * Offers the found locks in a selection dialog and connects to the one chosen; with no locks
     * it only shows an alert.
     */
    private void showLocksSpinner() {
        if (locks.size() > 0) {

            List<ItemSelect> list = new ArrayList<>();
            for (int i = 0; i < locks.size(); i++) {
                // Item ids are the list indexes as strings: three locks give "0", "1" and "2" with
                // their names.
                list.add(new ItemSelect("" + i, locks.get(i).getName()));
            }
            Dialog dialog = new SelectDialog().getDialog(this, getString(R.string.config_tesa_lock_list_title), list, getString(R.string.btn_cancel), new SelectDialog.OnDialogResultListener() {
                @Override
                public void onResult(int position) {
                    // A negative position is treated as no choice, and nothing is connected.
                    if (position > -1) {
                        currentLock = locks.get(position);
                        printText("showLocksSpinner > currentLock.getInitializeState: " + currentLock.getInitializeState());
                        connectToLock(currentLock);
                    }
                }
            });

            dialog.show();
        } else {
            showAlertInMainThreat(getString(R.string.config_tesa_no_locks));
        }
    }

    /**
     * The only caller passes currentLock, which must be non-null because the log line reads it;
     * the result arrives in onLockConnection.
     */
    private void connectToLock(Lock lockToConnect) {
        printText("Connecting... > " + currentLock.getName() + " InitializeState: " + currentLock.getInitializeState());
        setCurrentStatus(TesaStatus.CONNECTING);
        setLockState();
        showDialog(getString(R.string.config_tesa_connectiog));
        EntrLockSdk.getInstance().connectLock(lockToConnect);
    }

    /**
     * Opens the owner form on the UI thread, prefilled with providerValue, which is null when no
     * brand was scanned. Success stores the owner and calls tryToAddOwner; cancel does nothing.
     */
    private void showOwnerForm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new OwnerDataDialog().getDialog(ConfigTesaActivity.this, getString(R.string.owner_data_title), providerValue, new OwnerDataDialog.OwnerDialogResultListener() {
                    @Override
                    public void onCancelResult() {

                    }

                    @Override
                    public void onSuccessResult(Owner ownerData) {
                        if (ownerData != null) {
                            currentOwner = ownerData;
                            tryToAddOwner(ownerData);
                        } else {
                            showAlertInMainThreat(getString(R.string.config_tesa_error_owner_data_error));
                        }
                    }
                });
                dialog.show();
            }
        });
    }


    /**
     * Opens the new-user form; valid data goes to tryToAddUser, and null data shows the owner-data
     * error alert.
     */
    private void showUserDataForm() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new UserDataDialog().getDialog(ConfigTesaActivity.this, getString(R.string.str_devices), new UserDataDialog.UserDataDialogResultListener() {
                    @Override
                    public void onCancelResult() {

                    }

                    @Override
                    public void onSuccessResult(UserData userData) {
                        if (userData != null) {
                            tryToAddUser(userData);
                        } else {
                            showAlertInMainThreat(getString(R.string.config_tesa_error_owner_data_error));
                        }
                    }
                });
                dialog.show();
            }
        });
    }


    /**
     * Builds an SDK User from the form's name and role.
     */
    private User getUserFromForm(UserData userdata) {

        return new User(userdata.getUserName(), userdata.getRole());
    }


    /**
     * Shows the user panel with a fresh adapter. A tap reads the users field at tap time to pick
     * the user to delete.
     */
    private void showUserList() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usersContainer.setVisibility(View.VISIBLE);

                adapter = new UsersAdapter(ConfigTesaActivity.this, users);
                userList.setAdapter(adapter);

                userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        askAboutDelete(users.get(position));
                    }
                });
            }
        });
    }


    /**
     * Show delete dialog
     *
     * @param userData
     */
    private void askAboutDelete(final User userData) {
        String title = getString(R.string.str_atencion);
        // The question reads like "<user_delete_ask text> Name?" with the name trimmed; only
        // DIALOG_OK goes on to the password prompt.
        String question = getString(R.string.user_delete_ask) + " " + userData.getUserName().trim() + "?";
        String btn_yes = getString(R.string.btn_yes);
        String btn_no = getString(R.string.btn_no);
        Dialog dialog = new QuestionDialog().getDialog(this, title, question, btn_yes, btn_no,
                new QuestionDialog.OnDialogResultListener() {
                    @Override
                    public void onResult(String state) {
                        if (state.equals(Constants.DIALOG_OK)) {
                            tryToRemoveUser(userData);
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Also resets users to an empty list, so a later tap or reload starts from nothing.
     */
    private void hideUserList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usersContainer.setVisibility(View.GONE);
                users = new ArrayList<>();
            }
        });
    }

    /**
     * Logs currentLock at call time, while the posted UI block reads the field again when it runs,
     * so it shows whatever the lock is by then.
     */
    private void setLockState() {
        printText("setLockState");
        if (currentLock != null) {
            printText("setLockState: " + currentLock.getName());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentLock != null) {
                    lockName.setText(currentLock.getName());
                    lockContainer.setVisibility(View.VISIBLE);
                } else {
                    lockName.setText("");
                    lockContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called after a barcode result to hide the card, and for an uninitialized lock to offer
     * scanning while no value is held.
     */
    private void setScanState() {
        printText("setScanState");
        if (codeBarValue != null) {
            printText("setScanState:" + codeBarValue);
        } else {
            printText("setScanState NULL");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (codeBarValue != null) {
                    scanCard.setVisibility(View.GONE);
                } else {
                    scanCard.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Dismisses and forgets the shared progress dialog on the UI thread; safe to call when none is
     * open.
     */
    private void hideDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;

                }
            }
        });
    }

    /**
     * Reuses an open dialog, so its text stays the text it was built with. A new message only
     * appears after hideDialog has cleared the field.
     */
    private void showDialog(final String textToShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = new SpotsDialog(ConfigTesaActivity.this, textToShow);
                }
                dialog.show();
            }
        });
    }

    /**
     * Input prompt used for passwords, codes and key names; setCancelable(false) stops back
     * presses and outside touches from dismissing it, so it closes through its buttons.
     */
    private void showPasswordDialog(final String message, final InputDialog.OnDialogResultListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new InputDialog().getDialog(ConfigTesaActivity.this, true, false, true, message, getString(R.string.btn_accept), listener);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Sends the owner's data to the lock, with an empty third argument; success or failure arrives
     * in onSetOwner. Only synchronous exceptions reach the generic alert here.
     */
    private void tryToAddOwner(Owner owner) {
        printText("tryToAddOwner " + owner.getUserName());
        showDialog(getString(R.string.config_tesa_adding_owner));

        String email = owner.getEmail();
        String userName = owner.getUserName();
        String password = owner.getPassword();
        String lockName = owner.getLockName();
        String phone = owner.getPhone();

        printText("tryToAddOwner " + providerByte + " " + email + " " + userName + "  " + lockName + " " + phone);

        try {
            // providerValue is non-null only after onGetBrand, and onGetBrand also set
            // providerByte, so the two always match when used.
            EntrLockSdk.getInstance().setOwner(email, userName, "", password, lockName, providerValue != null ? providerByte : Provider.TESSA_BYTE);
        } catch (Exception e) {
            showAlertInMainThreat(getString(R.string.config_tesa_error));
        }
    }

    /**
     * Asks the lock for a new key with the form's name, role, password, PIN and expiration; the
     * success callback is onAddUser.
     */
    private void tryToAddUser(UserData userData) {
        printText("tryToAddUser " + userData.getUserName());
        getUserFromForm(userData);
        try {
            EntrLockSdk.getInstance().createNewKey(userData.getUserName(), userData.getRole(), userData.getPassword(), userData.getPin(), userData.getExpirationTime());
        } catch (Exception e) {
            showAlertInMainThreat(getString(R.string.config_tesa_error));
        }
    }

    /**
     * Asks for a password and passes it with the user to deleteUser; onDeleteUser then reloads the
     * list.
     */
    private void tryToRemoveUser(final User userToRemove) {
        printText("tryToRemoveUser " + userToRemove.getUserName());
        String msg = getString(R.string.config_tesa_user_remove);

        showPasswordDialog(msg, new InputDialog.OnDialogResultListener() {
            @Override
            public void onResult(String state, String value) {
                if (value != null) {
                    printText("tryToRemoveUser pass received");
                }
                if (state.equals(Constants.DIALOG_OK)) {
                    try {
                        EntrLockSdk.getInstance().deleteUser(userToRemove, value);
                    } catch (Exception e) {
                        showAlertInMainThreat(getString(R.string.config_tesa_error));
                    }

                } else {
                    printText("tryToRemoveUser  CANCEL");
                }
            }
        });

    }

    /**
     * Two-step: with no cached password it prompts, stores the value and calls itself, and the
     * second call takes the first branch and requests the users. Cancel resets the whole lock
     * state. An OK with a null value leaves the cache empty, so the prompt appears again.
     */
    private void tryToGetUsers() {
        printText("tryToGetUsers");
        if (currentOwnerPass != null) {
            setCurrentStatus(TesaStatus.SEARCHING_USERS);
            // The SEARCHING_USERS status makes an error with code 7 reset the lock (see
            // showMessageIfNeeded).
            showDialog(getString(R.string.config_tesa_user_searching));
            try {
                EntrLockSdk.getInstance().getUsers(currentOwnerPass);
            } catch (Exception e) {
                showAlertInMainThreat(getString(R.string.config_tesa_error));
            }
        } else {
            String msg = getString(R.string.config_tesa_lock_recovery);
            showPasswordDialog(msg, new InputDialog.OnDialogResultListener() {
                @Override
                public void onResult(String state, String value) {
                    if (state.equals(Constants.DIALOG_OK)) {
                        printText("tryToGetUsers: password received");
                        currentOwnerPass = value;
                        tryToGetUsers();

                    } else {
                        printText("tryToGetUsers CANCEL");
                        resetLockStatus();
                    }
                }
            });
        }
    }

    /**
     * Prompts for a password, caches it and requests a new key named after the connected lock's
     * current key; the reply arrives in onGetNewKey.
     */
    private void tryToGetNewkey() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = getString(R.string.config_tesa_lock_recovery);
                showPasswordDialog(msg, new InputDialog.OnDialogResultListener() {
                    @Override
                    public void onResult(String state, String value) {
                        if (state.equals(Constants.DIALOG_OK)) {
                            printText("tryToGetNewKey: password received");
                            currentOwnerPass = value;

                            try {
                                EntrLockSdk.getInstance().getNewKey(value, currentLock.getKey().getName());
                            } catch (Exception e) {
                                showAlertInMainThreat(getString(R.string.config_tesa_error));
                            }

                        } else {
                            printText("tryToGetNewkey  CANCEL");
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike the other requests, setAdminCode answers synchronously with a boolean, so the result
     * alert is shown right here.
     */
    private void tryToSetAdminCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = getString(R.string.config_tesa_lock_recovery);
                showPasswordDialog(msg, new InputDialog.OnDialogResultListener() {
                    @Override
                    public void onResult(String state, String value) {
                        if (state.equals(Constants.DIALOG_OK)) {
                            printText("tryToSetAdminCode: code received");
                            currentOwnerPass = value;

                            if (EntrLockSdk.getInstance().setAdminCode(value)) {
                                showAlertInMainThreat("Success seteando el admin code");
                            } else {
                                showAlertInMainThreat("Error seteando el admin code");
                            }
                        } else {
                            printText("tryToSetAdminCode  CANCEL");
                        }
                    }
                });
            }
        });
    }


    /**
     * Prompts for the recovery password, caches it and calls recoverLock, whose result arrives in
     * onLockRecover; cancel resets the whole lock state.
     */
    private void tryToRecoveryLock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = getString(R.string.config_tesa_lock_recovery);
                showPasswordDialog(msg, new InputDialog.OnDialogResultListener() {
                    @Override
                    public void onResult(String state, String value) {
                        printText("tryToRecoveryLock: " + state);
                        if (state.equals(Constants.DIALOG_OK)) {
                            currentOwnerPass = value;
                            try {
                                EntrLockSdk.getInstance().recoverLock(value);
                            } catch (Exception e) {
                                showAlertInMainThreat(getString(R.string.config_tesa_error));
                            }
                        } else {
                            resetLockStatus();
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the session fields first, then the user panel and list, then the remaining panels.
     */
    private void resetLockStatus() {
        resetStatus();
        hideUserList();
        initStatus();
    }


    /**
     * Sends the scanned value to the SDK; the reply comes back through onGetBrand.
     */
    private void tryToGetBrand(String scanResult) {
        printText("tryToGetBrand: " + scanResult);
        showDialog(getResources().getString(R.string.config_tesa_getting_code));
        try {
            EntrLockSdk.getInstance().getBrand(scanResult);
        } catch (Exception e) {
            showAlertInMainThreat(getString(R.string.config_tesa_error));
        }
    }


    /**
     * Takes a password obtained earlier, asks for the new key's name, and requests the key with
     * both; the result arrives in onGetNewKey.
     */
    private void askKeyName(final String passwordValue) {
        showPasswordDialog(getString(R.string.config_tesa_new_key_name), new InputDialog.OnDialogResultListener() {
            @Override
            public void onResult(String state, String value) {
                if (state.equals(Constants.DIALOG_OK)) {
                    showDialog(getResources().getString(R.string.config_tesa_key_generating));
                    printText("value:" + value);
                    try {
                        EntrLockSdk.getInstance().getNewKey(passwordValue, value);
                    } catch (Exception e) {
                        showAlertInMainThreat(getString(R.string.config_tesa_error));
                    }
                } else {
                    printText("askKeyName  CANCEL");
                }
            }
        });
    }

    /**
     * Replaces the list with the lock's users, shows it, closes the progress dialog and marks the
     * flow connected.
     */
    @Override
    public void onGetUsers(ArrayList<User> users) {
        printText("onGetUsers: " + users.size());
        this.users = users;
        showUserList();
        hideDialog();
        setCurrentStatus(TesaStatus.CONNECTED);
    }

    @Override
    public void onAddUser() {
        printText("onAddUser");
        showAlertInMainThreat(getString(R.string.config_tesa_user_added_success));
        // Reloads with the cached password, so no prompt appears if one was given earlier.
        tryToGetUsers();
    }

    @Override
    public void onDeleteUser() {
        printText("onDeleteUser");
        // Re-load users
        tryToGetUsers();
    }

    @Override
    public void onLockConnection(boolean success) {
        printText("onLockConnection: " + success);
        // Acts only on the first result after a lock was picked. A failed attempt leaves
        // lockConnected false, so the next attempt is still handled.
        if (lockConnected == false && currentLock != null) {
            lockConnected = success;
            hideDialog();
            if (success) {
                printLockData();
                // Only the uninitialized, initialized, keys-pending and paired states lead anywhere.
                // An uninitialized lock opens the owner form, an initialized one (keys pending or
                // not) asks for the recovery password, and a paired one checks whether the key
                // belongs to the owner. Fast keys pending and uncalibrated only log, and any other
                // value does nothing beyond closing the progress dialog.
                switch (currentLock.getInitializeState()) {
                    case Lock.LOCK_STATE_UNINITIALIZED:
                        printText("LOCK_STATE_UNINITIALIZED");
                        // A new lock can also take its brand from its serial's QR code.
                        setScanState();
                        showOwnerForm();
                        break;

                    case Lock.LOCK_STATE_INITIALIZED:
                        printText("LOCK_STATE_INITIALIZED");
                        tryToRecoveryLock();
                        break;

                    case Lock.LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING:
                        printText("LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING");
                        tryToRecoveryLock();
                        break;

                    case Lock.LOCK_STATE_INITIALIZED_WITH_FAST_KEYS_PENDING:
                        printText("LOCK_STATE_INITIALIZED_WITH_FAST_KEYS_PENDING");
                        break;

                    case Lock.LOCK_STATE_PAIRED:
                        printText("LOCK_STATE_PAIRED");
                        // Key and user data are read from the SDK's connected lock, not from the
                        // object picked in the scan list.
                        currentLock = EntrLockSdk.getInstance().getConnectedLock();
                        printText("LOCK_STATE_PAIRED key name:" + currentLock.getKey().getName());
                        printText("LOCK_STATE_PAIRED key user is owner:" + currentLock.getKey().getUser().isOwner());
                        printText("LOCK_STATE_PAIRED key user state:" + currentLock.getKey().getUser().getUserState());
                        printText("LOCK_STATE_PAIRED key user is disable:" + currentLock.getKey().getUser().isDisable());
                        printText("LOCK_STATE_PAIRED MODE:" + currentLock.getKey().getMode());
                        // A paired key that does not belong to the owner falls back to password
                        // recovery.
                        if (!showUserListIfOwner()) {
                            tryToRecoveryLock();
                        }
                        break;

                    case Lock.LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED:
                        printText("LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED");
                        break;
                }
            } else {
                // A failed connection clears the session and hides every panel, the same as
                // resetLockStatus.
                showAlertInMainThreat(getString(R.string.config_tesa_error_connection));
                resetStatus();
                hideUserList();
                initStatus();
            }
        }
    }

    /**
     * Logs the lock's properties; an exception from any getter is logged, not rethrown, so the
     * connection flow goes on.
     */
    public void printLockData() {
        try {
            printText("LOCK DATA::::::::::::::::::");
            printText("getWallReader: " + currentLock.getWallReader());
            printText("getBleIndex: " + currentLock.getBleIndex());
            printText("getBattery: " + currentLock.getBattery());
            printText("getLockVolume: " + currentLock.getLockVolume());
            printText("getWallReader: " + currentLock.getWallReader());
            printText("getIntegrationUnit: " + currentLock.getIntegrationUnit());
            printText("doorDirection: " + currentLock.getDoorDirection());
            printText("getInitializeState: " + currentLock.getInitializeState());
            printText("getProvider: " + currentLock.getProvider());
            printText("getName: " + currentLock.getName());
            printText("getVersion: " + currentLock.getVersion());
            printText("getId: " + currentLock.getId());
            printText("getModel: " + currentLock.getModel());
            printText("getFirmware: " + currentLock.getFirmware());
            printText("getBleVersion: " + currentLock.getBleVersion());
            printText("getMcuVersion: " + currentLock.getMcuVersion());
            printText("getBootloaderVersion: " + currentLock.getBootloaderVersion());
            printText("getLockSn: " + currentLock.getLockSn());
            printText("getCommVersion: " + currentLock.getCommVersion());
            printText("isSnResponseArrived: " + currentLock.isSnResponseArrived());
            printText("getRadioVersion: " + currentLock.getRadioVersion());
            printText(":::::::::::::::::::::::::::::::");
        } catch (Exception e) {
            printText(e.getMessage());
        }
    }


    /**
     * Needs currentLock with a key and user. For an owner it shows a one-entry list with the
     * owner's own user at once, then requests the full list, which replaces it in onGetUsers.
     * Otherwise it returns false and changes nothing.
     */
    private Boolean showUserListIfOwner() {
        Boolean isOwner = false;
        if (currentLock.getKey().getUser().isOwner()) {
            users = new ArrayList<>();
            users.add(currentLock.getKey().getUser());
            showUserList();
            tryToGetUsers();
            isOwner = true;
        }
        return isOwner;
    }

    @Override
    public void onLockRecover(Bundle lockBundle) {
        printText("onLockRecover " + lockBundle);
        // A non-null bundle means recovery succeeded; both branches end in tryToGetUsers, the
        // owner one after showing the owner's entry.
        if (lockBundle != null) {
            if (!showUserListIfOwner()) {
                // User not owner, refresh userList
                tryToGetUsers();
            }
        } else {
            // On failure the connected lock's name is only logged, and the alert is shown.
            Lock connectedLock = EntrLockSdk.getInstance().getConnectedLock();
            if (connectedLock != null) {
                printText("onLockRecover > getConnectedLock " + connectedLock.getName());
            }
            showAlertInMainThreat(getString(R.string.config_tesa_error_connection));
        }
    }

    @Override
    public void onLockDisconnected(boolean disconnectUnexpected) {
        printText("onLockDisconnected" + disconnectUnexpected);
        // Drops the lock and hides the panels but keeps the cached password and the other session
        // fields, which only resetStatus clears.
        lockConnected = disconnectUnexpected;
        currentLock = null;
        showAlertInMainThreat("La cerradura se ha desconectado de la aplicación.");
        initStatus();
    }

    @Override
    public void onGetNewKey(Bundle authData) {
        printText("onGetNewKey");
        // A non-null bundle means the key was created, and the list is reloaded; otherwise an
        // alert is shown and the progress dialog is left as it is.
        if (authData != null) {
            hideDialog();
            tryToGetUsers();
        } else {
            showAlertInMainThreat("Error getting the new key");
            printText("onGetNewKey: Error getting the new key");
        }
    }

    @Override
    public void onGetBrand(byte provider, String provName) {
        printText("onGetBrand:" + provider + " " + provName);
        hideDialog();
        // Stores the brand for tryToAddOwner's provider choice and opens the owner form prefilled
        // with the name.
        providerValue = provName;
        providerByte = provider;
        showOwnerForm();
    }

    @Override
    public void onSetOwner(Bundle lockBundle) {
        printText("onSetOwner:" + lockBundle);
        hideDialog();
        // On success the users are requested; if no password is cached, tryToGetUsers prompts for
        // one first.
        if (lockBundle != null) {
            tryToGetUsers();
        } else {
            showAlertInMainThreat(getString(R.string.config_tesa_error_setowner));
        }
    }

    @Override
    public void onConnectAttemptFailed() {
        printText("onConnectAttemptFailed");
    }

    @Override
    public void onBluetoothGattConnected() {
        printText("onBluetoothGattConnected");
    }

    @Override
    public void onDoKdf() {
        printText("onDoKdf");
    }

    @Override
    public void onReadyToCommunicate() {
        printText("onReadyToCommunicate");
    }

    @Override
    public void onStopScan(ArrayList<Lock> locksFound) {
        // The superclass runs first; then the found locks replace the list and the picker opens.
        super.onStopScan(locksFound);
        printText("onStopScan: " + locksFound.size());
        locks = locksFound;
        hideDialog();
        showLocksSpinner();
    }

    @Override
    public void onGetLockSn(String sn) {
        printText("onGetLockSn: " + sn);
    }

    @Override
    protected void onDestroy() {
        // Disconnects the lock after the superclass's teardown; an exception only shows the
        // generic alert.
        super.onDestroy();
        printText("onDestroy");
        try {
            EntrLockSdk.getInstance().disconnectLock();
        } catch (Exception e) {
            showAlertInMainThreat(getString(R.string.config_tesa_error));
        }
    }

    /**
     * Logs the error's message, domain and code, closes the progress dialog and picks the alert in
     * showMessageIfNeeded.
     */
    @Override
    public void onError(Error error) {
        printText("onError");
        if (error.mErrorMsg != null) {
            printText("Error mErrorMsg" + error.mErrorMsg);
        }
        if (error.mDomain != null) {
            printText("Error mDomain" + error.mDomain);
        }

        printText("Error mErrorCode" + error.mErrorCode);

        hideDialog();
        showMessageIfNeeded(error);
    }

    /**
     * Branches are tested in order on the code alone, and some then check the domain inside. Code
     * 9 with a BLE domain enters the third branch, fails its inner test and shows nothing. Code 13
     * with a BLE domain matches no branch and gets the generic alert, as does a null error.
     */
    private void showMessageIfNeeded(Error error) {
        try {
            if (error != null
                    && error.mErrorCode == 13
                    && error.mDomain == Error.ErrorDomain.LOCK) {
                showAlertInMainThreat(getString(R.string.config_tesa_new_key_duplicated_error));
            } else if (error != null && error.mErrorCode == 0
                    && error.mDomain == Error.ErrorDomain.BLE) {
                resetStatus();
                hideUserList();
                initStatus();
                showAlertInMainThreat("La cerradura se ha desconectado de la aplicación. Vuelva a conectar para usarla");
            } else if (error != null && error.mErrorCode == 9) {
                if (error.mDomain == Error.ErrorDomain.SDK) {
                    showAlertInMainThreat(getString(R.string.config_tesa_error_comunication));
                }
            } else if (error != null && error.mErrorCode == 1) {
                // Code 1 resets the screen only when the SDK reports no lock connected; otherwise
                // it is silent.
                if (!EntrLockSdk.getInstance().isLockConnected()) {
                    resetStatus();
                    hideUserList();
                    initStatus();
                    showAlertInMainThreat(getString(R.string.config_tesa_error_connection_bt));
                }
            } else if (error != null && error.mErrorCode == 7) {
                // Code 7 always alerts, but it resets the lock only during a user search.
                if (currentStatus == TesaStatus.SEARCHING_USERS) {
                    resetLockStatus();
                }
                showAlertInMainThreat(getString(R.string.config_tesa_password_error));
            } else {
                showAlertInMainThreat(getString(R.string.config_tesa_error));
            }
        } catch (Exception e) {
            showAlertInMainThreat(getString(R.string.config_tesa_error));
        }
    }

    /**
     * Clears every session field and sets status INIT without touching views; callers pair it with
     * hideUserList and initStatus.
     */
    private void resetStatus() {
        codeBarValue = null;
        providerValue = null;
        currentBarCode = null;
        lockConnected = false;
        currentOwnerPass = null;
        currentLock = null;
        currentOwner = null;
        users = new ArrayList<>();
        setCurrentStatus(TesaStatus.INIT);
    }

    /**
     * Writes a separator line and then the text at debug level.
     */
    private void printText(String textToPrint) {
        Log.d(TAG, "###########################");
        Log.d(TAG, textToPrint);
    }

    @OnClick(R.id.lock_container)
    public void toogleLock() {
        // Chooses unlock or lock from currentLock's isLocked value; does nothing without a lock,
        // and SDK exceptions show the generic alert.
        if (currentLock != null) {
            printText("toogleLock: this.currentLock.isLocked()" + currentLock.isLocked());
            try {
                if (currentLock.isLocked()) {
                    EntrLockSdk.getInstance().unlock();
                } else {
                    EntrLockSdk.getInstance().lock();
                }
            } catch (Exception e) {
                showAlertInMainThreat(getString(R.string.config_tesa_error));
            }
        }
    }

    public interface WrognPasswordListener {
        void passwordRecovery(String firstValue, String secondValue);
    }


    /**
     * Posts the alert to the UI thread, so it can be called from any thread.
     */
    private void showAlertInMainThreat(final String messageText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertManager.showAlert(ConfigTesaActivity.this, messageText);
            }
        });
    }

    /**
     * Status changes happen only here, and showMessageIfNeeded is the only reader.
     */
    private void setCurrentStatus(TesaStatus statusToSet) {
        currentStatus = statusToSet;

    }
}

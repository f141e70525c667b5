/*
 * Runs a screen that drives the app-wide gateway object EleaApp.pasarela. On create it installs
 * mListener. If a device is set but not linked, it starts a reconnect to the device stored in
 * DataRepository. Each button shows a loading indicator and then sends one command (SEARCH_KEYS,
 * PAIR_MOTOR, GET_SERIAL and others). Replies come back through onMessageReceived, which hides the
 * loader and passes them to manageResponses. That method matches the reply text, updates and saves
 * the gateway's paired flags, and shows dialogs. The connecting flag ties the listener to onResume
 * so the screen is not closed while a reconnect is still running.
 */
package es.valnolix.eleaopenentr.Activities;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Bluetooth.EleaBluetooth;
import es.valnolix.eleaopenentr.BuildConfig;
import es.valnolix.eleaopenentr.Data.DataRepository;
import es.valnolix.eleaopenentr.Dialogs.InputDialog;
import es.valnolix.eleaopenentr.Dialogs.MessageCountDownDialog;
import es.valnolix.eleaopenentr.Dialogs.QuestionDialog;
import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Listeners.PasarelaListener;
import es.valnolix.eleaopenentr.Managers.AlertManager;
import es.valnolix.eleaopenentr.Managers.Pasarela;
import es.valnolix.eleaopenentr.Models.Device;
import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

import java.util.List;

public class ConfigPasarelaActivity extends AppCompatActivity {

    @BindView(R.id.btnPairLock)
    Button btnPairLock;
    @BindView(R.id.btnConnectEngine)
    Button btnConnectEngine;
    @BindView(R.id.btnPairRemote)
    Button btnPairRemote;
    @BindView(R.id.btnUnpairRemote)
    Button btnUnpairRemote;

    @BindView(R.id.btnConfigGw)
    Button btnConfigGw;

    @BindView(R.id.btnGetSerial)
    Button btnGetSerial;

    //region DIALOGOS
    Dialog dialog_countdown;
    /**
     * Stored together with dialog_countdown above so that later replies can dismiss the open
     * password prompt or remote countdown. Both stay null until first shown.
     */
    Dialog dialog_input;
    //endregion

    // Set while the reconnect started in onCreate runs, so onResume does not close the screen.
    private boolean connecting;


    /**
     * Callbacks from the shared gateway. Set in onCreate and set again in onResume, so events
     * reach this screen each time it comes back to the foreground.
     */
    private PasarelaListener mListener = new PasarelaListener() {


        @Override
        public void onDiscoveryStarted() {

        }

        @Override
        public void onDiscoveryFinished() {

        }

        @Override
        public void onNoDevicesFound() {

        }

        @Override
        public void onDevicesFound(List<Device> deviceList, EleaBluetooth.ConnectionCallback connectionCallback) {

        }

        @Override
        public void onConnecting(Device device) {
            // Marks a reconnect as in progress, so onResume does not finish the activity while the
            // link is still coming up.
            connecting = true;
            EleaApp.Loading(ConfigPasarelaActivity.this, true, getString(R.string.str_connecting));

        }

        @Override
        public void onConnected(Device device) {
            // Clears the flag and hides the loader. From here onResume decides only by
            // isConnected.
            connecting = false;
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(ConfigPasarelaActivity.this, getString(R.string.str_pasarela_connected));

            loadPasarelaInfo();
        }

        @Override
        public void onDisconnected() {
            AlertManager.showAlert(ConfigPasarelaActivity.this, getString(R.string.msg_pasarela_disconnected));

            // Any disconnect closes the screen, because every button here sends a command over the
            // link.
            finish();
        }

        @Override
        public void onConnectionFailed(Device device) {
            // A failed connect clears the flag but leaves the screen open. The next onResume
            // finishes it if isConnected is still false.
            connecting = false;
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(ConfigPasarelaActivity.this, getString(R.string.str_pasarela_connection_error));
        }

        @Override
        public void onMessageReceived(Pasarela.Commands command, String msg) {
            // Every reply hides the loader first, whatever its content. manageResponses may show
            // it again, as when the KEY_FOUND prompt sends the password.
            EleaApp.Loading(ConfigPasarelaActivity.this, false, null);
            manageResponses(command, msg);
            loadPasarelaInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_pasarela);
        ButterKnife.bind(this);
        EleaApp.setCurrentActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Creates the shared gateway on first use, so the listener and connect calls below have an
        // object to work on.
        if (EleaApp.pasarela == null) {
            EleaApp.initPasarela(this);
        }

        EleaApp.pasarela.setListener(mListener);
        // Reconnects only when a device is set but not linked. The device passed in is the one
        // DataRepository stored, not the one returned by getDevice.
        if (EleaApp.pasarela.getDevice() != null && !EleaApp.pasarela.isConnected()){
            EleaApp.pasarela.connect(DataRepository.getInstance(ConfigPasarelaActivity.this).getPasarelaDevice());
        }
        TypefaceHelper.typeface(this);

        setupViewByAPP();
    }
    //Hides the buttons that the current app variant does not use
    private void setupViewByAPP() {
        // Variants other than these two keep every button visible.
        switch (BuildConfig.VERSION_APP) {
            case Constants.SOCIOSANITARIO:
                if (btnConfigGw != null)
                    btnConfigGw.setVisibility(View.GONE);
                if (btnGetSerial != null)
                    btnGetSerial.setVisibility(View.GONE);
                break;
            case Constants.ALQUILER:
                if (btnConnectEngine != null)
                    btnConnectEngine.setVisibility(View.GONE);
                if (btnPairRemote != null)
                    btnPairRemote.setVisibility(View.GONE);
                if (btnUnpairRemote != null)
                    btnUnpairRemote.setVisibility(View.GONE);
                break;
        }

    }
    private void manageLockActions(Pasarela.Commands commandSender) {

    }

    /**
     * Checks msg against the text of Pasarela.Responses values in separate if chains: timeout,
     * lock, motor and remote. It then handles a GET_SERIAL reply. Within one chain only the first
     * match runs. msg is dereferenced, so a null reply would throw here.
     */
    private void manageResponses(Pasarela.Commands command, String msg) {

        //Pasarela timeout while executing commands
        if (msg.equals(Pasarela.Responses.TIMEOUT.toString())) {
            if (dialog_countdown != null && dialog_countdown.isShowing())
                dialog_countdown.dismiss();
            if (dialog_input != null && dialog_input.isShowing())
                dialog_input.dismiss();

            AlertManager.showAlert(ConfigPasarelaActivity.this, getString(R.string.error_timeout));
        }

        //LOCK RESPONSES
        //lock paired
        if (msg.equals(Pasarela.Responses.KEY_PAIRED.toString())) {
            // Marks the lock as paired on the shared gateway and saves the whole gateway through
            // DataRepository before telling the user.
            EleaApp.Loading(getApplicationContext(), false, null);
            EleaApp.pasarela.setLockPaired(true);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);

            showMessage(getString(R.string.config_ps_lock_paired), null);
        }
        //key detected -> request password
        else if (msg.equals(Pasarela.Responses.KEY_FOUND.toString())) {
            // The gateway found a key and is waiting for its password. The entered text is sent
            // unchanged with sendText, with the loader shown again. Cancel sends nothing.
            showInput(getString(R.string.config_ps_key_found), true, new InputDialog.OnDialogResultListener() {


                @Override
                public void onResult(String state, String value) {
                    if (!state.equals(Constants.DIALOG_CANCEL)) {
                        EleaApp.Loading(getApplicationContext(), true, getString(R.string.loading_pairing_lock));
                        EleaApp.pasarela.sendText(value);
                    }
                }

            });
        }
        // password incorrect
        else if (msg.equals(Pasarela.Responses.KEY_PASS_ERROR.toString())) {
            EleaApp.Loading(getApplicationContext(), false, null);

            showMessage(getString(R.string.config_ps_key_pass_error), null);
        }
        //key password timeout
        else if (msg.equals(Pasarela.Responses.KEY_PASS_TIMEOUT.toString())) {

            // Closes the password prompt if the gateway stopped waiting for it.
            if (dialog_input != null && dialog_input.isShowing())
                dialog_input.dismiss();
            showMessage(getString(R.string.error_timeout), null);
            EleaApp.Loading(getApplicationContext(), false, null);
        }
        //no keys
        else if (msg.equals(Pasarela.Responses.NO_KEYS.toString())) {
            EleaApp.Loading(getApplicationContext(), false, null);

            showMessage(getString(R.string.config_ps_nokeys), null);
        }
        //TESA error
        else if (msg.equals(Pasarela.Responses.TESA_ERROR.toString())) {
            // No Loading call here, because onMessageReceived has already hidden the loader.
            showMessage(getString(R.string.config_ps_key_tesa_error), null);
        }

        //MOTOR RESPONSES
        //motor paired
        if (msg.equals(Pasarela.Responses.MOTOR_PAIRED.toString())) {
            EleaApp.Loading(getApplicationContext(), false, null);
            // Records the engine link and saves the gateway, as the lock branch does.
            EleaApp.pasarela.setEngineConnected(true);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);
            showMessage(getString(R.string.config_ps_motor_paired), null);
        } else if (msg.equals(Pasarela.Responses.MOTOR_PAIRED_ERROR.toString())) {
            showMessage(getString(R.string.config_ps_motor_paired_error), null);
        }
        //ENOCEAN RESPONSES
        //Paired
        if (msg.equals(Pasarela.Responses.ENOCEAN_PAIRED.toString())) {

            // Closes the non-cancelable countdown opened by pairEnocean once the remote result
            // arrives.
            if (dialog_countdown != null && dialog_countdown.isShowing())
                dialog_countdown.dismiss();
            EleaApp.pasarela.setRemoteControlPaired(true);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);
            showMessage(getString(R.string.config_ps_enocean_paired), null);
        }
        //paired error
        else if (msg.equals(Pasarela.Responses.ENOCEAN_PAIRED_ERROR.toString())) {
            showMessage(getString(R.string.config_ps_enocean_paired_error), null);
            if (dialog_countdown != null && dialog_countdown.isShowing())
                dialog_countdown.dismiss();

        }
        //tries paired before unpairing
        else if (msg.equals(Pasarela.Responses.ENOCEAN_BEFORE_PAIRED.toString())) {
            if (dialog_countdown != null && dialog_countdown.isShowing())
                dialog_countdown.dismiss();
            showMessage(getString(R.string.config_ps_enocean_before_paired), null);

        }
        //unpaired
        else if (msg.equals(Pasarela.Responses.ENOCEAN_UNPAIRED.toString())) {
            if (dialog_countdown != null && dialog_countdown.isShowing())
                dialog_countdown.dismiss();

            EleaApp.pasarela.setRemoteControlPaired(false);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);
            showMessage(getString(R.string.config_ps_enocean_unpaired), null);

        }
        //unpaired error
        else if (msg.equals(Pasarela.Responses.ENOCEAN_UNPAIRED_ERROR.toString())) {
            if (dialog_countdown != null && dialog_countdown.isShowing())
                dialog_countdown.dismiss();

            showMessage(getString(R.string.config_ps_enocean_unpaired_error), null);
        }


        //waiting for press remote
        else if (msg.equals(Pasarela.Responses.ENOCEAN_WAITING.toString())) {
            // Opens a countdown only when none is showing. A WAITING reply after pairEnocean
            // therefore keeps its dialog rather than stacking a second one.
            if (dialog_countdown == null || !dialog_countdown.isShowing()) {
                dialog_countdown = new MessageCountDownDialog().getDialog(ConfigPasarelaActivity.this, "Pasarela", getString(R.string.config_ps_enocean_waiting), 30);
                dialog_countdown.setCancelable(false);
                dialog_countdown.show();
            }

        }

        //ELEA APP RESPONSES
        //Serial command response
        if (command != null && command.toString().equals(Pasarela.Commands.GET_SERIAL.toString()) && !Pasarela.Responses.contains(msg)) {
            showMessage(msg, null);
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.elea_serial), msg);
            clipboard.setPrimaryClip(clip);

        }
    }



    /**
     * Each call builds and shows a new dialog with the fixed title and one accept button. The
     * dialog is not stored, so nothing here can dismiss it later.
     */
    private void showMessage(String msg, QuestionDialog.OnDialogResultListener listener) {
        String title = "Pasarela";
        Dialog dialog;
        dialog = new QuestionDialog().getDialog(ConfigPasarelaActivity.this, title, msg, getString(R.string.btn_accept), null, listener);
        dialog.show();
    }

    /**
     * Keeps the dialog in dialog_input so that timeout replies can close it. checkLengh is passed
     * straight to InputDialog.
     */
    private void showInput(String msg, Boolean checkLengh, InputDialog.OnDialogResultListener listener) {
        dialog_input = new InputDialog().getDialog(ConfigPasarelaActivity.this, checkLengh, true, true, msg, getString(R.string.btn_accept), listener);
        dialog_input.show();
    }

    private void loadPasarelaInfo() {
    }


    @OnClick(R.id.btnPairRemote)
    public void pairEnocean(View v) {
        // Shows the loader and a countdown at once, before any reply. The countdown is not
        // cancelable, so only the remote or TIMEOUT branches of manageResponses close it.
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.loading_pairing_enocean));
        EleaApp.pasarela.sendCommand(Pasarela.Commands.PAIR_ENOCEAN);

        dialog_countdown = new MessageCountDownDialog().getDialog(ConfigPasarelaActivity.this, "Pasarela", getString(R.string.config_ps_enocean_waiting), 30);
        dialog_countdown.setCancelable(false);
        dialog_countdown.show();
    }

    @OnClick(R.id.btnUnpairRemote)
    public void unPairEnocean(View v) {
        // No countdown is opened here. The unpair result branches still dismiss one if it is
        // showing.
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.loading_unpairing_enocean), true);
        EleaApp.pasarela.sendCommand(Pasarela.Commands.UNPAIR_ENOCEAN);
    }


    @OnClick(R.id.btnPairLock)
    public void pairLock(View v) {
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.loading_pairing_lock), true);
        // Lock pairing starts with a key search. Its replies drive the KEY_FOUND, NO_KEYS and
        // related branches of manageResponses.
        EleaApp.pasarela.sendCommand(Pasarela.Commands.SEARCH_KEYS);
    }

    @OnClick(R.id.btnConnectEngine)
    public void connectMotor(View v) {
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.loading_pairing_motor), true);
        EleaApp.pasarela.sendCommand(Pasarela.Commands.PAIR_MOTOR);
    }

    @OnClick(R.id.btnConfigGw)
    public void openConfigGw(View v) {
        // This screen stays underneath, so its onResume runs again on return and closes it if the
        // link dropped meanwhile.
        Intent gwConfigActivity = new Intent(this, EleaGwConfigActivity.class);
        startActivity(gwConfigActivity);
    }

    @OnClick(R.id.btnGetSerial)
    public void getSerial(View v) {
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.getting_serial), true);
        // The reply is recognised in manageResponses by the GET_SERIAL command rather than by its
        // message text.
        EleaApp.pasarela.sendCommand(Pasarela.Commands.GET_SERIAL);
    }


    //region Toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        if (item.getItemId() == android.R.id.home) {
            // Finishes on Up, and still lets the super call run afterwards.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity and its listener again each time it returns to the front.
        EleaApp.setCurrentActivity(this);
        EleaApp.pasarela.setListener(mListener);
        // With no live link and none coming no command can be sent, so the screen closes.
        if (!EleaApp.pasarela.isConnected() && !connecting) {
            finish();
        }
    }
}

/*
 * Manages the shared gateway in EleaApp.pasarela. On open it connects to the stored gateway
 * device, shows progress and alerts as connection events arrive, and turns each text reply from
 * the gateway into dialogs and saved state. Replies reach mListener.onMessageReceived, which hides
 * the loading indicator and passes them to manageResponses. There, pairing results for the key,
 * motor and ENOCEAN remote set flags on EleaApp.pasarela and save it through DataRepository. The
 * fields dialog_input and dialog_countdown hold dialogs across replies, so a later reply can close
 * a prompt or countdown that an earlier reply opened.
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

/**
 * Screen for the gateway held in the shared EleaApp.pasarela. It reacts to connection changes and
 * gateway replies through mListener, and it closes itself whenever the gateway is not connected
 * and no connect is under way.
 */
public class EleaConfigPasarelaActivity extends AppCompatActivity
{
    @BindView(R.id.btnConfigGw)Button btnConfigGw;
    @BindView(R.id.btnGetSerial)Button btnGetSerial;

    /**
     * Holds the last prompt opened by showInput, so TIMEOUT and KEY_PASS_TIMEOUT replies can close
     * it while it is still on screen.
     */
    Dialog dialog_input;
    /**
     * Holds the countdown opened by ENOCEAN_WAITING. Every later ENOCEAN reply and TIMEOUT close
     * it, because it is not cancelable by the user.
     */
    Dialog dialog_countdown;

    // Set while the connect started in onCreate runs, so onResume does not close the screen.
    private boolean connecting;

    /**
     * Receives all gateway events for this screen. It is registered in onCreate and again in
     * onResume, so events keep coming here after another screen has been in front.
     */
    private PasarelaListener mListener = new PasarelaListener() {
        @Override public void onConnecting(Device device)
        {
            connecting = true;
            EleaApp.Loading(EleaConfigPasarelaActivity.this, true, getString(R.string.str_connecting));
        }

        @Override public void onConnected(Device device)
        {
            connecting = false;
            // Shown with the activity as context but hidden with the application context, so the
            // show and hide calls only need to agree on state kept by EleaApp.
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(EleaConfigPasarelaActivity.this, getString(R.string.str_pasarela_connected));
            loadPasarelaInfo();
        }

        // Leaves connecting untouched, since the screen closes anyway.
        @Override public void onDisconnected()
        {
            AlertManager.showAlert(EleaConfigPasarelaActivity.this,getString(R.string.msg_pasarela_disconnected));
            finish();
        }

        @Override public void onConnectionFailed(Device device)
        {
            connecting = false;
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(EleaConfigPasarelaActivity.this, getString(R.string.str_pasarela_connection_error));
        }

        @Override public void onDiscoveryStarted() {

        }

        @Override public void onDiscoveryFinished() {

        }

        @Override public void onNoDevicesFound() {

        }

        @Override public void onDevicesFound(List<Device> deviceList, EleaBluetooth.ConnectionCallback connectionCallback) {

        }

        @Override public void onMessageReceived(Pasarela.Commands commandSent, String data) {

            // The indicator is hidden before the reply is handled, and some branches start it
            // again. For example, KEY_FOUND ends up showing it again for pairing once the user
            // submits the input.
            EleaApp.Loading(EleaConfigPasarelaActivity.this, false, null);

            manageResponses(commandSent, data);

            loadPasarelaInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elea_config_pasarela);

        ButterKnife.bind(this);

        EleaApp.setCurrentActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The gateway is created lazily, so opening this screen first still leaves the static
        // field non-null for the rest of the class.
        if (EleaApp.pasarela == null)
        {
            EleaApp.initPasarela(this);
        }

        // The listener is set before connect so that onConnecting and the later results of that
        // connect reach this screen.
        EleaApp.pasarela.setListener(mListener);

        // Without a device on the gateway nothing connects here, so onResume closes the screen
        // unless the gateway is already connected. The connect uses the device saved in
        // DataRepository, not the value of getDevice.
        if (EleaApp.pasarela.getDevice() != null)
        {
            if (!EleaApp.pasarela.isConnected()) {
                EleaApp.pasarela.connect(DataRepository.getInstance(this).getPasarelaDevice());
            }
        }

        TypefaceHelper.typeface(this);
    }

    private void loadPasarelaInfo()
    {

    }

    /**
     * The reply string is matched against the Responses constants in several separate if chains
     * (timeout, key, motor, ENOCEAN, serial), so each chain is tested in turn. A string that
     * matches no constant shows nothing unless it answers GET_SERIAL. data must not be null, since
     * equals is called on it.
     */
    private void manageResponses(Pasarela.Commands commandSent, String data)
    {
        // A general timeout closes both stored dialogs before alerting, so no prompt or countdown
        // is left waiting for a reply that will not come.
        if (data.equals(Pasarela.Responses.TIMEOUT.toString()))
        {
            if (dialog_countdown != null && dialog_countdown.isShowing())
            {
                dialog_countdown.dismiss();
            }

            if (dialog_input != null && dialog_input.isShowing()){
                dialog_input.dismiss();
            }

            AlertManager.showAlert(this, getString(R.string.error_timeout));
        }

        if (data.equals(Pasarela.Responses.KEY_PAIRED.toString()))
        {
            EleaApp.Loading(getApplicationContext(), false, null);
            EleaApp.pasarela.setLockPaired(true);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);
            showMessage(getString(R.string.config_ps_lock_paired), null);
        }
        else if (data.equals(Pasarela.Responses.KEY_FOUND.toString()))
        {
            // The restrict flag is true here. Unless the user cancels, the typed value is sent to
            // the gateway as plain text, and the pairing result comes back later as KEY_PAIRED,
            // KEY_PASS_ERROR or KEY_PASS_TIMEOUT.
            showInput(getString(R.string.config_ps_key_found), true, new InputDialog.OnDialogResultListener()
            {
                @Override public void onResult(String state, String value)
                {
                    if (!state.equals(Constants.DIALOG_CANCEL)){
                        EleaApp.Loading(getApplicationContext(), true, getString(R.string.loading_pairing_lock));
                        EleaApp.pasarela.sendText(value);
                    }
                }
            });
        }
        else if (data.equals(Pasarela.Responses.KEY_PASS_ERROR.toString()))
        {
            EleaApp.Loading(getApplicationContext(), false, null);

            showMessage(getString(R.string.config_ps_key_pass_error), null);
        }
        else if (data.equals(Pasarela.Responses.KEY_PASS_TIMEOUT.toString()))
        {
            if (dialog_input != null && dialog_input.isShowing())
            {
                dialog_input.dismiss();
            }
            showMessage(getString(R.string.error_timeout), null);

            EleaApp.Loading(getApplicationContext(), false, null);

        }
        else if (data.equals(Pasarela.Responses.NO_KEYS.toString()))
        {
            EleaApp.Loading(getApplicationContext(), false, null);
            showMessage(getString(R.string.config_ps_nokeys), null);
        }
        else if (data.equals(Pasarela.Responses.TESA_ERROR.toString()))
        {
            showMessage(getString(R.string.config_ps_key_tesa_error), null);
        }

        // Motor results are checked on their own after the key chain. On success the engine flag
        // is saved with the gateway.
        if (data.equals(Pasarela.Responses.MOTOR_PAIRED.toString()))
        {
            EleaApp.Loading(getApplicationContext(), false, null);
            EleaApp.pasarela.setEngineConnected(true);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);
            showMessage(getString(R.string.config_ps_motor_paired), null);
        }
        else if (data.equals(Pasarela.Responses.MOTOR_PAIRED_ERROR.toString()))
        {
            showMessage(getString(R.string.config_ps_motor_paired_error), null);
        }

        if (data.equals(Pasarela.Responses.ENOCEAN_PAIRED.toString()))
        {
            if (dialog_countdown != null && dialog_countdown.isShowing())
            {
                dialog_countdown.dismiss();
            }

            EleaApp.pasarela.setRemoteControlPaired(true);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);

            showMessage(getString(R.string.config_ps_enocean_paired), null);
        }
        else if (data.equals(Pasarela.Responses.ENOCEAN_PAIRED_ERROR.toString()))
        {
            showMessage(getString(R.string.config_ps_enocean_paired_error), null);

            if (dialog_countdown != null && dialog_countdown.isShowing())
            {
                dialog_countdown.dismiss();
            }
        }
            else if (data.equals(Pasarela.Responses.ENOCEAN_BEFORE_PAIRED.toString()))
        {
            if (dialog_countdown != null && dialog_countdown.isShowing())
            {
                dialog_countdown.dismiss();
            }
            showMessage(getString(R.string.config_ps_enocean_before_paired), null);
        }
        else if (data.equals(Pasarela.Responses.ENOCEAN_UNPAIRED.toString()))
        {
            if (dialog_countdown != null && dialog_countdown.isShowing())
            {
                dialog_countdown.dismiss();
            }

            EleaApp.pasarela.setRemoteControlPaired(false);
            DataRepository.getInstance(getApplicationContext()).savePasarela(EleaApp.pasarela);
            showMessage(getString(R.string.config_ps_enocean_unpaired), null);
        }
        else if (data.equals(Pasarela.Responses.ENOCEAN_UNPAIRED_ERROR.toString()))
        {
            if (dialog_countdown != null && dialog_countdown.isShowing())
            {
                dialog_countdown.dismiss();
            }
            showMessage(getString(R.string.config_ps_enocean_unpaired_error), null);
        }
        else if (data.equals(Pasarela.Responses.ENOCEAN_WAITING.toString()))
        {
            // Repeated waiting replies do not stack dialogs, because a new countdown is created
            // only when none is showing. It is made non-cancelable so it stays until a later
            // ENOCEAN reply or a timeout closes it.
            if (dialog_countdown == null || !dialog_countdown.isShowing())
            {
                dialog_countdown = new MessageCountDownDialog().getDialog(this, "Pasarela", getString(R.string.config_ps_enocean_waiting), 30);
                dialog_countdown.setCancelable(false);
                dialog_countdown.show();
            }
        }

        // commandSent can be null, so it is checked first. For a serial request a reply other than
        // the known responses is the serial: it is shown and also copied to the clipboard.
        if (commandSent != null && commandSent.toString().equals(Pasarela.Commands.GET_SERIAL.toString()) && !Pasarela.Responses.contains(data))
        {
            showMessage(data, null);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // The clip label comes from a string resource, and the copied text is the raw reply.
            ClipData clip = ClipData.newPlainText(getString(R.string.elea_serial), data);

            clipboard.setPrimaryClip(clip);
        }
    }

    private void manageLockActions(Pasarela.Commands commandSent)
    {

    }

    /**
     * Every message uses the fixed title and a single accept button, and the listener may be null,
     * as in all calls here.
     */
    private void showMessage(String message, QuestionDialog.OnDialogResultListener listener){

        String title = "Pasarela";

        Dialog dialog = new QuestionDialog().getDialog(this, title, message, getString(R.string.btn_accept), null, listener);

        dialog.show();
    }

    private void showInput(String message, Boolean restrict_lenght, InputDialog.OnDialogResultListener listener)
    {
        // The dialog is stored in dialog_input rather than kept local, so timeout replies can
        // dismiss it later.
        dialog_input = new InputDialog().getDialog(this, restrict_lenght, true, true, message, getString(R.string.btn_accept), listener);
        dialog_input.show();
    }


    @OnClick(R.id.btnConfigGw)
    public void openConfigGw(View view)
    {
        Intent myIntent = new Intent(this, EleaGwConfigActivity.class);
        this.startActivity(myIntent);
    }

    @OnClick(R.id.btnGetSerial)
    public void getSerial(View view)
    {
        // Loading stays visible until the reply arrives in onMessageReceived, which hides it
        // before manageResponses shows the serial.
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.getting_serial), true);
        EleaApp.pasarela.sendCommand(Pasarela.Commands.GET_SERIAL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // super is still called after finish, so the base class also sees the home item.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EleaApp.setCurrentActivity(this);
        // The listener is set again on every return, so gateway events are routed here even if
        // another screen replaced the listener meanwhile.
        EleaApp.pasarela.setListener(mListener);

        // This screen is usable only while the gateway is connected or connecting, so it closes
        // on return otherwise.
        if (!EleaApp.pasarela.isConnected() && !connecting)
        {
            finish();
        }
    }
}

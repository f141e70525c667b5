/*
 * Runs the main door-control screen on top of the shared Bluetooth gateway object
 * EleaApp.pasarela. onCreate binds the views, wires the buttons, registers the listener on the
 * gateway and reconnects a saved device; onResume registers the listener again and refreshes the
 * screen. Gateway callbacks show or hide the loading indicator, show alerts and call
 * checkCurrentState so that buttons and hints follow the connection state. Behaviour branches on
 * BuildConfig.VERSION_APP: in the HUESPED variant the typed ID title and code are stored and sent
 * as a text command, while other variants send the OPEN_DOOR or CLOSE_DOOR command only while
 * connected. Replies arrive through onMessageReceived and are turned into alerts by
 * manageResponses.
 */
package es.valnolix.eleaopenentr.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Bluetooth.EleaBluetooth;
import es.valnolix.eleaopenentr.BuildConfig;
import es.valnolix.eleaopenentr.Data.DataRepository;
import es.valnolix.eleaopenentr.Dialogs.SelectDialog;
import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Listeners.PasarelaListener;
import es.valnolix.eleaopenentr.Managers.AlertManager;
import es.valnolix.eleaopenentr.Managers.Pasarela;
import es.valnolix.eleaopenentr.Models.Device;
import es.valnolix.eleaopenentr.Models.ItemSelect;
import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    @BindView(R.id.btnOpenDoor)
    Button btnOpenDoor;
    @BindView(R.id.btnCloseDoor)
    Button btnCloseDoor;
    @BindView(R.id.btnOpenSettings)
    Button btnOpenSettings;
    @BindView(R.id.home_description)
    TextView homeDescription;
    @BindView(R.id.home_description_bt)
    TextView homeDescriptionBT;
    @BindView(R.id.imgOpenDoor)
    ImageView imgOpenDoor;
    @BindView(R.id.imgCloseDoor)
    ImageView imgCloseDoor;
    @BindView(R.id.home_id_title_box)
    LinearLayout homeTitleBox;
    @BindView(R.id.home_id_code_box)
    LinearLayout homeCodeBox;
    @BindView(R.id.home_id_title_edit)
    EditText editTitleBox;
    @BindView(R.id.home_id_code_edit)
    EditText editCodeBox;
    /**
     * One listener instance serves the whole activity and is handed to EleaApp.pasarela in
     * initPasarela and again in onResume. The connected, disconnected and failed callbacks each
     * hide the indicator, show an alert and then refresh the buttons through checkCurrentState.
     */
    private PasarelaListener listener = new PasarelaListener() {
        @Override
        public void onConnecting(Device device) {
            // The indicator is shown with the activity as its context, but the other callbacks
            // hide it using the application context.
            EleaApp.Loading(HomeActivity.this, true, getString(R.string.str_connecting));
        }

        @Override
        public void onConnected(Device device) {
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(HomeActivity.this, HomeActivity.this.getString(R.string.str_pasarela_connected));
            checkCurrentState();
        }

        @Override
        public void onDisconnected() {
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(HomeActivity.this, HomeActivity.this.getString(R.string.msg_pasarela_disconnected));
            checkCurrentState();
        }

        @Override
        public void onConnectionFailed(Device device) {
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(HomeActivity.this, HomeActivity.this.getString(R.string.str_pasarela_connection_error));
            checkCurrentState();
        }

        @Override
        public void onDiscoveryStarted() {
            EleaApp.Loading(getApplicationContext(), true, getString(R.string.str_searching_devices));
        }

        @Override
        public void onDiscoveryFinished() {
            EleaApp.Loading(getApplicationContext(), false, null);
        }

        // No alert is shown when discovery finds no device.
        @Override
        public void onNoDevicesFound() {
        }

        @Override
        public void onDevicesFound(final List<Device> deviceList, final EleaBluetooth.ConnectionCallback connectionCallback) {
            // The list is built in the same order as deviceList, so a position returned by the
            // dialog indexes straight into deviceList. A device whose name is null is listed under
            // its address instead.
            List<ItemSelect> items = new ArrayList<>();
            for (Device device : deviceList) {
                String name = (device.getName() == null) ? device.getAddress() : device.getName();
                items.add(new ItemSelect(device.getAddress(), name));
            }

            String title = HomeActivity.this.getString(R.string.str_devices);

            new SelectDialog().getDialog(
                    HomeActivity.this,
                    title,
                    items,
                    HomeActivity.this.getString(R.string.btn_cancel),
                    new SelectDialog.OnDialogResultListener() {
                        @Override
                        public void onResult(int positionClicked) {
                            // A negative position triggers no connection. Otherwise a new Device
                            // is built from the chosen entry's name and address and passed to the
                            // gateway's connection callback.
                            if (positionClicked > -1)
                                connectionCallback.connectTo(new Device(deviceList.get(positionClicked).getName(), deviceList.get(positionClicked).getAddress(), true));
                        }
                    }).show();
        }

        @Override
        public void onMessageReceived(Pasarela.Commands command, String msg) {
            //Stop loading
            EleaApp.Loading(HomeActivity.this, false, null);
            // The indicator is already hidden by this point, so the Loading calls inside
            // manageResponses repeat that step.
            manageResponses(command, msg);
        }
    };

    /**
     * The order of steps matters. bind must run before loadListeners and setupView, because both
     * read bound views. initPasarela must run before onResume, because onResume calls
     * EleaApp.pasarela without a null check.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.White));

        toolbar.setTitle(getString(R.string.appname));

        toolbar.setLogo(R.drawable.ic_logo_tesa);

        setSupportActionBar(toolbar);

        loadListeners();

        // The activity is registered with EleaApp before CheckPermissions runs, and
        // CheckPermissions takes no activity argument.
        EleaApp.setCurrentActivity(this);

        EleaApp.CheckPermissions();

        initPasarela();

        setupView();

        TypefaceHelper.typeface(this);
    }
    /**
     * In the HUESPED variant this hides both description texts, shows the two ID boxes and fills
     * them from storage; any other variant starts ConfigActivity on top of this screen.
     */
    private void setupView() {
        // VERSION_APP is not HUESPED in this build, so the default branch runs and ConfigActivity
        // opens on every creation of this screen.
        switch (BuildConfig.VERSION_APP){
            case Constants.HUESPED: {
                if(this.homeDescription !=null)
                    this.homeDescription.setVisibility(View.GONE);
                if(this.homeDescriptionBT !=null)
                    this.homeDescriptionBT.setVisibility(View.GONE);
                this.homeTitleBox.setVisibility(View.VISIBLE);
                this.homeCodeBox.setVisibility(View.VISIBLE);
                this.setSavedData();
                break;
            }
            default: {
                Intent intent = new Intent(HomeActivity.this, ConfigActivity.class);
                startActivity(intent);
            }
        }
    }
    /**
     * The fields are filled only when both edit boxes are bound. A stored value that is null
     * leaves the matching field's current text as it is.
     */
    private void setSavedData() {
        if(this.editTitleBox !=null && this.editCodeBox !=null) {
            String title = DataRepository.getInstance(this).getIDTitle();
            if (title != null) {
                this.editTitleBox.setText(title);
            }
            String code = DataRepository.getInstance(this).getIDCode();
            if (code != null) {
                this.editCodeBox.setText(code);
            }
        }
    }
    /**
     * Empty fields are not written to storage. For example, if the stored title is A and the field
     * is cleared, A stays stored. The click handlers call checkFields first, so they never reach
     * this method with an empty field.
     */
    private void saveData() {
        if(this.editTitleBox != null) {
            String value = this.editTitleBox.getText().toString();
            if (!TextUtils.isEmpty(value)) {
                DataRepository.getInstance(this).saveIDTitle(value);
            }
        }
        if(this.editCodeBox != null) {
            String value = this.editCodeBox.getText().toString();
            if (!TextUtils.isEmpty(value)) {
                DataRepository.getInstance(this).saveIDCode(value);
            }
        }
    }

    /**
     * Creates the shared gateway only if none exists yet, so reopening this screen reuses the
     * existing connection. The reconnect test checks the gateway's own device, but the connect
     * call passes the device saved in DataRepository.
     */
    private void initPasarela() {
        //Init Pasarela if is null
        if (EleaApp.pasarela == null) {
            EleaApp.initPasarela(this);
        }
        //Set pasarela listener
        EleaApp.pasarela.setListener(listener);
        //if saved a device connect
        if (EleaApp.pasarela.getDevice() != null && !EleaApp.pasarela.isConnected()) {
            EleaApp.pasarela.connect(DataRepository.getInstance(this).getPasarelaDevice());
        }
    }

    /**
     * Compares the reply text with the string form of each Pasarela.Responses constant; text that
     * matches none of them shows nothing. msg must not be null, because every test calls
     * msg.equals.
     */
    private void manageResponses(Pasarela.Commands command, String msg) {

        if (msg.equals(Pasarela.Responses.OPEN_DOOR_OK.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.home_door_opened));

        } else if (msg.equals(Pasarela.Responses.CLOSE_DOOR_OK.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.home_door_closed));

        } else if (msg.equals(Pasarela.Responses.DOOR_ERROR.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.home_error_door_action));

        } else if (msg.equals(Pasarela.Responses.TESA_ERROR.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.home_error_tesa));

        } else if (msg.equals(Pasarela.Responses.TIMEOUT.toString())) {
            // Unlike the other branches, this one does not hide the indicator itself;
            // onMessageReceived has already done so.
            AlertManager.showAlert(this, getString(R.string.error_timeout));
        }

        // This chain is separate from the one above, so it is still tested after a door reply has
        // matched there.
        if (msg.equals(Pasarela.Responses.HUESPED_ERROR_00.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_00));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_04.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_04));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_05.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_05));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_06.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_06));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_07.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_07));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_10.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_10));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_11.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_11));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_12.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_12));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_13.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_13));

        } else if (msg.equals(Pasarela.Responses.HUESPED_ERROR_HTTP.toString())) {

            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(this, getString(R.string.huesped_error_HTTP_ERROR));
        }
    }

    /**
     * The listener is set again on every resume, which replaces whatever listener the gateway held
     * while this screen was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Set pasarela listener
        EleaApp.pasarela.setListener(listener);

        checkCurrentState();

        EleaApp.setCurrentActivity(this);

        // If Bluetooth is off, the user is asked to enable it on every resume. A later
        // onActivityResult refreshes the screen.
        if (!EleaApp.bm.isBluetoothEnabled()) {
            EleaApp.bm.showBluetoothDialog();
        }
    }

    /**
     * setEnableStateButtons runs first, so in the HUESPED variant manageDescriptionState hides
     * homeDescription afterwards, even though setEnableStateButtons showed it while disconnected.
     */
    private void checkCurrentState() {
        //Set enabled state to buttons
        setEnableStateButtons();

        //Manage description state
        manageDescriptionState();
    }

    /**
     * The door buttons are enabled only while the gateway reports a connection, and the connection
     * hint is visible only while it does not.
     */
    private void setEnableStateButtons() {
        btnCloseDoor.setEnabled(EleaApp.pasarela.isConnected());
        btnOpenDoor.setEnabled(EleaApp.pasarela.isConnected());
        homeDescription.setVisibility(EleaApp.pasarela.isConnected() ? View.GONE : View.VISIBLE);
    }

    /**
     * In the default branch the Bluetooth hint is visible only while Bluetooth is off. The
     * description text shows whether a gateway has been saved in DataRepository.
     */
    private void manageDescriptionState(){
        // VERSION_APP is not HUESPED in this build, so the default branch runs: the ID boxes stay
        // hidden and only the text of the description changes, not its visibility.
        switch (BuildConfig.VERSION_APP){
            case Constants.HUESPED: {
                if(this.homeDescription !=null)
                    this.homeDescription.setVisibility(View.GONE);
                if(this.homeDescriptionBT !=null)
                    this.homeDescriptionBT.setVisibility(View.GONE);
                this.homeTitleBox.setVisibility(View.VISIBLE);
                this.homeCodeBox.setVisibility(View.VISIBLE);
                this.setSavedData();
                break;
            }
            default: {
                this.homeTitleBox.setVisibility(View.GONE);
                this.homeCodeBox.setVisibility(View.GONE);

                //Check bt enabled
                if (EleaApp.bm.isBluetoothEnabled()) {
                    this.homeDescriptionBT.setVisibility(View.GONE);
                } else {
                    this.homeDescriptionBT.setVisibility(View.VISIBLE);
                }

                //Check if gw is setted
                if (DataRepository.getInstance(this).isGateWaySetted()) {
                    this.homeDescription.setText(getResources().getText(R.string.home_description_gw_done));
                } else {
                    this.homeDescription.setText(getResources().getText(R.string.home_description_gw_not_done));
                }
            }
        }
    }
    /**
     * Asks the user to enable Bluetooth if it is off. Otherwise it starts discovery only when not
     * already connected, so when connected the call does nothing. Found devices come back through
     * onDevicesFound.
     */
    private void gwConnect() {
        //Check bt enabled
        if (!EleaApp.bm.isBluetoothEnabled()) {
            EleaApp.bm.showBluetoothDialog();
        } else if (!EleaApp.pasarela.isConnected()) {
            EleaApp.pasarela.discover();
        }
    }
    private void loadListeners() {
        btnOpenSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the HUESPED build this button opens ConfigActivity.
                switch (BuildConfig.VERSION_APP){
                    case Constants.HUESPED: {
                        gwConnect();
                        break;
                    }
                    default: {
                        Intent intent = new Intent(HomeActivity.this, ConfigActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        btnOpenDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (BuildConfig.VERSION_APP){
                    case Constants.HUESPED: {
                        // The boxes are validated and saved before the indicator is shown, so an
                        // invalid field shows only an error and sends nothing. This branch sends
                        // the text command without checking isConnected.
                        if(HomeActivity.this.checkFields()){
                            HomeActivity.this.saveData();
                            EleaApp.Loading(getApplicationContext(), true, getString(R.string.huesped_open_door),true);
                            sendCommand(getOpenCommand());
                        }

                        break;
                    }
                    default: {
                        // While disconnected, a click does nothing; setEnableStateButtons also
                        // keeps the button disabled then.
                        if (EleaApp.pasarela.isConnected()) {
                            EleaApp.Loading(HomeActivity.this, true, HomeActivity.this.getString(R.string.home_opening_door), true);
                            EleaApp.pasarela.sendCommand(Pasarela.Commands.OPEN_DOOR);
                        }
                    }
                }
            }
        });

        btnCloseDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (BuildConfig.VERSION_APP){
                    case Constants.HUESPED: {
                        if(HomeActivity.this.checkFields()) {
                            HomeActivity.this.saveData();
                            EleaApp.Loading(getApplicationContext(), true, getString(R.string.huesped_close_door), true);
                            sendCommand(getCloseCommand());
                        }
                        break;
                    }
                    default: {
                        if (EleaApp.pasarela.isConnected()) {
                            EleaApp.Loading(HomeActivity.this, true, HomeActivity.this.getString(R.string.home_closing_door), true);
                            EleaApp.pasarela.sendCommand(Pasarela.Commands.CLOSE_DOOR);
                        }
                    }
                }
            }
        });
    }
    /**
     * Sends the raw text through sendText, whereas the default branches send a Pasarela.Commands
     * value through pasarela.sendCommand.
     */
    private void sendCommand(String commandToSend){
        EleaApp.pasarela.sendText(commandToSend);
    }
    /**
     * The state is refreshed after any returning activity, whatever its request or result code,
     * which covers the Bluetooth-enable prompt and ConfigActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        checkCurrentState();
    }

    /**
     * Permission results are not acted on here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
    /**
     * Concatenates the command's string form, the separator, the title box text, the separator
     * again and the code box text. For example, title T1 and code 42 give HUESPED_OPEN, separator,
     * T1, separator, 42.
     */
    private String getOpenCommand(){
        String command = Pasarela.Commands.HUESPED_OPEN+ Pasarela.CONFIG_GW_SEPARATOR;
        command += this.editTitleBox.getText().toString() + Pasarela.CONFIG_GW_SEPARATOR;
        return command + this.editCodeBox.getText().toString();
    }
    /**
     * Uses the same layout as getOpenCommand but starts with HUESPED_CLOSE.
     */
    private String getCloseCommand(){
        String command = Pasarela.Commands.HUESPED_CLOSE+ Pasarela.CONFIG_GW_SEPARATOR;
        command += this.editTitleBox.getText().toString() + Pasarela.CONFIG_GW_SEPARATOR;
        return command + this.editCodeBox.getText().toString();
    }

    /**
     * Stops at the first empty field, so when both are empty only the title box shows an error. An
     * unbound field counts as valid.
     */
    private boolean checkFields() {
        if (this.editTitleBox != null) {
            String value = this.editTitleBox.getText().toString();
            if (TextUtils.isEmpty(value)) {
                this.editTitleBox.setError(this.getResources().getString(R.string.empty_value));
                return false;
            }
        }
        if (this.editCodeBox != null) {
            String value = this.editCodeBox.getText().toString();
            if (TextUtils.isEmpty(value)) {
                this.editCodeBox.setError(this.getResources().getString(R.string.empty_value));
                return false;
            }
        }

        return true;
    }

}

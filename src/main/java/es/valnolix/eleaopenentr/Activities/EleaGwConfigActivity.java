/*
 * Sets the gateway's network link, and tests it, over the Bluetooth link held in EleaApp.pasarela.
 * The screen registers mListener on that shared object in onCreate and again in onResume. Replies
 * come back through onMessageReceived, which hides the loading indicator and turns the reply text
 * into an alert. The radio buttons and checkboxes only call showFields, so the visible fields
 * follow the current choices. save reads the same three choices to pick one of six commands. A
 * lost link, or no link on resume, closes the screen.
 */
package es.valnolix.eleaopenentr.Activities;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Bluetooth.EleaBluetooth;
import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Listeners.PasarelaListener;
import es.valnolix.eleaopenentr.Managers.AlertManager;
import es.valnolix.eleaopenentr.Managers.Pasarela;
import es.valnolix.eleaopenentr.Models.Device;
import es.valnolix.eleaopenentr.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Network setup of the gateway: Ethernet or WiFi, DHCP or a static address, private or open
 * WiFi. Save sends the matching command with its fields after Pasarela.CONFIG_GW_SEPARATOR; check
 * asks the gateway for a ping. The replies show as alerts.
 */
public class EleaGwConfigActivity extends AppCompatActivity {

    @BindView(R.id.groupConnectionType) SegmentedGroup groupConnectionType;
    @BindView(R.id.btnCheck) Button btnCheck;
    @BindView(R.id.btnSave) Button btnSave;
    @BindView(R.id.rdEthernet) RadioButton rdEthernet;
    @BindView(R.id.rdWifi) RadioButton rdWifi;
    @BindView(R.id.edtLabelIp) TextInputLayout edtIp;
    @BindView(R.id.edtLabelMask) TextInputLayout edtMask;
    @BindView(R.id.edtLabelPuerta) TextInputLayout edtPuertaEnlace;
    @BindView(R.id.edtLabelSsid) TextInputLayout edtSsid;
    @BindView(R.id.edtLabelPassword) TextInputLayout edtPassword;
    @BindView(R.id.chkDhcp) CheckBox chkDhcp;
    @BindView(R.id.chkWifiOpen) CheckBox chkWifiOpen;

    /**
     * Only disconnection and incoming messages matter here; this screen neither scans nor
     * connects, so the other callbacks do nothing.
     */
    private PasarelaListener mListener = new PasarelaListener() {
        @Override public void onConnecting(Device device) {
        }

        @Override public void onConnected(Device device) {
        }

        @Override public void onDisconnected() {
            EleaApp.Loading(getApplicationContext(), false, null);
            AlertManager.showAlert(EleaGwConfigActivity.this, getString(R.string.msg_pasarela_disconnected));
            // Nothing can be sent without the link, so the screen closes.
            finish();
        }

        @Override public void onConnectionFailed(Device device) {
        }

        @Override public void onDiscoveryStarted() {
        }

        @Override public void onDiscoveryFinished() {
        }

        @Override public void onNoDevicesFound() {
        }

        @Override public void onDevicesFound(List<Device> deviceList, EleaBluetooth.ConnectionCallback connectionCallback) {
        }

        // Any reply ends the wait started by save or checkConnection, even text that
        // manageResponses does not recognise.
        @Override public void onMessageReceived(Pasarela.Commands commandSent, String data) {
            EleaApp.Loading(getApplicationContext(), false, null);
            manageResponses(data);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elea_gw_config);
        // bind must follow setContentView, so the views exist before groupConnectionType and
        // chkDhcp are used below.
        ButterKnife.bind(this);
        EleaApp.setCurrentActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // initPasarela runs only when no gateway object exists yet; an object set up by an earlier
        // screen is reused.
        if (EleaApp.pasarela == null) {
            EleaApp.initPasarela(this);
        }
        EleaApp.pasarela.setListener(mListener);

        // Ethernet with DHCP until the user chooses otherwise.
        groupConnectionType.check(R.id.rdEthernet);
        chkDhcp.setChecked(true);
        // With Ethernet and DHCP set, this first call hides the IP, mask, gateway, SSID, password
        // and open-network fields.
        showFields();

        TypefaceHelper.typeface(this);
    }

    /**
     * Shows the fields the current choices need: the static address for no DHCP, the SSID and the
     * open-network box for WiFi, and the WiFi password for a network that is not open.
     */
    private void showFields() {
        boolean wifi = rdWifi.isChecked();
        // Example: WiFi, no DHCP, open network shows IP, mask, gateway, SSID and the open box, and
        // hides the password.
        int staticAddress = chkDhcp.isChecked() ? View.GONE : View.VISIBLE;
        edtIp.setVisibility(staticAddress);
        edtMask.setVisibility(staticAddress);
        edtPuertaEnlace.setVisibility(staticAddress);

        chkWifiOpen.setVisibility(wifi ? View.VISIBLE : View.GONE);
        edtSsid.setVisibility(wifi ? View.VISIBLE : View.GONE);
        edtPassword.setVisibility(wifi && !chkWifiOpen.isChecked() ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.rdEthernet)
    public void ethernetSelected(View view) {
        showFields();
    }

    @OnClick(R.id.rdWifi)
    public void wifiSelected(View view) {
        showFields();
    }

    /**
     * Binding happens before onCreate's setChecked(true), so that call also lands here whenever it
     * changes the box's state.
     */
    @OnCheckedChanged(R.id.chkDhcp)
    public void dhcpSelected(boolean checked) {
        showFields();
    }

    @OnCheckedChanged(R.id.chkWifiOpen)
    public void wifiOpenSelected(boolean checked) {
        showFields();
    }

    /**
     * Checks every field the choices need, all at once, so each wrong one shows its error; only
     * then sends the matching command with its fields.
     */
    @OnClick(R.id.btnSave)
    public void save(View view) {
        // The choices are read once, so validation and the command chosen below agree.
        boolean wifi = rdWifi.isChecked();
        boolean dhcp = chkDhcp.isChecked();
        boolean open = chkWifiOpen.isChecked();

        // Fields are added in send order: SSID, password, then IP, mask and gateway.
        List<String> fields = new ArrayList<>();
        // With &=, every addField call still runs after one has failed; && would skip the rest.
        boolean valid = true;
        if (wifi) {
            valid &= addField(edtSsid, false, fields);
            if (!open) {
                valid &= addField(edtPassword, false, fields);
            }
        }
        if (!dhcp) {
            valid &= addField(edtIp, true, fields);
            valid &= addField(edtMask, true, fields);
            valid &= addField(edtPuertaEnlace, true, fields);
        }
        // On any invalid field nothing is sent and no loading indicator appears.
        if (!valid) {
            return;
        }

        // Example: WiFi, open network, DHCP gives INTERNET_WIFI_OPEN_DHCP, with the SSID as its
        // only field.
        Pasarela.Commands command;
        if (!wifi) {
            command = dhcp ? Pasarela.Commands.INTERNET_ETH_DHCP : Pasarela.Commands.INTERNET_ETH_STATIC;
        } else if (open) {
            command = dhcp ? Pasarela.Commands.INTERNET_WIFI_OPEN_DHCP : Pasarela.Commands.INTERNET_WIFI_OPEN_STATIC;
        } else {
            command = dhcp ? Pasarela.Commands.INTERNET_WIFI_DHCP : Pasarela.Commands.INTERNET_WIFI_STATIC;
        }

        // Example: Ethernet with a static address gives the command, then separator and IP,
        // separator and mask, separator and gateway. With Ethernet and DHCP the list is empty and
        // the command goes alone.
        String text = command.toString();
        for (String field : fields) {
            text += Pasarela.CONFIG_GW_SEPARATOR + field;
        }

        // This indicator is hidden by onMessageReceived or onDisconnected.
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.gw_config_saving), true);
        EleaApp.pasarela.sendText(text);
    }

    /**
     * Adds the field's text to fields when it is filled in (and, for an address, well formed);
     * otherwise shows the field's error and returns false.
     */
    private boolean addField(TextInputLayout field, boolean address, List<String> fields) {
        String value = field.getEditText().getText().toString();
        // Any old error is cleared first, so a field fixed since the last attempt loses its
        // message.
        field.setError(null);
        // Text of only spaces counts as empty, but accepted text is stored untrimmed.
        if (value.trim().isEmpty()) {
            field.setError(getString(R.string.empty_value));
            return false;
        }
        if (address && !Patterns.IP_ADDRESS.matcher(value).matches()) {
            field.setError(getString(R.string.gw_config_invalid_address));
            return false;
        }
        fields.add(value);
        return true;
    }

    @OnClick(R.id.btnCheck)
    public void checkConnection(View view) {
        EleaApp.Loading(getApplicationContext(), true, getString(R.string.gw_config_checking), true);
        // The answer comes back as INTERNET_CONFIG_PING_OK or INTERNET_CONFIG_PING_FAIL through
        // manageResponses.
        EleaApp.pasarela.sendCommand(Pasarela.Commands.INTERNET_PING);
    }

    private void manageResponses(String data) {
        // Replies are compared with the response names as text; any other text shows no alert.
        if (data.equals(Pasarela.Responses.INTERNET_CONFIG_OK.toString())) {
            AlertManager.showAlert(this, getString(R.string.gw_config_saved));
        } else if (data.equals(Pasarela.Responses.INTERNET_CONFIG_FAIL.toString())) {
            AlertManager.showAlert(this, getString(R.string.gw_config_not_saved));
        } else if (data.equals(Pasarela.Responses.INTERNET_CONFIG_PING_OK.toString())) {
            AlertManager.showAlert(this, getString(R.string.gw_config_online));
        } else if (data.equals(Pasarela.Responses.INTERNET_CONFIG_PING_FAIL.toString())) {
            AlertManager.showAlert(this, getString(R.string.gw_config_not_online));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; super still handles the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EleaApp.setCurrentActivity(this);
        // The listener is set again on every resume, so replies come here even if another screen
        // has set its own listener on the shared pasarela meanwhile.
        EleaApp.pasarela.setListener(mListener);
        // With no link nothing can be sent, so the screen closes, just as onDisconnected does.
        if (!EleaApp.pasarela.isConnected()) {
            finish();
        }
    }
}

/*
 * Gateway status screen: it connects to or disconnects from the gateway over Bluetooth, shows
 * lock, engine, remote, internet and gateway rows in red or green, and opens the gateway and TESA
 * configuration screens. onCreate and onResume register a listener on the shared EleaApp.pasarela
 * that shows loading dialogs, a device picker and alerts. When a connection succeeds, the rows are
 * repainted and the gateway screen opens after a short delay. The internet row turns green only
 * when a ping reply comes back through onMessageReceived. Loading dialogs and the permission check
 * use EleaApp's stored current activity, so this screen stores itself there first.
 */
package es.valnolix.eleaopenentr.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.Bluetooth.EleaBluetooth;
import es.valnolix.eleaopenentr.BuildConfig;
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

public class ConfigActivity extends AppCompatActivity {


    /**
     * ButterKnife.bind in onCreate fills these fields; they are null before that call, so every
     * method that touches them must run after it.
     */
    @BindView(R.id.connect_gw_button) Button btnConnectPasarela;
    @BindView(R.id.config_gw_button) Button btnConfigPasarela;
    @BindView(R.id.config_tesa_button) Button btnConfigTesa;

    /**
     * Status rows show state only by text colour, green or red; tvPasarela also switches its text
     * between connected and disconnected.
     */
    @BindView(R.id.gw_lock) TextView tvLockPaired;
    @BindView(R.id.gw_engine) TextView tvEngineConnected;
    @BindView(R.id.gw_remote) TextView tvRemotePaired;
    @BindView(R.id.gw_internet) TextView tvInternetConnection;
    @BindView(R.id.gw_pasarela) TextView tvPasarela;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        // Must follow setContentView, because the views are looked up in the layout it inflates.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        initializeControls();
        // Stored before CheckPermissions and before any Loading dialog, because both use the
        // stored current activity.
        EleaApp.setCurrentActivity(this);
        EleaApp.CheckPermissions();

        // Only prompts the user to turn Bluetooth on; setup goes on either way.
        if(!EleaApp.bm.isBluetoothEnabled()) {
            EleaApp.bm.showBluetoothDialog();
        }
        // connectPasarela must come before loadPasarela: it creates EleaApp.pasarela when absent,
        // and loadPasarela calls methods on it.
        connectPasarela();
        loadPasarela();

        // Applies the font collection set up in EleaApp.loadFonts to this screen's views.
        TypefaceHelper.typeface(ConfigActivity.this);

        setupViewByAPP();
    }

    // Hides the status rows that do not apply to the app variant
    private void setupViewByAPP() {
        // VERSION_APP is CONFIGURACION in this build, so the default branch runs and every row stays
        // visible.
        switch (BuildConfig.VERSION_APP) {
            case Constants.SOCIOSANITARIO:
                if (tvInternetConnection != null) tvInternetConnection.setVisibility(View.GONE);
                break;
            case Constants.ALQUILER:
                if (tvEngineConnected != null) tvEngineConnected.setVisibility(View.GONE);
                if (tvRemotePaired != null) tvRemotePaired.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void initializeControls() {
        loadEvents();
    }

    /**
     * Makes sure the shared gateway exists, then registers this screen's callbacks on it. Both
     * onCreate and onResume call it.
     */
    private void connectPasarela() {
        if(EleaApp.pasarela == null)
            EleaApp.initPasarela(this);

        EleaApp.pasarela.setListener(new PasarelaListener() {
            @Override
            public void onConnecting(Device device) {
                // The dialog is built on the activity stored with setCurrentActivity; the context
                // passed here is not used to build it.
                EleaApp.Loading(getApplicationContext(), true, getString(R.string.str_connecting));
            }

            @Override
            public void onConnected(Device device) {
                AlertManager.showAlert(ConfigActivity.this, getString(R.string.str_pasarela_connected));
                EleaApp.Loading(getApplicationContext(), false, null);
                // Repaints the rows and, while still connected, schedules the opening of the
                // gateway screen.
                loadPasarelaAndOpenConfig();
            }

            @Override
            public void onDisconnected() {
                AlertManager.showAlert(ConfigActivity.this, getString(R.string.msg_pasarela_disconnected));
                // Repaints the rows from the gateway's current state.
                loadPasarela();
            }

            @Override
            public void onConnectionFailed(Device device) {
                AlertManager.showAlert(ConfigActivity.this, getString(R.string.str_pasarela_connection_error));
                EleaApp.Loading(getApplicationContext(), false, null);
            }

            @Override
            public void onDiscoveryStarted() {
                EleaApp.Loading(getApplicationContext(), true, getString(R.string.str_searching_devices));
            }

            @Override
            public void onDiscoveryFinished() {
                EleaApp.Loading(getApplicationContext(), false, null);
            }

            @Override
            public void onNoDevicesFound() {
            }

            @Override
            public void onDevicesFound(final List<Device> devices, final EleaBluetooth.ConnectionCallback connectionCallback) {
                // Builds one picker entry per device, keyed by address; a device whose name is
                // null is listed under its address instead.
                List<ItemSelect> list = new ArrayList<>();

                String name;
                for (Device d : devices) {
                    name = d.getName() == null ? d.getAddress() : d.getName();
                    list.add(new ItemSelect(d.getAddress(), name));
                }

                String title = getString(R.string.str_devices);
                (new SelectDialog()).getDialog(ConfigActivity.this, title, list, getString(R.string.btn_cancel), new SelectDialog.OnDialogResultListener() {
                    @Override
                    public void onResult(int result) {
                        // result is the chosen row's index, in the same order as devices, so
                        // picking the second entry gives 1 and connects to devices.get(1); any
                        // value below 0 connects nothing.
                        if (result > -1) {
                            connectionCallback.connectTo(new Device(devices.get(result).getName(), devices.get(result).getAddress(), true));
                        }
                    }
                }).show();
            }

            @Override
            public void onMessageReceived(Pasarela.Commands command, String message) {
                // command is passed on, but manageResponses decides only from the message text.
                manageResponses(command, message);

            }
        });
    }

    private void loadEvents() {

        btnConfigTesa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfigActivity.this, ConfigTesaActivity.class);
                startActivity(intent);
            }
        });


        btnConnectPasarela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With Bluetooth off, the user is only prompted and has to press again once it is
                // on.
                if(!EleaApp.bm.isBluetoothEnabled()) {
                    EleaApp.bm.showBluetoothDialog();
                    return;
                }


                // One button toggles: it disconnects when connected and starts discovery
                // otherwise.
                if (EleaApp.pasarela.isConnected()) {
                    EleaApp.pasarela.disconnect();
                    loadPasarela();

                } else {
                    // Discovery progress and any found devices are shown by the callbacks
                    // registered in connectPasarela.
                    EleaApp.pasarela.discover();
                }
            }
        });


        btnConfigPasarela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfigActivity.this, getPasarelaScreen());
                startActivity(intent);
            }
        });
    }

    /**
     * The gateway configuration screen that this screen opens; a build's own status screen
     * chooses its own.
     */
    protected Class<?> getPasarelaScreen() {
        return ConfigPasarelaActivity.class;
    }

    /**
     * Repaints the status. Every row is first set red, so no row stays green from an earlier
     * state. Then, if connected, the lock, engine, remote and gateway rows follow the gateway's
     * flags and the config button is enabled. The internet row stays red until an
     * INTERNET_CONFIG_PING_OK reply reaches manageResponses.
     */
    private void loadPasarela() {
        int verde = ContextCompat.getColor(getApplicationContext(), R.color.colorSecundaryDark);
        int rojo = ContextCompat.getColor(getApplicationContext(), R.color.Red);

        tvInternetConnection.setTextColor(rojo);
        tvLockPaired.setTextColor(rojo);
        tvEngineConnected.setTextColor(rojo);
        tvRemotePaired.setTextColor(rojo);
        tvPasarela.setTextColor(rojo);
        int color;
        if (EleaApp.pasarela.isConnected()) {
            tvPasarela.setText(getApplicationContext().getString(R.string.str_pas_connected));
            btnConnectPasarela.setText(getApplicationContext().getString(R.string.btn_disconnect));
            btnConnectPasarela.setBackgroundResource(R.drawable.button_red);
            btnConfigPasarela.setEnabled(true);

            // The ping answer arrives later through onMessageReceived and recolours the internet
            // row.
            EleaApp.pasarela.sendCommand(Pasarela.Commands.INTERNET_PING);
            color = EleaApp.pasarela.isLockPaired() ? verde : rojo;
            tvLockPaired.setTextColor(color);

            color = EleaApp.pasarela.isEngineConnected() ? verde : rojo;
            tvEngineConnected.setTextColor(color);

            color = EleaApp.pasarela.isRemoteControlPaired() ? verde : rojo;
            tvRemotePaired.setTextColor(color);

            // isConnected was true on entering this branch, so this row turns green unless the
            // state changed between the two calls.
            color = EleaApp.pasarela.isConnected() ? verde : rojo;
            tvPasarela.setTextColor(color);

        } else {

            tvPasarela.setText(getApplicationContext().getString(R.string.str_pas_disconnected));
            btnConnectPasarela.setText(getApplicationContext().getString(R.string.btn_connect));
            btnConnectPasarela.setBackgroundResource(R.drawable.selector_button_elea);
            // Without a connection the gateway configuration screen cannot be opened from here.
            btnConfigPasarela.setEnabled(false);
        }
    }

    /**
     * The message is compared with the string forms of the ping OK and ping FAIL responses; any
     * other message leaves the internet row unchanged.
     */
    private void manageResponses(Pasarela.Commands command, String message) {
        int verde = ContextCompat.getColor(getApplicationContext(), R.color.colorSecundaryDark);
        int rojo = ContextCompat.getColor(getApplicationContext(), R.color.Red);

        if (message.equals(Pasarela.Responses.INTERNET_CONFIG_PING_OK.toString())) {
            tvInternetConnection.setTextColor(verde);
        } else if (message.equals(Pasarela.Responses.INTERNET_CONFIG_PING_FAIL.toString())) {
            tvInternetConnection.setTextColor(rojo);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; the call still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the current-activity slot back after another screen held it, so later loading
        // dialogs appear here.
        EleaApp.setCurrentActivity(this);
        loadPasarela();
        // Registers this screen's callbacks on the gateway again after returning from another
        // screen.
        connectPasarela();
    }

    /**
     * Same repaint as loadPasarela, except that when connected the config button is not enabled at
     * once: it is enabled only after the delayed opening of the gateway screen. When disconnected
     * it is disabled.
     */
    private void loadPasarelaAndOpenConfig() {
        int verde = ContextCompat.getColor(getApplicationContext(), R.color.colorSecundaryDark);
        int rojo = ContextCompat.getColor(getApplicationContext(), R.color.Red);

        tvInternetConnection.setTextColor(rojo);
        tvLockPaired.setTextColor(rojo);
        tvEngineConnected.setTextColor(rojo);
        tvRemotePaired.setTextColor(rojo);
        tvPasarela.setTextColor(rojo);
        int color;
        if (EleaApp.pasarela.isConnected()) {
            tvPasarela.setText(getApplicationContext().getString(R.string.str_pas_connected));
            btnConnectPasarela.setText(getApplicationContext().getString(R.string.btn_disconnect));
            btnConnectPasarela.setBackgroundResource(R.drawable.button_red);

            EleaApp.pasarela.sendCommand(Pasarela.Commands.INTERNET_PING);
            color = EleaApp.pasarela.isLockPaired() ? verde : rojo;
            tvLockPaired.setTextColor(color);

            color = EleaApp.pasarela.isEngineConnected() ? verde : rojo;
            tvEngineConnected.setTextColor(color);

            color = EleaApp.pasarela.isRemoteControlPaired() ? verde : rojo;
            tvRemotePaired.setTextColor(color);

            color = EleaApp.pasarela.isConnected() ? verde : rojo;
            tvPasarela.setTextColor(color);

            final Handler handler = new Handler();
            // Waits 2000 ms, then opens the gateway configuration screen, unless the gateway has
            // disconnected or the screen was left during the wait.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!EleaApp.pasarela.isConnected() || isFinishing()) {
                        return;
                    }
                    Intent intent = new Intent(ConfigActivity.this, getPasarelaScreen());
                    startActivity(intent);
                    // Enabled after opening, so the button works when the user comes back from
                    // that screen.
                    btnConfigPasarela.setEnabled(true);
                }
            }, 2000);

        } else {

            tvPasarela.setText(getApplicationContext().getString(R.string.str_pas_disconnected));
            btnConnectPasarela.setText(getApplicationContext().getString(R.string.btn_connect));
            btnConnectPasarela.setBackgroundResource(R.drawable.selector_button_elea);
            btnConfigPasarela.setEnabled(false);

        }
    }

}

package es.valnolix.eleaopenentr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.valnolix.eleaopenentr.Activities.ConfigActivity;
import es.valnolix.eleaopenentr.Activities.ConfigPasarelaActivity;
import es.valnolix.eleaopenentr.Activities.EleaConfigActivity;
import es.valnolix.eleaopenentr.Activities.EleaConfigPasarelaActivity;
import es.valnolix.eleaopenentr.Activities.HomeActivity;
import es.valnolix.eleaopenentr.Data.DataRepository;
import es.valnolix.eleaopenentr.Managers.Pasarela;
import es.valnolix.eleaopenentr.Models.Device;
import es.valnolix.eleaopenentr.Utils.Constants;
import es.valnolix.eleaopenentr.Utils.Preferences;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.FakeGateway;

/**
 * The gateway through the screens, with the stand-in gateway answering over the serial link.
 */
public class GatewayTest extends GatewayTestBase {

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean flag(String key) {
        return Preferences.loadBoolean(key);
    }

    static int color(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    static int green(Activity a) {
        return ContextCompat.getColor(a, R.color.colorSecundaryDark);
    }

    static int red(Activity a) {
        return ContextCompat.getColor(a, R.color.Red);
    }

    /** The connection: the status screen searches, the user picks the first gateway listed, the link comes up. */
    static <T extends ConfigActivity> T connectFrom(Class<T> screen) {
        return connect(Robolectric.buildActivity(screen).setup().get());
    }

    static <T extends ConfigActivity> T connect(T a) {
        click(a, R.id.connect_gw_button);
        FakeGateway.answerDiscovery();
        idle(50);
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(2, devices.getCount());
        shadowOf(devices).performItemClick(0);
        waitFor(() -> EleaApp.pasarela.isConnected());
        return a;
    }

    /** The status screen opens its gateway configuration screen 2 s after connecting. */
    static <T extends Activity> T opened(ConfigActivity from, Class<T> screen) {
        idle(2000);
        return follow(from, screen);
    }

    static void type(String password) {
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText(password);
        input.findViewById(R.id.tvButton1).performClick();
    }

    /** Search, pick, connect, the alert, the saved device, the picked one's serial, then disconnect. */
    @Test
    public void connectFromTheStatusScreen() {
        ActivityController<EleaConfigActivity> c = Robolectric.buildActivity(EleaConfigActivity.class).setup();
        EleaConfigActivity a = connect(c.get());
        assertTrue(shows(a, R.string.str_pasarela_connected));
        assertEquals(ADDRESS, DataRepository.getInstance(a).getPasarelaDevice().getAddress());
        assertTrue(shows(a, R.string.str_pas_connected));
        assertEquals(green(a), color(a, R.id.gw_pasarela));
        EleaConfigPasarelaActivity p = opened(a, EleaConfigPasarelaActivity.class);
        click(p, R.id.btnGetSerial);
        waitFor(() -> shows(p, "SN-0042"));

        // back on the status screen
        c.pause().resume();
        click(a, R.id.connect_gw_button);
        assertTrue(shows(a, R.string.msg_pasarela_disconnected));
        assertFalse(EleaApp.pasarela.isConnected());
        assertTrue(shows(a, R.string.str_pas_disconnected));
        assertEquals(red(a), color(a, R.id.gw_pasarela));
    }

    /** The rows show the saved flags, and the internet row follows the gateway's ping. */
    @Test
    public void statusRowsAndInternetCheck() {
        Preferences.saveBoolean(Constants.PASARELA_LOCK_PAIRED, true);
        Preferences.saveBoolean(Constants.PASARELA_ENOCEAN_PAIRED, true);
        DataRepository.getInstance(RuntimeEnvironment.getApplication()).setPasarelaDevice(new Device("PASARELA", ADDRESS, true));
        ActivityController<ConfigActivity> c = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity a = connect(c.get());
        assertEquals(green(a), color(a, R.id.gw_lock));
        assertEquals(red(a), color(a, R.id.gw_engine));
        assertEquals(green(a), color(a, R.id.gw_remote));
        assertEquals(red(a), color(a, R.id.gw_internet));

        // the network screen sets the gateway's network up; back here the ping finds it online
        EleaApp.pasarela.sendText(Pasarela.Commands.INTERNET_ETH_DHCP.toString());
        c.pause().resume();
        waitFor(() -> color(a, R.id.gw_internet) == green(a));
    }

    /** The serial, shown and copied to the clipboard. */
    @Test
    public void serialShownAndCopied() {
        EleaConfigPasarelaActivity p = opened(connectFrom(EleaConfigActivity.class), EleaConfigPasarelaActivity.class);
        click(p, R.id.btnGetSerial);
        waitFor(() -> shows(p, "SN-0042"));
        assertEquals("SN-0042", clipboard(p));
    }

    static String clipboard(Activity a) {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A second command sent before the first one's reply: each reply keeps its own command. */
    @Test
    public void secondCommandBeforeTheReply() {
        ConfigPasarelaActivity p = opened(connectFrom(ConfigActivity.class), ConfigPasarelaActivity.class);
        click(p, R.id.btnConnectEngine);
        // a tap a frame later, before the gateway's first reply has reached the screen
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        click(p, R.id.btnGetSerial);
        waitFor(() -> shows(p, "SN-0042"));
        assertTrue(shows(p, R.string.config_ps_motor_paired_error));
        assertEquals("SN-0042", clipboard(p));
    }

    /** The TESA lock's pairing: no keys, a key with a wrong password, the right one, the timeout. */
    @Test
    public void pairLock() {
        ConfigPasarelaActivity p = opened(connectFrom(ConfigActivity.class), ConfigPasarelaActivity.class);
        click(p, R.id.btnPairLock);
        waitFor(() -> shows(p, R.string.config_ps_nokeys));

        gateway.holdKey("123456");
        click(p, R.id.btnPairLock);
        waitFor(() -> shows(p, R.string.config_ps_key_found));
        type("111111");
        waitFor(() -> shows(p, R.string.config_ps_key_pass_error));
        assertFalse(flag(Constants.PASARELA_LOCK_PAIRED));

        click(p, R.id.btnPairLock);
        waitFor(() -> shows(p, R.string.config_ps_key_found));
        type("123456");
        waitFor(() -> shows(p, R.string.config_ps_lock_paired));
        assertTrue(flag(Constants.PASARELA_LOCK_PAIRED));

        click(p, R.id.btnPairLock);
        waitFor(() -> shows(p, R.string.config_ps_key_found));
        idle(FakeGateway.TIMEOUT_MS);
        waitFor(() -> shows(p, R.string.error_timeout));
        assertFalse(shows(p, R.string.config_ps_key_found));
    }

    /** The motor's pairing, and the EnOcean remote paired, paired again, unpaired, and timed out. */
    @Test
    public void pairMotorAndRemote() {
        ConfigPasarelaActivity p = opened(connectFrom(ConfigActivity.class), ConfigPasarelaActivity.class);
        gateway.wireMotor();
        click(p, R.id.btnConnectEngine);
        waitFor(() -> shows(p, R.string.config_ps_motor_paired));
        assertTrue(flag(Constants.PASARELA_MOTOR_PAIRED));

        click(p, R.id.btnPairRemote);
        waitFor(() -> shows(p, R.string.config_ps_enocean_waiting));
        gateway.pressRemote();
        waitFor(() -> shows(p, R.string.config_ps_enocean_paired));
        assertFalse(shows(p, R.string.config_ps_enocean_waiting));
        assertTrue(flag(Constants.PASARELA_ENOCEAN_PAIRED));

        click(p, R.id.btnPairRemote);
        waitFor(() -> shows(p, R.string.config_ps_enocean_before_paired));
        click(p, R.id.btnUnpairRemote);
        waitFor(() -> shows(p, R.string.config_ps_enocean_unpaired));
        assertFalse(flag(Constants.PASARELA_ENOCEAN_PAIRED));

        // the gateway's timeout reaches the screen with no command awaiting a reply
        click(p, R.id.btnPairRemote);
        waitFor(() -> shows(p, R.string.config_ps_enocean_waiting));
        idle(FakeGateway.TIMEOUT_MS);
        waitFor(() -> shows(p, R.string.config_ps_enocean_paired_error));
        assertTrue(shows(p, R.string.error_timeout));
        assertFalse(shows(p, R.string.config_ps_enocean_waiting));

        // the gateway ends the link: the screen says so and closes
        gateway.dropLink();
        waitFor(p::isFinishing);
        assertTrue(shows(p, R.string.msg_pasarela_disconnected));
    }

    /** The door, from the saved gateway reconnected at start: open and close as owner. */
    @Test
    public void openAndCloseDoorFromHome() {
        DataRepository.getInstance(RuntimeEnvironment.getApplication()).setPasarelaDevice(new Device("PASARELA", ADDRESS, true));
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> shows(h, R.string.str_pasarela_connected));
        assertTrue(h.findViewById(R.id.btnOpenDoor).isEnabled());

        click(h, R.id.btnOpenDoor);
        waitFor(() -> shows(h, R.string.home_error_door_action));

        // a lock paired on the gateway (the pairing commands)
        gateway.holdKey("123456");
        EleaApp.pasarela.sendCommand(Pasarela.Commands.SEARCH_KEYS);
        EleaApp.pasarela.sendText("123456");
        click(h, R.id.btnOpenDoor);
        waitFor(() -> shows(h, R.string.home_door_opened));
        click(h, R.id.btnCloseDoor);
        waitFor(() -> shows(h, R.string.home_door_closed));

        // the link drops while the door opens: the wait ends with the link
        click(h, R.id.btnOpenDoor);
        gateway.dropLink();
        waitFor(() -> shows(h, R.string.msg_pasarela_disconnected));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A gateway screen opened with the saved gateway not yet connected stays while it reconnects. */
    @Test
    public void gatewayScreensReconnectTheSavedGateway() {
        DataRepository.getInstance(RuntimeEnvironment.getApplication()).setPasarelaDevice(new Device("PASARELA", ADDRESS, true));
        ConfigPasarelaActivity p = Robolectric.buildActivity(ConfigPasarelaActivity.class).setup().get();
        waitFor(() -> shows(p, R.string.str_pasarela_connected));
        assertFalse(p.isFinishing());
        click(p, R.id.btnGetSerial);
        waitFor(() -> shows(p, "SN-0042"));

        // the app starts again with the gateway saved
        EleaApp.pasarela.disconnect();
        EleaApp.pasarela = null;
        EleaConfigPasarelaActivity e = Robolectric.buildActivity(EleaConfigPasarelaActivity.class).setup().get();
        waitFor(() -> shows(e, R.string.str_pasarela_connected));
        assertFalse(e.isFinishing());
    }

    /** A saved gateway out of range: the connection fails, and the door stays unreachable. */
    @Test
    public void failedConnection() {
        gateway.setInRange(false);
        DataRepository.getInstance(RuntimeEnvironment.getApplication()).setPasarelaDevice(new Device("PASARELA", ADDRESS, true));
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> shows(h, R.string.str_pasarela_connection_error));
        assertFalse(EleaApp.pasarela.isConnected());
        assertFalse(h.findViewById(R.id.btnOpenDoor).isEnabled());
        assertTrue(shows(h, R.string.home_description_gw_done));
    }
}

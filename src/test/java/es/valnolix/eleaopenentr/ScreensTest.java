/*
 * Robolectric tests that build each screen straight from an Intent and move the main looper's
 * clock by hand, then check what the screen shows and which screen it starts next. The splash test
 * follows the manifest's launch intent through the timed hand-over to the configuration screen.
 * The Bluetooth test checks the location request and the settings prompt. The list-dialog test
 * feeds one scan result by hand, and the scanner test gives the camera a blank picture. setUp
 * clears the app's static gateway, because statics live on from one test to the next in the same
 * process.
 */
package es.valnolix.eleaopenentr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.valnolix.eleaopenentr.Activities.EleaConfigActivity;
import es.valnolix.eleaopenentr.Activities.EleaLightActivity;
import es.valnolix.eleaopenentr.Activities.EleaLightCanalActivity;
import es.valnolix.eleaopenentr.Activities.ScannerActivity;
import es.valnolix.eleaopenentr.Activities.SplashActivity;
import es.valnolix.eleaopenentr.Dialogs.SelectListDialog;
import es.valnolix.eleaopenentr.Models.ItemSelect;
import es.valnolix.eleaopenentr.Utils.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import standin.ImageCamera;

/**
 * The start (splash, then the configuration screen), Bluetooth off, the Elea Light screens and
 * the QR scanner, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each test gets its own directory, deleted afterwards, for the picture written for the
     * scanner's camera.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the gateway cleared, every configuration screen built here starts disconnected.
        EleaApp.pasarela = null;
    }

    /**
     * Runs every main-looper task that falls due within ms of simulated time; under Robolectric's
     * paused looper nothing posted runs until the clock is moved.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is missing from the screen's layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void splashShowsTheLogoThenOpensTheConfigurationScreen() {
        // Checks that the manifest's application class is the one loaded, so its static setup has
        // run.
        assertTrue(app instanceof EleaApp);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The intent comes from the manifest, so this also checks that the splash is the launcher
        // activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ivelea).getVisibility());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.ivtesa).getVisibility());

        // Setting the screen up takes a few frames of the clock.
        idleFor(Constants.SPLASH_TIME - 100);
        // At 100 ms short of SPLASH_TIME nothing has started yet; peek leaves any intent queued,
        // while the get below removes it.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // The two idles add up to exactly SPLASH_TIME ((SPLASH_TIME - 100) + 100), the moment the
        // splash starts the next screen and finishes itself.
        idleFor(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EleaConfigActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The configuration screen is built from the very intent the splash sent, so any extras it
        // carries are seen.
        Activity config = Robolectric.buildActivity(EleaConfigActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.str_pas_disconnected), text(config, R.id.gw_pasarela));
        assertEquals(app.getString(R.string.btn_connect), text(config, R.id.connect_gw_button));
        assertFalse(config.findViewById(R.id.config_gw_button).isEnabled());
        // No dialog at all: with Bluetooth on, the configuration screen opens without its
        // Bluetooth prompt.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bluetoothOffSendsTheUserToTheSettingsAndLocationIsAsked() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, creating the configuration screen both requests the location
        // permission and shows the Bluetooth prompt.
        shadowOf(adapter).setEnabled(false);
        Activity config = Robolectric.buildActivity(EleaConfigActivity.class).setup().get();

        // The recorded request holds the code the activity will later get back in
        // onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(config).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        assertEquals(Constants.MY_PERMISSIONS_GROUP_LOCATION, request.requestCode);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.str_bluetooth_disable_msg), ((TextView) dialog.findViewById(R.id.tvQuestion)).getText().toString());
        // The prompt's first button leads to the system Bluetooth settings.
        dialog.findViewById(R.id.tvButton1).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The connect button asks again and does not search while Bluetooth is off.
        config.findViewById(R.id.connect_gw_button).performClick();
        // A new dialog object is built for the second prompt; the first one is not shown again.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The adapter is not discovering, so the tap did not start a search.
        assertFalse(adapter.isDiscovering());

        // Denied once, it is asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // A new screen, built after the rationale flag is set, still requests the permission and
        // does not only explain it.
        Activity again = Robolectric.buildActivity(EleaConfigActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** A BLE list dialog lists each device found, a pick returns it, and cancelling stops the scan. */
    @Test
    public void selectListDialogListsTheDevicesFoundAndTheScanCanBeCancelled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity config = Robolectric.buildActivity(EleaConfigActivity.class).setup().get();
        ItemSelect[] picked = new ItemSelect[1];
        // The listener stores the pick in a one-element array, because a lambda can only capture
        // effectively final locals.
        Dialog dialog = new SelectListDialog().getDialog(config, "TESA", new ArrayList<>(), (code, item) -> picked[0] = item);
        dialog.show();

        // Delivers one LE scan result by hand to the first registered callback; the dialog must
        // have started a scan when shown, or next() throws NoSuchElementException.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:00:09"), -60, new byte[0]);
        ListView list = dialog.findViewById(R.id.listView);
        // Row 0 is the device just reported, so the pick carries its address as its text.
        shadowOf(list).performItemClick(0);
        assertEquals("C0:FF:EE:00:00:09", picked[0].getText());
        // Cancelling discovery on the app's static Bluetooth manager has to unregister the scan
        // callback, which leaves the adapter's list empty.
        EleaApp.bm.cancelDiscover();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void eleaLightScreensShowTheirBoundButtonsWithoutActions() {
        Activity light = Robolectric.buildActivity(EleaLightActivity.class).setup().get();
        assertEquals(app.getString(R.string.light_btn_pair), text(light, R.id.btnVincular));
        Activity canal = Robolectric.buildActivity(EleaLightCanalActivity.class).setup().get();
        assertEquals(app.getString(R.string.light_magenta), text(canal, R.id.btnMagenta));

        int[] buttons = {R.id.btnEstado, R.id.btnVincular, R.id.btnFabrica, R.id.btnDesvincular, R.id.btnCfgColores, R.id.btnNombre};
        for (int id : buttons) {
            // performClick returns false when no click listener is set, so none of these buttons
            // has an action.
            assertFalse(light.findViewById(id).performClick());
        }
        assertFalse(canal.findViewById(R.id.btnRed).performClick());
        assertNull(shadowOf(light).getNextStartedActivity());
    }

    @Test
    public void scannerWithoutACodeHasNothingToAcceptAndCancelReturnsNothing() throws Exception {
        // A null text gives an all-white picture, so the camera finds no code in it.
        ScannerActivity.camera = new ImageCamera(QrPictures.write(folder.newFile("blank.png"), null));
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        // A second of clock lets the scanner process camera frames before its texts are read.
        idleFor(1000);
        assertEquals(app.getString(R.string.scanner_no_code), text(scanner, R.id.barCodeValue));
        assertFalse(scanner.findViewById(R.id.acceptButton).isEnabled());

        scanner.findViewById(R.id.cancelButton).performClick();
        assertTrue(scanner.isFinishing());
        // Cancel finishes with RESULT_CANCELED and sets no data intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());
    }
}

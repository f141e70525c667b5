/*
 * Drives the lock configuration screen end to end against FakeLock, which answers the SDK's
 * Bluetooth traffic. The main looper is moved in 10 ms frames, so the loading dialog's frames on
 * the paused Choreographer and the lock's replies can interleave. setUp resets the SDK's static
 * manager, callback runnable and active-connection fields, then initialises the SDK, creates the
 * lock and sets up the screen; leave takes the screen through its teardown after each test. The
 * helpers search for and connect the lock, fill the owner form, answer the password prompt and add
 * users. Each one reads the most recent dialog, so it only works right after the action that
 * opened that dialog.
 */
package es.valnolix.eleaopenentr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.bluetooth.BleUtils;
import com.melvelia.multilocksdk.helpers.Provider;
import com.melvelia.multilocksdk.interfaces.CallbacksRunnable;
import com.melvelia.multilocksdk.managers.LockManager;

import es.valnolix.eleaopenentr.Activities.ConfigTesaActivity;
import es.valnolix.eleaopenentr.Activities.ScannerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.FakeLock;
import standin.ImageCamera;
import standin.WebServer;

/**
 * The TESA lock screen with the stand-in lock, the QR scan of a new lock's serial with the
 * stand-in camera and web server, and the rules of the owner and user forms.
 */
@RunWith(RobolectricTestRunner.class)
public class TesaScreenTest {

    /**
     * The admin password set in the owner form and typed into each later prompt; any other value,
     * such as the one in the wrong-password test, takes the error path.
     */
    private static final String ADMIN = "Abc123";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private FakeLock lock;
    /**
     * The controller is kept so the screen can be paused and resumed around the scanner and
     * destroyed after the test.
     */
    private ActivityController<ConfigTesaActivity> screen;
    private ConfigTesaActivity tesa;

    @org.junit.After
    public void leave() {
        // Runs the screen's pause, stop and destroy callbacks before the next test builds a new
        // screen.
        screen.pause().stop().destroy();
    }

    @Before
    public void setUp() {
        // The loading dialog animates for ever: frames come only as the tests move the clock on.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The SDK keeps its manager and link in statics, which outlive a test: a new process's.
        ReflectionHelpers.setStaticField(LockManager.class, "manager", null);
        ReflectionHelpers.setStaticField(EntrLockSdk.class, "mLockManager", LockManager.getInstance());
        // A fresh runnable drops callbacks registered by the previous test's screen.
        ReflectionHelpers.setField(EntrLockSdk.getInstance(), "mRunnable", new CallbacksRunnable());
        // null and -1 mean that no GATT link is active.
        BleUtils.mActiveGatt = null;
        BleUtils.mActiveIndex = -1;
        // init runs after the reset, so it works on the new manager.
        EntrLockSdk.getInstance().init(app);

        // The lock exists before the screen is built, so any search a test starts can find it.
        lock = new FakeLock(app, "C0:FF:EE:00:00:09", "TESA-0009", "SN0009");
        screen = Robolectric.buildActivity(ConfigTesaActivity.class).setup();
        tesa = screen.get();
        // 50 ms lets the tasks posted during setup run before the test begins.
        idle(50);
    }

    /**
     * Moves the clock on a frame at a time: the loading dialog redraws every frame, and between
     * frames the lock's messages get their turn.
     */
    private static void idle(long ms) {
        // Steps of 10 ms, rounding up: idle(2500) runs 250 steps, and idle(25) would run 3.
        for (long step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static Dialog dialog() {
        // This is the most recently created dialog, whether or not it is showing.
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * null means the field passed its check.
     */
    private static CharSequence error(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getError();
    }

    /**
     * Depth-first search that stops at the first match and trims texts before comparing; unlike
     * GatewayTestBase.texts it does not check visibility, so a hidden view's text counts too.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches only the activity's window, so text inside a dialog does not count.
     */
    private boolean alerts(int id) {
        return shows(tesa.getWindow().getDecorView(), tesa.getString(id));
    }

    private ListView users() {
        return tesa.findViewById(R.id.userList);
    }

    /** Search, pick the lock from the list and connect: a new lock opens the owner form. */
    private Dialog connectNewLock() {
        tesa.findViewById(R.id.tesa_search_button).performClick();
        // 2.5 s of frames let the scan report the lock before the device list is read.
        idle(2500);
        Dialog list = dialog();
        assertTrue(shows(list.getWindow().getDecorView(), "TESA-0009"));
        // Row 0 is the lock; picking it connects, and a lock with no owner then shows the owner
        // form.
        shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
        idle(3000);
        Dialog owner = dialog();
        assertTrue(owner.isShowing());
        return owner;
    }

    private void fillOwner(Dialog owner, String name, String phone, String password, String lockName) {
        type(owner, R.id.ownerDataNameField, name);
        // The e-mail is the same in every call, so the form checks in these tests never concern
        // it.
        type(owner, R.id.ownerDataEmailField, "ana@example.com");
        type(owner, R.id.ownerDataPhoneField, phone);
        type(owner, R.id.ownerDataPasswordField, password);
        type(owner, R.id.ownerDataLockNameField, lockName);
        owner.findViewById(R.id.ownerDataOk).performClick();
        // 2 s of frames let the lock answer before the caller checks.
        idle(2000);
    }

    private void answerPassword(String password) {
        // The prompt is whatever dialog opened last, so this has to follow the action that asks
        // for the password.
        Dialog prompt = dialog();
        type(prompt, R.id.editText, password);
        prompt.findViewById(R.id.tvButton1).performClick();
        idle(2000);
    }

    private void addUser(String name) {
        tesa.findViewById(R.id.addUserButton).performClick();
        Dialog form = dialog();
        type(form, R.id.userDataNameField, name);
        type(form, R.id.userDataPasswordField, ADMIN);
        type(form, R.id.userDataPinField, "123456");
        // Picks the regular-user role; the form shares the owner form's OK button id.
        form.findViewById(R.id.regular_user).performClick();
        form.findViewById(R.id.ownerDataOk).performClick();
        idle(2000);
    }

    @Test
    public void ownerTakesTheNewLockManagesItsUsersAndUnlocksIt() {
        // The owner is saved first; the password prompt then opens the user list, which starts
        // with one entry.
        fillOwner(connectNewLock(), "Ana", "600000000", ADMIN, "Puerta");
        assertEquals("Ana", lock.owner().name);
        answerPassword(ADMIN);
        assertEquals(View.VISIBLE, tesa.findViewById(R.id.users_contaier).getVisibility());
        assertEquals(1, users().getCount());

        addUser("Luis");
        assertTrue(alerts(R.string.config_tesa_user_added_success));
        assertEquals(2, users().getCount());
        // The same name a second time is refused as a duplicate key.
        addUser("Luis");
        assertTrue(alerts(R.string.config_tesa_new_key_duplicated_error));

        // Row 1 is the added user; confirming and then giving the password removes it both from
        // the list and from the lock.
        shadowOf(users()).performItemClick(1);
        dialog().findViewById(R.id.tvButton1).performClick();
        answerPassword(ADMIN);
        assertEquals(1, users().getCount());
        assertEquals(1, lock.users.size());

        assertTrue(lock.locked);
        // A tap on the window's root view leaves the lock locked; only a tap on the lock container
        // unlocks it.
        tesa.getWindow().getDecorView().performClick();
        idle(2000);
        assertTrue(lock.locked);
        tesa.findViewById(R.id.lock_container).performClick();
        idle(2000);
        assertFalse(lock.locked);
    }

    @Test
    public void scannedSerialBringsTheBrandThenTheOwnerForm() throws Exception {
        // The web server maps the serial to its brand, and the camera sees a QR code that holds
        // the serial.
        WebServer.start().addBrand("SN0009", "TESA");
        ScannerActivity.camera = new ImageCamera(QrPictures.write(folder.newFile("serial.png"), "SN0009"));
        // Cancelling the owner form leaves the scan card showing, which is how a serial is
        // supplied.
        connectNewLock().findViewById(R.id.ownerDataCancel).performClick();
        assertEquals(View.VISIBLE, tesa.findViewById(R.id.tesa_scan_card).getVisibility());

        tesa.findViewById(R.id.tesa_scan_button).performClick();
        Intent scan = shadowOf(tesa).getNextStartedActivityForResult().intent;
        assertTrue(scan.getBooleanExtra("AutoFocus", false));
        // The screen is paused while the scanner is in front and resumed after it has received the
        // result.
        screen.pause();
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        idle(200);
        scanner.findViewById(R.id.acceptButton).performClick();
        // The scanner's result code and intent are passed to the screen's result handler by hand.
        shadowOf(tesa).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        screen.resume();

        // The server answers on Volley's threads.
        waitFor(() -> dialog().findViewById(R.id.ownerDataOk) != null && dialog().isShowing());
        // Once the brand is known the scan card hides, and the connected lock's provider is the
        // one derived from the brand.
        assertEquals(View.GONE, tesa.findViewById(R.id.tesa_scan_card).getVisibility());
        assertEquals(Provider.getLocalProviderFromByte(Provider.getProvider("TESA"), false),
                EntrLockSdk.getInstance().getConnectedLock().getProvider());
    }

    /**
     * Up to 300 rounds of a 10 ms sleep plus 10 ms of clock, so threads outside the main looper
     * can post back; fails if done is still false afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void ownerFormChecksItsFieldsAndAWrongPasswordResetsTheScreen() {
        Dialog owner = connectNewLock();
        // With every field empty, the password gets the length error and the lock name the invalid
        // error, not the mandatory one.
        fillOwner(owner, "", "", "", "");
        String mandatory = tesa.getString(R.string.owner_form_mandatory);
        assertEquals(mandatory, error(owner, R.id.ownerDataNameField));
        assertEquals(mandatory, error(owner, R.id.ownerDataPhoneField));
        assertEquals(tesa.getString(R.string.user_data_password_length), error(owner, R.id.ownerDataPasswordField));
        assertEquals(tesa.getString(R.string.user_data_lockname_invalid), error(owner, R.id.ownerDataLockNameField));

        // Values that are too long: a 17-character name, a 17-digit phone and a 16-character lock
        // name each get the length error; the form stays open.
        fillOwner(owner, "Anastasia Martina", "60000000000000000", "12345", "Puerta Principal");
        assertEquals(tesa.getString(R.string.user_data_name_length), error(owner, R.id.ownerDataNameField));
        assertEquals(tesa.getString(R.string.user_data_phone_length), error(owner, R.id.ownerDataPhoneField));
        assertEquals(tesa.getString(R.string.user_data_lockname_length), error(owner, R.id.ownerDataLockNameField));
        assertTrue(owner.isShowing());
        // Nothing reached the lock, which still has no owner.
        assertNull(lock.owner());

        fillOwner(owner, "Ana", "600000000", ADMIN, "Puerta");
        // A wrong password shows its error and hides both the user list and the lock control.
        answerPassword("Wrong9");
        assertTrue(alerts(R.string.config_tesa_password_error));
        assertEquals(View.GONE, tesa.findViewById(R.id.users_contaier).getVisibility());
        assertEquals(View.GONE, tesa.findViewById(R.id.lock_container).getVisibility());
    }

    @Test
    public void userFormChecksItsFields() {
        tesa.findViewById(R.id.addUserButton).performClick();
        Dialog form = dialog();
        // A leading space makes the name invalid; a 5-character password and an empty PIN both get
        // the password length error.
        type(form, R.id.userDataNameField, " Luis");
        type(form, R.id.userDataPasswordField, "12345");
        type(form, R.id.userDataPinField, "");
        form.findViewById(R.id.ownerDataOk).performClick();
        assertEquals(tesa.getString(R.string.user_data_username_invalid), error(form, R.id.userDataNameField));
        assertEquals(tesa.getString(R.string.user_data_password_length), error(form, R.id.userDataPasswordField));
        assertEquals(tesa.getString(R.string.user_data_password_length), error(form, R.id.userDataPinField));

        // A 13-character name now fails on its length.
        type(form, R.id.userDataNameField, "Luis_Fernando");
        form.findViewById(R.id.ownerDataOk).performClick();
        assertEquals(tesa.getString(R.string.user_data_username_length), error(form, R.id.userDataNameField));
        assertTrue(form.isShowing());
        // Nothing was sent to the lock.
        assertTrue(lock.received.isEmpty());
    }
}



package es.valnolix.eleaopenentr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.valnolix.eleaopenentr.Managers.Pasarela;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.FakeGateway;

/**
 * The gateway's screens with two stand-in gateways in range (the tests pick the first) and
 * Bluetooth on, and the waits and checks of what a screen shows that the gateway tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";
    static FakeGateway gateway;

    @Before
    public void setUp() {
        // the loading dialog animates for ever: frames come only as the tests move the clock on
        ShadowChoreographer.setPaused(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // the app keeps its gateway in statics, which outlive a test
        EleaApp.pasarela = null;
        ReflectionHelpers.setStaticField(Pasarela.class, "instance", null);
        gateway = new FakeGateway(ADDRESS, "PASARELA", "SN-0042");
        new FakeGateway("00:11:22:33:44:66", "ELEA-COCINA", "SN-0077");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The link's reader runs on its own thread: the main looper is run until it has delivered, in
     * steps long enough for the paused Choreographer's frames (a view traversal holds the queue).
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** An alert (snackbar) on the screen, or the text of a dialog showing. */
    static boolean shows(Activity a, String text) {
        List<String> all = new ArrayList<>();
        texts(a.getWindow().getDecorView(), all);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                texts(d.getWindow().getDecorView(), all);
            }
        }
        return all.contains(text);
    }

    static boolean shows(Activity a, int stringId) {
        return shows(a, a.getString(stringId));
    }

    /** The screen the last one started. */
    static <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(to, next).setup().get();
    }
}

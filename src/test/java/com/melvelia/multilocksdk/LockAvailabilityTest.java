/*
 * Drives LockActivity under Robolectric through its availability checks in order. A disabled
 * Bluetooth adapter makes it ask for Bluetooth to be enabled. A successful result moves it on to
 * asking for location and phone-state permissions together. The test then answers those
 * permissions one at a time by calling onRequestPermissionsResult by hand. It checks that each
 * answer leads to the next request, ending with the camera alone.
 */
package com.melvelia.multilocksdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.melvelia.multilocksdk.app.LockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The Bluetooth, location, phone-state and camera checks reach LockActivity's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class LockAvailabilityTest {

    @Test
    public void theChecksWalkFromBluetoothToTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Reports the BLE feature and turns the adapter off, so the first thing the activity
        // starts is the enable-Bluetooth request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // Location mode is on before the activity exists, so the checks after Bluetooth read it as
        // already on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        // setup runs create, start, resume and visible, so the checks begin by themselves with no
        // call from the test.
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(LockActivity.PERMISSIONS_REQUEST_CODE_BLUETOOTH, enable.requestCode);

        // The adapter is turned on before the result is delivered, as the system does once the
        // user agrees, so the activity sees Bluetooth on when it goes on.
        shadowOf(adapter).setEnabled(true);
        activity.receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                activity.getLastRequestedPermission().requestedPermissions);

        // Robolectric never answers a permission request itself, so each grant is made in the
        // shadow application first and the callback is then called with a matching result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Answering request code 5 for location leads to a new request with code 6.
        controller.get().onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(6, activity.getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Answering code 6 with phone state granted leaves only the camera, requested with code 7.
        controller.get().onRequestPermissionsResult(6, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, activity.getLastRequestedPermission().requestedPermissions);
        assertEquals(7, activity.getLastRequestedPermission().requestCode);
        // Pauses the activity so it is not left resumed when the test ends.
        controller.pause();
    }
}

/*
 * Runs the app's lock jobs end to end through EntrLockSdk against a FakeLock, using the callbacks
 * that the base class records. Each step makes an SDK call, advances the main looper with idle,
 * then reads the callbacks and the FakeLock's own fields. All tests but the first begin with
 * ownLock, which leaves a lock owned by this app with admin code ADMIN, disconnected. events is
 * cleared before any call whose callbacks must be told apart from earlier ones, since got and last
 * search the whole list.
 */
package com.melvelia.multilocksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melvelia.multilocksdk.app.LockActivity;
import com.melvelia.multilocksdk.helpers.KeepAlive;
import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.managers.LockManager;
import com.melvelia.multilocksdk.objects.ControlUnitType;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;
import com.melvelia.multilocksdk.objects.UserNiz;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.FakeLock;

/** The app's calls through EntrLockSdk with the stand-in lock: the lock screen's, the settings, users, maintenance, saved locks and app code. */
public class LockJobsTest extends LockTestBase {

    @SuppressWarnings("unchecked")
    private ArrayList<User> users() {
        events.clear();
        sdk.getUsers(ADMIN);
        idle(1000);
        return (ArrayList<User>) last("onGetUsers");
    }

    /** A listener that leaves at its first callback, as a screen that closes then does. */
    private void addListenerThatLeaves() {
        // The listener removes itself from inside the SDK's dispatch of onStartScan. The first
        // test adds two of these and still expects the base listener to get the scan's onStopScan.
        sdk.addListener(new LockActivity() {
            @Override
            public void onStartScan() {
                sdk.removeListener(this);
            }
        });
    }

    /**
     * A new lock scans with initialize state 0. After setOwner the FakeLock reports lockState 1,
     * and one added user moves it to 2.
     */
    @Test
    public void newLockTakesItsOwnerAndTheOwnerManagesItsUsers() {
        addListenerThatLeaves();
        addListenerThatLeaves();
        Lock found = scan();
        assertEquals(0, found.getInitializeState());
        Lock connected = connect();
        assertEquals("1.29r3", connected.getCommVersion());
        assertEquals("SN0001", connected.getLockSn());
        assertEquals("1.1B168M28N6", connected.getVersion());

        // After setOwner the lock is saved under its new name, and the key the SDK holds is the
        // owner's.
        sdk.setOwner("ana@example.com", "Ana", "", ADMIN, "Puerta", (byte) 5);
        idle(3000);
        Bundle owner = (Bundle) last("onSetOwner");
        assertNotNull(owner);
        assertEquals("Ana", lock.owner().name);
        assertEquals("Puerta", lock.name);
        assertEquals(1, lock.lockState());
        assertEquals("Puerta", sdk.getSavedLocksList().get(0).getName());
        assertTrue(sdk.getConnectedLock().getKey().getUser().isOwner());

        ArrayList<User> users = users();
        assertEquals(1, users.size());
        // The name is compared after trim, so padding in the returned name does not fail the
        // check.
        assertEquals("Ana", users.get(0).getUserName().trim());

        events.clear();
        sdk.createNewKey("Luis", 0, ADMIN, "1234", 0);
        idle(1000);
        assertTrue(got("onAddUser"));
        assertEquals(2, users().size());
        assertEquals(2, lock.lockState());

        // The User is built from a name and numbers rather than read from the lock; the FakeLock's
        // list goes back to the owner alone.
        sdk.deleteUser(new User("Luis", 0, 2), ADMIN);
        idle(1000);
        assertTrue(got("onDeleteUser"));
        assertEquals(1, lock.users.size());

        events.clear();
        // Both the FakeLock's flag and the SDK's connected Lock must change, so the lock's answer
        // is carried into the Lock object.
        sdk.unlock();
        idle(1000);
        assertTrue(got("onLockUnlock"));
        assertFalse(lock.locked);
        assertFalse(sdk.getConnectedLock().isLocked());
        sdk.lock();
        idle(1000);
        assertTrue(lock.locked);
    }

    /**
     * A lock this app already owns scans with initialize state 10, and connecting takes the KDF
     * path.
     */
    @Test
    public void knownLockReconnectsThroughTheKdf() {
        ownLock();
        Lock found = scan();
        assertEquals(10, found.getInitializeState());
        connect();
        assertTrue(got("onDoKdf"));
        // Only the codes received from the last 43 onward are searched, so codes from the ownLock
        // connection do not count. If 43 never came, lastIndexOf gives -1 and subList throws.
        assertFalse("no new key exchange", lock.received.subList(lock.received.lastIndexOf(43), lock.received.size()).contains(10));
        assertEquals("Ana", users().get(0).getUserName().trim());
    }

    @Test
    public void aSavedLockOnAPhoneWithNoDeviceIdGetsAnAppId() {
        ownLock();
        // the app as it stood before it kept its version and app id, on a phone with no radio
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // commit writes at once, before the reconnect reads the file; after the reconnect an appId
        // must be stored in "pref".
        pref.edit().remove("version").remove("appId").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        reconnectAndUnlock();
        assertNotNull(pref.getString("appId", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anotherPhoneRecoversTheLockWithItsAdminCode() throws Exception {
        ownLock();
        connect();
        sdk.createNewKey("Luis", 0, ADMIN, "1234", 0);
        idle(1000);
        sdk.disconnectLock();
        idle(500);
        // newPhone clears the saved data and restarts the SDK, so the lock the first phone owns is
        // seen with keys pending.
        newPhone();
        Lock found = scan();
        assertEquals(Lock.LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING, found.getInitializeState());
        connect();
        // A wrong admin code fails with 7, and a second recoverLock with ADMIN is still accepted.
        sdk.recoverLock("wrong1");
        idle(1000);
        assertEquals(7, lastError().mErrorCode);
        events.clear();
        sdk.recoverLock(ADMIN);
        // Waits in 10 ms steps, at most 200 of them (2 s of looper time), and stops as soon as
        // onLockRecover arrives.
        for (int i = 0; i < 200 && !got("onLockRecover"); i++) idle(10);
        sdk.getUsers(ADMIN); // as the lock screen asks on onLockRecover
        // the device info that LockManager asks for after the recovery, sent while the user-list frame goes out
        LockManager.getInstance().getDeviceInfo();
        // Six seconds let both overlapping replies arrive. The saved lock then shows initialize
        // state 10, and the list holds the owner and Luis with no error.
        idle(6000);
        assertEquals(10, sdk.getSavedLocksList().get(0).getInitializeState());
        assertEquals(2, ((ArrayList<User>) last("onGetUsers")).size());
        assertNull(lastError());
    }

    @Test
    public void theLocksErrorsReachTheApp() {
        ownLock();
        connect();
        sdk.getUsers("Wrong9");
        idle(1000);
        assertEquals(Error.ErrorDomain.LOCK, lastError().mDomain);
        assertEquals(7, lastError().mErrorCode);

        // Ana is already the owner's name, so adding a second key under it fails with 13.
        sdk.createNewKey("Ana", 0, ADMIN, "1234", 0);
        idle(1000);
        assertEquals(13, lastError().mErrorCode);

        lock.users.get(0).key = new byte[32]; // the lock no longer knows the app's key
        sdk.unlock();
        idle(1000);
        assertEquals(16, lastError().mErrorCode);
        assertTrue(lock.locked);

        // A link dropped by the lock, not by disconnectLock, comes back as a BLE-domain error as
        // well as onLockDisconnected(false).
        lock.dropLink();
        idle(500);
        assertEquals(Error.ErrorDomain.BLE, lastError().mDomain);
        assertEquals(Boolean.FALSE, last("onLockDisconnected"));
        assertNull(sdk.getConnectedLock());
    }

    /**
     * Matches name and role together because one name can hold several keys: below, Luis has role
     * 0 for the phone and role 3 for the remote. It returns null once that key is gone, which is
     * how removals are checked.
     */
    private FakeLock.User lockUser(String name, int role) {
        for (FakeLock.User user : lock.users) {
            if (user.name.equals(name) && user.role == role) return user;
        }
        return null;
    }

    /**
     * Runs one SDK call on a cleared event list with 1.5 s of looper time. The failure message
     * carries the event count, to show whether anything came back at all.
     */
    private void call(Runnable sdkCall, String callback) {
        events.clear();
        sdkCall.run();
        idle(1500);
        assertTrue(callback + " in " + events.size() + " events", got(callback));
    }

    @Test
    public void ownerReadsAndChangesTheLockSettings() {
        ownLock();
        connect();
        // The FakeLock is given battery 25, and the SDK hands the app 1 for it, so the check pins
        // that mapping rather than the raw value.
        lock.battery = 25;
        call(() -> sdk.getDeviceConfig(), "onGetDeviceConfig");
        assertEquals(1, ((Lock) last("onGetDeviceConfig")).getBattery());
        // setAuto changes only the SDK's Lock object; updateLockSettings then sends it to the lock
        // with the admin code.
        sdk.getConnectedLock().setAuto(true);
        call(() -> sdk.updateLockSettings(ADMIN), "onUpdateLockSettings");
        assertTrue(lock.auto);
        call(() -> sdk.changeLockPassword(ADMIN, "Xyz789"), "onUpdateLockSettings");
        assertEquals("Xyz789", new String(lock.adminCode));
        // Changing the password must leave auto as the call before set it.
        assertTrue(lock.auto);
    }

    @Test
    public void ownerManagesUsersRemotesAndControlUnits() {
        ownLock();
        // firmwareMode 2 is what makes the lock report the NIZ_YALE firmware asserted after
        // connecting.
        lock.firmwareMode = 2;
        connect();
        assertEquals("NIZ_YALE", sdk.getConnectedLock().getFirmware());
        call(() -> sdk.createNewKey("Luis", 0, ADMIN, "1234", 0), "onAddUser");
        User luis = new User("Luis", 0);
        User owner = sdk.getConnectedLock().getKey().getUser();
        // The owner's state is kept so the check can show that enabling Luis leaves the owner's
        // User unchanged, while luis itself is updated in place.
        int ownerState = owner.getUserState();
        call(() -> sdk.enableDisableUser(luis, ADMIN, false), "onDisableUser");
        assertEquals(0, lockUser("Luis", 0).state);
        call(() -> sdk.enableDisableUser(luis, ADMIN, true), "onEnableUser");
        assertEquals(1, lockUser("Luis", 0).state);
        assertEquals(User.ENUM_ENABLE, luis.getUserState());
        assertEquals(ownerState, owner.getUserState());

        call(() -> sdk.addRemoteControl("Luis", ADMIN), "onAddUser");
        // The remote's PIN is kept to compare with the wall reader's PIN later.
        byte[] remotePin = lockUser("Luis", 3).pin;
        call(() -> sdk.enableDisableRemoteControl("Luis", ADMIN, false), "onDisableUser");
        assertEquals(0, lockUser("Luis", 3).state);
        // With a disabled remote on the lock, getUsers answers onControlUnitAdded with true.
        call(() -> sdk.getUsers(ADMIN), "onControlUnitAdded");
        assertEquals(Boolean.TRUE, last("onControlUnitAdded"));
        // getNizUsers gives one entry per person, two here: the second has the phone enabled (1)
        // and the remote disabled (0).
        ArrayList<UserNiz> niz = sdk.getNizUsers(sdk.getConnectedLock().getLockUsers());
        assertEquals(2, niz.size());
        assertEquals(1, niz.get(1).getMobileState());
        assertEquals(0, niz.get(1).getRcState());
        call(() -> sdk.removeRemoteControl("Luis", ADMIN), "onDeleteUser");
        assertNull(lockUser("Luis", 3));

        call(() -> sdk.addControlUnit(ADMIN, ControlUnitType.WallReader), "onAddUser");
        assertFalse("each key its own PIN", Arrays.equals(remotePin, lockUser("WallReader", 4).pin));
        call(() -> sdk.getUsers(ADMIN), "onControlUnitAdded");
        assertEquals(Boolean.TRUE, last("onControlUnitAdded"));
        call(() -> sdk.getUsers(ADMIN), "onGetUsers");
        call(() -> sdk.enableDisableControlUnits(ControlUnitType.WallReader, ADMIN, true), "onEnableUser");
        assertEquals(1, lockUser("WallReader", 4).state);
        call(() -> sdk.removeControlUnits(ControlUnitType.WallReader, ADMIN), "onDeleteUser");
        assertNull(lockUser("WallReader", 4));
    }

    @Test
    public void ownerCalibratesReadsSerialAndAuditAndResetsTheLock() {
        lock.commVersion = "1.29r5"; // a lock the SDK keeps alive once its serial is read
        ownLock();
        connect();
        // On 1.29r5 the keep-alive is running once the serial is read, and factory reset must stop
        // it.
        assertTrue(KeepAlive.isKeepAlive());
        call(() -> sdk.calibrateLock(ADMIN, 1, 1), "onLockCalibration");
        assertEquals(1, lock.lockType);
        call(() -> sdk.magnetCalibration(ADMIN), "onMagnetCalibration");
        call(() -> sdk.getLockSn(), "onGetLockSn");
        assertEquals("SN0001", last("onGetLockSn"));
        events.clear();
        // The audit call takes the admin code as bytes and the bounds 0 and 10. No callback is
        // awaited, only that 81 was the last code the lock got and that no error came.
        sdk.getAuditrailData(ADMIN.getBytes(), (byte) 0, (byte) 10);
        idle(1500);
        assertEquals(81, (int) lock.received.get(lock.received.size() - 1));
        assertNull(lastError());
        call(() -> sdk.factoryReset(ADMIN), "onFactoryReset");
        assertFalse(KeepAlive.isKeepAlive());
        // After the reset the lock has no owner, nothing stays saved, and a new scan shows
        // initialize state 0 again.
        assertNull(lock.owner());
        assertTrue(sdk.getSavedLocksList().isEmpty());
        assertEquals(0, scan().getInitializeState());
    }

    @Test
    public void savedLocksTheLastLockAndTheAppCode() {
        ownLock();
        assertEquals(1, sdk.getOwnerLocks().size());
        // isLockNameExist finds " Puerta" with its leading space, while isNameValid rejects the
        // same string below.
        assertTrue(sdk.isLockNameExist(" Puerta"));
        assertFalse(sdk.isLockNameExist("Garaje"));
        scan();
        events.clear();
        // Follows a scan, as the lock screen does, before connecting to the saved lock.
        sdk.connectToLastConnectedLock();
        idle(6000);
        assertEquals(Boolean.TRUE, last("onLockConnection"));
        assertEquals("Puerta", sdk.getLastConnectedLockName());

        // The array gives the app code, then two hint strings; getHintRecover()[1] returns the
        // third item, Azul.
        sdk.setNeedAppCode(true, new String[]{"4321", "Color?", "Azul"});
        assertTrue(sdk.isNeedAppCode());
        assertEquals("4321", sdk.getAppCode());
        assertEquals("Azul", sdk.getHintRecover()[1]);
        // Letters, digits, underscore, hyphen and inner spaces pass; a leading space or a "!"
        // fails.
        assertTrue(sdk.isNameValid("Puerta_2-b c"));
        assertFalse(sdk.isNameValid(" Puerta"));
        assertFalse(sdk.isNameValid("Puerta!"));
        // "Abc123" passes, while all lower case or only three characters fail.
        assertTrue(sdk.isPasswordMatchPolicy("Abc123"));
        assertFalse(sdk.isPasswordMatchPolicy("abc123"));
        assertFalse(sdk.isPasswordMatchPolicy("Ab1"));

        call(() -> sdk.deleteLock(sdk.getConnectedLock()), "onLockDisconnected");
        assertTrue(sdk.getSavedLocksList().isEmpty());
        // Deleting the lock also drops its handshake id, which then reads -1.
        assertEquals(-1, SecUtils.getPersistentHandshakeId("Puerta"));
    }
}

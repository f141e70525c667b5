package com.melvelia.multilocksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.app.IEntrLockCallbacks;
import com.melvelia.multilocksdk.bluetooth.BleUtils;
import com.melvelia.multilocksdk.interfaces.CallbacksRunnable;
import com.melvelia.multilocksdk.managers.LockManager;
import com.melvelia.multilocksdk.objects.Lock;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FakeLock;

/**
 * Joins the SDK as the app does (EleaApp's init, a listener added as LockActivity adds itself) with
 * a stand-in lock in range, and records every callback the listener gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {
    protected static final String ADMIN = "Abc123";
    protected final List<Object[]> events = new ArrayList<>();
    protected EntrLockSdk sdk;
    protected FakeLock lock;
    protected Context context;
    private IEntrLockCallbacks listener;

    @Before
    public void joinSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        startSdk();
        lock = new FakeLock(context, "C0:FF:EE:00:00:01", "TESA-0001", "SN0001");
    }

    /** Another phone: the app's data is gone and the SDK starts again. */
    protected void newPhone() throws Exception {
        sdk.removeListener(listener);
        for (String prefs : new String[]{"locks", "pref", "SecUtils"}) {
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        startSdk();
    }

    private void startSdk() throws Exception {
        // the SDK's singletons outlive a test: start each test with a fresh manager, as a new process would
        set(LockManager.class, null, "manager", null);
        set(EntrLockSdk.class, null, "mLockManager", LockManager.getInstance());
        for (String field : new String[]{"mControlUnitType", "mPassword", "mKeyName", "mGetKeyResponse"}) {
            set(EntrLockSdk.class, EntrLockSdk.getInstance(), field, null);
        }
        set(EntrLockSdk.class, EntrLockSdk.getInstance(), "mRunnable", new CallbacksRunnable());
        BleUtils.mActiveGatt = null;
        BleUtils.mActiveIndex = -1;
        sdk = EntrLockSdk.getInstance();
        sdk.init(context);
        listener = (IEntrLockCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IEntrLockCallbacks.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "test listener";
                        default:
                            events.add(new Object[]{method.getName(), args == null ? null : args.length == 1 ? args[0] : args});
                            return null;
                    }
                });
        sdk.addListener(listener);
    }

    @After
    public void leaveSdk() {
        sdk.removeListener(listener);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The payload of the last callback of that name, or null. */
    protected Object last(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(name)) return events.get(i)[1];
        }
        return null;
    }

    protected boolean got(String name) {
        for (Object[] event : events) {
            if (event[0].equals(name)) return true;
        }
        return false;
    }

    protected com.melvelia.multilocksdk.objects.Error lastError() {
        return (com.melvelia.multilocksdk.objects.Error) last("onError");
    }

    /** Scans as the lock screen does and returns the stand-in lock as the SDK found it. */
    @SuppressWarnings("unchecked")
    protected Lock scan() {
        events.clear();
        sdk.scanForLocks(true);
        idle(2500);
        ArrayList<Lock> found = (ArrayList<Lock>) last("onStopScan");
        assertNotNull("scan ended", found);
        for (Lock l : found) {
            if (l.getName().equals(lock.name)) return l;
        }
        throw new AssertionError("lock not found: " + found);
    }

    /** Scans, picks the lock and connects up to onLockConnection(true). */
    protected Lock connect() {
        Lock found = scan();
        events.clear();
        sdk.connectLock(found);
        idle(6000);
        assertEquals(Boolean.TRUE, last("onLockConnection"));
        return sdk.getConnectedLock();
    }

    /** Connects to the lock this app owns (through the KDF) and unlocks it. */
    protected void reconnectAndUnlock() {
        connect();
        assertTrue(got("onDoKdf"));
        events.clear();
        sdk.unlock();
        idle(1000);
        assertTrue(got("onLockUnlock"));
    }

    /** A new lock taken by this app as its owner, then disconnected. */
    protected void ownLock() {
        connect();
        sdk.setOwner("ana@example.com", "Ana", "", ADMIN, "Puerta", (byte) 5);
        idle(3000);
        assertTrue(got("onSetOwner"));
        events.clear();
        sdk.disconnectLock();
        idle(500);
    }
}

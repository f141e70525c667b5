/*
 * Exercises BasicServiceManager, the singleton update client, against UpdateEngine serving a
 * temporary folder as its update server. Each Notification callback is recorded as a string in
 * calls, and each returned Package is kept in packages. The client's phase, read with
 * getCurrentPhase, is -1 before the engine starts, 0 when idle, 1 after a check and 2 after a
 * download. It is 3 after install until every package has been reported. setUp resets the static
 * engine result so initEngine runs again in each test, and the tests idle the main looper before
 * take reads what the callbacks recorded.
 */
package com.renbevex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.renbevex.app.Event;
import com.renbevex.app.EventVar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.UpdateEngine;

/** The update client's calls of BasicServiceManager, with the stand-in engine answering. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasicServiceManagerTest {
    /**
     * The root of the served tree, which holds the production and staging folders, each with model
     * subfolders of files named by version.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BasicServiceManager bsm = BasicServiceManager.getInstance();
    /**
     * calls is emptied by take, but packages is never cleared, so tests index it from the end to
     * reach the latest callback's list.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Package> packages = new ArrayList<>();

    /**
     * Turns each callback into one comparable string; the callbacks that carry a package list go
     * through found.
     */
    private final Notification recorder = new Notification() {
        public void onOperationError(int vdmError) { calls.add("error " + vdmError); }
        public void onRegisterLock(String id, int err) { calls.add("register " + id + " " + err); }
        public void onUnRegisterLock(String id, int err) { calls.add("unregister " + id + " " + err); }
        public void onCheckForUpdate(List<Package> p, int mode) { found("check " + mode, p); }
        public void onDownloadFailure(String id, int err) { calls.add("download failure " + id + " " + err); }
        public void onDownloadCanceled() { calls.add("download canceled"); }
        public void onDownloadConfirmTimeout() { calls.add("download confirm timeout"); }
        public void onDownloading(String id, int percent) { calls.add("downloading " + id + " " + percent); }
        public void onEndDownloadUpdate(List<Package> p) { found("downloaded", p); }
        public void onGetInstallResult(List<Package> p) { found("install", p); }
        public void onEndReportResult(String id, int err) { calls.add("report " + id + " " + err); }
        public void onInstallCanceled() { calls.add("install canceled"); }
        public void onInstallConfirmTimeout() { calls.add("install confirm timeout"); }
    };

    /**
     * Formats each package as lockId:version:vdmError and adds :path once the package has a
     * downloaded file, e.g. "downloaded L1:1.10:0:path". An empty list leaves only the call name,
     * as in "check 3".
     */
    private void found(String call, List<Package> list) {
        StringBuilder s = new StringBuilder(call);
        for (Package p : list) {
            s.append(" ").append(p.lockId).append(":").append(p.version).append(":").append(p.vdmError)
                    .append(p.path == null ? "" : ":path");
        }
        calls.add(s.toString());
        packages.addAll(list);
    }

    @Before
    public void setUp() throws Exception {
        // a new process: the engine has not started yet
        ReflectionHelpers.setStaticField(BasicServiceManager.class, "m_initEngineResult", -1);
        // The rule creates a new folder for each test, so each test serves a fresh tree.
        UpdateEngine.serve(server.getRoot());
        // the update servers' packages of model ENTR_EURO, each file named by its version
        for (String version : new String[] {"1.2", "1.10", "0.9"}) {
            File f = new File(server.getRoot(), "production/ENTR_EURO/" + version);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("firmware " + version).getBytes());
        }
        new File(server.getRoot(), "staging/ENTR_EURO").mkdirs();
        // The staging tree holds only 9.0, an 8-byte file. L2, registered with the staging asset's
        // tree, is offered 9.0 and downloads it in 25 % steps of 2 bytes.
        Files.write(new File(server.getRoot(), "staging/ENTR_EURO/9.0").toPath(), new byte[8]);
    }

    private void start() {
        // Registers recorder as the notification target; the idle lets start-up finish so later
        // calls find a started engine.
        bsm.initEngine(context, recorder);
        idle();
    }

    /**
     * Copies the named asset to tree.xml in the folder the client passes to the callback. If the
     * asset cannot be opened, the copy is skipped; with files/missing.xml the test expects
     * "register L0 1".
     */
    private void register(String id, String version, String tree) {
        Lock lock = new Lock(id);
        lock.vendor = "vendor";
        lock.model = "ENTR_EURO";
        lock.version = version;
        bsm.registerLock((am, dir) -> {
            try {
                Util.copyFiles(am.open(tree), new File(dir, "tree.xml"));
            } catch (IOException e) {
                // as UpdateManager: a tree that cannot be copied is left out
            }
        }, lock);
        idle();
    }

    private static void idle() {
        // Drains the main looper's queue so that posted work, including the callbacks into
        // recorder, runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns what was recorded so far and clears it, so each assertion sees only what followed
     * the previous take.
     */
    private List<String> take() {
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    @Test
    public void registerCheckDownloadInstallReportUnregister() throws Exception {
        start();
        assertEquals(0, bsm.setOption(BasicServiceManager.Option.kReportConfirmTimeout, 20));
        register("L1", "1.9", "files/tree.xml");
        register("L2", "1.0", "files/staging/tree.xml");
        assertEquals(Arrays.asList("register L1 0", "register L2 0"), take());

        bsm.checkForUpdate();
        // The phase changes as soon as checkForUpdate is called, before idle delivers the check's
        // result.
        assertEquals(1, bsm.getCurrentPhase());
        idle();
        // A check requested through checkForUpdate reports mode 3, while the check triggered by
        // the polling alarm reports mode 1.
        assertEquals(Arrays.asList("check 3 L1:1.10:0 L2:9.0:0"), take());

        bsm.downloadUpdate();
        idle();
        // "firmware 1.10" is 13 bytes: 25 % steps of 3 bytes
        assertEquals(Arrays.asList("downloading L1 23", "downloading L1 46", "downloading L1 69",
                "downloading L1 92", "downloading L1 100", "downloading L2 25", "downloading L2 50",
                "downloading L2 75", "downloading L2 100", "downloaded L1:1.10:0:path L2:9.0:0:path"), take());
        // packages ends with the two entries of the downloaded list, so size - 2 is L1's package
        // with its path.
        Package pkg = packages.get(packages.size() - 2);
        assertEquals("firmware 1.10", new String(Files.readAllBytes(new File(pkg.path).toPath())));
        assertEquals(13, pkg.size);
        assertEquals(2, bsm.getCurrentPhase());

        bsm.installUpdate();
        idle();
        assertEquals(Arrays.asList("install L1:1.10:0:path L2:9.0:0:path"), take());
        assertEquals(3, bsm.getCurrentPhase());

        // Reporting only L1 writes its devfwv but keeps phase 3, because L2 is still unreported;
        // L2's report below brings the phase back to 0.
        bsm.reportResult(pkg);
        idle();
        assertEquals(Arrays.asList("report L1 0"), take());
        assertEquals("1.10", new String(Files.readAllBytes(
                new File(context.getFilesDir(), "L1/devfwv").toPath())));
        assertEquals(3, bsm.getCurrentPhase());
        bsm.reportResult(packages.get(packages.size() - 1));
        idle();
        assertEquals(0, bsm.getCurrentPhase());
        // With both installs reported, this check finds no package and gives a bare "check 3".
        bsm.checkForUpdate();
        idle();
        bsm.unregisterLock(new Lock("L1"));
        idle();
        assertEquals(Arrays.asList("report L2 0", "check 3", "unregister L1 0"), take());
        // Unregistering removes the lock's whole folder under files, devfwv included.
        assertFalse(new File(context.getFilesDir(), "L1").exists());
        // a result that names no lock deletes none of the client's own files
        bsm.recvEvent(new Event("APP_MSG_UI_UNREGISTER_RESULT")
                .addVar(new EventVar("APP_VAR_LOCK_UNREGISTER_RESULT", 1)).toByteArray());
        assertTrue(new File(context.getFilesDir(), "dma_config.txt").exists());
    }

    @Test
    public void cancelsAndCallsInTheWrongPhase() {
        start();
        register("L1", "1.0", "files/tree.xml");
        take();
        // installUpdate in the idle phase gives the in-progress error. The check then moves the
        // client to phase 1, so the register that follows also gets that error and produces no
        // register line. cancelDownload in phase 1 gives "download canceled".
        bsm.installUpdate();
        bsm.checkForUpdate();
        register("L2", "1.0", "files/tree.xml");
        bsm.cancelDownload();
        idle();
        assertEquals(Arrays.asList("error " + BasicServiceManager.ERR_TYPE_IN_PROGRESS,
                "check 3 L1:1.10:0", "error " + BasicServiceManager.ERR_TYPE_IN_PROGRESS,
                "download canceled"), take());
        bsm.checkForUpdate();
        bsm.downloadUpdate();
        bsm.cancelInstall();
        idle();
        // Other calls may come before "install canceled", so only its presence is checked; the
        // cancel returns the phase to 0.
        assertTrue(take().contains("install canceled"));
        assertEquals(0, bsm.getCurrentPhase());
    }

    @Test
    public void batteryNetworkRoamingAndCallEventsReachTheEngine() {
        // Sent as a sticky broadcast before start, so the engine reads it when it starts: level 3
        // on a scale of 4 is 75 %.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        start();
        UpdateEngine engine = UpdateEngine.get();
        assertEquals(75, engine.batteryLevel());
        assertTrue(engine.networkConnected());
        // Level 45 on a scale of 50 becomes 90 %, which is checked after the idle below.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState roamingState = new ServiceState();
        roamingState.setRoaming(true);
        shadowOf(tm).setServiceState(roamingState);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(90, engine.batteryLevel());
        assertTrue(engine.wifi());
        assertTrue(engine.roaming());
        assertTrue(engine.inCall());

        // without a network the engine refuses to check
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(engine.networkConnected());
        // While the engine sees no network, the check is refused with ERR_TYPE_NETWORK_INACTIVE.
        bsm.checkForUpdate();
        idle();
        assertEquals(Arrays.asList("error " + BasicServiceManager.ERR_TYPE_NETWORK_INACTIVE), take());

        // once destroyed, the client no longer listens
        bsm.destroyBasicServiceManager();
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        // The 1 % broadcast after destroy leaves the level at the earlier 90.
        assertEquals(90, engine.batteryLevel());
    }

    @Test
    public void alarmsPollAndEndAnUnconfirmedDownload() {
        start();
        register("L1", "1.0", "files/tree.xml");
        take();
        // fireAlarm runs the next scheduled alarm directly, so neither the polling interval nor
        // the timeout is waited out.
        bsm.setOption(BasicServiceManager.Option.kPollingInterval, 600);
        bsm.setOption(BasicServiceManager.Option.kDownloadConfirmTimeout, 30);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The first alarm is the poll: it checks with mode 1 and moves the client to phase 1.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(Arrays.asList("check 1 L1:1.10:0"), take());
        assertEquals(1, bsm.getCurrentPhase());
        // The next alarm is the download confirm timeout, which ends the unconfirmed download and
        // returns the client to phase 0.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(Arrays.asList("download confirm timeout"), take());
        assertEquals(0, bsm.getCurrentPhase());
    }

    @Test
    public void eventsBeforeTheEngineStartsAreDropped() throws Exception {
        // Only the notification target is set, without initEngine, so recorder would show any
        // callback that got through.
        ReflectionHelpers.setField(bsm, "mNotification", recorder);
        bsm.checkForUpdate();
        bsm.recvEvent(new Event("APP_MSG_UI_ERROR").addVar(new EventVar("APP_VAR_ERROR", 1)).toByteArray());
        idle();
        // -1 is the value setUp forced into the static field, and it is unchanged because the
        // check never ran.
        assertEquals(-1, bsm.getCurrentPhase());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void emptyLockListIncompleteFolderAndFailedDownload() {
        start();
        // A check with no locks registered reports an empty list, which shows up as "check 3".
        bsm.checkForUpdate();
        register("L0", "1.0", "files/missing.xml");
        register("L1", "1.0", "files/tree.xml");
        bsm.checkForUpdate();
        idle();
        assertEquals(Arrays.asList("check 3", "register L0 1", "register L1 0", "check 3 L1:1.10:0"), take());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, L1's download fails with ERR_TYPE_DL_NETWORK. The error appears
        // both as a download failure and as the vdmError in the downloaded list, and the phase
        // drops to 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        bsm.downloadUpdate();
        idle();
        int err = BasicServiceManager.ERR_TYPE_DL_NETWORK;
        assertEquals(Arrays.asList("download failure L1 " + err, "downloaded L1:1.10:" + err), take());
        assertEquals(0, bsm.getCurrentPhase());
        // a package with a vdmError is not reported
        bsm.reportResult(packages.get(packages.size() - 1));
        idle();
        assertTrue(calls.isEmpty());
    }
}

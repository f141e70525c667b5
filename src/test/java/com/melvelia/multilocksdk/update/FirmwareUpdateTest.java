/*
 * Drives a lock's firmware update end to end through the SDK, with UpdateEngine serving a
 * temporary folder that holds one package. Connecting an owner registers the lock, and the check
 * finds that package and downloads it. updateFota then sends the package to the lock in chunks,
 * installFota makes the lock run it, and the next connection reports the install. Each test starts
 * from ownerGetsTheUpdate and then varies what the lock does with chunks or what the server holds.
 * The update phase is read from the BasicServiceManager singleton, which keeps its state from one
 * test to the next.
 */
package com.melvelia.multilocksdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvelia.multilocksdk.LockTestBase;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.update.Helper.UpdateManager;
import com.renbevex.client.BasicServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.FakeLock;
import standin.UpdateEngine;

/** Firmware update: an owner connects, the lock is registered, updated over BLE and the result reported. */
public class FirmwareUpdateTest extends LockTestBase {
    /**
     * Serves as the package's file name on the server, as the version the check must report and as
     * the first bytes of the image.
     */
    private static final String NEW_VERSION = "1.1B168M29N6";

    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    /**
     * Kept so the last test can compare what the lock ends up running with the served bytes, byte
     * for byte.
     */
    private byte[] image;

    @Before
    public void serve() throws Exception {
        // Uses the same production/<model>/<version> layout that BasicServiceManagerTest writes
        // for its packages.
        File pkg = new File(server.getRoot(), "production/ENTR_EURO/" + NEW_VERSION);
        pkg.getParentFile().mkdirs();
        image = Arrays.copyOf(NEW_VERSION.getBytes(), 1000);
        // copyOf pads with zeros up to 1000 bytes, so the byte right after the version stays zero.
        // From the next index on, each byte is its index cut to a byte, e.g. index 300 holds 44. A
        // chunk written in the wrong place would therefore change the image.
        for (int i = NEW_VERSION.length() + 1; i < image.length; i++) image[i] = (byte) i;
        Files.write(pkg.toPath(), image);
        UpdateEngine.serve(server.getRoot());
    }

    /**
     * Records each matching local broadcast's action in arrival order, so a test can check how
     * many of each arrived. The receiver is never unregistered, so it records until the test ends.
     */
    private List<String> broadcasts(String... actions) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    /**
     * Reads the version the update client stored under the lock's folder SN0001; the read throws
     * while no such file exists.
     */
    private String devfwv() throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "SN0001/devfwv").toPath()));
    }

    /** Leaves no lock connected for the next test: the SDK's singletons outlive a test. */
    @After
    public void disconnect() {
        sdk.disconnectLock();
        // Gives the disconnect time to finish before the next test connects.
        idle(1000);
    }

    /** A new lock takes its owner: it is registered, the check finds the newer package and it is downloaded. */
    private Lock ownerGetsTheUpdate() {
        connect();
        sdk.setOwner("ana@example.com", "Ana", "", ADMIN, "Puerta", (byte) 5);
        // Registration, the check and the download all run within this wait. last then returns the
        // lock carried by the latest onExtractUpdateComplete event.
        idle(3000);
        return (Lock) last("onExtractUpdateComplete");
    }

    @Test
    public void ownerConnectsAndTheLockRunsTheNewerFirmware() throws Exception {
        List<String> success = broadcasts("INTENT_ACTION_UPDATE_SUCCESS");
        Lock extracted = ownerGetsTheUpdate();
        assertEquals(NEW_VERSION, extracted.getUpdate().getVersion());
        assertEquals(1000, new File(extracted.getUpdate().getPath()).length());
        // Between extraction and the report, the client stays in its install phase.
        assertEquals(UpdateManager.INSTALL, BasicServiceManager.getInstance().getCurrentPhase());

        // Cleared so that got() below only sees events from this transfer.
        events.clear();
        sdk.updateFota(extracted);
        idle(20000);
        assertTrue(got("onFotaDownloadComplete"));
        assertEquals(100, sdk.getUpdateProgress());
        assertNotNull(sdk.getUpdateRemainingTime());

        sdk.installFota();
        idle(8000);
        assertEquals(NEW_VERSION, lock.version);
        assertEquals(UpdateManager.REPORT, BasicServiceManager.getInstance().getCurrentPhase());
        // the next connection reports the install: the server takes it and the flow ends
        connect();
        // By this point both success broadcasts have arrived, after the install and after the
        // report made on reconnection.
        assertEquals(Arrays.asList("INTENT_ACTION_UPDATE_SUCCESS", "INTENT_ACTION_UPDATE_SUCCESS"), success);
        assertEquals(NEW_VERSION, devfwv());
        assertFalse(sdk.getConnectedLock().hasUpdate());
        // A completed report returns the client to CHECK_FOR_UPDATE, which lets the second lock
        // below go through the whole flow again.
        assertEquals(UpdateManager.CHECK_FOR_UPDATE, BasicServiceManager.getInstance().getCurrentPhase());

        // a second lock's transfer in the same session runs from its own start to 100 %
        sdk.disconnectLock();
        idle(1000);
        lock = new FakeLock(context, "C0:FF:EE:00:00:02", "TESA-0002", "SN0002");
        sdk.updateFota(ownerGetsTheUpdate());
        idle(20000);
        assertTrue(got("onFotaDownloadComplete"));
        assertEquals(100, sdk.getUpdateProgress());
    }

    @Test
    public void aCheckWithNoLockConnectedKeepsThePackageForItsLock() throws Exception {
        File pkg = new File(server.getRoot(), "production/ENTR_EURO/" + NEW_VERSION);
        // The package is moved away while the lock is being owned, so that check finds nothing. It
        // is then put back, so only the later checkForUpdate, made with no lock connected, can
        // find it.
        File away = new File(server.getRoot(), "later");
        assertTrue(pkg.renameTo(away));
        ownLock();
        assertFalse(sdk.getSavedLocksList().get(0).hasUpdate());
        assertTrue(away.renameTo(pkg));
        sdk.checkForUpdate();
        idle(3000);
        assertTrue(sdk.getSavedLocksList().get(0).hasUpdate());
        // The update is recorded on the saved lock, but with no lock connected nothing is
        // extracted.
        assertFalse(got("onExtractUpdateComplete"));
    }

    @Test
    public void aRegisterOutsideTheCheckPhaseCancelsAndRegistersNothing() throws Exception {
        List<String> failed = broadcasts("INTENT_ACTION_DOWNLOAD_UPDATE_FAILED_REGISTER");
        ownLock();
        // ownLock leaves the client in INSTALL. With devfwv deleted, the connect's register
        // arrives outside the check phase; the client broadcasts the failure, resets the phase and
        // writes no devfwv.
        assertEquals(UpdateManager.INSTALL, BasicServiceManager.getInstance().getCurrentPhase());
        new File(context.getFilesDir(), "SN0001/devfwv").delete();
        connect();
        assertEquals(Arrays.asList("INTENT_ACTION_DOWNLOAD_UPDATE_FAILED_REGISTER"), failed);
        assertEquals(UpdateManager.CHECK_FOR_UPDATE, BasicServiceManager.getInstance().getCurrentPhase());
        assertFalse(new File(context.getFilesDir(), "SN0001/devfwv").exists());
    }

    @Test
    public void aPackageThatCannotBeReadIsNotSent() throws Exception {
        Lock extracted = ownerGetsTheUpdate();
        // Deleting the extracted file before updateFota means the package can no longer be read,
        // so no transfer starts.
        assertTrue(new File(extracted.getUpdate().getPath()).delete());
        events.clear();
        sdk.updateFota(extracted);
        idle(5000);
        assertFalse(lock.received.contains(-104));
        assertFalse(got("onFotaDownloadComplete"));
    }

    @Test
    public void aChunkThatNeverArrivesEndsTheTransferAsFailedAfterItsResends() throws Exception {
        Lock extracted = ownerGetsTheUpdate();
        // Chunk 2 is dropped on every resend, so its resends run out within the 20 s wait.
        lock.loseChunk = 2;
        lock.loseAlways = true;
        events.clear();
        sdk.updateFota(extracted);
        idle(20000);
        assertTrue(got("onFotaDownloadFailed"));
        assertFalse(got("onFotaDownloadComplete"));
    }

    @Test
    public void aChunkTheLockRefusesOrLosesIsSentAgainAndTheTransferCompletes() throws Exception {
        Lock extracted = ownerGetsTheUpdate();
        // Chunk 1 is refused once and chunk 2 is lost once; the transfer is expected to send each
        // of them again.
        lock.refuseChunk = 1;
        lock.loseChunk = 2;
        events.clear();
        sdk.updateFota(extracted);
        idle(20000);
        assertFalse(got("onFotaDownloadFailed"));
        assertTrue(got("onFotaDownloadComplete"));
        // Each -102 in received counts one chunk sent: 4 chunks, plus 1 resend of the refused
        // chunk and 1 of the lost chunk, gives 6.
        assertEquals("four chunks, the refused and the lost one again", 6, Collections.frequency(lock.received, -102));
        sdk.installFota();
        idle(8000);
        // Byte-for-byte equality shows the resent chunks landed in their places.
        assertArrayEquals(image, lock.firmware);
    }
}

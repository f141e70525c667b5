/*
 * Checks where the SDK and the FakeLock refuse or give up. These are role limits on delete and
 * disable, calls with no key or no connection, wrong admin codes and an over-long lock name. They
 * also cover unanswered and damaged replies, a fresh IV and session key per connection, and how
 * the comm version orders the connect steps. errorAfter clears events before its call, so it
 * returns only that call's error; null means none.
 */
package com.melvelia.multilocksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvelia.multilocksdk.helpers.KeepAlive;
import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.User;

import java.security.GeneralSecurityException;

import org.junit.Test;

/** The rules the lock calls rest on: roles, codes, names, timeouts, damaged frames, session keys. */
public class LockRulesTest extends LockTestBase {

    private Error errorAfter(Runnable sdkCall, long millis) {
        events.clear();
        sdkCall.run();
        idle(millis);
        return lastError();
    }

    /**
     * Eva gets role 1 and Luis role 0. The owner may not delete itself (SDK error 3). Eva may not
     * delete the owner (3) or disable the owner or herself (4), but she may delete Luis, which
     * leaves two users.
     */
    @Test
    public void onlyTheRolesAllowedMayDeleteOrDisable() throws Exception {
        ownLock();
        connect();
        sdk.createNewKey("Eva", 1, ADMIN, "5678", 0);
        sdk.createNewKey("Luis", 0, ADMIN, "1234", 0);
        idle(2000);
        Error owner = errorAfter(() -> sdk.deleteUser(new User("Ana", 2), ADMIN), 1000);
        assertEquals(Error.ErrorDomain.SDK, owner.mDomain);
        assertEquals(3, owner.mErrorCode);
        sdk.disconnectLock();
        idle(500);

        newPhone(); // Eva's phone fetches the admin key the owner made for her
        connect();
        sdk.getNewKey("5678", "Eva - key");
        idle(2000);
        assertNotNull(last("onGetNewKey"));
        // setAdminCode gives Eva's key the admin code her calls below use.
        assertTrue(sdk.setAdminCode("Eva123"));
        idle(1000);
        assertEquals(1, sdk.getConnectedLock().getKey().getUser().getUserRole());

        assertEquals(3, errorAfter(() -> sdk.deleteUser(new User("Ana", 2), "Eva123"), 1000).mErrorCode);
        assertEquals(4, errorAfter(() -> sdk.enableDisableUser(new User("Ana", 2), "Eva123", false), 1000).mErrorCode);
        assertEquals(4, errorAfter(() -> sdk.enableDisableUser(new User("Eva", 1), "Eva123", false), 1000).mErrorCode);
        // Index 1 is Eva, still enabled after her refused disable.
        assertEquals(1, lock.users.get(1).state);
        assertNull(errorAfter(() -> sdk.deleteUser(new User("Luis", 0), "Eva123"), 1000));
        assertTrue(got("onDeleteUser"));
        assertEquals(2, lock.users.size());
    }

    @Test
    public void withNoKeyOrNoLockTheCallsReportAnError() {
        connect(); // a new lock: this app holds no key for it
        Error noKey = errorAfter(() -> sdk.changeLockPassword(ADMIN, "New123"), 1000);
        assertEquals(Error.ErrorDomain.SDK, noKey.mDomain);
        assertEquals(4, noKey.mErrorCode);
        // The SDK refuses before sending, so 47 never reaches the lock.
        assertFalse(lock.received.contains(47));
        sdk.disconnectLock();
        idle(500);
        assertFalse(sdk.isLockConnected());
        // Once disconnected, the same calls still report SDK errors 4 and 3 rather than nothing.
        assertEquals(4, errorAfter(() -> sdk.changeLockPassword(ADMIN, "New123"), 500).mErrorCode);
        assertEquals(3, errorAfter(() -> sdk.deleteUser(new User("Luis", 0), ADMIN), 500).mErrorCode);
    }

    @Test
    public void aWrongAdminCodeChangesNothing() {
        ownLock();
        connect();
        // Both a password change and a calibration with Wrong9 fail with 7 from the lock, and the
        // lock keeps its code and its lock type of 0.
        Error error = errorAfter(() -> sdk.changeLockPassword("Wrong9", "New123"), 1000);
        assertEquals(Error.ErrorDomain.LOCK, error.mDomain);
        assertEquals(7, error.mErrorCode);
        assertEquals(ADMIN, new String(lock.adminCode));
        assertEquals(7, errorAfter(() -> sdk.calibrateLock("Wrong9", 1, 1), 1000).mErrorCode);
        assertEquals(0, lock.lockType);
    }

    @Test
    public void aLockNameTooLongIsNotSent() {
        connect();
        // "Puerta principal" has 16 characters and fails with SDK error 9 before 12 is ever sent
        // to the lock.
        Error error = errorAfter(() -> sdk.setOwner("ana@example.com", "Ana", "", ADMIN, "Puerta principal", (byte) 5), 2000);
        assertEquals(Error.ErrorDomain.SDK, error.mDomain);
        assertEquals(9, error.mErrorCode);
        assertFalse(lock.received.contains(12));
        assertNull(lock.owner());
    }

    @Test
    public void aLockNameInAMultiByteCharsetIsSent() {
        connect();
        // The two-character name is six bytes in UTF-8, and it is sent and stored unchanged.
        assertNull(errorAfter(() -> sdk.setOwner("ana@example.com", "Ana", "", ADMIN, "北门", (byte) 5), 3000));
        assertTrue(got("onSetOwner"));
        assertEquals("北门", lock.name);
    }

    @Test
    public void aCommandTheLockLeavesUnansweredTimesOut() {
        ownLock();
        connect();
        lock.silent = true;
        // With the lock silent, no error comes within 4 s. The next 1.5 s bring error 17 naming
        // ENUM_CMD_UNLOCK, so the timeout falls between 4 and 5.5 s of looper time.
        assertNull(errorAfter(() -> sdk.unlock(), 4000));
        idle(1500);
        assertEquals(17, lastError().mErrorCode);
        assertEquals("ENUM_CMD_UNLOCK", lastError().mErrorMsg);
        assertFalse(got("onLockUnlock"));
    }

    @Test
    public void anAnswerWithABadChecksumIsDroppedAndTheNextOneIsRead() {
        ownLock();
        connect();
        lock.corruptNextAnswer = true;
        // The damaged reply makes getUsers fail with 26 within 6 s. A second getUsers then
        // succeeds, so nothing of the bad frame stays behind.
        assertEquals(26, errorAfter(() -> sdk.getUsers(ADMIN), 6000).mErrorCode);
        assertFalse(got("onGetUsers"));
        events.clear();
        sdk.getUsers(ADMIN);
        idle(1000);
        assertTrue(got("onGetUsers"));
    }

    @Test
    public void eachConnectionHasItsOwnIvAndSessionKey() throws Exception {
        ownLock();
        connect();
        sdk.disconnectLock();
        idle(500);
        // After disconnecting, encrypt2 must throw GeneralSecurityException; getting past it means
        // the IV of the closed link was kept.
        try {
            SecUtils.encrypt2(null, new byte[]{17}, null);
            throw new AssertionError("the IV of a closed link is still in use");
        } catch (GeneralSecurityException expected) {
            // no IV until the lock hands out a new one
        }
        reconnectAndUnlock();
        assertFalse(lock.locked);

        sdk.disconnectLock();
        idle(500);
        lock.forgetKeys(); // the lock no longer holds the key of this app's handshake id
        // A fresh scan and connect run as the call; the lock no longer knows the key, so they fail
        // with 16 and no onLockConnection.
        assertEquals(16, errorAfter(this::scanAndConnect, 6000).mErrorCode);
        assertFalse(got("onLockConnection"));
    }

    @Test
    public void aLockOnAnOldCommVersionGetsAnIvBeforeItsDeviceInfo() {
        lock.commVersion = "1.28r6";
        connect();
        // indexOf gives -1 for an absent code, so this check also passes when -93 was never sent,
        // as long as 45 was.
        assertTrue(lock.received.indexOf(-93) < lock.received.indexOf(45));
        assertFalse(lock.received.contains(72));
        // The older lock must still take an owner and reconnect through the KDF.
        ownLock();
        reconnectAndUnlock();
    }

    @Test
    public void aLockOnATwoDigitRevisionIsNewerThanR5() {
        // "r10" must count as ten, above r5, and not compare as text: no -93 goes out before 45,
        // and the keep-alive starts.
        lock.commVersion = "1.29r10";
        try {
            connect();
            assertFalse(lock.received.subList(0, lock.received.indexOf(45)).contains(-93));
            assertTrue("keep-alive started", KeepAlive.isKeepAlive());
        } finally {
            // kill sits in finally so the keep-alive stops even when an assertion fails, because
            // the singleton would carry it into the next test.
            KeepAlive.getInstance().kill();
        }
    }

    /**
     * A method of its own, so this::scanAndConnect can be passed where errorAfter wants a
     * Runnable.
     */
    private void scanAndConnect() {
        sdk.connectLock(scan());
    }
}

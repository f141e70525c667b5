package com.melvelia.multilocksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;

import java.util.ArrayList;

import org.junit.Test;

/** Job 9, SDK side: the lock screen's calls through EntrLockSdk with the stand-in lock. */
public class LockJobsTest extends LockTestBase {

    @SuppressWarnings("unchecked")
    private ArrayList<User> users() {
        events.clear();
        sdk.getUsers(ADMIN);
        idle(1000);
        return (ArrayList<User>) last("onGetUsers");
    }

    @Test
    public void newLockTakesItsOwnerAndTheOwnerManagesItsUsers() {
        Lock found = scan();
        assertEquals(0, found.getInitializeState());
        Lock connected = connect();
        assertEquals("1.29r3", connected.getCommVersion());
        assertEquals("SN0001", connected.getLockSn());
        assertEquals("1.1B168M28N6", connected.getVersion());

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
        assertEquals("Ana", users.get(0).getUserName().trim());

        events.clear();
        sdk.createNewKey("Luis", 0, ADMIN, "1234", 0);
        idle(1000);
        assertTrue(got("onAddUser"));
        assertEquals(2, users().size());
        assertEquals(2, lock.lockState());

        sdk.deleteUser(new User("Luis", 0, 2), ADMIN);
        idle(1000);
        assertTrue(got("onDeleteUser"));
        assertEquals(1, lock.users.size());

        events.clear();
        sdk.unlock();
        idle(1000);
        assertTrue(got("onLockUnlock"));
        assertFalse(lock.locked);
        assertFalse(sdk.getConnectedLock().isLocked());
        sdk.lock();
        idle(1000);
        assertTrue(lock.locked);
    }

    @Test
    public void knownLockReconnectsThroughTheKdf() {
        ownLock();
        Lock found = scan();
        assertEquals(10, found.getInitializeState());
        connect();
        assertTrue(got("onDoKdf"));
        assertFalse("no new key exchange", lock.received.subList(lock.received.lastIndexOf(43), lock.received.size()).contains(10));
        assertEquals("Ana", users().get(0).getUserName().trim());
    }

    @Test
    public void anotherPhoneRecoversTheLockWithItsAdminCode() throws Exception {
        ownLock();
        newPhone();
        Lock found = scan();
        assertEquals(1, found.getInitializeState());
        connect();
        sdk.recoverLock("wrong1");
        idle(1000);
        assertEquals(7, lastError().mErrorCode);
        sdk.recoverLock(ADMIN);
        idle(2000);
        assertNotNull(last("onLockRecover"));
        assertEquals(10, sdk.getSavedLocksList().get(0).getInitializeState());
        assertEquals(1, users().size());
    }

    @Test
    public void theLocksErrorsReachTheApp() {
        ownLock();
        connect();
        sdk.getUsers("Wrong9");
        idle(1000);
        assertEquals(Error.ErrorDomain.LOCK, lastError().mDomain);
        assertEquals(7, lastError().mErrorCode);

        sdk.createNewKey("Ana", 0, ADMIN, "1234", 0);
        idle(1000);
        assertEquals(13, lastError().mErrorCode);

        lock.users.get(0).key = new byte[32]; // the lock no longer knows the app's key
        sdk.unlock();
        idle(1000);
        assertEquals(16, lastError().mErrorCode);
        assertTrue(lock.locked);
    }
}

package com.melvelia.multilocksdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvelia.multilocksdk.LockTestBase;
import com.melvelia.multilocksdk.objects.Error;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.WebServer;

/** The online owner's registration and the brand's rules, from EntrLockSdk with the stand-in web server. */
public class WebServerJobsTest extends LockTestBase {
    private WebServer server;

    @Before
    public void startServer() throws Exception {
        server = WebServer.start();
    }

    /** Waits (in real time: Volley has its own threads) for a callback, or for nothing. */
    private boolean await(String name, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !got(name) && System.currentTimeMillis() < end; ) {
            idle(20);
            Thread.sleep(10);
        }
        return got(name);
    }

    /** Leaves no lock connected for the next test: the SDK's singletons outlive a test. */
    @After
    public void disconnect() {
        sdk.disconnectLock();
        idle(1000);
    }

    @Test
    public void ownerIsRegisteredOnline() throws Exception {
        connect();
        sdk.setOwner("ana@example.com", "Ana", "", ADMIN, "Puerta", (byte) 5);
        idle(3000);
        sdk.registerOnlineUser();
        assertTrue(await("onOnlineUserSaved", 10000));
        assertEquals("ana@example.com", server.owner("SN0001").get("email"));
        assertEquals("Ana", server.owner("SN0001").get("first_name"));
    }

    @Test
    public void emptySerialUnknownSerialAndAServerError() throws Exception {
        lock.firmwareMode = 2;
        connect();
        sdk.getBrand("");
        assertFalse(await("onGetBrand", 500));
        assertFalse(got("onError"));
        // an unknown serial falls back to the firmware's default provider
        sdk.getBrand("SN0002");
        assertTrue(await("onGetBrand", 10000));
        assertEquals(Error.ErrorDomain.SERVER, lastError().mDomain);
        assertArrayEquals(new Object[]{(byte) 2, "yale"}, (Object[]) last("onGetBrand"));

        events.clear();
        sdk.setOwner("", "Ana", "", ADMIN, "Puerta", (byte) 2);
        idle(3000);
        sdk.registerOnlineUser();
        assertTrue(await("onError", 10000));
        assertTrue(lastError().mErrorMsg.contains("missing field email"));
        assertFalse(got("onOnlineUserSaved"));
    }
}

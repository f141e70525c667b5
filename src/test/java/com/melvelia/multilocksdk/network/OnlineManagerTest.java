package com.melvelia.multilocksdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvelia.multilocksdk.objects.OnlineUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnlineManagerTest {
    private final List<String> results = new ArrayList<>();
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        server = WebServer.start();
        server.addBrand("SN1", "TESA");
    }

    private String await() throws InterruptedException {
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.remove(0);
    }

    @Test
    public void brandAndOwner() throws Exception {
        OnlineManager online = new OnlineManager(RuntimeEnvironment.getApplication(), results::add);
        online.getBrand("SN1");
        assertEquals("{\"SUCCESS\":true,\"Brand\":\"TESA\"}", await());
        online.getBrand("SN2");
        assertTrue(await().contains("ERROR"));
        online.registerUser(new OnlineUser(0, "a+b@x.es", "Ana María", "pw", "600"), "SN1");
        assertEquals("{\"SUCCESS\":true}", await());
        assertEquals("Ana María", server.owner("SN1").get("first_name"));
        assertEquals("a+b@x.es", server.owner("SN1").get("email"));
        online.registerUser(new OnlineUser(0, "a@x.es", "Ana", "pw", null), null);
        assertTrue(await().contains("missing field lock_sn"));
    }
}

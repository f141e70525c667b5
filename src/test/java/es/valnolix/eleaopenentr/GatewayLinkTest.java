package es.valnolix.eleaopenentr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import es.valnolix.eleaopenentr.Bluetooth.EleaBluetooth;
import es.valnolix.eleaopenentr.Models.Device;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.FakeGateway;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewayLinkTest {
    FakeGateway gateway;
    EleaBluetooth eb;
    final List<String> events = new ArrayList<>();
    EleaBluetooth.ConnectionCallback callback;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        gateway = new FakeGateway("00:11:22:33:44:55", "PASARELA", "SN-0042");
        eb = new EleaBluetooth(RuntimeEnvironment.getApplication(), new EleaBluetooth.Listener() {
            public void onBluetoothNotSupported() { events.add("notSupported"); }
            public void onBluetoothNotEnabled() { events.add("notEnabled"); }
            public void onConnecting(Device d) { events.add("connecting " + d.getAddress()); }
            public void onConnected(Device d) { events.add("connected " + d.getAddress()); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onConnectionFailed(Device d) { events.add("failed " + d.getAddress()); }
            public void onDiscoveryStarted() { events.add("started"); }
            public void onDiscoveryFinished() { events.add("finished"); }
            public void onNoDevicesFound() { events.add("none"); }
            public void onDevicesFound(List<Device> list, EleaBluetooth.ConnectionCallback cb) {
                callback = cb;
                for (Device d : list) events.add("found " + d.getName() + "@" + d.getAddress());
            }
            public void onDataReceived(String data) { events.add("data " + data); }
        });
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void discoversConnectsAndExchangesLines() throws Exception {
        eb.doDiscovery();
        gateway.answerDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[started, finished, found PASARELA@00:11:22:33:44:55]", events.toString());

        callback.connectTo(new Device("PASARELA", gateway.getAddress(), true));
        waitFor(() -> eb.isConnected());
        assertEquals("connected 00:11:22:33:44:55", last());

        eb.send("get_reg_serial");
        eb.send("ping");
        waitFor(() -> events.size() == 7);
        assertEquals("[data SN-0042, data NOT_ONLINE]", events.subList(5, 7).toString());
    }

    @Test
    public void failedConnectionAndLostLink() throws Exception {
        gateway.setInRange(false);
        eb.connect(new Device("PASARELA", gateway.getAddress(), true), false, false);
        waitFor(() -> events.size() == 2);
        assertEquals("[connecting 00:11:22:33:44:55, failed 00:11:22:33:44:55]", events.toString());
        assertFalse(eb.isConnected());

        gateway.setInRange(true);
        eb.connect(new Device("PASARELA", gateway.getAddress(), true), false, false);
        waitFor(() -> eb.isConnected());
        gateway.dropLink();
        waitFor(() -> !eb.isConnected());
        assertEquals("disconnected", last());

        // the same gateway accepts the next connection, and a disconnect is reported once
        eb.connect(new Device("PASARELA", gateway.getAddress(), true), false, false);
        waitFor(() -> eb.isConnected());
        eb.disconnect();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("disconnected", last());
        assertEquals(2, events.stream().filter("disconnected"::equals).count());
    }
}

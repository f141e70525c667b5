// Stands in for the Elea gateway ("pasarela"): a classic Bluetooth device that discovery finds and
// that accepts the app's serial-port (RFCOMM) connection, answering the text commands of
// Pasarela.Commands, one per line, with the replies of Pasarela.Responses from its own state.
// Several can be in range: a discovery finds each one, and each has its own RFCOMM socket through
// FakeGateway.OwnSocket, a shadow of BluetoothDevice registered in robolectric.properties.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class FakeGateway {
    static final String SEPARATOR = "|||";
    static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** How long the gateway waits for a key's password or for the remote to be pressed. */
    public static final long TIMEOUT_MS = 20000;
    /** How long the gateway takes to reach the lock and open or close the door. */
    public static final long DOOR_MS = 1000;

    /** The gateways made in this test: statics outlive a test, each test has a new application. */
    private static final List<FakeGateway> gateways = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String serial;
    private BluetoothSocket socket;
    private boolean inRange = true;

    // what the gateway holds
    private final List<String> keyPasswords = new ArrayList<>();
    private boolean motorWired;
    private boolean lockPaired, remotePaired, networkSet;
    private boolean waitingPassword, waitingRemote;
    /** Every line the app sent, in order. */
    public final List<String> received = new ArrayList<>();

    private final Runnable passwordTimeout = () -> {
        waitingPassword = false;
        reply("DoorPaswdTIMEOUT");
    };
    private String doorResult;
    private final Runnable doorDone = () -> reply(doorResult);
    private final Runnable remoteTimeout = () -> {
        waitingRemote = false;
        reply("TIMEOUT");
    };

    public FakeGateway(String address, String name, String serial) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.serial = serial;
        listen();
        gateways.removeIf(g -> g.app != app);
        gateways.add(this);
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** A TESA key near the gateway, of a lock with this password. */
    public void holdKey(String lockPassword) {
        keyPasswords.add(lockPassword);
    }

    /** A motor wired to the gateway, which motor pairing then finds. */
    public void wireMotor() {
        motorWired = true;
    }

    /** The user presses the EnOcean remote. */
    public void pressRemote() {
        if (waitingRemote) {
            waitingRemote = false;
            handler.removeCallbacks(remoteTimeout);
            remotePaired = true;
            reply("addEnoceanOK");
        }
    }

    /**
     * Answers a discovery the app has running, as the adapter's broadcasts would: started, each
     * gateway in range found, finished. Robolectric's adapter only records that a discovery runs.
     */
    public static void answerDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (FakeGateway gateway : gateways) {
            if (gateway.inRange) {
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, gateway.device)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            }
        }
        adapter.cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** Out of range or switched off: a connection attempt fails; back in range it is accepted. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (inRange) {
            listen();
        } else {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
        }
    }

    /** The gateway ends the link (it restarts or goes out of range). */
    public void dropLink() {
        handler.removeCallbacks(doorDone);
        try {
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException ignored) {
        }
    }

    /**
     * A fresh socket of this gateway's own is made ready for the next connection, with the
     * gateway reading what the app writes to it.
     */
    private void listen() {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Shadow.<OwnSocket>extract(device).socket = socket;
        shadowOf(socket).setOutputStream(new LineReader());
    }

    /**
     * Robolectric hands one RFCOMM socket to every device; this shadow hands a gateway's device
     * (the adapter keeps one per address) that gateway's own socket.
     */
    @Implements(BluetoothDevice.class)
    public static class OwnSocket extends ShadowBluetoothDevice {
        private BluetoothSocket socket;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socket != null ? socket : super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** What the app writes arrives here, line by line. Closing it ends the link. */
    private class LineReader extends PipedOutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
                line.reset();
                received.add(text);
                answer(text);
            } else {
                line.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) {
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            dropLink();
            handler.removeCallbacks(passwordTimeout);
            handler.removeCallbacks(remoteTimeout);
            waitingPassword = waitingRemote = false;
            if (inRange) {
                listen();
            }
        }
    }

    private void reply(String text) {
        try {
            PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            feeder.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            feeder.flush();
        } catch (IOException e) {
            throw new IllegalStateException("the app is not reading the link", e);
        }
    }

    private void answer(String text) {
        if (waitingPassword) {
            // the key's password, sent as plain text
            waitingPassword = false;
            handler.removeCallbacks(passwordTimeout);
            lockPaired = keyPasswords.contains(text);
            reply(lockPaired ? "DoorConnOK" : "DoorPaswdERROR");
            return;
        }
        String[] parts = text.split(Pattern.quote(SEPARATOR), -1);
        String command = parts[0];
        List<String> fields = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            fields.add(parts[i]);
        }
        switch (command) {
            case "SearchKeys":
                if (keyPasswords.isEmpty()) {
                    reply("NoKeys");
                } else {
                    waitingPassword = true;
                    handler.postDelayed(passwordTimeout, TIMEOUT_MS);
                    reply("KeyFound");
                }
                break;
            case "PairMotor":
                reply(motorWired ? "MotorConnOK" : "MotorConnERROR");
                break;
            case "addEnocean":
                if (remotePaired) {
                    reply("addEnoceanREP");
                } else {
                    waitingRemote = true;
                    handler.postDelayed(remoteTimeout, TIMEOUT_MS);
                    reply("waitingEnocean");
                }
                break;
            case "forgetEnocean":
                reply(remotePaired ? "forgetEnoceanOK" : "forgetEnoceanERROR");
                remotePaired = false;
                break;
            case "OpenOwner":
                doorResult = lockPaired ? "OpenOK" : "CommandERROR";
                handler.postDelayed(doorDone, DOOR_MS);
                break;
            case "CloseOwner":
                doorResult = lockPaired ? "CloseOK" : "CommandERROR";
                handler.postDelayed(doorDone, DOOR_MS);
                break;
            case "eth_dhcp":
                setUpNetwork(fields, 0, false);
                break;
            case "eth_static":
                setUpNetwork(fields, 0, true);
                break;
            case "wifi_private_dhcp":
                setUpNetwork(fields, 2, false);
                break;
            case "wifi_private_static":
                setUpNetwork(fields, 2, true);
                break;
            case "wifi_open_dhcp":
                setUpNetwork(fields, 1, false);
                break;
            case "wifi_open_static":
                setUpNetwork(fields, 1, true);
                break;
            case "ping":
                reply(networkSet ? "ONLINE" : "NOT_ONLINE");
                break;
            case "get_reg_serial":
                reply(serial);
                break;
            default:
                reply("CommandERROR");
        }
    }

    /**
     * The WiFi fields (SSID, and password for a private one) come first, then for a static
     * setup the IP, mask and gateway addresses.
     */
    private void setUpNetwork(List<String> fields, int wifiFields, boolean staticAddress) {
        boolean ok = fields.size() == wifiFields + (staticAddress ? 3 : 0);
        for (int i = 0; ok && i < fields.size(); i++) {
            String field = fields.get(i);
            ok = i < wifiFields ? !field.isEmpty() : IPV4.matcher(field).matches();
        }
        if (ok) {
            networkSet = true;
        }
        reply(ok ? "ACK" : "NACK");
    }
}

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for a TESA door lock: a BLE peripheral that advertises its name and lock state and
 * answers the SDK's frames on its own service and on the FOTA service from its own state (owner,
 * admin code, users with roles, states, PINs and keys, the key slots the app's handshake ids name,
 * locked or not, settings, serial, firmware version and mode, the firmware transfer). It joins
 * Robolectric through the LE scan callbacks and ShadowBluetoothDevice's GATT connection
 * interceptor. Its security is the lock's side of the protocol: P-256 ECDH, HMAC-SHA256 key
 * derivation, AES-256/GCM with an IV it hands out. An installed firmware image runs as the version
 * written in its first bytes, up to the first zero byte.
 */
public class FakeLock {
    static final UUID LOCK_SERVICE = UUID.fromString("c5e00400-d396-11e3-bb18-0002a5d5c51b");
    static final UUID FOTA_SERVICE = UUID.fromString("c5e00500-d396-11e3-bb18-0002a5d5c51b");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte[] FACTORY_CODE = "000000".getBytes();

    /** A key of the lock: the user it belongs to. */
    public static class User {
        public final String name;
        public final int role;
        public int state;
        public byte[] pin;
        public byte[] key;
        public byte[] adminCode;

        User(String name, int role, int state, byte[] pin) {
            this.name = name;
            this.role = role;
            this.state = state;
            this.pin = pin;
        }
    }

    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "lock radio");
        thread.setDaemon(true);
        return thread;
    });

    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final String factoryName;

    // the lock's state
    public String name;
    public byte[] adminCode = FACTORY_CODE;
    public final List<User> users = new ArrayList<>();
    private final Map<Integer, byte[]> slots = new HashMap<>();
    private final Map<Integer, User> slotUsers = new HashMap<>();
    public boolean locked = true;
    public boolean doorClosed = true;
    public boolean auto;
    public boolean mute;
    public int battery = 80;
    public int provider;
    public int lockType;
    public int doorDirection;
    public int wallReader;
    public int integrationUnit;
    public String serial;
    public String version = "1.1B168M28N6";
    public String commVersion = "1.29r3";
    public int firmwareMode;
    public byte[] updateStatus = {0, 0, 0, 0};
    /** The firmware image the lock runs since its last install, or null. */
    public byte[] firmware;
    /** A chunk number the lock refuses once (integrity check failed, status 1), or -1. */
    public int refuseChunk = -1;
    /** A chunk number the lock loses once on the air (it neither keeps nor answers it), or -1. */
    public int loseChunk = -1;
    /** When set, the lock loses that chunk every time it is sent. */
    public boolean loseAlways;
    /** Frames the lock has received, by command, for the tests' checks of what went on the air. */
    public final List<Integer> received = new ArrayList<>();
    /** When set, the next answer goes out with a wrong header checksum. */
    public boolean corruptNextAnswer;
    /** When set, the lock reads frames but answers none. */
    public boolean silent;

    // the connection's state
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService lockService;
    private BluetoothGattService fotaService;
    private KeyPair keyPair;
    private byte[] secret;
    private byte[] longTermKey;
    private byte[] sessionKey;
    private byte[] rxIv;
    private byte[] txIv;
    private long rxNumber;
    private long txNumber;
    private int pendingSlot = -1;
    private final Map<UUID, Rx> rx = new HashMap<>();

    // the firmware transfer
    private byte[] image;
    private int imageLength;
    private int chunkStart;
    private int chunkSize;
    private boolean[] chunks;

    private static class Rx {
        int command;
        int length;
        int checksum;
        int counter;
        ByteArrayOutputStream buffer;
    }

    public FakeLock(Context context, String address, String name, String serial) {
        this.factoryName = name;
        this.name = name;
        this.serial = serial;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        advertise(adapter);
    }

    /************************************************************************************************
     * Advertising
     ***********************************************************************************************/
    public int lockState() {
        if (owner() == null) return 0;
        for (User user : users) {
            if (user.state == 2) return 2;
        }
        return 1;
    }

    public User owner() {
        for (User user : users) {
            if (user.role == 2) return user;
        }
        return null;
    }

    private void advertise(final BluetoothAdapter adapter) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    byte[] record = advertisement();
                    for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                        // Every scan callback gets a fixed RSSI of -60 here, unlike Android, where
                        // onLeScan reports the signal strength measured for each received
                        // advertisement.
                        callback.onLeScan(device, -60, record);
                    }
                }
                main.postDelayed(this, 200);
            }
        }, 200);
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        long msb = LOCK_SERVICE.getMostSignificantBits(), lsb = LOCK_SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) out.write((int) (lsb >> (8 * i)));
        for (int i = 0; i < 8; i++) out.write((int) (msb >> (8 * i)));
        byte[] nameBytes = name.getBytes();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(4);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        out.write(lockState());
        out.write(0);
        return out.toByteArray();
    }

    /************************************************************************************************
     * Connection
     ***********************************************************************************************/
    private static BluetoothGattService service(UUID uuid, int base) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String prefix = uuid.toString().substring(0, 4);
        String suffix = uuid.toString().substring(8);
        for (int i = 1; i <= 4; i++) {
            UUID charUuid = UUID.fromString(prefix + String.format("%04x", base + i) + suffix);
            boolean response = i > 2;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(charUuid,
                    response ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE,
                    response ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (response) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private void onConnect(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt sg = shadowOf(newGatt);
        endSession();
        gatt = newGatt;
        lockService = service(LOCK_SERVICE, 0x0400);
        fotaService = service(FOTA_SERVICE, 0x0500);
        for (BluetoothGattService service : new BluetoothGattService[]{lockService, fotaService}) {
            sg.addDiscoverableService(service);
            sg.allowCharacteristicNotification(service.getCharacteristics().get(2));
            sg.allowCharacteristicNotification(service.getCharacteristics().get(3));
        }
        app = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    endSession();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                // Service discovery is reported on the main looper here, whereas Android calls
                // BluetoothGattCallback methods on a binder thread when connectGatt was given no
                // Handler.
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                byte[] value = c.getValue().clone();
                if (c.getService() == fotaService) {
                    // the radio confirms a write on its own thread a moment later, as a device's binder thread does
                    RADIO.schedule(() -> app.onCharacteristicWrite(g, c, status), 2, TimeUnit.MILLISECONDS);
                } else {
                    // Lock-service write confirmations go to the main looper here, unlike Android,
                    // where they arrive on a binder thread when connectGatt has no Handler; only
                    // FOTA writes are confirmed from another thread.
                    main.post(() -> app.onCharacteristicWrite(g, c, status));
                }
                if (g == gatt) {
                    onWrite(c, value);
                }
            }
        });
        main.post(() -> sg.notifyConnection(device.getAddress()));
    }

    /** The lock loses the keys of the apps' handshake ids, as after a reset by another app. */
    public void forgetKeys() {
        slots.clear();
        slotUsers.clear();
    }

    /** The lock ends the link from its side. */
    public void dropLink() {
        if (gatt != null) {
            BluetoothGatt old = gatt;
            endSession();
            shadowOf(old).notifyDisconnection(device.getAddress());
        }
    }

    private void endSession() {
        gatt = null;
        keyPair = null;
        secret = null;
        sessionKey = null;
        longTermKey = null;
        rxIv = null;
        txIv = null;
        pendingSlot = -1;
        rx.clear();
    }

    /************************************************************************************************
     * Frames
     ***********************************************************************************************/
    static byte checksum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += data[i] & 0xFF;
        return (byte) ((sum & 0xFF) + ((sum >> 8) & 0xFF) + 0xA0);
    }

    private void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        UUID serviceUuid = c.getService().getUuid();
        boolean control = c.getUuid().equals(c.getService().getCharacteristics().get(0).getUuid());
        if (control) {
            if (value.length < 6 || checksum(value, 0, 5) != value[5]) return;
            Rx frame = new Rx();
            frame.command = value[0];
            frame.length = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
            frame.checksum = value[4];
            frame.buffer = new ByteArrayOutputStream();
            if (value[1] == 0) {
                if (value.length < 6 + frame.length) return;
                frame.buffer.write(value, 6, frame.length);
                finish(serviceUuid, frame);
            } else {
                rx.put(serviceUuid, frame);
            }
            return;
        }
        Rx frame = rx.get(serviceUuid);
        if (frame == null) return;
        frame.counter++;
        boolean last = value[0] == (byte) (frame.counter | 0xFE);
        if (value[0] != (byte) frame.counter && !last) {
            rx.remove(serviceUuid);
            return;
        }
        frame.buffer.write(value, 2, value[1] & 0xFF);
        if (last) {
            rx.remove(serviceUuid);
            finish(serviceUuid, frame);
        }
    }

    private void finish(UUID serviceUuid, Rx frame) {
        byte[] payload = frame.buffer.toByteArray();
        if (payload.length != frame.length || checksum(payload, 0, payload.length) != (byte) frame.checksum) return;
        try {
            if (serviceUuid.equals(FOTA_SERVICE)) {
                onFotaFrame(frame.command, payload);
            } else {
                onLockFrame(frame.command, payload);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(BluetoothGattService service, int command, byte[] payload) {
        if (silent || gatt == null) return;
        final List<byte[]> writes = new ArrayList<>();
        boolean local = payload.length <= 14;
        byte[] control = new byte[6 + (local ? payload.length : 0)];
        control[0] = (byte) command;
        control[1] = (byte) (local ? 0 : 1);
        control[2] = (byte) payload.length;
        control[3] = (byte) (payload.length >> 8);
        control[4] = checksum(payload, 0, payload.length);
        control[5] = checksum(control, 0, 5);
        if (corruptNextAnswer) {
            control[5]++;
            corruptNextAnswer = false;
        }
        if (local) System.arraycopy(payload, 0, control, 6, payload.length);
        writes.add(control);
        for (int at = 0, counter = 1; !local && at < payload.length; at += 18, counter++) {
            int length = Math.min(18, payload.length - at);
            byte[] packet = new byte[2 + length];
            packet[0] = (byte) (at + 18 >= payload.length ? counter | 0xFE : counter);
            packet[1] = (byte) length;
            System.arraycopy(payload, at, packet, 2, length);
            writes.add(packet);
        }
        final BluetoothGatt g = gatt;
        final BluetoothGattCharacteristic controlChar = service.getCharacteristics().get(2);
        final BluetoothGattCharacteristic payloadChar = service.getCharacteristics().get(3);
        for (int i = 0; i < writes.size(); i++) {
            final byte[] value = writes.get(i);
            final BluetoothGattCharacteristic target = i == 0 ? controlChar : payloadChar;
            main.post(() -> {
                if (g != gatt) return;
                target.setValue(value);
                // Notifications reach the app on the main looper here, while Android delivers
                // onCharacteristicChanged on a binder thread unless connectGatt was given a
                // Handler.
                app.onCharacteristicChanged(g, target);
            });
        }
    }

    private void error(int command, int code) {
        send(lockService, 102, new byte[]{(byte) command, 2, (byte) code, (byte) (code >> 8)});
    }

    /** An encrypted frame: its number (little-endian), then AES-GCM over the data with the number as associated data. */
    private void answerSecure(BluetoothGattService service, byte[] plain) throws Exception {
        byte[] number = {(byte) txNumber, (byte) (txNumber >> 8), (byte) (txNumber >> 16), (byte) (txNumber >> 24)};
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, frameIv(txIv, txNumber), number, plain);
        txNumber++;
        send(service, 120, cat(number, sealed));
    }

    /** The clear data of an encrypted frame from the app, or null when it isn't one of this session's. */
    private byte[] open(byte[] frame) {
        if (sessionKey == null || rxIv == null || frame.length < 20) return null;
        long number = toInt(Arrays.copyOf(frame, 4)) & 0xFFFFFFFFL;
        if (number < rxNumber) return null;
        try {
            byte[] plain = gcm(Cipher.DECRYPT_MODE, frameIv(rxIv, number), Arrays.copyOf(frame, 4), Arrays.copyOfRange(frame, 4, frame.length));
            rxNumber = number + 1;
            return plain;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] variable(byte[] value) {
        return cat(new byte[]{(byte) value.length}, value);
    }

    /** Reads a request's fields in their order; a negative length is a length byte and the bytes. */
    private static class Fields {
        final byte[] data;
        int at;

        Fields(byte[] data, int at) {
            this.data = data;
            this.at = at;
        }

        byte[] next(int length) {
            if (length < 0) length = data[at++] & 0xFF;
            byte[] value = Arrays.copyOfRange(data, at, at + length);
            at += length;
            return value;
        }

        int one() {
            return data[at++];
        }
    }

    private static String text(byte[] field) {
        return new String(field, Charset.forName("ISO-8859-1")).trim();
    }

    private byte[] status() {
        int bits = (locked ? 0x01 : 0) | (auto ? 0x02 : 0) | (mute ? 0x04 : 0) | (doorClosed ? 0x08 : 0)
                | ((battery >= 70 ? 3 : battery >= 30 ? 2 : battery >= 10 ? 1 : 0) << 5);
        return new byte[]{(byte) bits, (byte) battery, (byte) provider, (byte) (mute ? 0x04 : 0), 1};
    }

    /************************************************************************************************
     * Security
     ***********************************************************************************************/
    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    private byte[] gcm(int mode, byte[] iv, byte[] aad, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    private static byte[] frameIv(byte[] base, long number) {
        byte[] iv = base.clone();
        long sum = number;
        for (int i = 15; i >= 12; i--) {
            sum += iv[i] & 0xFF;
            iv[i] = (byte) sum;
            sum >>= 8;
        }
        return iv;
    }

    /** Hands out a fresh IV: the app's frames count from it, the lock's from it with the top bit flipped. */
    private byte[] newIv() {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        useIv(iv);
        return iv;
    }

    private void useIv(byte[] iv) {
        rxIv = iv.clone();
        txIv = iv.clone();
        txIv[0] ^= (byte) 0x80;
        rxNumber = 0;
        txNumber = 0;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] point(ECPoint w) {
        byte[] out = new byte[65];
        out[0] = 4;
        for (int k = 0; k < 2; k++) {
            byte[] v = (k == 0 ? w.getAffineX() : w.getAffineY()).toByteArray();
            int length = Math.min(v.length, 32);
            System.arraycopy(v, v.length - length, out, 1 + 32 * k + 32 - length, length);
        }
        return out;
    }

    /************************************************************************************************
     * The lock's service
     ***********************************************************************************************/
    private void onLockFrame(int command, byte[] payload) throws Exception {
        if (command == 120) {
            byte[] plain = open(payload);
            if (plain == null) {
                error(120, 24);
                return;
            }
            received.add((int) plain[0]);
            onSecureCommand(plain[0], new Fields(plain, 1));
            return;
        }
        received.add(command);
        Fields in = new Fields(payload, 0);
        switch (command) {
            case 43:
                send(lockService, 44, cat(new byte[]{44}, variable(commVersion.getBytes())));
                break;
            case 70:
                send(lockService, 71, cat(new byte[]{71}, variable("1.28r6,1.29r1,1.29r3".getBytes())));
                break;
            case 72:
                send(lockService, 73, cat(new byte[]{73}, variable(serial.getBytes()), new byte[]{(byte) firmwareMode}));
                break;
            case 10: {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                keyPair = generator.generateKeyPair();
                byte[] appKey = in.next(65);
                ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(new BigInteger(1, Arrays.copyOfRange(appKey, 1, 33)),
                        new BigInteger(1, Arrays.copyOfRange(appKey, 33, 65))), ((ECPublicKey) keyPair.getPublic()).getParams());
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(keyPair.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(spec), true);
                secret = agreement.generateSecret();
                send(lockService, 10, cat(new byte[]{10}, point(((ECPublicKey) keyPair.getPublic()).getW())));
                break;
            }
            case 11: {
                if (secret == null) {
                    error(11, 4);
                    break;
                }
                in.next(16);
                byte[] appRandom = in.next(32);
                byte[] lockRandom = randomBytes(32);
                longTermKey = hmac(secret, "LTK".getBytes());
                sessionKey = hmac(longTermKey, "SES".getBytes(), appRandom, lockRandom);
                send(lockService, 11, cat(new byte[]{11}, lockRandom, newIv(), status()));
                break;
            }
            case 14: {
                int id = in.one();
                if (!slots.containsKey(id)) {
                    error(14, 16);
                    break;
                }
                longTermKey = slots.get(id);
                byte[] lockRandom = randomBytes(32);
                sessionKey = hmac(longTermKey, "KDF".getBytes(), lockRandom);
                send(lockService, 14, cat(new byte[]{14}, lockRandom, newIv(), status()));
                break;
            }
            case 40:
            case 41:
            case 42:
                if (pendingSlot >= 0) {
                    slots.put(pendingSlot, longTermKey);
                    if (slotUsers.get(pendingSlot).state == 2) slotUsers.get(pendingSlot).state = 1;
                    pendingSlot = -1;
                }
                break;
            default:
                error(command, 3);
        }
    }

    private boolean adminOk(byte[] code) {
        if (Arrays.equals(code, adminCode)) return true;
        for (User user : users) {
            if (user.role == 1 && user.adminCode != null && Arrays.equals(code, user.adminCode)) return true;
        }
        return false;
    }

    /** A phone key and a remote control may share a name; two keys of one kind may not. */
    private User user(String userName, int role) {
        for (User user : users) {
            if (user.name.equals(userName) && (user.role == 3) == (role == 3)) return user;
        }
        return null;
    }

    private User userByKey(byte[] key) {
        for (User user : users) {
            if (user.key != null && Arrays.equals(user.key, key)) return user;
        }
        return null;
    }

    private int newSlot(User user) {
        int id = 0;
        while (slots.containsKey(id) || id == pendingSlot) id++;
        pendingSlot = id;
        slotUsers.put(id, user);
        return id;
    }

    private byte[] config() {
        return cat(new byte[]{21}, status(), new byte[]{(byte) wallReader, (byte) integrationUnit, (byte) doorDirection, (byte) lockType});
    }

    /** Locks before 1.29 take a plain 16-byte name; later ones a charset sign and up to 12 bytes. */
    private String lockName(byte[] field) {
        if (commVersion.startsWith("1.28")) return text(field);
        Map<Character, String> charsets = new HashMap<>();
        charsets.put('E', "Windows-1250");
        charsets.put('F', "Windows-1252");
        charsets.put('L', "ISO-8859-1");
        charsets.put('C', "GB18030");
        charsets.put('^', "UTF-8");
        String charset = charsets.get((char) field[0]);
        if (charset == null) return text(field);
        return new String(field, 1, field.length - 1, Charset.forName(charset)).trim();
    }

    private void onSecureCommand(int command, Fields in) throws Exception {
        switch (command) {
            case 12: { // set owner
                byte[] previous = in.next(-1);
                byte[] code = in.next(-1);
                in.next(16);
                int providerId = in.one();
                in.one();
                byte[] nameField = in.next(16);
                String ownerName = text(in.next(16));
                if (owner() != null) {
                    error(12, 4);
                } else if (!Arrays.equals(previous, adminCode)) {
                    error(12, 7);
                } else if (code.length < 4 || code.length > 12) {
                    error(12, 1);
                } else {
                    adminCode = code;
                    provider = providerId;
                    name = lockName(nameField);
                    User owner = new User(ownerName, 2, 1, null);
                    owner.key = randomBytes(32);
                    users.add(owner);
                    answerSecure(lockService, cat(new byte[]{12, (byte) newSlot(owner)}, owner.key, status()));
                }
                break;
            }
            case 38: { // recover the owner's key
                byte[] code = in.next(-1);
                User owner = owner();
                if (owner == null) {
                    error(38, 4);
                } else if (!Arrays.equals(code, adminCode)) {
                    error(38, 7);
                } else {
                    answerSecure(lockService, cat(new byte[]{39, (byte) newSlot(owner)}, owner.key,
                            Arrays.copyOf((owner.name + "                ").getBytes(), 16), status()));
                }
                break;
            }
            case 15: { // create a key for a new user
                byte[] code = in.next(-1);
                in.next(16);
                String userName = text(in.next(16));
                byte[] pin = in.next(-1);
                int role = in.one();
                if (!adminOk(code)) {
                    error(15, 7);
                } else if (user(userName, role) != null) {
                    error(15, 13);
                } else if (pin.length < 4) {
                    error(15, 1);
                } else {
                    users.add(new User(userName, role, 2, pin));
                    answerSecure(lockService, new byte[]{101, 15});
                }
                break;
            }
            case 16: { // a user's app fetches the key made for it
                in.next(16);
                byte[] pin = in.next(-1);
                User found = null;
                for (User user : users) {
                    if (user.state == 2 && user.pin != null && Arrays.equals(user.pin, pin)) found = user;
                }
                if (found == null) {
                    error(16, 7);
                } else {
                    found.key = randomBytes(32);
                    answerSecure(lockService, cat(new byte[]{19, (byte) newSlot(found)}, found.key,
                            Arrays.copyOf((found.name + "                ").getBytes(), 16), new byte[]{(byte) found.role}, status()));
                }
                break;
            }
            case 36: { // an admin sets its own admin code
                in.next(16);
                User admin = userByKey(in.next(32));
                byte[] code = in.next(-1);
                if (admin == null) {
                    error(36, 16);
                } else {
                    admin.adminCode = code;
                    answerSecure(lockService, new byte[]{101, 36});
                }
                break;
            }
            case 17:
            case 18: { // unlock, lock
                in.next(16);
                in.next(16);
                User user = userByKey(in.next(32));
                if (user == null) {
                    error(command, 16);
                } else if (user.state != 1) {
                    error(command, 17);
                } else {
                    locked = command == 18;
                    answerSecure(lockService, config());
                }
                break;
            }
            case 30:
                answerSecure(lockService, config());
                break;
            case 26: { // the key list
                if (!adminOk(in.next(-1))) {
                    error(26, 7);
                    break;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(27);
                out.write(users.size());
                for (User user : users) {
                    out.write(Arrays.copyOf((user.name + "                ").getBytes(), 16), 0, 16);
                    out.write(user.role);
                    out.write(user.state);
                }
                answerSecure(lockService, out.toByteArray());
                break;
            }
            case 28:
            case 29:
            case 32: { // delete, disable, enable a user
                String userName = text(in.next(16));
                byte[] code = in.next(-1);
                User user = user(userName, in.one());
                if (!adminOk(code)) {
                    error(command, 7);
                } else if (user == null) {
                    error(command, 16);
                } else if (user.role == 2) {
                    error(command, 4);
                } else {
                    if (command == 28) {
                        users.remove(user);
                        slotUsers.values().removeIf(u -> u == user);
                        slots.keySet().retainAll(slotUsers.keySet());
                    } else {
                        user.state = command == 32 ? 1 : 0;
                    }
                    answerSecure(lockService, new byte[]{101, (byte) command});
                }
                break;
            }
            case 47: { // settings and admin code
                in.next(16);
                byte[] previous = in.next(-1);
                byte[] code = in.next(-1);
                int bits = in.one();
                in.next(4);
                byte[] nameField = in.next(16);
                if (!Arrays.equals(previous, adminCode)) {
                    error(47, 7);
                } else if (code.length < 4 || code.length > 12) {
                    error(47, 1);
                } else {
                    adminCode = code;
                    auto = (bits & 0x02) != 0;
                    mute = (bits & 0x04) != 0;
                    name = lockName(nameField);
                    wallReader = in.one();
                    integrationUnit = in.one();
                    answerSecure(lockService, new byte[]{101, 47});
                }
                break;
            }
            case 51:
            case 52:
            case 53:
            case 81: { // lock and magnet calibration, factory reset, audit trail
                if (command == 81) {
                    byte[] code = in.next(-1);
                    if (!adminOk(code)) {
                        error(81, 7);
                        break;
                    }
                    answerSecure(lockService, new byte[]{101, 81});
                    break;
                }
                in.next(16);
                if (!Arrays.equals(in.next(-1), adminCode)) {
                    error(command, 7);
                    break;
                }
                if (command == 51) {
                    lockType = in.one();
                    doorDirection = in.one();
                } else if (command == 53) {
                    users.clear();
                    slots.clear();
                    slotUsers.clear();
                    adminCode = FACTORY_CODE;
                    name = factoryName;
                    locked = true;
                    auto = false;
                    mute = false;
                }
                answerSecure(lockService, new byte[]{101, (byte) command});
                break;
            }
            default:
                error(command, 3);
        }
    }

    /************************************************************************************************
     * The FOTA service
     ***********************************************************************************************/
    private void onFotaFrame(int command, byte[] payload) throws Exception {
        if (command == -93) { // a new IV
            received.add(command);
            send(fotaService, -92, cat(new byte[]{-92}, newIv()));
            return;
        }
        byte[] plain = payload;
        if (command == 120) {
            plain = open(payload);
            if (plain == null) {
                send(fotaService, 102, new byte[]{120, 2, 24, 0});
                return;
            }
        }
        received.add((int) plain[0]);
        Fields in = new Fields(plain, 1);
        switch (plain[0]) {
            case 45: { // device info
                byte[] id = serial.getBytes();
                answerSecure(fotaService, cat(new byte[]{46}, variable(id), variable("ENTRH2D1L5".getBytes()),
                        variable(version.getBytes()), updateStatus));
                break;
            }
            case -104: // download parameters
            case -94: { // resumed download
                if (plain[0] == -104) {
                    imageLength = toInt(in.next(4));
                    in.next(4);
                    image = new byte[imageLength];
                    chunks = null;
                }
                chunkStart = toInt(in.next(4));
                chunkSize = toInt(in.next(2));
                if (plain[0] == -104 && in.at + 32 <= plain.length && userByKey(in.next(32)) != owner()) {
                    send(fotaService, 102, new byte[]{-104, 2, 16, 0});
                    break;
                }
                if (image == null) {
                    send(fotaService, 102, new byte[]{(byte) plain[0], 2, 4, 0});
                    break;
                }
                if (chunks == null) chunks = new boolean[(imageLength + chunkSize - 1) / chunkSize];
                byte[] answer = cat(new byte[]{-103}, Arrays.copyOf(new byte[]{(byte) chunkStart, (byte) (chunkStart >> 8),
                                (byte) (chunkStart >> 16), (byte) (chunkStart >> 24)}, 4),
                        new byte[]{(byte) chunkSize, (byte) (chunkSize >> 8)});
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                answerSecure(fotaService, cat(answer, iv));
                useIv(iv);
                break;
            }
            case -102: { // a chunk
                int number = toInt(in.next(2));
                int offset = chunkStart + number * chunkSize;
                if (offset / chunkSize == loseChunk) {
                    if (!loseAlways) loseChunk = -1;
                    break;
                }
                int status = image == null || offset >= imageLength ? 2 : offset / chunkSize == refuseChunk ? 1 : 0;
                if (status == 1) refuseChunk = -1;
                if (status == 0) {
                    System.arraycopy(plain, in.at, image, offset, Math.min(chunkSize, imageLength - offset));
                    chunks[offset / chunkSize] = true;
                }
                send(fotaService, 121, new byte[]{-100, (byte) number, (byte) (number >> 8), (byte) status});
                break;
            }
            case -99: { // download complete
                boolean all = chunks != null;
                for (int i = 0; all && i < chunks.length; i++) all = chunks[i];
                answerSecure(fotaService, new byte[]{-98, (byte) (all ? 0 : 1), 0});
                break;
            }
            case -97: { // install
                if (userByKey(in.next(32)) != owner() || image == null) {
                    send(fotaService, 121, new byte[]{-96, 1});
                    break;
                }
                int end = 0;
                while (end < image.length && image[end] != 0) end++;
                version = new String(image, 0, end);
                firmware = image;
                updateStatus = new byte[]{0x30, (byte) 0xff, 0, 0};
                image = null;
                send(fotaService, 121, new byte[]{-96, 0});
                break;
            }
            default:
                send(fotaService, 102, new byte[]{(byte) plain[0], 2, 3, 0});
        }
    }

    private static int toInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) value |= (bytes[i] & 0xFF) << (8 * i);
        return value;
    }
}

/*
 * Finds locks by BLE scan, keeps one GATT link to the chosen lock, and moves command Bundles to
 * and from the lock as framed writes and notifications. The link state, device lists, write queue
 * and partial answer are static, so all instances work on the same link; only mStopRunnable and
 * mGattCallback belong to an instance. GATT and scan callbacks are posted to the handler given to
 * init, and the reply path runs there: handleControl and handlePacket rebuild a notification, it
 * is decrypted when it comes as command 120, and handleAnswer hands it to the BleInterface after
 * stopping the timer that execute started for the request. FOTA-service commands and notifications
 * are passed to FotaBleUtils. init must run first, because scanning, connecting and resetLink use
 * the context, handler and timer handler it stores; after that the order is scan, connectDevice,
 * service discovery with its notification chain, and only then execute.
 */
package com.melvelia.multilocksdk.bluetooth;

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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.interfaces.BleInterface;
import com.melvelia.multilocksdk.managers.LockManager;
import com.melvelia.multilocksdk.objects.Lock;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The lock's BLE link: the scan, the GATT connection, and the frames of the lock's own service.
 * <p>
 * The lock's service speaks as the FOTA service does ({@link FotaBleUtils}): a 6-byte control
 * header (command, payload location, payload length low and high, payload checksum, header
 * checksum) on the request control characteristic, with up to 14 payload bytes after it, or, for a
 * longer payload, packets of up to 18 bytes on the request payload characteristic, each behind a
 * counter and a length byte, the last counter marked with 0xFE. Answers come the same way on the
 * response characteristics, by notification. A request's payload holds its fields in a fixed order;
 * codes and PINs are sent as a length byte and the bytes. Commands past the key exchange are sent
 * inside command 120, encrypted by {@link SecUtils}; the answer's payload starts with its own code.
 * <p>
 * Every BleUtils shares the link state: {@link BLECommandController} builds a new one per command.
 */
public class BleUtils {
    private static final String TAG = "MTLT_BLE";

    /**
     * Requests are written to the two request characteristics of LOCK_SERVICE and answers arrive
     * on the two response ones; a scanned device counts as a lock only if its advertisement lists
     * LOCK_SERVICE.
     */
    private static final UUID LOCK_SERVICE = UUID.fromString("c5e00400-d396-11e3-bb18-0002a5d5c51b");
    private static final UUID LOCK_REQUEST_CONTROL = UUID.fromString("c5e00401-d396-11e3-bb18-0002a5d5c51b");
    private static final UUID LOCK_REQUEST_PAYLOAD = UUID.fromString("c5e00402-d396-11e3-bb18-0002a5d5c51b");
    private static final UUID LOCK_RESPONSE_CONTROL = UUID.fromString("c5e00403-d396-11e3-bb18-0002a5d5c51b");
    private static final UUID LOCK_RESPONSE_PAYLOAD = UUID.fromString("c5e00404-d396-11e3-bb18-0002a5d5c51b");
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it on each response characteristic makes the lock notify its
     * answers.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Manufacturer id of the lock's advertisement, followed by its lock state byte. */
    private static final int MANUFACTURER_ID = 0xFFFF;

    /**
     * Milliseconds between sending a lock command and the timer message carrying that command's
     * code; handleAnswer removes the message first when the matching answer arrives.
     */
    public static final int WAIT_FOR_RESPONSE_INTERVAL = 5000;
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * A message code, not a time: connectDevice posts it to timerHandler CONNECT_TIMEOUT ms after
     * connectGatt, and onLinkChange or resetLink remove it. Command timers use the command byte
     * (-128 to 127) as their code, so 1000 can't clash with one.
     */
    private static final int CONNECT_TIMER = 1000;
    /**
     * Returned by connectDevice instead of the device index when no attempt was started.
     */
    private static final int FAILED_TO_CONNECT = -1;
    /**
     * Together these cap a control write at 6 + 14 = 20 bytes and a payload packet at 2 + 18 = 20
     * bytes, counter and length byte included.
     */
    private static final int HEADER_LENGTH = 6;
    private static final int MAX_LOCAL_PAYLOAD = 14;
    private static final int MAX_PACKET_DATA = 18;
    /**
     * Values of header byte 1: LOCAL_PAYLOAD when the payload follows the header in the same
     * write, PRIMARY_PAYLOAD when it comes in packets on the payload characteristic.
     */
    private static final byte LOCAL_PAYLOAD = 0;
    private static final byte PRIMARY_PAYLOAD = 1;
    /**
     * Marks a LAYOUTS field that is sent as one length byte followed by its bytes, so it holds at
     * most 255 bytes.
     */
    private static final int VARIABLE = -1;

    /**
     * Link state read by other classes: mActiveGatt is set as soon as connectGatt returns and
     * cleared by close; mActiveIndex is a position in the lock list, or -1 for none.
     */
    public static BluetoothGatt mActiveGatt;
    public static int mActiveIndex = -1;
    public static BluetoothDevice device;
    /**
     * Text of the communication version from answer 44, decoded with the platform charset; each
     * resetLink clears it.
     */
    public static String mCommVersion;

    /**
     * init has to run before scanning or connecting, because getAdapter, the scan callbacks and
     * resetLink use these fields directly.
     */
    private static Context mContext;
    private static Handler mHandler;
    private static BleInterface ble_interface;
    private static LockManager.TimerHandler timerHandler;
    /**
     * init creates it again only for a new manager; it receives the FOTA-service commands and the
     * FOTA notifications.
     */
    private static FotaBleUtils mFota;

    /**
     * True only between a successful STATE_CONNECTED change and the next disconnect or resetLink.
     */
    private static boolean mConnected;
    /**
     * Set by scanMTLTDevices and cleared by mStopRunnable; onAdvertisement drops sightings while
     * it is false.
     */
    private static boolean mScanning;
    private static boolean mScanFreeze;
    /**
     * mDevices holds one entry per address seen while scanning. mLockDevices holds the ones whose
     * advertisement had a name and LOCK_SERVICE, and its positions are the indexes reported to the
     * interface and accepted by connectDevice.
     */
    private static final ArrayList<BleDevice> mDevices = new ArrayList<>();
    private static final ArrayList<BleDevice> mLockDevices = new ArrayList<>();

    /**
     * The response characteristics whose notifications still have to be switched on, walked by
     * mNotifyIndex; mNotifyForFota decides which done callback ends the walk.
     */
    private static final ArrayList<BluetoothGattCharacteristic> mNotifyList = new ArrayList<>();
    private static int mNotifyIndex;
    private static boolean mNotifyForFota;

    /**
     * Each entry is one frame: row 0 is the control write and any later rows are payload packets.
     * writeNext nulls each row once it is written and drops the frame when every row is null.
     */
    private static final LinkedList<byte[][]> mWriteQueue = new LinkedList<>();
    /**
     * True from the start of a write until its onCharacteristicWrite, so only one GATT write is
     * outstanding at a time.
     */
    private static boolean mWriting;
    /** FOTA-service commands held until the lock-service frames numbered before them are out. */
    private static final LinkedList<Bundle> mFotaWaiting = new LinkedList<>();

    /**
     * State of an answer that arrives in packets: mRxCommand is 0 when no transfer is open,
     * mRxLength and mRxChecksum come from its header, and mRxCounter counts the packets taken so
     * far.
     */
    private static int mRxCommand;
    private static int mRxLength;
    private static byte mRxChecksum;
    private static byte mRxCounter;
    /**
     * Collects the packet data of the answer; ByteArrayBuffer grows past its starting capacity of
     * 256 when needed.
     */
    private static final ByteArrayBuffer mRxBuffer = new ByteArrayBuffer(256);

    /** A device seen by the scan, with the name and lock state of its advertisement. */
    public static class BleDevice {
        public String name;
        public BluetoothDevice device;
        /**
         * -1 when no manufacturer field matching MANUFACTURER_ID was seen; otherwise the
         * advertised byte sign-extended, so 0x80 reads as -128.
         */
        private int lockState;

        public BleDevice(BluetoothDevice device, String name, int lockState) {
            this.device = device;
            this.name = name;
            this.lockState = lockState;
        }

        public int getLockState() {
            return lockState;
        }
    }

    /** One key of the lock's key list. */
    public static class LockKeyData {
        /**
         * 16 bytes of user id, then the role and state bytes, from one 18-byte record of answer
         * 27.
         */
        public byte[] user;
        public int role;
        public int state;

        public LockKeyData(byte[] user, int role, int state) {
            this.user = user;
            this.role = role;
            this.state = state;
        }
    }

    /**
     * The FOTA layer is rebuilt only when none exists or when the interface or handler changed; a
     * new timer handler on its own keeps the old FOTA layer and the timer it was built with.
     */
    public void init(Context context, Handler handler, BleInterface bleInterface, LockManager.TimerHandler timer) {
        // A new manager (LockManager.set) gets a new FOTA layer bound to it.
        if (mFota == null || ble_interface != bleInterface || mHandler != handler) {
            mFota = new FotaBleUtils(bleInterface, handler, timer);
        }
        mContext = context;
        mHandler = handler;
        ble_interface = bleInterface;
        timerHandler = timer;
    }

    public static boolean IsConnected() {
        // Both checks are needed: mActiveGatt exists from the moment connectGatt returns, but
        // mConnected becomes true only once the link is up.
        return mActiveGatt != null && mConnected;
    }

    /**
     * Battery state 0 (empty) to 3 (full) from the percentage the lock reports.
     */
    public static int getBatteryStateFromPercents(byte percents) {
        // Masking reads the byte as unsigned, so values above 127 fall into the top band: (byte)
        // 0x96 is 150 and gives 3, 25 gives 1, and 9 gives 0.
        int value = percents & 0xFF;
        if (value < 10) return 0;
        if (value < 30) return 1;
        if (value < 70) return 2;
        return 3;
    }

    /**
     * Battery state from bits 5 and 6 of the lock's status byte.
     */
    public int getBatteryState(byte status) {
        // The shift sign-extends a negative byte, but the mask keeps only two bits: 0x60 gives 3,
        // and 0xC0 (-64) shifts to -2, which masks to 2, matching bits 6 and 5 of 0xC0.
        return (status >> 5) & 0x03;
    }

    /************************************************************************************************
     * Scan
     ***********************************************************************************************/
    private static BluetoothAdapter getAdapter() {
        // Null when the service is missing; both callers check for that.
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Scans for locks for the given time in milliseconds; mStopRunnable ends the scan.
     */
    public void scanMTLTDevices(int scanTime) {
        BluetoothAdapter adapter = getAdapter();
        // A rescan removes the pending stop, so the new scan time counts from now. The device
        // lists are kept, so addresses seen earlier are not reported again until clearDevices.
        mHandler.removeCallbacks(mStopRunnable);
        // Set even when the adapter is off or missing, so the stop still fires after scanTime and
        // onStopScan is reported.
        mScanning = true;
        if (adapter != null && adapter.isEnabled()) {
            adapter.startLeScan(mLeScanCallback);
        }
        mHandler.postDelayed(mStopRunnable, scanTime);
    }

    public Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            // The guard turns a second run into a no-op. connectDevice stops the adapter's scan
            // but leaves mScanning set, so this runnable still stops the scan and reports when its
            // time is up.
            mHandler.removeCallbacks(mStopRunnable);
            if (!mScanning) {
                return;
            }
            mScanning = false;
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.stopLeScan(mLeScanCallback);
            }
            ble_interface.onStopScan();
        }
    };

    private static final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, final byte[] scanRecord) {
            // Posted to mHandler so the device lists are updated on the same thread that runs
            // mStopRunnable.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdvertisement(bluetoothDevice, scanRecord);
                }
            });
        }
    };

    private static void onAdvertisement(BluetoothDevice bluetoothDevice, byte[] scanRecord) {
        // Sightings that were already posted when the scan stopped are dropped here.
        if (!mScanning) {
            return;
        }
        String name = null;
        int lockState = -1;
        boolean lockService = false;
        int i = 0;
        // Advertising data is a chain of structures, each made of a length byte that counts the
        // type byte and the data, then the type, then length - 1 data bytes. For 05 09 'L' 'o' 'c'
        // 'k' at i: length 5, type 0x09, a 4-byte field, and i moves on by 6. A zero length byte
        // ends the chain.
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            // i + length is the index of the structure's last byte; if that lies past the end, the
            // record is cut off and parsing stops with what was found so far.
            if (i + length >= scanRecord.length) break;
            int type = scanRecord[i + 1] & 0xFF;
            byte[] field = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            // Types 0x08 and 0x09 are the shortened and complete local name; the bytes are decoded
            // with the platform's default charset.
            if (type == 0x08 || type == 0x09) {
                name = new String(field);
            } else if ((type == 0x06 || type == 0x07) && field.length >= 16) {
                // Types 0x06 and 0x07 list 128-bit service UUIDs of 16 bytes each; a trailing part
                // shorter than 16 bytes is skipped.
                for (int j = 0; j + 16 <= field.length; j += 16) {
                    if (uuidFromLittleEndian(field, j).equals(LOCK_SERVICE)) lockService = true;
                }
            } else if (type == 0xFF && field.length >= 3 && Utils.toInt(Arrays.copyOfRange(field, 0, 2)) == MANUFACTURER_ID) {
                // Reached for manufacturer data (type 0xFF) of at least 3 bytes whose first two
                // match MANUFACTURER_ID; the third byte becomes the lock state.
                lockState = field[2];
            }
            // Moves past the length byte and the length bytes it counts.
            i += length + 1;
        }
        // One entry per address: the first sighting wins and later advertisements of the same
        // device are ignored. A device whose first sighting had no name therefore stays out of
        // mLockDevices until the lists are cleared.
        for (BleDevice known : mDevices) {
            if (known.device.getAddress().equals(bluetoothDevice.getAddress())) {
                return;
            }
        }
        BleDevice found = new BleDevice(bluetoothDevice, name, lockState);
        mDevices.add(found);
        // Sightings made while frozen are still listed. The reported index is the device's
        // position in mLockDevices, which is the index connectDevice takes.
        if (lockService && name != null) {
            mLockDevices.add(found);
            if (!mScanFreeze) {
                ble_interface.onLeScanDeviceFound(found, mLockDevices.size() - 1);
            }
        }
    }

    /**
     * Advertised UUIDs are stored least significant byte first, so byte 15 becomes the top byte of
     * msb and byte 0 the bottom byte of lsb; read backwards, the 16 bytes give the UUID in its
     * written order.
     */
    private static UUID uuidFromLittleEndian(byte[] bytes, int offset) {
        long msb = 0, lsb = 0;
        for (int k = 15; k >= 8; k--) msb = (msb << 8) | (bytes[offset + k] & 0xFF);
        for (int k = 7; k >= 0; k--) lsb = (lsb << 8) | (bytes[offset + k] & 0xFF);
        return new UUID(msb, lsb);
    }

    /**
     * The devices seen, or with onlyLocks only those advertising the lock's service with a name.
     */
    public int getDeviceSize(boolean onlyLocks) {
        return onlyLocks ? mLockDevices.size() : mDevices.size();
    }

    public BleDevice getDevice(boolean onlyLocks, int index) {
        ArrayList<BleDevice> list = onlyLocks ? mLockDevices : mDevices;
        // An index out of range, including a negative one, gives null instead of an exception.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public void clearDevices() {
        // After clearing, devices seen again are listed and reported anew from index 0;
        // mActiveIndex is left as it is.
        mDevices.clear();
        mLockDevices.clear();
    }

    /**
     * While frozen, sightings are listed but not reported one by one.
     */
    public void setScanFreeze(boolean freeze) {
        // Turning the freeze off does not report the devices listed while frozen; they can be read
        // through getDeviceSize and getDevice.
        mScanFreeze = freeze;
    }

    /************************************************************************************************
     * Connection
     ***********************************************************************************************/
    public int connectDevice(int index) {
        // Only indexes into the lock list can connect. The returned int only says that an attempt
        // started; the outcome arrives later through onGattConnected or the CONNECT_TIMER message.
        BleDevice bleDevice = getDevice(true, index);
        if (bleDevice == null || mContext == null) {
            return FAILED_TO_CONNECT;
        }
        // Scanning is stopped at the adapter before the connection starts.
        if (mScanning) {
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null) adapter.stopLeScan(mLeScanCallback);
        }
        // The previous link is closed before resetLink so its GATT is nulled first; its late
        // callbacks then fail the gatt == mActiveGatt checks.
        if (mActiveGatt != null) {
            close(mActiveIndex);
        }
        resetLink();
        mActiveIndex = index;
        device = bleDevice.device;
        // autoConnect false makes a direct connection attempt; mGattCallback belongs to this
        // instance, but the state it updates is static.
        mActiveGatt = device.connectGatt(mContext, false, mGattCallback);
        // connectGatt can return null; in that case the index and device are rolled back, so
        // IsConnected and getCurrentActiveIndex show no link.
        if (mActiveGatt == null) {
            mActiveIndex = -1;
            device = null;
            return FAILED_TO_CONNECT;
        }
        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(CONNECT_TIMER), CONNECT_TIMEOUT);
        return index;
    }

    public int getCurrentActiveIndex() {
        return mActiveIndex;
    }

    public void close(int index) {
        // A negative index closes whatever link is active; an index that is not the active one
        // changes nothing.
        if (mActiveGatt != null && (index == mActiveIndex || index < 0)) {
            BluetoothGatt gatt = mActiveGatt;
            // mActiveGatt is cleared before disconnect, so onLinkChange ignores the disconnect
            // callback this causes instead of reporting it.
            mActiveGatt = null;
            gatt.disconnect();
            gatt.close();
        }
        // The index reset and resetLink run even with no GATT open, as long as the index matches
        // or is negative.
        if (index == mActiveIndex || index < 0) {
            mActiveIndex = -1;
            device = null;
            resetLink();
        }
    }

    /**
     * Clears everything tied to one link: the version, the FOTA service, pending writes, held FOTA
     * commands, any partial answer and the connect timer. Command timers started by startTimer
     * keep running.
     */
    private static void resetLink() {
        mConnected = false;
        mCommVersion = null;
        FotaBleUtils.fotaService = null;
        mWriteQueue.clear();
        mWriting = false;
        mFotaWaiting.clear();
        mRxCommand = 0;
        timerHandler.removeMessages(CONNECT_TIMER);
    }

    /**
     * GATT callbacks arrive on a Binder thread, and each one is posted to mHandler so the static
     * link state changes on that one thread. FOTA writes are the exception: they wake the FOTA
     * layer directly.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLinkChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServices(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Message 999 carries the gatt to mHandler, which steps the notification chain through
            // enableNextCharacteristic. The write status is not checked, so a failed descriptor
            // write also moves the chain on.
            mHandler.obtainMessage(999, gatt).sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes are told apart by their service: FOTA writes release the FOTA sender, and
            // lock-service writes free the write queue.
            if (characteristic.getService() != null && FotaBleUtils.FOTA_SERVICE.equals(characteristic.getService().getUuid())) {
                // The FOTA layer waits on fotaObject for its last write to be done.
                synchronized (FotaBleUtils.fotaObject) {
                    FotaBleUtils.fotaObject.notifyAll();
                }
            } else if (characteristic.getService() != null && LOCK_SERVICE.equals(characteristic.getService().getUuid())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A write confirmed for a replaced link is ignored. Otherwise the next
                        // packet goes out, and once nothing of the lock service is queued or being
                        // written, the held FOTA commands are sent in arrival order, with the
                        // condition checked again before each one.
                        if (gatt == mActiveGatt) {
                            mWriting = false;
                            writeNext();
                            while (!mWriting && mWriteQueue.isEmpty() && !mFotaWaiting.isEmpty()) {
                                execute(mFotaWaiting.poll());
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            // The value is copied now, because the next notification can give the characteristic a
            // new value before the posted runnable reads it.
            final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications from a replaced link, or without a value, are dropped.
                    if (gatt != mActiveGatt || value == null) return;
                    if (LOCK_RESPONSE_CONTROL.equals(uuid)) {
                        handleControl(value);
                    } else if (LOCK_RESPONSE_PAYLOAD.equals(uuid)) {
                        handlePacket(value);
                    } else if (FotaBleUtils.FOTA_RESPONSE_CONTROL.equals(uuid)) {
                        mFota.handleControlResponse(value);
                    } else if (FotaBleUtils.FOTA_RESPONSE_PAYLOAD.equals(uuid)) {
                        mFota.handlePayloadResponse(value, true);
                    }
                }
            });
        }
    };

    private static void onLinkChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mActiveGatt) {
            return;
        }
        int index = mActiveIndex;
        // A connection reported with a non-success status matches neither branch: nothing is
        // reported and the CONNECT_TIMER message stays pending.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            timerHandler.removeMessages(CONNECT_TIMER);
            mConnected = true;
            ble_interface.onGattConnected(index);
            // Service discovery starts right after the link is up; its result arrives through
            // onServicesDiscovered and onServices.
            if (!gatt.discoverServices()) {
                ble_interface.onDiscoverServiceFailed();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The lock dropped the link: the lock's session ends first, then the link is closed.
            mConnected = false;
            ble_interface.onGattDisconnected(index, true);
            // onGattError receives the raw GATT status of the state change.
            ble_interface.onGattError(status);
        }
    }

    private void onServices(BluetoothGatt gatt, int status) {
        if (gatt != mActiveGatt) {
            return;
        }
        // A failed discovery, or one without LOCK_SERVICE, ends in onDiscoverServiceFailed.
        // Otherwise the two response characteristics get notifications, and a missing one is left
        // out of the chain.
        BluetoothGattService service = gatt.getService(LOCK_SERVICE);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            ble_interface.onDiscoverServiceFailed();
            return;
        }
        startNotifications(gatt, service.getCharacteristic(LOCK_RESPONSE_CONTROL),
                service.getCharacteristic(LOCK_RESPONSE_PAYLOAD), false);
    }

    private static void startNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic control,
                                           BluetoothGattCharacteristic payload, boolean fota) {
        // Starts a new chain from index 0 and replaces any chain still in progress; the first step
        // is triggered by message 999 in the same way as the later ones.
        mNotifyList.clear();
        if (control != null) mNotifyList.add(control);
        if (payload != null) mNotifyList.add(payload);
        mNotifyIndex = 0;
        mNotifyForFota = fota;
        mHandler.obtainMessage(999, gatt).sendToTarget();
    }

    /**
     * Turns on the notification of the next response characteristic (message 999 after each
     * descriptor write); after the last one the service is ready.
     */
    public void enableNextCharacteristic(BluetoothGatt gatt) {
        // Steps for a closed or replaced GATT are ignored.
        if (gatt == null || gatt != mActiveGatt) {
            return;
        }
        if (mNotifyIndex < mNotifyList.size()) {
            BluetoothGattCharacteristic characteristic = mNotifyList.get(mNotifyIndex);
            // Turning notifications on takes two parts: the local flag set here and the descriptor
            // write below, whose completion calls onDescriptorWrite.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }
            // With no descriptor, or a write the stack refuses, no callback will come, so the step
            // posts message 999 itself to keep the chain going.
            mHandler.obtainMessage(999, gatt).sendToTarget();
        } else if (mNotifyIndex == mNotifyList.size()) {
            // Reached when the index has just passed the last characteristic; a larger index does
            // nothing.
            if (mNotifyForFota) {
                ble_interface.onDiscoverFotaServiceDone();
            } else {
                ble_interface.onDiscoverServiceDone();
            }
        }
    }

    public void advance() {
        // Moves the chain to the next characteristic between steps; startNotifications resets the
        // index to 0.
        mNotifyIndex++;
    }

    public void initFota() {
        // Needs an open link whose services have been discovered. The FOTA service found is stored
        // for FotaBleUtils, and its two response characteristics go through the same notification
        // chain, which ends in onDiscoverFotaServiceDone.
        BluetoothGattService service = mActiveGatt == null ? null : mActiveGatt.getService(FotaBleUtils.FOTA_SERVICE);
        if (service == null) {
            ble_interface.onDiscoverFotaServiceFailed();
            return;
        }
        FotaBleUtils.fotaService = service;
        startNotifications(mActiveGatt, service.getCharacteristic(FotaBleUtils.FOTA_RESPONSE_CONTROL),
                service.getCharacteristic(FotaBleUtils.FOTA_RESPONSE_PAYLOAD), true);
    }

    /************************************************************************************************
     * Requests
     ***********************************************************************************************/
    private static final Object[][] LAYOUTS = {
            // command, encrypted, then field names and lengths (VARIABLE: a length byte and the bytes)
            {(byte) 10, false, "PUBLIC_KEY", 65},
            {(byte) 11, false, "APP_ID", 16, "RANDOM_KEY", 32},
            {(byte) 14, false, "BLE_ID", 1, "USER_ROLE", 1},
            {(byte) 43, false},
            {(byte) 70, false},
            {(byte) 72, false},
            {(byte) 40, false},
            {(byte) 41, false},
            {(byte) 42, false},
            {(byte) 12, true, "PREV_ADMIN_CODE", VARIABLE, "ADMIN_CODE", VARIABLE, "APP_ID", 16, "PROVIDER_ID", 1,
                    "MODE", 1, "LOCK_NAME", 16, "USER_ID", 16, "RANDOM_KEY", 32},
            {(byte) 15, true, "ADMIN_CODE", VARIABLE, "APP_ID", 16, "USER_ID", 16, "USER_PIN", VARIABLE,
                    "USER_ROLE", 1, "GET_KEY_EXPIRATION", 1},
            {(byte) 16, true, "APP_ID", 16, "USER_PIN", VARIABLE, "USER_ROLE", 1, "KEY_NAME", 16, "RANDOM_KEY", 32},
            {(byte) 17, true, "USER_ID", 16, "APP_ID", 16, "LEKEY", 32, "MODE", 1, "RANDOM_KEY", 32},
            {(byte) 18, true, "USER_ID", 16, "APP_ID", 16, "LEKEY", 32, "MODE", 1, "RANDOM_KEY", 32},
            {(byte) 26, true, "ADMIN_CODE", VARIABLE, "APP_ID", 16, "RANDOM_KEY", 32},
            {(byte) 28, true, "USER_ID", 16, "ADMIN_CODE", VARIABLE, "USER_ROLE", 1, "APP_ID", 16, "RANDOM_KEY", 32},
            {(byte) 29, true, "USER_ID", 16, "ADMIN_CODE", VARIABLE, "USER_ROLE", 1, "APP_ID", 16, "RANDOM_KEY", 32},
            {(byte) 32, true, "USER_ID", 16, "ADMIN_CODE", VARIABLE, "USER_ROLE", 1, "APP_ID", 16, "RANDOM_KEY", 32},
            {(byte) 30, true},
            {(byte) 36, true, "USER_ID", 16, "LEKEY", 32, "ADMIN_CODE", VARIABLE, "APP_ID", 16},
            {(byte) 38, true, "ADMIN_CODE", VARIABLE, "APP_ID", 16, "RANDOM_KEY", 32},
            {(byte) 47, true, "APP_ID", 16, "PREV_ADMIN_CODE", VARIABLE, "ADMIN_CODE", VARIABLE, "DEVICE_STATUS", 1,
                    "OWNER_UNLOCK_CODE", 4, "LOCK_NAME", 16, "STR_WALL_READER_STATUS", 1, "STR_INTEGRATION_UNIT_STATUS", 1},
            {(byte) 51, true, "APP_ID", 16, "ADMIN_CODE", VARIABLE, "CALIB_LOCK_TYPE", 1, "CALIB_DOOR_DIRECTION", 1},
            {(byte) 52, true, "APP_ID", 16, "ADMIN_CODE", VARIABLE, "MAGNET_PARAM", 1},
            {(byte) 53, true, "APP_ID", 16, "ADMIN_CODE", VARIABLE},
            {(byte) 81, true, "ADMIN_CODE", VARIABLE, "APP_ID", 16, "STR_AUDIT_TRAIL_TYPE", 1,
                    "STR_AUDIT_DATA_LENGTH", 1, "STR_AUDIT_DATA_PARAMS", 1, "RANDOM_KEY", 32},
    };

    /**
     * Finds a command's row in LAYOUTS. Each row holds the command byte, whether the command
     * travels encrypted, then the field names with their lengths. Null means the command has no
     * row: it is one of the FOTA-service commands handled in execute, or an unknown one.
     */
    private static Object[] layoutOf(byte command) {
        for (Object[] layout : LAYOUTS) {
            if ((Byte) layout[0] == command) return layout;
        }
        return null;
    }

    /**
     * Sends one command Bundle: the firmware transfer, IV and device info go through the FOTA
     * service, every other command through the lock's service. A command that can't be built or
     * written is reported through onExecutionError.
     */
    public void execute(Bundle data) {
        // A missing COMMAND key reads as 0, which has no row and no case, so it ends in
        // onExecutionError(0), either at once or after being held.
        byte command = data.getByte("COMMAND");
        // Commands without a row go to the FOTA service. While a lock-service write is in flight
        // or queued they wait in mFotaWaiting, and onCharacteristicWrite replays them once the
        // queue is empty.
        if (layoutOf(command) == null && (mWriting || !mWriteQueue.isEmpty())) {
            // The lock takes encrypted frames only in the order of their numbers, which both
            // services share: a FOTA-service command waits for the lock-service frames before it.
            mFotaWaiting.add(data);
            return;
        }
        // Each case is a FOTA-service command handled by FotaBleUtils; its return value decides
        // whether the error below is reported.
        boolean sent;
        switch (command) {
            case -104:
                sent = mFota.downloadParamsRequest(data);
                break;
            case -94:
                sent = mFota.downloadParamsChangeRequest(data);
                break;
            case 48:
                sent = mFota.otaUpdate(data);
                // The lock's update shares the transfer's ack array, which the chunk statuses fill.
                Lock lock = LockManager.getInstance().getConnectedLock();
                // Skipped when no lock is connected or the lock has no update.
                if (lock != null && lock.getUpdate() != null) {
                    lock.getUpdate().setAckArray(FotaBleUtils.getAckArray());
                }
                break;
            case -56:
                sent = mFota.onResendChunk(data);
                break;
            case -97:
                sent = mFota.onInstallRequest(data);
                break;
            case -93:
                sent = mFota.getIV();
                break;
            case 45:
                sent = mFota.getDeviceInfo(data);
                break;
            case 49:
                sent = mFota.getErrors(data);
                break;
            default:
                sent = sendLockCommand(command, data);
                // 40, 41 and 42 get no response timer; their rows are plain and have no fields.
                // Every other lock command gets a WAIT_FOR_RESPONSE_INTERVAL timer under its own
                // code.
                if (sent && command != 40 && command != 41 && command != 42) {
                    startTimer(command);
                }
        }
        // The reported failures are the ones refused before writing: no row, a missing or too-long
        // field, a security error, or no link. A write the stack rejects later is only logged in
        // writeNext.
        if (!sent) {
            Log.e(TAG, "command not sent: " + BLECommandController.getCommandName(command));
            ble_interface.onExecutionError(command);
        }
    }

    private boolean sendLockCommand(byte command, Bundle data) {
        Object[] layout = layoutOf(command);
        if (layout == null) {
            return false;
        }
        // Row item 1 chooses between a plain frame sent under this command and an encrypted one
        // sent as command 120, whose plaintext starts with this command.
        boolean encrypted = (Boolean) layout[1];
        ByteArrayBuffer plain = new ByteArrayBuffer(64);
        if (encrypted) {
            // ByteArrayBuffer.append(int) adds one byte, the low 8 bits.
            plain.append(command);
        }
        try {
            // The key-exchange commands feed SecUtils before building: 10 puts this side's public
            // key into the Bundle as its PUBLIC_KEY field, and 11 gives SecUtils the RANDOM_KEY
            // that the frame then carries.
            if (command == 10) {
                data.putByteArray("PUBLIC_KEY", SecUtils.getPublicKey());
            } else if (command == 11) {
                SecUtils.setHandshakeRandom(data.getByteArray("RANDOM_KEY"));
            }
            // Fields are appended in row order, and each pair is read as name then length.
            for (int i = 2; i < layout.length; i += 2) {
                String key = (String) layout[i];
                int length = (Integer) layout[i + 1];
                // A one-byte field must be present, because getByte would return 0 for a missing
                // key; one missing field fails the whole command.
                if (length == 1) {
                    if (!data.containsKey(key)) return false;
                    plain.append(data.getByte(key));
                    continue;
                }
                byte[] value = data.getByteArray(key);
                if (value == null) return false;
                // A length-prefixed field longer than 255 bytes is refused, because its length
                // must fit in one byte; an empty array is sent as a single zero byte.
                if (length == VARIABLE) {
                    if (value.length > 255) return false;
                    plain.append(value.length);
                    plain.append(value, 0, value.length);
                } else {
                    // Fixed fields are cut or zero-padded to their length: a 10-byte LOCK_NAME is
                    // sent as its 10 bytes followed by 6 zeros.
                    plain.append(Arrays.copyOf(value, length), 0, length);
                }
            }
            // For command 26 with a 4-byte ADMIN_CODE the plaintext is 1 + 1 + 4 + 16 + 32 = 54
            // bytes before encryption; the plain command 14 gives 2 bytes, which fit in the
            // control write.
            byte[] payload = plain.toByteArray();
            if (encrypted) {
                // encrypt2 and the key-exchange calls above can throw GeneralSecurityException,
                // which is logged and treated as not sent.
                payload = SecUtils.encrypt2(null, payload, null);
                return sendFrame((byte) 120, payload);
            }
            return sendFrame(command, payload);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "can't secure " + BLECommandController.getCommandName(command) + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Adds the bytes as unsigned values, then folds the sum: the high byte of its low 16 bits,
     * plus its low byte, plus 0xA0, cut to a byte. Bytes 01 02 03 sum to 6 and give 0xA6; a sum of
     * 0x1FF gives 0x01 + 0xFF + 0xA0 = 0x1A0, which becomes 0xA0. The data.length bound makes an
     * overlong length read only the bytes that exist.
     */
    private static byte checksum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length && i < data.length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) (((sum >> 8) & 0xFF) + (sum & 0xFF) + 0xA0);
    }

    /**
     * Splits one frame into the control write and, for a long payload, the payload packets.
     */
    private static byte[][] buildFrame(byte command, byte[] payload) {
        // Payloads of up to 14 bytes travel inside the control write; longer ones leave the
        // control write at 6 bytes and move into packets.
        boolean local = payload.length <= MAX_LOCAL_PAYLOAD;
        byte[] control = new byte[HEADER_LENGTH + (local ? payload.length : 0)];
        control[0] = command;
        control[1] = local ? LOCAL_PAYLOAD : PRIMARY_PAYLOAD;
        // The length is little-endian, low byte first, so 300 is sent as 0x2C, 0x01.
        control[2] = (byte) payload.length;
        control[3] = (byte) (payload.length >> 8);
        control[4] = checksum(payload, 0, payload.length);
        // The header checksum covers bytes 0 to 4, which include the payload checksum, so it has
        // to be computed after it.
        control[5] = checksum(control, 0, 5);
        if (local) {
            System.arraycopy(payload, 0, control, HEADER_LENGTH, payload.length);
            return new byte[][]{control};
        }
        // Rounds up: a 40-byte payload makes 3 packets of 18, 18 and 4 bytes.
        int packets = (payload.length + MAX_PACKET_DATA - 1) / MAX_PACKET_DATA;
        byte[][] frame = new byte[packets + 1][];
        frame[0] = control;
        for (int p = 0; p < packets; p++) {
            int length = Math.min(MAX_PACKET_DATA, payload.length - p * MAX_PACKET_DATA);
            // Counters run 1, 2 and so on, and the last one is ORed with 0xFE: a 3-packet frame
            // sends 1, 2, 0xFF; a 2-packet frame sends 1, 0xFE; a single packet sends 0xFF.
            byte counter = (byte) (p + 1);
            if (p == packets - 1) counter = (byte) (counter | 0xFE);
            byte[] packet = new byte[2 + length];
            packet[0] = counter;
            packet[1] = (byte) length;
            System.arraycopy(payload, p * MAX_PACKET_DATA, packet, 2, length);
            frame[p + 1] = packet;
        }
        return frame;
    }

    private static synchronized boolean sendFrame(byte command, byte[] payload) {
        // Needs a connected link with LOCK_SERVICE discovered; a false return makes execute report
        // the command. Synchronized on the class, like writeNext, so queueing and writing don't
        // interleave.
        if (!IsConnected()) {
            return false;
        }
        BluetoothGattService service = mActiveGatt.getService(LOCK_SERVICE);
        if (service == null) {
            return false;
        }
        // The frame is queued behind any earlier ones; writeNext starts it only when nothing else
        // is being written.
        mWriteQueue.add(buildFrame(command, payload));
        writeNext();
        return true;
    }

    /**
     * Writes one packet at a time; the next goes when the lock confirmed the write.
     */
    private static synchronized void writeNext() {
        // Returns without writing while a write awaits its confirmation, when the queue is empty,
        // or when the link is gone.
        if (mWriting || mWriteQueue.isEmpty() || mActiveGatt == null) {
            return;
        }
        BluetoothGattService service = mActiveGatt.getService(LOCK_SERVICE);
        byte[][] frame = mWriteQueue.peek();
        // Skips the rows already written; a frame with no rows left is dropped and the next frame
        // is tried.
        int next = 0;
        while (next < frame.length && frame[next] == null) next++;
        if (next == frame.length) {
            mWriteQueue.poll();
            writeNext();
            return;
        }
        // Row 0 goes to the control characteristic and every later row to the payload
        // characteristic.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(next == 0 ? LOCK_REQUEST_CONTROL : LOCK_REQUEST_PAYLOAD);
        // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite marks the
        // moment the lock took the packet.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(frame[next]);
        // The row is nulled before the write so the next call picks up the following row.
        frame[next] = null;
        mWriting = true;
        // A write the stack refuses drops the rest of its frame; later frames stay queued until
        // the next sendFrame calls writeNext.
        if (!mActiveGatt.writeCharacteristic(characteristic)) {
            mWriting = false;
            mWriteQueue.poll();
            Log.e(TAG, "write failed");
        }
    }

    /**
     * Acknowledges an answer the lock keeps pending until the app confirmed it.
     */
    public void sendAck(byte command) {
        // Sends the command with no fields, so it works only for commands whose LAYOUTS row has
        // none, such as 40, 41 and 42; a command with fields fails on the first missing one.
        Bundle data = new Bundle();
        data.putByte("COMMAND", command);
        execute(data);
    }

    private static void startTimer(int command) {
        // Restarting removes any pending timer for the same command, so only the latest send is
        // timed.
        timerHandler.removeMessages(command);
        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(command), WAIT_FOR_RESPONSE_INTERVAL);
    }

    public void stopTimer(int command) {
        timerHandler.removeMessages(command);
    }

    /************************************************************************************************
     * Answers
     ***********************************************************************************************/
    private void handleControl(byte[] data) {
        // A header shorter than 6 bytes or with a bad checksum is only logged; no timer is
        // stopped, so the request's timer still fires.
        if (data.length < HEADER_LENGTH || checksum(data, 0, 5) != data[5]) {
            Log.e(TAG, "control checksum error");
            return;
        }
        // data[0] is signed, so a command byte of 0x80 or above arrives as a negative code and
        // matches no case in handleAnswer.
        int command = data[0];
        int length = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
        // Any location byte other than LOCAL_PAYLOAD starts a packet transfer.
        if (data[1] == LOCAL_PAYLOAD) {
            // Extra bytes after the payload are ignored; too few drop the answer.
            if (data.length < HEADER_LENGTH + length) {
                Log.e(TAG, "payload length error");
                return;
            }
            byte[] payload = Arrays.copyOfRange(data, HEADER_LENGTH, HEADER_LENGTH + length);
            if (checksum(payload, 0, length) != data[4]) {
                Log.e(TAG, "payload checksum error");
                return;
            }
            handleAnswer(command, payload);
        } else {
            // A new header replaces any transfer still in progress and discards its packets.
            mRxCommand = command;
            mRxLength = length;
            mRxChecksum = data[4];
            mRxCounter = 0;
            mRxBuffer.clear();
        }
    }

    private void handlePacket(byte[] data) {
        // Packets that arrive with no transfer open, for example after a bad packet, are ignored
        // until the next header.
        if (mRxCommand == 0 || data.length < 2) {
            return;
        }
        mRxCounter++;
        // The counter is incremented first, so the first packet must carry 1; the last is
        // recognised as the expected counter ORed with 0xFE, as buildFrame writes it.
        boolean last = data[0] == (byte) (mRxCounter | 0xFE);
        int length = data[1] & 0xFF;
        // A packet out of order, or one claiming more data than it carries, abandons the whole
        // answer.
        if ((data[0] != mRxCounter && !last) || 2 + length > data.length) {
            Log.e(TAG, "payload packet error");
            mRxCommand = 0;
            return;
        }
        mRxBuffer.append(data, 2, length);
        if (last) {
            int command = mRxCommand;
            mRxCommand = 0;
            byte[] payload = mRxBuffer.toByteArray();
            // Both the total length from the header and the checksum must match; otherwise the
            // answer is dropped, and the transfer is already closed.
            if (payload.length != mRxLength || checksum(payload, 0, payload.length) != mRxChecksum) {
                Log.e(TAG, "payload checksum error");
                return;
            }
            handleAnswer(command, payload);
        }
    }

    private void handleAnswer(int command, byte[] payload) {
        // Encrypted answers arrive as command 120; after decryption the first byte is the answer's
        // code and its fields follow.
        if (command == 120) {
            try {
                payload = SecUtils.decrypt2(null, payload, null);
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "can't decrypt the answer: " + e.getMessage());
                return;
            }
        }
        // An empty payload has no code to dispatch.
        if (payload.length == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        // For most commands the answer code differs from the request code, so the timer stopped is
        // the request's: 44 stops 43, 19 stops 16, and 21 stops 30.
        int code = command == 120 ? payload[0] : command;
        try {
            switch (code) {
                case 10:
                    stopTimer(10);
                    // Bytes 1 to 65 are the lock's 65-byte public key, the same size as the one
                    // sent with command 10.
                    SecUtils.onLockPublicKey(Arrays.copyOfRange(payload, 1, 66));
                    ble_interface.onSendPublicKeyResponse(bundle);
                    break;
                case 11:
                case 14:
                    stopTimer(code);
                    // Answers 11 and 14 hold the code, 32 random bytes, a 16-byte IV, and the
                    // 5-byte status at 49. copyOfRange pads with zeros instead of failing when the
                    // payload ends early, as long as the start lies inside it.
                    byte[] random = Arrays.copyOfRange(payload, 1, 33);
                    byte[] iv = Arrays.copyOfRange(payload, 33, 49);
                    readStatus(payload, 49, bundle);
                    // 11 completes the handshake with the lock's random; 14 passes the connected
                    // lock's trimmed name and the random to SecUtils.onKdf.
                    boolean keyed = code == 11 ? SecUtils.onHandshake(random)
                            : SecUtils.onKdf(LockManager.getInstance().getConnectedLock().getNameTrim(), random);
                    // A false result reports an execution error and skips both the IV and the
                    // ready callbacks.
                    if (!keyed) {
                        ble_interface.onExecutionError((byte) code);
                        break;
                    }
                    // The IV from the answer is stored only after the keys are set;
                    // onBleReady2Comm follows on both paths.
                    SecUtils.setNextIv2(iv);
                    if (code == 11) ble_interface.onHandshakeResponse(bundle);
                    else ble_interface.onKdfResponse(bundle);
                    ble_interface.onBleReady2Comm(bundle);
                    break;
                case 44:
                    stopTimer(43);
                    // Answers 44, 71 and 73 carry a length byte and then text at offset 1.
                    byte[] version = readVariable(payload, 1);
                    mCommVersion = new String(version);
                    bundle.putByteArray("COMM_VERSION", version);
                    ble_interface.onGetCommVersionResponse(bundle);
                    break;
                case 71:
                    stopTimer(70);
                    bundle.putByteArray("STR_SUPPORTED_COMMUNICATION_VERSION", readVariable(payload, 1));
                    ble_interface.onGetSupportedVersion(bundle);
                    break;
                case 73:
                    stopTimer(72);
                    byte[] sn = readVariable(payload, 1);
                    bundle.putByteArray("STR_LOCK_SN", sn);
                    // The firmware mode byte follows the serial number, after the code, the length
                    // byte and the sn bytes, so it sits at 2 + sn.length.
                    bundle.putByte("STR_FIRMWARE_MODE", payload[2 + sn.length]);
                    ble_interface.onGetLockSnResponse(bundle);
                    break;
                case 12:
                    stopTimer(12);
                    bundle.putByte("BLE_ID", payload[1]);
                    // Code, BLE id, a 32-byte key, then the status at 34.
                    bundle.putByteArray("LEKEY", Arrays.copyOfRange(payload, 2, 34));
                    readStatus(payload, 34, bundle);
                    ble_interface.onSetOwnerResponse(bundle);
                    // After answers 12, 39 and 19, mHandler is sent the empty message 40, 42 or
                    // 41, the codes of the field-less commands.
                    mHandler.sendEmptyMessage(40);
                    break;
                case 39:
                    stopTimer(38);
                    bundle.putByte("BLE_ID", payload[1]);
                    bundle.putByteArray("LEKEY", Arrays.copyOfRange(payload, 2, 34));
                    bundle.putByteArray("USER_ID", Arrays.copyOfRange(payload, 34, 50));
                    readStatus(payload, 50, bundle);
                    ble_interface.onRecoverOwnerResponse(bundle);
                    mHandler.sendEmptyMessage(42);
                    break;
                case 19:
                    stopTimer(16);
                    bundle.putByte("BLE_ID", payload[1]);
                    bundle.putByteArray("LEKEY", Arrays.copyOfRange(payload, 2, 34));
                    bundle.putByteArray("USER_ID", Arrays.copyOfRange(payload, 34, 50));
                    bundle.putByte("USER_ROLE", payload[50]);
                    readStatus(payload, 51, bundle);
                    ble_interface.onGetNewKeyResponse(bundle);
                    mHandler.sendEmptyMessage(41);
                    break;
                case 27:
                    stopTimer(26);
                    // A count byte, then one 18-byte record per key: 16 bytes of user, role,
                    // state. A record cut short throws at its role byte and ends in the
                    // short-answer log with nothing reported.
                    int count = payload[1] & 0xFF;
                    ArrayList<LockKeyData> keys = new ArrayList<>();
                    for (int k = 0; k < count; k++) {
                        int at = 2 + k * 18;
                        keys.add(new LockKeyData(Arrays.copyOfRange(payload, at, at + 16), payload[at + 16], payload[at + 17]));
                    }
                    ble_interface.onGetKeysResponse(keys);
                    break;
                case 21:
                    stopTimer(30);
                    // Status at bytes 1 to 5, then wall reader, integration unit, door direction
                    // and lock type at bytes 6 to 9.
                    readStatus(payload, 1, bundle);
                    bundle.putByte("STR_WALL_READER_STATUS", payload[6]);
                    bundle.putByte("STR_INTEGRATION_UNIT_STATUS", payload[7]);
                    bundle.putByte("STR_DOOR_DIRECTION", payload[8]);
                    bundle.putByte("STR_LOCK_TYPE", payload[9]);
                    ble_interface.onGetDeviceConfigResponse(bundle);
                    break;
                case 101:
                    // 101 confirms a request: byte 1 names the request, and that request's timer
                    // is stopped.
                    bundle.putByte("COMMAND", payload[1]);
                    stopTimer(payload[1]);
                    ble_interface.onRequestSuccess(bundle);
                    break;
                case 102:
                    // For 102, the COMMAND stored and the timer stopped come from payload[0], and
                    // the error code is bytes 2 and 3.
                    bundle.putByte("COMMAND", payload[0]);
                    bundle.putByteArray("ERROR_CODE", Arrays.copyOfRange(payload, 2, 4));
                    stopTimer(payload[0]);
                    ble_interface.onRequestError(bundle);
                    break;
                default:
                    Log.w(TAG, "unknown answer " + code);
            }
        } catch (GeneralSecurityException e) {
            // A key-exchange failure becomes an execution error reported under the answer's code.
            Log.e(TAG, "key exchange failed: " + e.getMessage());
            ble_interface.onExecutionError((byte) code);
        } catch (IndexOutOfBoundsException e) {
            // An answer too short for its fields ends here with no callback; a timer stopped
            // before the failing read stays stopped.
            Log.e(TAG, "short answer " + code);
        }
    }

    /**
     * A length byte at offset, then that many bytes; copyOfRange pads with zeros if the payload
     * ends early.
     */
    private static byte[] readVariable(byte[] payload, int offset) {
        int length = payload[offset] & 0xFF;
        return Arrays.copyOfRange(payload, offset + 1, offset + 1 + length);
    }

    /**
     * The lock's 5-byte status: status bits, battery percentage, provider, volume and whether the
     * owner's unlock code is required.
     */
    private static void readStatus(byte[] payload, int offset, Bundle bundle) {
        // A shorter payload leaves the Bundle without status keys instead of failing.
        if (payload.length < offset + 5) {
            return;
        }
        byte status = payload[offset];
        bundle.putByte("DEVICE_STATUS", status);
        // Bits 0 to 4 are flags; bits 5 and 6 hold the battery state that getBatteryState reads.
        bundle.putBoolean("LOCK_IS_LOCKED", (status & 0x01) != 0);
        bundle.putBoolean("DEVICE_AUTO_LOCK", (status & 0x02) != 0);
        bundle.putBoolean("DEVICE_MUTE", (status & 0x04) != 0);
        bundle.putBoolean("DOOR_IS_CLOSED", (status & 0x08) != 0);
        bundle.putBoolean("LOCK_IS_CHARGING", (status & 0x10) != 0);
        bundle.putByte("BATTERY_PERCENTAGE", payload[offset + 1]);
        bundle.putByte("PROVIDER_ID", payload[offset + 2]);
        // The volume is stored as an int, sign-extended from the byte.
        bundle.putInt("STR_DEVICE_CONFIG_LOCK_VOLUME", payload[offset + 3]);
        bundle.putByte("OWNER_UNLOCK_CODE_REQUIRED", payload[offset + 4]);
    }
}

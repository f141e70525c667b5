/*
 * Implements a request/response firmware-update protocol over Bluetooth LE GATT. Each request is
 * packed from Bundle fields into bytes, optionally encrypted through SecUtils, given a 6-byte
 * control header with checksums, and written to the request-control characteristic; bodies too
 * large for the header follow as numbered packets on the request-payload characteristic. Incoming
 * control and payload messages are checked, reassembled when they arrive as primary payloads,
 * parsed into Bundles and passed to BleInterface callbacks, and each dispatch cancels the response
 * timer that the matching request started on the TimerHandler. otaUpdate sends an image chunk by
 * chunk and records per-chunk acknowledgements in the static ackArray, which a posted Runnable
 * later rechecks before sending the download-complete request. fotaService and BleUtils' active
 * GATT must be set before any request is sent.
 */
package com.melvelia.multilocksdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.interfaces.BleInterface;
import com.melvelia.multilocksdk.managers.LockManager;
import com.melvelia.multilocksdk.objects.Lock;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Handles the FOTA update protocol over BLE.
 */
public class FotaBleUtils {
    /**
     * Control header layout: byte 0 command, byte 1 payload location, bytes 2-3 payload length
     * (low byte first), byte 4 payload checksum, byte 5 header checksum, and a local payload from
     * byte 6 onward.
     */
    private final int CMD_LEN = 1;
    private final int CTRL_PAYLOAD_TYPE_LOCATION = 1;
    private final int PAYLOAD_LOCATION_LEN = 1;
    private final int CTRL_PAYLOAD_LENGTH_LOCATION = 2;
    private final int DATA_LENGHT_LEN = 2;
    private final int CTRL_PAYLOAD_CHKSUM_LOCATION = 4;
    private final int CHKSUM_LEN = 1;
    private final int CTRL_HEADER_CHKSUM_LOCATION = 5;
    private final int CTRL_PAYLOAD_LOCATION = 6;
    private final int COUNTER_LEN = 1;
    private final int PAYLOAD_LENGTH_LEN = 1;
    private final int CTRL_CMD_LOCATION = 0;

    /**
     * Payload packet layout: byte 0 counter, byte 1 number of data bytes in this packet, data from
     * byte 2.
     */
    private final int PAYLOAD_COUNTER_LOCATION = 0;
    private final int PAYLOAD_LENGTH_LOCATION = PAYLOAD_COUNTER_LOCATION + COUNTER_LEN;
    private final int PAYLOAD_DATA_LOCATION = PAYLOAD_LENGTH_LOCATION + PAYLOAD_LENGTH_LEN;

    /**
     * Milliseconds between the ack-array checks that mCheckAckArray runs after otaUpdate has
     * queued its chunks.
     */
    private final int checkAckArrayInterval = 1500;
    private static final String TAG = "MTLT_FOTA_BLE";
    /**
     * Payload location values: 0 means the body sits inside the control message after the header;
     * 1 means it follows as packets on the payload characteristic.
     */
    private static final byte LOCAL_PAYLOAD = 0;
    private static final byte PRIMARY_PAYLOAD = 1;
    /**
     * Data bytes per payload packet; with the counter and length prefix, each packet fills 20
     * bytes. The local limit equals 20 minus the 6-byte control header.
     */
    private static final int MAX_PAYLOAD_BUFFER = 18;
    private static final int MAX_LOCAL_PAYLOAD_BUFFER = 14;
    public static final boolean FOTA_UPDATE_DEBUG = false;
    /**
     * When true, handlePayloadContent decrypts command-120 payloads before parsing them.
     */
    public static final boolean FOTA_SECURITY_DEBUG = true;
    public static final String FILE_NAME = "FOTA_BLE_Any_to_1.1b168c1.28r6.bin";

    /**
     * Reassembly state for a primary payload. handleControlResponse resets it when a header
     * announces location 1; handlePayloadResponse then appends packet by packet. fotaCommand holds
     * the announced command, and fotaCounter counts the packets received.
     */
    private static ByteArrayBuffer primaryPayloadAccumulation = new ByteArrayBuffer(256);
    private static int fotaCommand = 0;
    private static byte fotaCounter = 0;
    /**
     * One status per image chunk: -1 until the lock reports, 0 once accepted. The array is static
     * and settable so otaUpdate can start past the chunks already marked 0. startChunk is the
     * first unacknowledged index and is added to the relative chunk numbers the lock reports back.
     */
    private static int[] ackArray = null;
    private static int startChunk = 0;
    /**
     * Expected payload checksum from the announcing header, and the bytes appended so far.
     * useFOTASecurity is the encryption flag for the chunk, complete, install and device-info
     * requests.
     */
    private int fotaExpectedChksum = 0;
    private int fotaAccumulatedLength = 0;
    private boolean useFOTASecurity = true;


    private ByteArrayBuffer controlBuffer;
    private ByteArrayBuffer payloadBuffer;
    private BleInterface ble_interface;
    private LockManager.TimerHandler timerHandler;

    /**
     * sendControl and sendPayload write to the two request characteristics looked up on
     * fotaService.
     */
    public static final UUID FOTA_SERVICE            = UUID.fromString("c5e00500-d396-11e3-bb18-0002a5d5c51b");
    public static final UUID FOTA_REQUEST_CONTROL	 = UUID.fromString("c5e00501-d396-11e3-bb18-0002a5d5c51b");
    public static final UUID FOTA_REQUEST_PAYLOAD    = UUID.fromString("c5e00502-d396-11e3-bb18-0002a5d5c51b");
    public static final UUID FOTA_RESPONSE_CONTROL	 = UUID.fromString("c5e00503-d396-11e3-bb18-0002a5d5c51b");
    public static final UUID FOTA_RESPONSE_PAYLOAD   = UUID.fromString("c5e00504-d396-11e3-bb18-0002a5d5c51b");

    /**
     * Must be assigned before sending. sendControl returns false while it is null, but sendPayload
     * dereferences it directly. fotaObject is only a monitor for the timed waits between writes.
     */
    public static BluetoothGattService fotaService = null;
    public static Object fotaObject = new Object();

    public static int[] getAckArray() {
        return ackArray;
    }

    public static void setAckArray(int[] storedAckArray) {
        ackArray = storedAckArray;
    }

    /**
     * Counts the leading acknowledged chunks only and stops at the first non-zero entry. For
     * example, {0,0,-1,0} with chunkSize 512 gives 1024; the later 0 is not counted. Returns 0
     * when no array is set.
     */
    public static int OTABytesSent(int chunkSize) {
        int bytesSent = 0;
        if (ackArray != null) {
            for (int status : ackArray) {
                if (status == 0) {
                    bytesSent += chunkSize;
                } else {
                    break;
                }
            }
        }
        return bytesSent;
    }

    /**
     * Folds bytes as res*2+b. getBundleFromBuffer passes a single length byte, where the result is
     * that byte's signed value; for example, {7} gives 7.
     */
    private int fromByteArray(byte[] bytes) {
        int res = 0;
        for (byte b : bytes) {
            res = res*2 + b;
        }
        return res;
    }

    /**
     * handler runs mCheckAckArray. timerHandler receives delayed messages keyed by command code
     * that serve as response timeouts.
     */
    public FotaBleUtils(BleInterface ble_int, Handler handler, LockManager.TimerHandler timerHandler) {
        controlBuffer = new ByteArrayBuffer(20);
        payloadBuffer = new ByteArrayBuffer(20);
        ble_interface = ble_int;
        this.timerHandler = timerHandler;
        mHandler = handler;
    }

    /**
     * Builds the control message in controlBuffer and also sets BleUtils.mActiveIndex. With a
     * negative index or no active GATT it leaves controlBuffer as it was, and sendCommand sends
     * whatever that buffer holds.
     */
    public void setControlProfile(int index, byte cmd, byte pl_location, short len, byte payload_chksum, byte[] data) {
        if ( index >= 0) {
            BleUtils.mActiveIndex = index;
            if (BleUtils.mActiveGatt != null) {
                byte[] field = {cmd};

                controlBuffer.clear();
                controlBuffer.append(field, 0, CMD_LEN);

                field[0] = pl_location;
                controlBuffer.append(field, 0, PAYLOAD_LOCATION_LEN);

                byte[] lengthBytes = new byte[2];
                // The length goes low byte first: len 300 (0x012C) is written as 0x2C, 0x01.
                lengthBytes[0] = ((byte) (len & 0xFF));
                lengthBytes[1] = ((byte) ((len >> 8) & 0xFF));

                controlBuffer.append(lengthBytes, 0, DATA_LENGHT_LEN);

                field[0] = payload_chksum;
                controlBuffer.append(field, 0, CHKSUM_LEN);

                // The header checksum covers bytes 0-4 just appended (command through payload
                // checksum), so it must be computed after them and before any local payload.
                field[0] = calculateChecksum(0, CTRL_HEADER_CHKSUM_LOCATION, controlBuffer.buffer());
                controlBuffer.append(field, 0, CHKSUM_LEN);

                // A local payload follows the header at offset 6; sendCommand passes null here
                // when the body goes out as packets.
                if (data != null) {
                    controlBuffer.append(data, 0, data.length);
                }
            }
        }
    }

    /**
     * Splits data into packets of at most 18 bytes, writing each to the request-payload
     * characteristic. Counters start at 1, and the last packet's counter is OR'ed with 0xFE. A
     * 40-byte body gives counter 1 with 18 bytes, counter 2 with 18, then counter 3|0xFE = 0xFF
     * with 4. A body of 18 bytes or fewer is one packet with counter 0xFF. Returns false at the
     * first failed setValue or write.
     */
    public boolean sendPayload(byte[] data) {
        if (BleUtils.mActiveGatt != null) {
            byte count = 0;
            byte nextCount;
            int left_length = data.length;
            byte[] field;

            BluetoothGattCharacteristic characteristic = fotaService.getCharacteristic(FOTA_REQUEST_PAYLOAD);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            count = 1;
            int accumulatedOffset = 0;
            field = new byte[1];
            while (left_length > 0) {
                payloadBuffer.clear();

                // the counter of the last packet is marked with the 0xFE bits
                if (left_length > MAX_PAYLOAD_BUFFER) {
                    nextCount = (byte) (count + 1);
                } else {
                    nextCount = count;
                    count = ((byte)((count | 0xFE) & 0xFF));
                }
                field[0] = count;
                payloadBuffer.append(field, 0, COUNTER_LEN);

                byte len = 0;
                if (left_length < MAX_PAYLOAD_BUFFER) {
                    len = (byte)left_length;
                } else {
                    len = MAX_PAYLOAD_BUFFER;
                }
                field[0] = len;
                payloadBuffer.append(field, 0, PAYLOAD_LENGTH_LEN);
                payloadBuffer.append(data, accumulatedOffset, len);
                accumulatedOffset+=len;

                // Before each write it waits up to 200 ms on fotaObject (less if another thread
                // notifies it) and 5 ms more, spacing out the writes. Exceptions are only printed,
                // and the write still goes ahead.
                try {
                    synchronized (fotaObject) {
                        fotaObject.wait(200);
                    }
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch(IllegalMonitorStateException e) {
                    e.printStackTrace();
                }

                boolean success = characteristic.setValue(payloadBuffer.buffer());
                if (success ) {
                    if (BleUtils.mActiveGatt != null) {
                        if (!BleUtils.mActiveGatt.writeCharacteristic(characteristic)) {
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                } else {
                    return false;
                }
                // Subtracting a full 18 even on the short last packet drives left_length to zero
                // or below, which ends the loop.
                left_length-=MAX_PAYLOAD_BUFFER;
                count = nextCount;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The body's size picks the route. Up to 14 bytes (20 minus the 6-byte header) travel inside
     * the control message with location 0. Longer bodies get a header with location 1 and no data,
     * then go out through sendPayload. The payload checksum covers the whole body either way. For
     * example, a 50-byte body becomes one header write and three packets.
     */
    private boolean sendCommand(byte command, ByteArrayBuffer data, int connectionIndex) {
        byte chksum = calculateChecksum(0, data.length(), data.toByteArray());
        if (data.length() <= (20 - CTRL_PAYLOAD_LOCATION)) {
            setControlProfile(connectionIndex, command, LOCAL_PAYLOAD, (short) data.length(), chksum, data.buffer());
        } else {
            setControlProfile(connectionIndex, command, PRIMARY_PAYLOAD, (short) data.length(), chksum, null);
        }

        boolean success = sendControl(controlBuffer.buffer());
        if (success) {
            if (data.length() > (20 - CTRL_PAYLOAD_LOCATION)) {
                success = sendPayload(data.buffer());
            }
        } else {
            return false;
        }

        return success;
    }


    /**
     * Checks byte 5 against the checksum of bytes 0-4. A local payload is then parsed and
     * dispatched at once. For location 1, the command and expected checksum are recorded and the
     * accumulator is reset, so that handlePayloadResponse collects the packets that follow.
     * Returns false on checksum mismatch or failed dispatch; other location values are accepted
     * without action.
     */
    public boolean handleControlResponse(byte[] data) {
        int cmd = 0;
        int payload_location = 0;
        int expectedLength = 0;
        int expectedChksum = 0;
        int control_chksum = 0;

        control_chksum = getControlChksumFromResponse(data);

        if (!verifyChecksum(CTRL_HEADER_CHKSUM_LOCATION, data, control_chksum)) {
            Log.e(TAG, "Checksum error");
            return false;
        }

        cmd = getCommandFromResponse(data);
        payload_location = getPayloadLocationFromResponse(data);
        expectedLength = getPayloadLengthFromResponse(data);
        expectedChksum = getPayloadChksumFromResponse(data);

        if (payload_location == LOCAL_PAYLOAD) {
            byte[] payload = null;
            // A zero length passes a null payload to handlePayloadContent.
            if (expectedLength > 0) {
                payload = getPayloadFromResponse(data, expectedLength);
            }
            boolean bRC = handlePayloadContent(payload, cmd);
            if (!bRC) return false;
        } else if (payload_location == PRIMARY_PAYLOAD) {
            fotaCommand = cmd;
            fotaExpectedChksum = expectedChksum;
            fotaAccumulatedLength = 0;
            fotaCounter = 0;
            primaryPayloadAccumulation.clear();
        }

        return true;
    }

    /**
     * Appends one payload packet to the primary accumulator. The accumulator and command both come
     * from the isPrimaryData branch below.
     */
    public boolean handlePayloadResponse(byte[] data, boolean isPrimaryData) {
        boolean success = false;
        ByteArrayBuffer buffer = null;
        boolean isLast = false;
        int cmd = 0;
        int count = getCounterFrompayload(data);

        if (isPrimaryData) {
            // The counter is incremented before the comparison, so the first packet must carry 1,
            // matching sendPayload. A final packet matches counter|0xFE instead; for example, the
            // third packet is last when it carries 0xFF. A non-final packet with the wrong counter
            // is dropped before anything is appended.
            fotaCounter++;
            isLast = isLastBuffer(data, fotaCounter);

            if (fotaCounter != count && !isLast) return false;

            BluetoothGattCharacteristic characteristic = fotaService.getCharacteristic(FOTA_RESPONSE_PAYLOAD);
            buffer = primaryPayloadAccumulation;
            cmd = fotaCommand;
        }

        int length = getPayloadLengthFromPayloadResponse(data);
        // The declared length at byte 1 must fit inside the received array, so a packet claiming
        // more bytes than it holds is rejected.
        if (length < 0 || PAYLOAD_DATA_LOCATION + length > data.length) {
            Log.e(TAG, "payload length error");
            return false;
        }
        buffer.append(data, PAYLOAD_DATA_LOCATION, length);
        fotaAccumulatedLength += length;

        // On the last packet, the checksum over all accumulated bytes must equal the one from the
        // announcing header. A copy trimmed to the accumulated length is then dispatched.
        if (isLast) {
            success = verifyChecksum(fotaAccumulatedLength, buffer.buffer(), fotaExpectedChksum);
            if (!success) {
                Log.e(TAG, "checksum error");
                return false;
            }

            ByteArrayBuffer payload = new ByteArrayBuffer(fotaAccumulatedLength);
            payload.append(buffer.buffer(), 0, fotaAccumulatedLength);
            handlePayloadContent(payload.buffer(), cmd);
        }
        return true;
    }

    /**
     * Dispatches one parsed response by control command. Each case builds a bundle, calls the
     * matching BleInterface callback when the bundle is non-null, and sets expCommand to the
     * request code whose timer to cancel. Unlisted commands leave expCommand at 0, and
     * stopTimer(0) still runs. Returns false only when decryption yields null.
     */
    private boolean handlePayloadContent(byte[] payload, int cmd) {
        Bundle bundle = null;
        int expCommand = 0;

        switch (cmd) {
            case -92:
                bundle = getOnGetIvResponseBundle(payload);
                if ( bundle != null) {
                    ble_interface.onGetIvResponse(bundle);
                }
                // expCommand must equal the code the request passed to startTimer. For example,
                // getIV starts timer -93, and its -92 response cancels it here.
                expCommand = -93;
                break;
            case 25:
                bundle = getOnOpStatusBundle(payload);
                if ( bundle != null) {
                    ble_interface.onStatusResponse(bundle);
                }
                break;
            case 44:
                bundle = getOnGetCommVersionResponseBundle(payload);
                if ( bundle != null) {
                    ble_interface.onGetCommVersionResponse(bundle);
                }
                expCommand = 43;
                break;
            case 120:
                // No break here: after decryption, control falls into case 121, where the first
                // decrypted byte selects the response type.
                if ( FOTA_SECURITY_DEBUG) payload = getDecryptedData(payload);
                if ( payload == null) return false;
            case 121:
                int internalCmd = payload[0];
                switch (internalCmd) {
                    case -103:
                        bundle = getOnDownloadParamsResponseBundle(payload);
                        if ( bundle != null) {
                            ble_interface.onDownloadParamsResponse(bundle);
                        }
                        expCommand = -104;
                        break;
                    case -100:
                        bundle = getOnDownloadChunkStatusBundle(payload);
                        if ( bundle != null) {
                            ble_interface.onDownloadChunkStatus(bundle);
                        }
                        // Cancels timer -100, which downloadChunk16 starts for each chunk.
                        expCommand = -100;
                        break;
                    case -98:
                        bundle = getOnDownloadCompleteResponseBundle(payload);
                        if ( bundle != null) {
                            ble_interface.onDownloadCompleteResponse(bundle);
                        }
                        expCommand = -99;
                        break;
                    case -96:
                        bundle = getOnInstallStatusBundle(payload);
                        if ( bundle != null) {
                            ble_interface.onInstallStatus(bundle);
                        }
                        expCommand = -97;
                        break;
                    case 46:
                        bundle = getOnGetDeviceInfoResponseBundle(payload);
                        if ( bundle != null) {
                            ble_interface.onGetDeviceInfoResponse(bundle);
                        }
                        expCommand = 45;
                        break;
                    case 50:
                        bundle = getOnGetErrorsResponseBundle(payload);
                        if ( bundle != null) {
                            ble_interface.onGetErrorsResponse(bundle);
                        }
                        expCommand = 49;
                        break;
                    case 101:
                        // The timer to cancel comes from the COMMAND byte the lock echoes at
                        // payload offset 1.
                        bundle = getOnExplicitSuccessBundle(payload);
                        ble_interface.onRequestSuccess(bundle);
                        expCommand = bundle.getByte("COMMAND");
                        break;
                }
                break;
            case 102:
                bundle = getOnErrorBundle(payload);
                ble_interface.onRequestError(bundle);
                // For error and plain success responses, the timer key is likewise the echoed
                // COMMAND byte.
                expCommand = bundle.getByte("COMMAND");
                break;
            case 101:
                bundle = getOnSuccessBundle(payload);
                ble_interface.onRequestSuccess(bundle);
                expCommand = bundle.getByte("COMMAND");
                break;
            case 100:
                ble_interface.onLastRequestSuccess();
                break;
        }

        stopTimer(expCommand);
        return true;
    }


    /**
     * Returns null when SecUtils.decrypt2 throws GeneralSecurityException; handlePayloadContent
     * then returns false.
     */
    private byte[] getDecryptedData(byte[] payload) {
        byte[] clearData = null;
        try {
            clearData = SecUtils.decrypt2(null, payload, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return clearData;
    }

    /**
     * The expected value comes from a signed header byte extended to int, so comparing it with the
     * byte result also matches sums above 127.
     */
    private boolean verifyChecksum(int length, byte[] data, int Checksum_To_Compare) {

        byte Calc_Checksum = calculateChecksum(0, length, data);
        if (Calc_Checksum == Checksum_To_Compare)
            return true;
        return false;
    }

    /**
     * Sums the bytes as unsigned values, adds the high and low bytes of the lower 16 bits of that
     * sum, then adds 0xA0, all truncated to one byte. For example, {0xFF,0xFF,0x03} sums to
     * 0x0201, giving 0x02+0x01+0xA0 = 0xA3. The length is clamped to the array's end, and an
     * offset past the end returns 0xFF.
     */
    private byte calculateChecksum(int offset, int length, byte[] data) {
        int i = 0;
        byte rc = (byte) 0xFF;
        int Checksum = 0;
        if (offset > data.length) {
            return rc;
        }
        byte Calc_Checksum = 0;

        if ((offset + length) > data.length) {
            length = data.length - offset;
        }
        for (i = offset; i < (offset + length); i++) {
            Checksum += (data[i] >= 0) ? data[i] : data[i] + 256;
        }

        Calc_Checksum = (byte) ((Checksum & 0xFF00) >> 8);
        Calc_Checksum += (byte) (Checksum & 0xFF);

        Calc_Checksum += (byte) 0xA0;
        return Calc_Checksum;
    }

    private int getCommandFromResponse(byte[] data) {
        return data[CTRL_CMD_LOCATION];
    }

    private int getPayloadLocationFromResponse(byte[] data) {
        return data[CTRL_PAYLOAD_TYPE_LOCATION];
    }

    /**
     * Reassembles the little-endian length written by setControlProfile; for example, 0x2C, 0x01
     * gives 300.
     */
    private int getPayloadLengthFromResponse(byte[] data) {
        return (data[CTRL_PAYLOAD_LENGTH_LOCATION +1] << 8) | (data[CTRL_PAYLOAD_LENGTH_LOCATION] & 0xFF);
    }

    private int getPayloadChksumFromResponse(byte[] data) {
        return data[CTRL_PAYLOAD_CHKSUM_LOCATION];
    }

    private int getControlChksumFromResponse(byte[] data) {
        return data[CTRL_HEADER_CHKSUM_LOCATION];
    }

    /**
     * Copies size bytes from offset 6. Arrays.copyOfRange pads with zeros if the range runs past
     * the array.
     */
    private byte[] getPayloadFromResponse(byte[] data, int size) {
        if ( data == null) return null;
        return Arrays.copyOfRange(data, CTRL_PAYLOAD_LOCATION, CTRL_PAYLOAD_LOCATION + size);
    }

    private int getPayloadLengthFromPayloadResponse(byte[] data) {
        return data[PAYLOAD_LENGTH_LOCATION];
    }

    /**
     * Builds the marked final counter from the expected count: even counts give 0xFE, odd counts
     * give 0xFF.
     */
    private boolean isLastBuffer(byte[] data, byte expected) {
        byte counter = data[PAYLOAD_COUNTER_LOCATION];
        byte expectedValue = ((byte)((expected | 0xFE) & 0xff));
        return expectedValue == counter;
    }

    private int getCounterFrompayload(byte[] data) {
        return data[PAYLOAD_COUNTER_LOCATION];
    }

    // Writes a control message to the FOTA request control characteristic
    private boolean sendControl(byte[] message) {
        BluetoothGattCharacteristic characteristic;

        // Returns false without writing when there is no connection or fotaService is not yet set.
        if (BleUtils.mActiveGatt == null) {
            return false;
        }
        if (fotaService == null) {
            return false;
        }

        characteristic = fotaService.getCharacteristic(FOTA_REQUEST_CONTROL);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // Set the value of the characteristic
        boolean success = characteristic.setValue(message);
        if (!success) {
            return false;
        }
        // Returns the result of writeCharacteristic, which on Android reports whether the write
        // was started, not whether the lock received it.
        boolean bRC = BleUtils.mActiveGatt.writeCharacteristic(characteristic);
        Log.i(TAG, "payload sending time: " + System.currentTimeMillis());
        return bRC;
    }


    /**
     * Concatenates the listed fields in order. "COMMAND" always takes the cmd argument instead of
     * the bundle. Fields longer than one byte are read as byte arrays, and one-byte fields via
     * getByte with default 0. Exactly itemsLengths[i] bytes are copied per field. When encryption
     * is requested, the whole buffer is replaced by encrypt2's output, and a null result or an
     * exception yields null.
     */
    private ByteArrayBuffer getBuffer2FromBundle(Bundle params, byte cmd, int[] itemsLengths, String[] items, boolean encrypted) {
        byte[] command = new byte[1];
        byte[] currentBytes;
        byte[] tmpBuffer;
        byte[] currentByte = new byte[1];

        // The capacity is the sum of the field lengths; for example, the newer download-params
        // layout is 1+4+4+4+2+32 = 47 bytes before encryption.
        ByteArrayBuffer data = new ByteArrayBuffer(totalSize(itemsLengths));

        for (int i = 0; i < itemsLengths.length; i++) {
            String current = items[i];

            if (current.equals("COMMAND")) {
                command[0] = cmd;
                currentBytes = command;
            }
            else {
                if (itemsLengths[i] > 1) {
                    currentBytes = params.getByteArray(current);
                }
                else {
                    currentByte[0] = params.getByte(current, (byte) 0);
                    currentBytes = currentByte;
                }
            }
            data.append(currentBytes, 0, itemsLengths[i]);
        }

        if (encrypted) {
            try {
                tmpBuffer = SecUtils.encrypt2(null, data.buffer(), null);
                if (tmpBuffer == null) {
                    data = null;
                } else {
                    data = new ByteArrayBuffer(tmpBuffer.length);
                    data.append(tmpBuffer, 0, tmpBuffer.length);
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                // never send the clear data when encryption was requested
                data = null;
            }
        }

        return data;
    }

    public boolean downloadParamsRequest(Bundle params) {
        boolean bRC = false;
        byte cmd = 120;
        byte command = -104;

        // The two layouts differ only by a trailing 32-byte LEKEY field.
        int[] itemsLengths_1_28 = {1,4,4,4,2};
        String[] items_1_28 = {"COMMAND","DP_LENGTH","DP_FLAGS","PREFERRED_START_ADDRESS","PREFERRED_CHUNK_SIZE"};
        int[] itemsLengths_1_29 = {1,4,4,4,2,32};
        String[] items_1_29 = {"COMMAND","DP_LENGTH","DP_FLAGS","PREFERRED_START_ADDRESS","PREFERRED_CHUNK_SIZE","LEKEY"};

        ByteArrayBuffer data = null;
        // An unknown version (null) or one newer than COMM_VERSION_1_28_R6 uses the LEKEY layout.
        // The body is always encrypted and sent under control command 120. Its -103 response
        // cancels timer -104.
        if (BleUtils.mCommVersion == null || Lock.compareVersions(BleUtils.mCommVersion, Lock.COMM_VERSION_1_28_R6) > 0) {
            data = getBuffer2FromBundle(params, command, itemsLengths_1_29, items_1_29, true);
        } else {
            data = getBuffer2FromBundle(params, command, itemsLengths_1_28, items_1_28, true);
        }

        if (data == null) {
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(command);
        }

        return bRC;
    }

    public boolean downloadParamsChangeRequest(Bundle params) {
        boolean bRC = false;
        byte cmd = 121;
        byte command = -94;

        int[] itemsLengths = {1,4,2};
        String[] items = {"COMMAND","PREFERRED_START_ADDRESS","PREFERRED_CHUNK_SIZE"};

        // Sent unencrypted under control command 121, with inner command -94.
        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, false);
        if (data == null) {
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(command);
        }

        return bRC;
    }

    /**
     * Sends the image in OTA_UPDATE_DATA in chunks of PREFERRED_CHUNK_SIZE, defaulting to 512.
     * With an existing ackArray, it skips past the leading 0 entries and sets startChunk to the
     * first non-zero one. Otherwise it creates the array by ceiling division, filled with -1; for
     * example, a 1300-byte image in 512-byte chunks gives 3 entries. It returns before the lock
     * has acknowledged anything.
     */
    public boolean otaUpdate(Bundle params) {
        boolean success;
        Bundle bundle = new Bundle();
        byte[] binary;
        binary = params.getByteArray("OTA_UPDATE_DATA");
        int startPosition = 0;

        int chunkSize = params.getInt("PREFERRED_CHUNK_SIZE", 512);

        int chunkNumLength = 2;

        if (ackArray != null) {
            int cnt = 0;
            for (int status : ackArray) {
                if (status == 0 ) {
                    startPosition += chunkSize;
                    cnt++;
                    continue;
                } else {
                    startChunk = cnt;
                    break;
                }
            }
        } else {
            startChunk = 0;
            startPosition = 0;
            int numberOfChunks = (binary.length - startPosition) / chunkSize + ((binary.length % chunkSize == 0) ? 0 : 1);
            ackArray = new int[numberOfChunks];
            for (int z = 0; z < ackArray.length; z++) {
                ackArray[z] = -1;
            }
        }

        ByteArrayBuffer data = new ByteArrayBuffer(chunkSize);

        int chunk_num = 0;
        breakDownload = false;
        ackChecks = 0;
        // chunk_num counts from startChunk and is sent as CHUNK_NUM, while absoluteChunk indexes
        // ackArray. With {0,0,-1,0,-1} and 512-byte chunks, sending starts at byte 1024. Chunk 2
        // goes out as number 0, chunk 3 is skipped, and chunk 4 goes out as number 2.
        while ((startPosition + (chunk_num * chunkSize)) < binary.length) {
            // A chunk status above 0 sets breakDownload. Breaking out, like a lost connection,
            // still reaches the ack-check post after the loop.
            if (breakDownload == true) {
                break;
            }

            if (!BleUtils.IsConnected()) {
                break;
            }
            int absoluteChunk = startChunk + chunk_num;
            if (ackArray[absoluteChunk] !=  0) {
                data.clear();
                // Only the final chunk can be shorter; for example, the third chunk of a 1300-byte
                // image is 276 bytes.
                int lengthToSend = (binary.length - (startPosition + (chunk_num * chunkSize)) >= chunkSize) ?
                        chunkSize : binary.length - (startPosition + (chunk_num * chunkSize));

                data.append(binary, (startPosition + (chunk_num * chunkSize)), lengthToSend);
                bundle.putByteArray("CHUNK_NUM", Utils.toBytes(chunk_num, chunkNumLength));
                Log.d(TAG, "sending OTA chunk number: " + String.valueOf(absoluteChunk));
                BLEHelper.LogInfo("QA", "sending OTA chunk number: " + String.valueOf(absoluteChunk));
                chunk_num++;
                bundle.putByteArray("OTA_UPDATE_DATA", data.buffer());
                bundle.putInt("PREFERRED_CHUNK_SIZE", chunkSize);

                // chunkNumLength is fixed at 2 here, so the 16-bit chunk request is the one used.
                if ( chunkNumLength == 2) {
                    success = downloadChunk16(bundle);
                } else {
                    success = downloadChunk8(bundle);
                }
            } else {
                Log.d(TAG, "skipping chunk number: " + String.valueOf(absoluteChunk));
                BLEHelper.LogInfo("QA", "skipping chunk number: " + String.valueOf(absoluteChunk));
                chunk_num++;
                continue;
            }

            // A failed send returns at once and schedules no ack check.
            if (!success) {
                return false;
            }

            // Waits up to 200 ms between chunks; an interrupt ends the transfer with false.
            try {
                synchronized (fotaObject) {
                    fotaObject.wait(200);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        mHandler.postDelayed(mCheckAckArray, checkAckArrayInterval);
        return true;
    }

    /* Download chunk (16 bit chunk index) */
    public boolean downloadChunk16(Bundle params) {
        boolean bRC = false;
        byte cmd = 120;
        byte command = -102;

        // The body is command byte -102, a 2-byte CHUNK_NUM, then chunkSize image bytes, encrypted
        // when useFOTASecurity is set. At 515 bytes for a 512-byte chunk, it always goes out as
        // payload packets.
        int chunkSize = params.getInt("PREFERRED_CHUNK_SIZE");
        int[] itemsLengths = {1,2,chunkSize};
        String[] items = {"COMMAND","CHUNK_NUM","OTA_UPDATE_DATA"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, useFOTASecurity);
        if (data == null) {
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(-100);
        }

        return bRC;
    }

   /* Download chunk (8 bit chunk index) */
    public boolean downloadChunk8(Bundle params) {
        boolean bRC = false;
        byte cmd = 120;
        byte command = -101;

        // Follows downloadChunk16 but with a 1-byte CHUNK_NUM read through getByte, inner command
        // -101, and timer -101.
        int chunkSize = params.getInt("PREFERRED_CHUNK_SIZE");
        int[] itemsLengths = {1,1,chunkSize};
        String[] items = {"COMMAND","CHUNK_NUM","OTA_UPDATE_DATA"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, useFOTASecurity);
        if (data == null) {
            BLEHelper.LogError(LockManager.TAG, "downloadChunk8 data is null");
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(command);
        }

        return bRC;
    }

   /* Download complete (chunk stream) */
    public boolean downloadComplete() {
        boolean bRC = false;
        Bundle params = new Bundle();
        byte cmd = 120;
        byte command = -99;

        // The body is just command byte -99. No timer is started. mCheckAckArray calls this once
        // the ack check reports completion.
        params.putByte("COMMAND", command);

        int[] itemsLengths = {1};
        String[] items = {"COMMAND"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, useFOTASecurity);
        if (data == null) {
            return false;
        }

        return sendCommand(cmd, data, BleUtils.mActiveIndex);
    }


    public boolean getIV() {
        boolean bRC = false;
        Bundle params = new Bundle();
        // Sent unencrypted under control command -93 with a one-byte body, which fits the header
        // as a local payload. The -92 response cancels timer -93.
        byte cmd = -93;
        byte command = 0;
        params.putByte("COMMAND", command);

        int[] itemsLengths = {1};
        String[] items = {"COMMAND"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, false);
        if (data == null) {
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(cmd);
        }

        return bRC;
    }

    /**
     * Posts a message whose what is the command code, delayed by WAIT_FOR_RESPONSE_INTERVAL. If no
     * matching response cancels it first, TimerHandler receives it. stopTimer removes every
     * pending message with that code.
     */
    private void startTimer(int command) {
        Log.d(TAG, "Starting timer for command: " + command);
        Message msg = timerHandler.obtainMessage(command);
        timerHandler.sendMessageDelayed(msg, BleUtils.WAIT_FOR_RESPONSE_INTERVAL);
    }

    private void stopTimer(int command) {
        Log.d(TAG, "Stopping timer for command: " + command);
        timerHandler.removeMessages(command);
    }

    public boolean onInstallRequest(Bundle params) {
        byte cmd = 120;
        byte command = -97;
        // Writes COMMAND into the caller's bundle and picks the layout by comm version, as
        // downloadParamsRequest does. No timer is started; the -96 status response cancels -97.
        params.putByte("COMMAND", command);

        int[] itemsLengths_1_28 = {1};
        String[] items_1_28 = {"COMMAND",};
        int[] itemsLengths_1_29 = {1,32};
        String[] items_1_29 = {"COMMAND","LEKEY"};

        ByteArrayBuffer data = null;
        if (BleUtils.mCommVersion == null || Lock.compareVersions(BleUtils.mCommVersion, Lock.COMM_VERSION_1_28_R6) > 0) {
            data = getBuffer2FromBundle(params, command, itemsLengths_1_29, items_1_29, useFOTASecurity);
        } else {
            data = getBuffer2FromBundle(params, command, itemsLengths_1_28, items_1_28, useFOTASecurity);
        }
        if (data == null) {
            return false;
        }

        return sendCommand(cmd, data, BleUtils.mActiveIndex);
    }

    public boolean onResendChunk(Bundle params) {
        // params must carry the CHUNK_NUM, OTA_UPDATE_DATA and PREFERRED_CHUNK_SIZE entries that
        // downloadChunk16 reads.
        return downloadChunk16(params);
    }

    public boolean agreeOnKey(Bundle params) {
        boolean bRC = false;
        byte cmd = 14;

        // The body is only the one-byte BLE_ID from params, without a COMMAND field, sent under
        // control command 14 with timer 14.
        int[] itemsLengths = {1};
        String[] items = {"BLE_ID"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, (byte)0, itemsLengths, items, false);
        if (data == null) {
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(cmd);
        }
        return bRC;
    }

    public boolean getCommunicationVersion(Bundle params) {
        boolean bRC = false;
        byte cmd = 43;
        byte command = 0;

        // COMMAND is filled from the command argument (0), so params supplies nothing here. The 44
        // response cancels timer 43.
        int[] itemsLengths = {1};
        String[] items = {"COMMAND"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, false);
        if (data == null) {
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(cmd);
        }

        return bRC;
    }

    public boolean getDeviceInfo(Bundle params) {
        boolean bRC = false;
        byte cmd = 120;
        // Sent under control command 120 with inner command 45; the inner 46 response cancels
        // timer 45.
        byte command = 45;

        int[] itemsLengths = {1};
        String[] items = {"COMMAND"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, useFOTASecurity);
        if (data == null) {
            return false;
        }

        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(command);
        }

        return bRC;
    }

    public boolean getErrors(Bundle params) {
        boolean bRC = false;
        byte cmd = 120;
        byte command = 49;

        // Always encrypted, carrying an 8-byte GET_ERRORS_COMMAND from params. The inner 50
        // response cancels timer 49.
        int[] itemsLengths = {1,8};
        String[] items = {"COMMAND","GET_ERRORS_COMMAND"};

        ByteArrayBuffer data = getBuffer2FromBundle(params, command, itemsLengths, items, true);
        if (data == null) {
            return false;
        }
        bRC = sendCommand(cmd, data, BleUtils.mActiveIndex);
        if (bRC) {
            startTimer(command);
        }

        return bRC;
    }

    private int totalSize(int[] itemsLengths) {
        int size = 0;
        for (int length : itemsLengths) {
            size += length;
        }

        return size;
    }

    /**
     * Walks the fields with a start/end window beginning at first. A length of 100000 marks a
     * variable field whose size is the value of the preceding one-byte field. For a comm-version
     * reply, the byte at offset 1 holds L and COMM_VERSION spans offsets 2 to 2+L. Windows wider
     * than one byte are stored as arrays, single bytes with putByte. IGNORE_VALUE fields are read
     * for their length but not stored.
     */
    private Bundle getBundleFromBuffer(int first, byte[] data, int[] itemsLengths, String[] items) {
        int length = 0;
        byte[] current;
        Bundle bundle = new Bundle();

        int start = first;
        int end = start + itemsLengths[0];

        for (int i = 0; i < items.length; i++) {
            current = Arrays.copyOfRange(data, start, end);
            if (!items[i].equals("IGNORE_VALUE")) {      // Skip parsing the response if it is of type "IGNORE_VALUE"
                if (end - start > 1) {
                    bundle.putByteArray(items[i], current);
                } else{
                    bundle.putByte(items[i], current[0]);
                }
            }
            if (i < items.length - 1) {
                if (itemsLengths[i] != 100000) {
                    start += itemsLengths[i];
                } else {
                    // After a variable field, start advances by the length read for it rather than
                    // by the 100000 marker.
                    start += length;
                }
                if (itemsLengths[i + 1] != 100000) {
                    end = start + itemsLengths[i + 1];
                } else {
                    length = fromByteArray(current);
                    end = start + length;
                }
            }
        }

        return bundle;
    }

    private Bundle getOnSuccessBundle(byte[] data) {
        int[] itemsLengths = {1};
        String[] items = {"COMMAND"};

        // COMMAND is read at offset 1, after the response-type byte.
        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    private Bundle getOnExplicitSuccessBundle(byte[] data) {
        int[] itemsLengths = {1};
        String[] items = {"COMMAND"};

        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    private Bundle getOnErrorBundle(byte[] data) {
        int[] itemsLengths = {1,1,2};
        String[] items = {"COMMAND","ERROR_CODE","ERROR_CODE"};

        // Parsing starts at offset 0. Both later fields use the key ERROR_CODE, so the bundle ends
        // with the 2-byte array from offsets 2-3 under that key.
        return getBundleFromBuffer(0, data, itemsLengths, items);
    }

    /**
     * The layout is command, type id, value length, then that many value bytes. For example, {c,
     * t, 3, a, b, d} gives STATUS_VALUE {a, b, d}. A zero length returns null, and the status
     * callback is skipped.
     */
    private Bundle getOnOpStatusBundle(byte[] data) {
        Bundle bundle = new Bundle();
        int start = 0;
        int end = 1;
        byte bValueLen;


        byte[] command = Arrays.copyOfRange(data, start, end);
        start++;
        end = start + 1;
        byte[] typeId = Arrays.copyOfRange(data, start, end);
        start++;
        end = start + 1;
        byte[] valueLen = Arrays.copyOfRange(data, start, end);

        if (valueLen[0] == 0) {
            return null;
        } else {
            bValueLen = valueLen[0];
        }

        start++;
        end = start + bValueLen;

        byte[] value = Arrays.copyOfRange(data, start, end);

        bundle.putByteArray("COMMAND", command);
        bundle.putByteArray("STATUS_TYPE_ID", typeId);
        bundle.putByteArray("STATUS_VALUE_LENGTH", valueLen);
        bundle.putByteArray("STATUS_VALUE", value);

        return bundle;
    }

    private Bundle getOnGetCommVersionResponseBundle(byte[] data) {
        int[] itemsLengths = {1,100000};
        String[] items = {"IGNORE_VALUE","COMM_VERSION"};

        // COMM_VERSION follows a one-byte length at offset 1.
        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    private Bundle getOnGetIvResponseBundle(byte[] data) {
        int[] itemsLengths = {16};
        String[] items = {"IV"};

        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    private Bundle getOnGetDeviceInfoResponseBundle(byte[] data) {
        // Three length-prefixed fields (id, model, code version) come before a fixed 4-byte update
        // status.
        int[] itemsLengths = {1,100000,1,100000,1,100000,4};
        String[] items = {"IGNORE_VALUE","DEVICE_ID","IGNORE_VALUE","DEVICE_MODEL","IGNORE_VALUE","DEVICE_CODE_VERSION",
                "DEVICE_UPDATE_STATUS"};

        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    private Bundle getOnDownloadParamsResponseBundle(byte[] data) {
        // Start address at offsets 1-4, chunk size at 5-6, IV at 7-22.
        int[] itemsLengths = {4,2,16};
        String[] items = {"PREFERRED_START_ADDRESS","PREFERRED_CHUNK_SIZE","IV"};

        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    private Bundle getOnDownloadCompleteResponseBundle(byte[] data) {
        int[] itemsLengths = {1,1};
        String[] items = {"DOWNLOAD_COMPLETE_STATUS","DP_CONTENT"};

        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    private Bundle getOnInstallStatusBundle(byte[] data) {
        int[] itemsLengths = {1};
        String[] items = {"INSTALL_STATUS"};

        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    /**
     * The reported CHUNK_NUM is relative to startChunk, so the status is stored at
     * startChunk+chunkNum when that index is in range. For example, with startChunk 2, a status
     * for chunk 0 sets ackArray[2]. A status above 0 also sets breakDownload, which stops
     * otaUpdate's loop.
     */
    private Bundle getOnDownloadChunkStatusBundle(byte[] data) {
        int[] itemsLengths = {2,1};
        String[] items = {"CHUNK_NUM","DOWNLOAD_CHUNK_STATUS"};

        Bundle bundle;
        bundle = getBundleFromBuffer(1, data, itemsLengths, items);

        byte status = bundle.getByte("DOWNLOAD_CHUNK_STATUS");
        byte[] num = bundle.getByteArray("CHUNK_NUM");
        int chunkNum = Utils.toInt(num);
        int chunkIndex = startChunk + chunkNum;
        if (ackArray != null && chunkIndex >= 0 && chunkIndex < ackArray.length) {
            ackArray[chunkIndex] = status;
        } else {
            Log.e(TAG, "chunk number out of range: " + String.valueOf(chunkIndex));
        }
        Log.d(TAG, "chunk number: " + String.valueOf(startChunk+chunkNum) + " status: " + status);
        if (status > 0) {
            breakDownload = true;
        }
        return bundle;
    }

    private Bundle getOnGetErrorsResponseBundle(byte[] data) {
        int[] itemsLengths = {1,100000};
        String[] items = {"IGNORE_VALUE", "GET_ERRORS_RESPONSE_DATA"};

        return getBundleFromBuffer(1, data, itemsLengths, items);
    }

    /**
     * Written while chunk status responses are parsed and read by otaUpdate's loop; volatile makes
     * the write visible across threads.
     */
    private volatile boolean breakDownload = false;
    /** Ack checks made since this transfer's chunks went out. */
    private int ackChecks = 0;
    private Handler mHandler = null;
    private Runnable mCheckAckArray = new Runnable() {
        public void run() {
            // The first three checks resend the chunks still missing. The next one, or a check
            // with the lock gone, clears the array and ends the transfer: the lock judges the image.
            boolean lastCheck = ackChecks++ >= 3 || !BleUtils.IsConnected();
            boolean downloadAttemptCompleted = checkAckCompleteness(!lastCheck, lastCheck);
            // downloadComplete is sent even after a last check cleared an incomplete array,
            // because checkAckCompleteness reports true once it resets.
            if (downloadAttemptCompleted) {
                downloadComplete();
                mHandler.removeCallbacks(mCheckAckArray);
            } else {
                mHandler.postDelayed(mCheckAckArray, checkAckArrayInterval);
            }
        }
    };

    /**
     * The transfer is complete when every entry is 0 or no array exists. With resend, each
     * non-zero entry triggers onDownloadChunkStatus with status 5 and that absolute index as a
     * 2-byte chunk number; for example, {0,-1,0} gives one call for chunk 1 and returns false.
     * With resetArray or completion, the array is cleared and true is returned.
     */
    private boolean checkAckCompleteness(boolean resend, boolean resetArray) {
        boolean isTransferToLockCompleted = false;

        if (ackArray != null) {
            isTransferToLockCompleted = true;
            for (int z = 0; z < ackArray.length; z++) {
                if (ackArray[z] != 0) {
                    isTransferToLockCompleted = false;
                    if (resend) {
                        Bundle bundle = new Bundle();
                        bundle.putByte("DOWNLOAD_CHUNK_STATUS", (byte) 5);
                        byte[] num = Utils.toBytes(z, 2);
                        bundle.putByteArray("CHUNK_NUM", num);
                        ble_interface.onDownloadChunkStatus(bundle);
                    }
                }
            }
        } else {
            //download is either completed successfully or array clearing is requested.
            isTransferToLockCompleted = true;
        }

        if (resetArray || isTransferToLockCompleted) {
            ackArray = null;
            isTransferToLockCompleted = true;
        }
        return isTransferToLockCompleted;
    }
}

/*
 * Builds the command bundles sent to a Bluetooth lock and dispatches them over the link. A bundle
 * is keyed by a "COMMAND" byte plus named fields. Static builders only return a bundle, and the
 * caller later passes it to run. Instance senders stamp the app id and a fresh random from the
 * shared LockManager, then call run straight away. An inner Handler callback reacts to numbered
 * messages by pausing, recording the command and sending the next bundle or delegating to the
 * manager, so steps such as key derivation, handshake, OTA and install follow one another.
 */
package com.melvelia.multilocksdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.melvelia.multilocksdk.helpers.Constant;
import com.melvelia.multilocksdk.helpers.KeepAlive;
import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.helpers.StringUtils;
import com.melvelia.multilocksdk.managers.LockManager;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.update.UpdatePref;

import java.security.SecureRandom;

import org.apache.http.util.ByteArrayBuffer;

public class BLECommandController {

	private static final String TAG = BLECommandController.class.getSimpleName();
	private LockManager manager = LockManager.getInstance();
	private Context context;
	private Handler mHandler;
	private BleUtils bleUtils;
	/**
	 * Holds the code most recently recorded through setLastCommand. Zero means none, which is the
	 * value popLastCommand restores.
	 */
	private int lastCommand = 0;
	/**
	 * Stored by setPendingCommand and sent by runPendingRequest. It is never cleared, so each
	 * later -92 message resends the same bundle.
	 */
	private Bundle pendingRequest;
	private static final int FAILED_TO_CONNECT = -1;	
	/**
	 * These handler message codes, 997 and 998, lie outside the signed byte range, so they can
	 * never equal a command byte used as a message code.
	 */
	public static final int GET_COMMUNICATION_VERSION_INT = 997;
	public static final int GET_COMMUNICATION_VERSION_SUPPORT_INT = 998;	
	/**
	 * Used only for logging. getCommandName falls back to the decimal number, so a code with no
	 * entry, such as 36, prints as "36".
	 */
	public static SparseArray<String> commandNames = new SparseArray<String>() {
		{
			// Admin
			put(29, "ENUM_CMD_DISABLE_KEY");
			put(32, "ENUM_CMD_ENABLE_KEY");
			put(28, "ENUM_CMD_REVOKE_KEY");
			put(15, "ENUM_CMD_CREATE_NEW_KEY");
			put(16, "ENUM_CMD_GET_NEW_KEY");
			put(35, "ENUM_CMD_REVOKE_PENDING_KEY");

			// Key Manipulation
			put(10, "ENUM_CMD_SEND_PUBLIC_KEY");
			put(23, "ENUM_CMD_CREATE_NEW_KEY_RESPONSE");
			put(41, "ENUM_CMD_GET_NEW_KEY_ACK");
			put(19, "ENUM_CMD_GET_NEW_KEY_RESPONSE");

			put(1000, "ENUM_CMD_CONNECT");
			put(-102, "ENUM_CMD_DOWNLOAD_CHUNK_16");
			put(-101, "ENUM_CMD_DOWNLOAD_CHUNK_8");
			put(-100, "ENUM_CMD_DOWNLOAD_CHUNK_STATUS");
			put(37, "ENUM_CMD_VERIFY_ADMIN_CODE");

			put(21, "ENUM_CMD_UNLOCK_RESPONSE");
			put(40, "ENUM_CMD_SET_OWNER_ACK");
			put(38, "ENUM_CMD_RECOVER_OWNER");
			put(39, "ENUM_CMD_RECOVER_OWNER_RESPONSE");

			// Operations
			put(48, "ENUM_CMD_OTA_UPDATE");
			put(-56, "ENUM_CMD_RESEND_CHUNK");
			put(100, "ENUM_CMD_OP_SUCCESS_IMP");
			put(17, "ENUM_CMD_UNLOCK");
			put(18, "ENUM_CMD_LOCK");
			put(-104, "ENUM_CMD_DOWNLOAD_PARAMS_REQUEST");
			put(-98, "ENUM_CMD_DOWNLOAD_COMPLETE_RESPONSE");
			put(-103, "ENUM_CMD_DOWNLOAD_PARAMS_RESPONSE");
			put(101, "ENUM_CMD_OP_SUCCESS_EXP");

			put(47, "ENUM_CMD_OP_DEVICE_CONFIG");
			put(53, "ENUM_CMD_OP_FACTORY_RESET");
			put(14, "ENUM_CMD_KDF");
			put(43, "ENUM_CMD_GET_COMMUNICATION_VERSION");
			put(120, "ENUM_CMD_GENERAL_ENCRYPTED");
			put(45, "ENUM_CMD_GET_DEVICE_INFO");

			put(-93, "ENUM_CMD_GET_IV");

			put(-94, "ENUM_CMD_DOWNLOAD_PARAMS_CHANGE_REQUEST");
			put(-99, "ENUM_CMD_DOWNLOAD_COMPLETE");
			put(-97, "ENUM_CMD_INSTALL_REQUEST");

			put(1000, "ENUM_CMD_CONNECT");
			put(12, "ENUM_CMD_SET_OWNER");

			put(70, "GET_SUPPORTED_COMM_VER");
			put(72, "GET_LOCK_SN");
		}
	};

	private static final int RANDOM_LENGTH = 32;
	private static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Static and shared by every controller instance; each call to nextRandom replaces it with the
	 * newest value.
	 */
	private static byte[] lastRandom = new byte[RANDOM_LENGTH];

	/**
	 * Synchronized, so concurrent builders never interleave on the shared SecureRandom and
	 * lastRandom. Each call returns a new 32-byte array.
	 */
	private static synchronized byte[] nextRandom() {
		byte[] random = new byte[RANDOM_LENGTH];
		secureRandom.nextBytes(random);
		lastRandom = random;
		return random;
	}

	public BLECommandController(Context context, BleUtils bleUtils) {
		this.context = context;
		// Handler(Callback) binds to the Looper of the constructing thread, so the constructor
		// must run on a thread that has one, or Android throws.
		mHandler = new Handler(new HandleHandler());
		this.bleUtils = bleUtils;
		KeepAlive.getInstance();//keep App Awake
	}

	/**
	 * Returns a bundle for command 47 without sending it. The admin codes are encoded with the
	 * platform default charset through getBytes().
	 */
	public static Bundle setDeviceConfig(Lock connectedLock, byte[] appID, String previousAdminCode, String sAdminCode, byte status, byte[] OwnerUnlockCode, String name) {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 47);
		data.putByteArray("APP_ID", appID);
		data.putByteArray("PREV_ADMIN_CODE", previousAdminCode.getBytes());
		data.putByteArray("ADMIN_CODE", sAdminCode.getBytes());
		data.putByte("DEVICE_STATUS", status);
		data.putByteArray("OWNER_UNLOCK_CODE", OwnerUnlockCode);

		// With no lock or an old comm version, the name is cut to at most 16 bytes in the default
		// charset, dropping whole characters from its end.
		if (connectedLock == null || connectedLock.isLockCommVersionOld()) {
			name = StringUtils.cutToBytes(name, 16);
			data.putByteArray("LOCK_NAME", BLEHelper.convertLockNameToByte(name));
		} else {
			data.putByteArray("LOCK_NAME", StringUtils.buildLockName(name));
		}

		// With no lock, both reader fields are 0. Otherwise the int values are narrowed to their
		// low 8 bits by the byte cast.
		data.putByte("STR_WALL_READER_STATUS", (byte)(connectedLock == null ? 0 : connectedLock.getWallReader()));
		data.putByte("STR_INTEGRATION_UNIT_STATUS", (byte)(connectedLock == null ? 0 : connectedLock.getIntegrationUnit()));

		return data;

	}

	/**
	 * Code 30 has no entry in commandNames, so logs show it as its number.
	 */
	public static Bundle getDeviceConfig() {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 30);
		return data;
	}

	public static Bundle setFactoryReset(byte[] appID, String sAdminCode) {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 53);
		data.putByteArray("APP_ID", appID);
		data.putByteArray("ADMIN_CODE", sAdminCode.getBytes());
		return data;
	}

	public static Bundle setLockCalib(byte[] appID, byte[] sAdminCode, byte lockType, byte direction) {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 51);
		data.putByteArray("APP_ID", appID);
		data.putByteArray("ADMIN_CODE", sAdminCode);
		data.putByte("CALIB_DOOR_DIRECTION", direction);
		data.putByte("CALIB_LOCK_TYPE", lockType);
		return data;
	}

	public static Bundle setMagnetCalib(byte[] appID, byte[] sAdminCode, byte param) {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 52);
		data.putByteArray("APP_ID", appID);
		data.putByteArray("ADMIN_CODE", sAdminCode);
		data.putByte("MAGNET_PARAM", param);
		return data;
	}

	public static Bundle getDeviceInfo() {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 45);
		return data;
	}

	public static Bundle getIV() {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) -93);
		return data;
	}

	/**
	 * Returns null without a lock. run treats that null as a lost link and posts
	 * DEVICE_IS_DISCONNECTED. The user id, pin code and mode come from the lock's key.
	 */
	public static Bundle unlock(Lock connectedLock, byte[] appId) {
		if (connectedLock == null) {
			return null;
		}
		Bundle data = new Bundle();
		data.putInt("DEVICE_INDEX", connectedLock.getBleIndex());
		data.putByteArray("USER_ID", BLEHelper.convertUserNameToByte(connectedLock.getKey().getUser().getUserName()));
		data.putByteArray("APP_ID", appId);
		data.putByteArray("LEKEY", connectedLock.getKey().getPinCode());
		data.putByte("MODE", (byte) (connectedLock.isAuto() ? 0 : 1)); // 0 for auto, 1 for standard
		// A fresh random is drawn for every unlock, so two unlock bundles never share RANDOM_KEY
		// unless SecureRandom repeats.
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		data.putByte("COMMAND", (byte) 17);
		return data;
	}

	public static Bundle getData(byte[] sAdminCode, byte[] appId, byte dataType, byte length) {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 81);
		data.putByteArray("ADMIN_CODE", sAdminCode);
		data.putByteArray("APP_ID", appId);
		data.putByte("STR_AUDIT_TRAIL_TYPE", dataType);
		data.putByte("STR_AUDIT_DATA_LENGTH", length);
		// A params value of 0 requests the audit data without filtering.
		data.putByte("STR_AUDIT_DATA_PARAMS", (byte) 0); // NO FILTER
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		return data;
	}

	public static Bundle secureLock(Lock connectedLock, byte[] applicationID) {

		if (connectedLock == null) {
			return null;
		}
		Bundle data = new Bundle();
		data.putInt("DEVICE_INDEX", connectedLock.getBleIndex());
		data.putByteArray("USER_ID", BLEHelper.convertUserNameToByte(connectedLock.getKey().getUser().getUserName()));
		data.putByteArray("APP_ID", applicationID);
		data.putByteArray("LEKEY", connectedLock.getKey().getPinCode());
		// Unlike unlock, the mode here is always 0, whatever the lock's auto setting.
		data.putByte("MODE", (byte) 0);
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		data.putByte("COMMAND", (byte) 18);
		return data;
	}

	/**
	 * Returns null when there is no lock or the image cannot be read. Otherwise it returns a
	 * download request whose shape depends on the start address.
	 */
	public static Bundle updateLock(String path, Lock connectedLock) {
		if (connectedLock == null) {
			return null;
		}
		byte[] image = BLEHelper.getHexData(path);
		if (image == null) {
			return null;
		}
		Bundle data = new Bundle();
		int preferredChunkSize = Constant.PREFERRED_CHUNK_SIZE;
		// The start address is whatever FotaBleUtils.OTABytesSent returns for the chunk size. A
		// value of 0 selects the first-time params request (-104), which also carries the image
		// length; any other value selects -94 without the length.
		int preferredStartAddress = FotaBleUtils.OTABytesSent(preferredChunkSize);

		if (preferredStartAddress == 0) {
			data.putByte("COMMAND", (byte) -104);
			data.putByteArray("DP_LENGTH", Utils.toBytes(image.length, 0x04));

			// flags, default 0
			data.putByteArray("DP_FLAGS", Utils.toBytes(0, 0x04));
		} else {
			data.putByte("COMMAND", (byte) -94);
		}

		// Both branches send the start address as a 4-byte field and the chunk size as a 2-byte
		// field.
		data.putByteArray("PREFERRED_START_ADDRESS", Utils.toBytes(preferredStartAddress, 0x04));
		data.putByteArray("PREFERRED_CHUNK_SIZE", Utils.toBytes(preferredChunkSize, 2));
		data.putByteArray("LEKEY", connectedLock.getKey().getPinCode());
		return data;
	}
	
	public static Bundle install(Lock connectedLock) {
		if (connectedLock == null) {
			return null;
		}
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) -97);
		data.putByteArray("LEKEY", connectedLock.getKey().getPinCode());
		return data;
	}

	public static Bundle resendChunk(int chunkNum, UpdatePref pref) {
		Bundle data = new Bundle();
		try {
			byte[] content = BLEHelper.getHexData(pref.getPath());
			if (content == null) {
				return null;
			}
			int length = pref.getPreferredSize();
			int startFrom = pref.getPreferredStart();

			// The chunk's offset in the image. For example, with start 0, size 128 and chunk 3,
			// this gives 384, so bytes 384 to 511 are copied.
			int start = startFrom + chunkNum * length;
			ByteArrayBuffer buffer = new ByteArrayBuffer(length);
			// If start plus length runs past the image, ByteArrayBuffer.append throws
			// IndexOutOfBoundsException. The catch below logs the chunk number and returns null.
			buffer.append(content, start, length);

			data.putByte("COMMAND", (byte) -56);

			data.putByteArray("CHUNK_NUM", Utils.toBytes(chunkNum, 2));
			// The buffer was sized to exactly length and filled with length bytes, so its backing
			// array holds just this chunk.
			data.putByteArray("OTA_UPDATE_DATA", buffer.buffer());
			// Here the start and size are stored as ints, whereas updateLock stores them as byte
			// arrays under the same keys.
			data.putInt("PREFERRED_START_ADDRESS", startFrom);
			data.putInt("PREFERRED_CHUNK_SIZE", length);
		} catch (IndexOutOfBoundsException e) {
			BLEHelper.LogInfo("QA", e.getMessage() + "; Chunk num: " + chunkNum);
			return null;
		}
		return data;
	}

	public static Bundle doOta(UpdatePref pref) {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 48);
		// Carries the whole image rather than one chunk, together with the start and chunk size
		// saved in the update preferences.
		data.putByteArray("OTA_UPDATE_DATA", BLEHelper.getHexData(pref.getPath()));
		data.putInt("PREFERRED_START_ADDRESS", pref.getPreferredStart());
		data.putInt("PREFERRED_CHUNK_SIZE", pref.getPreferredSize());

		return data;
	}

	public static String getCommandName(int code) {
		String result = commandNames.get(code);
		if (result == null) {
			return "" + code;
		}
		return result;
	}

	public static Bundle getCommunicationVersion() {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 43);
		return data;
	}

	/**
	 * The instance senders write into the caller's bundle, so the caller sees APP_ID and COMMAND
	 * added afterwards. Each returns run's result.
	 */
	public boolean setAdminCode(Bundle data) {
		data.putByteArray("APP_ID", manager.getAppId());
		data.putByte("COMMAND", (byte) 36);
		return run(data);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public boolean addNewKey(Bundle data) {
		data.putByte("COMMAND", (byte) 15);
		// Takes the connected-lock index, while setOwner below uses the current-lock index.
		data.putInt("DEVICE_INDEX", manager.getConnectedLockIndex());
		return run(data);
	}

	public boolean getNewKey(Bundle data) {
		data.putByte("COMMAND", (byte) 16);
		data.putInt("DEVICE_INDEX", manager.getConnectedLockIndex());
		return run(data);
	}

	public boolean getUsers(String adminCode) {
		Bundle data = new Bundle();
		data.putByteArray("ADMIN_CODE", adminCode.getBytes());
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		data.putByte("COMMAND", (byte) 26);
		data.putByteArray("APP_ID", manager.getAppId());
		return run(data);
	}

	public boolean recoverLock(Bundle data) {
		data.putByte("COMMAND", (byte) 38);
		data.putByteArray("APP_ID", manager.getAppId());
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		return run(data);
	}

	public boolean deleteUser(Bundle data) {
		data.putByteArray("APP_ID", manager.getAppId());
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		data.putByte("COMMAND", (byte) 28);		
		return run(data);
	}

	public boolean enableDisableUser(Bundle data, boolean restore) {
		data.putByteArray("APP_ID", manager.getAppId());
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		data.putByte("COMMAND", restore ? (byte) 32 : (byte) 29);
		return run(data);
	}

	public boolean requestPublicKey() {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 10);
		return run(data);
	}

	public boolean doKDF() {
		if (manager.getConnectedLock() == null) {
			return false;
		} else {
			byte bleID = SecUtils.getPersistentHandshakeId(manager.getConnectedLock().getName().trim());
			// With no key on the lock, role 0x02 is sent; otherwise the key user's role is
			// narrowed to a byte. The handshake id is derived from the trimmed lock name.
			byte role = manager.getConnectedLock().getKey() == null ? (byte) 0x02 : (byte) manager.getConnectedLock().getKey().getUser().getUserRole();
			Bundle data = new Bundle();
			data.putByte("BLE_ID", bleID);
			data.putByte("USER_ROLE", role);
			data.putByte("COMMAND", (byte) 14);
			return run(data);
		}
	}

	public boolean doHandshake() {
		Bundle data = new Bundle();
		data.putByteArray("APP_ID", manager.getAppId());
		data.putByteArray("RANDOM_KEY", SecUtils.manipulateRandom(nextRandom()));
		data.putByte("COMMAND", (byte) 11);
		return run(data);
	}

	public boolean setOwner(Bundle data) {
		data.putInt("DEVICE_INDEX", manager.getCurrentLockIndex());
		data.putByte("COMMAND", (byte) 12);
		return run(data);
	}	

	/**
	 * Each send builds a fresh BleUtils. The bleUtils field is only checked for null here. A null
	 * bundle (for example unlock with no lock, or no pending request) is handled the same as a
	 * lost link: message DEVICE_IS_DISCONNECTED is posted and false is returned.
	 */
	public boolean run(Bundle data) {
		boolean result = true;
		if (bleUtils != null && BleUtils.IsConnected() && data != null) {
			BleUtils utils = new BleUtils();
			utils.init(context, mHandler, manager, manager.getTimer());
			// true means only that the bundle was handed to a new BleUtils. The lock's reply
			// arrives later as handler messages.
			utils.execute(data);
			Log.d(TAG, data.toString());
		} else {
			mHandler.sendEmptyMessage(Constant.DEVICE_IS_DISCONNECTED);
			result = false;
		}
		return result;
	}

	public void runPendingRequest() {
		// A null pending request goes through run's disconnected path.
		run(pendingRequest);
	}

	public void setPendingCommand(Bundle pendingRequest) {
		this.pendingRequest = pendingRequest;
	}

	public int getLastCommand() {
		return lastCommand;
	}

	public void setLastCommand(int lastCommand) {
		// For codes with no map entry, such as -24, the log shows null.
		Log.d(LockManager.TAG, "Command = " + commandNames.get(lastCommand));
		this.lastCommand = lastCommand;
	}

	private int updateSendCounter;

	public void startCounter() {
		updateSendCounter = 0;
	}

	public int increaseCounter() {
		// Post-increment returns the old value. After startCounter, calls return 0, 1 and 2, so
		// three resends are allowed, and from the fourth call on the failure is only logged.
		return updateSendCounter++;
	}

	/**
	 * A connect is attempted only from DISCONNECTED or DISCONNECTING. Success moves the lock to
	 * CONNECTING and records command -24. Every other path leaves the lock DISCONNECTED and returns
	 * false.
	 */
	public boolean connectDevice(Lock connectedLock) {
		if (bleUtils == null || connectedLock == null) {
			return false;
		} else if (connectedLock.getConnection() == Lock.CONNECTION.DISCONNECTED
				|| connectedLock.getConnection() == Lock.CONNECTION.DISCONNECTING) {
			// Only the value -1 counts as failure; any other returned index moves the lock to
			// CONNECTING.
			int connectedIndex = bleUtils.connectDevice(connectedLock.getBleIndex());
			if (connectedIndex != FAILED_TO_CONNECT) {
				connectedLock.setConnection(Lock.CONNECTION.CONNECTING);
				setLastCommand(-24);
				return true;
			} else {
				connectedLock.setConnection(Lock.CONNECTION.DISCONNECTED);
				return false;
			}
		} else {
			connectedLock.setConnection(Lock.CONNECTION.DISCONNECTED);
			return false;
		}
	}

	public void popLastCommand() {
		lastCommand = 0;
	}

	public static Bundle getSupportCommVersion() {
		Bundle data = new Bundle();

		data.putByte("COMMAND", (byte) 70);
		return data;
	}

	private static Bundle getLockSnBundle() {
		Bundle data = new Bundle();
		data.putByte("COMMAND", (byte) 72);
		return data;
	}

	/**
	 * Each message handled here sleeps on the handler's own thread, so while a 400 ms pause runs,
	 * no other message on that Looper is processed.
	 */
	private class HandleHandler extends Thread implements Handler.Callback {
		private final static int SLEEP_TIME = 400;

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle;
			switch (msg.what) {
			case GET_COMMUNICATION_VERSION_INT:
				// Records the command before sending, so a reply can be matched through
				// getLastCommand.
				SystemClock.sleep(SLEEP_TIME);
				setLastCommand(43);
				BLECommandController.this.run(getCommunicationVersion());
				break;
			case 72:
				SystemClock.sleep(SLEEP_TIME);
				setLastCommand(72);
				BLECommandController.this.run(getLockSnBundle());
				break;
			case 14:
				SystemClock.sleep(SLEEP_TIME);
				// Goes through the manager rather than this controller's doKDF directly.
				manager.doKDF();
				break;
			case -98:
				SystemClock.sleep(SLEEP_TIME);
				// The install broadcast goes out first. If no lock is connected, install returns
				// null and run posts DEVICE_IS_DISCONNECTED.
				manager.sendBroadcast(Constant.INTENT_ACTION_INSTALL_UPDATE);
				setLastCommand(-97);				
				BLECommandController.this.run(install(manager.getConnectedLock()));
				break;
			case -92:
				SystemClock.sleep(SLEEP_TIME);
				runPendingRequest();
				break;
			case Constant.DEVICE_IS_DISCONNECTED:
				SystemClock.sleep(SLEEP_TIME);
				manager.sendBroadcast(Constant.INTENT_ACTION_BLUETOOTH_DISCONNECT);
				Log.e(TAG, "DEVICE_IS_DISCONNECTED");
				break;
			case Constant.ENUM_CMD_DOWNLOAD_CHUNK_FAILED:
				// msg.arg1 carries the chunk number passed to the manager. A resend that returns
				// false broadcasts that the download failed.
				if (increaseCounter() < 3) {
					if (!manager.resendChunk(msg.arg1)) {
						manager.sendBroadcast(Constant.INTENT_ACTION_DOWNLOAD_UPDATE_FAILED);
					}
				} else {
					Log.e(TAG, "ENUM_CMD_DOWNLOAD_CHUNK_FAILED");
				}
				break;
			case 48:
				SystemClock.sleep(SLEEP_TIME);
				manager.doOTA();
				break;
			case 10:
				SystemClock.sleep(SLEEP_TIME);
				manager.requestPublicKey();
				break;
			case 11:
				SystemClock.sleep(SLEEP_TIME);
				manager.doHandshake();				
				break;
			case 40:
				SystemClock.sleep(SLEEP_TIME);
				// Acks 40, 41 and 42 go through the controller's own bleUtils field, not through
				// run, so no connection check or new BleUtils is involved.
				bleUtils.sendAck((byte) 40);
				break;
			case 42:
				SystemClock.sleep(SLEEP_TIME);
				bleUtils.sendAck((byte) 42);
				break;
			case 41:
				SystemClock.sleep(SLEEP_TIME);
				bleUtils.sendAck((byte) 41);
				break;
			case -100:
				bundle = new Bundle();
				// msg.arg1 carries the progress value, both for the broadcast and for the
				// manager's FOTA progress update.
				bundle.putInt(Constant.BUNDLE_PROGRESS, msg.arg1);
				manager.sendBroadcastWithBundle(Constant.INTENT_ACTION_BLUETOOTH_PROGRESS, bundle);
				manager.updateOnFotaProgress(msg.arg1);
				break;
			case 999:
				// msg.obj must be a BluetoothGatt, or this cast throws. The next characteristic is
				// enabled before bleUtils advances.
				BluetoothGatt gatt = (BluetoothGatt) msg.obj;
				bleUtils.enableNextCharacteristic(gatt);
				bleUtils.advance();
				break;
			case GET_COMMUNICATION_VERSION_SUPPORT_INT:
				SystemClock.sleep(SLEEP_TIME);
				setLastCommand(70);
				BLECommandController.this.run(getSupportCommVersion());
				break;
			}
			// Returning false lets Handler also call its own handleMessage, which does nothing in
			// a plain Handler.
			return false;
		}
	}
}

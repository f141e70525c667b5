/*
 * Runs the app side of a Bluetooth LE lock session as one shared instance: scanning, connecting,
 * sending commands and reacting to BLE callbacks. Command methods record a code with
 * BLECommandController, then run a bundle or queue a message on the controller's handler.
 * Callbacks update the Lock found at the active BLE index and pass results to the ILockManager
 * listener. Connection setup is a chain of callbacks: service discovery, communication version,
 * supported versions, FOTA service or key exchange, device info, serial number and keep-alive.
 * Firmware update methods track progress and time left, and TimerHandler routes timeouts to
 * onTimerExpired for retries and reconnects.
 */
package com.melvelia.multilocksdk.managers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.bluetooth.BLECommandController;
import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.bluetooth.BleUtils;
import com.melvelia.multilocksdk.bluetooth.Utils;
import com.melvelia.multilocksdk.helpers.KeepAlive;
import com.melvelia.multilocksdk.helpers.Provider;
import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.interfaces.BleInterface;
import com.melvelia.multilocksdk.interfaces.ILockManager;
import com.melvelia.multilocksdk.interfaces.ITimer;
import com.melvelia.multilocksdk.interfaces.IUpdateManager;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.User;
import com.melvelia.multilocksdk.services.BluetoothLeService;
import com.melvelia.multilocksdk.update.Helper.UpdateCallBack;
import com.melvelia.multilocksdk.update.UpdatePref;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LockManager extends BaseData implements BleInterface, IUpdateManager, ITimer {
    public static final String FIRST_COMM_VERSION = "1.27r";
    public static final String TAG = LockManager.class.getSimpleName();
    private static final int NOT_CONNECTED = -1;
    /**
     * Shared instance, created lazily by getInstance. It holds no BLE objects until initialize
     * runs set().
     */
    private static LockManager manager;
    /**
     * Callbacks call the listener without a null check, so setListener has to run before any BLE
     * traffic.
     */
    private ILockManager mListener;
    private BleUtils bleUtils;
    private BLECommandController mSendCommands;
    /**
     * workingListIndex is the position of the lock being connected in the working list.
     * smartConnect sets it, and scans, GATT errors and clears reset it to 0. The timeout
     * reconnects read it through getCurrentLockFromWorkingList. backupLastIndex is the last index
     * seen by getConnectedLockIndex, and onGattError closes that index.
     */
    private int workingListIndex, backupLastIndex;
    /**
     * Set true when GATT connects, so a disconnect that nobody asked for is reported as
     * unexpected. disconnectLock overwrites it with its argument, and a GATT-error disconnect
     * clears it before reporting.
     */
    private boolean disconnectUnexpected;
    /**
     * While false, onLeScanDeviceFound stops the scan at the first device whose name matches the
     * last connected lock, then sets it true so later matches do not stop the scan again.
     */
    private boolean mFullScan;
    /**
     * Guards against starting a second scan. While true, onGattDisconnected does not tell the
     * listener about a disconnect. onStopScan and onGattError clear it.
     */
    private boolean scanning;
    /**
     * Sum of acked sizes for the running firmware update, reset by update() and used for both
     * percent and time left.
     */
    private int mTotalProgress = 0;
    private long mStartUpdate;
    /**
     * The command controller's own handler. Commands sent as plain message codes go through it,
     * and posted runnables run in its queue order.
     */
    private Handler mHandler;
    /**
     * Keep-alive retry count for the commands handled in onExecutionError's first branch. A
     * communication version reply resets it to 0.
     */
    private int keepAliveCommVerRepeats;
    private Calendar mTempCalendar;
    private TimerHandler timerHandler;

    /**
     * Not synchronized. The first caller creates the instance, which stays without BLE objects
     * until initialize runs.
     */
    public static LockManager getInstance() {
        if (manager == null) manager = new LockManager();
        return manager;
    }

    public void setListener(ILockManager listener) {
        this.mListener = listener;
    }

    /**
     * The base class is initialized first, then set() builds the BLE objects this class uses.
     */
    @Override
    @DebugLog
    public void initialize() {
        super.initialize();
        set();
    }

    /**
     * The order matters: the controller needs bleUtils, mHandler comes from the controller, and
     * bleUtils.init then gets that handler, this instance as callback and the timer handler. The
     * update callback registers this instance as its observer, SecUtils is initialized, and auto
     * scan is set last. Calling set again replaces all these objects.
     */
    public void set() {
        bleUtils = new BleUtils();
        mSendCommands = new BLECommandController(EntrLockSdk.getAppContext(), bleUtils);
        mHandler = mSendCommands.getHandler();
        timerHandler = new TimerHandler(this);
        bleUtils.init(EntrLockSdk.getAppContext(), mHandler, this, timerHandler);
        updateManager = new UpdateCallBack(EntrLockSdk.getAppContext(), this);
        updateManager.registerObserver(this);
        SecUtils.secInit(EntrLockSdk.getAppContext());
        handleServiceOnOff();
    }

    /**
     * Sends unlock command to the connected lock.
     */
    @DebugLog
    public void unlock() {
        // Unlike secureLock, the target is whatever lock sits at the active BLE index. Code 17 is
        // checked later by onGetDeviceConfigResponse, which reports the reply as an unlock.
        BLEHelper.LogInfo("QA", "UNLOCK");
        mSendCommands.setLastCommand(17);
        mSendCommands.run(BLECommandController.unlock(getConnectedLock(), getAppId()));
    }

    /**
     * Sends secure lock command for the given lock.
     */
    @DebugLog
    public void secureLock(Lock lock) {
        // Takes the lock as an argument instead of the connected lock. Code 18 pairs with 17 in
        // onGetDeviceConfigResponse.
        BLEHelper.LogInfo("QA", "SECURE LOCK");
        mSendCommands.setLastCommand(18);
        mSendCommands.run(BLECommandController.secureLock(lock, getAppId()));
    }

    /**
     * Executes set admin code command.
     */
    @DebugLog
    public boolean setAdminCode(Bundle bundle) {
        BLEHelper.LogInfo("QA", "SET ADMIN CODE");
        // The recorded code is what getLastCommand later returns to the response and error
        // handlers. The boolean comes straight from the controller.
        mSendCommands.setLastCommand(36);
        return mSendCommands.setAdminCode(bundle);
    }

    /**
     * Executes add new user command.
     */
    @DebugLog
    public boolean addNewKey(Bundle bundle) {
        BLEHelper.LogInfo("QA", "ADD NEW KEY");
        mSendCommands.setLastCommand(15);
        return mSendCommands.addNewKey(bundle);
    }

    /**
     * Executes do KDF command.
     */
    @DebugLog
    public boolean doKDF() {
        BLEHelper.LogInfo("QA", "DO KDF");
        mSendCommands.setLastCommand(14);
        return mSendCommands.doKDF();
    }

    /**
     * Unlike most senders, this only queues message 72 on the handler, so true means the message
     * was queued, not that the lock answered. onTimerExpired case 72 handles a missing reply.
     */
    public boolean getLockSN() {
        BLEHelper.LogInfo("QA", "GET LOCK SN");
        mSendCommands.setLastCommand(72);
        return mHandler.sendEmptyMessage(72);
    }

    /**
     * Executes do handshake command.
     */
    @DebugLog
    public boolean doHandshake() {
        BLEHelper.LogInfo("QA", "DO HANDSHAKE");
        mSendCommands.setLastCommand(11);
        // Code 11 is also the message onSendPublicKeyResponse queues, so the handshake follows the
        // public key reply.
        return mSendCommands.doHandshake();
    }

    /**
     * Executes set owner command.
     */
    @DebugLog
    public boolean setOwner(Bundle bundle) {
        BLEHelper.LogInfo("QA", "SET OWNER COMMAND");
        mSendCommands.setLastCommand(12);
        return mSendCommands.setOwner(bundle);
    }

    /**
     * Posted at the front of the queue so the IV request goes out before other queued work. The
     * command parked by getDeviceInfo waits behind it, and onTimerExpired case -93 runs that
     * pending command even when no IV arrives.
     */
    @DebugLog
    private void requestIV() {
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                BLEHelper.LogInfo("QA", "REQUEST IV");
                mSendCommands.setLastCommand(-93);
                mSendCommands.run(BLECommandController.getIV());
            }
        });
    }

    /**
     * Executes get new key command.
     */
    @DebugLog
    public boolean getNewKey(Bundle bundle) {
        BLEHelper.LogInfo("QA", "GET NEW KEY");
        mSendCommands.setLastCommand(16);
        return mSendCommands.getNewKey(bundle);
    }

    /**
     * Executes get-lock-keys command, requesting the users stored in the lock.
     */
    @DebugLog
    public boolean getUsers(String adminLockCode) {
        BLEHelper.LogInfo("QA", "GET KEYS");
        mSendCommands.setLastCommand(26);
        // The reply comes back as key records in onGetKeysResponse.
        return mSendCommands.getUsers(adminLockCode);
    }

    /**
     * Executes recover lock command.
     */
    @DebugLog
    public boolean recoverLock(Bundle bundle){
        BLEHelper.LogInfo("QA", "RECOVER LOCK");
        mSendCommands.setLastCommand(38);
        // The reply arrives in onRecoverOwnerResponse, which stores the handshake id for this
        // lock.
        return mSendCommands.recoverLock(bundle);
    }

    /**
     * Executes delete user command.
     */
    @DebugLog
    public boolean deleteUser(Bundle bundle) {
        BLEHelper.LogInfo("QA", "DELETE USER");
        mSendCommands.setLastCommand(28);
        return mSendCommands.deleteUser(bundle);
    }

    /**
     * Executes delete user command for a control unit.
     */
    @DebugLog
    public boolean deleteControlUnit(Bundle bundle) {
        // Same code and same controller call as deleteUser. Only the log text differs, so
        // onRequestSuccess reports it as onDeleteUser.
        BLEHelper.LogInfo("QA", "DELETE CONTROL UNIT");
        mSendCommands.setLastCommand(28);
        return mSendCommands.deleteUser(bundle);
    }

    /**
     * Executes enable or disable user command.
     *
     * @param enabled if true, sends enable user command, otherwise sends disable user command
     */
    @DebugLog
    public boolean enableUser(Bundle bundle, boolean enabled) {
        BLEHelper.LogInfo("QA", enabled ? "ENABLE USER" : "DISABLE USER");
        // 32 and 29 are the codes onRequestSuccess maps to onEnableUser and onDisableUser.
        mSendCommands.setLastCommand(enabled ? 32 : 29);
        return mSendCommands.enableDisableUser(bundle, enabled);
    }

    /**
     * Code 10 is also what createAES queues when no handshake id is stored, so this starts a fresh
     * key exchange.
     */
    @DebugLog
    public boolean requestPublicKey() {
        BLEHelper.LogInfo("QA", "REQUEST PUBLIC KEY");
        mSendCommands.setLastCommand(10);
        return mSendCommands.requestPublicKey();
    }

    /**
     * The caller's bundle is run as given. onRequestSuccess maps code 47 to onUpdateLockSettings.
     */
    @DebugLog
    public boolean setDeviceConfig(Bundle bundle) {
        BLEHelper.LogInfo("QA", "SET DEVICE CONFIG");
        mSendCommands.setLastCommand(47);
        return mSendCommands.run(bundle);
    }

    /**
     * Runs the caller's bundle. A success with code 53 reaches onLockFactoryReset.
     */
    @DebugLog
    public boolean setFactoryReset(Bundle bundle) {
        BLEHelper.LogInfo("QA", "SET FACTORY RESET");
        mSendCommands.setLastCommand(53);
        return mSendCommands.run(bundle);
    }

    /**
     * Runs the caller's bundle. A success with code 51 reaches onLockCalibration.
     */
    @DebugLog
    public boolean setLockCalib(Bundle bundle) {
        BLEHelper.LogInfo("QA", "SET LOCK CALIB");
        mSendCommands.setLastCommand(51);
        return mSendCommands.run(bundle);
    }

    /**
     * Runs the caller's bundle. A success with code 52 reaches onLockMagnetCalibration.
     */
    @DebugLog
    public boolean setMagnetCalib(Bundle bundle) {
        BLEHelper.LogInfo("QA", "SET MAGNET CALIB");
        mSendCommands.setLastCommand(52);
        return mSendCommands.run(bundle);
    }

    /**
     * Only queues a message and records no last command. It is called after service discovery and
     * again when FOTA service discovery fails. The reply goes to onGetCommVersionResponse.
     */
    @DebugLog
    public void getCommunicationVersion() {
        BLEHelper.LogInfo("QA", "GET COMMUNICATION VERSION");
        mHandler.sendEmptyMessage(BLECommandController.GET_COMMUNICATION_VERSION_INT);
    }

    /**
     * The command is also stored as pending so a failure can resend it through runPendingRequest.
     * Code 43 is the one onExecutionError and onTimerExpired treat as a keep-alive probe.
     */
    public void getCommVerToKeepAlive() {
        mSendCommands.setPendingCommand(BLECommandController.getCommunicationVersion());
        mSendCommands.setLastCommand(43);
        mSendCommands.run(BLECommandController.getCommunicationVersion());
    }

    /**
     * Requests the device configuration.<br>
     * The response arrives in onGetDeviceConfigResponse(Bundle response).
     *
     * @return true or false if the message was sent
     */
    @DebugLog
    public boolean getDeviceConfig() {
        BLEHelper.LogInfo("QA", "GET DEVICE CONFIG");
        mSendCommands.setLastCommand(30);
        return mSendCommands.run(BLECommandController.getDeviceConfig());
    }

    /**
     * A path to the update file is sent together with the connected lock. If code -104 fails,
     * onExecutionError tells the listener the download can be retried.
     */
    @DebugLog
    public boolean update(String path) {
        BLEHelper.LogInfo("QA", "UPDATE");
        mSendCommands.setLastCommand(-104);
        // The counter, progress and start time are set before sending; updateRemainingTime
        // measures from mStartUpdate.
        mSendCommands.startCounter();
        mTotalProgress = 0;
        mStartUpdate = System.currentTimeMillis();
        return mSendCommands.run(BLECommandController.updateLock(path, getConnectedLock()));
    }

    /**
     * Returns false without sending when the controller builds no bundle for this chunk number.
     * The connected lock must have an update loaded.
     */
    @DebugLog
    public boolean resendChunk(int chunkNumber) {
        BLEHelper.LogInfo("QA", "RESEND CHUNK");
        mSendCommands.setLastCommand(-56);
        Bundle retData = BLECommandController.resendChunk(chunkNumber, getConnectedLock().getUpdate());
        return retData != null && mSendCommands.run(retData);
    }

    /**
     * Code 48 is also the message onDownloadParamsResponse queues once chunk size and start
     * address are known.
     */
    @DebugLog
    public boolean doOTA() {
        BLEHelper.LogInfo("QA", "DO OTA");
        mSendCommands.setLastCommand(48);
        return mSendCommands.run(BLECommandController.doOta(getConnectedLock().getUpdate()));
    }

    /**
     * Updates the percent sent. The file size is rounded up to a whole multiple of ackCount so
     * that the last ack lands on 100. Example: size 990 and ackCount 100 give 1000 and a divider
     * of 10; after the first ack mTotalProgress is 100 and progress is 10, and after ten acks it
     * is 1000 and progress is 100.
     */
    public void updateOnFotaProgress(int ackCount) {
        double divider;
        double fileSize = getConnectedLock().getUpdate().getFileSize();
        double remainder = fileSize % ackCount;
        if (remainder > 0) fileSize += (ackCount - remainder);
        divider = fileSize / 100;
        // mTotalProgress grows in whole ackCount steps across calls, so it can end above the real
        // file size.
        mTotalProgress += ackCount;
        // The int cast drops the fraction, so a partial percent shows as the lower whole number.
        int progress = (int) (mTotalProgress / divider);
        getConnectedLock().getUpdate().setProgress(progress);
        // Time left is recomputed on every ack, so the estimate follows the current average speed.
        updateRemainingTime();
    }

    /**
     * Estimates the time left from the average time per unit of progress so far. Example: 20000 ms
     * elapsed with mTotalProgress 1000 gives 20 ms per unit; with a file size of 4000 the
     * remaining 3000 units take 60000 ms, which is 60 seconds, so minutes is 1, seconds is 0 and
     * the text reads "1:00 minutes".
     */
    public void updateRemainingTime() {
        Lock lock = getConnectedLock();
        long elapsed = System.currentTimeMillis() - mStartUpdate;
        float frac = (float) elapsed / mTotalProgress;
        int currentToEnd = lock.getUpdate().getFileSize() - mTotalProgress;
        long minutes, seconds;
        minutes = TimeUnit.MILLISECONDS.toSeconds((long) (currentToEnd * frac)) / 60;
        seconds = TimeUnit.MILLISECONDS.toSeconds((long) (currentToEnd * frac)) % 60;
        // Once mTotalProgress passes the file size, currentToEnd becomes negative. Negative
        // seconds then show as 00.
        getConnectedLock().getUpdate().setRemainingTime(String.format("%d:%02d minutes", minutes, seconds < 0 ? 0 : seconds));
    }

    @DebugLog
    public boolean getDeviceInfo() {
        boolean isReady;
        // Versions are compared number by number (Lock.compareVersions). A lock below "1.29r3"
        // needs a fresh IV first, so the device-info request is parked as pending and the IV
        // request is put at the front of the queue. The method returns false because nothing has
        // been sent yet.
        if (getConnectedLock().getCommVersion() != null
                && Lock.compareVersions(getConnectedLock().getCommVersion(), Lock.COMM_VERSION_1_29_R3) < 0) {
            BLEHelper.LogInfo("QA", "GET DEVICE INFO - PENDING");
            mSendCommands.setPendingCommand(BLECommandController.getDeviceInfo());
            requestIV();
            isReady = false;
        }
        else {
            BLEHelper.LogInfo("QA", "GET DEVICE INFO");
            // Code 45 matches onTimerExpired case 45, which still asks for the serial number when
            // this request times out.
            mSendCommands.setLastCommand(45);
            isReady = mSendCommands.run(BLECommandController.getDeviceInfo());
        }
        return isReady;
    }

    /**
     * Sends the admin code and the app id with a data type and length. The result is the
     * controller's send result.
     */
    public boolean getData(byte[] adminCode, byte type, byte dataLength) {
        BLEHelper.LogInfo("QA", "GET DATA");
        mSendCommands.setLastCommand(81);
        return mSendCommands.run(BLECommandController.getData(adminCode, getAppId(), type, dataLength));
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * workingListIndex becomes the lock's position in the working list, or -1 when it is not
     * there. Both branches end in connectLock, so the disconnect result only chooses the path. For
     * example, if the last lock needs a disconnect and disconnectLock returns false, connectLock
     * still runs and its result is returned.
     */
    public boolean smartConnect(Lock lastLock, Lock lock) {
        boolean isConnectAttemptSuccess = false, isResponseReceived = false;
        workingListIndex = getWorkingList().indexOf(lock);
        if(lastLock !=null && lastLock.isNeedToDisconnect()) {
            isResponseReceived = disconnectLock(false);
            if(isResponseReceived)
                isConnectAttemptSuccess = connectLock(lock);
            else return connectLock(lock);
        }
        else
            isConnectAttemptSuccess = connectLock(lock);

        return isConnectAttemptSuccess;
    }

    /**
     * Auto scan is frozen before connecting so a scan does not run during the connect attempt. On
     * success the lock's BLE index goes out in a broadcast before the listener hears about it.
     */
    @DebugLog
    public boolean connectLock(Lock lock) {
        BLEHelper.LogInfo("QA", "TRY TO CONNECT LOCK " + (lock == null ? "null" : lock.getName()));

        boolean isConnectionAttemptSuccess;
        setAutoScan(false);

        isConnectionAttemptSuccess = mSendCommands.connectDevice(lock);
        if (isConnectionAttemptSuccess) {
            BLEHelper.LogInfo("QA", "CONNECTING LOCK " + lock.getName());
            sendBroadcastWithIndex("INTENT_ACTION_TRY_TO_CONNECT", lock.getBleIndex());
            mListener.onTryToConnect();
        } else
            mListener.onConnectAttemptFailed();
        return isConnectionAttemptSuccess;
    }

    /**
     * Looks up the persisted lock by the stored last-connected name. It returns false without
     * trying when no lock by that name is stored.
     */
    public boolean connectToLastConnectedLock() {
        Lock lastLock;
        boolean retVal = false;
        lastLock = findLockOnPersistent(getLastConnectedLockName());
        if (lastLock != null)
            retVal = connectLock(lastLock);
        return retVal;
    }

    /**
     * Turns a scan result into a Lock. A device with no name gives null, which onStopScan skips. A
     * stored lock keeps its saved data: the two pending states are copied, any other state becomes
     * PAIRED, and a missing provider gets the local default. An unknown name gives a new Lock with
     * the device's state. In both cases the BLE index is the scan position.
     */
    @DebugLog
    protected Lock getLockFromDevice(BleUtils.BleDevice device, final int index) {
        Lock lock;
        if (device.name == null) {
            lock = null;
        } else {
            BLEHelper.LogInfo("QA", "LOCK FOUND: " + device.name);
            String deviceName = device.name.trim();
            lock = findLockOnPersistent(deviceName);
            if (lock != null) {
                switch (device.getLockState()) {
                    case Lock.LOCK_STATE_INITIALIZED_WITH_FAST_KEYS_PENDING:
                    case Lock.LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED:
                        lock.setInitializeState(device.getLockState());
                        break;
                    default:
                        lock.setInitializeState(Lock.LOCK_STATE_PAIRED);
                }
                lock.setBleIndex(index);
                if(lock.getProvider() == null ) lock.setProvider(Provider.LOCAL_PROVIDER_ASSA_ABLOY);
            } else {
                lock = new Lock(deviceName, device.getLockState());
                lock.setBleIndex(index);
            }
        }
        return lock;
    }

    /**
     * The return value means a scan was started, not that devices were found. It is false when a
     * scan is running or set() has not run. scanning is set before onGattDisconnected runs so the
     * forced disconnect is not reported to the listener. That call passes false, so the current
     * index is closed and the IV reset. The device list is then cleared, the scan starts with the
     * given jumps value, and the working index goes back to 0.
     */
    public boolean scanForLocks(int jumps, boolean fullScan) {
        boolean isFoundDevices = true;
        if (!scanning && bleUtils != null) {
            BLEHelper.LogInfo("QA", "START SCAN FOR LOCKS");
            scanning = true;
            this.onGattDisconnected(getCurrentLockIndex(), false);
            mFullScan = fullScan;
            bleUtils.clearDevices();
            bleUtils.scanMTLTDevices(jumps);
            workingListIndex = 0;
            mListener.onStartScan();
        } else {
            isFoundDevices = false;
        }
        return isFoundDevices;
    }

    /**
     * May return null when no lock matches the active index. Many callbacks here dereference it
     * directly and rely on a lock being connected.
     */
    public Lock getConnectedLock() {
        return findLockBleIndex(getCurrentLockIndex());
    }

    public boolean isLockConnected() {
        // COMMUNICATE is the ready state, set in onBleReady2Comm and onKdfResponse.
        return getConnectedLock() != null && getConnectedLock().getConnection() == Lock.CONNECTION.COMMUNICATE;
    }

    /**
     * Returns 0 before set() has created bleUtils.
     */
    public int getCurrentLockIndex() {
        return bleUtils != null ? bleUtils.getCurrentActiveIndex() : 0;
    }

    /**
     * Does nothing and returns false unless BLE reports a connection and a connected lock exists.
     * A lock that needs a disconnect takes the orderly path through onGattDisconnected, which
     * closes its index and resets the IV, and the result is true. Otherwise the GATT link is
     * dropped directly and the result is false. smartConnect uses this result to choose its path.
     * Auto scan is turned on in every case.
     */
    public boolean disconnectLock(boolean isUnexpected) {
        BLEHelper.LogInfo("QA", "TRY TO DISCONNECT LOCK " + (getConnectedLock() == null ? "null" : getConnectedLock().getName()));

        disconnectUnexpected = isUnexpected;
        boolean isDisconnectSuccess;
        setAutoScan(true);
        if (bleUtils != null && BleUtils.IsConnected() && getConnectedLock() != null) {
            if (getConnectedLock().isNeedToDisconnect()) {
                BLEHelper.LogInfo(TAG, "Disconnecting lock " + getConnectedLock().getName());
                onGattDisconnected(getConnectedLock().getBleIndex(), false);
                isDisconnectSuccess = true;
            } else {
                closeBleActiveConnections();
                isDisconnectSuccess = false;
            }
        } else
            isDisconnectSuccess = false;
        return isDisconnectSuccess;
    }

    /**
     * Works on the static BleUtils fields. It disconnects before closing, then clears the GATT,
     * sets the active index to -1 and clears the device. When no GATT is held, nothing changes.
     */
    public void closeBleActiveConnections() {
        if(BleUtils.mActiveGatt != null) {
            BleUtils.mActiveGatt.disconnect();
            BleUtils.mActiveGatt.close();
            BleUtils.mActiveGatt = null;
            BleUtils.mActiveIndex = -1;
            BleUtils.device = null;
        }
    }

    /**
     * Codes 43, 14 and 10 get two resends in keep-alive mode. For example, the count goes from 0
     * to 1 and the command is rerun, then from 1 to 2 and rerun again. On the third failure 2 < 2
     * is false, so the connection is dropped, the count reset and a scan started. Outside
     * keep-alive the first failure goes straight to the scan. Update codes get a retry callback
     * and broadcast, and 15 gets a broadcast. After the switch the last command is popped, and
     * every code except 43 is reported as SDK error 9.
     */
    @Override
    public void onExecutionError(byte errorCommand) {
        Bundle errorBundle = new Bundle();

        errorBundle.putInt("BUNDLE_LAST_COMMAND",
                mSendCommands.getLastCommand());


        BLEHelper.LogError("QA", BLECommandController.getCommandName(errorCommand) + " FAILED TO RUN");
        switch (errorCommand) {
            case 43:
            case 14:
            case 10:
                if (KeepAlive.isKeepAlive() && keepAliveCommVerRepeats < 2) {
                    keepAliveCommVerRepeats++;
                    mSendCommands.runPendingRequest();
                }
                else {
                    closeBleActiveConnections();
                    keepAliveCommVerRepeats = 0;
                    scanForLocks(2000, false);
                }
                break;
            case -104:
            case 48:
            case -94:
                mListener.onFotaDownloadFailedCanRetry();
                sendBroadcast("INTENT_ACTION_DOWNLOAD_UPDATE_FAILED_CAN_RETRY");
                break;
            case 15:
                sendBroadcast("INTENT_ACTION_CREATE_NEW_KEY_FAILED_CAN_RETRY");
                break;
            default:
                break;
        }
        mSendCommands.popLastCommand();
        if (errorCommand != 43)
            mListener.onError(new Error(Error.ErrorDomain.SDK, 9, BLECommandController.getCommandName(errorCommand)));
    }

    /**
     * Only logs. The listener is not told about send errors.
     */
    @Override
    public void onSendError() {
        BLEHelper.LogError(TAG, "ON SEND ERROR");
        BLEHelper.LogError("QA", "ON SEND ERROR");
    }

    /**
     * Resets scan and list state, reports the GATT status as a BLE error and closes the index
     * saved by getConnectedLockIndex. That may differ from the current active index.
     */
    @Override
    public void onGattError(int gattErrorStatus) {
        workingListIndex = 0;
        clearLists();
        scanning = false;
        bleUtils.clearDevices();
        mListener.onError(new Error(Error.ErrorDomain.BLE, gattErrorStatus, ""));
        bleUtils.close(backupLastIndex);
        BLEHelper.LogError("QA", "ON GATT ERROR");
    }

    /**
     * Disconnects first, then empties the lock lists and the scanned device list. The disconnect
     * is not marked unexpected.
     */
    public void clearListAndConnectedDevices() {
        Log.d(TAG, "CLEAR DEVICES");
        workingListIndex = 0;
        disconnectLock(false);
        clearLists();
        bleUtils.clearDevices();
    }

    @Override
    public void onRequestControlWrite() {

    }

    @Override
    public void onResponseControlChanged() {

    }

    @Override
    public void onResponsePrimaryChanged() {

    }

    @Override
    public void onResponseControlRead() {
        Log.d(TAG, "On Response Control Read");
    }

    @Override
    public void onResponsePrimaryRead() {
        Log.d(TAG, "On Response Primary Read");
    }

    /**
     * The recovered lock becomes the last connected lock. Its handshake id is stored under the
     * trimmed name and persisted, so a later createAES takes the KDF path. Device info is asked
     * for 400 ms later.
     */
    @Override
    public void onRecoverOwnerResponse(Bundle response) {
        BLEHelper.LogInfo("QA", "ON RECOVER RESPONSE");
        byte myId;
        setLastConnectedLockName(getConnectedLock().getName());
        getSortedList();


        myId = response.getByte("BLE_ID");
        SecUtils.setPersistentHandshakeId(getConnectedLock().getName().trim(), myId);
        SecUtils.storePersistentForLock(getConnectedLock().getName().trim());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceInfo();
            }
        }, 400);

        mListener.onLockRecover(response);
    }

    /**
     * Queues message 11, the code doHandshake records, so the handshake follows the public key
     * exchange.
     */
    @Override
    public void onSendPublicKeyResponse(Bundle response) {
        BLEHelper.LogInfo("QA", "ON SEND PUBLIC KEY RESPONSE");
        mHandler.sendEmptyMessage(11);
    }

    /**
     * Only logs. The handshake reply triggers nothing further here.
     */
    @Override
    public void onHandshakeResponse(final Bundle response) {
        BLEHelper.LogInfo("QA", "ON HANDSHAKE RESPONSE");
    }

    @Override
    public void onSetOwnerResponse(Bundle response) {
        BLEHelper.LogInfo("QA", "ON SET OWNER RESPONSE");

        byte myId;
        myId = response.getByte("BLE_ID");
        Lock.updateLockFromBundle(getConnectedLock(), response);
        // The listener gives the lock the name it was set up with, so it runs before the id is
        // stored.
        mListener.onSetOwner(response);
        SecUtils.setPersistentHandshakeId(getConnectedLock().getName().trim(), myId);
        SecUtils.storePersistentForLock(getConnectedLock().getName().trim());
        // Same 400 ms delayed device info request as after recovery. The list is re-sorted after
        // the request is scheduled.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceInfo();
            }
        }, 400);

        getSortedList();

    }

    @Override
    public void onLastRequestSuccess() {
        Bundle bundle = new Bundle();

        bundle.putInt("BUNDLE_LAST_COMMAND",
                mSendCommands.getLastCommand());

    }

    /**
     * Entry point of connection setup. Asking for the communication version leads to
     * onGetCommVersionResponse.
     */
    @Override
    public void onDiscoverServiceDone() {
        BLEHelper.LogInfo("QA", "ON DISCOVER SERVICE DONE");
        Lock lock = getConnectedLock();
        // Runs only for a lock that is not already CONNECTED or ready (COMMUNICATE), so a repeated
        // discovery does not ask for the comm version again.
        if (lock != null && lock.getConnection() != Lock.CONNECTION.CONNECTED && lock.getConnection() != Lock.CONNECTION.COMMUNICATE) {
            // Marked CONNECTED before the request goes out, so a second discovery callback skips
            // this block.
            lock.setConnection(Lock.CONNECTION.CONNECTED);
            Log.i(TAG, "Connected to " + lock.getName());
            this.getCommunicationVersion();
        }
    }

    /**
     * Only logs.
     */
    @Override
    public void onCreateService(BluetoothLeService bluetoothService) {
        Log.d(TAG, "lock manager connected to service");
    }

    @Override
    public void onGetDeviceConfigResponse(Bundle response) {
        BLEHelper.LogInfo("QA", "ON GET DEVICE CONFIG RESPONSE");
        // Overwrites whatever the lock sent for this field with PASSCODE_FIELD_EMPTY before the
        // bundle is merged into the lock.
        response.putByte("OWNER_UNLOCK_CODE_REQUIRED",
                (byte) Lock.PASSCODE_FIELD_EMPTY);

        updateSavedLock(Lock.updateLockSupport(getConnectedLock(), response));
        // Unlock and secure lock are answered with a device config reply, so their timers, 17 and
        // 18, are stopped here. The last command code then decides between onLockUnlock and
        // onGetDeviceConfig.
        bleUtils.stopTimer(17);
        bleUtils.stopTimer(18);
        if (mSendCommands.getLastCommand() == 17
                || mSendCommands.getLastCommand() == 18) {
            mListener.onLockUnlock();
        }
        else mListener.onGetDeviceConfig(getConnectedLock());
    }

    /**
     * Each key record becomes a User. The name is decoded from raw bytes with the platform default
     * charset. The same list is stored on the connected lock and given to the listener.
     */
    @Override
    public void onGetKeysResponse(ArrayList<BleUtils.LockKeyData> lockKeysList) {
        BLEHelper.LogInfo("QA", "ON GET KEYS RESPONSE");
        ArrayList<User> users = new ArrayList<>();
        for (int i = 0; i < lockKeysList.size(); i++) {
            int role = lockKeysList.get(i).role;
            int status = lockKeysList.get(i).state;
            String name = new String(lockKeysList.get(i).user);
            User user = new User(name, role, status);
            users.add(user);
        }

        getConnectedLock().setLockUsers(users);
        mListener.onGetUsers(users);
    }

    /**
     * The lock's error code becomes a LOCK-domain error with the text from its string resource.
     */
    @Override
    @DebugLog
    public void onRequestError(Bundle response) {
        BLEHelper.LogError("QA", "ON REQUEST ERROR - ERROR CODE: " + BLEHelper.getErrorCode(response));
        int errorCode = BLEHelper.getErrorCode(response);
        mListener.onError(new Error(Error.ErrorDomain.LOCK, errorCode, EntrLockSdk.getAppContext().getString(BLEHelper.getErrorResource(errorCode))));
    }

    /**
     * Setting the flag here means any disconnect after this point counts as unexpected unless
     * disconnectLock or a GATT error changes it.
     */
    @Override
    public void onGattConnected(int index) {
        BLEHelper.LogInfo("QA", "ON GAT CONNECTED");
        disconnectUnexpected = true;
        mListener.onBluetoothGattConnected();
    }

    /**
     * Failed discovery drops the lock and flags the disconnect as unexpected.
     */
    @Override
    public void onDiscoverServiceFailed() {
        BLEHelper.LogError("QA", "ON DISCOVER SERVICE FAILED");
        disconnectLock(true);
    }

    @Override
    @DebugLog
    public void onBleReady2Comm(Bundle response) {
        Lock.updateLockFromBundle(getConnectedLock(), response);
        // Device info goes to the front of the queue. The lock is marked ready (COMMUNICATE) only
        // 400 ms later, and the callback then depends on whether its comm version is old.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                getDeviceInfo();
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getConnectedLock() != null) {
                    getConnectedLock().setConnection(Lock.CONNECTION.COMMUNICATE);
                    BLEHelper.LogInfo("QA", "ON LOCK READY TO COMMUNICATE");
                    if (getConnectedLock().isLockCommVersionOld())
                        mListener.onLockConnection(true);
                    else mListener.onReadyToCommunicate();
                }
            }
        }, 400);
    }

    @Override
    @DebugLog
    public void onResponseSecondaryChanged() {
    }

    /**
     * Stores the handshake id under the trimmed name, like set owner and recovery, but asks for no
     * device info. The reply goes to the listener wrapped in an Intent with the response extras.
     */
    @Override
    @DebugLog
    public void onGetNewKeyResponse(Bundle response) {
        BLEHelper.LogInfo("QA", "ON GET NEW KEY RESPONSE");

        byte myId;
        myId = response.getByte("BLE_ID");
        Lock lock = getConnectedLock();
        lock = Lock.updateLockFromBundle(lock, response);
        SecUtils.setPersistentHandshakeId(lock.getName().trim(), myId);
        SecUtils.storePersistentForLock(lock.getName().trim());
        Intent intent = new Intent("INTENT_ACTION_GET_NEW_KEY_RESPOND");
        intent.putExtras(response);
        mListener.onGetNewKey(intent);
    }

    /**
     * Rebuilds locksFound from the scan results. A device with the same name as one already added
     * is skipped, so the first of duplicates wins. For example, three results named A, B, A give
     * two locks, A and B, and A keeps the first scan index.
     */
    @Override
    @DebugLog
    public void onStopScan() {
        BLEHelper.LogInfo("QA", "ON STOP SCAN");
        scanning = false;
        locksFound.clear();
        boolean sameLock;
        int count = bleUtils.getDeviceSize(true);

        for (int j = 0; j < count; j++) {
            sameLock = false;
            Lock lock = getLockFromDevice(bleUtils.getDevice(true, j), j);
            if (lock != null) {
                for (int i = 0; i < locksFound.size(); i++) {
                    if (lock.getName().equals(locksFound.get(i).getName())) {
                        sameLock = true;
                    }
                }
                if (!sameLock) {
                    locksFound.add(lock);
                }
            }
        }
        BLEHelper.LogInfo("QA", "TOTAL LOCKS FOUND:" + locksFound.size());
        for (Lock l : locksFound)
            Log.d("QA", "LOCK NAME: " + l.getName());
        // The sorted list updates the persisted locks before the listener gets locksFound.
        updatesLocksAtPersistent(sortWorkingList(locksFound));
        sortWorkingList(locksFound);
        mListener.onStopScan(locksFound);
    }


    /**
     * The command byte from the reply picks the listener method. These codes match the ones the
     * sending methods record, and any other code is ignored.
     */
    @Override
    @DebugLog
    public void onRequestSuccess(Bundle response) {
        byte cmd = response.getByte("COMMAND");
        BLEHelper.LogInfo("QA", "ON REQUEST SUCCESS CODE:"+cmd);
        switch (cmd) {
            case 47:
                mListener.onUpdateLockSettings();
                break;
            case 52:
                mListener.onLockMagnetCalibration();
                break;
            case 51:
                mListener.onLockCalibration();
                break;
            case 53:
                mListener.onLockFactoryReset();
                break;
            case 32:
                mListener.onEnableUser();
                break;
            case 29:
                mListener.onDisableUser();
                break;
            case 28:
                mListener.onDeleteUser();
                break;
            case 15:
                mListener.onCreateNewKey();
                break;
            default:
                break;
        }
    }

    /**
     * Keep-alive is stopped and auto scan turned back on even when no lock matches the index. For
     * a matched lock the session is reset. After a GATT error the disconnect is reported as
     * expected. Otherwise the index is closed and the IV reset. The listener hears nothing while a
     * scan runs.
     */
    @Override
    @DebugLog
    public void onGattDisconnected(int index, boolean gattError) {
        BLEHelper.LogInfo("QA", "ON GATT DISCONNECT");
        KeepAlive.getInstance().kill();
        setAutoScan(true);
        Lock lock = findLockBleIndex(index);
        if (lock != null) {
            lock.setConnection(Lock.CONNECTION.DISCONNECTED);
            lock.resetSession();
            if (gattError) {
                disconnectUnexpected = false;
            } else {
                bleUtils.close(index);
                SecUtils.resetNextIv2();
            }

            if (!scanning) mListener.onLockDisconnected(disconnectUnexpected);
        }
    }

    /**
     * Only logs.
     */
    @Override
    @DebugLog
    public void onStatusResponse(Bundle response) {
        Log.d(TAG, "On Status Response");
    }

    /**
     * Marks the lock ready (COMMUNICATE) directly, the other place besides onBleReady2Comm that
     * does so, then merges the reply into the lock.
     */
    @Override
    @DebugLog
    public void onKdfResponse(Bundle response) {
        Log.d(TAG, "On KDF Response");
        BLEHelper.LogInfo("QA", "ON KDF RESPONSE");
        getConnectedLock().setConnection(Lock.CONNECTION.COMMUNICATE);
        Lock.updateLockFromBundle(getConnectedLock(), response);
        mListener.onDoKdf();
    }

    public boolean isNeedFullScan() {
        return mFullScan;
    }

    /**
     * Outside a full scan, the first device named like the last connected lock is handed to the
     * listener by index and the scan is stopped. An empty stored name never matches, and other
     * devices are only logged.
     */
    @Override
    public void onLeScanDeviceFound(BleUtils.BleDevice device, int index) {
        if (!getLastConnectedLockName().isEmpty() && getLastConnectedLockName().trim().equals(device.name.trim()) && !mFullScan) {
            BLEHelper.LogInfo("QA", "ON LE SCAN DEVICE FOUND - LAST CONNECTED LOCK FOUND: " + getLastConnectedLockName() + ", STOPPING SCAN");
            mListener.onLastConnectedDeviceFound(index);
            stopScan();
            mFullScan = true;
        } else {
            BLEHelper.LogInfo("QA", "ON LE SCAN DEVICE FOUND: " + device.name.trim() + " --> STATUS: " + device.getLockState());
        }
    }

    /**
     * Only logs the count.
     */
    @Override
    public void onGetKeysLeft(int keysLeft) {
        Log.d(TAG, "keys left " + keysLeft);
    }

    /**
     * Also saves the index for onGattError, which closes that saved index.
     */
    public int getConnectedLockIndex() {
        backupLastIndex = bleUtils.getCurrentActiveIndex();
        return bleUtils.getCurrentActiveIndex();
    }

    /**
     * Returns null for an empty list or an index out of range, such as the -1 smartConnect sets
     * for a lock that is not in the list.
     */
    @DebugLog
    public Lock getCurrentLockFromWorkingList() {
        return (workingList.size() > 0 && workingListIndex < workingList.size() && workingListIndex >= 0) ?
                workingList.get(workingListIndex) : null;
    }

    @DebugLog
    public int getWorkingListIndex() {
        return workingListIndex;
    }

    public void setWorkingListIndex(int index) {
        workingListIndex = index;
    }

    /**
     * Decoded from raw bytes with the platform default charset.
     */
    @Override
    @DebugLog
    public void onGetCommVersionResponse( Bundle response ){
        // In keep-alive mode the reply only refreshes the stored version and does not restart the
        // setup sequence. Any reply clears the keep-alive retry count.
        byte[] commVerBytes = response.getByteArray("COMM_VERSION");
        getConnectedLock().setCommunicationVersion(new String(commVerBytes));
        keepAliveCommVerRepeats = 0;
        if (!KeepAlive.isKeepAlive()) {
            // An old version skips the supported-versions query and continues at once. A newer one
            // first asks for supported versions, and onGetSupportedVersion then continues.
            if (getConnectedLock().isLockCommVersionOld())
                handleCommunicationRespond();
            else
                mHandler.sendEmptyMessage(BLECommandController.GET_COMMUNICATION_VERSION_SUPPORT_INT);
        }
    }

    /**
     * A missing list keeps whatever supported versions the lock already had. Outside keep-alive,
     * setup continues either way.
     */
    @Override
    public void onGetSupportedVersion( Bundle response ) {
        byte[] bNewCommVersions = response.getByteArray("STR_SUPPORTED_COMMUNICATION_VERSION");
        if(bNewCommVersions!=null)
           getConnectedLock().setSupportedCommVersion(BLEHelper.readSupportedVersions(bNewCommVersions));
        if (!KeepAlive.isKeepAlive())
            handleCommunicationRespond();
    }

    /**
     * Posted to the handler so it runs after queued work. A lock without FOTA and config support
     * goes straight to key exchange. Otherwise initFota runs, and onDiscoverFotaServiceDone later
     * calls createAES outside keep-alive.
     */
    private void handleCommunicationRespond() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getConnectedLock() != null && getConnectedLock().isNotSupportFotaAndLockConfig())
                    createAES();
                else
                    bleUtils.initFota();
            }
        });
    }

    /**
     * A stored id of -1 means no handshake id is stored for this lock name, so message 10 starts
     * the public key exchange. Any other id goes to message 14, the KDF code. Ids are stored by
     * the set owner, recovery and new key replies.
     */
    @DebugLog
    private void createAES() {
        if (SecUtils.getPersistentHandshakeId(getConnectedLock().getNameTrim()) == -1)
            mHandler.sendEmptyMessage(10);
        else mHandler.sendEmptyMessage(14);
    }

    /**
     * The version string is split at the letters B, M, N and F, and parts 1 to 3 are read. A
     * string such as "B1M2N3" splits into "", "1", "2", "3", giving BLE 1, MCU 2 and radio 3. The
     * model split works the same way with H, D and L, and part 3 is the bootloader. A failed parse
     * is logged, and fields already set stay as they are.
     */
    @Override
    @DebugLog
    public void onGetDeviceInfoResponse(Bundle response) {
        BLEHelper.LogInfo("QA", "ON GET DEVICE INFO RESPONSE");
        byte[] deviceId = response.getByteArray("DEVICE_ID");
        getConnectedLock().setId(Base64.encodeToString(deviceId, Base64.NO_WRAP));

        byte[] updateStatus = response.getByteArray("DEVICE_UPDATE_STATUS");
        getConnectedLock().setVersionStatus(updateStatus);

        //first read Lock version
        byte[] ba_codeVersion = response.getByteArray("DEVICE_CODE_VERSION");
        String codeVersion = BLEHelper.readVersion(ba_codeVersion);
        getConnectedLock().setVersion(codeVersion);
        try {
            String[] split = codeVersion.split("B|M|N|F");
            getConnectedLock().setBleVersion(split[1]);
            getConnectedLock().setMcuVersion(split[2]);
            getConnectedLock().setRadioVersion(split[3]);

        } catch (Exception e) {
            BLEHelper.LogError("QA", "OnDeviceInfo Response - Versions parse failed: " + e.getMessage());
        }

        //second read Lock model
        try {
            byte[] ba_codeModel = response.getByteArray("DEVICE_MODEL");
            String codeModel = BLEHelper.readVersion(ba_codeModel);
            getConnectedLock().setModel(codeModel);
            String[] split = codeModel.split("H|D|L");
            getConnectedLock().setBootloaderVersion(split[3]);
        } catch (Exception e) {
            BLEHelper.LogError("QA", "OnDeviceInfo Response - Model parse failed: " + e.getMessage());
        }
        BLEHelper.LogInfo("QA", "Version: " + getConnectedLock().getVersion() + " | Model: " +
                getConnectedLock().getModel() + " | ID: " + getConnectedLock().getId());

        // A pending update is reported and the lock is saved before the branch, so both comm
        // version paths persist the new data.
        if (getConnectedLock().hasUpdate()) reportInstall(getConnectedLock());
        updateSavedLock(getConnectedLock());

        // An old comm version has no serial number step. Firmware mode 0 is set and owners are
        // registered here. Newer versions queue the serial number request at the front and check
        // the version again when it runs.
        if (getConnectedLock().isLockCommVersionOld()) {
            setFirmwareMode((byte) 0);
            if(getConnectedLock().getKey() != null && getConnectedLock().getKey().getUser() != null &&
                   getConnectedLock().getKey().getUser().isOwner())
                       registerIfNeeded(getConnectedLock());
        } else {
            mHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (!getConnectedLock().isLockCommVersionOld())
                        getLockSN();
                }
            });
        }
    }

    /**
     * The timer number arrives narrowed to a byte. The message shows its name and its unsigned
     * value. Without a connected lock every timeout is reported as SDK error 5. With a lock, the
     * timer number itself is the error code, and some timers continue setup anyway: a missing
     * serial number reply still starts keep-alive from version 1.29r5 on, a missing IV reply still
     * runs the pending command, and a missing device info reply still asks for the serial number.
     */
    @Override
    @DebugLog
    public void onTimerExpired(byte timerNumber) {
        String strError = "Command Time out : " +
                BLECommandController.getCommandName(timerNumber) +
                " command :" + (timerNumber & 0xff);
        BLEHelper.LogWarning("QA", strError);
        if (getConnectedLock() == null) {
            mListener.onError(new Error(Error.ErrorDomain.SDK,
                    5, "Lock was disconnected"));
            // The connect timer (1000) arrives narrowed to a byte, as TimerHandler passes it.
            if(timerNumber == (byte) 1000) {
                closeBleActiveConnections();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectLock(getCurrentLockFromWorkingList());
                    }
                }, 500);
            }
        } else {
            mListener.onError(new Error(Error.ErrorDomain.SDK,
                    timerNumber, BLECommandController.getCommandName(timerNumber)));
            switch (timerNumber) {
                case 72:
                    String commVersion = getConnectedLock().getCommVersion();
                    if (!KeepAlive.isKeepAlive() && commVersion != null && Lock.compareVersions(commVersion, Lock.COMM_VERSION_1_29_R5) >= 0)
                        KeepAlive.getInstance().sendKeepAlive();
                    break;
                case -93:
                    mSendCommands.runPendingRequest();
                    break;
                case 45:
                    if (!getConnectedLock().isLockCommVersionOld())
                        getLockSN();
                    break;
                // A missing comm version reply in keep-alive mode is probed again. Otherwise the
                // link is dropped and the working-list lock is reconnected after 500 ms.
                case 43:
                    if (KeepAlive.isKeepAlive()) {
                        getCommVerToKeepAlive();
                    }
                    else {
                        keepAliveCommVerRepeats = 0;
                        closeBleActiveConnections();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectLock(getCurrentLockFromWorkingList());
                            }
                        }, 500);
                    }

                    break;
            }
        }
    }

    /**
     * The IV is stored for the next encrypted send. Chunk size and start address are converted
     * from bytes. Message 48, the doOTA code, is queued before the listener is notified.
     */
    @Override
    @DebugLog
    public void onDownloadParamsResponse(Bundle data) {
        BLEHelper.LogInfo("QA", "ON DOWNLOAD PARAMS RESPONSE");
        byte[] bb_StartAddr = data.getByteArray("PREFERRED_START_ADDRESS");
        byte[] bb_ChunkSize = data.getByteArray("PREFERRED_CHUNK_SIZE");
        byte[] iv = data.getByteArray("IV");
        SecUtils.setNextIv2(iv);
        getConnectedLock().getUpdate().setPreferredSize(Utils.toInt(bb_ChunkSize));
        getConnectedLock().getUpdate().setPreferredStart(Utils.toInt(bb_StartAddr));
        mHandler.sendEmptyMessage(48);

        mListener.onDownloadParams();
    }

    /**
     * A failed status is stored on the update as its content. A successful download then either
     * needs a restart, judged from the DP content byte, or is complete.
     */
    @Override
    @DebugLog
    public void onDownloadCompleteResponse(Bundle data) {
        byte downloadStatus = data.getByte("DOWNLOAD_COMPLETE_STATUS");
        byte dpContent = data.getByte("DP_CONTENT");

        BLEHelper.LogInfo("QA", "ON DOWNLOAD COMPLETE RESPONSE: " + (UpdatePref.isFailed(downloadStatus) ? "Failed" : "Succeeded"));

        if (UpdatePref.isFailed(downloadStatus)) {
            BLEHelper.LogInfo("QA", UpdatePref.getFailedReason(downloadStatus));
            getConnectedLock().getUpdate().setContent(downloadStatus);
            mListener.onFotaDownloadFailed();
        } else if (UpdatePref.needRestart(dpContent)) {
            mListener.onFotaDownloadNeedRestart();
        } else {
            mListener.onFotaDownloadComplete();
        }
    }

    /**
     * The base install runs first. The locks are then saved before message -98 is queued.
     */
    @Override
    public void install() {
        super.install();
        BLEHelper.LogInfo("QA", "INSTALL UPDATE");
        saveLocksAtPersistent(); // saves all locks before ota update
        mHandler.sendEmptyMessage(-98);
    }

    /**
     * Only logs.
     */
    @Override
    @DebugLog
    public void onInstallStatus(Bundle response) {
        BLEHelper.LogInfo("QA", "ON INSTALL STATUS");
    }

    /**
     * For example, with ack entries {0, 0, 1, 0}, the first non-zero entry is at index 2, so
     * message 789 carries arg1 2. With status 0, message -100 carries the preferred chunk size.
     * Both branches record -100 as the last command.
     */
    @Override
    public void onDownloadChunkStatus(Bundle data) {
        byte[] chunkNumBytes = data.getByteArray("CHUNK_NUM");
        int chunkNum = Utils.toInt(chunkNumBytes);
        BLEHelper.LogInfo("QA", "ON DOWNLOAD CHUNK STATUS - " + chunkNum);

        byte chunkStatus = data.getByte("DOWNLOAD_CHUNK_STATUS");
        Message message = new Message();
        if (getConnectedLock() == null) {
            mListener.onError(new Error(Error.ErrorDomain.SDK,
                    5, "Lock was disconnected"));
        } else {
            // A non-zero status resends the first chunk whose ack entry is not 0. If every entry
            // is acked, the index equals the array length.
            if (chunkStatus != 0) {
                int[] ackArray = getConnectedLock().getUpdate().getAckArray();
                int missedIndex;
                for (missedIndex = 0; missedIndex < ackArray.length; missedIndex++) {
                    if (ackArray[missedIndex] != 0) {
                        break;
                    }
                }
                message.arg1 = missedIndex;
                message.what = 789;
            } else {
                message.arg1 = getConnectedLock().getUpdate().getPreferredSize();
                message.what = -100;
            }
            mSendCommands.setLastCommand(-100);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Only logs.
     */
    @Override
    @DebugLog
    public void onGetErrorsResponse(Bundle data) {
        BLEHelper.LogWarning("QA", "ON ERROR RESPONSE");
    }


    /**
     * The IV is stored for the next encrypted send before message -92 is queued. A null IV is only
     * logged and nothing further is sent.
     */
    @Override
    @DebugLog
    public void onGetIvResponse(Bundle data) {
        BLEHelper.LogInfo("QA", "ON GET IV RESPONSE");
        byte[] iv = data.getByteArray("IV");
        if(iv == null) BLEHelper.LogError(TAG, "IV is null");
        else{
            SecUtils.setNextIv2(iv);
            mHandler.sendEmptyMessage(-92);
        }
    }

    /**
     * When the FOTA service is not found, setup goes back to asking the communication version.
     */
    @Override
    @DebugLog
    public void onDiscoverFotaServiceFailed() {
        getCommunicationVersion();
        BLEHelper.LogError("QA", "ON DISCOVER FOTA SERVICE FAILED");
    }

    /**
     * In keep-alive mode the key exchange is not restarted.
     */
    @Override
    @DebugLog
    public void onDiscoverFotaServiceDone() {
        BLEHelper.LogInfo("QA", "ON DISCOVER FOTA SERVICE DONE");
        if (!KeepAlive.isKeepAlive())
            createAES();
    }

    /**
     * The serial number is stored and passed on only when it is a legal lock name. An illegal one
     * reaches no listener call, and a missing one reaches the listener as "". Outside NIZ_YALE
     * firmware, owners are registered and keep-alive starts from version 1.29r5 on. A missing key
     * or user there is caught and logged. The listener always gets onLockConnection(true) at the
     * end.
     */
    @Override
    public void onGetLockSnResponse(final Bundle data) {
        BLEHelper.LogInfo("QA", "ON GET LOCK SN RESPONSE");
        getConnectedLock().setSnResponseArrived(true);
        String sn;
        byte[] bytes = data.getByteArray("STR_LOCK_SN");
        if (bytes != null) {
            sn = new String(bytes);
            if (BLEHelper.isLockNameLegal(sn)) {
                BLEHelper.LogInfo("QA", "LOCK SN :"  + sn);
                getConnectedLock().setLockSn(sn);
                mListener.onGetLockSn(sn);
            }
        } else mListener.onGetLockSn("");
        byte fwMode = data.getByte("STR_FIRMWARE_MODE");
        setFirmwareMode(fwMode);
        if (!TextUtils.equals(getConnectedLock().getFirmware(), "NIZ_YALE")) {
            try {
                if (getConnectedLock().getKey().getUser().isOwner())
                    registerIfNeeded(getConnectedLock());
            } catch (Exception ex) {
                BLEHelper.LogError("QA", "onGetLockSnResponse - Check isOwner failed: " + ex.getMessage());
            }
            String commVersion = getConnectedLock().getCommVersion();
            if (commVersion != null && Lock.compareVersions(commVersion, Lock.COMM_VERSION_1_29_R5) >= 0)
                KeepAlive.getInstance().sendKeepAlive();
        }
        mListener.onLockConnection(true);
    }

    /**
     * Modes 0, 1 and 2 set EURO, DB and NIZ_YALE. Only EURO turns the latch on. Any other value
     * falls back to EURO with the latch on.
     */
    private void setFirmwareMode(byte fwMode) {
        switch (fwMode) {
            case 0:
                BLEHelper.LogInfo("QA", "FIRMWARE MODE : ENTR_EURO");
                getConnectedLock().setFirmware("ENTR_EURO");
                getConnectedLock().setLatchEnabled(true);
                break;
            case 1:
                BLEHelper.LogInfo("QA", "FIRMWARE MODE : ENTR_DB");
                getConnectedLock().setFirmware("ENTR_DB");
                getConnectedLock().setLatchEnabled(false);
                break;
            case 2:
                BLEHelper.LogInfo("QA", "FIRMWARE MODE : NIZ_YALE");
                getConnectedLock().setFirmware("NIZ_YALE");
                getConnectedLock().setLatchEnabled(false);
                break;
            default:
                getConnectedLock().setFirmware("ENTR_EURO");
                getConnectedLock().setLatchEnabled(true);
        }
    }

    /**
     * The flag is stored inverted as scan freeze. Before set() has created bleUtils, nothing
     * changes.
     */
    public void setAutoScan(boolean state) {
        Log.d(TAG, "Auto scan:" + (state ? " ON" : " OFF"));
        if (bleUtils != null)
            bleUtils.setScanFreeze(!state);
    }

    public BleUtils getBle() {
        return bleUtils;
    }


    /**
     * The lock is found by the package's lock id. The package is stored only when the lock has no
     * update yet. The listener hears about it only when that lock is the connected one.
     */
    @Override
    @DebugLog
    public void onExtractComplete(com.renbevex.client.Package pkg) {
        BLEHelper.LogInfo("QA", "ON EXTRACT UPDATE COMPLETE");
        Lock lock = getLockByIdentifier(pkg.lockId);
        if (!lock.hasUpdate()) {
            lock.deleteUpdate();
            lock.setUpdate(pkg);
        }
        if (lock.equals(getConnectedLock())) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("lock", lock);
            mListener.onExtractUpdateComplete(lock);

        }
    }

    /**
     * Posted to the handler, so the stop runs after messages already queued.
     */
    @DebugLog
    public void stopScan() {
        BLEHelper.LogInfo("QA", "STOP SCAN");
        this.mHandler.post(bleUtils.mStopRunnable);
    }

    /**
     * Turns timer messages into onTimerExpired calls. The what value is narrowed to a byte, so ids
     * outside the byte range wrap. That is why onTimerExpired compares against (byte) 1000.
     */
    public static class TimerHandler extends Handler {
        private final ITimer iTimer;

        @DebugLog
        public TimerHandler(ITimer iTimer) {
            this.iTimer = iTimer;
        }

        @Override
        @DebugLog
        public void handleMessage(Message msg) {
            iTimer.onTimerExpired((byte) msg.what);
        }
    }

    @DebugLog
    public TimerHandler getTimer() {
        return timerHandler;
    }

    /**
     * Auto scan is turned on or off according to the base class's isAutoScanNeedToTurnOn. set()
     * calls this as its last step.
     */
    @DebugLog
    public void handleServiceOnOff() {
        setAutoScan(isAutoScanNeedToTurnOn());
    }

}

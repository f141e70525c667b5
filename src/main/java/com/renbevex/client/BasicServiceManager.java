/*
 * A single shared instance connects an Android app to a native device-management engine in the
 * "smm" library. Calls such as checkForUpdate, downloadUpdate, registerLock and reportResult build
 * named Event objects and pass their serialized bytes to the engine through ipcSendEvent. Bytes
 * coming back into recvEvent are decoded and routed by handleEvent to the matching Notification
 * callback. initEngine must run first: it stores the context and callbacks, unpacks assets, loads
 * the library, sets up alarms, starts the engine, then registers battery, connectivity and
 * telephony listeners that report device status to the engine as events. The static
 * m_initEngineResult gates every path, since events flow in either direction only while it is 0,
 * and destroyBasicServiceManager undoes the registrations and stops the engine.
 */
package com.renbevex.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melvelia.multilocksdk.update.Helper.ICopyFiles;
import com.renbevex.app.Event;
import com.renbevex.app.EventVar;
import com.renbevex.vdm.comm.VdmComm;
import com.renbevex.vdm.comm.VdmCommException;
import com.renbevex.vdm.comm.VdmCommFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Android Manager class
 */
public class BasicServiceManager {

    /**
     * Action of the private alarm broadcast; getAlarmIntent builds every alarm intent with it and
     * initAlarmManager filters on it, so both sides must keep the same string.
     */
    private static final String INTENT_SET_ALARM = "com.renbevex.client.SET_ALARM";

    private static final String LOG_TAG = "BasicServiceManager";

    public static final int ERR_TYPE_DL_GENERAL = 0x6380;

    public static final int ERR_TYPE_DL_NETWORK = 0x6381;

    public static final int ERR_TYPE_IN_PROGRESS = 0x10003;

    public static final int ERR_TYPE_NETWORK_INACTIVE = 0x10004;

    /**
     * Intent extra that carries the alarm id; the alarm receiver reads it with a default of 0 and
     * ignores 0, so alarm ids passed to setAlarm have to be nonzero to reach the engine.
     */
    private static final String ALARM_ID = "alarmId";

    /**
     * Obtained in initConnectivityManager; destroyBasicServiceManager uses it again to detach the
     * phone listener.
     */
    protected TelephonyManager m_telephonyManager;

    /**
     * Static and assigned only by initAlarmManager, so setAlarm and resetAlarm depend on
     * initEngine having run first.
     */
    private static AlarmManager m_alarmManager;

    /**
     * Built once in the static initializer below, and the constructor is private, so getInstance
     * returns this same object on every call.
     */
    private static BasicServiceManager mInstance;

    /**
     * Null until initEngine stores it; registerLock, updateInventoryFile and the unregister-result
     * branch test it before touching the files directory.
     */
    private static Context mContext = null;

    /**
     * Created in initEngine with a connection timeout of 20; if the constructor throws
     * VdmCommException the field stays null and engine start-up carries on.
     */
    private static VdmComm m_comm;

    /**
     * Holds -1 until the native initEngine returns, and 0 means the engine started; sendEvent,
     * recvEvent, both broadcast receivers and getCurrentPhase check it, and
     * destroyBasicServiceManager puts it back to -1.
     */
    private static int m_initEngineResult = -1;

    /**
     * Created and registered by initConnectivityManager only when a ConnectivityManager is
     * available.
     */
    private ConnectivityStateChangeReceiver stateChangeReceiver;

    private DilPhoneStateListener phoneListener;

    /**
     * Callback target supplied to initEngine; handleEvent calls it for each result event from the
     * engine, so it has to be set before the engine replies.
     */
    private Notification mNotification = null;

    /**
     * List parsed from the most recent download-result event; it is kept between events, so a
     * later download result with no list info reports this stored list again.
     */
    private List<Package> downloadedLocks = null;

    private Properties proVersion = new Properties();

    static {
        // Creating the instance at class load means getInstance never returns null, even before
        // initEngine.
        mInstance = new BasicServiceManager();
    }

    private BasicServiceManager() {

    }

    /**
     * @return BasicServiceManager
     */
    public static BasicServiceManager getInstance() {
        return mInstance;
    }

    /**
     * @return the current phase
     */
    public int getCurrentPhase() {
        // Returns -1 while the engine is not started; otherwise the value comes from the native
        // engine.
        int phase = -1;
        if (m_initEngineResult != 0) {
            Log.d(LOG_TAG, "getCurrentPhase:wrong");
            phase = -1;
        } else {
            // The native phase query is made twice, once for the log line and once for the
            // returned value, so both calls reach the engine.
            Log.d(LOG_TAG, "getCurrentPhase:" + getCurrentPhaseInBL());
            phase = getCurrentPhaseInBL();
        }
        return phase;
    }

    /**
     * check for update
     */
    public void checkForUpdate() {
        Log.d(LOG_TAG, "checkForUpdate");
        // The engine answers with APP_MSG_UI_CHECK_RESULT, which handleEvent turns into
        // onCheckForUpdate when the answer lists any locks.
        Event event = new Event("APP_MSG_DM_CHECK");
        sendEvent(event);
    }

    /**
     * download update
     */
    public void downloadUpdate() {
        Log.d(LOG_TAG, "downloadUpdate");
        // Progress comes back as APP_MSG_DL_PROGRESS_UI, failure as APP_MSG_DNLD_FAILURE_UI and
        // completion as APP_MSG_UI_DOWNLOAD_RESULT, each handled in handleEvent.
        Event event = new Event("APP_MSG_DM_DOWNLOAD").addVar(new EventVar(
                "APP_VAR_SELECTED_LOCK_IDS", ""));
        sendEvent(event);
    }

    /**
     * cancel download
     */
    public void cancelDownload() {
        Log.d(LOG_TAG, "cancelDownload");
        // The engine confirms with APP_MSG_UI_CANCEL_RESULT, whose phase value chooses between the
        // download and install cancel callbacks.
        Event event = new Event("APP_MSG_DM_DOWNLOAD_CANCEL");
        sendEvent(event);
    }

    /**
     * cancel install
     */
    public void cancelInstall() {
        Log.d(LOG_TAG, "cancelInstall");
        Event event = new Event("APP_MSG_DM_INSTALL_CANCEL");
        sendEvent(event);
    }

    /**
     * install update
     */
    public void installUpdate() {
        Log.d(LOG_TAG, "installUpdate");
        Event event = new Event("APP_MSG_DM_INSTALL").addVar(new EventVar(
                "APP_VAR_SELECTED_LOCK_IDS", ""));
        sendEvent(event);
    }

    /**
     * report result
     */
    public void reportResult(Package lock) {
        // A missing lock or a nonzero vdmError sends nothing and leaves the inventory file
        // untouched; only the log records the reason.
        if (lock == null || lock.vdmError != 0) {
            if (lock == null) {
                Log.d(LOG_TAG, "reportResult:lock is null");
            } else {
                Log.d(LOG_TAG, "reportResult vdmError is:" + lock.vdmError);
            }
            return;
        }

        Log.d(LOG_TAG, "reportResult" + lock.lockId);
        // The engine's answer comes back as APP_MSG_UI_REPORT_RESULT and ends in
        // onEndReportResult.
        Event event = new Event("APP_MSG_DM_REPORT").addVar(
                new EventVar("APP_VAR_SELECTED_LOCK_IDS", lock.lockId)).addVar(
                new EventVar("APP_VAR_INSTALL_RESULT", lock.result));
        sendEvent(event);
        //update inventory file
        if (lock.version != null && lock.result == 0) {
            updateInventoryFile(lock);
        }
    }

    /**
     * update inventory file
     * @param lock
     */
    private static void updateInventoryFile(Package lock) {
        // Overwrites the lock's devfwv file with lock.version; nothing happens before initEngine
        // has set the context, and write errors are only printed.
        Log.d(LOG_TAG, "+ updateInventoryFile");
        if (mContext != null) {
            File filesDir = mContext.getFilesDir();
            // For files dir /data/app/files and lockId "L1" the target is
            // /data/app/files/L1/devfwv; the folder is the one registerLock creates, and if it is
            // absent FileWriter throws an IOException that is only printed.
            String pathForLock = filesDir.getAbsolutePath() + "/" + lock.lockId + "/";
            File fdevfwv = new File(pathForLock + "devfwv");
            FileWriter writer = null;
            try {
                // The false flag truncates the file, so it holds only the new version string; the
                // finally block closes the writer if write threw, and closing it a second time
                // after success has no effect.
                writer = new FileWriter(fdevfwv, false);
                writer.write(lock.version);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();   
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }

    /**
     * Each constant maps to exactly one engine event in setOption; the value sent with it is
     * passed through unchanged.
     */
    public enum Option {

        /**
         * Download confirmation timeout
         */
        kDownloadConfirmTimeout,

        /**
         * Install confirmation timeout
         */
        kInstallConfirmTimeout,

        /**
         * Report confirmation timeout
         */
        kReportConfirmTimeout,

        /**
         * Polling interval
         */
        kPollingInterval
    }

    /**
     * registering a lock
     * @param unpack
     * @param lock
     */
    public void registerLock(ICopyFiles unpack, Lock lock) {
        // Creates the lock's folder with its configuration files and assets, then asks the engine
        // to register the lock; the engine's answer arrives as APP_MSG_UI_REGISTER_RESULT and ends
        // in onRegisterLock.
        Log.d(LOG_TAG, "registerLock");
        if (mContext != null) {
            File filesDir = mContext.getFilesDir();
            AssetManager assetMgr = mContext.getAssets();
            InputStream dmaconfig = null;
            if (filesDir == null) {
                Log.e(LOG_TAG, "-registerlock::Failed to get files dir");
                // Result 1 is reported directly to the callback when no files directory is
                // available, and no event reaches the engine.
                mNotification.onRegisterLock(lock.lockId, 1);
            } else {
                String lockPath = filesDir.getAbsolutePath() + "/" + lock.lockId;
                File lockDir = new File(lockPath);
                if (!lockDir.exists()) {
                    // mkdir creates a single level, which is enough because the files directory
                    // itself exists here.
                    lockDir.mkdir();
                }

                // Each call writes one file in the lock folder, named by the second argument,
                // holding the given lock field; devfwv is later rewritten by updateInventoryFile
                // after a successful install report.
                Util.createLockConfiguration(lockDir, "devman", lock.vendor);
                Util.createLockConfiguration(lockDir, "devid", lock.lockId);
                Util.createLockConfiguration(lockDir, "devmod", lock.model);
                Util.createLockConfiguration(lockDir, "devfwv", lock.version);
                Util.createLockConfiguration(lockDir,
                        "generic_installer_components.txt", "");

                try {
                    // The caller's copier runs first, then dma_config.txt is copied from the
                    // assets folder; an IOException from either is logged, the stream is closed,
                    // and the register event below is still sent.
                    unpack.copyFiles(assetMgr, lockDir);
                    dmaconfig = assetMgr.open(Util.ASSETS_DIR + '/' + "dma_config.txt");
                    Util.copyFiles(dmaconfig,
                            new File(lockDir, "dma_config.txt"));
                    dmaconfig.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "-registerlock::Failed to get files dir");
                    if (dmaconfig != null) {
                        try {
                            dmaconfig.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                Event event = new Event("APP_MSG_LOCK_REGISTER").addVar(new EventVar(
                        "APP_VAR_LOCK_ID", lock.lockId));
                sendEvent(event);
            }
        } else {
            if (mNotification != null) {
                // Without a context nothing is written; failure result 1 goes to the callback only
                // if one was already set.
                mNotification.onRegisterLock(lock.lockId, 1);
            }
        }
    }

    /**
     * unregisterLock
     * @param lock
     */
    public void unregisterLock(Lock lock) {
        Log.d(LOG_TAG, "unregisterLock");
        // The engine's answer arrives as APP_MSG_UI_UNREGISTER_RESULT, and that handler deletes
        // the lock's folder.
        Event event = new Event("APP_MSG_LOCK_UNREGISTER").addVar(new EventVar(
                "APP_VAR_LOCK_ID", lock.lockId));
        sendEvent(event);
    }

    /**
     * @param option
     * @param value
     * @return 0
     */
    public int setOption(Option option, int value) {
        Log.d(LOG_TAG, "setOption" + option + value);
        // The returned status is 0 for every option; each branch compares against one constant, so
        // exactly one event is sent per call.
        int status = 0;
        if (option == Option.kDownloadConfirmTimeout) {
            Event event = new Event("APP_MSG_DOWNLOAD_CONFIRM_TIMEOUT").addVar(
                    new EventVar("APP_VAR_DOWNLOAD_TIMEOUT", value));
            sendEvent(event);
        }
        if (option == Option.kInstallConfirmTimeout) {
            Event event = new Event("APP_MSG_INSTALL_CONFIRM_TIMEOUT").addVar(
                    new EventVar("APP_VAR_INSTALL_TIMEOUT", value));
            sendEvent(event);
        }
        if (option == Option.kReportConfirmTimeout) {
            Event event = new Event("APP_MSG_REPORT_CONFIRM_TIMEOUT").addVar(
                    new EventVar("APP_VAR_REPORT_TIMEOUT", value));
            sendEvent(event);
        }
        if (option == Option.kPollingInterval) {
            Event event = new Event("APP_MSG_DEVINIT_POLLING_INTERVAL").addVar(
                    new EventVar("APP_MSG_DEVINIT_POLLING_INTERVAL_VALUE", value));
            sendEvent(event);
        }
        return status;
    }

    /**
     * A new intent is built on each call; PendingIntent matching looks at the action and request
     * code but not extras, which lets resetAlarm find an alarm without setting the id extra.
     */
    private static final Intent getAlarmIntent() {
        return new Intent(INTENT_SET_ALARM);
    }

    /**
     * @param alarmId
     * @param timeout
     */
    protected void setAlarm(int alarmId, int timeout) {
        // Schedules a wall-clock alarm that wakes the device timeout seconds from now, for example
        // now plus 30 seconds for a timeout of 30.
        Intent i = getAlarmIntent();
        i.putExtra(ALARM_ID, alarmId);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, timeout);

        Log.i(LOG_TAG, "Setting Alarm ID " + alarmId + " for " + cal.getTime());
        // Using alarmId as the request code gives each id its own PendingIntent; setting the same
        // id again updates that intent and the alarm manager replaces the earlier alarm.
        m_alarmManager.set(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),
                PendingIntent.getBroadcast(mContext,
                        alarmId,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * @param alarmId
     */
    protected void resetAlarm(int alarmId) {
        // Cancels the alarm set earlier with the same id; the rebuilt PendingIntent matches it on
        // action and request code.
        Intent i = getAlarmIntent();

        Log.i(LOG_TAG, "Resetting Alarm ID " + alarmId);
        m_alarmManager.cancel(PendingIntent.getBroadcast(mContext,
                alarmId,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    // EVENT MANAGEMENT

    /**
     * @param ev
     */
    public void sendEvent(Event ev) {
        // Before the engine starts, or after it is destroyed, the event is dropped with no log
        // entry; a serialization IOException is printed and the event is lost.
        if (m_initEngineResult == 0) {
            try {
                ipcSendEvent(ev.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param ev
     */
    protected void recvEvent(byte[] ev) {
        // Decodes raw engine bytes into an Event and routes it; bytes arriving while the engine is
        // not started are ignored, and an undecodable buffer is logged and dropped.
        Log.e(LOG_TAG, "recvEvent called!");
        if (m_initEngineResult != 0) {
            Log.e(LOG_TAG, "recvEvent will be skipped");
        } else {
            try {
                Event event = new Event(ev);
                handleEvent(event);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error decoding received UI event");
            }
        }
    }


    /**
     * @param event
     */
    private void handleEvent(Event event) {
        // Routes by event name; each branch reads its variables inside a try block, so a missing
        // or unreadable variable leaves the default 0 or "" in place before the callback runs, and
        // unknown names are ignored.
        Log.d(LOG_TAG, "handEvent was called!");

        if (event.getName().equals("APP_MSG_UI_CHECK_RESULT")) {
            List<Package> locks = null;
            String lockListInfo = "";
            int initiatedMode = 0;
            try {
                initiatedMode = event.getVar("APP_VAR_INITIATED_MODE")
                        .getValue();
                if (event.getVar("APP_VAR_LOCKLIST_INFO").getStrValue() != null) {
                    lockListInfo = new String(event.getVar("APP_VAR_LOCKLIST_INFO")
                            .getStrValue());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "Lock info is" + lockListInfo);
            // An empty lock-list string leaves locks null, and no check callback is made for that
            // event.
            if (!lockListInfo.equals("")) {
                locks = Util.doJsonParse(lockListInfo);
            }
            if (locks != null) {
                mNotification.onCheckForUpdate(locks, initiatedMode);
            }
        } else if (event.getName().equals("APP_MSG_DL_PROGRESS_UI")) {
            int progress = 0;
            String lockId = "";
            try {
                progress = event.getVar("DMA_VAR_DL_PROGRESS").getValue();
                lockId = new String(event.getVar("APP_VAR_LOCK_ID")
                        .getStrValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The callback runs even when the variables could not be read, with progress 0 and
            // lock id "".
            mNotification.onDownloading(lockId, progress);
        } else if (event.getName().equals("APP_MSG_DNLD_FAILURE_UI")) {
            int err = 0;
            String lockId = "";
            try {
                err = event.getVar("DMA_VAR_ERROR").getValue();
                lockId = new String(event.getVar("APP_VAR_LOCK_ID")
                        .getStrValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mNotification.onDownloadFailure(lockId, err);
        } else if (event.getName().equals("APP_MSG_UI_DOWNLOAD_RESULT")) {
            String lockListInfo = "";
            try {
                if (event.getVar("APP_VAR_LOCKLIST_INFO").getStrValue() != null) {
                    lockListInfo = new String(event.getVar("APP_VAR_LOCKLIST_INFO")
                            .getStrValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "Lock DD info is" + lockListInfo);
            if (!lockListInfo.equals("")) {
                // With an empty list string the stored list from an earlier download result is
                // kept and reported again.
                downloadedLocks = Util.doJsonParse(lockListInfo);
            }
            if (downloadedLocks != null) {
                mNotification.onEndDownloadUpdate(downloadedLocks);
            }
        } else if (event.getName().equals("APP_MSG_UI_INSTALL_REQUEST")) {
            List<Package> locks = null;
            String lockListInfo = "";
            try {
                if (event.getVar("APP_VAR_LOCKLIST_INFO").getStrValue() != null) {
                    lockListInfo = new String(event.getVar("APP_VAR_LOCKLIST_INFO")
                            .getStrValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "Lock info is" + lockListInfo);
            if (!lockListInfo.equals("")) {
                locks = Util.doJsonParse(lockListInfo);
            }
            // Unlike the check branch, this callback runs even when no list was received, with a
            // null list.
            mNotification.onGetInstallResult(locks);
        } else if (event.getName().equals("APP_MSG_UI_REPORT_RESULT")) {
            int result = 0;
            String lockId = "";
            try {
                result = event.getVar("APP_VAR_REPORT_RESULT").getValue();
                lockId = new String(event.getVar("APP_VAR_LOCK_ID")
                        .getStrValue());
                Log.d(LOG_TAG, "Lock id is" + lockId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only this branch checks the callback for null before calling it.
            if (mNotification != null) {
                mNotification.onEndReportResult(lockId, result);
            }
        } else if (event.getName().equals("APP_MSG_UI_CANCEL_RESULT")) {
            Log.d(LOG_TAG, "cancel result.");
            int canceledPhase = 0;
            try {
                canceledPhase = event.getVar("APP_VAR_DM_CANCELED_PHASE")
                        .getValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Phase 1 means download and 2 means install; any other value, including the default 0
            // when the variable is missing, produces no callback.
            if (canceledPhase == 1) {
                mNotification.onDownloadCanceled();
            } else
                if (canceledPhase == 2) {
                   mNotification.onInstallCanceled();
                }

        } else if (event.getName().equals("APP_MSG_UI_ERROR")) {
            Log.d(LOG_TAG, "error UI.");
            int errType = 0;
            try {
                errType = event.getVar("APP_VAR_ERROR").getValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing error variable is reported as error type 0.
            mNotification.onOperationError(errType);
        } else if (event.getName().equals("APP_MSG_UI_REGISTER_RESULT")) {
            String lockId = "";
            Log.d(LOG_TAG, "lock register.");
            int result = 0;
            try {
                result = event
                        .getVar("APP_VAR_LOCK_REGISTER_RESULT")
                        .getValue();
                lockId = new String(event.getVar("APP_VAR_LOCK_ID")
                        .getStrValue());

            } catch (Exception e) {
                e.printStackTrace();
            }
            mNotification.onRegisterLock(lockId, result);
            Log.d(LOG_TAG, "Lock register result is" + result);
        } else if (event.getName().equals("APP_MSG_UI_UNREGISTER_RESULT")) {
            int result = 0;
            String lockId = "";
            Log.d(LOG_TAG, "lock unregister.APP_MSG_UI_UNREGISTER_RESULT");
            try {
                result = event
                        .getVar("APP_VAR_LOCK_UNREGISTER_RESULT")
                        .getValue();
                lockId = new String(event.getVar("APP_VAR_LOCK_ID")
                        .getStrValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "Lock unregister result is" + result + lockId);
            // The lock's local directory is deleted for any result value; an event without a lock
            // id, or with one that names no folder inside the files dir, deletes nothing. The
            // callback runs only when the context and files dir are available.
            if (mContext != null) {
                File filesDir = mContext.getFilesDir();
                if (filesDir == null) {
                    Log.e(LOG_TAG, "-unregisterlock::Failed to get files dir");
                } else {
                    String lockPath = filesDir.getAbsolutePath() + "/" + lockId;
                    File lockDir = new File(lockPath);
                    // Deletion happens only when the folder's parent is exactly the files
                    // directory: lockId "L1" gives parent files and is deleted, "a/b" gives parent
                    // files/a and is not, and "" resolves to the files directory itself, whose
                    // parent differs, so nothing is deleted.
                    if (filesDir.getAbsoluteFile().equals(lockDir.getParentFile())) {
                        Util.deleteFiles(lockDir);
                    }
                    mNotification.onUnRegisterLock(lockId, result);
                }

            }
        } else if (event.getName().equals("APP_MSG_UI_DOWNLOAD_CONFIRM_TIMEOUT")) {
            Log.d(LOG_TAG, " download confirm.APP_MSG_UI_DOWNLOAD_CONFIRM_TIMEOUT");
            // These timeout events carry no variables; the callback is the only action.
            mNotification.onDownloadConfirmTimeout();
        } else if (event.getName().equals("APP_MSG_UI_INSTALL_CONFIRM_TIMEOUT")) {
            Log.d(LOG_TAG, " install confirm.APP_MSG_UI_INSTALL_CONFIRM_TIMEOUT");
            mNotification.onInstallConfirmTimeout();
        }
    }

    /**
     * @param context
     * @param notification
     */
    @SuppressWarnings("static-access")
    public void initEngine(Context context, Notification notification) {

        // Order matters here: the static context is stored first because every helper below reads
        // it, and the library must be loaded before any native call. An asset error is only
        // logged, and start-up continues.
        Log.e(LOG_TAG, "+initEngine");
        mContext = context;
        mNotification = notification;

        try {
            Util.createAssets(mContext);
        } catch (IOException e) {
            Log.e(LOG_TAG, "-initEngine::Error reading the assets");
        }
        // If the library cannot be loaded, UnsatisfiedLinkError propagates out of this method and
        // the engine is never started.
        System.loadLibrary("smm");
        initAlarmManager();

        // Without a files directory the engine is not started, m_initEngineResult stays -1, and no
        // battery or connectivity listeners are registered.
        File filesDir = mContext.getFilesDir();
        if (filesDir == null) {
            Log.e(LOG_TAG, "-initEngine::Failed to get files dir");
        } else {
            try {
                m_comm = new VdmComm(new VdmCommFactory());
                m_comm.setConnectionTimeout(20);
            } catch (VdmCommException e) {
                e.printStackTrace();
            }
            // The three-argument native overload receives the files directory as its root and null
            // options; its return value gates all later event traffic.
            m_initEngineResult = initEngine(mContext, filesDir.getAbsolutePath(), null);
            // These run after the engine result is stored because the status events they send are
            // dropped unless that result is 0.
            initBatteryManager();
            initConnectivityManager();

            Log.e(LOG_TAG, "-initEngine");
        }
    }

    // ALARMS
    private static void initAlarmManager() {
        // The alarm receiver is registered before the engine starts; it forwards nothing until
        // m_initEngineResult is 0.
        m_alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mContext.registerReceiver(alarmReceiver, new IntentFilter(INTENT_SET_ALARM));
    }

    private static final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expired alarms are handed to the native engine by id; alarms firing before start-up
            // or after destroy are ignored.
            if (m_initEngineResult == 0) {
                final int alarmId = intent.getIntExtra(ALARM_ID, 0);

                if (alarmId != 0) {
                    Log.i(LOG_TAG, "Alarm ID " + alarmId + " expired");
                    alarmExpire(alarmId);
                }
            }
        }
    };

    // BATTERY INFO
    private static void initBatteryManager() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(batteryReceiver, batteryFilter);
        // Battery broadcasts are sticky, so registration can also deliver the current level to the
        // receiver, and the engine may receive the same level twice at start-up.
        final int batteryLevel = getBatteryLevel();
        Event event = new Event("DMA_MSG_BATTERY_LEVEL").addVar(new EventVar("DMA_VAR_BATTERY_LEVEL",
                batteryLevel));
        mInstance.sendEvent(event);
    }

    private static final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (m_initEngineResult == 0) {
                int batteryLevel = 0;
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Converts the raw level to a percentage; level 45 on scale 50 gives 90, and a
                // missing level extra gives 0.
                batteryLevel = (level * 100) / scale;
                Log.i(LOG_TAG, "battery level" + batteryLevel);
                Event event = new Event("DMA_MSG_BATTERY_LEVEL").addVar(new EventVar("DMA_VAR_BATTERY_LEVEL",
                        batteryLevel));
                mInstance.sendEvent(event);
            }
        }
    };

    private static int getBatteryLevel() {
        // Registering a null receiver only returns the current sticky battery intent without
        // registering anything; with no intent, or a scale of 0, the level reported is 0.
        Intent batteryIntent = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            if (scale != 0) {
                int perc = (level * 100) / scale;
                Log.i(LOG_TAG, "Current Battery Level: " + perc);

                return perc;
            }
        }
        return 0;
    }

    /**
     * Unregisters the three receivers and stops the phone listener before the engine is torn down.
     */
    public void destroyBasicServiceManager() {

        if (mContext != null) {
            mContext.unregisterReceiver(alarmReceiver);
            mContext.unregisterReceiver(batteryReceiver);
            mContext.unregisterReceiver(stateChangeReceiver);

        }
        if (phoneListener != null) {
            // LISTEN_NONE stops all call and service state callbacks to this listener.
            m_telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        // The native engine is torn down only if it started successfully; later calls then send
        // nothing to it.
        if (m_initEngineResult == 0) {
            destroyEngine();
            m_initEngineResult = -1;
        }
    }

    /**
     * Remembers the last roaming and call states it sent and sends an event only when a state
     * changes; synchronized methods keep a check and the update that follows it together, so one
     * change is not sent twice.
     */
    private class DilPhoneStateListener extends PhoneStateListener {
        private static final boolean ROAMING_INITIAL_VALUE = true;
        private static final boolean CALL_INITIAL_VALUE = false;

        /**
         * Starting at true means the first report of "not roaming" sends an event, while a first
         * report of "roaming" sends none.
         */
        private boolean inRoaming = ROAMING_INITIAL_VALUE;
        private boolean inCall = CALL_INITIAL_VALUE;

        private synchronized void sendRoamingUpdate(boolean newRoaming) {
            if (newRoaming != this.inRoaming) {
                Event event = new Event("DMA_MSG_STS_ROAMING");
                // The engine receives roaming as an int, 1 for roaming and 0 otherwise.
                event.addVar(new EventVar("DMA_VAR_STS_IS_ROAMING", newRoaming ? 1
                        : 0));
                sendEvent(event);
                this.inRoaming = newRoaming;
            }
        }

        private synchronized void sendVoiceCallUpdate(boolean newCall) {
            if (newCall != this.inCall) {
                String eventName;

                if (newCall) {
                    eventName = "DMA_MSG_STS_VOICE_CALL_START";
                } else {
                    eventName = "DMA_MSG_STS_VOICE_CALL_STOP";
                }

                Log.d(LOG_TAG, "Sending voice call Update, new state: " + newCall);
                BasicServiceManager.this.sendEvent(new Event(eventName));
                this.inCall = newCall;
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            // Only OFFHOOK counts as a call; RINGING and IDLE both report no call, so they send a
            // stop event only if a call had been reported.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(LOG_TAG, "Call state OFFHOOK, in call");
                sendVoiceCallUpdate(true);
                break;
            default:
                sendVoiceCallUpdate(false);
                Log.d(LOG_TAG, "Call state IDLE, no call");
                break;
            }
        }

        public void updateRoamingState(boolean newRoaming) {
            Log.d(LOG_TAG, "State Change,  Roaming: " + newRoaming);
            sendRoamingUpdate(newRoaming);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            updateRoamingState(serviceState.getRoaming());
        }
    }

    /**
     * Uses the roaming flag of the active network only when it is connected; otherwise it reports
     * not roaming, which sends an event because the listener starts out assuming roaming.
     */
    private static void sendInitialRoamingState(ConnectivityManager connMgr, DilPhoneStateListener listener) {
        NetworkInfo activeNw = connMgr.getActiveNetworkInfo();

        Log.i(LOG_TAG, "Sending initial Roaming state");
        if (activeNw != null && activeNw.isConnected()) {
            listener.updateRoamingState(activeNw.isRoaming());
        } else {
            listener.updateRoamingState(false);
        }
    }

    /**
     * Registers for connectivity broadcasts, pushes the current network state right away, then
     * starts call and service-state listening and sends an initial roaming state; without a
     * ConnectivityManager none of this is set up.
     */
    private void initConnectivityManager() {
        m_telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.e(LOG_TAG, "No ConnectivityManager found!");
        } else {
            stateChangeReceiver = new ConnectivityStateChangeReceiver(false, false);
            phoneListener = new DilPhoneStateListener();

            mContext.registerReceiver(stateChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Without an active network no initial connectivity update is sent, and the
                // receiver waits for the next broadcast.
                stateChangeReceiver.sendUpdate(mContext, activeNetwork);
            }

            m_telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_SERVICE_STATE);

            sendInitialRoamingState(cm, phoneListener);
        }
    }

    /**
     * Native methods resolved from the library loaded in initEngine; calling any of them before
     * System.loadLibrary throws UnsatisfiedLinkError.
     */
    private native static void alarmExpire(int alarmId);

    /**
     * Its return value is stored in m_initEngineResult, where 0 is treated as a successful start.
     */
    private native int initEngine(Context context, String root, String initOptions);

    private native int getCurrentPhaseInBL();

    private native void destroyEngine();

    private native void ipcSendEvent(byte[] eventBuffer);


}

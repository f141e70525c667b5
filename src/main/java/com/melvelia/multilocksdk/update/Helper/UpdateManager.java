/*
 * Drives a lock's firmware update through a shared update engine, whose phases run check,
 * download, install and report. The constructor starts the engine with this object as its
 * notification listener. register either aborts a flow already in progress or registers the lock,
 * supplying timeouts and a callback that copies tree.xml. Most actions store a readable status
 * that getCurrentStatus returns, and several also send a local CURRENT_OPERATION broadcast so
 * listeners can read that status.
 */
package com.melvelia.multilocksdk.update.Helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.helpers.Provider;
import com.melvelia.multilocksdk.managers.LockManager;
import com.renbevex.client.BasicServiceManager;
import com.renbevex.client.Lock;
import com.renbevex.client.Notification;
import com.renbevex.client.Util;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class UpdateManager implements Notification {
    public static final String TAG = "UpdateManager";
    public final static String CURRENT_OPERATION = "CURRENT_OPERATION";
    public final static String INSTALL_UPDATE_RED_BEND = "INSTALL_UPDATE_RED_BEND";
    /**
     * These phase numbers are compared with basicService.getCurrentPhase(), and getError also uses
     * a phase as an index into its stage names, so 0 gives "Check" and 3 gives "Report".
     */
    public static final int CHECK_FOR_UPDATE = 0;
    public static final int DOWNLOAD = 1;
    public static final int INSTALL = 2;
    public static final int REPORT = 3;
    protected LockManager manager;
    protected BasicServiceManager basicService;
    protected Context context;
    protected String status;
    /**
     * The three timeouts are handed to the engine by startRegistration before every registerLock
     * call.
     */
    private static final int TIMEOUT_DOWNLOAD = 5000;
    private static final int TIMEOUT_REPORT = 2000;
    private static final int TIMEOUT_INSTALL = 60;

    @DebugLog
    public UpdateManager(Context context, LockManager manager) {
        this.manager = manager;
        this.context = context;

        // The engine is a shared instance, and initEngine installs this object as its Notification
        // callback. If the native library fails to link, the error is only logged and construction
        // still completes.
        basicService = BasicServiceManager.getInstance();
        try {
            basicService.initEngine(this.context, this);
            Log.i(TAG, "UpdateManager start successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @DebugLog
    public static Lock buildRenbeVexLock(com.melvelia.multilocksdk.objects.Lock myLock, String lockId) {
        // The model field comes from the SDK lock's firmware and the version field from its
        // version, with lockId given both to the constructor and to the field.
        Lock lock = new Lock(lockId);
        lock.model = myLock.getFirmware();
        lock.version = myLock.getVersion();
        lock.lockId = lockId;
        lock.vendor = "Mul-T-Lock";
        lock.domain = "Mul-T-Lock";
        //log lock details
        Log.d(TAG, "Lock Details: " + lock.toString());
        return lock;
    }

    @DebugLog
    public void checkForUpdate() {
        BLEHelper.LogInfo("QA", "CHECK FOR UPDATE");
        basicService.checkForUpdate();
        status = "Check for update";
        Log.d(TAG, "Check for update");
        // The broadcast is sent after status is set, so a receiver that calls getCurrentStatus
        // reads "Check for update".
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CURRENT_OPERATION));
    }

    @DebugLog
    public void downloadUpdate(int timeOut) {
        BLEHelper.LogInfo("QA", "DOWNLOAD UPDATE");
        status = "Download update";
        Log.d(TAG, "Download update");
        // The status and broadcast come before the engine call, so listeners see "Download update"
        // before the download starts.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CURRENT_OPERATION));
        basicService.downloadUpdate();
    }

    @DebugLog
    public void register(final com.melvelia.multilocksdk.objects.Lock myLock) {
        // If the engine is partway through a flow, nothing is registered. An active download is
        // cancelled, as is an install below 100 percent, and a failure broadcast is sent instead.
        // At phase 0, a key whose user is not the owner is skipped, while a lock with no key or no
        // user goes ahead.
        if (basicService.getCurrentPhase() != CHECK_FOR_UPDATE) {
            BLEHelper.LogInfo("QA", "REGISTER LOCK - CURRENT PHASE != 0");
            if (basicService.getCurrentPhase() == DOWNLOAD) {
                basicService.cancelDownload();
            }
            if (basicService.getCurrentPhase() == INSTALL && EntrLockSdk.getInstance().getUpdateProgressPercentage() < 100) {
                basicService.cancelInstall();
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("INTENT_ACTION_DOWNLOAD_UPDATE_FAILED_REGISTER"));
            return;
        } else if (myLock.getKey() != null && myLock.getKey().getUser() != null && !myLock.getKey().getUser().isOwner()) {
            return;
        }

        // The serial number is preferred as the identifier and the id is the fallback. When both
        // are null, nothing happens.
        if (myLock.getLockSn() == null) {
            if (myLock.getId() != null) {
                BLEHelper.LogInfo("QA", "REGISTER LOCK - LOCK ID:" + myLock.getId());
                startRegistration(myLock, myLock.getId());
            }
        } else {

            BLEHelper.LogInfo("QA", "REGISTER LOCK - SN:" + myLock.getLockSn());
            startRegistration(myLock, myLock.getLockSn());
        }


    }

    private void startRegistration(final com.melvelia.multilocksdk.objects.Lock myLock, final String lockId) {
        // The options are set again on every registration, before registerLock is called.
        basicService.setOption(BasicServiceManager.Option.kDownloadConfirmTimeout, TIMEOUT_DOWNLOAD);
        basicService.setOption(BasicServiceManager.Option.kInstallConfirmTimeout, TIMEOUT_INSTALL);
        basicService.setOption(BasicServiceManager.Option.kReportConfirmTimeout, TIMEOUT_REPORT);
        basicService.registerLock(new ICopyFiles() {
            @Override
            public void copyFiles(AssetManager am, File libDir) {
                try {
                    BLEHelper.LogWarning("QA", "LOCK PROVIDER : " + myLock.getProvider());
                    // A lock whose provider equals the test provider gets the staging tree.xml,
                    // and any other provider gets the default one. Either file is copied into
                    // libDir under the same name.
                    boolean isStaging = myLock.getProvider().equals(Provider.LOCAL_PROVIDER_MTL_TEST);
                    BLEHelper.LogInfo("QA", "REGISTER LOCK TO " + (isStaging ? "STAGING SERVER" : "PRODUCTION"));
                    String rootFile = "files/" + (isStaging ? "staging/tree.xml" : "tree.xml");
                    InputStream in = am.open(rootFile);
                    Util.copyFiles(in, new File(libDir, "tree.xml"));
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "copyFiles " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, buildRenbeVexLock(myLock, lockId));

        // The status is set only after registerLock returns.
        status = "Register";
    }

    @DebugLog
    public void unregister(com.melvelia.multilocksdk.objects.Lock myLock) {
        // This uses the same serial-before-id choice as register but has no phase or owner checks.
        if (myLock.getLockSn() == null) {
            if (myLock.getId() != null) {
                BLEHelper.LogInfo("QA", "UNREGISTER LOCK " + myLock.getId());

                basicService.unregisterLock(buildRenbeVexLock(myLock, myLock.getId()));
            }
        } else {
            BLEHelper.LogInfo("QA", "UNREGISTER LOCK " + myLock.getLockSn());
            basicService.unregisterLock(buildRenbeVexLock(myLock, myLock.getLockSn()));
        }
    }

    @DebugLog
    public void install() {
        BLEHelper.LogInfo("QA", "EXTRACT UPDATE");
        // The broadcast goes out on every call, even when the phase is not INSTALL and no install
        // begins. The status changes only when installUpdate is called.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(INSTALL_UPDATE_RED_BEND));
        if (basicService.getCurrentPhase() == INSTALL) {
            basicService.installUpdate();
            status = "Extract";
        }
    }

    @DebugLog
    public void cancelInstall() {
        basicService.cancelInstall();
    }

    @DebugLog
    public void cancelDownload() {
        basicService.cancelDownload();
    }

    @DebugLog
    public String getCurrentStatus() {
        return status;
    }

    @DebugLog
    public void report(com.renbevex.client.Package aPackage) {
        // Outside the REPORT phase the call is silently ignored.
        if (basicService.getCurrentPhase() == REPORT) {
            BLEHelper.LogInfo("QA", "REPORT UPDATE RESULT");
            basicService.reportResult(aPackage);
            status = "Reporting";
        }
    }

    @DebugLog
    public String getError(int error) {
        String errorString;
        // An in-progress error names the current phase's stage. Phase 1 gives "Download", and a
        // negative phase or one of 6 or more is clamped to index 5, "Flow".
        if (error == BasicServiceManager.ERR_TYPE_IN_PROGRESS) {
            String[] stages = {"Check", "Download", "Install", "Report", "Cancel", "Flow"};
            int stageNum = basicService.getCurrentPhase();
            if (stageNum >= stages.length) {
                stageNum = stages.length - 1;
            } else if (stageNum < 0) {
                stageNum = stages.length - 1;
            }
            errorString = stages[stageNum];
        } else if (error == BasicServiceManager.ERR_TYPE_NETWORK_INACTIVE) {
            errorString = "Internet not active";
        } else {
            // Any other code is echoed back, so 42 gives "Unknown error(42).".
            errorString = "Unknown error(" + error + ").";
        }
        return errorString;
    }
}

/*
 * Handles the update client's callbacks for a lock update and moves the flow forward. A successful
 * registration calls the inherited checkForUpdate. A check result with at least one package whose
 * vdmError is 0 calls downloadUpdate. The download-end and install-result callbacks pass each
 * successful Package to every registered IUpdateManager. Several steps also set the inherited
 * status string and send a local CURRENT_OPERATION broadcast so screens can re-read it. Observers
 * must be registered before those results arrive, or they will not receive them.
 */
package com.melvelia.multilocksdk.update.Helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.interfaces.IUpdateManager;
import com.melvelia.multilocksdk.managers.LockManager;
import com.melvelia.multilocksdk.objects.Lock;
import com.renbevex.client.Package;

import hugo.weaving.DebugLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateCallBack extends UpdateManager {

    /**
     * Observers told about completed packages. Because this is a HashSet, registering the same
     * observer twice keeps one entry, and the order in which observers are notified is not fixed.
     */
    protected Set<IUpdateManager> iUpdateManagers = new HashSet<>();

    public UpdateCallBack(Context context, LockManager manager) {
        super(context, manager);
    }

    @Override
    public void onRegisterLock(String lockID, int vdmError) {
        // A non-zero vdmError means registration failed. Only success goes on to check for updates.
        if (vdmError != 0) {
            BLEHelper.LogWarning("QA", "FAILED TO REGISTER - REASON: " + vdmError + " LOCK ID:" + lockID);
        } else {
            status = "REGISTER SUCCESS " + lockID + " STATUS: " + vdmError;
            BLEHelper.LogInfo("QA", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CURRENT_OPERATION));
            // The check's outcome comes back through onCheckForUpdate, which decides whether to
            // download.
            checkForUpdate();
        }
    }

    @Override
    @DebugLog
    public void onUnRegisterLock(String lockID, int vdmError) {
        BLEHelper.LogInfo("QA", "ON UNREGISTER LOCK ID:" + lockID);
    }

    @Override
    @DebugLog
    public void onCheckForUpdate(List<Package> packages, int errCode) {
        BLEHelper.LogInfo("QA", "ON CHECK FOR UPDATE");
        boolean newUpdate = false;
        // One package with vdmError 0 is enough to start the download. Each failed package instead
        // clears the pending update on the lock the manager finds for its lockId, and is skipped
        // when no lock is found. For errors [0, 7], the second lock's update is deleted and the
        // download still starts. An empty list takes the no-update branch.
        for (Package aPackage : packages) {
            if (aPackage.vdmError == 0) {
                newUpdate = true;
            } else {
                Lock lock = manager.getLockByIdentifier(aPackage.lockId);
                if (lock != null) {
                    lock.deleteUpdate();
                }
            }
        }
        if (newUpdate) {
            BLEHelper.LogInfo("QA", "NEW UPDATE AVAILABLE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CURRENT_OPERATION));
            // Called only once, however many packages succeeded.
            downloadUpdate(50000);
        } else {
            BLEHelper.LogWarning("QA", "NO UPDATE AVAILABLE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CURRENT_OPERATION));
            Log.d("UpdateManager", "No Update available");
        }
    }

    @Override
    @DebugLog
    public void onDownloading(String lockID, int completionPercentage) {
        BLEHelper.LogInfo("QA", "DOWNLOADING UPDATE");
        // Set on every progress report whatever the percentage; the percentage itself only reaches
        // the log.
        status = "Downloading";
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CURRENT_OPERATION));
        Log.d("UpdateManager", "onDownloading: String " + lockID + " : " + completionPercentage);
    }

    @Override
    public void onDownloadFailure(String lockID, int vdmError) {
        BLEHelper.LogError("QA", "DOWNLOAD UPDATE FAILED");
        Log.d("UpdateManager", "onDownloadFailure: String " + lockID + " : " + vdmError);
    }

    @Override
    public void onEndDownloadUpdate(List<Package> packages) {
        BLEHelper.LogInfo("QA", "DOWNLOAD UPDATE COMPLETED");
        status = "Update downloaded";
        // Same forwarding as onGetInstallResult: only packages with vdmError 0 reach the
        // observers, and this callback sends no broadcast.
        for (Package aPackage : packages) {
            if (aPackage.vdmError == 0) {
                for (IUpdateManager iUpdateManager : iUpdateManagers) {
                    iUpdateManager.onExtractComplete(aPackage);
                }
                Log.d("UpdateManager", "Extract update complete");
                BLEHelper.LogInfo("QA", "ON EXTRACT COMPLETE");
            }
        }
    }

    @Override
    public void onDownloadCanceled() {
        Log.d("UpdateManager", "onDownloadCanceled");
    }

    @Override
    public void onInstallCanceled() {
        Log.d("UpdateManager", "onInstallCanceled");
    }

    @Override
    public void onEndReportResult(String lockID, int vdmError) {
        BLEHelper.LogInfo("QA", "REPORT RESULT LOCK ID:" + lockID + " CODE:" + vdmError);
        status = "Report success";
        // Two local broadcasts go out: the update-success action, then the usual CURRENT_OPERATION
        // refresh.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("INTENT_ACTION_UPDATE_SUCCESS"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CURRENT_OPERATION));
        Log.d("UpdateManager", "onEndReportResult: String " + lockID + " : " + vdmError);
    }


    @Override
    public void onDownloadConfirmTimeout() {
        Log.d("UpdateManager", "onDownloadConfirmTimeout");
    }

    @Override
    public void onInstallConfirmTimeout() {
        Log.d("UpdateManager", "onInstallConfirmTimeout");
    }

    @Override
    public void onGetInstallResult(List<Package> packages) {
        status = "Extract complete";
        Log.d("UpdateManager", "Extract complete");
        for (Package aPackage : packages) {
            if (aPackage.vdmError == 0) {
                for (IUpdateManager iUpdateManager : iUpdateManagers) {
                    iUpdateManager.onExtractComplete(aPackage);
                }
                Log.d("UpdateManager", "Extract update complete");
                BLEHelper.LogInfo("QA", "ON EXTRACT COMPLETE");
            }
        }
    }

    /**
     * Adds an observer for onExtractComplete. Pair it with unRegisterObserver, since the set
     * otherwise keeps holding a reference to the observer.
     */
    public void registerObserver(IUpdateManager iUpdateManager) {
        iUpdateManagers.add(iUpdateManager);
    }

    public void unRegisterObserver(IUpdateManager iUpdateManager) {
        iUpdateManagers.remove(iUpdateManager);
    }

    @Override
    public void onOperationError(int error) {
        // The inherited getError turns the code into readable text for the log.
        Log.e("UpdateManager", "onOperationError: " + getError(error));
    }
}

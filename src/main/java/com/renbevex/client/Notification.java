/*
 * Callback interface for the client's lock update flow, covering lock registration, the update
 * check, download progress and outcome, installation results and result reporting. Most callbacks
 * carry the lock ID and an integer error code.
 */
package com.renbevex.client;

import java.util.List;

public interface Notification {
    public static final int kDMDeviceInitiated = 1;
    public static final int kDMUserInitiated = 3;

    void onOperationError (int vdmError);
    void onRegisterLock(String lockID, int vdmError);
    void onUnRegisterLock(String lockID, int vdmError);
    void onCheckForUpdate(List<Package> packages, int errCode);
    void onDownloadFailure(String lockID, int vdmError);
    void onDownloadCanceled();
    void onDownloadConfirmTimeout();
    void onDownloading(String lockID, int completionPercentage);
    void onEndDownloadUpdate(List<Package> packages);
    void onGetInstallResult(List<Package> packages);
    void onEndReportResult(String lockID, int vdmError);
    void onInstallCanceled();
    void onInstallConfirmTimeout();
}

/*
 * Keeps the SDK's lock lists and relays storage, broadcast and update calls for lock managers.
 * `initialize` loads the saved locks from `PersistentData`, and the save and update methods write
 * that in-memory list back. The found locks are sorted by initialize state into buckets, and
 * `workingList` is pointed at the first non-empty bucket among paired, then pending, then
 * uninitialized. `initialize` must run before any method that reads `savedLocks` or
 * `mPersistentData`; only `isNeedAppCode` and `getAppCode` create the storage themselves.
 * `updateManager` must be set before the update, register and delete calls.
 */
package com.melvelia.multilocksdk.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.helpers.PersistentData;
import com.melvelia.multilocksdk.helpers.SecUtils;
import com.melvelia.multilocksdk.objects.Lock;
import com.melvelia.multilocksdk.objects.OnlineUser;
import com.melvelia.multilocksdk.objects.User;
import com.melvelia.multilocksdk.update.Helper.UpdateCallBack;
import com.renbevex.client.Package;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseData {
    protected PersistentData mPersistentData;
    /**
     * Admin passwords keyed by the `locksn` string, held in memory only and never persisted;
     * setting the same key again overwrites the old value.
     */
    protected HashMap<String, String> passwords = new HashMap<>();

    /**
     * Null until `initialize` runs; `getLocksFromPersistent` hands out this same list, so a
     * caller's changes to it are saved by the next save.
     */
    private List<Lock> savedLocks;
    protected ArrayList<Lock> locksFound = new ArrayList<>();
    protected ArrayList<Lock> locksUninitialized = new ArrayList<>();
    protected ArrayList<Lock> locksPending = new ArrayList<>();
    protected ArrayList<Lock> locksPaired = new ArrayList<>();
    /**
     * Replaced by `sortWorkingList` with one of the bucket lists below, so it is often the same
     * object as `locksPaired`, `locksPending` or `locksUninitialized`.
     */
    protected ArrayList<Lock> workingList = new ArrayList<>();
    protected ArrayList<Lock> locksInitializedWithoutPending = new ArrayList<>();
    protected UpdateCallBack updateManager;

    public void initialize() {
        mPersistentData = new PersistentData(EntrLockSdk.getAppContext());
        savedLocks = mPersistentData.getLocks();
    }

    public List<Lock> getLocksFromPersistent() {
        return savedLocks;
    }

    public void saveLocksAtPersistent() {
        removeDeletedLocks();
        mPersistentData.saveLocks(savedLocks);
    }

    /**
     * First demotes found locks that are paired but have no saved entry to initialized. Then it
     * drops every initialized lock from `workingList`, so a lock that was demoted and also sits in
     * `workingList` leaves it. Example: states [PAIRED, INITIALIZED, INITIALIZED] collect indices
     * [1, 2]; index 2 is removed, then 1, leaving [PAIRED].
     */
    private void removeDeletedLocks() {
        ArrayList<Integer> indexToDelete = new ArrayList<>();
        for (Lock lock : locksFound) {
            if (lock.getInitializeState() == Lock.LOCK_STATE_PAIRED && !hasKeyForLock(lock.getName()))
                lock.setInitializeState(Lock.LOCK_STATE_INITIALIZED);
        }
        // The monitor is the list object currently referenced, and `setWorkingList` or
        // `sortWorkingList` can replace that reference.
        synchronized (workingList) {
            for (int i = 0; i < workingList.size(); i++) {
                if (workingList.get(i).getInitializeState() == Lock.LOCK_STATE_INITIALIZED)
                    indexToDelete.add(i);
            }

            // remove from the end so earlier removals don't shift later indices
            for (int k = indexToDelete.size() - 1; k >= 0; k--)
                workingList.remove(indexToDelete.get(k).intValue());
        }
    }

    public ArrayList<Lock> getWorkingList() {
        return workingList;
    }

    public void setWorkingList(ArrayList<Lock> list) {
        workingList = list;
    }

    /**
     * Sets each owner lock's found flag to false, then back to true when `locksFound` has a lock
     * of the same name. The flags are set on the saved `Lock` objects themselves, and names are
     * compared here without trimming.
     */
    public ArrayList<Lock> getOwnerLocks() {
        ArrayList<Lock> myLocks = new ArrayList<>();
        for (Lock lock : savedLocks) {
            if (lock.getKey().getUser().getUserRole() == User.OWNER) {
                lock.setFound(false);
                myLocks.add(lock);
            }
        }

        for (int i = 0; i < myLocks.size(); i++) {
            for (int j = 0; j < locksFound.size(); j++) {
                if (locksFound.get(j).getName().equals(myLocks.get(i).getName()))
                    myLocks.get(i).setFound(true);
            }
        }
        return myLocks;
    }

    /**
     * Compares trimmed names on both sides, so "A1 " matches "A1"; an empty saved list gives
     * false.
     */
    public boolean hasKeyForLock(String lockName) {
        boolean keyFound = false;
        if (savedLocks.size() != 0) {
            for (Lock l : savedLocks) {
                if (l.getName().trim().equals(lockName.trim())) {
                    keyFound = true;
                    break;
                }
            }
        }

        return keyFound;
    }

    protected Lock findLockOnPersistent(String lockName) {
        Lock currLock = null;
        if (savedLocks.size() != 0) {
            for (Lock lock : savedLocks) {
                if (lock.getName().trim().equals(lockName.trim())) {
                    currLock = lock;
                    break;
                }
            }
        }
        return currLock;
    }

    /**
     * Replaces every saved lock whose trimmed name matches an incoming lock that has a key;
     * incoming locks with a null key or no match are not added. The list is written to storage
     * even when nothing was replaced.
     */
    protected void updatesLocksAtPersistent(ArrayList<Lock> locksToBeUpdated) {
        for (int i = 0; i < locksToBeUpdated.size(); i++) {
            if (locksToBeUpdated.get(i).getKey() != null)
                for (int j = 0; j < savedLocks.size(); j++) {
                    if (savedLocks.get(j).getName().trim().equals(locksToBeUpdated.get(i).getName().trim()))
                        savedLocks.set(j, locksToBeUpdated.get(i));
                }
        }
        mPersistentData.saveLocks(savedLocks);
    }

    public void updateSavedLock(Lock lock) {
        if (lock.getKey() != null)
            for (int j = 0; j < savedLocks.size(); j++) {
                if (savedLocks.get(j).getName().trim().equals(lock.getName().trim()))
                    savedLocks.set(j, lock);
            }
        mPersistentData.saveLocks(savedLocks);
    }

    public void addAndSaveLock(Lock lock) {
        // `getLocksFromPersistent` returns `savedLocks` itself, so this assignment keeps the same
        // list; the add does not check whether the lock is already there.
        savedLocks = getLocksFromPersistent();
        savedLocks.add(lock);
        mPersistentData.saveLocks(savedLocks);
    }

    public byte[] getAppId() {
        // The app id depends on the lock that the `LockManager` singleton reports as connected.
        Lock connectedLock = LockManager.getInstance().getConnectedLock();
        return mPersistentData.getAppId(EntrLockSdk.getAppContext(), connectedLock);
    }

    /**
     * Sorts each lock into a bucket by initialize state and drops any state that has no case.
     * Paired takes priority over pending, then uninitialized, and the bucket is returned even when
     * empty. Example: one pending lock and one uninitialized lock give `locksPending`. The result
     * is the bucket list itself, not a copy, so the next sort clears it.
     */
    protected ArrayList<Lock> sortWorkingList(ArrayList<Lock> unsortList) {
        clearLists();
        for (int i = 0; i < unsortList.size(); i++) {
            switch (unsortList.get(i).getInitializeState()) {

                case Lock.LOCK_STATE_INITIALIZED_WITH_FAST_KEYS_PENDING:
                case Lock.LOCK_STATE_PAIRED:
                    locksPaired.add(unsortList.get(i));
                    break;
                case Lock.LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING:
                    locksPending.add(unsortList.get(i));
                    break;

                case Lock.LOCK_STATE_UNINITIALIZED:
                    locksUninitialized.add(unsortList.get(i));
                    break;
                case Lock.LOCK_STATE_INITIALIZED:
                    locksInitializedWithoutPending.add(unsortList.get(i));
                    break;
                case Lock.LOCK_STATE_INITIALIZED_BUT_UNCALIBRATED:
                    // A lock that is initialized but uncalibrated and has a key counts as paired.
                    if (unsortList.get(i).getKey() == null) // deleted lock
                        locksInitializedWithoutPending.add(unsortList.get(i));
                    else
                        locksPaired.add(unsortList.get(i));
                    break;
            }
        }
        if (locksPaired.size() > 0) {
            workingList = locksPaired;
            return locksPaired;
        } else if (locksPending.size() > 0) {
            workingList = locksPending;
            return locksPending;
        } else {
            workingList = locksUninitialized;
            return locksUninitialized;
        }
    }

    /**
     * Because `workingList` may be the same object as a bucket, clearing it first also empties
     * that bucket; the later clears then cover the rest.
     */
    protected void clearLists() {
        workingList.clear();
        locksPaired.clear();
        locksPending.clear();
        locksUninitialized.clear();
        locksInitializedWithoutPending.clear();
    }

    public ArrayList<Lock> getLocksFound(){
        return locksFound;
    }

    public ArrayList<Lock> getLocksPaired(){
        return locksPaired;
    }

    public ArrayList<Lock> getLocksPending() {
        return locksPending;
    }

    public ArrayList<Lock> getLocksUninitialized() {
        return locksUninitialized;
    }

    /**
     * Builds a new list on each call: initialized locks with no pending keys come first, then
     * pending ones.
     */
    public ArrayList<Lock> getInitializedLocks(){
        ArrayList<Lock> initializedLock = new ArrayList<>();
        initializedLock.addAll(locksInitializedWithoutPending);
        initializedLock.addAll(locksPending);
        return initializedLock;
    }

    /**
     * Sorts the found locks and, as a side effect, replaces `workingList`.
     */
    public ArrayList<Lock> getSortedList() {
        return sortWorkingList(locksFound);
    }

    public void setAdminPassword(String locksn, String pass) {
        passwords.put(locksn, pass);
    }

    public String getAdminPassword(String locksn) {
        return passwords.get(locksn);
    }

    public OnlineUser getUser() {
        return mPersistentData.getUser();
    }

    public void saveUser(OnlineUser user) {
        mPersistentData.saveUser(user);
    }

    /**
     * Returns the first found lock with this BLE index, or null.
     */
    protected Lock findLockBleIndex(int bleIndex) {
        for (int i = 0; i < locksFound.size(); i++) {
            if (locksFound.get(i).getBleIndex() == bleIndex)
                return locksFound.get(i);
        }
        return null;
    }

    /**
     * Uses `equals` on each saved lock's serial number, so a saved lock with a null serial throws
     * `NullPointerException`; `getLockByIdentifier` catches that.
     */
    public Lock findLockBySn(String sn) {
        for (Lock lock : savedLocks) {
            if (lock.getLockSn().equals(sn))
                return lock;
        }
        return null;
    }

    public Lock findLockById(String id) {
        for (Lock lock : savedLocks) {
            if (lock.getId().equals(id))
                return lock;
        }
        return null;
    }

    /**
     * Returns null for any id.
     */
    public Lock findLockByNotificationId(int notificationId) {
        return null;
    }

    /**
     * Gives null when the list is empty or the index is at or past its end.
     */
    public Lock getLockFromWorkingList(int index) {
        if (workingList.size() > 0 && index < workingList.size())
            return (workingList.get(index));
        return null;
    }

    public Lock getLockByIdentifier(String id) {
        // The id lookup runs when the serial-number lookup finds nothing or throws.
        try {
            Lock lock = findLockBySn(id);
            return lock != null ? lock : findLockById(id);
        } catch (NullPointerException e) {
            return findLockById(id);
        }
    }

    public void setNeedAppCode(boolean passcodeNeeded, String[] hint) {
        mPersistentData.setNeedPasscode(passcodeNeeded, hint);
    }

    public boolean isNeedAppCode() {
        // Creating the storage on demand lets this be called before `initialize`.
        if (mPersistentData == null)
            mPersistentData = new PersistentData(EntrLockSdk.getAppContext());
        return mPersistentData.isPasscodeNeeded();
    }

    public String getAppCode() {
        if (mPersistentData == null) {
            mPersistentData = new PersistentData(EntrLockSdk.getAppContext());
        }
        return mPersistentData.getAppCode();
    }

    public void setServiceShouldRun(boolean serviceShouldRun) {
        mPersistentData.setServiceShouldRun(serviceShouldRun);
    }

    public String[] getHintRecover() {
        return mPersistentData.getHintRecover();
    }

    /**
     * For a non-null lock, removes its stored `BLE_ID` entry under the trimmed name, unregisters
     * it from update handling, and removes it from the saved list by `equals`. It then saves,
     * which also prunes `workingList`. The same reference is returned; null input does nothing and
     * returns null.
     */
    public Lock deleteLock(Lock lock) {
        if (lock != null) {
            BLEHelper.LogInfo("QA", "DELETE LOCK  " + lock.getName());
            SharedPreferences sp = EntrLockSdk.getAppContext().getSharedPreferences(SecUtils.TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("BLE_ID" + lock.getName().trim());
            // `apply` writes the preference change in the background and does not report whether
            // it succeeded.
            editor.apply();

            updateManager.unregister(lock);

            savedLocks.remove(lock);
            saveLocksAtPersistent();
        }
        return lock;
    }

    public void sendBroadcast(String tag) {
        BLEHelper.sendBroadcast(tag, EntrLockSdk.getAppContext());
    }

    public void sendBroadcastWithBundle(String tag, Bundle lockData) {
        BLEHelper.sendBroadcastWithBundle(tag, lockData, EntrLockSdk.getAppContext());
    }

    public void sendBroadcastWithIndex(String tag, int index) {
        BLEHelper.sendBroadcastWithIndex(tag, index, EntrLockSdk.getAppContext());
    }

    public void registerIfNeeded(Lock lock) {
        BLEHelper.LogInfo("QA", "STARTING REGISTRATION TO RENBEVEX");
        updateManager.register(lock);
    }

    public void checkForUpdate() {
        updateManager.checkForUpdate();
    }

    public void downloadUpdate(int timeOut) {
        updateManager.downloadUpdate(timeOut);
    }

    public void install() {
        updateManager.install();
    }

    /**
     * Only an updated lock is reported. It broadcasts success, marks the package with result 0 and
     * the lock's current version, sends the report and clears the lock's update. Otherwise it
     * returns false and sends nothing.
     */
    public boolean reportInstall(Lock lock) {
        BLEHelper.LogInfo("QA", "REPORT UPDATE STATUS");
        if (lock.isLockUpdated()) {
            sendBroadcast("INTENT_ACTION_UPDATE_SUCCESS");
            Package pkg = lock.getUpdate().getPackage();
            pkg.result = 0;
            BLEHelper.LogInfo(LockManager.TAG, "Report installation success lock:" + lock.getName());

            pkg.version = lock.getVersion();
            updateManager.report(pkg);
            lock.deleteUpdate();
            return true;
        }
        return false;
    }

    public boolean isFirstTimeRunning() {
        return mPersistentData.isFirstTimeRunning();
    }

    /**
     * True as soon as any saved lock's key asks for the background service; an empty saved list
     * gives false.
     */
    public boolean isAutoScanNeedToTurnOn() {
        for (Lock lock : savedLocks) {
            if (lock.getKey().isRequireServiceToRun()==true)
                return true;
        }
        return false;
    }

    public void setLastConnectedLockName(String name) {
        mPersistentData.setLastConnectedLockName(name);
    }

    public String getLastConnectedLockName() {
        return mPersistentData.geLastConnectedLockName();
    }

    /**
     * `skipWizard` is passed to storage unchanged, and `isNeedWizard` reads the stored state back.
     */
    public void setWizardFlag(boolean skipWizard){
        mPersistentData.setWizardFlag(skipWizard);
    }

    public boolean isNeedWizard() {
        return mPersistentData.isNeedWizard();
    }
}

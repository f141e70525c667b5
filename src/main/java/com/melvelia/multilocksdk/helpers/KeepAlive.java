/*
 * Runs one keep-alive session at a time through a singleton. sendKeepAlive starts a timer that
 * waits 30 seconds, then calls getCommVerToKeepAlive on the LockManager every 30 seconds until 8
 * pings have gone out, and then shuts itself down through kill. resetCounter lets callers stretch
 * a session. kill cancels the task and timer and drops the singleton, so the next getInstance
 * builds a fresh one. The counter and flags are static, so every instance shares them.
 */
package com.melvelia.multilocksdk.helpers;

import com.melvelia.multilocksdk.bluetooth.BLEHelper;
import com.melvelia.multilocksdk.managers.LockManager;

import java.util.Timer;
import java.util.TimerTask;

public class KeepAlive {

	public static final String TAG = KeepAlive.class.getSimpleName();

	private static final long TIMER_DELAY = 30000;
	private static final long TIMER_RUN_PERIOD = 30000;
	private Timer mTimer;
	private static KeepAlive instance;
	/**
	 * Pings sent in the current session, from 0 to 8. getInstance sets it to 0 only when it
	 * creates a new instance.
	 */
	private static int mCounter;
	private static boolean isKeepAlive;
	private static boolean isKeepAliveAddUser;
	private static boolean isKeepAliveGetKey;
	private static boolean isKeepAliveSetOwner;
	private static boolean isKeepAliveEndedHere;

	public static KeepAlive getInstance() {
		if (instance == null) {
			instance = new KeepAlive();
			mCounter = 0;
		}
		return instance;
	}

	public void sendKeepAlive() {
		BLEHelper.LogInfo("QA", "TimerTask - KeepAlive - start");
		isKeepAlive = true;
		isKeepAliveEndedHere = false;
		// A session already running keeps its timer and task and counts its pings from 0 again.
		if (mTimer != null) {
			mCounter = 0;
			return;
		}
		mTimer = new Timer();
		// Ticks at 30, 60 … 240 seconds send pings and the tick at 270 seconds closes the session,
		// so a session nobody resets lasts about four and a half minutes.
		mTimer.scheduleAtFixedRate(task, TIMER_DELAY, TIMER_RUN_PERIOD);
	}

	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (mCounter < 8) {
				mCounter++;
				BLEHelper.LogInfo("QA", "TimerTask - KeepAlive - " + mCounter);
				LockManager.getInstance().getCommVerToKeepAlive();
			} else {
				BLEHelper.LogInfo("QA", "TimerTask - KeepAlive - close");
				// Set only on this path, so callers can tell a session that ran out by itself from
				// one stopped by an outside kill.
				isKeepAliveEndedHere = true;
				kill();
			}
		}
	};

	public void kill() {
		BLEHelper.LogInfo("QA", "TimerTask - KeepAlive - kill");
		isKeepAlive = false;
		mCounter = 8;
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if (instance != null) {
			// With the singleton cleared, getInstance makes a new object with its own task,
			// because this object's task is now null.
			instance = null;
		}
	}

	public void resetCounter() {
		BLEHelper.LogInfo("QA", "sendCommand - KeepAlive reset counter");
		// Counting from 0 again gives the running session another 8 pings from this point.
		mCounter = 0;
	}

	public static boolean isKeepAlive() {
		return isKeepAlive;
	}

	public static boolean isKeepAliveAddUser() {
		return isKeepAliveAddUser;
	}

	public static void setIsKeepAliveAddUser(boolean isKeepAlive) {
		KeepAlive.isKeepAliveAddUser = isKeepAlive;
	}

	public static boolean isKeepAliveGetKey() {
		return isKeepAliveGetKey;
	}

	public static void setIsKeepAliveGetKey(boolean isKeepAlive) {
		KeepAlive.isKeepAliveGetKey = isKeepAlive;
	}

	public static boolean isKeepAliveSetOwner() {
		return isKeepAliveSetOwner;
	}

	public static void setIsKeepAliveSetOwner(boolean isKeepAlive) {
		KeepAlive.isKeepAliveSetOwner = isKeepAlive;
	}

	public static boolean isKeepAliveEndedHere() {
		return isKeepAliveEndedHere;
	}
}

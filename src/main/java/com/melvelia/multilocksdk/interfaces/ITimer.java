package com.melvelia.multilocksdk.interfaces;

/**
 * Timer callback that receives the timer flags as a single byte.
 */
public interface ITimer {
    void onTimerExpired(byte ble_timer_flags);
}

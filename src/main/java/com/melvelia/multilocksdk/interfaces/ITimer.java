package com.melvelia.multilocksdk.interfaces;

/**
 * Timer callback that receives the timer's number as a single byte.
 */
public interface ITimer {
    void onTimerExpired(byte timerNumber);
}

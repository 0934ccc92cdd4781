/*
 * Holds one partial wake lock for the whole process, built from the application context on first
 * use, so the CPU keeps running while the push channel logs in. The lock always carries a timeout,
 * so nothing has to release it.
 */
package com.alibaba.tcms;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while the push channel logs in.
 */
public class WakeupAlarmManager {
    private static final long LOGIN_WAKE_LOCK_TIMEOUT = 30 * 1000L;
    private static WakeupAlarmManager instance;
    private final PowerManager.WakeLock loginWakeLock;

    private WakeupAlarmManager(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        loginWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tcms:login");
        // Without reference counting, several acquires need no matching releases, and each new
        // acquire restarts the 30-second countdown instead of stacking.
        loginWakeLock.setReferenceCounted(false);
    }

    public static synchronized WakeupAlarmManager getInstance(Context context) {
        if (instance == null) {
            instance = new WakeupAlarmManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Held at most LOGIN_WAKE_LOCK_TIMEOUT; a new login renews the timeout.
     */
    public void acquireLoginWakeLock() {
        loginWakeLock.acquire(LOGIN_WAKE_LOCK_TIMEOUT);
    }
}

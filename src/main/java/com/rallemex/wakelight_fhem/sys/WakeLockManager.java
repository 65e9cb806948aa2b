/*
 * Keeps one process-wide partial wake lock, created by setup on its first call and reused after
 * that. acquire and release synchronize on the lock, so setup must run first or they throw
 * NullPointerException. The lock counts references by default, so each acquire needs a matching
 * release.
 */
package com.rallemex.wakelight_fhem.sys;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
    private static PowerManager.WakeLock m_WakeLock;

    public static void setup(Context ctx) {
        if (m_WakeLock == null) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            m_WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wl_wakelight");
        }
    }
    public static void acquire() {        synchronized (m_WakeLock) {m_WakeLock.acquire();        }    }
    /**
     * Timeout is in milliseconds; after it the platform releases this acquire on its own.
     */
    public static void acquire(int Timeout) {        synchronized (m_WakeLock) {m_WakeLock.acquire(Timeout);        }    }
    public static void release() {        synchronized (m_WakeLock) {m_WakeLock.release();        }    }
}

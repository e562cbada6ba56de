package com.pos.standalone.common;

import android.os.SystemClock;

/**
 * 连点防护：调用 lock() 后 DEFAULT_MS 内 blocked() 恒真。
 * SystemClock.uptimeMillis 单调，不受改时影响。
 */
public final class TapGuard {

    private static final long DEFAULT_MS = 600L;
    /**
     * The starting value 0 keeps blocked() false until the first lock().
     */
    private long lockUntil = 0L;

    /** 锁定 DEFAULT_MS：此后连点无效。 */
    public void lock() {
        // Each call restarts a full 600 ms window from now. It does not extend the earlier window.
        lockUntil = SystemClock.uptimeMillis() + DEFAULT_MS;
    }

    /** 当前是否仍在防抖窗口内。 */
    public boolean blocked() {
        return SystemClock.uptimeMillis() < lockUntil;
    }
}

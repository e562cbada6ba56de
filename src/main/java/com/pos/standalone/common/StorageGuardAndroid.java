/*
 * Supplies real Android paths and sizes to StorageGuard. The usable and total space figures come
 * from the volume holding filesDir. A cleanup pass deletes week-old plain files in the internal
 * cache, the external cache and the external "upgrade" folder. It then rotates crash.log in
 * filesDir and, when present, in the external files directory, and returns the sum of deleted
 * files and rotations.
 */
package com.pos.standalone.common;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储空间守护的 Android 侧 IO 封装：取可用空间、准备清理目标、执行一次清理。
 * 纯逻辑在 {@link StorageGuard}（可单测），此处只负责读真实 File API。
 */
public final class StorageGuardAndroid {

    private static final String CRASH_LOG = "crash.log";

    private StorageGuardAndroid() {
    }

    /** 监控目录（filesDir）的可用空间。 */
    public static long usableBytes(Context ctx) {
        // getUsableSpace measures the whole volume holding filesDir, not the size of the
        // directory's contents.
        return new File(ctx.getFilesDir().getAbsolutePath()).getUsableSpace();
    }

    /** 监控目录（filesDir）的总空间。 */
    public static long totalBytes(Context ctx) {
        return new File(ctx.getFilesDir().getAbsolutePath()).getTotalSpace();
    }

    /**
     * 可清目录：内部/外部缓存 + 升级缓存（外部 upgrade/）。
     */
    public static File[] cleanupTargets(Context ctx) {
        List<File> list = new ArrayList<>();
        if (ctx.getCacheDir() != null) {
            list.add(ctx.getCacheDir());
        }
        if (ctx.getExternalCacheDir() != null) {
            list.add(ctx.getExternalCacheDir());
        }
        // Unlike the two cache directories this entry is added without a null check;
        // cleanupOldFiles skips it whenever it is not an existing directory.
        list.add(new File(ctx.getExternalFilesDir(null), "upgrade"));
        return list.toArray(new File[0]);
    }

    /** 执行一次清理：过期缓存 + crash.log 轮转（filesDir 与外部目录各一份）。返回删除/轮转的总项数。 */
    public static int cleanup(Context ctx, long now) {
        // Each rotateCrashLog call adds 0 or 1, so the total is the deleted file count plus up to
        // two rotations.
        int n = StorageGuard.cleanupOldFiles(cleanupTargets(ctx), now, StorageGuard.MAX_AGE_MS);
        n += StorageGuard.rotateCrashLog(new File(ctx.getFilesDir(), CRASH_LOG), StorageGuard.CRASH_LOG_MAX_BYTES);
        File extDir = ctx.getExternalFilesDir(null);
        if (extDir != null) {
            n += StorageGuard.rotateCrashLog(new File(extDir, CRASH_LOG), StorageGuard.CRASH_LOG_MAX_BYTES);
        }
        return n;
    }
}

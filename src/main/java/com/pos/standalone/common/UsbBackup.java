package com.pos.standalone.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 备份目标目录解析（纯 Android IO、不含业务）：
 *  - 本机备份目录：getExternalFilesDir/backup（{@link #localDir}）；
 *  - U 盘备份目录：已挂载的可移除外部存储（{@link Environment#isExternalStorageRemovable}）
 *    下的 backup/（{@link #usbDirs}）；
 *  - 候补目录：各已挂载 U 盘备份目录 + {@link #localDir}。
 */
public final class UsbBackup {

    private UsbBackup() {
    }

    /** 本机备份目录。 */
    public static File localDir(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), "backup");
    }

    /** 已挂载可移除外部存储下的 backup/ 目录列表（来自 getExternalFilesDirs；无则空）。 */
    public static List<File> usbDirs(Context ctx) {
        List<File> out = new ArrayList<>();
        File[] roots = ctx.getExternalFilesDirs(null);
        if (roots != null) {
            for (File dir : roots) {
                // Entries can be null for unavailable volumes. Only volumes reported both
                // removable and mounted are included.
                if (dir != null && Environment.isExternalStorageRemovable(dir)
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    out.add(new File(dir, "backup"));
                }
            }
        }
        return out;
    }

    /** 候补目录：各已挂载 U 盘 + 本机。 */
    public static File[] candidateDirs(Context ctx) {
        List<File> all = new ArrayList<>(usbDirs(ctx));
        // The local directory is always last, so USB targets are listed first.
        all.add(localDir(ctx));
        return all.toArray(new File[0]);
    }

    /** 目录标签：U 盘 backup/ 标「U 盘」，其余标「本机」（用于列表展示）。 */
    public static String labelOf(Context ctx, File dir) {
        // This re-queries the volumes on every call. File.equals compares paths, so dir must be
        // built the same way as in usbDirs to be labelled as USB.
        return usbDirs(ctx).contains(dir) ? "U 盘" : "本机";
    }
}

/*
 * Decides storage housekeeping from values the caller supplies, without touching Android APIs: it
 * maps a free-byte count to level 0, 1 or 2, formats sizes, deletes stale plain files in given
 * directories, rotates one crash log, and judges whether an alert is due. The once-per-day alert
 * check compares the stored text "day|level" with dayKey(now) and the current level, so the caller
 * must persist that text after each alert it raises.
 */
package com.pos.standalone.common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 存储空间守护（纯 Java、可单测，无 Android 依赖）：
 *  - 可用空间档位（正常/紧张/告急）与日内告警去重；
 *  - 清理给定目录下过期的普通文件；
 *  - 对 crash.log 做单文件轮转。
 * 路径 IO 由 StorageGuardAndroid 准备，此类只做「给定目录/文件与时间 → 删多少、轮转否、是否该告警、级别」。
 */
public final class StorageGuard {

    /** 可用空间：低于 500MB=紧张，低于 200MB=告急，否则正常。 */
    public static final long YELLOW_THRESHOLD = 500L * 1024 * 1024;
    /**
     * Both bounds are inclusive from below: exactly 500 MiB (524,288,000 bytes) is level 0, and
     * exactly 200 MiB (209,715,200 bytes) is level 1.
     */
    public static final long RED_THRESHOLD = 200L * 1024 * 1024;

    /**
     * 604,800,000 ms, which is seven days; StorageGuardAndroid passes it as maxAgeMs.
     */
    public static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * 5,242,880 bytes; a log of exactly this size is not rotated, because the test is strictly
     * greater.
     */
    public static final long CRASH_LOG_MAX_BYTES = 5L * 1024 * 1024;

    private StorageGuard() {
    }

    /** 档位：0=正常 1=紧张 2=告急。 */
    public static int level(long usableBytes) {
        if (usableBytes >= YELLOW_THRESHOLD) {
            return 0;
        }
        // Example: 300 MiB free gives 1 and 100 MiB gives 2; zero or negative input also gives 2.
        return usableBytes >= RED_THRESHOLD ? 1 : 2;
    }

    /** 人类可读字节数（B/KB/MB/GB）。 */
    public static String human(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        // Example: 1536 bytes gives 1536 / 1024 = "1.5 KB"; Locale.US keeps the decimal point a
        // dot on any device locale.
        double kb = bytes / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024.0) {
            return String.format(Locale.US, "%.1f MB", mb);
        }
        return String.format(Locale.US, "%.1f GB", mb / 1024.0);
    }

    /**
     * 清掉 dirs 下 lastModified 距 now 超过 maxAgeMs 的普通文件（不递归进子目录、不删目录本身）。
     *
     * @return 实际删除的文件数
     */
    public static int cleanupOldFiles(File[] dirs, long now, long maxAgeMs) {
        // A null array deletes nothing and returns 0; null or non-directory entries are skipped
        // one by one.
        if (dirs == null) {
            return 0;
        }
        int n = 0;
        for (File d : dirs) {
            if (d == null || !d.isDirectory()) {
                continue;
            }
            // listFiles returns null when the directory cannot be read, so that directory is
            // skipped rather than aborting the loop.
            File[] files = d.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (!f.isFile()) {
                    continue;
                }
                long lm = f.lastModified();
                // lastModified returns 0 when the time is unknown, so such files are kept. Age
                // must strictly exceed maxAgeMs; a future timestamp gives negative age and is
                // kept. Only deletes that succeed are counted.
                if (lm > 0 && (now - lm) > maxAgeMs && f.delete()) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * crash.log 超过 maxBytes 时单文件轮转：原文件改名为 <name>.1（覆盖上一份）。
     *
     * @return 1=已轮转 0=未达阈值、无文件或改名失败
     */
    public static int rotateCrashLog(File log, long maxBytes) {
        // Null, a missing or non-regular file, and a size at or below maxBytes all return 0
        // without renaming.
        if (log == null || !log.isFile() || log.length() <= maxBytes) {
            return 0;
        }
        // The rolled copy sits beside the log as "<name>.1", so only one older generation is ever
        // kept.
        File rolled = new File(log.getParentFile(), log.getName() + ".1");
        // The previous rolled copy is removed first because renameTo onto an existing file depends
        // on the platform; the delete result is not checked and the rename decides the return
        // value.
        if (rolled.exists()) {
            rolled.delete();
        }
        return log.renameTo(rolled) ? 1 : 0;
    }

    /** 某时刻的日期键 yyyy-MM-dd（用于记录当天已警告到的级别，做日内去重）。 */
    public static String dayKey(long now) {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe; the
        // date uses the default time zone, so "today" follows the device clock setting.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
    }

    /**
     * 是否该对当前档位告警：无记录或记录无法解析、跨天了，或当前档位比今天已告警的更严重时为真。
     * lastAlert 格式 "yyyy-MM-dd|level"。
     */
    public static boolean shouldAlert(String lastAlert, String today, int level) {
        if (lastAlert == null) {
            return true;
        }
        int bar = lastAlert.indexOf('|');
        // Returns true when there is no '|' or nothing before it, so any unreadable record allows
        // an alert.
        if (bar <= 0) {
            return true;
        }
        int lastLevel;
        try {
            lastLevel = Integer.parseInt(lastAlert.substring(bar + 1));
        } catch (NumberFormatException e) {
            return true;
        }
        if (!lastAlert.substring(0, bar).equals(today)) {
            return true; // 跨天：重新允许按当前档位告警
        }
        // Example: record "<today>|1" with level 2 gives true, with level 1 or 0 gives false; a
        // record from another day gives true for any level, including 0.
        return level > lastLevel; // 今天已报过：仅更严重时重报
    }
}

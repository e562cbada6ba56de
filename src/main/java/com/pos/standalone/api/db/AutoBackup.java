/*
 * Decides when a nightly backup is due, writes a database snapshot as JSON to the first directory
 * that accepts it, reads the file back to check it, and deletes backups older than the retention
 * window. Backup names carry a yyyyMMdd_HHmmss stamp after an auto_ or backup_ prefix. fileStamp
 * turns that stamp into one 14-digit number, which drives both the due check and the choice of the
 * latest file. runOnce refuses to write when quick_check fails or the export holds no rows in any
 * listed table.
 */
package com.pos.standalone.api.db;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamped local backup files with integrity checks and retention cleanup.
 */
public final class AutoBackup {

    public static final String AUTO_PREFIX = "auto_";
    public static final String MANUAL_PREFIX = "backup_";
    public static final int HOUR_OF_DAY = 22;
    public static final int KEEP_DAYS = 30;

    private AutoBackup() {}

    /**
     * Due when the newest backup in the first usable directory is older than the most recent 22:00
     * mark; with no backup at all, the stamp -1 is always below that mark.
     */
    public static boolean dueForBackup(File[] dirs, long now) {
        File dir = firstWritable(dirs);
        if (dir == null) return false;
        File latest = latestBackup(dir);
        long lastStamp = latest == null ? -1 : fileStamp(latest.getName());
        return lastStamp < dueSinceStamp(now);
    }

    private static long dueSinceStamp(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Before 22:00 the mark falls on the previous day: at 09:30 it is yesterday 22:00:00, at
        // 23:10 it is today 22:00:00. Formatting it as yyyyMMddHHmmss makes it directly comparable
        // with fileStamp values.
        if (c.get(Calendar.HOUR_OF_DAY) < HOUR_OF_DAY) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        c.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(c.getTime()));
    }

    public static File firstWritable(File[] dirs) {
        if (dirs == null) return null;
        for (File dir : dirs) {
            if (dir == null) continue;
            // mkdirs is tried only when the entry is not already a directory; the first entry that
            // exists or can be created wins, with no test that it is writable.
            if (dir.isDirectory() || dir.mkdirs()) return dir;
        }
        return null;
    }

    public static File runOnce(SqlDatabase db, File[] dirs, long now) throws IOException {
        String problem = DbHealth.quickCheck(db);
        if (problem != null) {
            throw new IllegalStateException("数据库完整性检查未通过，已取消备份: " + problem);
        }
        try {
            // Truncating the WAL folds pending pages into the main database file; a failure here
            // is ignored and the backup continues.
            db.query("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (RuntimeException ignore) {}

        JsonObject data = DbBackup.export(db);
        if (!DbBackup.looksValid(data)) {
            throw new IllegalStateException("导出内容校验未通过（未含任何业务表），已取消备份");
        }
        // The name has one-second resolution, so two runs in the same second produce the same name
        // and the second run overwrites the first file.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now));
        String name = AUTO_PREFIX + stamp + ".json";

        // Directories are tried in order and the first success returns. When all fail, only the
        // last failure is rethrown; a generic IOException is thrown when dirs is null or empty.
        IOException last = null;
        if (dirs != null) {
            for (File dir : dirs) {
                try {
                    return writeAndVerify(data, dir, name, now);
                } catch (IOException e) {
                    last = e;
                }
            }
        }
        throw last != null ? last : new IOException("没有任何可写的备份目录");
    }

    private static File writeAndVerify(JsonObject data, File dir, String name, long now) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("创建备份目录失败: " + dir);
        File file = new File(dir, name);
        try {
            writeString(file, data.toString());
        } catch (IOException e) {
            // A partly written file is removed so it cannot later be picked as the latest backup.
            file.delete();
            throw e;
        }
        JsonObject verify = readFile(file);
        // The file is parsed again from disk rather than trusted from memory, so truncated or
        // unreadable output is caught and deleted.
        if (file.length() <= 0 || verify == null || !DbBackup.looksValid(verify)) {
            file.delete();
            throw new IOException("备份文件完整性校验未通过，已删除: " + file.getName());
        }
        // Retention cleanup runs only in the directory that just received a verified backup.
        cleanup(dir, now);
        return file;
    }

    public static File latestBackup(File[] dirs) {
        File best = null;
        long bestStamp = -1;
        if (dirs != null) {
            for (File dir : dirs) {
                File f = latestBackup(dir);
                if (f == null) continue;
                long stamp = fileStamp(f.getName());
                // Uses strictly greater, so when stamps tie, the file from the earlier directory
                // is kept.
                if (stamp > bestStamp) { bestStamp = stamp; best = f; }
            }
        }
        return best;
    }

    public static File latestBackup(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        File best = null;
        long bestStamp = -1;
        for (File f : files) {
            // Non-backup files score -1 and never beat the starting -1, so a directory with no
            // backup files returns null.
            long stamp = fileStamp(f.getName());
            if (stamp > bestStamp) { bestStamp = stamp; best = f; }
        }
        return best;
    }

    public static void cleanup(File dir, long now) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // The cutoff is the calendar date KEEP_DAYS before now, as yyyyMMdd. A file is deleted
        // only if its date is strictly earlier, so time of day plays no part. Both auto_ and
        // backup_ files are subject to this cleanup.
        c.add(Calendar.DAY_OF_MONTH, -KEEP_DAYS);
        long cutoff = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime()));
        for (File f : files) {
            Long d = fileDate(f.getName());
            if (d != null && d < cutoff) f.delete();
        }
    }

    public static JsonObject readFile(File f) {
        try {
            Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
            try {
                JsonElement el = JsonParser.parseReader(r);
                return el.isJsonObject() ? el.getAsJsonObject() : null;
            } finally {
                r.close();
            }
        } catch (Exception e) {
            // Any failure, whether a missing file, an I/O error or malformed JSON, yields null, as
            // does a top-level value that is not an object.
            return null;
        }
    }

    static boolean isBackupFile(String name) {
        return name.startsWith(AUTO_PREFIX) || name.startsWith(MANUAL_PREFIX);
    }

    private static Long fileDate(String name) {
        long stamp = fileStamp(name);
        // Dividing by 1000000 drops the six HHmmss digits and leaves the eight yyyyMMdd digits.
        return stamp < 0 ? null : stamp / 1000000L;
    }

    private static long fileStamp(String name) {
        if (!isBackupFile(name)) return -1;
        int i = 0;
        while (i < name.length() && !Character.isDigit(name.charAt(i))) i++;
        // Counting from the first digit, the name needs eight digits, an underscore, then six more
        // characters; the two runs are joined into one yyyyMMddHHmmss number. Shorter names or a
        // missing underscore give -1.
        if (i + 15 > name.length() || name.charAt(i + 8) != '_') return -1;
        try {
            return Long.parseLong(name.substring(i, i + 8) + name.substring(i + 9, i + 15));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void writeString(File f, String s) throws IOException {
        Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
        try { w.write(s); } finally { w.close(); }
    }
}

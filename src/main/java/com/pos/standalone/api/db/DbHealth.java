package com.pos.standalone.api.db;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Database integrity and header health checks.
 */
public final class DbHealth {

    private static final String SQLITE_MAGIC = "SQLite format 3\u0000";

    private DbHealth() {}

    public static String quickCheck(SqlDatabase db) {
        try {
            Object r = db.scalar("PRAGMA quick_check");
            String s = r == null ? "" : String.valueOf(r).trim();
            if ("ok".equalsIgnoreCase(s)) return null;
            return s.isEmpty() ? "quick_check 无结果" : s;
        } catch (RuntimeException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    public static boolean headerBroken(File dbFile) {
        if (!dbFile.exists() || dbFile.length() < 16) return false;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(dbFile));
            byte[] magic = new byte[16];
            in.readFully(magic);
            return !SQLITE_MAGIC.equals(new String(magic, StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignore) {}
            }
        }
    }
}

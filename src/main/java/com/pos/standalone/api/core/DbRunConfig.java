/*
 * Reads and writes run settings and printer settings as string key/value rows in the config table
 * through DbManager. Each getter queries the table afresh and substitutes a default when the value
 * is null or unusable. appMode decides both serverEnabled and listenAddress. setMode and
 * setMasterIp use UPDATE, so they only change rows that already exist. saveRun and savePrinter use
 * INSERT OR REPLACE, which creates missing rows, and group their writes in one transaction.
 */
package com.pos.standalone.api.core;

import com.pos.standalone.api.db.DbManager;

/**
 * RunConfigHolder backed by the `config` table. Keys: app_mode, api_port, master_ip,
 * plus the printer settings. {@link #setMode} updates app_mode + master_ip together in one
 * transaction; per-key setters exist for incremental use.
 */
public class DbRunConfig implements RunConfigHolder {

    public static final String MODE_SINGLE = "SINGLE";
    public static final String MODE_MASTER = "MASTER";
    public static final String MODE_SLAVE  = "SLAVE";

    private final DbManager db;

    public DbRunConfig(DbManager db) { this.db = db; }

    private String get(String key) {
        // A null scalar result stays null, so every caller can substitute its own default.
        Object v = db.db().scalar("SELECT value FROM config WHERE key = ?", key);
        return v == null ? null : v.toString();
    }

    @Override
    public String appMode() {
        String m = get("app_mode");
        return m == null ? MODE_SINGLE : m;
    }

    @Override
    public int port() {
        String p = get("api_port");
        // A null or non-numeric value yields 18080, while " 9000 " is trimmed and parses to 9000.
        // Unlike saveRun, this getter does not check the 1-65535 range.
        if (p == null) return 18080;
        try { return Integer.parseInt(p.trim()); }
        catch (NumberFormatException e) { return 18080; }
    }

    @Override
    public String masterIp() {
        String ip = get("master_ip");
        return ip == null ? "" : ip.trim();
    }

    @Override
    public boolean serverEnabled() { return !MODE_SLAVE.equals(appMode()); }

    @Override
    public String listenAddress() { return MODE_MASTER.equals(appMode()) ? "0.0.0.0" : "127.0.0.1"; }

    // ---- writes ------------------------------------------------------------

    /** Set app_mode and master_ip in one transaction. */
    public void setMode(String mode, String masterIp) {
        // Rejects any mode outside the three constants before anything is written, so a bad
        // request changes neither key.
        if (!MODE_SINGLE.equals(mode) && !MODE_MASTER.equals(mode) && !MODE_SLAVE.equals(mode)) {
            throw ApiException.badRequest("非法模式: " + mode);
        }
        db.db().inTransaction(() -> {
            // UPDATE leaves the table unchanged when the key row is absent.
            db.db().exec("UPDATE config SET value = ? WHERE key = 'app_mode'", mode);
            db.db().exec("UPDATE config SET value = ? WHERE key = 'master_ip'",
                    masterIp == null ? "" : masterIp);
        });
    }

    /** Updates master_ip only (trimmed; null stores an empty value). */
    public void setMasterIp(String masterIp) {
        db.db().exec("UPDATE config SET value = ? WHERE key = 'master_ip'",
                masterIp == null ? "" : masterIp.trim());
    }

    /** Persist app_mode + master_ip + api_port together in one transaction. */
    public void saveRun(String mode, String masterIp, int port) {
        if (!MODE_SINGLE.equals(mode) && !MODE_MASTER.equals(mode) && !MODE_SLAVE.equals(mode)) {
            throw new IllegalArgumentException("非法模式: " + mode);
        }
        // Both checks run before the transaction, so an invalid mode or port writes nothing.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("端口必须在 1-65535 之间");
        }
        final String ip = masterIp == null ? "" : masterIp.trim();
        db.db().inTransaction(() -> {
            // INSERT OR REPLACE creates the row if absent, else overwrites it.
            db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES('app_mode', ?)", mode);
            db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES('master_ip', ?)", ip);
            db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES('api_port', ?)",
                    String.valueOf(port));
        });
    }

    // ---- printer config (read/write) --------------------------------------
    /** USB vendorId/productId of the printer. Returns -1 if unset. */
    public int printerVid() { return parseIntOr(get("printer_vid"), -1); }
    /**
     * An empty stored value, which savePrinter writes for a negative pid, reads back as -1.
     */
    public int printerPid() { return parseIntOr(get("printer_pid"), -1); }
    public String printerCharset() {
        String c = get("printer_charset");
        return (c == null || c.trim().isEmpty()) ? "GBK" : c.trim();
    }
    public boolean printAuto() {
        String v = get("print_auto");
        // Only a trimmed "0" disables auto printing. A missing row, "1" or any other text enables
        // it.
        return v == null || !"0".equals(v.trim()); // default true
    }

    /** Persist the chosen thermal printer. Negative vid/pid are stored as unset. */
    public void savePrinter(final int vid, final int pid, String charset) {
        // A null or blank charset is saved as GBK, matching the printerCharset default.
        final String cs = (charset == null || charset.trim().isEmpty()) ? "GBK" : charset.trim();
        db.db().inTransaction(() -> {
            // For example, vid -5 is stored as "", which printerVid reads back as -1.
            db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES('printer_vid', ?)",
                    vid < 0 ? "" : String.valueOf(vid));
            db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES('printer_pid', ?)",
                    pid >= 0 ? String.valueOf(pid) : "");
            db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES('printer_charset', ?)", cs);
        });
    }

    private static int parseIntOr(String s, int def) {
        // A null, blank or unparsable value gives def, and " 42 " gives 42.
        try { return (s == null || s.trim().isEmpty()) ? def : Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    /** Wires a config view over the given database. */
    public static DbRunConfig load(DbManager db) {
        // Reads nothing up front, because each getter queries the table when called.
        return new DbRunConfig(db);
    }
}

/*
 * Provides the timestamp text and password hash used across the database, plus the seed data. seed
 * runs inside one transaction, adding the built-in roles and their permissions, the admin user, a
 * default pay method and the config keys. Each insert is guarded by a key or a NOT EXISTS check,
 * so running it again adds only what is missing and leaves edited values alone.
 */
package com.pos.standalone.api.db;

import com.pos.standalone.api.PermissionPoints;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** 时间/口令工具与默认数据；seed 每次启动都跑，只补缺，不覆盖已有数据。 */
public final class Seeder {

    private Seeder() {}

    /** 本地时间 ISO-8601，如 2026-09-02T14:03:07.123；各表 create_time 与日期过滤都按文本比较它。 */
    public static String now() {
        // The value has no zone or offset, and the fraction appears only when it is nonzero.
        return LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /** 口令存储形式：UTF-8 的 SHA-256，小写十六进制。 */
    public static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x prints a byte as two lowercase hex digits, with negative bytes taken as
            // unsigned, so the 32 digest bytes give 64 characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is turned into an unchecked one so callers need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }

    public static void seed(SqlDatabase db) {
        // Everything runs in one transaction, so a failing statement rolls back the whole seed.
        db.inTransaction(() -> {
            // 固定角色：内置、不可经接口修改，每次启动补齐其权限点。
            seedRole(db, PermissionPoints.ROLE_ADMIN, PermissionPoints.ALL);
            seedRole(db, PermissionPoints.ROLE_CASHIER, PermissionPoints.CASHIER_DEFAULT);
            // 本机管理员 admin，初始口令 123456（与忘记密码重置值一致）。
            db.exec("INSERT OR IGNORE INTO users(username, password, role, status, fail_count, create_time)"
                    + " VALUES('admin', ?, ?, 1, 0, ?)", sha256("123456"), PermissionPoints.ROLE_ADMIN, now());
            // 无可用支付方式时收银无法结账；只在表为空时补"现金"，删掉的不会复活。
            db.exec("INSERT INTO pay_methods(name, sort, enabled, built_in) SELECT '现金', 1, 1, 1"
                    + " WHERE NOT EXISTS (SELECT 1 FROM pay_methods)");
            // 这些配置项只被 UPDATE，行不存在则修改会丢失。
            String[][] config = {{"app_mode", "SINGLE"}, {"master_ip", ""}, {"allow_pos_quick_add", "0"},
                    {"price_change_limit", "0"}, {"allow_negative_stock", "0"}};
            for (String[] kv : config) {
                // OR IGNORE keeps any value already stored, so a changed setting survives a
                // restart.
                db.exec("INSERT OR IGNORE INTO config(key, value) VALUES(?, ?)", kv[0], kv[1]);
            }
        });
    }

    private static void seedRole(SqlDatabase db, String role, List<String> perms) {
        // Roles are keyed by name, so an existing role row is kept.
        db.exec("INSERT OR IGNORE INTO roles(name, built_in) VALUES(?, 1)", role);
        for (String p : perms) {
            // role_permissions has no unique key, so the NOT EXISTS check stops duplicates. role
            // and perm are bound twice because the placeholders are filled in order: first the
            // SELECT values, then the subquery. A permission removed from the list is not deleted
            // here.
            db.exec("INSERT INTO role_permissions(role, perm) SELECT ?, ?"
                    + " WHERE NOT EXISTS (SELECT 1 FROM role_permissions WHERE role = ? AND perm = ?)", role, p, role, p);
        }
    }
}

/*
 * Appends rows to operation_log and reads them back with optional filters. list starts from "WHERE
 * 1=1", adds one AND clause for each non-blank filter, and adds the bound values to args in the
 * same order as the placeholders. It then sorts newest id first and caps the row count.
 */
package com.pos.standalone.api.db;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/** 操作日志：只增不删，不进备份。 */
public final class OperationLog {

    private static final int DEFAULT_LIMIT = 500;
    private static final int MAX_LIMIT = 5000;

    private OperationLog() {}

    public static void log(SqlDatabase db, String operator, String action, String target, String detail) {
        db.exec("INSERT INTO operation_log(operator, action, target, detail, create_time) VALUES(?, ?, ?, ?, ?)",
                operator, action, target, detail, Seeder.now());
    }

    /**
     * 按条件倒序列出；空条件不过滤。date 为 yyyyMMdd 或 yyyy-MM-dd，action 为模块前缀
     * （goods 匹配 goods 与 goods.*），limit 为 0 取默认 500。参数非法抛 IllegalArgumentException。
     */
    public static Rows list(SqlDatabase db, String date, String operator, String action, int limit) {
        // A negative limit is rejected before any SQL is built.
        if (limit < 0) throw new IllegalArgumentException("limit 不能为负数");
        StringBuilder sql = new StringBuilder("SELECT id, operator, action, target, detail, create_time FROM operation_log WHERE 1=1");
        List<Object> args = new ArrayList<>();
        if (date != null && !date.trim().isEmpty()) {
            LocalDate d;
            try {
                String t = date.trim();
                // A hyphen selects the ISO form such as "2026-09-02", and anything else is read as
                // "20260902".
                d = LocalDate.parse(t, t.contains("-") ? DateTimeFormatter.ISO_LOCAL_DATE : DateTimeFormatter.BASIC_ISO_DATE);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("日期格式应为 yyyyMMdd");
            }
            // This range works because create_time holds ISO local date-time text. For example,
            // "2026-09-02T14:03:07" is at least "2026-09-02" and less than "2026-09-03", so a text
            // comparison selects exactly that day.
            sql.append(" AND create_time >= ? AND create_time < ?");
            args.add(d.toString());
            args.add(d.plusDays(1).toString());
        }
        if (operator != null && !operator.trim().isEmpty()) {
            sql.append(" AND operator = ?");
            args.add(operator.trim());
        }
        if (action != null && !action.trim().isEmpty()) {
            // Prefix "goods" matches "goods" and "goods.edit", but not "goodsx", because the dot
            // is required.
            sql.append(" AND (action = ? OR action LIKE ?)");
            args.add(action.trim());
            args.add(action.trim() + ".%");
        }
        sql.append(" ORDER BY id DESC LIMIT ?");
        // A limit of 0 uses 500, and larger values are capped, so 9000 becomes 5000.
        args.add(limit == 0 ? DEFAULT_LIMIT : Math.min(limit, MAX_LIMIT));
        return db.query(sql.toString(), args.toArray());
    }
}

/*
 * Exports every table in TABLES to one JSON object keyed by table name, each value an array of row
 * objects, and restores from the same shape. Both directions run inside a single inTransaction
 * call, so an export reads one consistent state and a restore replaces the listed tables together
 * or not at all. looksValid, which requires at least one non-empty table array, guards restore
 * here and backup writing in AutoBackup.
 */
package com.pos.standalone.api.db;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * JSON snapshot import/export for the database tables.
 */
public final class DbBackup {

    /**
     * Only these tables are exported and restored; their names are concatenated into SQL text, so
     * each entry must be a plain identifier.
     */
    public static final List<String> TABLES = Collections.unmodifiableList(Arrays.asList(
            "goods", "goods_barcodes", "members", "member_categories", "users", "roles", "role_permissions",
            "sales", "sale_items", "refunds", "refund_items",
            "price_change_flow",
            "stock_flow", "hang_orders", "recharges", "points_flow", "rules",
            "pay_methods", "purchase_orders", "purchase_items",
            "suppliers", "supplier_payments", "check_orders", "check_items", "purchase_refunds", "purchase_refund_items"));

    private DbBackup() {}

    public static JsonObject export(final SqlDatabase db) {
        final JsonObject[] out = new JsonObject[1];
        db.inTransaction(new Runnable() {
            @Override
            public void run() {
                JsonObject data = new JsonObject();
                for (String table : TABLES) {
                    JsonArray arr = new JsonArray();
                    for (Row r : db.query("SELECT * FROM " + table)) {
                        JsonObject row = new JsonObject();
                        for (String col : r.columns()) {
                            // Values go through getString, so the file holds them as text; on
                            // restore they are bound as strings, and SQLite's column affinity
                            // converts them back.
                            row.addProperty(col, r.getString(col));
                        }
                        arr.add(row);
                    }
                    data.add(table, arr);
                }
                out[0] = data;
            }
        });
        return out[0];
    }

    public static boolean looksValid(JsonObject data) {
        if (data == null) return false;
        for (String table : TABLES) {
            if (data.has(table) && data.get(table).isJsonArray()
                    && data.getAsJsonArray(table).size() > 0) return true;
        }
        return false;
    }

    public static void restore(final SqlDatabase db, final JsonObject data) {
        if (!looksValid(data)) {
            throw new IllegalArgumentException("备份内容无效：未找到任何业务表，已拒绝恢复以保护数据");
        }
        db.inTransaction(() -> {
            for (String table : TABLES) {
                // A table missing from the backup is left untouched; a table that is present but
                // not an array is emptied and not refilled.
                if (!data.has(table)) continue;
                db.exec("DELETE FROM " + table);
                if (!data.get(table).isJsonArray()) continue;
                for (JsonElement e : data.getAsJsonArray(table)) {
                    // getAsJsonObject throws if a row is not an object; any exception ends the
                    // transaction without marking success, which rolls back the whole restore.
                    JsonObject row = e.getAsJsonObject();
                    StringBuilder cols = new StringBuilder();
                    StringBuilder marks = new StringBuilder();
                    List<Object> vals = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> en : row.entrySet()) {
                        if (cols.length() > 0) {
                            cols.append(',');
                            marks.append(',');
                        }
                        // column names come from the backup file, so quote them as identifiers
                        cols.append('"').append(en.getKey().replace("\"", "\"\"")).append('"');
                        marks.append('?');
                        // JSON null becomes SQL NULL; every other value is bound in its string
                        // form.
                        vals.add(en.getValue().isJsonNull() ? null : en.getValue().getAsString());
                    }
                    // An empty row object is skipped, since it would otherwise build an INSERT
                    // with no columns.
                    if (cols.length() == 0) continue;
                    db.exec("INSERT INTO " + table + "(" + cols + ") VALUES(" + marks + ")", vals.toArray());
                }
            }
        });
    }
}

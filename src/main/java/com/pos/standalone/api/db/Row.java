/*
 * Holds one result row as a map from lowercase column name to value. The typed getters convert
 * loosely, and a missing column or a SQL NULL reads as null, 0 or false.
 */
package com.pos.standalone.api.db;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 一行查询结果；列名小写，按 SELECT 顺序保存。值为 Long、Double、String、byte[] 或 null。 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        // The map is kept as given, not copied, so column order is whatever order that map keeps.
        this.values = values;
    }

    public Object get(String col) {
        // The name is lowercased before lookup, so "Create_Time" finds "create_time". Stored keys
        // must already be lowercase.
        return values.get(col.toLowerCase(Locale.ROOT));
    }

    /** 列名，保持 SELECT 顺序。 */
    public Set<String> columns() {
        return values.keySet();
    }

    public boolean isNull(String col) {
        return get(col) == null;
    }

    public String getString(String col) {
        Object v = get(col);
        if (v == null) return null;
        return String.valueOf(v);
    }

    /** null 为 0；整数、浮点与数字文本都可读。 */
    public double getDouble(String col) {
        Object v = get(col);
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).doubleValue();
        // Text is trimmed and parsed, and text that is not a number throws NumberFormatException.
        return Double.parseDouble(v.toString().trim());
    }

    public long getLong(String col) {
        Object v = get(col);
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        // Text goes through double and is then truncated, so "12.9" gives 12.
        return (long) Double.parseDouble(v.toString().trim());
    }

    public int getInt(String col) {
        // A narrowing cast, so values outside the int range wrap.
        return (int) getLong(col);
    }

    /** 非 0 数字、"1"、"true" 为 true；null 为 false。 */
    public boolean getBoolean(String col) {
        Object v = get(col);
        if (v == null) return false;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        // The text is trimmed and compared: " TRUE " is true, while "yes" and "2" are false.
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}

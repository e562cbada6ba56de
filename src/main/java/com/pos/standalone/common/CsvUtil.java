/*
 * Converts between CSV text and lists of cells. join escapes one row for writing. parse walks the
 * text one character at a time, using a quoted-state flag to split records. Number formatting is
 * delegated to ReportSums.
 */
package com.pos.standalone.common;

import java.util.ArrayList;
import java.util.List;

/** CSV 读写：导入导出与报表共用（逗号分隔，双引号转义，兼容 CRLF/LF 与 UTF-8 BOM）。 */
public final class CsvUtil {

    private CsvUtil() {}

    /** 数值格式化：保留 4 位精度并去尾零（12.50→12.5、3.00→3），不用科学计数法。 */
    public static String fmt(double d) {
        return ReportSums.fmt(d);
    }

    /** 拼一行：null 记为空串；含逗号、双引号或换行的格加引号，内部引号写成两个。 */
    public static String join(List<String> cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            String c = cells.get(i) == null ? "" : cells.get(i);
            if (i > 0) sb.append(',');
            if (c.indexOf(',') >= 0 || c.indexOf('"') >= 0 || c.indexOf('\n') >= 0 || c.indexOf('\r') >= 0) {
                // Inner quotes are doubled, so a"b is written as "a""b".
                sb.append('"').append(c.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 解析全部记录（含表头）；格不为 null，空行为 [""]，末尾换行不多出空行。 */
    public static List<List<String>> parse(String text) {
        // A leading byte order mark is dropped so it does not end up in the first header cell.
        String s = text.startsWith("\uFEFF") ? text.substring(1) : text;
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        // quoted is true inside a quoted cell. open records that the current record has content,
        // so a last line without a newline is still emitted.
        boolean quoted = false, open = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c != '"') cell.append(c);
                else if (i + 1 < s.length() && s.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else quoted = false;
            } else if (c == '\r' || c == '\n') {
                // A CR followed by LF counts as one break, and a lone CR or LF also ends the
                // record.
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
                row.add(cell.toString());
                rows.add(row);
                row = new ArrayList<>();
                cell.setLength(0);
                open = false;
                continue;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '"' && cell.length() == 0) {
                quoted = true;
            } else {
                cell.append(c);
            }
            open = true;
        }
        // For example, "a,b" with no trailing newline gives the row [a, b], while "a\n" gives only
        // [a] and no extra empty row.
        if (open) { row.add(cell.toString()); rows.add(row); }
        return rows;
    }
}

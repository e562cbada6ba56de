/*
 * Parses year-month-day text with a strict resolver, so impossible days are rejected rather than
 * rolled over. normalize reuses parse and then prints LocalDate's ISO form.
 */
package com.pos.standalone.common;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/** 日期文本：接受 yyyy-MM-dd 及不补零的 yyyy-M-d；空白或非法（含 2026-02-30）一律返回 null。 */
public final class DateText {

    /**
     * uuuu is used rather than yyyy because, under STRICT, yyyy is year-of-era and would not
     * resolve without an era.
     */
    private static final DateTimeFormatter IN =
            DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT);

    private DateText() {}

    public static LocalDate parse(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return LocalDate.parse(s.trim(), IN);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** 规范为补零的 yyyy-MM-dd；非法返回 null。 */
    public static String normalize(String s) {
        LocalDate d = parse(s);
        // For example, 2026-3-5 becomes 2026-03-05.
        return d == null ? null : d.toString();
    }
}

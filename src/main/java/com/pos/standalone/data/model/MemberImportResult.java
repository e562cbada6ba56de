/*
 * Carries the summary of a member CSV import: counts of total, successful, skipped and failed
 * rows. It also holds per-row detail lists for errors and skipped rows, each keyed by CSV line
 * number. Both lists start empty rather than null.
 */
package com.pos.standalone.data.model;

import java.util.ArrayList;
import java.util.List;

public class MemberImportResult {
    public int total;
    public int success;
    public int skipped;
    public int fail;
    public List<RowError> errors = new ArrayList<>();
    /**
     * 被跳过的行：CSV 行号 + 手机号 + 姓名。
     */
    public List<SkippedRow> skippedRows = new ArrayList<>();

    public static class SkippedRow {
        public int line;
        public String phone;
        public String name;

        public SkippedRow(int line, String phone, String name) {
            this.line = line;
            this.phone = phone;
            this.name = name;
        }
    }

    public static class RowError {
        public int line;
        public String message;

        public RowError(int line, String message) {
            this.line = line;
            this.message = message;
        }
    }
}

/*
 * Mutable tally of a goods CSV import. It counts rows and outcomes and lists each failed row
 * together with its message.
 */
package com.pos.standalone.data.model;

import java.util.ArrayList;
import java.util.List;

/** 商品 CSV 导入结果；errors 带出错行的 CSV 行号（含表头，从 1 起）。 */
public class GoodsImportResult {
    public int total;
    public int success;
    public int fail;
    public List<RowError> errors = new ArrayList<>();

    public static class RowError {
        public int line;
        public String message;

        public RowError(int line, String message) {
            this.line = line;
            this.message = message;
        }
    }
}

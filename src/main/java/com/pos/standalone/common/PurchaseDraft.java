/*
 * Holds a purchase-order draft as plain public fields that Gson writes to and reads from JSON.
 * fromJson() returns null for blank input, parse errors or a version other than VERSION. Otherwise
 * it repairs nulls so lines, notes and the text fields can be used without checks.
 */
package com.pos.standalone.common;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 进货单草稿：用 Gson 序列化为 JSON 字符串，读出时反序列化。
 * 这里只做数据结构 + 序列化 helper。
 */
public final class PurchaseDraft {
    /**
     * Changing this makes every previously saved draft load as null.
     */
    public static final int VERSION = 1;

    /** 单行商品。 */
    public static class Line {
        public String barcode;
        public String name;
        public double qty;
        public List<String> notes;    // 备注明细
        public double price;
        public String raw;
    }

    public int version = VERSION;
    public List<Line> lines = new ArrayList<>();
    /** 供应商名 */
    public String supplier = "";
    /** 供应商 id */
    public long supplierId = 0L;
    /** 备注 */
    public String remark = "";
    /** 进货来源，默认"手工补录" */
    public String source = "手工补录";
    /** 保存时间 */
    public String savedAt = "";

    public boolean isEmpty() {
        return lines == null || lines.isEmpty();
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static PurchaseDraft fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            PurchaseDraft d = new Gson().fromJson(json, PurchaseDraft.class);
            if (d == null || d.version != VERSION) return null;
            // An explicit null in the JSON overrides the initializers above, so defaults are
            // restored here and below.
            if (d.lines == null) d.lines = new ArrayList<>();
            // 剔除空行
            List<Line> valid = new ArrayList<>();
            // Null entries are dropped, e.g. lines [null, {…}] leave one line, and a missing notes
            // list becomes empty.
            for (Line l : d.lines) {
                if (l == null) continue;
                if (l.notes == null) l.notes = new ArrayList<>();
                valid.add(l);
            }
            d.lines = valid;
            if (d.supplier == null) d.supplier = "";
            if (d.remark == null) d.remark = "";
            // An empty source is also reset to the default, unlike supplier and remark, which only
            // replace null.
            if (d.source == null || d.source.isEmpty()) d.source = "手工补录";
            if (d.savedAt == null) d.savedAt = "";
            return d;
        } catch (Exception e) {
            // Malformed or wrongly typed JSON yields null, the same as having no draft.
            return null;
        }
    }
}

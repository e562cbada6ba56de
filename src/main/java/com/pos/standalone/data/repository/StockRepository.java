/*
 * Wraps the /api/stock endpoints: receiving goods into stock, submitting a batch stocktake,
 * fetching low-stock warnings, and reading stocktake records and stock movement history. Each
 * method builds a JSON body or query map, calls the shared ApiClient, and maps the reply either
 * into small holder classes or into Goods through GoodsRepository.fromJson. Only stockIn and
 * stockCheck post data; the other calls are reads. Absent fields default to null or 0 through the
 * local str and num helpers, except inPrice, which stays nullable so that a missing price differs
 * from zero.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.model.Goods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 库存：/api/stock/* */
public class StockRepository {

    private final ApiClient client;

    public StockRepository(ApiClient client) {
        this.client = client;
    }

    /**
     * 商品入库：数量加库存，附带进价。
     * 返回入库后的商品。
     */
    public Goods stockIn(String barcode, double qty, double inPrice) {
        // Sends qty and the purchase price under the key "price"; the reply is mapped to Goods by
        // GoodsRepository.fromJson and must be a JSON object.
        JsonObject body = new JsonObject();
        body.addProperty("barcode", barcode);
        body.addProperty("qty", qty);
        body.addProperty("price", inPrice);
        JsonObject data = client.post("/api/stock/in", body).getAsJsonObject();
        return GoodsRepository.fromJson(data);
    }

    /** 盘点条目：barcode + 实盘数量（name 可空） */
    public static class CheckItem {
        /**
         * Only barcode and actualQty are posted. name is mutable and used only for display, and
         * the two-argument constructor leaves it null.
         */
        public final String barcode;
        /** 仅显示用，可空；不提交 */
        public String name;
        public final double actualQty;
        public CheckItem(String barcode, double actualQty) {
            this(barcode, null, actualQty);
        }
        public CheckItem(String barcode, String name, double actualQty) {
            this.barcode = barcode; this.name = name; this.actualQty = actualQty;
        }
    }

    /** 盘点单条结果 */
    public static class CheckItemResult {
        /**
         * Per-item outcome from the reply; diff is copied as given, not computed here from bookQty
         * and actualQty.
         */
        public String barcode;
        public String name;
        public double bookQty;
        public double actualQty;
        public double diff;
    }

    /** 盘点总结果 */
    public static class CheckResult {
        /**
         * checked and adjusted are counts taken from the reply, 0 when the key is absent; results
         * starts empty and is never null.
         */
        public int checked;
        public int adjusted;
        public final List<CheckItemResult> results = new ArrayList<>();
    }

    /** 批量盘点，返回盘点数、调整数及每件差异。 */
    public CheckResult stockCheck(List<CheckItem> items) {
        // Posts each item's barcode and counted quantity in list order; the items list must be
        // non-null.
        JsonArray arr = new JsonArray();
        for (CheckItem it : items) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", it.barcode);
            o.addProperty("actualQty", it.actualQty);
            arr.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("items", arr);
        JsonObject data = client.post("/api/stock/check", body).getAsJsonObject();
        CheckResult r = new CheckResult();
        r.checked = data.has("checked") ? data.get("checked").getAsInt() : 0;
        r.adjusted = data.has("adjusted") ? data.get("adjusted").getAsInt() : 0;
        // Each element of the reply's items array adds one result; when the key is missing,
        // results stays empty.
        if (data.has("items")) {
            for (JsonElement e : data.getAsJsonArray("items")) {
                JsonObject o = e.getAsJsonObject();
                CheckItemResult cr = new CheckItemResult();
                cr.barcode = str(o, "barcode");
                cr.name = str(o, "name");
                cr.bookQty = num(o, "bookQty");
                cr.actualQty = num(o, "actualQty");
                cr.diff = num(o, "diff");
                r.results.add(cr);
            }
        }
        return r;
    }

    /** 拉库存预警商品列表。 */
    public List<Goods> warning() {
        // Fetches with no parameters and maps each array element to Goods; a non-array reply gives
        // an empty list.
        JsonElement data = client.get("/api/stock/warning", null);
        return goodsArray(data);
    }

    /**
     * Header row of a stocktake record; counts default to 0 and strings to null when missing.
     */
    public static class CheckOrderSummary {
        public String checkNo;
        public int itemCount;
        public int adjustedCount;
        public String operator;
        public String createTime;
    }

    /**
     * Extends the summary so that fillCheckOrder can set the shared header fields before the
     * detail lines are added.
     */
    public static class CheckOrderDetail extends CheckOrderSummary {
        public final List<CheckRecordItem> items = new ArrayList<>();
    }

    /** 盘点记录明细行 */
    public static class CheckRecordItem {
        public String barcode;
        public String name;
        public double bookQty;
        public double actualQty;
        public double diff;
    }

    /** 盘点记录列表（只读）。 */
    public List<CheckOrderSummary> checks(String from, String to, int limit) {
        // The limit defaults to 100 when it is zero or negative (the sale flow query uses 200),
        // and blank dates are left out of the query.
        Map<String, String> q = new HashMap<>();
        q.put("limit", String.valueOf(limit > 0 ? limit : 100));
        if (from != null && !from.trim().isEmpty()) q.put("from", from.trim());
        if (to != null && !to.trim().isEmpty()) q.put("to", to.trim());
        JsonElement data = client.get("/api/stock/checks", q);
        List<CheckOrderSummary> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                out.add(fillCheckOrder(new CheckOrderSummary(), e.getAsJsonObject()));
            }
        }
        return out;
    }

    /** 盘点单详情（只读）。 */
    public CheckOrderDetail checkDetail(String checkNo) {
        // checkNo is appended directly to the path, so C001 gives /api/stock/checks/C001; the
        // reply must be a JSON object.
        JsonObject o = client.get("/api/stock/checks/" + checkNo, null).getAsJsonObject();
        CheckOrderDetail d = new CheckOrderDetail();
        fillCheckOrder(d, o);
        if (o.has("items") && o.get("items").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                CheckRecordItem i = new CheckRecordItem();
                i.barcode = str(it, "barcode");
                i.name = str(it, "name");
                i.bookQty = num(it, "bookQty");
                i.actualQty = num(it, "actualQty");
                i.diff = num(it, "diff");
                d.items.add(i);
            }
        }
        return d;
    }

    /**
     * Generic over the summary type, so the same filler hands back a CheckOrderDetail as a
     * CheckOrderDetail; it sets only header fields and never touches the item list.
     */
    private static <T extends CheckOrderSummary> T fillCheckOrder(T s, JsonObject o) {
        s.checkNo = str(o, "checkNo");
        s.itemCount = o.has("itemCount") && !o.get("itemCount").isJsonNull()
                ? o.get("itemCount").getAsInt() : 0;
        s.adjustedCount = o.has("adjustedCount") && !o.get("adjustedCount").isJsonNull()
                ? o.get("adjustedCount").getAsInt() : 0;
        s.operator = str(o, "operator");
        s.createTime = str(o, "createTime");
        return s;
    }

    // ===== 库存流水（只读）=====

    /** 库存流水明细行 */
    public static class StockFlow {
        /**
         * One stock movement row; bizType and bizNo are kept as the reply's text.
         */
        public String barcode;
        public String name;
        public String bizType;
        public String bizNo;
        public double qty;
        public Double inPrice;     // 入库价，可空
        public double costPrice;   // 成本价
        public double amount;      // 金额
        public double balanceQty;  // 变动后库存
        public String operator;
        public String createTime;
    }

    /** 库存流水（按条形码/时间查）。barcode 可空=不限商品。 */
    public List<StockFlow> flowQuery(String barcode, String from, String to, int limit) {
        // Each filter is trimmed and sent only when non-blank, so a null barcode queries all
        // goods; the limit falls back to 100 when it is zero or negative.
        Map<String, String> q = new HashMap<>();
        if (barcode != null && !barcode.trim().isEmpty()) q.put("barcode", barcode.trim());
        if (from != null && !from.trim().isEmpty()) q.put("from", from.trim());
        if (to != null && !to.trim().isEmpty()) q.put("to", to.trim());
        q.put("limit", String.valueOf(limit > 0 ? limit : 100));
        JsonElement data = client.get("/api/stock/flow", q);
        List<StockFlow> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                StockFlow f = new StockFlow();
                f.barcode = str(o, "barcode");
                f.name = str(o, "name");
                f.bizType = str(o, "bizType");
                f.bizNo = str(o, "bizNo");
                f.qty = num(o, "qty");
                // inPrice is a boxed Double and stays null rather than 0 when missing or JSON
                // null: a row with no purchase price gives null, while one priced at 0 gives 0.0.
                f.inPrice = o.has("inPrice") && !o.get("inPrice").isJsonNull()
                        ? o.get("inPrice").getAsDouble() : null;
                f.costPrice = num(o, "costPrice");
                f.amount = num(o, "amount");
                f.balanceQty = num(o, "balanceQty");
                f.operator = str(o, "operator");
                f.createTime = str(o, "createTime");
                out.add(f);
            }
        }
        return out;
    }

    // ===== 内部 =====

    private static List<Goods> goodsArray(JsonElement data) {
        // A non-array reply produces an empty list.
        List<Goods> out = new ArrayList<>();
        if (data.isJsonArray())
            for (JsonElement e : data.getAsJsonArray()) out.add(GoodsRepository.fromJson(e.getAsJsonObject()));
        return out;
    }

    /**
     * Missing key or JSON null gives null; otherwise the element's string form.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /**
     * Missing key or JSON null gives 0, the same as a real zero.
     */
    private static double num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }
}

/*
 * Wraps the stock-in and purchase-refund endpoints of the shared ApiClient. Each public method
 * builds a Gson JSON body or query map, calls client.get or client.post, and copies the returned
 * JSON into plain result objects. Submissions turn their item lists into an items array. List and
 * detail methods share fillSummary or fillRefundSummary, so list rows and detail headers are
 * filled the same way. The str, num and intOf helpers turn absent or JSON-null fields into null,
 * 0.0 or 0 instead of failing, and the only state kept is the client.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 入库模块仓储。
 * <ul>
 *   <li>批量入库：/api/stock/in/batch（提交整张入库单）</li>
 *   <li>入库单查询：/api/stock/in/orders、/api/stock/in/orders/{no}</li>
 *   <li>退货：/api/purchase/refund/batch</li>
 * </ul>
 */
public class PurchaseRepository {

    /**
     * Every request in this class goes through this client; no other instance state exists, so
     * methods can be called in any order.
     */
    private final ApiClient client;

    public PurchaseRepository(ApiClient client) { this.client = client; }

    /* ====================== 模型 ====================== */

    /** 一行商品：条码、入库数量、单价。 */
    public static class BatchItem {
        public final String barcode;
        public final double qty;
        public final double inPrice;
        public BatchItem(String barcode, double qty, double inPrice) {
            this.barcode = barcode;
            this.qty = qty;
            this.inPrice = inPrice;
        }
    }

    /** 服务端返回的入库单号 + 汇总。 */
    public static class BatchResult {
        public String orderNo;
        public int itemCount;
        public double totalQty;
        public double totalAmount;
        public final List<BatchLineResult> items = new ArrayList<>();
    }

    public static class BatchLineResult {
        public String barcode, name;
        /**
         * stockQty and costPrice appear only on stock-in response lines; OrderItem and
         * RefundLineItem have no such fields.
         */
        public double qty, inPrice, amount, stockQty, costPrice;
    }

    /** 入库单列表项。 */
    public static class OrderSummary {
        public String orderNo, supplier, source, operator, remark, createTime;
        public long supplierId;
        public int itemCount;
        public double totalQty, totalAmount;
    }

    /** 入库单详情（含行明细）。 */
    public static class OrderDetail extends OrderSummary {
        /**
         * Header fields come from the inherited OrderSummary via fillSummary; this list holds only
         * the detail lines.
         */
        public final List<OrderItem> items = new ArrayList<>();
    }

    public static class OrderItem {
        public String barcode, name;
        public double qty, inPrice, amount;
    }

    /* ====================== 入库 ====================== */

    public BatchResult stockInBatch(long supplierId, String supplier, String source,
                                    String remark, List<BatchItem> items) {
        // Null supplier, source and remark are sent as empty strings, so the body always carries
        // all four header keys; items must be non-null because the loop iterates it directly, and
        // an empty list sends an empty items array.
        JsonObject body = new JsonObject();
        body.addProperty("supplierId", supplierId);
        body.addProperty("supplier", supplier == null ? "" : supplier);
        body.addProperty("source", source == null ? "" : source);
        body.addProperty("remark", remark == null ? "" : remark);
        JsonArray arr = new JsonArray();
        for (BatchItem it : items) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", it.barcode);
            // qty and inPrice are doubles, so a fractional quantity such as 1.5 is sent as a JSON
            // number unchanged.
            o.addProperty("qty", it.qty);
            o.addProperty("inPrice", it.inPrice);
            arr.add(o);
        }
        body.add("items", arr);
        // The response must be a JSON object; a missing orderNo comes back as null and missing
        // totals as 0 through the helpers below.
        JsonObject data = client.post("/api/stock/in/batch", body).getAsJsonObject();
        BatchResult r = new BatchResult();
        r.orderNo = str(data, "orderNo");
        r.itemCount = intOf(data, "itemCount");
        r.totalQty = num(data, "totalQty");
        r.totalAmount = num(data, "totalAmount");
        // Lines are parsed only when items is present and is an array; otherwise r.items stays
        // empty.
        if (data.has("items") && data.get("items").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("items")) {
                r.items.add(lineFromJson(e.getAsJsonObject()));
            }
        }
        return r;
    }

    /* ====================== 单据查询 ====================== */

    public List<OrderSummary> orders(int limit, String keyword) {
        // limit is always sent; keyword is trimmed and dropped when blank, so "  A12 " is sent as
        // "A12" and "   " sends no keyword key.
        Map<String, String> q = new HashMap<>();
        q.put("limit", String.valueOf(limit));
        if (keyword != null && !keyword.trim().isEmpty()) q.put("keyword", keyword.trim());
        JsonElement data = client.get("/api/stock/in/orders", q);
        List<OrderSummary> out = new ArrayList<>();
        // A response that is not an array yields an empty list rather than an exception.
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                OrderSummary s = new OrderSummary();
                fillSummary(s, e.getAsJsonObject());
                out.add(s);
            }
        }
        return out;
    }

    public OrderDetail orderDetail(String orderNo) {
        // orderNo is appended to the path as given and no query map is passed; the response must
        // be a JSON object.
        JsonElement data = client.get("/api/stock/in/orders/" + orderNo, null);
        JsonObject o = data.getAsJsonObject();
        OrderDetail d = new OrderDetail();
        fillSummary(d, o);
        // Each line maps barcode, name, qty, inPrice and amount; absent numeric fields become 0.0
        // and absent strings null.
        if (o.has("items") && o.get("items").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                OrderItem i = new OrderItem();
                i.barcode = str(it, "barcode");
                i.name = str(it, "name");
                i.qty = num(it, "qty");
                i.inPrice = num(it, "inPrice");
                i.amount = num(it, "amount");
                d.items.add(i);
            }
        }
        return d;
    }

    /* ====================== 退货 ====================== */

    /** 一张退货单的一行：条码 + 退货数量 + 退货单价。 */
    public static class RefundItem {
        public final String barcode;
        public final double qty;
        public final double inPrice;
        public RefundItem(String barcode, double qty, double inPrice) {
            this.barcode = barcode;
            this.qty = qty;
            this.inPrice = inPrice;
        }
    }

    /** 退货提交结果：退货单号 + 汇总。 */
    public static class RefundResult {
        /**
         * Unlike BatchResult, this carries only the number and totals; refundBatch parses no
         * per-line results.
         */
        public String refundNo;
        public int itemCount;
        public double totalQty;
        public double totalAmount;
    }

    /** 退货单列表项。 */
    public static class RefundSummary {
        public String refundNo, orderNo, supplier, operator, remark, createTime;
        public long supplierId;
        public int itemCount;
        public double totalQty, totalAmount;
    }

    /** 退货单详情（含行明细）。 */
    public static class RefundDetail extends RefundSummary {
        public final List<RefundLineItem> items = new ArrayList<>();
    }

    public static class RefundLineItem {
        public String barcode, name;
        public double qty, inPrice, amount;
    }

    public RefundResult refundBatch(long supplierId, String supplier, String orderNo,
                                    String remark, List<RefundItem> items) {
        // supplier and remark are sent as empty strings when null, but orderNo is optional: it is
        // trimmed and the key is left out entirely when null or blank.
        JsonObject body = new JsonObject();
        body.addProperty("supplierId", supplierId);
        body.addProperty("supplier", supplier == null ? "" : supplier);
        if (orderNo != null && !orderNo.trim().isEmpty()) body.addProperty("orderNo", orderNo.trim());
        body.addProperty("remark", remark == null ? "" : remark);
        JsonArray arr = new JsonArray();
        for (RefundItem it : items) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", it.barcode);
            o.addProperty("qty", it.qty);
            o.addProperty("inPrice", it.inPrice);
            arr.add(o);
        }
        body.add("items", arr);
        // Only refundNo and the three totals are read from the response object; any other fields
        // are ignored.
        JsonObject data = client.post("/api/purchase/refund/batch", body).getAsJsonObject();
        RefundResult r = new RefundResult();
        r.refundNo = str(data, "refundNo");
        r.itemCount = intOf(data, "itemCount");
        r.totalQty = num(data, "totalQty");
        r.totalAmount = num(data, "totalAmount");
        return r;
    }

    /**
     * Same query rules as orders: limit always sent, keyword trimmed and omitted when blank, and a
     * non-array response gives an empty list.
     */
    public List<RefundSummary> refunds(int limit, String keyword) {
        Map<String, String> q = new HashMap<>();
        q.put("limit", String.valueOf(limit));
        if (keyword != null && !keyword.trim().isEmpty()) q.put("keyword", keyword.trim());
        JsonElement data = client.get("/api/purchase/refunds", q);
        List<RefundSummary> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                RefundSummary s = new RefundSummary();
                fillRefundSummary(s, e.getAsJsonObject());
                out.add(s);
            }
        }
        return out;
    }

    public RefundDetail refundDetail(String refundNo) {
        // refundNo is appended to the path as given; the response must be a JSON object, and its
        // header and items are read like orderDetail.
        JsonObject o = client.get("/api/purchase/refunds/" + refundNo, null).getAsJsonObject();
        RefundDetail d = new RefundDetail();
        fillRefundSummary(d, o);
        if (o.has("items") && o.get("items").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                RefundLineItem i = new RefundLineItem();
                i.barcode = str(it, "barcode");
                i.name = str(it, "name");
                i.qty = num(it, "qty");
                i.inPrice = num(it, "inPrice");
                i.amount = num(it, "amount");
                d.items.add(i);
            }
        }
        return d;
    }

    /**
     * Fills either a RefundSummary or a RefundDetail header from a refund JSON object; absent
     * string fields become null and numeric ones 0.
     */
    public static void fillRefundSummary(RefundSummary s, JsonObject o) {
        s.refundNo = str(o, "refundNo");
        s.orderNo = str(o, "orderNo");
        s.supplier = str(o, "supplier");
        // supplierId is read inline because there is no long helper; an absent key or JSON null
        // gives 0L.
        s.supplierId = o.has("supplierId") && !o.get("supplierId").isJsonNull()
                ? o.get("supplierId").getAsLong() : 0L;
        s.itemCount = intOf(o, "itemCount");
        s.totalQty = num(o, "totalQty");
        s.totalAmount = num(o, "totalAmount");
        s.operator = str(o, "operator");
        s.remark = str(o, "remark");
        s.createTime = str(o, "createTime");
    }

    /* ====================== 转换 ====================== */

    private static BatchLineResult lineFromJson(JsonObject o) {
        // Every field goes through str or num, so a line missing stockQty or costPrice still
        // parses with 0.0 there.
        BatchLineResult l = new BatchLineResult();
        l.barcode = str(o, "barcode");
        l.name = str(o, "name");
        l.qty = num(o, "qty");
        l.inPrice = num(o, "inPrice");
        l.amount = num(o, "amount");
        l.stockQty = num(o, "stockQty");
        l.costPrice = num(o, "costPrice");
        return l;
    }

    /**
     * Shared by orders and orderDetail; unlike fillRefundSummary it also reads source and has no
     * refundNo.
     */
    public static void fillSummary(OrderSummary s, JsonObject o) {
        s.orderNo = str(o, "orderNo");
        s.supplier = str(o, "supplier");
        s.supplierId = o.has("supplierId") && !o.get("supplierId").isJsonNull()
                ? o.get("supplierId").getAsLong() : 0L;
        s.source = str(o, "source");
        s.itemCount = intOf(o, "itemCount");
        s.totalQty = num(o, "totalQty");
        s.totalAmount = num(o, "totalAmount");
        s.operator = str(o, "operator");
        s.remark = str(o, "remark");
        s.createTime = str(o, "createTime");
    }

    private static String str(JsonObject o, String k) {
        // An absent key or JSON null gives null; other values are returned through getAsString.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static double num(JsonObject o, String k) {
        // An absent key or JSON null gives 0.0, so a missing total looks the same as a real zero.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0.0;
    }

    private static int intOf(JsonObject o, String k) {
        // Same rule as num for int fields such as itemCount: an absent key or JSON null gives 0.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }
}

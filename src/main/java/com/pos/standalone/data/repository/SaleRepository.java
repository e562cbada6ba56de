/*
 * Turns cashier operations (checkout with one or several payment methods, held carts, sales
 * history, reprints, receipt lookups and refunds) into JSON requests to the /api/sale endpoints
 * through the shared ApiClient, and maps the replies into plain Sale, HangOrder and RefundResult
 * objects. Both checkout variants build their common body in checkoutBody, post to the same
 * endpoint, and differ only in how payment is described. The receipt-producing paths (checkout,
 * split checkout and reprint) pass the request body through LocalPrint.markSelf before posting and
 * the raw reply to LocalPrint.afterSale before mapping; detail does neither. Missing or JSON-null
 * reply fields map to null strings and zero numbers through str and num.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.LocalPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 收银：/api/sale/* */
public class SaleRepository {

    /**
     * Shared client used for every request; the repository keeps no other state between calls.
     */
    private final ApiClient client;

    public SaleRepository(ApiClient client) {
        this.client = client;
    }

    /**
     * One cart line as sent to checkout; only barcode, unit price and quantity are posted, and qty
     * is a double, so fractional quantities can be sent.
     */
    public static class CheckoutItem {
        public final String barcode;
        public final double price;
        public final double qty;
        public CheckoutItem(String barcode, double price, double qty) {
            this.barcode = barcode; this.price = price; this.qty = qty;
        }
    }

    /** 结算。memberPhone 可空。 */
    public Sale checkout(List<CheckoutItem> items, double discount, String payMethod, String memberPhone) {
        // checkoutBody has already run LocalPrint.markSelf on the body, so payMethod is added
        // after that call; a null method is sent as an empty string rather than left out.
        JsonObject body = checkoutBody(items, discount, memberPhone);
        body.addProperty("payMethod", payMethod == null ? "" : payMethod);
        // The reply must be a JSON object; afterSale receives the full raw reply, including any
        // fields that saleFromJson does not copy.
        JsonObject data = client.post("/api/sale/checkout", body).getAsJsonObject();
        LocalPrint.afterSale(data);
        return saleFromJson(data);
    }

    /** 分账结算 */
    public static class PaySplit {
        /**
         * One payment method and the amount charged to it; a split payment is a list of these.
         */
        public final String method;
        public final double amount;
        public PaySplit(String method, double amount) { this.method = method; this.amount = amount; }
    }

    /**
     * Same body as checkout, but instead of a single payMethod field it sends a payments array of
     * {method, amount} objects in list order. The amounts are not summed or checked against the
     * cart here, so splits of 30 and 20 are posted exactly as given.
     */
    public Sale checkoutSplit(List<CheckoutItem> items, double discount,
                              List<PaySplit> payments, String memberPhone) {
        JsonObject body = checkoutBody(items, discount, memberPhone);
        JsonArray arr = new JsonArray();
        for (PaySplit p : payments) {
            JsonObject o = new JsonObject();
            o.addProperty("method", p.method);
            o.addProperty("amount", p.amount);
            arr.add(o);
        }
        body.add("payments", arr);
        JsonObject data = client.post("/api/sale/checkout", body).getAsJsonObject();
        LocalPrint.afterSale(data);
        return saleFromJson(data);
    }

    /**
     * Builds the shared checkout body from a non-null items list: an items array of {barcode,
     * price, qty}, the discount, and memberPhone only when it has non-blank text, trimmed ("  138
     * " becomes "138", while "   " is left out). LocalPrint.markSelf runs last, so callers add
     * their payment fields after it.
     */
    private JsonObject checkoutBody(List<CheckoutItem> items, double discount, String memberPhone) {
        JsonArray arr = new JsonArray();
        for (CheckoutItem it : items) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", it.barcode);
            o.addProperty("price", it.price);
            o.addProperty("qty", it.qty);
            arr.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("items", arr);
        body.addProperty("discount", discount);
        if (memberPhone != null && !memberPhone.trim().isEmpty())
            body.addProperty("memberPhone", memberPhone.trim());
        LocalPrint.markSelf(body);
        return body;
    }

    // ===== 挂单 =====

    public static class HangOrder {
        /**
         * Held cart as listed by hangs; cartJson is a string this class stores and returns without
         * parsing, and id is 0 when the reply omits it.
         */
        public long id;
        public String cartJson;
        public String memberPhone;
        public String operator;
        public String createTime;
    }

    /** 暂存挂单，返回挂单号 */
    public long hang(String cartJson, String memberPhone) {
        // Posts the caller's cart string unchanged plus an optional trimmed member phone; the
        // returned hold number is 0 when the reply has no id.
        JsonObject body = new JsonObject();
        body.addProperty("cartJson", cartJson);
        if (memberPhone != null && !memberPhone.trim().isEmpty())
            body.addProperty("memberPhone", memberPhone.trim());
        JsonObject data = client.post("/api/sale/hang", body).getAsJsonObject();
        return data.has("id") ? data.get("id").getAsLong() : 0;
    }

    public List<HangOrder> hangs() {
        // Sends no query parameters; a reply that is not an array yields an empty list, and each
        // element must be an object.
        JsonElement data = client.get("/api/sale/hangs", null);
        List<HangOrder> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                HangOrder h = new HangOrder();
                h.id = o.has("id") ? o.get("id").getAsLong() : 0;
                h.cartJson = str(o, "cartJson");
                h.memberPhone = str(o, "memberPhone");
                h.operator = str(o, "operator");
                h.createTime = str(o, "createTime");
                out.add(h);
            }
        }
        return out;
    }

    /** 删除挂单 */
    public void deleteHang(long id) {
        // The id is appended to the path, so 42 gives /api/sale/hang/42; nothing is read back.
        client.delete("/api/sale/hang/" + id);
    }

    // ===== 流水查询 =====

    /** 按日期区间查询小票，from/to 为空表示不限。 */
    public List<Sale> flowQuery(String from, String to, int limit) {
        // Null or blank bounds are left out of the query, so that side of the range is open. The
        // limit falls back to 200 when it is zero or negative: limit 0 sends "200", limit 50 sends
        // "50".
        Map<String, String> q = new HashMap<>();
        if (from != null && !from.trim().isEmpty()) q.put("from", from.trim());
        if (to != null && !to.trim().isEmpty()) q.put("to", to.trim());
        q.put("limit", String.valueOf(limit > 0 ? limit : 200));
        JsonElement data = client.get("/api/sale/flow", q);
        List<Sale> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray())
                out.add(saleFromJson(e.getAsJsonObject()));
        }
        return out;
    }

    /** 单日查询，等价于 from=to=date */
    public List<Sale> flowQuery(String date, int limit) {
        // A null or blank date drops both bounds, so the query then runs with no date range at
        // all.
        return flowQuery(date, date, limit);
    }

    /** 补打小票 */
    public Sale reprint(String orderNo) {
        // Follows the same steps as checkout: markSelf on the body before posting, then afterSale
        // on the reply before mapping. Gson stores a null orderNo as JSON null.
        JsonObject body = new JsonObject();
        body.addProperty("orderNo", orderNo);
        LocalPrint.markSelf(body);
        JsonObject data = client.post("/api/sale/reprint", body).getAsJsonObject();
        LocalPrint.afterSale(data);
        return saleFromJson(data);
    }

    /** 小票详情（含明细、已退信息），只读不打印 */
    public Sale detail(String orderNo) {
        Map<String, String> q = new HashMap<>();
        // Unlike reprint, a null orderNo is sent as an empty string, and LocalPrint is not called,
        // so looking up a receipt triggers no printing step.
        q.put("orderNo", orderNo == null ? "" : orderNo);
        JsonElement data = client.get("/api/sale/detail", q);
        return saleFromJson(data.getAsJsonObject());
    }

    // ===== 退货 =====

    public static class RefundLine {
        public final String barcode;
        public final double qty;
        public RefundLine(String barcode, double qty) { this.barcode = barcode; this.qty = qty; }
    }

    public static class RefundResult {
        public String refundNo;
        public String orderNo;
        public double amount;
        public String status;
        public String payMethod;
        public double pointsDeducted;  // 追回积分
        public double balanceRefunded; // 退款记回会员余额
    }

    /** 按原单退货 */
    public RefundResult refund(String orderNo, List<RefundLine> lines, String reason) {
        // A null lines list posts an empty items array; a null orderNo is sent as an empty string,
        // and the reason is trimmed or left out when blank.
        JsonArray arr = new JsonArray();
        if (lines != null) for (RefundLine l : lines) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", l.barcode);
            o.addProperty("qty", l.qty);
            arr.add(o);
        }
        JsonObject body = new JsonObject();
        body.addProperty("orderNo", orderNo == null ? "" : orderNo);
        body.add("items", arr);
        if (reason != null && !reason.trim().isEmpty()) body.addProperty("reason", reason.trim());
        JsonObject data = client.post("/api/sale/refund", body).getAsJsonObject();
        // All seven result fields are read from the reply; absent ones become null or 0.
        RefundResult r = new RefundResult();
        r.refundNo = str(data, "refundNo");
        r.orderNo = str(data, "orderNo");
        r.amount = num(data, "amount");
        r.status = str(data, "status");
        r.payMethod = str(data, "payMethod");
        r.pointsDeducted = num(data, "pointsDeducted");
        r.balanceRefunded = num(data, "balanceRefunded");
        return r;
    }

    /** 无单退货 */
    public RefundResult orderlessRefund(List<RefundLine> lines, double amount,
                                        String memberPhone, String payMethod, String reason) {
        // Uses the same items encoding as refund but with no original order: the caller supplies
        // the refund amount directly, and payMethod is trimmed here (null becomes empty), whereas
        // checkout sends it untrimmed.
        JsonArray arr = new JsonArray();
        if (lines != null) for (RefundLine l : lines) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", l.barcode);
            o.addProperty("qty", l.qty);
            arr.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("items", arr);
        body.addProperty("amount", amount);
        body.addProperty("payMethod", payMethod == null ? "" : payMethod.trim());
        if (memberPhone != null && !memberPhone.trim().isEmpty())
            body.addProperty("memberPhone", memberPhone.trim());
        if (reason != null && !reason.trim().isEmpty()) body.addProperty("reason", reason.trim());
        JsonObject data = client.post("/api/sale/refund/orderless", body).getAsJsonObject();
        // Only refundNo, amount, payMethod, pointsDeducted and balanceRefunded are read, so
        // orderNo and status stay null on this result.
        RefundResult r = new RefundResult();
        r.refundNo = str(data, "refundNo");
        r.amount = num(data, "amount");
        r.payMethod = str(data, "payMethod");
        r.pointsDeducted = num(data, "pointsDeducted");
        r.balanceRefunded = num(data, "balanceRefunded");
        return r;
    }

    // ===== 内部 =====

    private static Sale saleFromJson(JsonObject o) {
        // Maps the receipt object returned by checkout, reprint, detail and each flow row. Items
        // are read only when "items" is present as an array; otherwise the list stays empty.
        Sale s = new Sale();
        s.orderNo = str(o, "orderNo");
        s.total = num(o, "total");
        s.discount = num(o, "discount");
        s.payable = num(o, "payable");
        s.payMethod = str(o, "payMethod");
        s.memberPhone = str(o, "memberPhone");
        s.pointsEarned = num(o, "pointsEarned");
        s.operator = str(o, "operator");
        s.status = str(o, "status");
        s.createTime = str(o, "createTime");
        s.refundedAmount = num(o, "refundedAmount");
        s.shopName = str(o, "shopName");
        s.footerText = str(o, "footerText");
        if (o.has("items") && o.get("items").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                SaleItem si = new SaleItem();
                si.barcode = str(it, "barcode");
                si.name = str(it, "name");
                si.price = num(it, "price");
                si.origPrice = num(it, "origPrice");
                si.qty = num(it, "qty");
                // isWeight defaults to false when the key is absent.
                si.isWeight = it.has("isWeight") && it.get("isWeight").getAsBoolean();
                si.subtotal = num(it, "subtotal");
                si.refundedQty = num(it, "refundedQty");
                si.refundableQty = num(it, "refundableQty");
                s.items.add(si);
            }
        }
        return s;
    }

    /** 小票 */
    public static class Sale {
        /**
         * Receipt as filled by saleFromJson; items is created empty and filled in place, so it is
         * never null.
         */
        public String orderNo;
        public double total;
        public double discount;
        public double payable;
        public String payMethod;
        public String memberPhone;
        public double pointsEarned;
        public String operator;
        public String status;
        public String createTime;
        public double refundedAmount;
        public final List<SaleItem> items = new ArrayList<>();
        public String shopName;
        public String footerText;
    }

    /**
     * One receipt line; refundedQty and refundableQty stay 0 when the reply omits them, as any
     * absent numeric field does.
     */
    public static class SaleItem {
        public String barcode;
        public String name;
        public double price;
        public double origPrice;
        public double qty;
        public boolean isWeight;
        public double subtotal;
        public double refundedQty;
        public double refundableQty;
    }

    /**
     * Returns null for a missing key or JSON null, otherwise the element's string form; a number
     * comes back as its text, so 12 gives "12".
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /**
     * Missing or JSON-null values read as 0, so callers cannot tell an absent amount from a real
     * zero.
     */
    private static double num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }
}

/*
 * Wraps the backend's report and shift endpoints as blocking calls that return plain Java models.
 * Each report method builds a query map through range and adds optional filters, trimmed, only
 * when they are not blank. It then calls client.get and copies the JSON fields into the nested
 * static model classes through str, num and nullableNum. Those helpers turn a missing or JSON-null
 * field into null, 0 or null, so most fields tolerate absent data, while the counts read with a
 * bare get(...).getAsInt() need their key to be present. Each shorter overload passes null for the
 * filters it lacks, and the full versions treat null the same as a blank filter.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.LocalPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表数据：销售 / 充值 / 积分 / 交班 / 成本 / 库存。
 * <p>来源：后端 {@code /api/report/*} 与 {@code /api/pos/shift/*}。
 * <p>所有方法为阻塞调用。
 */
public class ReportRepository {

    /**
     * Every method blocks on this client for its one request; the repository keeps no other state
     * between calls.
     */
    private final ApiClient client;

    /**
     * The client is stored as given with no check, so a null client fails only at the first report
     * call.
     */
    public ReportRepository(ApiClient client) { this.client = client; }

    // ===== 销售 =====

    /** 销售商品汇总（无商品关键字筛选）。*/
    public SalesReport sales(String from, String to) { return sales(from, to, null); }

    /**
     * 销售商品汇总。{@code kw} 为商品关键字，空则不过滤。
     * rows 为商品行，含数量、金额、折扣、实收。
     */
    public SalesReport sales(String from, String to, String kw) {
        // range drops blank bounds, so an empty from or to means the backend sees no bound at all
        // rather than an empty one.
        Map<String, String> q = range(from, to);
        // The keyword is trimmed before sending, and one made only of spaces counts as no filter:
        // "  milk " is sent as "milk", while "   " adds no kw key.
        if (kw != null && !kw.trim().isEmpty()) q.put("kw", kw.trim());
        // getAsJsonObject needs the response to be a JSON object and throws otherwise, unlike the
        // list reports below, which test isJsonArray first.
        JsonObject o = client.get("/api/report/sales", q).getAsJsonObject();
        SalesReport r = new SalesReport();
        // orders is read without a has check, so a response lacking "orders" fails here instead of
        // defaulting to 0 like the money totals.
        r.orders = o.get("orders").getAsInt();
        r.total = num(o, "total");
        r.discount = num(o, "discount");
        r.payable = num(o, "payable");
        r.cost = num(o, "cost");
        r.profit = num(o, "profit");
        // goodsCount is read as a long and defaults to 0 only when the key is absent.
        r.goodsCount = o.has("goodsCount") ? o.get("goodsCount").getAsLong() : 0L;
        // Without "rows" the report keeps its pre-built empty list, so callers never get a null
        // rows field; rows are appended in response order.
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            SalesGoodsRow row = new SalesGoodsRow();
            row.barcode = str(g, "barcode");
            row.name = str(g, "name");
            // Quantities are doubles, so fractional amounts fit; any missing numeric field becomes
            // 0 through num.
            row.qty = num(g, "qty");
            row.amount = num(g, "amount");          // 金额
            row.discount = num(g, "discount");      // 折扣金额
            row.paid = num(g, "paid");              // 实收金额
            r.rows.add(row);
        }
        return r;
    }

    /** 销售小票明细（逐笔）。*/
    public SalesDetailReport salesDetail(String from, String to) { return salesDetail(from, to, null); }

    /** 销售小票明细。{@code kw} 为商品关键字，空则不过滤。 */
    public SalesDetailReport salesDetail(String from, String to, String kw) {
        Map<String, String> q = range(from, to);
        if (kw != null && !kw.trim().isEmpty()) q.put("kw", kw.trim());
        JsonObject o = client.get("/api/report/sales-detail", q).getAsJsonObject();
        SalesDetailReport r = new SalesDetailReport();
        // Here orders is a long and defaults to 0 when absent, unlike the required int in sales.
        r.orders = o.has("orders") ? o.get("orders").getAsLong() : 0;
        r.amount = num(o, "amount");
        r.discount = num(o, "discount");
        r.paid = num(o, "paid");
        // Each array element must be a JSON object, because getAsJsonObject throws on any other
        // element type.
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            SalesDetailRow row = new SalesDetailRow();
            row.createTime = str(g, "createTime");
            row.orderNo = str(g, "orderNo");
            row.barcode = str(g, "barcode");
            row.name = str(g, "name");
            row.qty = num(g, "qty");
            row.price = num(g, "price");
            row.subtotal = num(g, "subtotal");
            row.discount = num(g, "discount");
            row.paid = num(g, "paid");
            row.operator = str(g, "operator");
            r.rows.add(row);
        }
        return r;
    }

    /** 单商品销售流水：某商品在各笔小票里的销售明细。 */
    public List<SalesFlowRow> salesGoodsFlow(String barcode, String from, String to) {
        Map<String, String> q = range(from, to);
        // The barcode key is always sent, as an empty string when null and trimmed otherwise, so
        // the query carries it even with no product chosen.
        q.put("barcode", barcode == null ? "" : barcode.trim());
        JsonElement data = client.get("/api/report/sales-goods-flow", q);
        List<SalesFlowRow> out = new ArrayList<>();
        // A response that is not a JSON array yields an empty list instead of an error.
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            SalesFlowRow r = new SalesFlowRow();
            r.createTime = str(o, "createTime");
            r.orderNo = str(o, "orderNo");
            r.qty = num(o, "qty");
            r.price = num(o, "price");
            r.subtotal = num(o, "subtotal");
            r.discount = num(o, "discount");
            r.paid = num(o, "paid");
            out.add(r);
        }
        return out;
    }

    /** 销售改价统计（无关键字筛选）。 */
    public List<PriceChangeRow> priceChange(String from, String to) { return priceChange(from, to, null); }

    /** 销售改价统计。{@code kw} 商品关键字，空则不过滤。 */
    public List<PriceChangeRow> priceChange(String from, String to, String kw) {
        Map<String, String> q = range(from, to);
        // Same blank-keyword rule as sales: spaces alone add no kw key.
        if (kw != null && !kw.trim().isEmpty()) q.put("kw", kw.trim());
        JsonElement data = client.get("/api/report/price-change", q);
        List<PriceChangeRow> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            PriceChangeRow r = new PriceChangeRow();
            r.orderNo = str(o, "orderNo");
            r.barcode = str(o, "barcode");
            r.name = str(o, "name");
            r.origPrice = num(o, "origPrice");
            r.newPrice = num(o, "newPrice");
            // diff is stored as the backend sends it and is not recomputed here from newPrice and
            // origPrice.
            r.diff = num(o, "diff");
            r.operator = str(o, "operator");
            r.createTime = str(o, "createTime");
            out.add(r);
        }
        return out;
    }

    /** 充值报表（无会员关键字筛选）。*/
    public RechargeReport recharge(String from, String to) { return recharge(from, to, null); }

    /** 充值报表。{@code mkw} 为会员关键字，空则显示全部。 */
    public RechargeReport recharge(String from, String to, String mkw) {
        Map<String, String> q = range(from, to);
        // The member filter uses the key "mkw", separate from the product keyword "kw", so a query
        // can carry both.
        if (mkw != null && !mkw.trim().isEmpty()) q.put("mkw", mkw.trim());
        JsonObject o = client.get("/api/report/recharge", q).getAsJsonObject();
        RechargeReport r = new RechargeReport();
        // count is required, while refundCount just below defaults to 0 when absent.
        r.count = o.get("count").getAsInt();
        r.amount = num(o, "amount");
        r.bonus = num(o, "bonus");
        r.refundCount = o.has("refundCount") ? o.get("refundCount").getAsInt() : 0;
        r.refundAmount = num(o, "refundAmount");
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            RechargeRow row = new RechargeRow();
            row.createTime = str(g, "createTime");
            row.phone = str(g, "phone");
            row.memberName = str(g, "memberName");
            row.type = str(g, "type");
            row.amount = num(g, "amount");
            row.bonus = num(g, "bonus");
            row.payMethod = str(g, "payMethod");
            row.operator = str(g, "operator");
            r.rows.add(row);
        }
        return r;
    }

    // ===== 积分 =====

    /** 积分报表。后端返回 {@code {rows, income, expense}}；balance 用 nullableNum，缺失为 null。*/
    public PointsReport points(String from, String to) { return points(from, to, null); }

    /** 积分报表。{@code mkw} 为会员关键字，空则显示全部。 */
    public PointsReport points(String from, String to, String mkw) {
        Map<String, String> q = range(from, to);
        if (mkw != null && !mkw.trim().isEmpty()) q.put("mkw", mkw.trim());
        JsonObject o = client.get("/api/report/points", q).getAsJsonObject();
        PointsReport r = new PointsReport();
        // income and expense default to 0 when missing, so a report with no rows still shows zero
        // totals.
        r.income = num(o, "income");
        r.expense = num(o, "expense");
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            PointsRow row = new PointsRow();
            row.createTime = str(g, "createTime");
            row.phone = str(g, "phone");
            row.memberName = str(g, "memberName");
            row.chg = num(g, "chg");
            row.balance = nullableNum(g, "balance");     // 余额 0 是真实值，缺失才为 null
            row.reason = str(g, "reason");
            row.goodsBarcode = str(g, "goodsBarcode");
            row.goodsName = str(g, "goodsName");
            row.bizNo = str(g, "bizNo");
            row.operator = str(g, "operator");
            r.rows.add(row);
        }
        return r;
    }

    // ===== 会员消费（按会员聚合）=====

    /** 会员消费。返回 {@code {memberCount, orders, amount, pointsPaid, pointsEarned, rows}}，按会员汇总。*/
    public MemberConsumeReport memberConsume(String from, String to) { return memberConsume(from, to, null); }

    /** 会员消费。{@code mkw} 为会员关键字，空则显示全部。 */
    public MemberConsumeReport memberConsume(String from, String to, String mkw) {
        Map<String, String> q = range(from, to);
        if (mkw != null && !mkw.trim().isEmpty()) q.put("mkw", mkw.trim());
        JsonObject o = client.get("/api/report/member-consume", q).getAsJsonObject();
        MemberConsumeReport r = new MemberConsumeReport();
        // Both counts are longs behind explicit has checks, so an absent memberCount or orders
        // becomes 0 instead of failing.
        r.memberCount = o.has("memberCount") ? o.get("memberCount").getAsLong() : 0;
        r.orders = o.has("orders") ? o.get("orders").getAsLong() : 0;
        r.amount = num(o, "amount");
        r.pointsPaid = num(o, "pointsPaid");
        r.pointsEarned = num(o, "pointsEarned");
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            MemberConsumeRow row = new MemberConsumeRow();
            row.phone = str(g, "phone");
            row.memberName = str(g, "memberName");
            // Per-member order counts default to 0 the same way as the top-level count.
            row.orders = g.has("orders") ? g.get("orders").getAsLong() : 0;
            row.amount = num(g, "amount");
            row.pointsPaid = num(g, "pointsPaid");
            row.pointsEarned = num(g, "pointsEarned");
            r.rows.add(row);
        }
        return r;
    }

    /** 会员消费明细（按订单）。 */
    public MemberConsumeDetailReport memberConsumeDetail(String from, String to) { return memberConsumeDetail(from, to, null); }

    /**
     * Same member filter as memberConsume, but against the per-order endpoint; only orders and
     * amount are summarized at the top level, and the points figures stay on each row.
     */
    public MemberConsumeDetailReport memberConsumeDetail(String from, String to, String mkw) {
        Map<String, String> q = range(from, to);
        if (mkw != null && !mkw.trim().isEmpty()) q.put("mkw", mkw.trim());
        JsonObject o = client.get("/api/report/member-consume-detail", q).getAsJsonObject();
        MemberConsumeDetailReport r = new MemberConsumeDetailReport();
        // orders defaults to 0 when absent; amount falls back to 0 through num.
        r.orders = o.has("orders") ? o.get("orders").getAsLong() : 0;
        r.amount = num(o, "amount");
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            MemberConsumeDetailRow row = new MemberConsumeDetailRow();
            row.createTime = str(g, "createTime");
            row.orderNo = str(g, "orderNo");
            row.phone = str(g, "phone");
            row.memberName = str(g, "memberName");
            row.payable = num(g, "payable");
            row.payMethod = str(g, "payMethod");
            row.pointsEarned = num(g, "pointsEarned");
            row.pointsPaid = num(g, "pointsPaid");
            row.operator = str(g, "operator");
            r.rows.add(row);
        }
        return r;
    }

    /** 积分兑换（无会员关键字筛选）。 */
    public PointsExchangeReport pointsExchange(String from, String to) { return pointsExchange(from, to, null); }

    /** 积分兑换。{@code mkw} 为兑换会员关键字，空则显示全部。 */
    public PointsExchangeReport pointsExchange(String from, String to, String mkw) {
        Map<String, String> q = range(from, to);
        if (mkw != null && !mkw.trim().isEmpty()) q.put("mkw", mkw.trim());
        JsonObject o = client.get("/api/report/points-exchange", q).getAsJsonObject();
        PointsExchangeReport r = new PointsExchangeReport();
        // Both exchange counts are longs with a 0 default, and points is the summed total read
        // through num.
        r.orders = o.has("orders") ? o.get("orders").getAsLong() : 0;
        r.memberCount = o.has("memberCount") ? o.get("memberCount").getAsLong() : 0;
        r.points = num(o, "points");
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            PointsExchangeRow row = new PointsExchangeRow();
            row.createTime = str(g, "createTime");
            row.phone = str(g, "phone");
            row.memberName = str(g, "memberName");
            row.barcode = str(g, "barcode");
            row.goodsName = str(g, "goodsName");
            row.points = num(g, "points");
            row.bizNo = str(g, "bizNo");
            row.operator = str(g, "operator");
            r.rows.add(row);
        }
        return r;
    }

    // ===== 交班 =====

    public ShiftReport shift(String date) {
        // A fresh map is used instead of range because the shift report takes one date, and a null
        // or blank date sends no date key at all.
        Map<String, String> q = new HashMap<>();
        if (date != null && !date.trim().isEmpty()) q.put("date", date.trim());
        // The shift response must be a JSON object; a non-object reply throws here.
        JsonObject o = client.get("/api/report/shift", q).getAsJsonObject();
        ShiftReport r = new ShiftReport();
        r.operator = str(o, "operator");
        r.date = str(o, "date");
        // saleCount, refundCount, rechargeCount and rechargeRefundCount are required integers,
        // while every money field falls back to 0 through num.
        r.saleCount = o.get("saleCount").getAsInt();
        r.saleTotal = num(o, "saleTotal");
        r.salePayable = num(o, "salePayable");
        // Payment rows and refund rows are read in separate blocks, and either list stays empty
        // when its key is missing.
        if (o.has("payRows")) for (JsonElement e : o.getAsJsonArray("payRows")) {
            JsonObject g = e.getAsJsonObject();
            ShiftPayRow row = new ShiftPayRow();
            row.method = str(g, "method");
            row.amount = num(g, "amount");
            r.payRows.add(row);
        }
        r.refundCount = o.get("refundCount").getAsInt();
        r.refundAmount = num(o, "refundAmount");
        if (o.has("refundRows")) for (JsonElement e : o.getAsJsonArray("refundRows")) {
            JsonObject g = e.getAsJsonObject();
            ShiftRefundRow row = new ShiftRefundRow();
            row.method = str(g, "method");
            // A refund row without count gets 0, while its amount goes through num.
            row.count = g.has("count") ? g.get("count").getAsInt() : 0;
            row.amount = num(g, "amount");
            r.refundRows.add(row);
        }
        r.rechargeCount = o.get("rechargeCount").getAsInt();
        r.rechargeAmount = num(o, "rechargeAmount");
        r.rechargeRefundCount = o.get("rechargeRefundCount").getAsInt();
        r.rechargeRefundAmount = num(o, "rechargeRefundAmount");
        r.saleRefundBalance = num(o, "saleRefundBalance");
        return r;
    }

    /** 提交交班（POST /api/pos/shift/close），提交前后交给 LocalPrint 处理本机打印。 */
    public void shiftClose(String date, String summary) {
        JsonObject body = new JsonObject();
        // A null date becomes "", and the value is not trimmed, unlike the query date in shift.
        body.addProperty("date", date == null ? "" : date);
        body.addProperty("summary", summary != null ? summary : "");
        // markSelf receives the request body before it is posted, so anything it adds to the body
        // goes out with the request; it must stay ahead of client.post.
        LocalPrint.markSelf(body);
        // The response must be a JSON object; if the post throws, afterShift is never reached.
        JsonObject data = client.post("/api/pos/shift/close", body).getAsJsonObject();
        // afterShift runs only after a post that succeeded, and it receives the backend's response
        // object.
        LocalPrint.afterShift(data);
    }

    // ===== 成本 =====

    /** 成本明细。{@code category}、{@code kw} 为空则不过滤。 */
    public List<CostRow> costDetail(String from, String to, String category, String kw) {
        Map<String, String> q = range(from, to);
        // category and kw are trimmed and checked on their own, so either, both or neither can
        // narrow the query.
        if (category != null && !category.trim().isEmpty()) q.put("category", category.trim());
        if (kw != null && !kw.trim().isEmpty()) q.put("kw", kw.trim());
        JsonElement data = client.get("/api/report/cost-detail", q);
        List<CostRow> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            CostRow r = new CostRow();
            r.barcode = str(o, "barcode");
            r.name = str(o, "name");
            r.category = str(o, "category");
            r.beginQty = nullableNum(o, "beginQty");      // 0 是真实值，缺失才为 null
            // The *Qty2 fields use num, so unlike beginQty, inQty and outQty they read 0 when
            // missing and cannot tell absence from zero.
            r.beginQty2 = num(o, "beginQty2");
            r.beginAmount = num(o, "beginAmount");
            r.inQty = nullableNum(o, "inQty");
            r.inQty2 = num(o, "inQty2");
            r.inPrice = num(o, "inPrice");
            r.inAmount = num(o, "inAmount");
            r.outQty = nullableNum(o, "outQty");
            r.outQty2 = num(o, "outQty2");
            r.outPrice = num(o, "outPrice");
            r.outAmount = num(o, "outAmount");
            r.endQty = num(o, "endQty");
            r.endCost = num(o, "endCost");
            r.endAmount = num(o, "endAmount");
            out.add(r);
        }
        return out;
    }

    /** 成本单品流水（按条码）。 */
    public List<CostFlowRow> costDetailFlow(String barcode, String from, String to) {
        Map<String, String> q = range(from, to);
        // Same barcode rule as salesGoodsFlow: null is sent as an empty string.
        q.put("barcode", barcode == null ? "" : barcode.trim());
        JsonElement data = client.get("/api/report/cost-detail/flow", q);
        List<CostFlowRow> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            CostFlowRow r = new CostFlowRow();
            r.createTime = str(o, "createTime");
            r.bizType = str(o, "bizType");
            r.qty = num(o, "qty");
            r.price = num(o, "price");
            // beforeQty and afterQty are stored as sent, and nothing here checks them against qty.
            r.beforeQty = num(o, "beforeQty");
            r.afterQty = num(o, "afterQty");
            r.amount = num(o, "amount");
            r.bizNo = str(o, "bizNo");
            r.operator = str(o, "operator");
            r.unit = str(o, "unit");
            out.add(r);
        }
        return out;
    }

    // ===== 库存 =====

    public List<StockRow> stockDetail(String from, String to, String category) {
        // The three-argument form passes a null keyword, which the full form treats like a blank
        // one.
        return stockDetail(from, to, category, null);
    }

    public List<StockRow> stockDetail(String from, String to, String category, String kw) {
        Map<String, String> q = range(from, to);
        if (category != null && !category.trim().isEmpty()) q.put("category", category.trim());
        if (kw != null && !kw.trim().isEmpty()) q.put("kw", kw.trim());
        JsonElement data = client.get("/api/report/stock-detail", q);
        List<StockRow> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            StockRow r = new StockRow();
            r.barcode = str(o, "barcode");
            r.name = str(o, "name");
            r.category = str(o, "category");
            // Unlike CostRow, every quantity here uses num, so a missing begin quantity reads 0,
            // not null.
            r.beginQty = num(o, "beginQty");
            r.inQty = num(o, "inQty");
            r.outQty = num(o, "outQty");
            r.endQty = num(o, "endQty");
            out.add(r);
        }
        return out;
    }

    /** 库存明细（返回单据流水：时间/商品/单据/数量/售价/金额/单据余量/员工/单号）。*/
    public StockFlowReport stockFlow(String from, String to, String kw) {
        Map<String, String> q = range(from, to);
        if (kw != null && !kw.trim().isEmpty()) q.put("kw", kw.trim());
        JsonObject o = client.get("/api/report/stock-flow", q).getAsJsonObject();
        StockFlowReport r = new StockFlowReport();
        // count is a long defaulting to 0, and the four in and out totals fall back to 0 through
        // num.
        r.count = o.has("count") ? o.get("count").getAsLong() : 0;
        r.inQty = num(o, "inQty");
        r.inAmount = num(o, "inAmount");
        r.outQty = num(o, "outQty");
        r.outAmount = num(o, "outAmount");
        if (o.has("rows")) for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject g = e.getAsJsonObject();
            StockFlowRow row = new StockFlowRow();
            row.createTime = str(g, "createTime");
            row.barcode = str(g, "barcode");
            row.name = str(g, "name");
            row.bizType = str(g, "bizType");
            row.qty = num(g, "qty");
            row.price = num(g, "price");
            row.amount = num(g, "amount");
            // balanceQty is the per-document remaining quantity as sent by the backend.
            row.balanceQty = num(g, "balanceQty");
            row.bizNo = str(g, "bizNo");
            row.operator = str(g, "operator");
            r.rows.add(row);
        }
        return r;
    }

    public List<InventoryRow> inventory() {
        // inventory takes no range and no filters, and it passes null instead of a query map.
        JsonElement data = client.get("/api/report/inventory", null);
        List<InventoryRow> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            InventoryRow r = new InventoryRow();
            r.barcode = str(o, "barcode");
            r.name = str(o, "name");
            r.category = str(o, "category");
            r.stockQty = num(o, "stockQty");
            r.warnQty = num(o, "warnQty");
            r.costPrice = num(o, "costPrice");
            r.stockAmount = num(o, "stockAmount");
            r.salePrice = num(o, "salePrice");
            // disabled is true only when the key is present, not JSON null, and true; an absent or
            // null value leaves the item enabled.
            r.disabled = o.has("disabled") && !o.get("disabled").isJsonNull()
                    && o.get("disabled").getAsBoolean();
            out.add(r);
        }
        return out;
    }

    /** 导出 CSV 文本（按 type 选择报表）。*/
    public String exportCsv(String type, String from, String to) { return exportCsv(type, from, to, null, null); }

    /** 导出 CSV。{@code kw} 为商品关键字，空则不过滤。 */
    public String exportCsv(String type, String from, String to, String kw) { return exportCsv(type, from, to, kw, null); }

    /** 导出 CSV。{@code kw} 为商品关键字，{@code mkw} 为会员关键字，空则不过滤。 */
    public String exportCsv(String type, String from, String to, String kw, String mkw) {
        Map<String, String> q = range(from, to);
        // type goes in without trimming or a blank check, unlike the filters, so the caller
        // chooses the report by passing it exactly.
        q.put("type", type);
        if (kw != null && !kw.trim().isEmpty()) q.put("kw", kw.trim());
        // kw and mkw are checked on their own, so both can be present in one export query.
        if (mkw != null && !mkw.trim().isEmpty()) q.put("mkw", mkw.trim());
        JsonObject o = client.get("/api/report/export", q).getAsJsonObject();
        // A response without a "csv" key yields an empty string.
        return o.has("csv") ? o.get("csv").getAsString() : "";
    }

    // ===== JSON 解析辅助 =====

    private static Map<String, String> range(String from, String to) {
        // Returns a mutable HashMap so callers can add their own filters after the bounds; a bound
        // of null or spaces only is left out, and others are trimmed.
        Map<String, String> q = new HashMap<>();
        if (from != null && !from.trim().isEmpty()) q.put("from", from.trim());
        if (to != null && !to.trim().isEmpty()) q.put("to", to.trim());
        return q;
    }

    /**
     * Missing keys and JSON null both give null, and a numeric value comes back in its string
     * form, so 12 becomes "12".
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /**
     * Missing or JSON null gives 0, so a total of 0 and a missing total look the same; a numeric
     * string such as "3.5" is parsed to 3.5.
     */
    private static double num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

    /**
     * Same checks as num, but it returns null for missing or JSON null and keeps a real 0
     * distinct: {"balance":0} gives 0.0, while {} gives null.
     */
    private static Double nullableNum(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : null;
    }

    // ===== 报表数据模型 =====

    public static class SalesGoodsRow {
        /**
         * One product line of the sales summary: amount is the gross, discount the reduction and
         * paid the amount received, as filled in sales.
         */
        public String barcode, name; public double qty, amount, discount, paid;
    }
    public static class SalesReport {
        /**
         * orders is an int here, unlike the long order counts of the other reports.
         */
        public int orders; public double total, discount, payable, cost, profit;
        /** 销售商品数。 */
        public long goodsCount;
        /**
         * rows is final and created up front, so it is never null and the parse methods only
         * append to it.
         */
        public final List<SalesGoodsRow> rows = new ArrayList<>();
    }
    public static class SalesDetailRow {
        public String createTime, orderNo, barcode, name, operator;
        public double qty, price, subtotal, discount, paid;
    }
    public static class SalesDetailReport {
        /**
         * The three money totals come straight from the response and are not summed here from the
         * rows.
         */
        public long orders; public double amount, discount, paid;
        public final List<SalesDetailRow> rows = new ArrayList<>();
    }
    /** 单商品销售流水（7 列）。 */
    public static class SalesFlowRow {
        public String createTime, orderNo;
        /**
         * Holds the numbers of one ticket line for the product chosen by barcode in
         * salesGoodsFlow.
         */
        public double qty, price, subtotal, discount, paid;
    }
    public static class PriceChangeRow {
        public String orderNo, barcode, name, operator, createTime;
        public double origPrice, newPrice, diff;
    }

    public static class RechargeRow {
        public String createTime, phone, memberName, type, payMethod, operator;
        public double amount, bonus;
    }
    public static class RechargeReport {
        /**
         * Recharge totals and refund totals sit side by side; only count is required on parse.
         */
        public int count; public double amount, bonus;
        public int refundCount; public double refundAmount;
        public final List<RechargeRow> rows = new ArrayList<>();
    }

    public static class PointsRow {
        public String createTime, memberName, phone, reason, operator;
        public String goodsBarcode, goodsName, bizNo;
        public double chg;
        public Double balance;   // 余额可为 0（真实值），null 表示后端未返回
    }
    public static class PointsReport {
        /**
         * income and expense are separate totals, and nothing here nets them against each other.
         */
        public double income, expense;
        public final List<PointsRow> rows = new ArrayList<>();
    }

    public static class MemberConsumeRow {
        public String phone, memberName;
        public long orders;
        public double amount, pointsPaid, pointsEarned;
    }
    public static class MemberConsumeReport {
        /**
         * memberCount counts members, while orders counts their orders over the same range.
         */
        public long memberCount, orders; public double amount, pointsPaid, pointsEarned;
        public final List<MemberConsumeRow> rows = new ArrayList<>();
    }
    /** 会员消费明细行（按订单）。 */
    public static class MemberConsumeDetailRow {
        public String createTime, orderNo, phone, memberName, payMethod, operator;
        public double payable, pointsEarned, pointsPaid;
    }
    public static class MemberConsumeDetailReport {
        /**
         * Only orders and amount are summarized here; the per-order figures live in rows.
         */
        public long orders; public double amount;
        public final List<MemberConsumeDetailRow> rows = new ArrayList<>();
    }

    public static class PointsExchangeRow {
        public String createTime, phone, memberName, barcode, goodsName, bizNo, operator;
        public double points;
    }
    public static class PointsExchangeReport {
        /**
         * points is a double even though it holds point totals, because it is read through num.
         */
        public long orders, memberCount; public double points;
        public final List<PointsExchangeRow> rows = new ArrayList<>();
    }

    /**
     * One payment-method total of the shift, in backend order.
     */
    public static class ShiftPayRow { public String method; public double amount; }
    public static class ShiftRefundRow { public String method; public int count; public double amount; }
    public static class ShiftReport {
        public String operator, date;
        public int saleCount; public double saleTotal, salePayable;
        public final List<ShiftPayRow> payRows = new ArrayList<>();
        public int refundCount; public double refundAmount;
        public final List<ShiftRefundRow> refundRows = new ArrayList<>();
        public int rechargeCount; public double rechargeAmount;
        public int rechargeRefundCount; public double rechargeRefundAmount;
        /**
         * saleRefundBalance is filled from its own key and is not derived here from the other
         * shift totals.
         */
        public double saleRefundBalance;
    }

    public static class CostRow {
        public String barcode, name, category;
        public Double beginQty; public double beginQty2, beginAmount;       // 期初，beginQty 缺失为 null
        public Double inQty; public double inQty2, inPrice, inAmount;       // 入库
        public Double outQty; public double outQty2, outPrice, outAmount;   // 出库
        /**
         * The end fields are primitives, so a missing value reads 0.
         */
        public double endQty, endCost, endAmount;
    }
    /** 单品成本流水。 */
    public static class CostFlowRow {
        public String createTime, bizType, bizNo, operator, unit;
        /**
         * unit is kept per flow row as sent, next to the before and after quantities.
         */
        public double qty, price, beforeQty, afterQty, amount;
    }
    public static class StockRow {
        public String barcode, name, category;
        /**
         * All four quantities are primitive doubles read through num.
         */
        public double beginQty, inQty, outQty, endQty;
    }
    /** 库存明细（单据流水）。 */
    public static class StockFlowRow {
        public String createTime, barcode, name, bizType, bizNo, operator;
        public double qty, price, amount, balanceQty;
    }
    public static class StockFlowReport {
        /**
         * The in and out totals are separate fields, and no balance is derived from them here.
         */
        public long count; public double inQty, inAmount, outQty, outAmount;
        public final List<StockFlowRow> rows = new ArrayList<>();
    }
    public static class InventoryRow {
        public String barcode, name, category;
        /**
         * warnQty is stored beside stockQty, but nothing in this class compares the two.
         */
        public double stockQty, warnQty, costPrice, stockAmount, salePrice;
        /** 是否停用。 */
        public boolean disabled;
    }
}

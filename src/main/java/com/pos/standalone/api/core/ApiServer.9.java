package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.DateText;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    /** 单条采购入库 */
    private static class StockInHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_IN");
            String barcode = req.bodyString("barcode");
            // A missing qty or price defaults to 0. Only the barcode is checked here.
            double qty = req.bodyDouble("qty", 0.0);
            double price = req.bodyDouble("price", 0.0);
            if (barcode == null || barcode.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
            stockIn(ctx, barcode.trim(), qty, price, "采购入库", null, s.username);
            // The goods row is re-read after stockIn to return the updated values. If it is
            // missing, the audit text drops the name.
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode.trim()).first();
            audit(ctx, operatorOf(req, ctx), "stock.in", barcode.trim(),
                    (g == null ? "" : g.getString("name") + "，") + "采购入库 " + CsvUtil.fmt(qty));
            return ApiResponse.ok(goodsJson(g));
        }
    }

    /**
     * 批量采购入库：先校验全部明细（条码非空且不重复、数量大于 0、进价不为负），
     * 再在一个事务内生成采购单、逐项入库并写 purchase_items / purchase_orders。
     */
    private static class StockInBatchHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_IN");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray()
                    || req.body.getAsJsonArray("items").size() == 0)
                throw ApiException.badRequest("入库明细不能为空");
            final String supplier = trimOrNull(req.bodyString("supplier"));
            if (supplier == null) throw ApiException.badRequest("供应商不能为空（必填）");
            // A missing or JSON-null supplierId is stored as 0.
            final long supplierId = req.body.has("supplierId") && !req.body.get("supplierId").isJsonNull()
                    ? req.body.get("supplierId").getAsLong() : 0L;
            String sourceRaw = trimOrNull(req.bodyString("source"));
            // When no source is given, the order is recorded as a manual entry.
            final String source = sourceRaw == null ? "手工补录" : sourceRaw;
            final String remark = trimOrNull(req.bodyString("remark"));
            JsonArray items = req.body.getAsJsonArray("items");
            final List<String> barcodes = new ArrayList<String>();
            final List<Double> qtys = new ArrayList<Double>();
            final List<Double> prices = new ArrayList<Double>();
            Set<String> seen = new HashSet<String>();
            // Every line is validated before the transaction opens, so a bad request never starts
            // a purchase order.
            for (JsonElement e : items) {
                if (!e.isJsonObject()) throw ApiException.badRequest("入库明细格式错误");
                JsonObject item = e.getAsJsonObject();
                String barcode = item.has("barcode") && !item.get("barcode").isJsonNull()
                        ? item.get("barcode").getAsString().trim() : "";
                if (barcode.isEmpty()) throw ApiException.badRequest("入库明细条码不能为空");
                // The duplicate check runs on trimmed barcodes, so "A" and " A" count as the same
                // item.
                if (!seen.add(barcode)) throw ApiException.badRequest("同一入库单存在重复条码: " + barcode);
                double qty = item.has("qty") && !item.get("qty").isJsonNull()
                        ? item.get("qty").getAsDouble() : 0.0;
                if (qty <= 0) throw ApiException.badRequest("入库数量必须大于 0: " + barcode);
                double price = item.has("inPrice") && !item.get("inPrice").isJsonNull()
                        ? item.get("inPrice").getAsDouble() : 0.0;
                if (price < 0) throw ApiException.badRequest("入库进价不能为负: " + barcode);
                barcodes.add(barcode);
                qtys.add(qty);
                prices.add(price);
            }
            final String operator = s.username;
            final String now = Seeder.now();
            final List<JsonObject> lines = new ArrayList<JsonObject>();
            // totals[0] = 合计数量, totals[1] = 合计金额
            final double[] totals = new double[2];
            // This is filled inside the transaction and read afterwards for the response and the
            // audit.
            final String[] orderNoHolder = new String[1];
            ctx.db.db().inTransaction(() -> {
                String orderNo = nextPurchaseOrderNo(ctx);
                orderNoHolder[0] = orderNo;
                for (int i = 0; i < barcodes.size(); i++) {
                    String barcode = barcodes.get(i);
                    double qty = qtys.get(i);
                    double price = prices.get(i);
                    // An unknown barcode throws inside the transaction and rolls back the whole
                    // order. The name is read here, before the restock.
                    Row before = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                    if (before == null) throw ApiException.notFound("未找到商品: " + barcode);
                    String name = before.getString("name");
                    restockNoTx(ctx, barcode, qty, price, "采购入库", orderNo, operator, now);
                    // The line amount is rounded to two places, e.g. qty 3 at 1.333 gives 3.999,
                    // stored as 4.00. Totals sum these rounded amounts.
                    double amount = round2(qty * price);
                    ctx.db.db().exec("INSERT INTO purchase_items(order_no, barcode, name, qty, in_price, amount) VALUES(?,?,?,?,?,?)",
                            orderNo, barcode, name, qty, price, amount);
                    // The goods row is read again so the response shows stock and cost price after
                    // this restock.
                    Row after = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                    JsonObject line = new JsonObject();
                    line.addProperty("barcode", barcode);
                    line.addProperty("name", name);
                    line.addProperty("qty", qty);
                    line.addProperty("inPrice", price);
                    line.addProperty("amount", amount);
                    line.addProperty("stockQty", after.getDouble("stock_qty"));
                    line.addProperty("costPrice", after.getDouble("cost_price"));
                    lines.add(line);
                    totals[0] += qty;
                    totals[1] += amount;
                }
                // The header is written last because its totals are only known after every line is
                // in.
                ctx.db.db().exec("INSERT INTO purchase_orders(order_no, supplier, supplier_id, source, item_count, total_qty, total_amount, operator, remark, create_time) "
                                + "VALUES(?,?,?,?,?,?,?,?,?,?)",
                        orderNo, supplier, supplierId, source, barcodes.size(), round4(totals[0]), round2(totals[1]),
                        operator, remark, now);
            });
            JsonObject o = new JsonObject();
            o.addProperty("orderNo", orderNoHolder[0]);
            o.addProperty("itemCount", barcodes.size());
            o.addProperty("totalQty", round4(totals[0]));
            o.addProperty("totalAmount", round2(totals[1]));
            JsonArray arr = new JsonArray();
            for (JsonObject line : lines) arr.add(line);
            o.add("items", arr);
            // The audit runs after the transaction, so only committed orders are logged.
            audit(ctx, operator, "stock.in.batch", orderNoHolder[0],
                    "批量入库 " + barcodes.size() + " 项，合计数量 " + CsvUtil.fmt(round4(totals[0])));
            return ApiResponse.ok(o);
        }
    }

    /** 库存流水（按条码/日期查，倒序最新在前，limit 默认 100 上限 1000） */
    private static class StockFlowHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            String barcode = req.queryParam("barcode");
            String from = req.queryParam("from");
            String to = req.queryParam("to");
            java.time.LocalDate dFrom = null, dTo = null;
            if (from != null && !from.trim().isEmpty()) { dFrom = DateText.parse(from); if (dFrom == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (to != null && !to.trim().isEmpty()) { dTo = DateText.parse(to); if (dTo == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (dFrom != null && dTo != null && dFrom.isAfter(dTo)) throw ApiException.badRequest("起始日期不能晚于终止日期");
            int limit = 100;
            try { if (req.queryParams.get("limit") != null) limit = Integer.parseInt(req.queryParams.get("limit")); } catch (NumberFormatException ignored) { }
            // A non-numeric limit keeps 100, and 0 or a negative value becomes 1. It is a clamped
            // int, so appending it to the SQL is fine.
            limit = Math.min(Math.max(limit, 1), 1000);
            java.util.List<Object> args = new java.util.ArrayList<Object>();
            StringBuilder sql = new StringBuilder(
                    "SELECT f.*, g.name AS goods_name FROM stock_flow f " +
                    "LEFT JOIN goods g ON g.barcode = f.barcode WHERE 1=1");
            // The barcode filter is a substring match, not an exact one.
            if (barcode != null && !barcode.trim().isEmpty()) { sql.append(" AND f.barcode LIKE ?"); args.add("%" + barcode.trim() + "%"); }
            if (dFrom != null) { sql.append(" AND f.create_time >= ?"); args.add(dFrom.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            // The end date is inclusive. The query compares create_time as text against the start
            // of the following day, so create_time must begin with yyyy-MM-dd.
            if (dTo != null) { sql.append(" AND f.create_time < ?"); args.add(dTo.plusDays(1).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            sql.append(" ORDER BY f.id DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row f : ctx.db.db().query(sql.toString(), args.toArray())) {
                JsonObject o = new JsonObject();
                o.addProperty("barcode", f.getString("barcode"));
                o.addProperty("name", f.getString("goods_name"));
                o.addProperty("bizType", f.getString("biz_type"));
                o.addProperty("bizNo", f.getString("biz_no"));
                o.addProperty("qty", f.getDouble("qty"));
                o.addProperty("inPrice", f.getDouble("in_price"));
                o.addProperty("costPrice", f.getDouble("cost_price"));
                o.addProperty("amount", f.getDouble("amount"));
                o.addProperty("balanceQty", f.getDouble("balance_qty"));
                o.addProperty("operator", f.getString("operator"));
                o.addProperty("createTime", f.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 盘点单列表（check_orders，按日期筛选，倒序，limit 默认 100 上限 500） */
    private static class StockCheckListHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_CHECK", "BACK_STOCK_IN");
            String from = req.queryParam("from");
            String to = req.queryParam("to");
            java.time.LocalDate dFrom = null, dTo = null;
            if (from != null && !from.trim().isEmpty()) { dFrom = DateText.parse(from); if (dFrom == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (to != null && !to.trim().isEmpty()) { dTo = DateText.parse(to); if (dTo == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (dFrom != null && dTo != null && dFrom.isAfter(dTo)) throw ApiException.badRequest("起始日期不能晚于终止日期");
            int limit = 100;
            try { if (req.queryParam("limit") != null) limit = Integer.parseInt(req.queryParam("limit").trim()); } catch (NumberFormatException ignored) { }
            // The cap here is 500. Unlike the stock-flow handler, the limit text is trimmed before
            // parsing.
            limit = Math.min(Math.max(limit, 1), 500);
            java.util.List<Object> args = new java.util.ArrayList<Object>();
            StringBuilder sql = new StringBuilder("SELECT * FROM check_orders WHERE 1=1");
            if (dFrom != null) { sql.append(" AND create_time >= ?"); args.add(dFrom.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            // The end date is made inclusive by comparing against the next day, as in the
            // stock-flow query.
            if (dTo != null) { sql.append(" AND create_time < ?"); args.add(dTo.plusDays(1).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            // check_no breaks ties between orders created at the same time.
            sql.append(" ORDER BY create_time DESC, check_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query(sql.toString(), args.toArray()))
                arr.add(checkOrderJson(r));
            return ApiResponse.ok(arr);
        }
    }

    /**
     * 盘点过账，整单事务原子。
     * body: { items:[{ barcode, actualQty }] }。只对差异≠0的项调库存、记流水（biz_type=盘盈/盘亏、biz_no=盘点单号）。
     * 另外落一张主单 check_orders + 明细 check_items（每项实盘/账面/差异）。
     */
    static class StockCheckHandler implements ApiHandler {
        private StockCheckHandler() {}

        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_CHECK");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray()
                    || req.body.getAsJsonArray("items").size() == 0)
                throw ApiException.badRequest("盘点明细不能为空");
            JsonArray items = req.body.getAsJsonArray("items");
            final String[] bizNoHolder = new String[1];
            final String now = Seeder.now();
            final List<JsonObject> results = new ArrayList<JsonObject>();
            // The counter is held in an array so the transaction lambda can increment it.
            final int[] adjusted = {0};
            ctx.db.db().inTransaction(() -> {
                final String bizNo = nextCheckOrderNo(ctx);
                bizNoHolder[0] = bizNo;
                // The header goes in first with adjusted_count 0 and is corrected once the loop
                // has counted. A failing item anywhere rolls back the header and every earlier
                // line.
                ctx.db.db().exec("INSERT INTO check_orders(check_no, item_count, adjusted_count, operator, create_time) VALUES(?,?,?,?,?)",
                        bizNo, items.size(), 0, s.username, now);
                for (JsonElement e : items) {
                    // Items are validated inside the transaction, unlike the batch stock-in.
                    // Duplicate barcodes are not rejected, and a later entry reads the stock
                    // already set by an earlier one.
                    if (!e.isJsonObject()) throw ApiException.badRequest("盘点明细格式错误");
                    JsonObject item = e.getAsJsonObject();
                    String barcode = item.has("barcode") && !item.get("barcode").isJsonNull()
                            ? item.get("barcode").getAsString().trim() : "";
                    if (barcode.isEmpty()) throw ApiException.badRequest("盘点明细条码不能为空");
                    double actual = item.has("actualQty") && !item.get("actualQty").isJsonNull()
                            ? item.get("actualQty").getAsDouble() : 0.0;
                    if (actual < 0) throw ApiException.badRequest("盘点实盘数量不能为负: " + barcode);
                    Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                    if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
                    double book = g.getDouble("stock_qty");
                    double diff = round2(actual - book);
                    JsonObject r = new JsonObject();
                    r.addProperty("barcode", barcode);
                    r.addProperty("name", g.getString("name"));
                    r.addProperty("bookQty", book);
                    r.addProperty("actualQty", actual);
                    r.addProperty("diff", diff);
                    results.add(r);
                    ctx.db.db().exec("INSERT INTO check_items(check_no, barcode, name, book_qty, actual_qty, diff) VALUES(?,?,?,?,?,?)",
                            bizNo, barcode, g.getString("name"), book, actual, diff);
                    // diff is already rounded to two places, so the exact zero test holds.
                    // Unchanged items still get a check_items row but no stock update and no flow.
                    if (diff == 0.0) continue;
                    double cost = g.getDouble("cost_price");
                    String bizType = diff > 0 ? "盘盈" : "盘亏";
                    // The balance is the book quantity plus the rounded diff, and it becomes the
                    // new stock_qty.
                    double balance = book + diff;
                    ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", balance, barcode);
                    // Check flows have no purchase price, so in_price is null. The amount is
                    // valued at the current cost, e.g. diff -2 at cost 3.5 gives -7.00.
                    ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) "
                                    + "VALUES(?,?,?,?,?,?,?,?,?,?)",
                            barcode, bizType, bizNo, diff, null, cost, round2(diff * cost), balance, s.username, now);
                    adjusted[0]++;
                }
                ctx.db.db().exec("UPDATE check_orders SET adjusted_count = ? WHERE check_no = ?", adjusted[0], bizNo);
            });
            JsonObject o = new JsonObject();
            o.addProperty("checked", results.size());
            o.addProperty("adjusted", adjusted[0]);
            o.addProperty("bizNo", bizNoHolder[0]);
            // The same number is returned under both keys.
            o.addProperty("checkNo", bizNoHolder[0]);
            JsonArray arr = new JsonArray();
            for (JsonObject r : results) arr.add(r);
            o.add("items", arr);
            audit(ctx, operatorOf(req, ctx), "stock.check", bizNoHolder[0],
                    "盘点 " + results.size() + " 项，调整 " + adjusted[0] + " 项");
            return ApiResponse.ok(o);
        }
    }

}

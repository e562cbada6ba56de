package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.CsvUtil;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    // ======================= handlers =======================


    // =====================================================
    // 报表（BACK_REPORT）
    // =====================================================

    /** 单品成本流水：按条码与日期范围列出库存流水。 */
    private static class ReportCostFlowHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String barcode = req.queryParam("barcode");
            // The barcode is trimmed both for this check and for the query.
            if (barcode == null || barcode.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
            String[] range = reportRange(req);
            JsonArray arr = new JsonArray();
            // The LEFT JOIN keeps flows whose goods row no longer exists. Their unit comes back
            // null.
            for (Row f : ctx.db.db().query(
                    "SELECT f.*, g.unit gunit FROM stock_flow f LEFT JOIN goods g ON g.barcode = f.barcode " +
                            "WHERE f.barcode = ? AND f.create_time >= ? AND f.create_time <= ? ORDER BY f.id",
                    barcode.trim(), range[0], range[1])) {
                double q = f.getDouble("qty"), bal = f.getDouble("balance_qty"), pr = f.getDouble("in_price");
                JsonObject it = new JsonObject();
                it.addProperty("createTime", f.getString("create_time"));
                it.addProperty("bizType", f.getString("biz_type"));
                it.addProperty("qty", q);
                // When in_price is 0 or less, the cost price is shown instead.
                it.addProperty("price", pr > 0 ? pr : f.getDouble("cost_price"));
                // balance_qty is the stock after this flow and qty is signed (negative for
                // outflow), so stock before is balance minus qty. For example, a balance of 8
                // after qty -2 gives a before of 10.
                it.addProperty("beforeQty", round4(bal - q));   // 单据前数量
                it.addProperty("afterQty", round4(bal));        // 单据后数量（= 流水余量）
                it.addProperty("amount", f.getDouble("amount"));
                it.addProperty("bizNo", f.getString("biz_no"));
                it.addProperty("operator", f.getString("operator"));
                it.addProperty("unit", f.getString("gunit"));
                arr.add(it);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 日期时段内的商品成本详情（可按分类与关键字过滤）。 */
    private static class ReportCostDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] range = reportRange(req);
            return ApiResponse.ok(costDetailArray(ctx, range, req.queryParam("category"), kwOf(req)));
        }
    }

    // =====================================================
    // 采购
    // =====================================================

    /** 采购退货的一行：商品的退货数量、单价、成本与退货金额。 */
    private static class RefundLine {
        String barcode;
        double cost;
        String name;
        double qty;
        double price;
        double refundAmt;
    }

    /** 退货单列表（按单号倒序，keyword 匹配退货单号/入库单号）。 */
    private static class PurchaseRefundListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            int limit = 50;
            // A missing or non-numeric limit keeps the default of 50.
            try { if (req.queryParam("limit") != null) limit = Integer.parseInt(req.queryParam("limit").trim()); } catch (NumberFormatException ignored) { }
            // The limit is clamped to 1..500, e.g. 0 becomes 1 and 9999 becomes 500. After that it
            // is a plain int, so it is appended to the SQL directly.
            limit = Math.min(Math.max(limit, 1), 500);
            String kw = trimOrNull(req.queryParam("keyword"));
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM purchase_refunds");
            if (kw != null) { sql.append(" WHERE (refund_no LIKE ? OR order_no LIKE ?)"); args.add("%" + kw + "%"); args.add("%" + kw + "%"); }
            sql.append(" ORDER BY refund_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row o : ctx.db.db().query(sql.toString(), args.toArray())) arr.add(purchaseRefundJson(o));
            return ApiResponse.ok(arr);
        }
    }

    /** 退货单 + 明细。 */
    private static class PurchaseRefundDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            String refundNo = req.pathParam("refundNo");
            Row o = ctx.db.db().query("SELECT * FROM purchase_refunds WHERE refund_no = ?", refundNo).first();
            if (o == null) throw ApiException.notFound("未找到退货单: " + refundNo);
            JsonObject j = purchaseRefundJson(o);
            JsonArray items = new JsonArray();
            for (Row it : ctx.db.db().query(
                    "SELECT * FROM purchase_refund_items WHERE refund_no = ? ORDER BY id", refundNo)) {
                items.add(purchaseRefundItemJson(it));
            }
            j.add("items", items);
            return ApiResponse.ok(j);
        }
    }

    /**
     * 一次创建采购退货单。
     * body：{@code orderNo, supplier, supplierId, remark,
     *        items[{barcode, qty, inPrice}]（qty>0: 退货数量，inPrice: 退货单价）}。
     * <p>整单在一个事务内：管理库存的商品按条码减现存并写一条 {@code 采购退货}（-qty）流水，
     * 每条明细都记一行。某条明细库存不足或商品缺失则报错并回滚全部。
     * 退货单头 purchase_refunds 记录本次退货汇总，并写入审计。</p>
     */
    private static class PurchaseRefundBatchHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_IN");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").size() == 0)
                throw ApiException.badRequest("退货明细不能为空");
            final String orderNo = trimOrNull(req.bodyString("orderNo"));
            final String supplier = trimOrNull(req.bodyString("supplier"));
            // A missing or null supplierId is stored as 0.
            final long supplierId = (req.body.has("supplierId") && !req.body.get("supplierId").isJsonNull()) ? req.body.get("supplierId").getAsLong() : 0;
            final String remark = trimOrNull(req.bodyString("remark"));

            // 校验并整理明细
            final List<String> itemCodes = new ArrayList<>();
            final List<Double> itemQtys = new ArrayList<>();
            final List<Double> itemPrices = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // All items are checked before the transaction starts, so malformed input writes
            // nothing and never reaches refund-number generation.
            for (JsonElement el : req.body.getAsJsonArray("items")) {
                if (!el.isJsonObject()) throw ApiException.badRequest("退货明细格式错误");
                JsonObject it = el.getAsJsonObject();
                String bc = (it.has("barcode") && !it.get("barcode").isJsonNull()) ? it.get("barcode").getAsString().trim() : "";
                if (bc.isEmpty()) throw ApiException.badRequest("退货明细条码不能为空");
                // A barcode may appear only once per refund, so each goods row is decremented at
                // most once per refund.
                if (!seen.add(bc)) throw ApiException.badRequest("同一退货单存在重复条码: " + bc);
                double qty = (it.has("qty") && !it.get("qty").isJsonNull()) ? it.get("qty").getAsDouble() : 0;
                if (qty <= 0) throw ApiException.badRequest("退货数量必须大于 0: " + bc);
                // A missing or null price counts as 0, so a line may have a zero amount.
                double ip = (it.has("inPrice") && !it.get("inPrice").isJsonNull()) ? it.get("inPrice").getAsDouble() : 0;
                if (ip < 0) throw ApiException.badRequest("退货单价不能为负: " + bc);
                itemCodes.add(bc); itemQtys.add(qty); itemPrices.add(ip);
            }
            final String operator = s.username;
            final String now = Seeder.now();

            // These lines are filled inside the transaction and are only returned when it
            // completes.
            final List<JsonObject> items = new ArrayList<>(); // 响应用明细行
            // Slot 0 holds the quantity sum and slot 1 the amount sum. Arrays let the lambda write
            // results the code after it can read.
            final double[] totals = new double[2];
            // This carries the refund number generated inside the transaction out to the response
            // and the audit.
            final String[] noHolder = new String[1];
            // This is read once, before the transaction, and applies to every line.
            final boolean negOk = negativeStockAllowed(ctx);    // 是否允许退货致库存为负

            ctx.db.db().inTransaction(() -> {
                // The number is taken inside the same transaction as the writes that use it.
                String refundNo = nextPurchaseRefundNo(ctx);
                noHolder[0] = refundNo;
                for (int i = 0; i < itemCodes.size(); i++) {
                    String barcode = itemCodes.get(i);
                    double qty = itemQtys.get(i), inPrice = itemPrices.get(i);
                    Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                    // Throwing here aborts the whole transaction, including lines already written.
                    if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
                    String name = g.getString("name");
                    // The line amount uses the refund unit price. For example, 3 × 2.5 = 7.50.
                    double amount = round2(qty * inPrice);
                    // Goods that do not manage stock get no stock change and no flow row.
                    if (g.getBoolean("manage_stock")) {
                        double before = g.getDouble("stock_qty");
                        // Rounding to 4 places keeps float drift out of the stored stock. For
                        // example, 10 - 0.3 is stored as 9.7, not 9.700000000000001.
                        double after = round4(before - qty);
                        // 退货超过现存直接拒绝（除非允许负库存）
                        if (!negOk && qty > before + 1e-9) {
                            throw ApiException.conflict("退货数量超过当前库存: " + name + "（现有 " + CsvUtil.fmt(before) + "）");
                        }
                        ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", after, barcode);
                        // The flow row stores -qty and values the amount at the goods cost price,
                        // not the refund price. balance_qty is the new stock, so the cost-flow
                        // report gets before = after + qty back.
                        ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                                barcode, "采购退货", refundNo, -qty, inPrice, g.getDouble("cost_price"), round2(-qty * g.getDouble("cost_price")), after, operator, now);
                    }
                    // 不管库存是否管理都记本单明细
                    ctx.db.db().exec("INSERT INTO purchase_refund_items(refund_no, barcode, name, qty, in_price, amount) VALUES(?,?,?,?,?,?)",
                            refundNo, barcode, name, qty, inPrice, amount);
                    JsonObject line = new JsonObject();
                    line.addProperty("barcode", barcode); line.addProperty("name", name);
                    line.addProperty("qty", qty); line.addProperty("inPrice", inPrice); line.addProperty("amount", amount);
                    items.add(line);
                    // Sums build up unrounded and are rounded only when written and returned.
                    totals[0] += qty; totals[1] += amount;
                }
                // 退货单头
                ctx.db.db().exec("INSERT INTO purchase_refunds(refund_no, order_no, supplier_id, supplier, item_count, total_qty, total_amount, operator, remark, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                        refundNo, orderNo, supplierId, supplier, itemCodes.size(), round4(totals[0]), round2(totals[1]), operator, remark, now);
            });

            JsonObject o = new JsonObject();
            o.addProperty("refundNo", noHolder[0]);
            o.addProperty("itemCount", itemCodes.size());
            o.addProperty("totalQty", round4(totals[0]));
            o.addProperty("totalAmount", round2(totals[1]));
            JsonArray out = new JsonArray();
            for (JsonObject line : items) out.add(line);
            o.add("items", out);
            String refundNo = noHolder[0];
            String target = refundNo;
            String detail = "采购退货 " + itemCodes.size() + " 项，合计数量 " + CsvUtil.fmt(round4(totals[0])) + "，金额 " + CsvUtil.fmt(round2(totals[1]));
            // The audit is reached only when the transaction finished without throwing, so a
            // failed refund leaves no audit entry.
            audit(ctx, operator, "purchase.refund", target, detail);
            return ApiResponse.ok(o);
        }
    }

    /** 采购入库单列表（按单号倒序，keyword 匹配单号/供应商）。 */
    private static class PurchaseOrderListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            int limit = 50;
            // A missing or non-numeric limit keeps the default of 50.
            try { if (req.queryParam("limit") != null) limit = Integer.parseInt(req.queryParam("limit").trim()); } catch (NumberFormatException ignored) { }
            // The limit is clamped to 1..500 before being appended to the SQL as an int.
            limit = Math.min(Math.max(limit, 1), 500);
            String kw = trimOrNull(req.queryParam("keyword"));
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM purchase_orders");
            if (kw != null) { sql.append(" WHERE (order_no LIKE ? OR supplier LIKE ?)"); args.add("%" + kw + "%"); args.add("%" + kw + "%"); }
            sql.append(" ORDER BY order_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row o : ctx.db.db().query(sql.toString(), args.toArray())) arr.add(purchaseOrderJson(o));
            return ApiResponse.ok(arr);
        }
    }

    /** 采购入库单 + 明细。 */
    private static class PurchaseOrderDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            String orderNo = req.pathParam("orderNo");
            Row o = ctx.db.db().query("SELECT * FROM purchase_orders WHERE order_no = ?", orderNo).first();
            if (o == null) throw ApiException.notFound("未找到入库单: " + orderNo);
            JsonObject j = purchaseOrderJson(o);
            JsonArray items = new JsonArray();
            for (Row it : ctx.db.db().query(
                    "SELECT * FROM purchase_items WHERE order_no = ? ORDER BY id", orderNo)) {
                JsonObject i = new JsonObject();
                i.addProperty("barcode", it.getString("barcode"));
                i.addProperty("name", it.getString("name"));
                i.addProperty("qty", it.getDouble("qty"));
                i.addProperty("inPrice", it.getDouble("in_price"));
                i.addProperty("amount", it.getDouble("amount"));
                items.add(i);
            }
            j.add("items", items);
            return ApiResponse.ok(j);
        }
    }

    // =====================================================
    // 设置（BACK_SETTING_PAY）—— 支付方式
    // =====================================================

    /** 支付方式列表（按 sort、id 排序）。仅需登录。 */
    private static class PayMethodListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query("SELECT * FROM pay_methods ORDER BY sort, id")) arr.add(payMethodJson(r));
            return ApiResponse.ok(arr);
        }
    }

    /** 新增 / 编辑支付方式。body：{@code id（缺省=新增）, name, enabled, sort}。 */
    private static class PayMethodSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_PAY");
            String name = req.bodyString("name");
            if (name == null || name.trim().isEmpty()) throw ApiException.badRequest("支付方式名称不能为空");
            name = name.trim();
            // The length is measured after trimming, in Java chars.
            if (name.length() > 20) throw ApiException.badRequest("支付方式名称长度需在1~20个字符之间");
            // A missing or null id means create. Only a positive id is looked up as an edit.
            long id = req.body.has("id") && !req.body.get("id").isJsonNull() ? req.body.get("id").getAsLong() : 0L;
            if (id > 0 && ctx.db.db().query("SELECT * FROM pay_methods WHERE id = ?", id).first() == null)
                throw ApiException.notFound("支付方式不存在: " + id);
            // 同名不可重复
            Row same = ctx.db.db().query("SELECT * FROM pay_methods WHERE name = ? AND id <> ?", name, id).first();
            if (same != null) throw ApiException.conflict("支付方式已存在: " + name);

            int enabled = bodyEnabled(req, 1);
            int sort = req.body.has("sort") && !req.body.get("sort").isJsonNull() ? req.body.get("sort").getAsInt() : 0;

            // 拉卡拉 / 易宝 互斥（扫码通道二选一）：保存为启用时，自动停用另一个。
            if (enabled == 1 && ("拉卡拉".equals(name) || "易宝".equals(name))) {
                String other = "拉卡拉".equals(name) ? "易宝" : "拉卡拉";
                Object oc = ctx.db.db().scalar("SELECT COUNT(*) FROM pay_methods WHERE name = ? AND enabled = 1", other);
                // A null count is treated as none enabled.
                long otherOn = (oc == null) ? 0 : Long.parseLong(oc.toString());
                if (otherOn > 0) {
                    // This disables every row with the other name, not just one.
                    ctx.db.db().exec("UPDATE pay_methods SET enabled = 0 WHERE name = ?", other);
                    audit(ctx, operatorOf(req, ctx), "settings.paymethod.mutex", name,
                            "启用「" + name + "」自动停用「" + other + "」（扫码通道二选一）");
                }
            }

            long retId;
            if (id > 0) {
                // An edit leaves built_in unchanged.
                ctx.db.db().exec("UPDATE pay_methods SET name = ?, enabled = ?, sort = ? WHERE id = ?", name, enabled, sort, id);
                retId = id;
            } else {
                // Methods created here are never marked built-in.
                ctx.db.db().exec("INSERT INTO pay_methods(name, sort, enabled, built_in) VALUES(?,?,?,0)", name, sort, enabled);
                retId = ctx.db.db().lastInsertId();
            }
            audit(ctx, operatorOf(req, ctx), "settings.paymethod.save", name,
                    (id > 0 ? "修改" : "新增") + "支付方式（排序 " + sort + "，" + (enabled == 1 ? "启用" : "停用") + "）");
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true); ok.addProperty("id", retId);
            return ApiResponse.ok(ok);
        }
    }
}

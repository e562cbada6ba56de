package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.DateText;

import fi.iki.elonen.NanoHTTPD;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * API 层 HTTP 服务。
 */
public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    /**
     * Snapshot of one refunded item. The name, price and cost come from the first matching
     * sale_items row. refundAmt is filled only after the cumulative cap has been applied.
     */
    private static class RefundLine {
        String barcode;
        String name;
        double price;
        double qty;
        double cost;
        double refundAmt;
    }

    /** 按商品明细原路退货 */
    static class SaleRefundHandler implements ApiHandler {
        private SaleRefundHandler() {}

        /**
         * Refunds selected items of one sale. Each line is checked against what is still
         * refundable. The amount is prorated by payable/total and capped so that all refunds on
         * the order never exceed payable. Stock, points, balance, refund rows and order status are
         * then written together.
         */
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_REFUND");
            String rawOrderNo = req.bodyString("orderNo");
            if (rawOrderNo == null || rawOrderNo.trim().isEmpty()) {
                throw ApiException.badRequest("订单号不能为空");
            }
            final String orderNo = rawOrderNo.trim();
            String rawReason = req.bodyString("reason");
            // A blank reason is stored as null, and the audit text shows it as 无.
            if (rawReason != null && rawReason.trim().isEmpty()) {
                rawReason = null;
            }
            final String reason = rawReason == null ? null : rawReason.trim();

            Row sale = ctx.db.db().query("SELECT * FROM sales WHERE order_no = ?", orderNo).first();
            if (sale == null) {
                throw ApiException.notFound("未找到该单据: " + orderNo);
            }
            // Only a fully refunded order is rejected. A 部分退货 order can be refunded again until
            // every item is used up.
            if ("已退货".equals(sale.getString("status"))) {
                throw ApiException.conflict("该单据已全部退货");
            }
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").size() == 0) {
                throw ApiException.badRequest("请选择退货商品");
            }

            final List<RefundLine> lines = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonElement e : req.body.getAsJsonArray("items")) {
                if (!e.isJsonObject()) throw ApiException.badRequest("退货明细格式错误");
                JsonObject it = e.getAsJsonObject();
                String barcode = (it.has("barcode") && !it.get("barcode").isJsonNull()) ? it.get("barcode").getAsString().trim() : "";
                double qty = (it.has("qty") && !it.get("qty").isJsonNull()) ? it.get("qty").getAsDouble() : 0;
                if (barcode.isEmpty()) throw ApiException.badRequest("退货商品条码不能为空");
                if (qty <= 0) throw ApiException.badRequest("退货数量必须大于0: " + barcode);
                // Duplicates are rejected because refundable quantity is read per item before any
                // line is written. Two entries for one barcode would each pass the check and
                // together exceed it.
                if (!seen.add(barcode)) throw ApiException.badRequest("退货商品重复: " + barcode);
                // Name, price and cost come from the lowest-id row only. The quantity limit below,
                // however, sums every row with this barcode.
                Row si = ctx.db.db().query(
                        "SELECT * FROM sale_items WHERE order_no = ? AND barcode = ? ORDER BY id LIMIT 1",
                        orderNo, barcode).first();
                if (si == null) throw ApiException.badRequest("单据中没有该商品: " + barcode);
                // 可退数量 = 原单该条码合计数量 - 已退数量
                double origQty = 0;
                Object origV = ctx.db.db().scalar(
                        "SELECT COALESCE(SUM(qty),0) FROM sale_items WHERE order_no = ? AND barcode = ?",
                        orderNo, barcode);
                if (origV != null) origQty = Double.parseDouble(origV.toString());
                // round4 removes floating-point noise from the subtraction before the comparison.
                double refundable = round4(origQty - refundedQtyOf(ctx.db.db(), orderNo, barcode));
                // The 1e-9 tolerance lets a request for exactly the remaining quantity pass
                // despite double rounding.
                if (qty > refundable + 1e-9) {
                    throw ApiException.conflict("退货数量超过可退数量: " + si.getString("name")
                            + "（可退 " + CsvUtil.fmt(refundable) + "）");
                }
                RefundLine line = new RefundLine();
                line.barcode = barcode;
                line.name = si.getString("name");
                line.price = si.getDouble("price");
                line.qty = qty;
                line.cost = si.getDouble("cost_price");
                lines.add(line);
            }

            // 行退款 = 单价 × 数量 × 折后系数（payable/total），按比例分摊优惠
            double saleTotal = sale.getDouble("total");
            double salePayable = sale.getDouble("payable");
            // Example: total 100 and payable 90 give a factor of 0.9, so price 10 × qty 2 refunds
            // 18.00. A total of 0 makes the factor 0, and every line then refunds 0.
            double factor = (saleTotal > 0) ? (salePayable / saleTotal) : 0.0;
            double[] lineAmounts = new double[lines.size()];
            double sum = 0;
            for (int i = 0; i < lines.size(); i++) {
                RefundLine line = lines.get(i);
                lineAmounts[i] = round2(line.price * line.qty * factor);
                sum += lineAmounts[i];
            }
            // 累计退款上限截断：累计 + 本次 ≤ payable
            double alreadyRefunded = round2(refundedAmountOf(ctx.db.db(), orderNo));
            // Example: payable 90, already refunded 80, and this request sums 15. The lines are
            // shrunk to a combined 10. The remaining amount never goes below 0.
            if (alreadyRefunded + sum > salePayable + 1e-9) {
                lineAmounts = shrinkRefundLines(lineAmounts,
                        Math.max(0, round2(salePayable - alreadyRefunded)));
            }
            // The total is re-summed from the possibly shrunk amounts, so refundAmount matches the
            // stored lines.
            double amtSum = 0;
            for (int i = 0; i < lines.size(); i++) {
                lines.get(i).refundAmt = lineAmounts[i];
                amtSum += lineAmounts[i];
            }
            double refundAmount = round2(amtSum);

            final String refundNo = "TH" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final String now = Seeder.now();
            String memberPhone = sale.getString("member_phone");
            String payMethod = sale.getString("pay_method");
            // 积分按原单 points_earned 等比扣回
            double salePointsEarned = sale.getDouble("points_earned");
            // 应退会员余额：解析原单支付拆分，按余额占 payable 的比例折算；
            // 无拆分时，单一「余额」支付按全额比例
            String payBreakdown = sale.getString("pay_breakdown");
            double balanceRatio = 0;
            if (payBreakdown != null && !payBreakdown.trim().isEmpty()) {
                double balanceInSale = 0;
                try {
                    JsonArray ba = JsonParser.parseString(payBreakdown).getAsJsonArray();
                    for (JsonElement pe : ba) {
                        JsonObject po = pe.getAsJsonObject();
                        String m = (po.has("method") && !po.get("method").isJsonNull()) ? po.get("method").getAsString() : "";
                        double a = (po.has("amount") && !po.get("amount").isJsonNull()) ? po.get("amount").getAsDouble() : 0;
                        if ("余额".equals(m)) {
                            balanceInSale += a;
                        }
                    }
                } catch (Exception e) {
                    // 拆分解析失败：余额记 0
                    balanceInSale = 0;
                }
                // The ratio is capped at 1. A payable of 0 gives 0, which avoids division by zero.
                balanceRatio = salePayable > 0 ? Math.min(1.0, balanceInSale / salePayable) : 0;
            } else if ("余额".equals(payMethod)) {
                balanceRatio = 1.0;
            }
            final double fBalanceRatio = balanceRatio;
            // Single-element arrays let the transaction lambda hand results back to the response
            // code.
            final double[] pointsDeducted = {0};
            final double[] balanceRefunded = {0};
            final boolean[] allRefunded = {true};

            List<String> restockSkipped = new ArrayList<>();
            // 库存回滚、积分/余额、退款单及明细、单据状态在同一事务内写入
            ctx.db.db().inTransaction(() -> {
                for (RefundLine line : lines) {
                    Row gr = ctx.db.db().query("SELECT barcode, manage_stock FROM goods WHERE barcode = ?", line.barcode).first();
                    // The goods record has been deleted. Stock is not restored, and the barcode is
                    // listed in the audit detail instead.
                    if (gr == null) {
                        restockSkipped.add(line.barcode);
                        continue;
                    }
                    // Goods that do not manage stock are skipped without being recorded.
                    if (!gr.getBoolean("manage_stock")) {
                        continue;
                    }
                    restockNoTx(ctx, line.barcode, line.qty, line.cost, "退货入库", refundNo, s.username, now);
                }
                if (memberPhone != null && !memberPhone.trim().isEmpty()) {
                    Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", memberPhone).first();
                    // Throwing here stops the refund before the refund row or the status are
                    // written.
                    if (m == null) {
                        throw ApiException.notFound("未找到会员: " + memberPhone);
                    }
                    // 该单历次退货累计已扣回积分（负 chg 取绝对值），按累计等比上限扣回，避免多次退货超扣
                    double alreadyBacked = 0;
                    Object backedSum = ctx.db.db().scalar(
                            "SELECT COALESCE(SUM(chg),0) FROM points_flow pf JOIN refunds rf ON rf.refund_no = pf.biz_no "
                                    + "WHERE rf.order_no = ? AND pf.reason = '退货扣回'", orderNo);
                    if (backedSum != null) {
                        // Deductions are stored as negative chg, so the sum is negated to get the
                        // points already taken back.
                        alreadyBacked = -Double.parseDouble(backedSum.toString());
                    }
                    // The target is cumulative: floor of (refunded so far + this refund) ×
                    // pointsEarned / payable, capped at pointsEarned. Example: payable 100, 100
                    // points earned, 30 refunded before and 20 now. The target is 50. With 30
                    // already taken back, 20 are deducted now.
                    double targetBack = (salePayable > 0)
                            ? Math.min(salePointsEarned, Math.floor((alreadyRefunded + refundAmount) * salePointsEarned / salePayable))
                            : 0;
                    // The deduction is never negative and never more than the member currently
                    // holds. Any shortfall is not carried forward.
                    double back = Math.max(0, Math.min(targetBack - alreadyBacked, m.getDouble("points")));
                    if (back > 0) {
                        ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", back, memberPhone);
                        ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                                memberPhone, -back, "退货扣回", refundNo, s.username, now);
                        pointsDeducted[0] = back;
                    }
                    // 余额：原单含余额支付时，本次退款按余额占比退回会员卡，流水记入 recharges
                    if (fBalanceRatio > 0) {
                        // Example: a refund of 50.00 with a balance ratio of 0.6 returns 30.00 to
                        // the card.
                        double balanceRefund = round2(refundAmount * fBalanceRatio);
                        if (balanceRefund > 0) {
                            ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", balanceRefund, memberPhone);
                            ctx.db.db().exec(
                                    "INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) "
                                            + "VALUES(?,?,?,?,?,?,'sale_refund')",
                                    memberPhone, balanceRefund, 0, "退货退回", s.username, now);
                            balanceRefunded[0] = balanceRefund;
                        }
                    }
                }
                // The refund row goes in before the status loop. refundedQtyOf then includes this
                // refund, and refundedAmountOf would too.
                ctx.db.db().exec("INSERT INTO refunds(refund_no, order_no, amount, reason, pay_method, operator, create_time) VALUES(?,?,?,?,?,?,?)",
                        refundNo, orderNo, refundAmount, reason, "原路退回", s.username, now);
                for (RefundLine line : lines) {
                    ctx.db.db().exec("INSERT INTO refund_items(refund_no, order_no, barcode, name, price, qty, subtotal) VALUES(?,?,?,?,?,?,?)",
                            refundNo, orderNo, line.barcode, line.name, line.price, line.qty, line.refundAmt);
                }
                // 状态：每个商品的累计退货量都已达原单数量为已退货，否则部分退货
                for (Row r : ctx.db.db().query("SELECT barcode, SUM(qty) AS q FROM sale_items WHERE order_no = ? GROUP BY barcode", orderNo)) {
                    // This compares each barcode's cumulative refunded quantity with the order's
                    // summed quantity. A single short item leaves the order as 部分退货.
                    if (refundedQtyOf(ctx.db.db(), orderNo, r.getString("barcode")) < r.getDouble("q") - 1e-9) {
                        allRefunded[0] = false;
                        break;
                    }
                }
                ctx.db.db().exec("UPDATE sales SET status = ? WHERE order_no = ?",
                        allRefunded[0] ? "已退货" : "部分退货", orderNo);
            });

            JsonObject out = new JsonObject();
            out.addProperty("refundNo", refundNo);
            out.addProperty("orderNo", orderNo);
            out.addProperty("amount", refundAmount);
            out.addProperty("payMethod", "原路退回");
            out.addProperty("status", allRefunded[0] ? "已退货" : "部分退货");
            out.addProperty("pointsDeducted", pointsDeducted[0]);
            out.addProperty("balanceRefunded", balanceRefunded[0]);
            JsonArray items = new JsonArray();
            for (RefundLine line : lines) {
                JsonObject i = new JsonObject();
                i.addProperty("barcode", line.barcode);
                i.addProperty("name", line.name);
                i.addProperty("price", line.price);
                i.addProperty("qty", line.qty);
                i.addProperty("subtotal", line.refundAmt);
                items.add(i);
            }
            out.add("items", items);
            String detail = "退款金额 " + CsvUtil.fmt(refundAmount) + " 原因 " + (reason == null ? "无" : reason) + " 明细 " + lines.size() + " 行";
            if (!restockSkipped.isEmpty()) {
                detail += "；商品档案已删除未回滚库存: " + restockSkipped;
            }
            // The audit is written only after the transaction has completed without throwing.
            audit(ctx, operatorOf(req, ctx), "sale.refund", orderNo, detail);
            return ApiResponse.ok(out);
        }
    }

    private static class SaleHangsHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_HANG");
            JsonArray arr = new JsonArray();
            // Newest held orders are listed first.
            for (Row h : ctx.db.db().query("SELECT * FROM hang_orders ORDER BY id DESC")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", h.getLong("id"));
                o.addProperty("cartJson", h.getString("cart_json"));
                o.addProperty("memberPhone", h.getString("member_phone"));
                o.addProperty("operator", h.getString("operator"));
                o.addProperty("createTime", h.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class SaleHangHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_HANG");
            String cartJson = req.bodyString("cartJson");
            if (cartJson == null || cartJson.trim().isEmpty()) {
                throw ApiException.badRequest("购物车快照不能为空");
            }
            String memberPhone = req.bodyString("memberPhone");
            if (memberPhone != null && memberPhone.trim().isEmpty()) {
                memberPhone = null;
            }
            final String fMember = memberPhone;
            // This is a holder for the generated id, assigned inside the lambda.
            final long[] id = {0};
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("INSERT INTO hang_orders(cart_json, member_phone, operator, create_time) VALUES(?,?,?,?)",
                        cartJson.trim(), fMember, s.username, Seeder.now());
                id[0] = ctx.db.db().lastInsertId();
            });
            JsonObject o = new JsonObject();
            o.addProperty("id", id[0]);
            return ApiResponse.ok(o);
        }
    }

    private static class SaleHangDeleteHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_HANG");
            long id;
            try {
                id = Long.parseLong(req.pathParam("id"));
            } catch (NumberFormatException e) {
                throw ApiException.badRequest("挂单id无效");
            }
            // The existence check is explicit so that a missing id returns not-found rather than a
            // silent zero-row delete.
            if (ctx.db.db().query("SELECT id FROM hang_orders WHERE id = ?", id).isEmpty()) {
                throw ApiException.notFound("挂单不存在");
            }
            ctx.db.db().exec("DELETE FROM hang_orders WHERE id = ?", id);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class SaleFlowHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_FLOW_QUERY");
            // 按 from/to 日期段查询（yyyy-MM-dd，含两端）；仅传 date 时视为 from = to = 该天
            String from = req.queryParams.get("from");
            String to = req.queryParams.get("to");
            String date = req.queryParams.get("date");
            // date applies only when from and to are both blank. Otherwise it is ignored.
            if ((from == null || from.trim().isEmpty()) && (to == null || to.trim().isEmpty())
                    && date != null && !date.trim().isEmpty()) {
                from = date;
                to = date;
            }
            // The limit defaults to 200. Non-numeric input keeps the default, and the value is
            // clamped to 1..1000. Because it is an int, it can be appended to the SQL directly.
            int limit = 200;
            try {
                if (req.queryParams.get("limit") != null) {
                    limit = Integer.parseInt(req.queryParams.get("limit"));
                }
            } catch (NumberFormatException ignored) {
            }
            limit = Math.min(Math.max(limit, 1), 1000);
            LocalDate dayFrom = null;
            LocalDate dayTo = null;
            if (from != null && !from.trim().isEmpty()) {
                dayFrom = DateText.parse(from);
                if (dayFrom == null) {
                    throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
                }
            }
            if (to != null && !to.trim().isEmpty()) {
                dayTo = DateText.parse(to);
                if (dayTo == null) {
                    throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
                }
            }
            if (dayFrom != null && dayTo != null && dayFrom.isAfter(dayTo)) {
                throw ApiException.badRequest("起始日期不能晚于终止日期");
            }
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM sales WHERE 1=1");
            if (dayFrom != null) {
                sql.append(" AND create_time >= ?");
                args.add(dayFrom.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
            if (dayTo != null) {
                // The exclusive bound is the next day, so the whole "to" day is included. This
                // relies on create_time being text that starts with yyyy-MM-dd.
                sql.append(" AND create_time < ?");
                args.add(dayTo.plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
            // order_no breaks ties between sales with the same create_time, which keeps the order
            // stable.
            sql.append(" ORDER BY create_time DESC, order_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row sa : ctx.db.db().query(sql.toString(), args.toArray())) {
                JsonObject o = new JsonObject();
                o.addProperty("orderNo", sa.getString("order_no"));
                o.addProperty("total", sa.getDouble("total"));
                o.addProperty("discount", sa.getDouble("discount"));
                o.addProperty("payable", sa.getDouble("payable"));
                o.addProperty("payMethod", sa.getString("pay_method"));
                o.addProperty("memberPhone", sa.getString("member_phone"));
                o.addProperty("pointsEarned", sa.getDouble("points_earned"));
                o.addProperty("operator", sa.getString("operator"));
                o.addProperty("status", sa.getString("status"));
                o.addProperty("createTime", sa.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class SaleDetailHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_FLOW_QUERY");
            String raw = req.queryParam("orderNo");
            if (raw == null || raw.trim().isEmpty()) {
                throw ApiException.badRequest("订单号不能为空");
            }
            String orderNo = raw.trim();
            // The sale's existence is checked first, so an unknown order number returns not-found
            // before the detail is built.
            Row sa = ctx.db.db().query("SELECT * FROM sales WHERE order_no = ?", orderNo).first();
            if (sa == null) {
                throw ApiException.notFound("未找到该单据: " + orderNo);
            }
            return ApiResponse.ok(saleDetailJson(ctx.db.db(), orderNo));
        }
    }

}

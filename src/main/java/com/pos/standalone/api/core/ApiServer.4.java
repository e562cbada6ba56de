package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.PermissionPoints;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.api.db.SqlDatabase;
import com.pos.standalone.common.DateText;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer extends NanoHTTPD {

    /** 请求体是否带有指定字段且不为 null。 */
    private static boolean hasBodyKey(ApiRequest req, String key) {
        // A key that is present but holds JSON null is treated as absent.
        return req.body.has(key) && !req.body.get(key).isJsonNull();
    }

    // ===================== 工具 =====================

    /** 配置项是否开启「允许负库存」（默认关）。 */
    private static boolean negativeStockAllowed(ApiContext ctx) {
        // Only an exact 1.0 turns the option on. With the 0.0 fallback, any other value, such as
        // 2, leaves it off.
        return configDouble(ctx, "allow_negative_stock", 0.0) == 1.0;
    }

    /** 销售小票结构（附带当前小票配置）。 */
    private static JsonObject saleReceiptJson(SqlDatabase db, String orderNo) {
        // The order must exist, because first() gives no row for an unknown order number.
        Row sa = db.query("SELECT * FROM sales WHERE order_no = ?", orderNo).first();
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
        applyReceiptConfig(db, o);
        JsonArray items = new JsonArray();
        for (Row it : db.query("SELECT * FROM sale_items WHERE order_no = ? ORDER BY id", orderNo)) {
            JsonObject i = new JsonObject();
            i.addProperty("barcode", it.getString("barcode"));
            i.addProperty("name", it.getString("name"));
            i.addProperty("price", it.getDouble("price"));
            i.addProperty("origPrice", it.getDouble("orig_price"));
            i.addProperty("qty", it.getDouble("qty"));
            i.addProperty("isWeight", it.getBoolean("is_weight"));
            i.addProperty("subtotal", it.getDouble("subtotal"));
            items.add(i);
        }
        o.add("items", items);
        return o;
    }

    /** 某 (订单,条码) 已退合计数量，无则 0。 */
    private static double refundedQtyOf(SqlDatabase db, String orderNo, String barcode) {
        // COALESCE makes the sum 0 when no rows match. Parsing through toString accepts both
        // integer and decimal results from the driver.
        Object v = db.scalar("SELECT COALESCE(SUM(qty), 0) FROM refund_items WHERE order_no = ? AND barcode = ?",
                orderNo, barcode);
        return v == null ? 0 : Double.parseDouble(v.toString());
    }

    /** 某订单已退合计金额，无则 0。 */
    private static double refundedAmountOf(SqlDatabase db, String orderNo) {
        Object v = db.scalar("SELECT COALESCE(SUM(amount), 0) FROM refunds WHERE order_no = ?", orderNo);
        return v == null ? 0 : Double.parseDouble(v.toString());
    }

    /** 行金额按上限 cap 等比例收敛（合计不超过 cap；cap 或合计不为正时全为 0）。 */
    private static double[] shrinkRefundLines(double[] lineAmounts, double cap) {
        double[] out = new double[lineAmounts.length];
        double sum = 0;
        for (double a : lineAmounts) sum += a;
        // Returns a fresh all-zero array, so nothing is refunded when the cap or the line total is
        // zero or negative.
        if (cap <= 0 || sum <= 0) return out;
        // When the lines already fit within the cap, the input array itself is returned rather
        // than a copy. The 1e-9 tolerance stops float noise from forcing a rescale.
        if (sum <= cap + 1e-9) return lineAmounts;
        double allocated = 0;
        for (int i = 0; i < lineAmounts.length; i++) {
            // Example: lines [1, 1, 1] with cap 2 give 0.67 and 0.67, and the last line gets 2 −
            // 1.34 = 0.66, so the total is exactly 2.00.
            if (i == lineAmounts.length - 1) {
                out[i] = round2(cap - allocated); // 末行吸收分摊误差，合计恰为上限
            } else {
                out[i] = round2(lineAmounts[i] * cap / sum);
                allocated += out[i];
            }
        }
        return out;
    }

    /** 原订单详情：销售小票 + 各明细「已退 / 可退」数量及已退金额。 */
    private static JsonObject saleDetailJson(SqlDatabase db, String orderNo) {
        JsonObject o = saleReceiptJson(db, orderNo);
        JsonArray items = o.getAsJsonArray("items");
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            // Refunds are matched by barcode alone. If a barcode appears on two lines of the
            // order, both lines show the combined refunded quantity.
            String barcode = i.get("barcode").getAsString();
            // Rounding to 4 places removes float residue from summed quantities. refundableQty is
            // clamped at 0, so an over-refunded line shows 0 rather than a negative number.
            double refunded = round4(refundedQtyOf(db, orderNo, barcode));
            double qty = i.get("qty").getAsDouble();
            i.addProperty("refundedQty", refunded);
            i.addProperty("refundableQty", Math.max(0, round4(qty - refunded)));
        }
        o.addProperty("refundedAmount", round2(refundedAmountOf(db, orderNo)));
        return o;
    }

    private static JsonObject memberJson(ApiContext ctx, Row m) {
        JsonObject o = new JsonObject();
        o.addProperty("phone", m.getString("phone"));
        o.addProperty("name", m.getString("name"));
        o.addProperty("points", m.getDouble("points"));
        o.addProperty("balance", m.getDouble("balance"));
        o.addProperty("regSource", m.getString("reg_source"));
        o.addProperty("regOperator", m.getString("reg_operator"));
        o.addProperty("createTime", m.getString("create_time"));
        // 等级：无等级或未找到时折扣为 100，不启用会员价。
        String category = m.getString("category");
        o.addProperty("category", category);
        double catDiscount = 100;
        boolean catUseMemberPrice = false;
        if (category != null && !category.trim().isEmpty()) {
            Row c = ctx.db.db().query("SELECT * FROM member_categories WHERE name = ?", category).first();
            if (c != null) {
                catDiscount = c.getDouble("discount");
                catUseMemberPrice = c.getBoolean("use_member_price");
            }
        }
        o.addProperty("categoryDiscount", catDiscount);
        o.addProperty("categoryUseMemberPrice", catUseMemberPrice);
        return o;
    }

    /**
     * Surrounding blanks are trimmed. Text that is not a number gives null instead of throwing.
     */
    private static Double parseDoubleOrNull(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** points_rate 规则赠积分：实收每满 param1 元 → param2 积分（向下取整）。 */
    private static double pointsByRule(ApiContext ctx, double payable) {
        Row r = ctx.db.db().query(
                "SELECT param1, param2 FROM rules WHERE rule_type = 'points_rate' AND enabled = 1 ORDER BY id LIMIT 1").first();
        if (r == null) return 0;
        Double x = parseDoubleOrNull(r.getString("param1"));
        Double y = parseDoubleOrNull(r.getString("param2"));
        // Example: param1 = 10 and param2 = 1 with a payable of 95 gives floor(9.5) × 1 = 9
        // points. The rule yields 0 if param1 is not positive or param2 is negative.
        if (x != null && x > 0 && y != null && y >= 0) return Math.floor(payable / x) * y;
        return 0;
    }

    /** recharge_bonus 规则：param1 充值金额精确命中 → 赠送 param2（同额多条取首条）。 */
    private static double matchRechargeBonus(ApiContext ctx, double amount) {
        for (Row r : ctx.db.db().query(
                "SELECT param1, param2 FROM rules WHERE rule_type = 'recharge_bonus' AND enabled = 1 ORDER BY id")) {
            Double x = parseDoubleOrNull(r.getString("param1"));
            Double y = parseDoubleOrNull(r.getString("param2"));
            // A match with a non-positive bonus does not end the search, so a later rule for the
            // same amount can still apply.
            if (x != null && y != null && Math.abs(x - amount) < 1e-9 && y > 0) return y;
        }
        return 0;
    }

    /** open_gift 规则：开卡赠送（param1=money 加余额 / points 加积分并记积分流水）。 */
    private static void applyOpenGift(ApiContext ctx, String phone, String operator, String now) {
        Row rule = ctx.db.db().query(
                "SELECT param1, param2 FROM rules WHERE rule_type = 'open_gift' AND enabled = 1 ORDER BY id LIMIT 1").first();
        if (rule == null) return;
        String type = rule.getString("param1");
        Double value = parseDoubleOrNull(rule.getString("param2"));
        // An unparsable or non-positive value does nothing. A param1 other than money or points
        // also does nothing.
        if (value == null || value <= 0) return;
        if ("money".equals(type)) {
            // 开卡赠送余额不记充值流水
            ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", value, phone);
        } else if ("points".equals(type)) {
            ctx.db.db().exec("UPDATE members SET points = points + ? WHERE phone = ?", value, phone);
            ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                    phone, value, "开卡赠送", null, operator, now);
        }
    }

    /** 至少勾选一个权限点，且都是合法编码。 */
    private static void validatePerms(List<String> perms) {
        if (perms == null || perms.isEmpty()) {
            throw ApiException.badRequest("至少勾选一个权限点");
        }
        for (String p : perms) {
            if (!PermissionPoints.ALL.contains(p)) {
                throw ApiException.badRequest("非法权限点: " + p);
            }
        }
    }

    private static boolean isBuiltInRole(ApiContext ctx, String name) {
        Row r = ctx.db.db().query("SELECT built_in FROM roles WHERE name = ?", name).first();
        // An unknown role name counts as not built in.
        return r != null && r.getBoolean("built_in");
    }

    private static List<String> jsonStringArray(JsonObject body, String key) {
        List<String> out = new ArrayList<>();
        if (body.has(key) && body.get(key).isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray(key)) {
                // A missing key or a non-array value yields an empty list, which validatePerms
                // rejects. Array elements that are not primitives throw from getAsString.
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /**
     * 入库（事务内）：增加库存（stock_qty 可为小数），
     * 同步更新加权平均成本 cost_price，并记录出入库流水。
     */
    private static void stockIn(ApiContext ctx, String barcode, double qty, double inPrice,
                                String bizType, String bizNo, String operator) {
        // Validation runs before the transaction opens, so a rejected quantity or price writes
        // nothing.
        if (qty <= 0) throw ApiException.badRequest("入库数量必须大于0");
        if (inPrice < 0) throw ApiException.badRequest("入库价不能为负数");
        // The goods row is read and written inside one transaction, so stock_qty and the flow's
        // balance_qty record the same figure.
        ctx.db.db().inTransaction(() -> {
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
            if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
            double stock = g.getDouble("stock_qty");
            double cost = g.getDouble("cost_price");
            double newStock = stock + qty;
            // 原库存不为正时直接取入库价；否则加权平均
            double newCost = stock <= 0 ? inPrice : round4((stock * cost + qty * inPrice) / newStock);
            ctx.db.db().exec("UPDATE goods SET stock_qty = ?, cost_price = ? WHERE barcode = ?", newStock, newCost, barcode);
            ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                    barcode, bizType, bizNo, qty, inPrice, newCost, round2(qty * inPrice), newStock, operator, Seeder.now());
        });
    }

    /**
     * 回库（不开事务，由调用方控制）：与 stockIn 同算式（加权平均成本），记出入库流水。
     */
    private static void restockNoTx(ApiContext ctx, String barcode, double qty, double inPrice,
                                    String bizType, String bizNo, String operator, String now) {
        // Unlike stockIn, qty and inPrice are not checked here. The caller supplies "now" so that
        // every flow it writes shares one timestamp.
        Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
        if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
        double stock = g.getDouble("stock_qty");
        double cost = g.getDouble("cost_price");
        double newStock = stock + qty;
        double newCost = stock <= 0 ? inPrice : round4((stock * cost + qty * inPrice) / newStock);
        ctx.db.db().exec("UPDATE goods SET stock_qty = ?, cost_price = ? WHERE barcode = ?", newStock, newCost, barcode);
        ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                barcode, bizType, bizNo, qty, inPrice, newCost, round2(qty * inPrice), newStock, operator, now);
    }

    /**
     * 解析报表日期范围。
     * {@code from/to} 为空时不限该端；
     * 非法日期抛 badRequest。返回 [start, end] ISO 时间文本。
     */
    private static String[] reportRange(ApiRequest req) {
        String from = req.queryParam("from");
        String to = req.queryParam("to");
        String f = "0000-01-01";
        if (from != null && !from.trim().isEmpty()) {
            f = DateText.normalize(from);
            if (f == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
        }
        String t = "9999-12-31";
        if (to != null && !to.trim().isEmpty()) {
            t = DateText.normalize(to);
            if (t == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
        }
        // Times are compared as ISO text, so the end bound uses nine fractional digits to include
        // every timestamp on the last day. 0000-01-01 and 9999-12-31 act as open ends.
        return new String[]{f + "T00:00:00", t + "T23:59:59.999999999"};
    }

    /** 搜索关键字 kw（去首尾空白，空则 null）。 */
    private static String kwOf(ApiRequest req) {
        String kw = req.queryParam("kw");
        // A kw made only of whitespace is treated as no keyword.
        return kw == null || kw.trim().isEmpty() ? null : kw.trim();
    }

    /** 搜索关键字 mkw（去首尾空白，空则 null）。 */
    private static String mkwOf(ApiRequest req) {
        String mkw = req.queryParam("mkw");
        return mkw == null || mkw.trim().isEmpty() ? null : mkw.trim();
    }

    /**
     * 流水分段：
     * 返回 [期初数量, 期初金额, 区间入库数量, 区间入库金额, 区间出库数量, 区间出库金额]。
     * <ul>
     *   <li>期初 = 期初建档 + 无时间或区间开始之前的流水；</li>
     *   <li>区间 = [开始, 结束] 内的流水；</li>
     *   <li>出库为负量/负金额取绝对值。</li>
     * </ul>
     */
    private static double[] partitionFlows(Iterable<Row> flows, String fromTime, String toTime) {
        double beginQty = 0, beginAmount = 0, inQty = 0, inAmount = 0, outQty = 0, outAmount = 0;
        for (Row f : flows) {
            String ct = f.getString("create_time");
            double qty = f.getDouble("qty");
            double amount = f.getDouble("amount");
            // An opening-balance entry always counts as opening stock, even when it is dated
            // inside the range. A null time also counts as opening. Flows after toTime are ignored
            // entirely.
            if ("期初建档".equals(f.getString("biz_type")) || ct == null || ct.compareTo(fromTime) < 0) {
                // 期初 = 区间开始前的全部流水（含期初建档）
                beginQty += qty;
                beginAmount += amount;
            } else if (ct.compareTo(toTime) <= 0) {
                // A zero quantity is counted as stock in.
                if (qty >= 0) {
                    inQty += qty;
                    inAmount += amount;
                } else {
                    outQty += -qty;
                    outAmount += -amount;
                }
            }
        }
        return new double[]{beginQty, beginAmount, inQty, inAmount, outQty, outAmount};
    }

    // ===================== 交班/日结报表 =====================

    /** 交班报表：指定操作员 × 指定日。 */
    private static JsonObject shiftReportJson(ApiContext ctx, String date, String op) {
        String d = DateText.normalize(date);
        if (d == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");

        // An aggregate without GROUP BY always returns one row, so first() has a row even on a day
        // with no sales.
        Row sa = ctx.db.db().query(
                "SELECT COUNT(*) c, IFNULL(SUM(total),0) t, IFNULL(SUM(payable),0) p " +
                "FROM sales WHERE operator = ? AND create_time >= ? AND create_time <= ?",
                op, d + "T00:00:00", d + "T23:59:59.999999999").first();

        // 销售支付方式聚合（有 pay_breakdown 按其拆分，否则按 pay_method）
        LinkedHashMap<String, Double> payMap = new LinkedHashMap<>();
        for (Row r : ctx.db.db().query(
                "SELECT pay_method, pay_breakdown, payable FROM sales " +
                "WHERE operator = ? AND create_time >= ? AND create_time <= ? ORDER BY create_time",
                op, d + "T00:00:00", d + "T23:59:59.999999999")) {
            addPayToMap(payMap, r.getString("pay_method"), r.getString("pay_breakdown"), r.getDouble("payable"));
        }

        // 退款汇总（总计及按支付方式分组）
        Row rf = ctx.db.db().query(
                "SELECT COUNT(*) c, IFNULL(SUM(amount),0) a FROM refunds " +
                "WHERE operator = ? AND create_time >= ? AND create_time <= ?",
                op, d + "T00:00:00", d + "T23:59:59.999999999").first();
        JsonArray refundRows = new JsonArray();
        for (Row r : ctx.db.db().query(
                "SELECT CASE WHEN pay_method IS NULL OR pay_method = '' THEN '未标记' ELSE pay_method END m, " +
                "COUNT(*) c, IFNULL(SUM(amount),0) a FROM refunds WHERE operator = ? AND create_time >= ? AND create_time <= ? " +
                "GROUP BY m ORDER BY a DESC", op, d + "T00:00:00", d + "T23:59:59.999999999")) {
            JsonObject g = new JsonObject();
            g.addProperty("method", r.getString("m"));
            g.addProperty("count", r.getLong("c"));
            g.addProperty("amount", round2(r.getDouble("a")));
            refundRows.add(g);
        }

        // 充值流水汇总（充值 / 充值退款 / 销售退款退回余额，按类型分列）
        Row rc = ctx.db.db().query(
                "SELECT IFNULL(SUM(CASE WHEN type = 'recharge' THEN amount ELSE 0 END),0) ca, " +
                "IFNULL(SUM(CASE WHEN type = 'recharge' THEN 1 ELSE 0 END),0) cc, " +
                "IFNULL(SUM(CASE WHEN type = 'refund' THEN amount ELSE 0 END),0) ra, " +
                "IFNULL(SUM(CASE WHEN type = 'refund' THEN 1 ELSE 0 END),0) rcc, " +
                "IFNULL(SUM(CASE WHEN type = 'sale_refund' THEN amount ELSE 0 END),0) sra " +
                "FROM recharges WHERE operator = ? AND create_time >= ? AND create_time <= ?",
                op, d + "T00:00:00", d + "T23:59:59.999999999").first();

        JsonObject o = new JsonObject();
        o.addProperty("operator", op);
        o.addProperty("date", d);
        o.addProperty("saleCount", sa.getLong("c"));
        o.addProperty("saleTotal", sa.getDouble("t"));
        o.addProperty("salePayable", sa.getDouble("p"));
        JsonArray payRows = new JsonArray();
        for (Map.Entry<String, Double> e : payMap.entrySet()) {
            JsonObject g = new JsonObject();
            g.addProperty("method", e.getKey());
            g.addProperty("amount", round2(e.getValue()));
            payRows.add(g);
        }
        o.add("payRows", payRows);
        o.addProperty("refundCount", rf.getLong("c"));
        o.addProperty("refundAmount", rf.getDouble("a"));
        o.add("refundRows", refundRows);
        o.addProperty("rechargeCount", rc.getLong("cc"));
        o.addProperty("rechargeAmount", rc.getDouble("ca"));
        o.addProperty("rechargeRefundCount", rc.getLong("rcc"));
        o.addProperty("rechargeRefundAmount", rc.getDouble("ra"));
        o.addProperty("saleRefundBalance", rc.getDouble("sra"));
        return o;
    }

    /** 累加一笔销售到支付方式聚合：有 pay_breakdown 按其拆分，缺失或解析失败时按 pay_method（降级）。 */
    private static void addPayToMap(LinkedHashMap<String, Double> map, String payMethod, String breakdown, double payable) {
        if (breakdown != null && !breakdown.trim().isEmpty()) {
            try {
                JsonArray ba = JsonParser.parseString(breakdown).getAsJsonArray();
                for (JsonElement e : ba) {
                    JsonObject p = e.getAsJsonObject();
                    map.merge(p.get("method").getAsString(), p.get("amount").getAsDouble(), Double::sum);
                }
                // Returning here stops the same sale from also being counted under pay_method.
                return;
            } catch (Exception ignore) { /* 解析失败时按 pay_method 处理 */ }
        }
        if (payMethod == null || payMethod.trim().isEmpty()) return;
        String pm = payMethod.trim();
        // A mixed payment is recognised only by " + " with spaces on both sides. Any other name
        // takes the whole payable amount.
        if (!pm.contains(" + ")) { // 纯方式名：整单实收归入该方式
            map.merge(pm, payable, Double::sum);
            return;
        }
        // Example: "cash 30 + card 20.5" adds 30 to cash and 20.5 to card, and payable is not
        // used. Splitting at the last space keeps method names that contain spaces. Parts with no
        // space or no parsable amount are dropped.
        for (String part : pm.split(" \\+ ")) { // 「方式 金额 + 方式 金额」格式
            int sp = part.lastIndexOf(' ');
            if (sp > 0) {
                Double a = parseDoubleOrNull(part.substring(sp + 1));
                String name = part.substring(0, sp).trim();
                if (a != null && !name.isEmpty()) map.merge(name, a, Double::sum);
            }
        }
    }

}

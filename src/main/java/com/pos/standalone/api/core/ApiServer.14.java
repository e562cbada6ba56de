package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.List;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    /** 报表充值统计/明细（按 phone 或会员名模糊，可选）。充值、退款各一条 SQL 汇总 + 一条 SQL 明细。 */
    private static class ReportRechargeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // The permission is checked before any query runs.
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            // Both bounds are inclusive: create_time >= r[0] and <= r[1].
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t; Row rt;
            if (mkw == null) {
                // SUM over no rows gives NULL, so IFNULL turns an empty range into 0. An aggregate
                // without GROUP BY always returns one row, so first() has a row to read.
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(amount),0) a, IFNULL(SUM(bonus),0) b FROM recharges WHERE type = 'recharge' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
                rt = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(amount),0) a FROM recharges WHERE type = 'refund' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                // The same pattern is bound twice, once for the phone and once for the name, in
                // the order of the placeholders.
                String like = "%" + mkw + "%";
                // Joining members on phone assumes at most one member row per phone. A second row
                // with the same phone would count each recharge twice in COUNT and SUM. IFNULL on
                // the name keeps recharges with no member row matchable by phone alone.
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(rc.amount),0) a, IFNULL(SUM(rc.bonus),0) b FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.type = 'recharge' AND rc.create_time >= ? AND rc.create_time <= ? AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
                rt = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(rc.amount),0) a FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.type = 'refund' AND rc.create_time >= ? AND rc.create_time <= ? AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", t.getLong("c"));
            o.addProperty("amount", t.getDouble("a"));
            o.addProperty("bonus", t.getDouble("b"));
            o.addProperty("refundCount", rt.getLong("c"));
            o.addProperty("refundAmount", rt.getDouble("a"));
            // The detail is not filtered by type, so it lists recharges and refunds together,
            // unlike the two summary queries.
            StringBuilder sb = new StringBuilder("SELECT rc.*, m.name nm FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.create_time >= ? AND rc.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            // ps must match the placeholders in order: the two range bounds first, then the two
            // keyword patterns.
            if (mkw != null) { sb.append(" AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            // The detail is capped at 500 rows but the totals cover every matching row, so totals
            // can exceed the sum of the listed rows.
            sb.append(" ORDER BY rc.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("phone", row.getString("phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("type", row.getString("type"));
                g.addProperty("amount", row.getDouble("amount"));
                g.addProperty("bonus", row.getDouble("bonus"));
                g.addProperty("payMethod", row.getString("pay_method"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表价格修改流水（按商品条码/名称模糊，可选）。 */
    private static class ReportPriceChangeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String kw = ApiServer.kwOf(req);
            StringBuilder sb = new StringBuilder("SELECT p.*, g.name nm FROM price_change_flow p LEFT JOIN goods g ON g.barcode = p.barcode WHERE p.create_time >= ? AND p.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (kw != null) { sb.append(" AND (p.barcode LIKE ? OR IFNULL(g.name,'') LIKE ?)"); ps.add("%" + kw + "%"); ps.add("%" + kw + "%"); }
            // This report has no row cap, so a wide range returns every change in it.
            sb.append(" ORDER BY p.id DESC");
            JsonArray arr = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject o = new JsonObject();
                o.addProperty("orderNo", row.getString("order_no"));
                o.addProperty("barcode", row.getString("barcode"));
                o.addProperty("name", row.getString("nm"));
                o.addProperty("origPrice", row.getDouble("orig_price"));
                o.addProperty("newPrice", row.getDouble("new_price"));
                // diff is new price minus old, so a cut is negative. For example, 12.5 to 9.9
                // gives -2.6. round2 removes double noise such as -2.5999999.
                o.addProperty("diff", ApiServer.round2(row.getDouble("new_price") - row.getDouble("orig_price")));
                o.addProperty("operator", row.getString("operator"));
                o.addProperty("createTime", row.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 报表积分流水（按 phone 或会员名模糊，可选）。一条 SQL 汇总 + 一条 SQL 明细，明细用相关子查询由当前积分倒推每笔后的余额。 */
    private static class ReportPointsHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                // Changes are split by sign, and spending is reported as a positive number. For
                // entries of +10, -4 and +6, income is 16 and expense is 4.
                t = ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN chg > 0 THEN chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN chg < 0 THEN -chg ELSE 0 END),0) exp FROM points_flow WHERE create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN pf.chg > 0 THEN pf.chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN pf.chg < 0 THEN -pf.chg ELSE 0 END),0) exp FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone WHERE pf.create_time >= ? AND pf.create_time <= ? AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("income", t.getDouble("inc")); o.addProperty("expense", t.getDouble("exp"));
            // The balance after each entry is worked back from the member's current points. It
            // takes members.points and subtracts the sum of that phone's entries with a higher id.
            // For example, 120 current points minus 30 in later entries gives 90. The subquery is
            // not limited to the report range, so changes made after the range end are still
            // subtracted. The figure is right only if id order follows time order and every change
            // to members.points is also written to points_flow.
            StringBuilder sb = new StringBuilder("SELECT pf.*, m.name nm, m.points mp, g.name gname, (SELECT IFNULL(SUM(p2.chg),0) FROM points_flow p2 WHERE p2.phone = pf.phone AND p2.id > pf.id) later FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone LEFT JOIN goods g ON g.barcode = pf.goods_barcode WHERE pf.create_time >= ? AND pf.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            sb.append(" ORDER BY pf.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("phone", row.getString("phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("chg", row.getDouble("chg"));
                // mp is null when no members row matches the phone through the LEFT JOIN. The
                // balance is then sent as JSON null rather than a number worked from a missing
                // base.
                if (row.isNull("mp")) g.add("balance", JsonNull.INSTANCE);
                else g.addProperty("balance", round4(row.getDouble("mp") - row.getDouble("later")));
                g.addProperty("reason", row.getString("reason"));
                g.addProperty("goodsBarcode", row.getString("goods_barcode"));
                g.addProperty("goodsName", row.getString("gname"));
                g.addProperty("bizNo", row.getString("biz_no"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表积分兑换：points=reason='积分兑换' 的 -chg 汇总。一条 SQL 汇总 + 一条会员名连接明细。 */
    private static class ReportPointsExchangeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                // Only rows whose reason equals this exact literal count as an exchange. Entries
                // written with any other reason text are left out. mc counts distinct phones, so
                // one member with three exchanges counts once.
                t = ctx.db.db().query("SELECT COUNT(*) c, COUNT(DISTINCT phone) mc, IFNULL(SUM(CASE WHEN chg < 0 THEN -chg ELSE 0 END),0) p FROM points_flow WHERE reason = '积分兑换' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT COUNT(*) c, COUNT(DISTINCT pf.phone) mc, IFNULL(SUM(CASE WHEN pf.chg < 0 THEN -pf.chg ELSE 0 END),0) p FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone WHERE pf.reason = '积分兑换' AND pf.create_time >= ? AND pf.create_time <= ? AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", t.getLong("c")); o.addProperty("memberCount", t.getLong("mc"));
            o.addProperty("points", t.getDouble("p"));
            StringBuilder sb = new StringBuilder("SELECT pf.*, m.name nm, g.name gname FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone LEFT JOIN goods g ON g.barcode = pf.goods_barcode WHERE pf.reason = '积分兑换' AND pf.create_time >= ? AND pf.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            sb.append(" ORDER BY pf.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("phone", row.getString("phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("barcode", row.getString("goods_barcode"));
                g.addProperty("goodsName", row.getString("gname"));
                // chg is negative for an exchange, so it is negated to show points spent as a
                // positive value. For example, -200 is shown as 200.
                g.addProperty("points", -row.getDouble("chg"));
                g.addProperty("bizNo", row.getString("biz_no"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表会员消费：按 member_phone 分组聚合 sales。一条 SQL 汇总 + 一条 SQL 分组明细。 */
    private static class ReportMemberConsumeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                // Sales with a NULL or empty member_phone are not member sales and are excluded
                // from both the totals and the detail.
                t = ctx.db.db().query("SELECT COUNT(DISTINCT member_phone) mc, COUNT(*) c, IFNULL(SUM(payable),0) a, IFNULL(SUM(points_paid),0) pp, IFNULL(SUM(points_earned),0) pe FROM sales WHERE member_phone IS NOT NULL AND member_phone <> '' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT COUNT(DISTINCT s.member_phone) mc, COUNT(*) c, IFNULL(SUM(s.payable),0) a, IFNULL(SUM(s.points_paid),0) pp, IFNULL(SUM(s.points_earned),0) pe FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ? AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("memberCount", t.getLong("mc")); o.addProperty("orders", t.getLong("c"));
            o.addProperty("amount", t.getDouble("a")); o.addProperty("pointsPaid", t.getDouble("pp")); o.addProperty("pointsEarned", t.getDouble("pe"));
            StringBuilder sb = new StringBuilder("SELECT s.member_phone ph, m.name nm, COUNT(*) c, IFNULL(SUM(s.payable),0) amt, IFNULL(SUM(s.points_paid),0) pp, IFNULL(SUM(s.points_earned),0) pe FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            // Rows are grouped per phone and ranked by spend, so the cap keeps the 500
            // highest-spending members. Totals still include all members.
            sb.append(" GROUP BY s.member_phone ORDER BY amt DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("phone", row.getString("ph"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("orders", row.getLong("c"));
                g.addProperty("amount", row.getDouble("amt"));
                g.addProperty("pointsPaid", row.getDouble("pp"));
                g.addProperty("pointsEarned", row.getDouble("pe"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表会员消费明细：sales 平铺（有 member_phone）。一条 SQL 汇总 + 一条 SQL 明细。 */
    private static class ReportMemberConsumeDetailHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(payable),0) a FROM sales WHERE member_phone IS NOT NULL AND member_phone <> '' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(s.payable),0) a FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ? AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", t.getLong("c")); o.addProperty("amount", t.getDouble("a"));
            StringBuilder sb = new StringBuilder("SELECT s.*, m.name nm FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            // The detail is ordered by create_time rather than id, unlike the other detail
            // reports.
            sb.append(" ORDER BY s.create_time DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("orderNo", row.getString("order_no"));
                g.addProperty("phone", row.getString("member_phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("payable", row.getDouble("payable"));
                g.addProperty("payMethod", row.getString("pay_method"));
                g.addProperty("pointsEarned", row.getDouble("points_earned"));
                g.addProperty("pointsPaid", row.getDouble("points_paid"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表库存：返回 inventoryArray。 */
    private static class ReportInventoryHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            // Stock is a current snapshot, so this report reads neither the range nor a keyword.
            return ApiResponse.ok(ApiServer.inventoryArray(ctx));
        }
    }

    /** 报表 CSV 导出：按 type 产出 CSV 字符串，不支持的类型报 badRequest。 */
    private static class ReportExportHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // Export needs its own permission, separate from the one for viewing reports.
            ApiServer.requirePerm(req, ctx, "BACK_REPORT_EXPORT");
            // A missing type is null, matches no branch, and ends in badRequest.
            String type = req.queryParam("type");
            String[] r = ApiServer.reportRange(req);
            // Goods-keyed reports filter with kw and member-keyed reports with mkw. Both are read
            // up front so each branch can pick the one it uses.
            String kw = ApiServer.kwOf(req);
            String mkw = ApiServer.mkwOf(req);
            String csv;
            // The type strings here are the public export names. Renaming one breaks any caller
            // that sends the old name.
            if ("sales".equals(type)) csv = ApiServer.salesCsv(ctx, r, kw);
            else if ("price-change".equals(type)) csv = ApiServer.priceChangeCsv(ctx, r, kw);
            else if ("recharge".equals(type)) csv = ApiServer.rechargeCsv(ctx, r, mkw);
            else if ("points".equals(type)) csv = ApiServer.pointsCsv(ctx, r, mkw);
            else if ("cost-detail".equals(type)) csv = ApiServer.costDetailCsv(ctx, r, kw);
            else if ("stock-detail".equals(type)) csv = ApiServer.stockDetailCsv(ctx, r, kw);
            else if ("stock-flow".equals(type)) csv = ApiServer.stockFlowCsv(ctx, r, kw);
            else if ("inventory".equals(type)) csv = ApiServer.inventoryCsv(ctx);
            else if ("member-consume".equals(type)) csv = ApiServer.memberConsumeCsv(ctx, r, mkw);
            else if ("member-consume-detail".equals(type)) csv = ApiServer.memberConsumeDetailCsv(ctx, r, mkw);
            else if ("points-exchange".equals(type)) csv = ApiServer.pointsExchangeCsv(ctx, r, mkw);
            else if ("sales-detail".equals(type)) csv = ApiServer.salesDetailCsv(ctx, r, kw);
            else throw ApiException.badRequest("不支持的报表类型: " + type);
            JsonObject o = new JsonObject();
            o.addProperty("csv", csv);
            return ApiResponse.ok(o);
        }
    }

}

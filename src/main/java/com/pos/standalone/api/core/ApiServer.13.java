package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.List;

public class ApiServer extends NanoHTTPD {
    private final ApiContext ctx;

    private static class RoleListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            JsonArray arr = new JsonArray();
            // Built-in roles are listed first, then by name. Permissions are fetched with one
            // query per role.
            for (Row r : ctx.db.db().query("SELECT name, built_in FROM roles ORDER BY built_in DESC, name")) {
                JsonObject o = new JsonObject();
                o.addProperty("name", r.getString("name"));
                o.addProperty("builtIn", r.getBoolean("built_in"));
                JsonArray perms = new JsonArray();
                for (Row row : ctx.db.db().query("SELECT perm FROM role_permissions WHERE role = ? ORDER BY perm", r.getString("name")))
                    perms.add(row.getString("perm"));
                o.add("perms", perms);
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class RoleDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            String name = req.pathParam("name");
            // The checks run in this order: existence, then built-in, then accounts still
            // assigned. Deletion is reached only when all three pass.
            if (ctx.db.db().query("SELECT name FROM roles WHERE name = ?", name).isEmpty())
                throw ApiException.notFound("角色不存在");
            if (isBuiltInRole(ctx, name)) throw ApiException.badRequest("内置角色不可删除");
            if (!ctx.db.db().query("SELECT username FROM users WHERE role = ?", name).isEmpty())
                throw ApiException.conflict("角色下仍有账号，请先转移或删除账号");
            // Permissions and the role are removed together, so a failure cannot leave permission
            // rows for a role that is gone. The audit entry is written only after the transaction
            // returns.
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("DELETE FROM role_permissions WHERE role = ?", name);
                ctx.db.db().exec("DELETE FROM roles WHERE name = ?", name);
            });
            audit(ctx, operatorOf(req, ctx), "role.delete", name, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class ReportStockFlowHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            // Both ends of the report range are inclusive.
            String[] r = reportRange(req);
            String kw = req.queryParam("kw");
            StringBuilder where = new StringBuilder(
                    " FROM stock_flow f LEFT JOIN goods g ON g.barcode = f.barcode WHERE f.create_time >= ? AND f.create_time <= ?");
            List<Object> args = new ArrayList<>();
            args.add(r[0]);
            args.add(r[1]);
            if (kw != null && !kw.trim().isEmpty()) {
                where.append(" AND (f.barcode LIKE ? OR g.name LIKE ?)");
                // The pattern is added twice because barcode and goods name each have their own
                // placeholder.
                args.add("%" + kw.trim() + "%");
                args.add("%" + kw.trim() + "%");
            }
            // The totals use the same WHERE text and argument list as the row query below. Any
            // condition added to where must push its arguments onto args in placeholder order.
            Row t = ctx.db.db().query(
                    "SELECT COUNT(*) c, IFNULL(SUM(CASE WHEN f.qty > 0 THEN f.qty ELSE 0 END),0) iq, " +
                            "IFNULL(SUM(CASE WHEN f.qty > 0 THEN f.amount ELSE 0 END),0) ia, " +
                            "IFNULL(SUM(CASE WHEN f.qty < 0 THEN -f.qty ELSE 0 END),0) oq, " +
                            "IFNULL(SUM(CASE WHEN f.qty < 0 THEN -f.amount ELSE 0 END),0) oa" + where,
                    args.toArray()).first();
            JsonObject o = new JsonObject();
            o.addProperty("count", t.getLong("c"));
            o.addProperty("inQty", round4(t.getDouble("iq")));
            o.addProperty("inAmount", round2(t.getDouble("ia")));
            o.addProperty("outQty", round4(t.getDouble("oq")));
            o.addProperty("outAmount", round2(t.getDouble("oa")));
            JsonArray rows = new JsonArray();
            // Rows are capped at the 500 highest ids, while the totals above cover every matching
            // flow.
            for (Row f : ctx.db.db().query("SELECT f.*, g.name gname" + where +
                    " ORDER BY f.id DESC LIMIT 500", args.toArray())) {
                double qty = f.getDouble("qty");
                double inPrice = f.getDouble("in_price");
                JsonObject g = new JsonObject();
                g.addProperty("createTime", f.getString("create_time"));
                g.addProperty("barcode", f.getString("barcode"));
                g.addProperty("name", f.getString("gname"));
                g.addProperty("bizType", f.getString("biz_type"));
                g.addProperty("qty", qty);
                // The inbound price is shown when it is above zero; otherwise the row falls back
                // to cost_price.
                g.addProperty("price", inPrice > 0 ? inPrice : f.getDouble("cost_price"));
                g.addProperty("amount", f.getDouble("amount"));
                g.addProperty("balanceQty", f.getDouble("balance_qty"));
                g.addProperty("bizNo", f.getString("biz_no"));
                g.addProperty("operator", f.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    private static class ReportStockDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] r = reportRange(req);
            return ApiResponse.ok(stockDetailArray(ctx, r, req.queryParam("category"), req.queryParam("kw")));
        }
    }

    private static class ReportSalesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] r = reportRange(req);
            String kw = kwOf(req);
            long orders;
            double total, discount, payable, cost;
            if (kw == null) {
                // The subquery's placeholders come first in the SQL text, so the first r[0], r[1]
                // pair binds to the subquery and the second to the outer sales filter. The order
                // count comes from sales, so orders with no items are still counted.
                Row s = ctx.db.db().query("SELECT COUNT(*) c, " +
                        "(SELECT IFNULL(SUM(si.orig_price * si.qty),0) FROM sale_items si " +
                        "JOIN sales s2 ON si.order_no = s2.order_no WHERE s2.create_time >= ? AND s2.create_time <= ?) t " +
                        "FROM sales WHERE create_time >= ? AND create_time <= ?", r[0], r[1], r[0], r[1]).first();
                Row c = ctx.db.db().query("SELECT IFNULL(SUM(si.qty * si.cost_price),0) cost FROM sale_items si " +
                        "JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?", r[0], r[1]).first();
                // With no keyword every line of every order counts, so the whole order discount
                // from sales is added unsplit to the line-level markdowns (orig_price * qty -
                // subtotal).
                Row dc = ctx.db.db().query("SELECT " +
                        "(SELECT IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) FROM sale_items si " +
                        "JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?) rd, " +
                        "(SELECT IFNULL(SUM(discount),0) FROM sales WHERE create_time >= ? AND create_time <= ?) sd",
                        r[0], r[1], r[0], r[1]).first();
                orders = s.getLong("c");
                total = s.getDouble("t");
                // Discount, payable and cost are rounded to 2 places, but total is returned
                // unrounded.
                discount = round2(dc.getDouble("rd") + dc.getDouble("sd"));
                payable = round2(total - discount);
                cost = round2(c.getDouble("cost"));
            } else {
                String like = "%" + kw + "%";
                // The join yields one row per line, so orders must be counted with DISTINCT.
                // Otherwise an order with three matching lines would count three times.
                Row s = ctx.db.db().query("SELECT COUNT(DISTINCT si.order_no) c, " +
                        "IFNULL(SUM(si.orig_price * si.qty),0) t, " +
                        "IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) rd, " +
                        "IFNULL(SUM(CASE WHEN sa.total > 0 THEN sa.discount * si.subtotal / sa.total ELSE 0 END),0) od, " +
                        "IFNULL(SUM(si.qty * si.cost_price),0) cst " +
                        "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                        "WHERE sa.create_time >= ? AND sa.create_time <= ? AND (si.barcode LIKE ? OR si.name LIKE ?)",
                        r[0], r[1], like, like).first();
                orders = s.getLong("c");
                total = s.getDouble("t");
                discount = round2(s.getDouble("rd") + s.getDouble("od"));
                payable = round2(total - discount);
                cost = round2(s.getDouble("cst"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", orders);
            o.addProperty("total", total);
            o.addProperty("discount", discount);
            o.addProperty("payable", payable);
            o.addProperty("cost", cost);
            // Profit is payable minus the cost recorded on each sold line.
            o.addProperty("profit", round2(payable - cost));
            StringBuilder rowSql = new StringBuilder(
                    "SELECT si.barcode bc, MAX(si.name) nm, SUM(si.qty) q, SUM(si.orig_price * si.qty) amt, " +
                    "SUM(si.orig_price * si.qty - si.subtotal) rd, " +
                    "SUM(CASE WHEN sa.total > 0 THEN sa.discount * si.subtotal / sa.total ELSE 0 END) od " +
                    "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                    "WHERE sa.create_time >= ? AND sa.create_time <= ?");
            List<Object> rowArgs = new ArrayList<>();
            rowArgs.add(r[0]);
            rowArgs.add(r[1]);
            if (kw != null) { rowSql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
                rowArgs.add("%" + kw + "%"); rowArgs.add("%" + kw + "%"); }
            // The top 500 barcodes are kept, ranked by gross amount before discounts.
            rowSql.append(" GROUP BY si.barcode ORDER BY amt DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row rw : ctx.db.db().query(rowSql.toString(), rowArgs.toArray())) {
                JsonObject g = new JsonObject();
                double amount = round2(rw.getDouble("amt"));
                double rowDiscount = round2(rw.getDouble("rd") + rw.getDouble("od"));
                g.addProperty("barcode", rw.getString("bc"));
                g.addProperty("name", rw.getString("nm"));
                g.addProperty("qty", round4(rw.getDouble("q")));
                g.addProperty("amount", amount);
                g.addProperty("discount", rowDiscount);
                g.addProperty("paid", round2(amount - rowDiscount));
                rows.add(g);
            }
            // The distinct-barcode count is queried separately, so goodsCount stays correct when
            // rows is capped at 500.
            StringBuilder gcSql = new StringBuilder(
                    "SELECT COUNT(DISTINCT si.barcode) c FROM sale_items si " +
                    "JOIN sales sa ON si.order_no = sa.order_no " +
                    "WHERE sa.create_time >= ? AND sa.create_time <= ?");
            List<Object> gcArgs = new ArrayList<>();
            gcArgs.add(r[0]); gcArgs.add(r[1]);
            if (kw != null) {
                gcSql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
                gcArgs.add("%" + kw + "%"); gcArgs.add("%" + kw + "%");
            }
            o.addProperty("goodsCount", ctx.db.db().query(gcSql.toString(), gcArgs.toArray())
                    .first().getLong("c"));
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    private static class ReportSalesGoodsFlowHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String barcode = req.queryParam("barcode");
            // A barcode is required and is trimmed, then matched exactly rather than with LIKE.
            if (barcode == null || barcode.trim().isEmpty())
                throw ApiException.badRequest("条码不能为空");
            String[] r = reportRange(req);
            JsonArray arr = new JsonArray();
            for (Row rw : ctx.db.db().query(
                    "SELECT si.qty, si.price, si.subtotal, si.orig_price, sa.order_no, sa.create_time, " +
                            "sa.total sa_total, sa.discount sa_disc " +
                            "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                            "WHERE si.barcode = ? AND sa.create_time >= ? AND sa.create_time <= ? " +
                            "ORDER BY sa.create_time DESC, si.id DESC LIMIT 500",
                    barcode.trim(), r[0], r[1])) {
                JsonObject o = new JsonObject();
                double subtotal = rw.getDouble("subtotal");
                double saTotal = rw.getDouble("sa_total");
                // This is the same proportional split of the order discount as in the summary
                // queries, done per line in Java. A zero or negative order total gets no share.
                double share = saTotal > 0 ? rw.getDouble("sa_disc") * subtotal / saTotal : 0;
                double rowDisc = rw.getDouble("orig_price") * rw.getDouble("qty") - subtotal;
                // The amount is the gross line value at original price. Paid is that amount minus
                // the line markdown plus its share of the order discount.
                double amount = round2(rw.getDouble("orig_price") * rw.getDouble("qty"));
                double rowDiscount = round2(rowDisc + share);
                o.addProperty("createTime", rw.getString("create_time"));
                o.addProperty("orderNo", rw.getString("order_no"));
                o.addProperty("qty", rw.getDouble("qty"));
                o.addProperty("price", rw.getDouble("orig_price"));
                o.addProperty("subtotal", amount);
                o.addProperty("discount", rowDiscount);
                o.addProperty("paid", round2(amount - rowDiscount));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class ReportSalesDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] r = reportRange(req);
            String kw = kwOf(req);
            long orders;
            double amount, discount, paid;
            if (kw == null) {
                Row t = ctx.db.db().query("SELECT COUNT(DISTINCT si.order_no) c, " +
                        "IFNULL(SUM(si.orig_price * si.qty),0) a, " +
                        "IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) rd " +
                        "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                        "WHERE sa.create_time >= ? AND sa.create_time <= ?", r[0], r[1]).first();
                Row sd = ctx.db.db().query("SELECT IFNULL(SUM(discount),0) d FROM sales " +
                        "WHERE create_time >= ? AND create_time <= ?", r[0], r[1]).first();
                orders = t.getLong("c");
                amount = t.getDouble("a");
                // Without a keyword, the full order-level discount is added as stored rather than
                // apportioned.
                discount = round2(t.getDouble("rd") + sd.getDouble("d"));
                paid = round2(amount - discount);
            } else {
                String like = "%" + kw + "%";
                Row t = ctx.db.db().query("SELECT COUNT(DISTINCT si.order_no) c, " +
                        "IFNULL(SUM(si.orig_price * si.qty),0) a, " +
                        "IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) rd, " +
                        "IFNULL(SUM(CASE WHEN sa.total > 0 THEN sa.discount * si.subtotal / sa.total ELSE 0 END),0) od " +
                        "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                        "WHERE sa.create_time >= ? AND sa.create_time <= ? AND (si.barcode LIKE ? OR si.name LIKE ?)",
                        r[0], r[1], like, like).first();
                orders = t.getLong("c");
                amount = t.getDouble("a");
                discount = round2(t.getDouble("rd") + t.getDouble("od"));
                paid = round2(amount - discount);
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", orders);
            o.addProperty("amount", amount);
            o.addProperty("discount", discount);
            o.addProperty("paid", paid);
            StringBuilder sql = new StringBuilder(
                    "SELECT si.barcode, si.name, si.qty, si.price, si.subtotal, si.orig_price, " +
                            "sa.order_no, sa.create_time, sa.operator, sa.total sa_total, sa.discount sa_disc " +
                            "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                            "WHERE sa.create_time >= ? AND sa.create_time <= ?");
            List<Object> args = new ArrayList<>();
            args.add(r[0]); args.add(r[1]);
            if (kw != null) { sql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
                args.add("%" + kw + "%"); args.add("%" + kw + "%"); }
            // The detail rows are capped at 500 lines, while the summary figures above cover the
            // whole range.
            sql.append(" ORDER BY sa.create_time DESC, si.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row rw : ctx.db.db().query(sql.toString(), args.toArray())) {
                JsonObject g = new JsonObject();
                double subtotal = rw.getDouble("subtotal");
                double saTotal = rw.getDouble("sa_total");
                double share = saTotal > 0 ? rw.getDouble("sa_disc") * subtotal / saTotal : 0;
                double rowDisc = rw.getDouble("orig_price") * rw.getDouble("qty") - subtotal;
                double lineAmount = round2(rw.getDouble("orig_price") * rw.getDouble("qty"));
                double rowDiscount = round2(rowDisc + share);
                g.addProperty("createTime", rw.getString("create_time"));
                g.addProperty("orderNo", rw.getString("order_no"));
                g.addProperty("barcode", rw.getString("barcode"));
                g.addProperty("name", rw.getString("name"));
                g.addProperty("qty", rw.getDouble("qty"));
                g.addProperty("price", rw.getDouble("orig_price"));
                g.addProperty("subtotal", lineAmount);
                g.addProperty("discount", rowDiscount);
                g.addProperty("paid", round2(lineAmount - rowDiscount));
                g.addProperty("operator", rw.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

}

package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.DateText;

import fi.iki.elonen.NanoHTTPD;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the member import, lookup, history and points-exchange handlers, each gated by requirePerm
 * before any database access.
 */
public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    /** 后台 CSV 导入会员档案。
     * 请求体 JSON：{ "csv": "<CSV 文本：表头 手机号,姓名,类别,积分,余额 每行一会员>" }。
     * 已存在的手机号跳过不更新；积分>0 写入初始积分流水。需 BACK_MEMBER。 */
    static class MemberImportHandler implements ApiHandler {
        private MemberImportHandler() {}

        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            final TokenStore.Session s = requirePerm(req, ctx, "BACK_MEMBER");
            String csv = req.bodyString("csv");
            if (csv == null || csv.trim().isEmpty()) throw ApiException.badRequest("CSV 内容为空");
            List<List<String>> rowsAll = CsvUtil.parse(csv);
            if (rowsAll.isEmpty()) throw ApiException.badRequest("CSV 内容为空");
            // 首行须为表头"手机号,姓名,类别,积分,余额"，缺表头按整文件格式错误整体拒绝
            List<String> head = rowsAll.get(0);
            if (head.isEmpty() || !"手机号".equals(head.get(0).trim())) {
                throw ApiException.badRequest("CSV 缺少表头（首行应为：手机号,姓名,类别,积分,余额）");
            }
            JsonObject result = new JsonObject();
            JsonArray errors = new JsonArray();
            JsonArray skippedRows = new JsonArray();
            int total = 0, success = 0, skipped = 0, fail = 0;
            String now = Seeder.now();
            // Row 0 is the header, so data starts at index 1. Each row is validated and inserted
            // on its own, so one bad row never rolls back rows already imported.
            for (int i = 1; i < rowsAll.size(); i++) {
                List<String> r = rowsAll.get(i);
                // Only a row parsed as a single blank cell counts as empty; a row of bare commas
                // is still counted and validated.
                if (r.size() == 1 && r.get(0).trim().isEmpty()) continue; // 空行
                total++;
                int line = i + 1; // 1-based 行号（含表头）
                try {
                    String phone = cell(r, 0).trim();
                    // Accepts exactly 11 digits starting with 1; surrounding spaces were already
                    // trimmed.
                    if (!phone.matches("1\\d{10}")) {
                        throw ApiException.badRequest("手机号格式不正确（应为1开头的11位数字）" + (phone.isEmpty() ? "" : "：" + phone));
                    }
                    String name = cell(r, 1).trim();
                    String categoryName = cell(r, 2).trim();
                    // 类别：有则须存在于 member_categories（不存在整行失败）；无则 null
                    String category;
                    if (categoryName.isEmpty()) {
                        category = null;
                    } else if (ctx.db.db().query("SELECT id FROM member_categories WHERE name = ?", categoryName).isEmpty()) {
                        throw ApiException.badRequest("会员类别不存在: " + categoryName + "（请先在「会员类别」里新建）");
                    } else {
                        category = categoryName;
                    }
                    double points = parseNum(cell(r, 3));
                    double balance = parseNum(cell(r, 4));
                    if (points < 0 || balance < 0) throw ApiException.badRequest("初始积分/余额不能为负数");
                    // 已存在跳过不更新
                    if (!ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", phone).isEmpty()) {
                        skipped++;
                        JsonObject sk = new JsonObject();
                        sk.addProperty("line", line);
                        sk.addProperty("phone", phone);
                        sk.addProperty("name", name);
                        skippedRows.add(sk);
                        continue;
                    }
                    final String fCategory = category;
                    // The member row and its opening points flow commit together, so a member
                    // never exists without the flow row that explains non-zero points.
                    ctx.db.db().inTransaction(() -> {
                        ctx.db.db().exec("INSERT INTO members(phone, name, category, points, balance, reg_source, reg_operator, create_time) VALUES(?,?,?,?,?,'后台导入',?,?)",
                                phone, name, fCategory, points, balance, s.username, now);
                        if (points > 0) ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                                phone, points, "导入建档", null, s.username, now);
                    });
                    success++;
                } catch (ApiException e) {
                    fail++;
                    JsonObject err = new JsonObject();
                    err.addProperty("line", line);
                    err.addProperty("message", e.getMessage());
                    errors.add(err);
                }
            }
            result.addProperty("total", total);
            result.addProperty("success", success);
            result.addProperty("skipped", skipped);
            result.addProperty("fail", fail);
            result.add("errors", errors);
            result.add("skippedRows", skippedRows);
            // The audit entry is written even when nothing was imported, so every import attempt
            // leaves a record.
            audit(ctx, operatorOf(req, ctx), "member.import", null,
                    "成功 " + success + " 条，跳过 " + skipped + " 条，失败 " + fail + " 条");
            return ApiResponse.ok(result);
        }
    }

    private static class MemberGetHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_QUERY", "BACK_MEMBER");
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", req.pathParam("phone")).first();
            if (m == null) throw ApiException.notFound("未找到会员");
            return ApiResponse.ok(memberJson(ctx, m));
        }
    }

    /** 会员历史（路径参数 phone，可选查询参数 from / to）——
     * 充值流水 + 积分流水（各取最近 200 条），支持按变动时间区间过滤。 */
    private static class MemberFlowHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_QUERY", "BACK_MEMBER");
            String phone = req.pathParam("phone");
            // 先校验会员存在，未注册直接 404
            if (ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", phone).isEmpty())
                throw ApiException.notFound("未找到会员");
            // 可选日期区间：缺省=不限；非空但格式错→400
            String dateFromStr = req.queryParams.get("from");
            String dateToStr = req.queryParams.get("to");
            LocalDate from = null;
            LocalDate to = null;
            if (dateFromStr != null && !dateFromStr.trim().isEmpty()) {
                from = DateText.parse(dateFromStr);
                if (from == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
            }
            if (dateToStr != null && !dateToStr.trim().isEmpty()) {
                to = DateText.parse(dateToStr);
                if (to == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
            }
            // Both bounds are inclusive days; an equal from and to selects a single day.
            if (from != null && to != null && from.isAfter(to))
                throw ApiException.badRequest("起始日期不能晚于终止日期");
            JsonObject o = new JsonObject();
            JsonArray rc = new JsonArray();
            List<Object> rcArgs = new ArrayList<>();
            StringBuilder rcSql = new StringBuilder("SELECT * FROM recharges WHERE phone = ?");
            rcArgs.add(phone);
            // Parameters are appended in the same order as the placeholders, so the argument list
            // and the SQL must be extended together.
            if (from != null) { rcSql.append(" AND create_time >= ?"); rcArgs.add(from.toString()); }
            // The end date is made inclusive by comparing against the next day: to = 2026-09-02
            // becomes create_time < "2026-09-03", which keeps every time on the 2nd. This relies
            // on create_time sorting as text that starts with yyyy-MM-dd.
            if (to != null) { rcSql.append(" AND create_time < ?"); rcArgs.add(to.plusDays(1).toString()); }
            // The 200-row cap is applied after the date filter, newest id first.
            rcSql.append(" ORDER BY id DESC LIMIT 200");
            for (Row r : ctx.db.db().query(rcSql.toString(), rcArgs.toArray())) {
                JsonObject x = new JsonObject();
                x.addProperty("phone", r.getString("phone"));
                x.addProperty("amount", r.getDouble("amount"));
                x.addProperty("bonus", r.getDouble("bonus"));
                x.addProperty("type", r.getString("type"));
                x.addProperty("payMethod", r.getString("pay_method"));
                x.addProperty("operator", r.getString("operator"));
                x.addProperty("createTime", r.getString("create_time"));
                rc.add(x);
            }
            o.add("recharges", rc);
            JsonArray pf = new JsonArray();
            List<Object> pfArgs = new ArrayList<>();
            // LEFT JOIN keeps flows with no goods barcode, such as import or recharge points;
            // goodsName is then null.
            StringBuilder pfSql = new StringBuilder("SELECT pf.*, g.name gname FROM points_flow pf LEFT JOIN goods g ON g.barcode = pf.goods_barcode WHERE pf.phone = ?");
            pfArgs.add(phone);
            if (from != null) { pfSql.append(" AND pf.create_time >= ?"); pfArgs.add(from.toString()); }
            if (to != null) { pfSql.append(" AND pf.create_time < ?"); pfArgs.add(to.plusDays(1).toString()); }
            pfSql.append(" ORDER BY pf.id DESC LIMIT 200");
            for (Row r : ctx.db.db().query(pfSql.toString(), pfArgs.toArray())) {
                JsonObject x = new JsonObject();
                x.addProperty("phone", r.getString("phone"));
                x.addProperty("chg", r.getDouble("chg"));
                x.addProperty("reason", r.getString("reason"));
                x.addProperty("bizNo", r.getString("biz_no"));
                x.addProperty("operator", r.getString("operator"));
                x.addProperty("createTime", r.getString("create_time"));
                x.addProperty("goodsBarcode", r.getString("goods_barcode"));
                x.addProperty("goodsName", r.getString("gname"));
                pf.add(x);
            }
            o.add("points", pf);
            return ApiResponse.ok(o);
        }
    }

    /** 列出所有启用的积分兑换规则（商品条码、名称、所需积分、库存）。 */
    private static class MemberExchangeListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_QUERY", "BACK_MEMBER");
            JsonArray arr = new JsonArray();
            // LEFT JOIN keeps a rule whose barcode no longer matches any goods, so it is still
            // listed with a null name.
            for (Row r : ctx.db.db().query(
                    "SELECT r.param1 AS bc, r.param2 AS pts, g.name AS gname, g.stock_qty AS qty "
                    + "FROM rules r LEFT JOIN goods g ON g.barcode = r.param1 "
                    + "WHERE r.rule_type = 'points_exchange' AND r.enabled = 1 ORDER BY r.id")) {
                JsonObject o = new JsonObject();
                o.addProperty("barcode", r.getString("bc"));
                o.addProperty("name", r.getString("gname"));
                // A points value that does not parse as a number is reported as 0 rather than
                // failing the whole list.
                o.addProperty("points", parseDoubleOrNull(r.getString("pts")) != null ? parseDoubleOrNull(r.getString("pts")) : 0.0);
                o.addProperty("stockQty", r.getDouble("qty"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 积分直接兑换（扣积分出 1 件）。
     * 扣积分 + 扣库存 + 积分流水 + 库存流水，事务内。
     * 错误：404 会员/商品不存在；400 积分不足/未配兑换规则；409 商品停用/库存不足。 */
    static class MemberExchangeHandler implements ApiHandler {
        private MemberExchangeHandler() {}

        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            final TokenStore.Session s = requirePerm(req, ctx, "POS_POINTS_EXCHANGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            String barcode = req.bodyString("barcode");
            if (phone == null || phone.trim().isEmpty() || barcode == null || barcode.trim().isEmpty())
                throw ApiException.badRequest("手机号和商品条码不能为空");
            phone = phone.trim();
            barcode = barcode.trim();
            final String fPhone = phone, fBarcode = barcode;
            // One-element arrays let the transaction lambda pass values back out, since captured
            // locals must be effectively final.
            final String[] mainBc = {fBarcode};
            final String now = Seeder.now();
            // The business number has millisecond precision, for example JF20260902143005123. It
            // is shared by the stock flow and the points flow rows so they can be matched.
            String bizNo = "JF" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final double[] leftPoints = {0};
            final String[] goodsName = {""};
            final double[] needPoints = {0};
            final boolean allowNegative = negativeStockAllowed(ctx);
            ctx.db.db().inTransaction(() -> {
                Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
                if (m == null) throw ApiException.notFound("未找到会员: " + fPhone);
                Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", fBarcode).first();
                // A barcode that is not a main barcode is resolved through goods_barcodes; if
                // several goods share that alias, the lowest main barcode wins.
                if (g == null) g = ctx.db.db().query("SELECT g.* FROM goods g JOIN goods_barcodes gb ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? ORDER BY g.barcode LIMIT 1", fBarcode).first();
                if (g == null) throw ApiException.notFound("未找到商品: " + fBarcode);
                mainBc[0] = g.getString("barcode");
                // The rule is looked up by the resolved main barcode, so scanning an alias still
                // finds it.
                Row rule = ctx.db.db().query("SELECT param2 FROM rules WHERE rule_type = 'points_exchange' AND enabled = 1 AND param1 = ? LIMIT 1", mainBc[0]).first();
                if (rule == null) throw ApiException.badRequest("该商品未配置积分兑换规则");
                Double need = parseDoubleOrNull(rule.getString("param2"));
                if (need == null || need <= 0) throw ApiException.badRequest("积分兑换规则配置错误");
                // The checks run in a fixed order: member, goods, rule, points, disabled, stock.
                // The first one that fails decides the status code, and nothing has been written
                // yet.
                if (m.getDouble("points") < need)
                    throw ApiException.badRequest("积分不足（当前 " + CsvUtil.fmt(m.getDouble("points")) + "，需 " + CsvUtil.fmt(need) + "）");
                if (g.getBoolean("disabled")) throw ApiException.conflict("商品已停用: " + g.getString("name"));
                double stock = g.getDouble("stock_qty");
                boolean manageStock = g.getBoolean("manage_stock");
                // Stock is checked only for goods that manage stock, and the check is skipped
                // entirely when negative stock is allowed.
                if (manageStock && stock < 1.0 && !allowNegative) throw ApiException.conflict("库存不足: " + g.getString("name"));
                double cost = g.getDouble("cost_price");
                ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", need, fPhone);
                if (manageStock) {
                    // Stock is set to the value read inside this transaction minus one, and
                    // balance_qty in the flow row records that same value.
                    ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", stock - 1, mainBc[0]);
                    ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                            mainBc[0], "积分兑换", bizNo, -1, null, cost, round2(-cost), stock - 1, s.username, now);
                }
                ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time, goods_barcode) VALUES(?,?,?,?,?,?,?)",
                        fPhone, -need, "积分兑换", bizNo, s.username, now, mainBc[0]);
                // The remaining points are computed from the row read before the update, not read
                // back from the database.
                leftPoints[0] = m.getDouble("points") - need;
                goodsName[0] = g.getString("name");
                needPoints[0] = need;
            });
            JsonObject o = new JsonObject();
            o.addProperty("phone", fPhone);
            o.addProperty("memberPoints", leftPoints[0]);
            o.addProperty("goodsBarcode", mainBc[0]);
            o.addProperty("goodsName", goodsName[0]);
            o.addProperty("bizNo", bizNo);
            // Auditing happens only after the transaction commits; a failed exchange throws first
            // and is not audited.
            audit(ctx, operatorOf(req, ctx), "member.exchange", fPhone,
                    "兑换 " + goodsName[0] + "，消耗积分 " + CsvUtil.fmt(needPoints[0]));
            return ApiResponse.ok(o);
        }
    }

}

package com.pos.standalone.api.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.OperationLog;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.CsvUtil;

import fi.iki.elonen.NanoHTTPD;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    // ---------------- 收银 ----------------

    /** 无单退货的单行明细：商品快照 + 分摊后的实退金额 */
    private static class RefundLine { String barcode, name; double price, qty, cost, refundAmt; }

    /** 删除支付方式；记审计。 */
    private static class PayMethodDeleteHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_SETTING_PAY");
            long id;
            // A non-numeric id is reported as not found rather than as a bad request.
            try { id = Long.parseLong(req.pathParam("id")); } catch (Exception e) { throw ApiException.notFound("支付方式不存在"); }
            Row r = ctx.db.db().query("SELECT * FROM pay_methods WHERE id = ?", id).first();
            if (r == null) throw ApiException.notFound("支付方式不存在: " + id);
            // 防止把最后一种启用支付方式也删光：停用方式可删，但至少要保留一个启用
            if (r.getBoolean("enabled")) {
                Object cnt = ctx.db.db().scalar("SELECT COUNT(*) FROM pay_methods WHERE enabled = 1");
                // A null count is treated as 0, which also blocks the delete.
                long enabledCount = (cnt == null) ? 0 : Long.parseLong(cnt.toString());
                // The count includes the row being deleted, so a count of 1 means this is the only
                // enabled method.
                if (enabledCount <= 1) throw ApiException.badRequest("至少保留一个启用的支付方式");
            }
            ctx.db.db().exec("DELETE FROM pay_methods WHERE id = ?", id);
            // The audit text uses the row read before the delete.
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "settings.paymethod.delete", r.getString("name"), "删除支付方式（排序 " + r.getInt("sort") + "，" + (r.getBoolean("enabled") ? "启用" : "停用") + "）");
            return ApiResponse.ok(new JsonObject());
        }
    }

    // ===================== 无单退货 =====================

    /**
     * 无单退货：每条明细单独登记，保留商品快照（名称/售价），
     * 所有明细合计 = amount（尾差归最后一行）。重复条码拒绝。
     */
    private static class OrderlessRefundHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session session = ApiServer.requirePerm(req, ctx, "POS_REFUND");
            // Rejects a missing, non-array or empty items list before any lookup, so at least one
            // refund line always exists below.
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").size() == 0) {
                throw ApiException.badRequest("请选择退货商品");
            }
            // 解析 + 校验明细（不改库存前先全量校验，保证原子）
            List<RefundLine> lines = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            double lineSum = 0;
            for (JsonElement e : req.body.getAsJsonArray("items")) {
                if (!e.isJsonObject()) throw ApiException.badRequest("退货明细格式错误");
                JsonObject it = e.getAsJsonObject();
                String code = it.has("barcode") && !it.get("barcode").isJsonNull() ? it.get("barcode").getAsString().trim() : "";
                double qty = it.has("qty") && !it.get("qty").isJsonNull() ? it.get("qty").getAsDouble() : 0;
                if (code.isEmpty()) throw ApiException.badRequest("退货商品条码不能为空");
                if (qty <= 0) throw ApiException.badRequest("退货数量必须大于0: " + code);
                // Barcodes are trimmed before this check, so " A" and "A" count as the same item
                // and the second is rejected.
                if (!seen.add(code)) throw ApiException.badRequest("退货商品重复: " + code);
                Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", code).first();
                if (g == null) throw ApiException.badRequest("商品档案不存在: " + code); // 仍校验条码有效，但不要求仍在售
                RefundLine line = new RefundLine();
                line.barcode = code;
                line.name = g.getString("name");
                line.price = g.getDouble("sale_price");
                line.qty = qty;
                line.cost = g.getDouble("cost_price");
                lines.add(line);
                // Each line subtotal is passed through round2 before it is added, and the running
                // total is rounded again, so float drift does not build up across many lines.
                lineSum = ApiServer.round2(lineSum + ApiServer.round2(line.price * line.qty));
            }
            // A missing or null amount becomes -1 so that it fails the next check. The negated
            // comparison also rejects NaN.
            double rawAmount = (req.body.has("amount") && !req.body.get("amount").isJsonNull()) ? req.body.get("amount").getAsDouble() : -1;
            if (!(rawAmount > 0)) throw ApiException.badRequest("实退金额必须大于0");
            // The amount is compared and stored only in its round2 form, so the cap and the split
            // below work on the same value that is written to refunds.
            final double refundAmount = ApiServer.round2(rawAmount);
            // The 1e-6 tolerance keeps an amount equal to the line total from being rejected
            // because of double noise. This check also rejects any positive amount when every
            // price is 0, so the factor below always divides by a positive lineSum.
            if (refundAmount > lineSum + 1e-6) {
                throw ApiException.conflict("实退金额超过退款合计（" + CsvUtil.fmt(lineSum) + "）");
            }
            // 按明细金额等比分摊，保证 Σ明细小计 == amount（尾差归最后一行）
            double factor = (lineSum > 0) ? (refundAmount / lineSum) : 0;
            double acc = 0;
            for (int i = 0; i < lines.size(); i++) {
                RefundLine l = lines.get(i);
                double ra = (i == lines.size() - 1) ? ApiServer.round2(refundAmount - acc)
                        : ApiServer.round2(l.price * l.qty * factor);
                l.refundAmt = ra;
                acc = ApiServer.round2(acc + ra);
            }
            String rawPay = req.bodyString("payMethod");
            String payMethod = rawPay == null ? "" : rawPay.trim();
            if (payMethod.isEmpty()) throw ApiException.badRequest("请选择退款方式");
            String rawMember = req.bodyString("memberPhone");
            String memberPhone = (rawMember == null || rawMember.trim().isEmpty()) ? null : rawMember.trim();
            if (memberPhone != null && ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", memberPhone).isEmpty()) {
                throw ApiException.notFound("未找到会员: " + memberPhone);
            }
            if ("余额".equals(payMethod) && memberPhone == null) {
                throw ApiException.badRequest("退到余额需先绑定会员");
            }
            String rawReason = req.bodyString("reason");
            if (rawReason != null && rawReason.trim().isEmpty()) rawReason = null;
            final String reason = rawReason == null ? null : rawReason.trim();
            // The refund number is "TH" followed by the local time down to the millisecond (17
            // digits). The same value is written to refunds, refund_items, stock movements and
            // points_flow.
            final String refundNo = "TH" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final String now = Seeder.now();
            // These are single-element arrays so the transaction lambda can write results that are
            // read after it returns.
            final double[] pointsDeducted = {0.0};
            final double[] balanceRefunded = {0.0};

            // Stock, member and refund rows are all written inside one inTransaction call, after
            // every validation above has passed.
            ctx.db.db().inTransaction(() -> {
                // 1) 管理商品回滚库存（走既有不开新事务的路径）
                for (RefundLine line : lines) {
                    Row gr = ctx.db.db().query("SELECT barcode, manage_stock FROM goods WHERE barcode = ?", line.barcode).first();
                    // Goods deleted since validation, and goods without manage_stock, are skipped.
                    // Their line is still recorded.
                    if (gr == null || !gr.getBoolean("manage_stock")) continue;
                    // Stock comes back at the cost_price read during validation.
                    ApiServer.restockNoTx(ctx, line.barcode, line.qty, line.cost,
                            "退货入库", refundNo, session.username, now);
                }
                // 2) 会员：按实退金额做余额回滚 + 积分按规则扣回（不超过现有积分）
                if (memberPhone != null) {
                    // The member is read again inside the transaction, because the row may have
                    // changed or disappeared since the earlier existence check.
                    Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", memberPhone).first();
                    if (m == null) throw ApiException.notFound("未找到会员: " + memberPhone);
                    // Balance is credited only for the 余额 refund method. Points are still taken
                    // back for any refund that has a member bound.
                    if ("余额".equals(payMethod)) {
                        ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", refundAmount, memberPhone);
                        ctx.db.db().exec("INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) VALUES(?,?,?,?,?,?,'sale_refund')",
                                memberPhone, refundAmount, 0, "退货退回", session.username, now);
                        balanceRefunded[0] = refundAmount;
                    }
                    // Points are worked out from the refunded amount, not the line total, and
                    // capped at the member's current points, so this deduction never takes points
                    // below zero.
                    double back = Math.min(ApiServer.pointsByRule(ctx, refundAmount), m.getDouble("points"));
                    if (back > 0) {
                        ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", back, memberPhone);
                        ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                                memberPhone, -back, "退货扣回", refundNo, session.username, now);
                        pointsDeducted[0] = back;
                    }
                }
                // 3) refunds 汇总行（amount=实退金额，order_no 为空）+ 逐行明细
                ctx.db.db().exec("INSERT INTO refunds(refund_no, order_no, amount, reason, pay_method, operator, create_time) VALUES(?,?,?,?,?,?,?)",
                        refundNo, "", refundAmount, reason, payMethod, session.username, now);
                for (RefundLine rl : lines) {
                    // subtotal holds the allocated refund amount, not price*qty.
                    ctx.db.db().exec("INSERT INTO refund_items(refund_no, order_no, barcode, name, price, qty, subtotal) VALUES(?,?,?,?,?,?,?)",
                            refundNo, "", rl.barcode, rl.name, rl.price, rl.qty, rl.refundAmt);
                }
            });

            JsonObject out = new JsonObject();
            out.addProperty("refundNo", refundNo);
            out.addProperty("amount", refundAmount);
            out.addProperty("payMethod", payMethod);
            out.addProperty("balanceRefunded", balanceRefunded[0]);
            out.addProperty("pointsDeducted", pointsDeducted[0]);
            JsonArray items = new JsonArray();
            for (RefundLine rl : lines) {
                JsonObject item = new JsonObject();
                item.addProperty("barcode", rl.barcode);
                item.addProperty("name", rl.name);
                item.addProperty("price", rl.price);
                item.addProperty("qty", rl.qty);
                item.addProperty("subtotal", rl.refundAmt);
                items.add(item);
            }
            out.add("items", items);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "sale.refund.orderless", refundNo,
                    "无单退货 退款金额 " + CsvUtil.fmt(refundAmount) + " 退款方式 " + payMethod
                            + " 会员 " + (memberPhone == null ? "无" : memberPhone) + " 余额回滚 " + CsvUtil.fmt(balanceRefunded[0])
                            + " 积分扣回 " + CsvUtil.fmt(pointsDeducted[0]) + " 原因 " + (reason != null ? reason : "无")
                            + " 明细 " + lines.size() + " 行");
            return ApiResponse.ok(out);
        }
    }

    // ============ 操作日志（查询，只增不可删） ============

    /** 操作日志查询（日期/操作员/动作）。 */
    private static class OperationLogListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_SETTING_BACKUP");
            // limit 可选：未传或传空视为 0；传了非整数则返回 400。
            String limitParam = req.queryParam("limit");
            int limit = 0;
            if (limitParam != null) {
                try {
                    limit = limitParam.trim().isEmpty() ? 0 : Integer.parseInt(limitParam.trim());
                } catch (NumberFormatException e) {
                    throw ApiException.badRequest("limit 必须是整数");
                }
            }
            JsonArray arr = new JsonArray();
            // 查询参数非法时 OperationLog.list 抛 IllegalArgumentException，转为 400 返回。
            try {
                // date, operator and action are passed through unchanged and may be null when
                // absent.
                for (Row r : OperationLog.list(ctx.db.db(), req.queryParam("date"), req.queryParam("operator"), req.queryParam("action"), limit)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.getLong("id"));
                    o.addProperty("operator", r.getString("operator"));
                    o.addProperty("action", r.getString("action"));
                    o.addProperty("target", r.getString("target"));
                    o.addProperty("detail", r.getString("detail"));
                    o.addProperty("createTime", r.getString("create_time"));
                    arr.add(o);
                }
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest(e.getMessage());
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 返回商户信息。 */
    private static class MerchantInfoHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            return ApiResponse.ok(ApiServer.merchantInfo(ctx));
        }
    }

    // ============ 会员 ============

    /** 编辑会员（手机号不可改，改 name/category）。 */
    private static class MemberUpdateHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_MEMBER");
            String phone = req.bodyString("phone");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            phone = phone.trim();
            if (ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", phone).isEmpty()) {
                throw ApiException.notFound("未找到会员: " + phone);
            }
            // name defaults to an empty string, and it is trimmed before it is stored.
            String name = req.bodyString("name", "");
            String category = req.bodyString("category"); // null/空 => 清空类别
            if (category != null && !category.trim().isEmpty()) {
                category = category.trim();
                // 类别必须是已存在的会员类别
                if (ctx.db.db().query("SELECT id FROM member_categories WHERE name = ?", category).isEmpty()) {
                    throw ApiException.badRequest("会员类别不存在: " + category);
                }
            } else {
                category = null;
            }
            final String fPhone = phone;
            final String fName = name == null ? "" : name.trim();
            final String fCategory = category;
            // A null category clears the member's category.
            ctx.db.db().exec("UPDATE members SET name = ?, category = ? WHERE phone = ?", fName, fCategory, fPhone);
            // The row is read back so the response shows what was actually stored.
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "member.update", fPhone, fName + (fCategory == null ? "，无类别" : "，类别 " + fCategory));
            return ApiResponse.ok(ApiServer.memberJson(ctx, m));
        }
    }

    /** 保存会员规则（新增/编辑）。 */
    private static class MemberRulesSaveHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_MEMBER_RULES");
            String ruleType = req.bodyString("ruleType");
            String param1 = req.bodyString("param1", "");
            String param2 = req.bodyString("param2", "");
            long id = 0L;
            // A missing, null or non-positive id creates a new rule, and a positive id edits an
            // existing one.
            if (req.body.has("id") && !req.body.get("id").isJsonNull()) id = req.body.get("id").getAsLong();

            // 按规则类型校验参数格式
            if (!"recharge_bonus".equals(ruleType) && !"open_gift".equals(ruleType) && !"points_exchange".equals(ruleType) && !"points_rate".equals(ruleType)) {
                throw ApiException.badRequest("规则类型不支持: " + ruleType);
            }
            // A null result here means the parameter was not a usable number. Each rule type below
            // treats that as invalid.
            Double n1 = parseDoubleOrNull(param1);
            Double n2 = parseDoubleOrNull(param2);
            if ("recharge_bonus".equals(ruleType)) {
                if (n1 == null || n1 <= 0 || n2 == null || n2 < 0) {
                    throw ApiException.badRequest("充值赠送规则应为 充值金额(>0)/赠送金额(>=0)");
                }
            } else if ("open_gift".equals(ruleType)) {
                // param1 is compared here without trimming, but it is stored trimmed.
                if (!"points".equals(param1) && !"money".equals(param1)) {
                    throw ApiException.badRequest("开卡赠送类型应为 points/money");
                }
                if (n2 == null || n2 <= 0) throw ApiException.badRequest("开卡赠送数值必须大于0");
            } else if ("points_rate".equals(ruleType)) {
                if (n1 == null || n1 <= 0 || n2 == null || n2 < 0) {
                    throw ApiException.badRequest("消费积分规则应为 每消费X元(>0)/赠送Y分(>=0)");
                }
            } else {
                // For points_exchange, param1 must be the barcode of an existing item and param2
                // the number of points needed.
                if (param1.trim().isEmpty() || ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", param1.trim()).isEmpty()) {
                    throw ApiException.badRequest("积分兑换商品条码不存在");
                }
                if (n2 == null || n2 <= 0) throw ApiException.badRequest("兑换所需积分必须大于0");
            }

            if (id > 0) {
                if (ctx.db.db().query("SELECT id FROM rules WHERE id = ?", id).isEmpty()) {
                    throw ApiException.notFound("规则不存在");
                }
                // Editing a rule leaves its enabled flag unchanged.
                ctx.db.db().exec("UPDATE rules SET rule_type=?, param1=?, param2=? WHERE id=?", ruleType, param1.trim(), param2.trim(), id);
            } else {
                // 新增规则默认启用
                ctx.db.db().exec("INSERT INTO rules(rule_type, param1, param2, enabled) VALUES(?,?,?,1)", ruleType, param1.trim(), param2.trim());
                // The new id is read right after the insert so that it can be returned and
                // audited.
                id = ctx.db.db().lastInsertId();
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "rules.save", String.valueOf(id), ruleType + " " + param1.trim() + "/" + param2.trim());
            return ApiResponse.ok(o);
        }
    }

    /** 会员规则列表。格式：recharge_bonus(充值金额/赠送金额)、points_exchange(商品条码/所需积分)、open_gift(points|money/数值)。 */
    private static class MemberRulesHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_MEMBER_RULES");
            JsonArray arr = new JsonArray();
            // Rules are returned in id order, which is also their creation order.
            for (Row r : ctx.db.db().query("SELECT * FROM rules ORDER BY id")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.getLong("id"));
                o.addProperty("ruleType", r.getString("rule_type"));
                o.addProperty("param1", r.getString("param1"));
                o.addProperty("param2", r.getString("param2"));
                o.addProperty("enabled", r.getBoolean("enabled"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }
}

package com.pos.standalone.api.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.api.db.SqlDatabase;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.EscPos;
import com.pos.standalone.common.GoodsInitialSearch;

import fi.iki.elonen.NanoHTTPD;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    /** 会员建档：可选同步充值（命中充值赠送规则）。 */
    static class MemberRegisterHandler implements ApiHandler {
        private MemberRegisterHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_MEMBER_ADD", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            String name = req.bodyString("name", "");
            String category = req.bodyString("category");
            String source = req.bodyString("createSource", "后台");
            boolean sync = req.bodyBool("syncRecharge", false);
            double amount = req.bodyDouble("rechargeAmount", 0);
            String payMethod = req.bodyString("payMethod", "");
            // The phone must be 11 digits starting with 1, checked after trimming. It is
            // null-checked first because trim would fail on null.
            if (phone == null || !phone.trim().matches("1\\d{10}"))
                throw ApiException.badRequest("手机号格式不正确（应为1开头的11位数字）");
            phone = phone.trim();
            // A blank category is stored as null. A non-blank one must already exist in
            // member_categories.
            if (category != null && !category.trim().isEmpty()) {
                category = category.trim();
                if (ctx.db.db().query(
                        "SELECT id FROM member_categories WHERE name = ?", category).isEmpty())
                    throw ApiException.badRequest("会员类别不存在: " + category + "（请先在「会员类别」里新建）");
            } else category = null;
            // Any other source value silently falls back to 后台 rather than being rejected.
            if (!"前台".equals(source) && !"后台".equals(source)) source = "后台";
            // The amount and pay method are validated only when a synchronous recharge is
            // requested. Otherwise they are ignored.
            if (sync) {
                if (amount <= 0) throw ApiException.badRequest("充值金额必须大于0");
                if (!"现金".equals(payMethod) && !"易宝".equals(payMethod))
                    throw ApiException.badRequest("充值支付方式仅支持现金/易宝");
            }
            // These are final copies so the transaction lambda can capture them.
            final String fPhone = phone, fName = name == null ? "" : name.trim(), fCategory = category,
                    fSource = source, fPayMethod = payMethod;
            final boolean fSync = sync; final double fAmount = amount;
            String now = Seeder.now();
            ctx.db.db().inTransaction(() -> {
                // The duplicate check runs inside the transaction, together with the insert. A
                // conflict throws, which abandons the whole registration, including the gift and
                // the recharge.
                if (!ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", fPhone).isEmpty())
                    throw ApiException.conflict("该手机号已注册");
                ctx.db.db().exec(
                        "INSERT INTO members(phone, name, category, points, balance, reg_source, reg_operator, create_time) "
                                + "VALUES(?,?,?,0,0,?,?,?)",
                        fPhone, fName, fCategory, fSource, s.username, now);
                // The opening gift is applied before any synchronous recharge, within the same
                // transaction.
                applyOpenGift(ctx, fPhone, s.username, now);   // ★开卡赠送
                if (fSync) {
                    double bonus = matchRechargeBonus(ctx, fAmount);   // ★建档同步充值命中充值赠送规则
                    // The balance gains the amount plus the bonus, while the recharges row keeps
                    // them apart. For example, 100 with a 20 bonus adds 120 to the balance and
                    // records amount 100, bonus 20.
                    ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", fAmount + bonus, fPhone);
                    ctx.db.db().exec(
                            "INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time) VALUES(?,?,?,?,?,?)",
                            fPhone, fAmount, bonus, fPayMethod, s.username, now);
                }
            });
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            // The audit is written only after the transaction succeeds. A failed registration
            // leaves no audit entry.
            audit(ctx, operatorOf(req, ctx), "member.register", fPhone, fName + (fCategory == null ? "" : "，类别 " + fCategory));
            return ApiResponse.ok(memberJson(ctx, m));
        }
    }

    /** 会员退款：减会员余额 + 退款流水（recharges type='refund'）。 */
    static class MemberRefundHandler implements ApiHandler {
        private MemberRefundHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_MEMBER_RECHARGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            double amount = req.bodyDouble("amount", 0);
            String payMethod = req.bodyString("payMethod");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            phone = phone.trim();
            if (amount <= 0) throw ApiException.badRequest("退款金额必须大于0");
            if (!"现金".equals(payMethod) && !"易宝".equals(payMethod))
                throw ApiException.badRequest("退款支付方式仅支持现金/易宝");
            // The amount is rounded to 2 decimals before the balance check and the write. For
            // example, 50.004 becomes 50.0, so it passes against a balance of 50.00.
            final String fPhone = phone; final double fAmount = round2(amount);
            final String fPayMethod = payMethod.trim();
            String now = Seeder.now();
            ctx.db.db().inTransaction(() -> {
                Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
                if (m == null) throw ApiException.notFound("未找到会员: " + fPhone);
                double bal = m.getDouble("balance");
                // The 1e-9 tolerance lets a refund equal to the whole balance pass despite
                // floating-point error. The balance is read inside the transaction, right before
                // it is reduced.
                if (bal < fAmount - 1e-9)
                    throw ApiException.badRequest("退款金额超过会员余额（余额 " + CsvUtil.fmt(bal) + "）");
                ctx.db.db().exec("UPDATE members SET balance = balance - ? WHERE phone = ?", fAmount, fPhone);
                ctx.db.db().exec("INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) "
                        + "VALUES(?,?,?,?,?,?,'refund')", fPhone, fAmount, 0, fPayMethod, s.username, now);
            });
            // The member is read again after the transaction so the response shows the balance
            // after the refund.
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            JsonObject o = memberJson(ctx, m);
            o.addProperty("phone", fPhone);
            o.addProperty("bonus", 0);
            audit(ctx, operatorOf(req, ctx), "member.refund", fPhone, "退款 " + CsvUtil.fmt(fAmount) + "（" + fPayMethod + "）");
            return ApiResponse.ok(o);
        }
    }

    /** 会员手动充值：命中充值赠送规则时叠加赠送金额。 */
    static class MemberRechargeHandler implements ApiHandler {
        private MemberRechargeHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_MEMBER_RECHARGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            double amount = req.bodyDouble("amount", 0);
            String payMethod = req.bodyString("payMethod");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            phone = phone.trim();
            if (amount <= 0) throw ApiException.badRequest("充值金额必须大于0");
            if (!"现金".equals(payMethod) && !"易宝".equals(payMethod))
                throw ApiException.badRequest("充值支付方式仅支持现金/易宝");
            final String fPhone = phone; final double fAmount = amount;
            final String fPayMethod = payMethod.trim();
            String now = Seeder.now();
            // A one-element array lets the lambda hand the bonus out, since captured locals must
            // be effectively final. It stays 0 if the transaction throws.
            final double[] bonusBox = {0};
            ctx.db.db().inTransaction(() -> {
                Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
                if (m == null) throw ApiException.notFound("未找到会员: " + fPhone);
                double bonus = matchRechargeBonus(ctx, fAmount);   // ★命中充值赠送规则时叠加
                bonusBox[0] = bonus;
                ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", fAmount + bonus, fPhone);
                ctx.db.db().exec(
                        "INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) VALUES(?,?,?,?,?,?,'recharge')",
                        fPhone, fAmount, bonus, fPayMethod, s.username, now);
            });
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            JsonObject o = memberJson(ctx, m);
            o.addProperty("phone", fPhone);
            o.addProperty("bonus", bonusBox[0]);   // 本次命中的充值赠送
            audit(ctx, operatorOf(req, ctx), "member.recharge", fPhone, "充值 " + CsvUtil.fmt(fAmount) + "，赠送 " + CsvUtil.fmt(bonusBox[0]));
            return ApiResponse.ok(o);
        }
    }

    /** 充值凭证打印：selfPrint 时返回票据数据由客户端打印，否则直接下发到打印机。 */
    private static class MemberRechargePrintHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_RECHARGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            // The amount and bonus are echoed from the request body, not recomputed. Only the
            // balance comes from the current member row.
            double amount = req.bodyDouble("amount", 0);
            double bonus = req.bodyDouble("bonus", 0);
            String payMethod = req.bodyString("payMethod", "");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", phone.trim()).first();
            if (m == null) throw ApiException.notFound("未找到会员: " + phone.trim());
            JsonObject r = new JsonObject();
            r.addProperty("printTime", LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            r.addProperty("operator", operatorOf(req, ctx));
            r.addProperty("memberPhone", m.getString("phone"));
            r.addProperty("memberName", m.getString("name"));
            r.addProperty("amount", amount);
            r.addProperty("bonus", bonus);
            r.addProperty("payMethod", payMethod);
            r.addProperty("balance", m.getDouble("balance"));
            applyReceiptConfig(ctx.db.db(), r);                       // 注入票据配置
            // With selfPrint, the client receives the receipt data flagged clientPrint, and
            // nothing is sent to the printer.
            if (req.bodyBool("selfPrint", false)) {
                r.addProperty("clientPrint", true);
                return ApiResponse.ok(r);
            }
            byte[] data = EscPos.recharge(r);
            DeviceStub.print(data);
            JsonObject o = new JsonObject();
            o.addProperty("ok", true); o.addProperty("size", data.length);
            return ApiResponse.ok(o);
        }
    }

    /** 会员列表：按手机号/姓名模糊搜索；关键字含字母时按姓名拼音搜索。按注册时间倒序。 */
    private static class MemberListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER");
            String keyword = req.queryParam("keyword") == null ? "" : req.queryParam("keyword").trim();
            JsonArray arr = new JsonArray();
            // A single ASCII letter anywhere in the keyword switches from LIKE search to
            // name-pinyin scoring.
            if (keyword.matches(".*[A-Za-z].*")) {
                // 关键字含字母 → 按「姓名拼音」搜（首字母/全拼取较高分）
                List<InitialHit> hits = new ArrayList<>();
                // Pinyin mode scores only the 2000 most recently created members. Older members
                // never match here, and at most 500 hits are returned.
                for (Row m : ctx.db.db().query("SELECT * FROM members ORDER BY create_time DESC LIMIT 2000")) {
                    String name = m.getString("name");
                    int sc = Math.max(GoodsInitialSearch.score(keyword, name),
                            GoodsInitialSearch.fullPinyinScore(keyword, name));
                    if (sc > 0) hits.add(new InitialHit(m, sc));
                }
                // Higher score comes first. Equal scores are ordered newest first by comparing
                // create_time as strings, and a null time counts as "" and sorts last.
                hits.sort((a, b) -> {
                    if (a.score != b.score) return Integer.compare(b.score, a.score);
                    String ta = a.row.getString("create_time");
                    String tb = b.row.getString("create_time");
                    return (tb == null ? "" : tb).compareTo(ta == null ? "" : ta);
                });
                for (int i = 0; i < hits.size() && i < 500; i++) arr.add(memberJson(ctx, hits.get(i).row));
            } else {
                // An empty keyword becomes "%%", which lists the newest 500 members.
                Object[] p = {"%" + keyword + "%", "%" + keyword + "%"};
                for (Row m : ctx.db.db().query(
                        "SELECT * FROM members WHERE phone LIKE ? OR name LIKE ? ORDER BY create_time DESC LIMIT 500", p))
                    arr.add(memberJson(ctx, m));
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class MemberRulesDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER_RULES");
            long id;
            // A missing or non-numeric id raises NumberFormatException, since parseLong rejects
            // null as well. It is answered as a bad request.
            try { id = Long.parseLong(req.pathParam("id")); } catch (NumberFormatException e) { throw ApiException.badRequest("规则id无效"); }
            // The existence check turns an unknown id into not-found instead of a silent no-op
            // delete.
            if (ctx.db.db().query("SELECT id FROM rules WHERE id = ?", id).isEmpty())
                throw ApiException.notFound("规则不存在");
            ctx.db.db().exec("DELETE FROM rules WHERE id = ?", id);
            audit(ctx, operatorOf(req, ctx), "rules.delete", String.valueOf(id), null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /** 拼音搜索命中的行及其得分 */
    private static class InitialHit {
        final Row row; final int score;
        InitialHit(Row row, int score) { this.row = row; this.score = score; }
    }
}

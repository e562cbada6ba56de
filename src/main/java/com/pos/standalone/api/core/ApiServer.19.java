package com.pos.standalone.api.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.LakalaClient;
import com.pos.standalone.common.PhoneUtil;
import com.pos.standalone.license.LicenseException;
import com.pos.standalone.license.LicenseService;
import com.pos.standalone.license.MachineCode;

import fi.iki.elonen.NanoHTTPD;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer extends NanoHTTPD {

    private volatile Runnable licenseRefreshTrigger;

    private final ApiContext ctx;

    // ==================== 会员积分兑换商品 ====================

    static class MemberExchangeBatchHandler implements ApiHandler {
        private MemberExchangeBatchHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_POINTS_EXCHANGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").isEmpty())
                throw ApiException.badRequest("兑换商品不能为空");
            final String phoneTrim = phone.trim();
            LinkedHashMap<String, double[]> merged = new LinkedHashMap<>();
            for (JsonElement e : req.body.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                String bc = it.get("barcode") != null && !it.get("barcode").isJsonNull() ? it.get("barcode").getAsString().trim() : "";
                double qty = it.get("qty") != null && !it.get("qty").isJsonNull() ? it.get("qty").getAsDouble() : 1;
                if (bc.isEmpty()) throw ApiException.badRequest("商品条码不能为空");
                if (qty < 1 || qty > 999 || Math.abs(qty - Math.round(qty)) > 1e-9)
                    throw ApiException.badRequest("兑换数量应为 1~999 的整数");
                double[] cur = merged.get(bc);
                merged.put(bc, new double[]{cur == null ? qty : cur[0] + qty});
            }
            final String now = Seeder.now();
            final String bizNo = "JF" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final double[] remain = {0};
            final double[] need = {0};
            final JsonArray result = new JsonArray();
            final boolean[] allowNeg = {negativeStockAllowed(ctx)};
            ctx.db.db().inTransaction(() -> {
                Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", phoneTrim).first();
                if (m == null) throw ApiException.notFound("未找到会员: " + phoneTrim);
                List<Object[]> plans = new ArrayList<>();
                double totalNeed = 0;
                for (Map.Entry<String, double[]> en : merged.entrySet()) {
                    String bc = en.getKey();
                    double qty = en.getValue()[0];
                    Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", bc).first();
                    if (g == null) {
                        g = ctx.db.db().query("SELECT g.* FROM goods g JOIN goods_barcodes gb ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? ORDER BY g.barcode LIMIT 1", bc).first();
                    }
                    if (g == null) throw ApiException.notFound("未找到商品: " + bc);
                    Row rule = ctx.db.db().query(
                            "SELECT param2 FROM rules WHERE rule_type = 'points_exchange' AND enabled = 1 AND param1 = ? LIMIT 1", g.getString("barcode")).first();
                    if (rule == null) throw ApiException.badRequest("商品 " + bc + " 未配置积分兑换规则");
                    Double perPoint = parseDoubleOrNull(rule.getString("param2"));
                    if (perPoint == null || perPoint <= 0) throw ApiException.badRequest("积分兑换规则配置错误: " + bc);
                    if (g.getBoolean("disabled")) throw ApiException.conflict("商品已停用: " + g.getString("name"));
                    double curStock = g.getDouble("stock_qty");
                    boolean manageStock = g.getBoolean("manage_stock");
                    if (manageStock && curStock < qty - 1e-9 && !allowNeg[0])
                        throw ApiException.conflict("库存不足: " + g.getString("name"));
                    totalNeed += perPoint * qty;
                    plans.add(new Object[]{g.getString("barcode"), qty, perPoint, g.getString("name"), curStock, manageStock, g.getDouble("cost_price")});
                }
                if (m.getDouble("points") < totalNeed - 1e-9)
                    throw ApiException.badRequest("积分不足（当前 " + CsvUtil.fmt(m.getDouble("points")) + "，需 " + CsvUtil.fmt(totalNeed) + "）");

                // 批量: 合并后积分扣减与流水一次完成
                ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", totalNeed, phoneTrim);
                for (Object[] p : plans) {
                    String bc = (String) p[0];
                    double qty = (double) p[1];
                    double perPoint = (double) p[2];
                    double curStock = (double) p[4];
                    boolean manageStock = (boolean) p[5];
                    double cost = (double) p[6];
                    if (manageStock) {
                        ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", curStock - qty, bc);
                        ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                                bc, "积分兑换", bizNo, -qty, null, cost, round2(-cost * qty), curStock - qty, s.username, now);
                    }
                    ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time, goods_barcode) VALUES(?,?,?,?,?,?,?)",
                            phoneTrim, -perPoint * qty, "积分兑换", bizNo, s.username, now, bc);
                }
                remain[0] = m.getDouble("points") - totalNeed;
                need[0] = totalNeed;
                for (Object[] p : plans) {
                    JsonObject o1 = new JsonObject();
                    o1.addProperty("barcode", (String) p[0]);
                    o1.addProperty("name", (String) p[3]);
                    o1.addProperty("qty", (double) p[1]);
                    o1.addProperty("points", (double) p[2]);
                    o1.addProperty("totalPoints", round4((double) p[2] * (double) p[1]));
                    result.add(o1);
                }
            });
            JsonObject data = new JsonObject();
            data.addProperty("phone", phoneTrim);
            data.addProperty("memberPoints", round4(remain[0]));
            data.addProperty("bizNo", bizNo);
            data.addProperty("totalPoints", round4(need[0]));
            data.addProperty("count", result.size());
            data.add("items", result);
            audit(ctx, operatorOf(req, ctx), "member.exchange.batch", phoneTrim,
                    "兑换 " + result.size() + " 项商品，消耗积分 " + CsvUtil.fmt(need[0]));
            return ApiResponse.ok(data);
        }
    }

    // ==================== 会员管理 ====================

    private static class MemberCategorySaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER");
            String name = req.bodyString("name");
            if (name == null || name.trim().isEmpty()) throw ApiException.badRequest("类别名称不能为空");
            name = name.trim();
            if (name.length() > 20) throw ApiException.badRequest("类别名称长度需在1~20个字符之间");
            double discount = req.bodyDouble("discount", 100);
            if (discount <= 0 || discount > 100) throw ApiException.badRequest("折扣需在 1~100 之间（如 95=95折，100=不打折）");
            boolean useMemberPrice = req.bodyBool("useMemberPrice", false);
            long id = req.body.has("id") && !req.body.get("id").isJsonNull() ? req.body.get("id").getAsLong() : 0;

            long savedId;
            if (id > 0) {
                Row old = ctx.db.db().query("SELECT * FROM member_categories WHERE id = ?", id).first();
                if (old == null) throw ApiException.notFound("会员类别不存在");
                if (!ctx.db.db().query("SELECT id FROM member_categories WHERE name = ? AND id != ?", name, id).isEmpty())
                    throw ApiException.conflict("类别名称已存在: " + name);
                String finalName = name;
                double finalDiscount = discount;
                boolean finalUseMemberPrice = useMemberPrice;
                long finalId = id;
                String oldName = old.getString("name");
                ctx.db.db().inTransaction(() -> {
                    ctx.db.db().exec("UPDATE member_categories SET name = ?, discount = ?, use_member_price = ? WHERE id = ?",
                            finalName, finalDiscount, finalUseMemberPrice ? 1 : 0, finalId);
                    // 类别改名时级联更新会员表
                    if (!finalName.equals(oldName)) {
                        ctx.db.db().exec("UPDATE members SET category = ? WHERE category = ?", finalName, oldName);
                    }
                });
                savedId = id;
            } else {
                if (!ctx.db.db().query("SELECT id FROM member_categories WHERE name = ?", name).isEmpty())
                    throw ApiException.conflict("类别名称已存在: " + name);
                ctx.db.db().exec("INSERT INTO member_categories(name, discount, use_member_price, create_time) VALUES(?,?,?,?)",
                        name, discount, useMemberPrice ? 1 : 0, Seeder.now());
                savedId = ctx.db.db().lastInsertId();
            }
            audit(ctx, operatorOf(req, ctx), "member.category.save", String.valueOf(savedId), name + "，折扣 " + CsvUtil.fmt(discount) + (useMemberPrice ? "，享受会员价" : ""));
            JsonObject data = new JsonObject();
            data.addProperty("id", savedId);
            return ApiResponse.ok(data);
        }
    }

    private static class MemberCategoryDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER");
            long id;
            try { id = Long.parseLong(req.pathParam("id")); } catch (NumberFormatException e) { throw ApiException.badRequest("类别id无效"); }
            Row c = ctx.db.db().query("SELECT * FROM member_categories WHERE id = ?", id).first();
            if (c == null) throw ApiException.notFound("会员类别不存在");
            Object cnt = ctx.db.db().scalar("SELECT COUNT(*) FROM members WHERE category = ?", c.getString("name"));
            long used = cnt == null ? 0L : Long.parseLong(cnt.toString());
            if (used > 0) throw ApiException.badRequest("类别「" + c.getString("name") + "」已被 " + used + " 位会员使用，不允许删除");
            ctx.db.db().exec("DELETE FROM member_categories WHERE id = ?", id);
            audit(ctx, operatorOf(req, ctx), "member.category.delete", String.valueOf(id), c.getString("name"));
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class MemberCategoriesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER", "POS_MEMBER_ADD");
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query("SELECT * FROM member_categories ORDER BY id")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.getLong("id"));
                o.addProperty("name", r.getString("name"));
                o.addProperty("discount", r.getDouble("discount"));
                o.addProperty("useMemberPrice", r.getBoolean("use_member_price"));
                Object cnt = ctx.db.db().scalar("SELECT COUNT(*) FROM members WHERE category = ?", r.getString("name"));
                long used = cnt == null ? 0L : Long.parseLong(cnt.toString());
                o.addProperty("memberCount", used);
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    // ==================== 登录升级检查 ====================

    private static class LoginUpgradeCheckHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            return ApiResponse.ok(buildFrontCheck(ctx, parseVersionCode(req)));
        }
    }

    // ==================== 授权激活 ====================

    private class LicenseStatusHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            return ApiResponse.ok(licenseJson(ctx, licenseService(ctx).status()));
        }
    }

    private class LicenseShopInfoHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String shopName = req.bodyString("shopName", "").trim();
            String phone = req.bodyString("phone", "");
            if (shopName.isEmpty()) throw ApiException.badRequest("店铺名称不能为空");
            if (shopName.length() > 40) throw ApiException.badRequest("店铺名称不能超过 40 个字");
            if (!PhoneUtil.isMobile(phone)) throw ApiException.badRequest("手机号格式不正确，请填写 11 位手机号");
            LicenseService svc = licenseService(ctx);
            svc.saveShopInfo(shopName, PhoneUtil.normalize(phone));
            svc.markApplied();
            return ApiResponse.ok(licenseJson(ctx, svc.status()));
        }
    }

    private class LicenseServerUrlHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String url = req.bodyString("serverUrl", "").trim();
            if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://"))
                throw ApiException.badRequest("注册机地址必须以 http:// 或 https:// 开头");
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            configSet(ctx, "license_server", url);
            return ApiResponse.ok(licenseJson(ctx, licenseService(ctx).status()));
        }
    }

    private class LicenseRemoteRevokeHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            LicenseService svc = licenseService(ctx);
            String code = req.bodyString("machineCode", "").trim();
            if (code.isEmpty() || !MachineCode.same(code, svc.machineCode()))
                throw ApiException.badRequest("机器码与本机不匹配，拒绝执行");
            svc.markRevoked(req.bodyString("reason", "服务商终止"));
            return ApiResponse.ok(licenseJson(ctx, svc.status()));
        }
    }

    /** 立即触发一次授权刷新 */
    private class LicenseRefreshHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            Runnable trigger = licenseRefreshTrigger;
            if (trigger != null) trigger.run();
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            return ApiResponse.ok(o);
        }
    }

    private class LicenseActivateHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String code = req.bodyString("code", "").trim();
            if (code.isEmpty()) throw ApiException.badRequest("请输入授权码");
            try {
                return ApiResponse.ok(licenseJson(ctx, licenseService(ctx).activate(code)));
            } catch (LicenseException e) {
                throw ApiException.badRequest(e.getMessage());
            }
        }
    }

    // ==================== 拉卡拉查询 ====================

    private static class LakalaQueryHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            String orderId = req.bodyString("orderId", "");
            if (orderId.trim().isEmpty()) throw ApiException.badRequest("orderId 不能为空");
            LakalaClient.QueryResult qr = lakalaClient(ctx).query(orderId.trim());
            JsonObject o = new JsonObject();
            o.addProperty("ok", qr.success);
            o.addProperty("code", qr.code == null ? "" : qr.code);
            o.addProperty("message", qr.message == null ? "" : qr.message);
            o.addProperty("status", qr.status == null ? "" : qr.status);
            o.addProperty("payAmount", qr.payAmount == null ? "" : qr.payAmount);
            return ApiResponse.ok(o);
        }
    }

}

package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.PhoneUtil;
import com.pos.standalone.common.YeepayClient;
import com.pos.standalone.license.LicenseService;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApiServer extends NanoHTTPD {
    private final ApiContext ctx;

    private static class YeepayAuthCodePayHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requireLogin(req, ctx);
            double amount = req.bodyDouble("amount", 0);
            if (amount < 0.01 - 1e-9) throw ApiException.badRequest("易宝支付金额必须大于等于 0.01 元");
            String authCode = req.bodyString("authCode", "");
            authCode = authCode == null ? "" : authCode.trim();
            if (authCode.isEmpty()) throw ApiException.badRequest("authCode（顾客付款码）不能为空");
            // 按付款码识别微信/支付宝渠道
            String channel = YeepayClient.detectPayCodeChannel(authCode);
            if (channel == null) throw ApiException.badRequest("无法识别的付款码（仅支持微信/支付宝付款码）");

            YeepayClient yb = yeepayClient(ctx);
            String orderId = "YB" + System.currentTimeMillis() + String.format(java.util.Locale.US, "%03d", (int) (Math.random() * 1000));
            YeepayClient.PrepayResult r = yb.payByAuthCode(orderId,
                    String.format(java.util.Locale.US, "%.2f", amount), authCode,
                    req.bodyString("goodsName", "POS收银"));
            if (!r.success) {
                throw ApiException.badRequest("易宝收款失败: " + r.message + (r.code == null || r.code.isEmpty() ? "" : "（" + r.code + "）"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.addProperty("orderId", r.orderId != null ? r.orderId : orderId);
            o.addProperty("uniqueOrderNo", r.uniqueOrderNo != null ? r.uniqueOrderNo : "");
            o.addProperty("status", r.status != null ? r.status : "");
            o.addProperty("channel", channel);
            return ApiResponse.ok(o);
        }
    }

    private static class UserStatusHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session sess = ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            String username = req.bodyString("username");
            int status = (int) req.bodyDouble("status", -1);
            if (status != 0 && status != 1) throw ApiException.badRequest("status 只能为 0/1");
            if (ctx.db.db().query("SELECT username FROM users WHERE username = ?", username).isEmpty())
                throw ApiException.notFound("用户不存在");
            if (status == 0 && sess.username.equals(username))
                throw ApiException.badRequest("不能停用自己的账号");
            ctx.db.db().exec("UPDATE users SET status = ? WHERE username = ?", status, username);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "user.status", username, status == 1 ? "启用" : "停用");
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class UserSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            String username = req.bodyString("username") == null ? "" : req.bodyString("username").trim();
            String password = req.bodyString("password") == null ? "" : req.bodyString("password");
            String role = req.bodyString("role");
            if (username.isEmpty()) throw ApiException.badRequest("用户名不能为空");
            if (password.length() < 6) throw ApiException.badRequest("密码至少 6 位");
            if (role == null || ctx.db.db().query("SELECT name FROM roles WHERE name = ?", role).isEmpty())
                throw ApiException.badRequest("角色不存在");
            if (!ctx.db.db().query("SELECT username FROM users WHERE username = ?", username).isEmpty())
                throw ApiException.conflict("用户名已存在");
            ctx.db.db().exec("INSERT INTO users(username, password, role, status, create_time) VALUES(?,?,?,1,?)",
                    username, Seeder.sha256(password), role, Seeder.now());
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "user.save", username, "角色 " + role);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class UserResetPasswordHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            String username = req.bodyString("username");
            String newPw = req.bodyString("newPassword") == null ? "" : req.bodyString("newPassword");
            if (newPw.length() < 6) throw ApiException.badRequest("密码至少 6 位");
            if (ctx.db.db().query("SELECT username FROM users WHERE username = ?",
                    username).isEmpty())
                throw ApiException.notFound("用户不存在");
            ctx.db.db().exec("UPDATE users SET password = ?, fail_count = 0, lock_until = NULL WHERE username = ?",
                    Seeder.sha256(newPw), username);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "user.resetPassword", username, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class UserListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            JsonArray arr = new JsonArray();
            for (Row u : ctx.db.db().query("SELECT username, role, status, create_time FROM users ORDER BY create_time")) {
                JsonObject o = new JsonObject();
                o.addProperty("username", u.getString("username"));
                o.addProperty("role", u.getString("role"));
                o.addProperty("status", u.getInt("status"));
                o.addProperty("createTime", u.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class UpgradeCheckHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requireLogin(req, ctx);
            String channel = req.queryParam("channel");
            if (!"test".equals(channel) && !"prod".equals(channel))
                throw ApiException.badRequest("非法通道: " + channel);
            if ("test".equals(channel)) {
                String pwd = req.queryParam("password");
                String required = ApiServer.configGet(ctx, "upgrade_test_password", "");
                if (pwd == null || required.isEmpty() || !required.equals(pwd)) throw ApiException.noPermission();
            }
            String vcParam = req.queryParam("versionCode");
            int versionCode;
            try { versionCode = Integer.parseInt(vcParam == null ? "" : vcParam.trim()); }
            catch (NumberFormatException e) { throw ApiException.badRequest("versionCode 必须是整数"); }

            // 按通道读 upgrade_<channel>_*
            int latest = ApiServer.configGetInt(ctx, "upgrade_" + channel + "_latest", 0);
            int force = ApiServer.configGetInt(ctx, "upgrade_" + channel + "_force", 0);
            String url = ApiServer.configGet(ctx, "upgrade_" + channel + "_url", "");
            String name = ApiServer.configGet(ctx, "upgrade_" + channel + "_name", "");
            String log = ApiServer.configGet(ctx, "upgrade_" + channel + "_changelog", "");

            // 未配置下载链接 → 远程托管的升级信息兜底
            boolean serverChecked = !url.isEmpty();
            JsonObject hosted = null;
            if (url.isEmpty()) {
                hosted = ApiServer.fetchHostedUpgrade(channel, ctx);
                if (hosted != null) {
                    latest = ApiServer.hostedInt(hosted, "versionCode", latest);
                    force = ApiServer.hostedInt(hosted, "force", force);
                    url = ApiServer.hostedUrl(hosted, channel);
                    name = ApiServer.hostedString(hosted, "versionName", name);
                    log = ApiServer.hostedString(hosted, "changelog", log);
                    serverChecked = true;
                }
            }

            boolean needUpdate = versionCode < latest;
            boolean forceUpdate = needUpdate && force > 0 && versionCode <= force;
            JsonObject o = new JsonObject();
            o.addProperty("needUpdate", needUpdate);
            o.addProperty("checked", serverChecked);
            o.addProperty("force", forceUpdate);
            o.addProperty("latest", latest);
            o.addProperty("latestName", name);
            o.addProperty("changelog", log == null ? "" : log);
            o.addProperty("downloadUrl", url);
            ApiServer.attachPatch(o, hosted);
            return ApiResponse.ok(o);
        }
    }

    private static class UpgradeChannelHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_SETTING_CHANNEL");
            String channel = req.bodyString("channel");
            if (!"test".equals(channel) && !"prod".equals(channel))
                throw ApiException.badRequest("非法通道: " + channel);
            ApiServer.configSet(ctx, "upgrade_channel", channel);
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "settings.upgradeChannel", channel, null);
            return ApiResponse.ok(ok);
        }
    }

    /** 新增/更新供货商（按 name 查重；id>0 走更新，id=0 走新增） */
    private static class SupplierSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            String name = ApiServer.trimOrNull(req.bodyString("name"));
            if (name == null) throw ApiException.badRequest("供货商名称不能为空");
            String contact = ApiServer.trimOrNull(req.bodyString("contact"));
            String phone = ApiServer.trimOrNull(req.bodyString("phone"));
            String remark = ApiServer.trimOrNull(req.bodyString("remark"));
            long id = req.body.has("id") && !req.body.get("id").isJsonNull() ? req.body.get("id").getAsLong() : 0;

            // 查重（仅排除自身）
            Row exist = ctx.db.db().query("SELECT * FROM suppliers WHERE name = ? AND id != ?", name, id).first();
            if (exist != null) throw ApiException.badRequest("供货商名称已存在: " + name);

            long savedId;
            if (id > 0) {
                Row cur = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
                if (cur == null) throw ApiException.notFound("未找到供货商: " + id);
                ctx.db.db().exec("UPDATE suppliers SET name = ?, contact = ?, phone = ?, remark = ? WHERE id = ?",
                        name, contact, phone, remark, id);
                savedId = id;
            } else {
                ctx.db.db().exec("INSERT INTO suppliers(name, contact, phone, remark, create_time) VALUES(?,?,?,?,?)",
                        name, contact, phone, remark, Seeder.now());
                Row row = ctx.db.db().query("SELECT * FROM suppliers WHERE name = ?", name).first();
                savedId = row == null ? 0 : row.getLong("id");
            }
            ApiServer.audit(ctx, s.username, "supplier.save", name, id > 0 ? "更新供货商档案" : "新增供货商档案");
            Row saved = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", savedId).first();
            return ApiResponse.ok(ApiServer.supplierJson(ctx, saved));
        }
    }

    /** 供货商付款 */
    private static class SupplierPayHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            long id = req.body.has("supplierId") && !req.body.get("supplierId").isJsonNull() ? req.body.get("supplierId").getAsLong() : 0;
            Row sup = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
            if (sup == null) throw ApiException.notFound("未找到供货商: " + id);
            double amount = req.body.has("amount") && !req.body.get("amount").isJsonNull() ? req.body.get("amount").getAsDouble() : 0;
            if (amount <= 0) throw ApiException.badRequest("付款金额必须大于 0");
            String remark = ApiServer.trimOrNull(req.bodyString("remark"));
            ctx.db.db().exec("INSERT INTO supplier_payments(supplier_id, supplier_name, amount, remark, operator, create_time) VALUES(?,?,?,?,?,?)",
                    id, sup.getString("name"), ApiServer.round2(amount), remark, s.username, Seeder.now());
            ApiServer.audit(ctx, s.username, "supplier.pay", sup.getString("name"), "付款 ¥" + String.format(java.util.Locale.CHINA, "%.2f", amount));
            JsonObject o = new JsonObject();
            o.addProperty("paid", true);
            o.add("supplier", ApiServer.supplierJson(ctx, sup));
            return ApiResponse.ok(o);
        }
    }

    /** 供货商列表（可按名称/联系人/电话模糊搜索） */
    private static class SupplierListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            String keyword = ApiServer.trimOrNull(req.queryParam("keyword"));
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM suppliers");
            if (keyword != null) {
                sql.append(" WHERE name LIKE ? OR contact LIKE ? OR phone LIKE ?");
                String like = "%" + keyword + "%";
                args.add(like);
                args.add(like);
                args.add(like);
            }
            sql.append(" ORDER BY id DESC");
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
                arr.add(ApiServer.supplierJson(ctx, r));
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 供货商详情：档案 + 最近 30 条采购单 + 最近 30 条付款记录 */
    private static class SupplierDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            long id = ApiServer.longQuery(req, "id");
            Row s = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
            if (s == null) throw ApiException.notFound("未找到供货商: " + id);
            String name = s.getString("name");
            JsonObject o = ApiServer.supplierJson(ctx, s);
            // 采购单按 supplier_id 关联，旧单无 supplier_id 时按名称匹配
            JsonArray orders = new JsonArray();
            for (Row r : ctx.db.db().query(
                    "SELECT * FROM purchase_orders WHERE supplier_id = ? OR (supplier_id IS NULL AND supplier = ?) ORDER BY order_no DESC LIMIT 30",
                    id, name)) {
                orders.add(ApiServer.purchaseOrderJson(r));
            }
            o.add("orders", orders);
            JsonArray pays = new JsonArray();
            for (Row r : ctx.db.db().query(
                    "SELECT * FROM supplier_payments WHERE supplier_id = ? ORDER BY id DESC LIMIT 30", id)) {
                pays.add(ApiServer.supplierPaymentJson(r));
            }
            o.add("payments", pays);
            return ApiResponse.ok(o);
        }
    }

    /** 删除供货商（尚有应付未结清时拒绝） */
    private static class SupplierDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            long id;
            try { id = Long.parseLong(req.pathParam("id")); }
            catch (NumberFormatException e) { throw ApiException.badRequest("供货商id无效"); }
            Row row = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
            if (row == null) throw ApiException.notFound("未找到供货商: " + id);
            double payable = ApiServer.supplierJson(ctx, row).get("payable").getAsDouble();
            if (payable > 0.005) {
                throw ApiException.badRequest("该供货商尚有应付未结清（¥"
                        + String.format(java.util.Locale.CHINA, "%.2f", payable)
                        + "），请先结清后再删除");
            }
            ctx.db.db().exec("DELETE FROM suppliers WHERE id = ?", id);
            ApiServer.audit(ctx, s.username, "supplier.delete", row.getString("name"), "删除供货商档案");
            JsonObject o = new JsonObject();
            o.addProperty("deleted", true);
            return ApiResponse.ok(o);
        }
    }

    private static class StoreProfileHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 店铺名称与手机号至少填一项；为空的一项按空串保存
            String storeName = req.bodyString("storeName");
            String phone = req.bodyString("phone");
            boolean nameEmpty = storeName == null || storeName.trim().isEmpty();
            boolean phoneEmpty = phone == null || phone.trim().isEmpty();
            if (nameEmpty && phoneEmpty) {
                throw ApiException.badRequest("请填写店铺名称或手机号");
            }
            if (!phoneEmpty && !PhoneUtil.isMobile(phone)) {
                throw ApiException.badRequest("手机号格式不正确");
            }
            LicenseService lic = ApiServer.licenseOf(ctx);
            lic.saveShopInfo(
                    nameEmpty ? "" : storeName.trim(),
                    phoneEmpty ? "" : PhoneUtil.normalize(phone));
            return ApiResponse.ok(ApiServer.merchantInfo(ctx));
        }
    }

    private static class StockWarningHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 库存不高于预警数量的商品
            ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            JsonArray arr = new JsonArray();
            for (Row g : ctx.db.db().query(
                    "SELECT * FROM goods WHERE warn_qty > 0 AND stock_qty <= warn_qty ORDER BY barcode")) {
                arr.add(ApiServer.goodsJson(g));
            }
            return ApiResponse.ok(arr);
        }
    }
}

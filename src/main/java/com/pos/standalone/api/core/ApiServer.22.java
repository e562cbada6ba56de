package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.DbBackup;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Rows;
import com.pos.standalone.api.db.Seeder;

import fi.iki.elonen.NanoHTTPD;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    /** 读取全部业务配置（需 BACK_ROLE 权限）。 */
    private static class ConfigGetHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            JsonObject o = new JsonObject();
            for (Row r : ctx.db.db().query("SELECT key, value FROM config"))
                o.addProperty(r.getString("key"), r.getString("value"));
            return ApiResponse.ok(o);
        }
    }

    /**
     * 保存收银设置（需 BACK_ROLE 权限）。
     * <p>
     * {@code allow_pos_quick_add}（0/1）/ {@code price_change_limit}（≥0）/ {@code allow_negative_stock}（0/1），
     * 每项可选（缺项不改），在同一事务内写入 {@code config} 表。
     * <p>
     * 审计：{@code audit.action='config.save'}（细节记本次写入的 key=value）。
     */
    static class ConfigSaveHandler implements ApiHandler {
        private ConfigSaveHandler() {}

        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            boolean hasQuickAdd = hasBodyKey(req, "allow_pos_quick_add");
            boolean hasLimit    = hasBodyKey(req, "price_change_limit");
            boolean hasNegative = hasBodyKey(req, "allow_negative_stock");
            if (!hasQuickAdd && !hasLimit && !hasNegative)
                throw ApiException.badRequest("没有可保存的配置项");
            final int quickAdd;
            if (hasQuickAdd) {
                quickAdd = (int) req.bodyDouble("allow_pos_quick_add", -1);
                if (quickAdd != 0 && quickAdd != 1) throw ApiException.badRequest("allow_pos_quick_add 只能为 0/1");
            } else quickAdd = 0;
            final int limit;
            if (hasLimit) {
                limit = (int) req.bodyDouble("price_change_limit", -1);
                if (limit < 0) throw ApiException.badRequest("改价上限不能为负（0=不限制）");
            } else limit = 0;
            final int negative;
            if (hasNegative) {
                negative = (int) req.bodyDouble("allow_negative_stock", -1);
                if (negative != 0 && negative != 1) throw ApiException.badRequest("allow_negative_stock 只能为 0/1");
            } else negative = 0;
            ctx.db.db().inTransaction(() -> {
                if (hasQuickAdd) ctx.db.db().exec("UPDATE config SET value = ? WHERE key = 'allow_pos_quick_add'", String.valueOf(quickAdd));
                if (hasLimit)    ctx.db.db().exec("UPDATE config SET value = ? WHERE key = 'price_change_limit'", String.valueOf(limit));
                if (hasNegative) ctx.db.db().exec("UPDATE config SET value = ? WHERE key = 'allow_negative_stock'", String.valueOf(negative));
            });
            StringBuilder detail = new StringBuilder();
            if (hasQuickAdd) detail.append("allow_pos_quick_add=").append(quickAdd);
            if (hasLimit)    { if (detail.length() > 0) detail.append(", "); detail.append("price_change_limit=").append(limit); }
            if (hasNegative) { if (detail.length() > 0) detail.append(", "); detail.append("allow_negative_stock=").append(negative); }
            audit(ctx, operatorOf(req, ctx), "config.save", null, detail.toString());
            return ApiResponse.ok(new JsonObject());
        }
    }

    /**
     * 运行时所需的只读配置（登录即可读）。
     * <p>
     * 与 {@link ConfigGetHandler} 的区别：那个需要 {@code BACK_ROLE} 且返回整表，这里只给 3 项：
     * <ul>
     *   <li>{@code allow_pos_quick_add} —— 收银员能否手动补录商品（0/1）</li>
     *   <li>{@code price_change_limit} —— 收银员单次改价上限（0 = 不限制）</li>
     *   <li>{@code allow_negative_stock} —— 是否允许负库存（0/1）</li>
     * </ul>
     */
    private static class ConfigRuntimeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            JsonObject o = new JsonObject();
            for (Row r : ctx.db.db().query(
                    "SELECT key, value FROM config WHERE key IN ('allow_pos_quick_add','price_change_limit','allow_negative_stock')"))
                o.addProperty(r.getString("key"), r.getString("value"));
            return ApiResponse.ok(o);
        }
    }

    /** 收银结算中的一行商品明细。 */
    private static class CheckoutLine {
        String barcode;
        double cost;
        boolean isWeight;
        double memberPrice;
        String name;
        double origPrice;
        double price;
        double qty;
    }

    /**
     * 修改自己的密码（需登录）。
     * <p>校验 {@code oldPassword}（sha256 比对）+ 新密码长度（≥ 6 位）→ 写新 hash + 清 {@code fail_count}/{@code lock_until}。
     * <p>审计 {@code audit.action='auth.changePassword'}（细节不录密码）。
     */
    private static class ChangePasswordHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            String oldPwd = req.bodyString("oldPassword");
            String newPwd = req.bodyString("newPassword");
            if (oldPwd == null || oldPwd.isEmpty()) throw ApiException.badRequest("请输入原密码");
            if (newPwd == null || newPwd.length() < 6) throw ApiException.badRequest("新密码至少 6 位");
            Row user = ctx.db.db().query("SELECT password FROM users WHERE username = ?", s.username).first();
            if (user == null || !Seeder.sha256(oldPwd).equals(user.getString("password")))
                throw ApiException.badRequest("原密码不正确");
            ctx.db.db().exec("UPDATE users SET password = ?, fail_count = 0, lock_until = NULL WHERE username = ?",
                    Seeder.sha256(newPwd), s.username);
            audit(ctx, s.username, "auth.changePassword", s.username, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /**
     * 从备份数据恢复全部业务数据（需 BACK_SETTING_BACKUP）。
     * <p>{@code data} 为已解析的备份 JSON，交给 {@link DbBackup#restore}；其参数错误按 400 返回。审计 {@code backup.import}。
     */
    private static class BackupImportHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_BACKUP");
            JsonObject data = (req.body.has("data") && !req.body.get("data").isJsonNull())
                    ? req.body.getAsJsonObject("data") : null;
            if (data == null) throw ApiException.badRequest("缺少 data");
            try {
                DbBackup.restore(ctx.db.db(), data);
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest(e.getMessage());
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "backup.import", null, "从备份文件恢复全部业务数据");
            return ApiResponse.ok(ok);
        }
    }

    /**
     * 全量导出业务数据（需 {@code BACK_SETTING_BACKUP} 权限并通过敏感操作校验）。
     * <p>调 {@link DbBackup#export}，不落审计。返回 {@code {ok,data}}。
     */
    private static class BackupExportHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_BACKUP");
            requireSensitive(req, ctx);
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.add("data", DbBackup.export(ctx.db.db()));
            return ApiResponse.ok(o);
        }
    }

    /**
     * 登出：按请求 token 吊销本次会话（{@link TokenStore#revoke}）。
     * <p>没有对应会话的 token（服务 token）不吊销，返回 {@code revoked=false}。不落审计。
     */
    private static class AuthRevokeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ctx.tokens.getSession(req.token);
            JsonObject o = new JsonObject();
            if (s == null) {                       // 无会话：服务 token 不做吊销
                o.addProperty("revoked", false);
                o.addProperty("reason", "服务 token 不做吊销");
                return ApiResponse.ok(o);
            }
            ctx.tokens.revoke(req.token);
            // 非本机会话释放其占用的设备位（本机会话未占位）
            if (!isLoopback(req.remoteIp)) ctx.deviceSlots.release(DeviceSlots.keyOf(req.remoteIp, req.header("x-device-mc")));
            o.addProperty("revoked", true);
            o.addProperty("username", s.username);
            return ApiResponse.ok(o);
        }
    }

    /** 当前登录用户的角色与排序后的权限列表。 */
    private static class AuthPermissionsHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            // role_permissions 按角色展平
            Set<String> perms = new HashSet<>();
            for (Row row : ctx.db.db().query("SELECT perm FROM role_permissions WHERE role = ?", s.role))
                perms.add(row.getString("perm"));
            JsonArray arr = new JsonArray(); List<String> sorted = new ArrayList<>(perms); Collections.sort(sorted);
            for (String p : sorted) arr.add(p);
            JsonObject o = new JsonObject();
            o.addProperty("username", s.username);
            o.addProperty("role", s.role);
            o.add("permissions", arr);
            return ApiResponse.ok(o);
        }
    }

    /**
     * 登录。body：{ username, password }。成功 → data { token, username, role, permissions[] }。
     * 用户不存在或密码错 401 UNAUTHORIZED；账号停用 403 USER_DISABLED；非本机设备数超授权 403 DEVICE_LIMIT。
     */
    private class AuthLoginHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String username = req.bodyString("username");
            String password = req.bodyString("password");
            if (username == null || username.trim().isEmpty() || password == null || password.isEmpty())
                throw ApiException.badRequest("用户名和密码不能为空");

            // 登录失败限流按「用户名:对端 IP」计数
            String failKey = username.trim() + ":" + (req.remoteIp == null ? "" : req.remoteIp);
            if (ctx.tokens.loginBlocked(failKey))
                throw ApiException.locked("登录失败次数过多，请 60 秒后重试");

            Rows rows = ctx.db.db().query("SELECT * FROM users WHERE username = ?", username.trim());
            if (rows.isEmpty()) {
                throw new ApiException(401, "UNAUTHORIZED", "用户名或密码错误");
            }
            Row user = rows.first();
            // 账号停用
            if (user.getInt("status") != 1) {
                throw new ApiException(403, "USER_DISABLED", "账号已停用");
            }
            // 锁定检查（lock_until 窗口内拒绝登录）
            String lockUntil = user.getString("lock_until");
            if (lockUntil != null && !lockUntil.isEmpty()) {
                LocalDateTime until = LocalDateTime.parse(lockUntil);
                if (LocalDateTime.now().isBefore(until))
                    throw ApiException.locked("密码错误次数过多，账号已锁定至 " + lockUntil);
            }
            String hashed = Seeder.sha256(password);
            if (!hashed.equals(user.getString("password"))) {
                ctx.tokens.recordFail(failKey);                       // 登录失败限流计数
                // 连续 3 次密码错误锁定账号 10 分钟
                int fails = user.getInt("fail_count") + 1;
                if (fails >= 3) {
                    ctx.db.db().exec("UPDATE users SET fail_count = 0, lock_until = ? WHERE username = ?",
                            LocalDateTime.now().plusMinutes(10).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), username.trim());
                } else {
                    ctx.db.db().exec("UPDATE users SET fail_count = ? WHERE username = ?", fails, username.trim());
                }
                throw new ApiException(401, "UNAUTHORIZED", "用户名或密码错误");
            }
            ctx.db.db().exec("UPDATE users SET fail_count = 0, lock_until = NULL WHERE username = ?", username.trim());
            ctx.tokens.recordSuccess(failKey);            // 登录成功清除限流计数
            // 非本机登录需占用授权设备位，数量取自授权服务
            if (!isLoopback(req.remoteIp)) {
                int quota = licenseService(ctx).siteDevicesNow();
                if (quota >= 1) {
                    String slotKey = DeviceSlots.keyOf(req.remoteIp, req.header("x-device-mc"));
                    DeviceSlots.Outcome seat = ctx.deviceSlots.handle(slotKey, true, quota);
                    if (seat == DeviceSlots.Outcome.DENIED)
                        throw new ApiException(403, "DEVICE_LIMIT", "站点数已满（授权 " + quota
                                + " 台设备同时在线，含主机）：请让其它设备退出登录或关闭其 APP 后重试");
                }
            }
            Set<String> perms = new HashSet<>();
            for (Row row : ctx.db.db().query("SELECT perm FROM role_permissions WHERE role = ?", user.getString("role")))
                perms.add(row.getString("perm"));
            String token = ctx.tokens.createSession(user.getString("username"), user.getString("role"), perms);

            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            o.addProperty("username", user.getString("username"));
            o.addProperty("role", user.getString("role"));
            JsonArray arr = new JsonArray();
            List<String> sorted = new ArrayList<>(perms); Collections.sort(sorted);
            for (String p : sorted) arr.add(p);
            o.add("permissions", arr);
            return ApiResponse.ok(o);
        }
    }

}

package com.pos.standalone.api.core;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.ScaleBarcodeParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** API 服务器。 */
public class ApiServer extends NanoHTTPD {

    private static final Set<String> PUBLIC_PATHS = new HashSet<>(Arrays.asList(
            "/api/health", "/api/auth/login", "/api/license/status",
            "/api/upgrade/login-check", "/api/auth/force-reset-password", "/api/license/refresh",
            "/api/device/online"));

    private final ApiContext ctx;

    private static class GoodsFields {
        String barcode, name, category, unit, shortName, scalePlu;
        double costPrice, salePrice, stockQty, warnQty;
        Boolean manageStock, disabled;
        Double memberPrice;
        boolean isWeight;
    }

    private static class CheckoutLine {
        String barcode, name;
        double qty, price, cost;
        double origPrice;             // 原价
        double memberPrice;
        boolean isWeight;
    }

    private static byte[] readFully(InputStream in, long len) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        while (total < len) {
            int want = (int) Math.min(buf.length, len - total);
            int n = in.read(buf, 0, want);
            if (n < 0) break;           // 客户端提前断开/声明长度有误时安全收尾
            bos.write(buf, 0, n);
            total += n;
        }
        return bos.toByteArray();
    }

    // ==================== 鉴权辅助 ====================
    /** 必须已登录。 */
    public static TokenStore.Session requireLogin(ApiRequest req, ApiContext ctx) {
        TokenStore.Session s = ctx.tokens.getSession(req.token);
        if (s == null) throw ApiException.unauthorized("未登录");
        return s;
    }

    /** 必须拥有 perms 中任意一个权限。 */
    public static TokenStore.Session requirePerm(ApiRequest req, ApiContext ctx, String... perms) {
        TokenStore.Session s = requireLogin(req, ctx);
        for (String p : perms) {
            if (s.permissions.contains(p)) return s;
        }
        throw ApiException.noPermission();
    }

    /** 操作人：已登录取用户名，否则记为“系统”。 */
    static String operatorOf(ApiRequest req, ApiContext ctx) {
        TokenStore.Session s = ctx.tokens.getSession(req.token);
        return s == null || s.username == null ? "系统" : s.username;
    }

    /** 审计日志（写入失败不影响业务）。 */
    static void audit(ApiContext ctx, String operator, String action, String target, String detail) {
        try {
            com.pos.standalone.api.db.OperationLog.log(ctx.db.db(), operator, action, target, detail);
        } catch (RuntimeException ignored) { }
    }

    /** 是否管理接口：备份/授权/用户账号/设置。 */
    static boolean isAdminPath(String uri) {
        return uri.startsWith("/api/backup") || uri.startsWith("/api/license") || uri.startsWith("/api/user")
                || uri.startsWith("/api/settings");
    }

    /** 是否环回地址。 */
    static boolean isLoopback(String ip) {
        return ip != null && ("127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip));
    }

    static void requireLocal(NanoHTTPD.IHTTPSession session) {
        if (!isLoopback(session.getRemoteIpAddress()))
            throw new ApiException(403, "NO_PERMISSION", "无权从远程访问管理接口");
    }

    /**
     * 远程设备并发席位限制：本地/环回地址不受限；登录与免检接口直通；
     * 心跳只为已登录的设备续租；其余请求按 "IP + X-Device-Mc" 识别设备，席位满额时拒绝。
     */
    private void enforceDeviceSlot(NanoHTTPD.IHTTPSession session, String uri, String token) {
        String ip = session.getRemoteIpAddress();
        if (isLoopback(ip)) return;
        boolean heartbeat = "/api/health".equals(uri);
        if (!heartbeat && ("/api/auth/login".equals(uri) || PUBLIC_PATHS.contains(uri))) return;
        int quota = licenseService(ctx).siteDevicesNow();   // 席数 < 1 不限制
        if (quota < 1) return;
        String key = DeviceSlots.keyOf(ip, headerIgnoreCase(session, "x-device-mc"));
        if (heartbeat) {
            // 心跳：有有效 token 才续租
            if (ctx.tokens.getSession(token) != null) ctx.deviceSlots.handle(key, true, quota);
            return;
        }
        boolean seated = (ctx.tokens.getSession(token) != null);
        if (ctx.deviceSlots.handle(key, seated, quota) == DeviceSlots.Outcome.DENIED)
            throw new ApiException(403, "DEVICE_LIMIT", "站点数已满（授权 " + quota
                    + " 台设备同时在线，含主机）：请让其它设备退出登录或关闭其 APP 后重试");
    }

    /** 敏感操作需重新验证：currentPassword 必须等于当前登录用户密码。 */
    static void requireSensitive(ApiRequest req, ApiContext ctx) {
        TokenStore.Session s = ctx.tokens.getSession(req.token);
        String username = s == null ? null : s.username;
        String pwd = req.bodyString("currentPassword");
        if (pwd == null || pwd.isEmpty()) pwd = req.queryParam("currentPassword");
        if (username == null || username.trim().isEmpty() || pwd == null || pwd.isEmpty()) {
            throw ApiException.badRequest("敏感操作需要重新验证登录密码");
        }
        Row user = ctx.db.db().query("SELECT password FROM users WHERE username = ?", username.trim()).first();
        if (user == null || !Seeder.sha256(pwd).equals(user.getString("password"))) {
            throw ApiException.badRequest("敏感操作需要重新验证登录密码");
        }
    }

    private static String cell(List<String> row, int idx) {
        return idx < row.size() ? row.get(idx) : "";
    }

    private static double parseNum(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        try { return Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { throw ApiException.badRequest("数字格式错误: " + s); }
    }

    private static boolean isTruthy(String s) {
        return s != null && (s.trim().equals("是") || s.trim().equalsIgnoreCase("true")
                || s.trim().equals("1") || s.trim().equalsIgnoreCase("y"));
    }

    /** 资料字段校验 */
    private static void validateGoods(ApiContext ctx, GoodsFields f) {
        if (f.barcode == null || f.barcode.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
        if (f.name == null || f.name.trim().isEmpty()) throw ApiException.badRequest("名称不能为空");
        if (f.costPrice < 0 || f.salePrice < 0 || f.warnQty < 0 || f.stockQty < 0)
            throw ApiException.badRequest("价格、预警库存和期初库存不能为负数");
        if (f.memberPrice != null && f.memberPrice < 0) throw ApiException.badRequest("会员价不能为负数");
        f.barcode = f.barcode.trim();
        f.name = f.name.trim();
        if (f.category != null) { f.category = f.category.trim(); if (f.category.isEmpty()) f.category = null; }
        if (f.unit != null) { f.unit = f.unit.trim(); if (f.unit.isEmpty()) f.unit = null; }
        if (f.shortName != null) f.shortName = f.shortName.trim();
        if (f.isWeight) {
            String plu;
            try { plu = ScaleBarcodeParser.normalizePlu(f.scalePlu); }
            catch (IllegalArgumentException e) { throw ApiException.badRequest(e.getMessage()); }
            if (plu == null) throw ApiException.badRequest("称重商品必须填写秤PLU");
            f.scalePlu = plu;
            Row dup = ctx.db.db().query("SELECT barcode FROM goods WHERE scale_plu = ? AND is_weight_goods = 1 AND barcode != ?",
                    plu, f.barcode).first();
            if (dup != null) throw ApiException.conflict("秤PLU已被其他称重商品使用: " + dup.getString("barcode"));
        } else {
            f.scalePlu = null;
        }
    }

    /** 分配下一个未被占用的 QD+8位递增内部条码。 */
    private static String genInternalBarcode(ApiContext ctx) {
        Pattern p = Pattern.compile("^QD\\d{1,8}$");
        long max = 0;
        for (Row row : ctx.db.db().query("SELECT barcode FROM goods WHERE barcode LIKE 'QD%'")) {
            String b = row.getString("barcode");
            if (b != null && p.matcher(b).matches()) {
                try { max = Math.max(max, Long.parseLong(b.substring(2))); } catch (NumberFormatException ignored) { }
            }
        }
        for (long n = max + 1; n <= max + 100000L; n++) {
            String code = "QD" + String.format(Locale.ROOT, "%08d", n);
            boolean used = !ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", code).isEmpty()
                    || !ctx.db.db().query("SELECT barcode FROM goods_barcodes WHERE barcode = ? LIMIT 1", code).isEmpty();
            if (!used) return code;
        }
        throw ApiException.badRequest("内部条码分配失败，请重试");
    }

    /** 条码被谁占用（用于多码全局唯一校验），返回商品名；selfBarcode 自身排除 */
    private static String findBarcodeOwner(ApiContext ctx, String code, String selfBarcode) {
        Row g = ctx.db.db().query("SELECT name FROM goods WHERE barcode = ? AND barcode <> ?", code, selfBarcode).first();
        if (g != null) return g.getString("name");
        Row a = ctx.db.db().query(
                "SELECT g.name FROM goods_barcodes gb JOIN goods g ON g.barcode = gb.goods_barcode " +
                "WHERE gb.barcode = ? AND gb.goods_barcode <> ? LIMIT 1", code, selfBarcode).first();
        return a == null ? null : a.getString("name");
    }

    /**
     * 新增/更新商品。新增 = goods 行 + 期初建档 stock_flow。
     * @return true 新建 / false 更新
     */
    private static boolean upsertGoods(ApiContext ctx, GoodsFields f, String operator, boolean fromPos) {
        boolean exists = !ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", f.barcode).isEmpty();
        String now = Seeder.now();
        ctx.db.db().inTransaction(() -> {
            if (exists) {
                ctx.db.db().exec(
                        "UPDATE goods SET name=?, category=?, unit=?, cost_price=?, sale_price=?, member_price=?, " +
                        "warn_qty=?, is_weight_goods=?, scale_plu=?, short_name=CASE WHEN ? THEN ? ELSE short_name END, " +
                        "manage_stock=COALESCE(?, manage_stock), disabled=COALESCE(?, disabled) WHERE barcode=?",
                        f.name, f.category, f.unit, f.costPrice, f.salePrice,
                        f.memberPrice == null ? f.salePrice : f.memberPrice,
                        f.warnQty, f.isWeight ? 1 : 0, f.scalePlu,
                        f.shortName == null ? 0 : 1, (f.shortName == null || f.shortName.isEmpty()) ? null : f.shortName,
                        f.manageStock == null ? null : (f.manageStock ? 1 : 0),
                        f.disabled == null ? null : (f.disabled ? 1 : 0),
                        f.barcode);
            } else {
                ctx.db.db().exec(
                        "INSERT INTO goods(barcode, name, category, unit, short_name, cost_price, sale_price, " +
                        "member_price, stock_qty, warn_qty, is_weight_goods, scale_plu, manage_stock, disabled, " +
                        "create_source, create_operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        f.barcode, f.name, f.category, f.unit,
                        (f.shortName == null || f.shortName.isEmpty()) ? null : f.shortName,
                        f.costPrice, f.salePrice,
                        f.memberPrice == null ? f.salePrice : f.memberPrice,
                        f.stockQty, f.warnQty, f.isWeight ? 1 : 0, f.scalePlu,
                        (f.manageStock == null || f.manageStock) ? 1 : 0,
                        (f.disabled != null && f.disabled) ? 1 : 0,
                        fromPos ? "前台" : "后台", operator, now);
                if (f.stockQty != 0) {
                    ctx.db.db().exec(
                            "INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, " +
                            "balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                            f.barcode, "期初建档", fromPos ? "前台建档" : "建档", f.stockQty, f.costPrice, f.costPrice,
                            f.stockQty * f.costPrice, f.stockQty, operator, now);
                }
            }
        });
        return !exists;
    }

    private static com.google.gson.JsonObject checkOrderJson(Row o) {
        com.google.gson.JsonObject j = new com.google.gson.JsonObject();
        j.addProperty("checkNo", o.getString("check_no"));
        j.addProperty("itemCount", o.getLong("item_count"));
        j.addProperty("adjustedCount", o.getLong("adjusted_count"));
        j.addProperty("operator", o.getString("operator"));
        j.addProperty("createTime", o.getString("create_time"));
        return j;
    }

    private static com.google.gson.JsonObject purchaseOrderJson(Row o) {
        com.google.gson.JsonObject j = new com.google.gson.JsonObject();
        j.addProperty("orderNo", o.getString("order_no"));
        j.addProperty("supplier", o.getString("supplier"));
        j.addProperty("supplierId", o.getLong("supplier_id"));
        j.addProperty("source", o.getString("source"));
        j.addProperty("itemCount", o.getDouble("item_count"));
        j.addProperty("totalQty", o.getDouble("total_qty"));
        j.addProperty("totalAmount", o.getDouble("total_amount"));
        j.addProperty("operator", o.getString("operator"));
        j.addProperty("remark", o.getString("remark"));
        j.addProperty("createTime", o.getString("create_time"));
        return j;
    }

    /** 采购单号 CG+毫秒时间戳（与销售单号 XS 同位数同口径；碰撞顺延）。 */
    private static String nextPurchaseOrderNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "CG" + t.format(fmt);
        while (ctx.db.db().query("SELECT order_no FROM purchase_orders WHERE order_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "CG" + t.format(fmt);
        }
        return no;
    }

    /** 销售单号 XS+毫秒时间戳（碰撞顺延 1ms 重算）。 */
    private static String nextSaleOrderNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "XS" + t.format(fmt);
        while (ctx.db.db().query("SELECT order_no FROM sales WHERE order_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "XS" + t.format(fmt);
        }
        return no;
    }

    /** 盘点单号 PD+毫秒时间戳（与销售单号 XS/采购单号 CG 同口径：碰撞顺延 1ms 重算）。 */
    private static String nextCheckOrderNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "PD" + t.format(fmt);
        while (ctx.db.db().query("SELECT check_no FROM check_orders WHERE check_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "PD" + t.format(fmt);
        }
        return no;
    }

    private static String trimOrNull(String v) { if (v == null) return null; String t = v.trim(); return t.isEmpty() ? null : t; }

    /** 采购退货单号 CT+毫秒时间戳（碰撞顺延 1ms，与 CG/XS/PD 同口径）。 */
    private static String nextPurchaseRefundNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "CT" + t.format(fmt);
        while (ctx.db.db().query("SELECT refund_no FROM purchase_refunds WHERE refund_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "CT" + t.format(fmt);
        }
        return no;
    }

    private static com.google.gson.JsonObject purchaseRefundJson(Row o) {
        com.google.gson.JsonObject j = new com.google.gson.JsonObject();
        j.addProperty("refundNo", o.getString("refund_no"));
        j.addProperty("orderNo", o.getString("order_no"));
        j.addProperty("supplier", o.getString("supplier"));
        j.addProperty("supplierId", o.getLong("supplier_id"));
        j.addProperty("itemCount", o.getDouble("item_count"));
        j.addProperty("totalQty", o.getDouble("total_qty"));
        j.addProperty("totalAmount", o.getDouble("total_amount"));
        j.addProperty("operator", o.getString("operator"));
        j.addProperty("remark", o.getString("remark"));
        j.addProperty("createTime", o.getString("create_time"));
        return j;
    }

    private static com.google.gson.JsonObject purchaseRefundItemJson(Row it) {
        com.google.gson.JsonObject i = new com.google.gson.JsonObject();
        i.addProperty("barcode", it.getString("barcode"));
        i.addProperty("name", it.getString("name"));
        i.addProperty("qty", it.getDouble("qty"));
        i.addProperty("inPrice", it.getDouble("in_price"));
        i.addProperty("amount", it.getDouble("amount"));
        return i;
    }

    /** 供应商项 JSON（附应付、累计采购/已付/退货汇总；金额二位小数） */
    private static com.google.gson.JsonObject supplierJson(ApiContext ctx, Row s) {
        long id = s.getLong("id");
        String name = s.getString("name");
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("contact", s.getString("contact"));
        o.addProperty("phone", s.getString("phone"));
        o.addProperty("remark", s.getString("remark"));
        o.addProperty("createTime", s.getString("create_time"));
        double purchase = 0;
        Row pt = ctx.db.db().query(
                "SELECT SUM(total_amount) AS t FROM purchase_orders WHERE supplier_id = ? OR (supplier_id IS NULL AND supplier = ?)",
                id, name).first();
        if (pt != null && pt.getString("t") != null) purchase = pt.getDouble("t");
        double paid = 0;
        Row pd = ctx.db.db().query("SELECT SUM(amount) AS t FROM supplier_payments WHERE supplier_id = ?", id).first();
        if (pd != null && pd.getString("t") != null) paid = pd.getDouble("t");
        double refunded = 0;
        Row rf = ctx.db.db().query(
                "SELECT SUM(total_amount) AS t FROM purchase_refunds WHERE supplier_id = ? OR (supplier_id IS NULL AND supplier = ?)",
                id, name).first();
        if (rf != null && rf.getString("t") != null) refunded = rf.getDouble("t");
        o.addProperty("purchaseTotal", round2(purchase));
        o.addProperty("paidTotal", round2(paid));
        o.addProperty("refundTotal", round2(refunded));
        o.addProperty("payable", round2(purchase - paid - refunded));
        return o;
    }

    private static com.google.gson.JsonObject supplierPaymentJson(Row r) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", r.getLong("id"));
        o.addProperty("supplierId", r.getLong("supplier_id"));
        o.addProperty("supplierName", r.getString("supplier_name"));
        o.addProperty("amount", r.getDouble("amount"));
        o.addProperty("remark", r.getString("remark"));
        o.addProperty("operator", r.getString("operator"));
        o.addProperty("createTime", r.getString("create_time"));
        return o;
    }

    private static long longQuery(ApiRequest req, String key) {
        String v = req.queryParam(key);
        if (v == null) return 0;
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** 是否改价：price 与原价不同，且不等于会员价（会员价视为合规不记录） */
    private static boolean priceChanged(CheckoutLine line) {
        if (Math.abs(line.price - line.origPrice) <= 1e-9) return false;          // 未改价
        if (line.memberPrice > 0 && Math.abs(line.price - line.memberPrice) <= 1e-9) return false; // 会员价合规
        return true;
    }

    /** 读取数字型配置项（未配置/非法返回默认值） */
    private static double configDouble(ApiContext ctx, String key, double def) {
        Row r = ctx.db.db().query("SELECT value FROM config WHERE key = ?", key).first();
        if (r == null || r.getString("value") == null) return def;
        try { return Double.parseDouble(r.getString("value").trim()); }
        catch (NumberFormatException e) { return def; }
    }

}

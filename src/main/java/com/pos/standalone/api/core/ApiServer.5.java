package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.SqlDatabase;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.common.LakalaClient;
import com.pos.standalone.common.YeepayClient;
import com.pos.standalone.license.LicenseService;

import fi.iki.elonen.NanoHTTPD;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.LongSupplier;

public class ApiServer extends NanoHTTPD {

    // ===== 报表 helper（库存 / 成本明细，纯读） =====

    /** t = [期初数量, 期初金额, 入库数量, 入库金额, 出库数量, 出库金额]；数量为 0 的显示列输出 null。 */
    private static JsonObject costDetailJson(String barcode, String name, String category,
                                      double[] t) {
        double beginQty = t[0], beginAmt = t[1], inQty = t[2], inAmt = t[3], outQty = t[4], outAmt = t[5];
        // Example: begin 10 qty / 50 amount, in 5 / 30, out 3 / 18 gives end 12 qty and 62 amount.
        double endQty = beginQty + inQty - outQty;
        double endAmt = beginAmt + inAmt - outAmt;
        JsonObject o = new JsonObject();
        o.addProperty("barcode", barcode);
        o.addProperty("name", name);
        o.addProperty("category", category);
        // The display columns use null when a quantity is exactly 0, so the cell shows blank
        // instead of 0. The *2 columns always carry the number.
        o.addProperty("beginQty", beginQty == 0 ? null : round4(beginQty));
        o.addProperty("beginQty2", round4(beginQty));
        o.addProperty("beginAmount", round2(beginAmt));
        o.addProperty("inQty", inQty == 0 ? null : round4(inQty));
        o.addProperty("inQty2", round4(inQty));
        // A zero quantity gives a price of 0 instead of dividing by zero. Otherwise 30 / 0 would
        // give Infinity, or 0 / 0 would give NaN, in the JSON.
        o.addProperty("inPrice", inQty == 0 ? 0 : round4(inAmt / inQty));
        o.addProperty("inAmount", round2(inAmt));
        o.addProperty("outQty", outQty == 0 ? null : round4(outQty));
        o.addProperty("outQty2", round4(outQty));
        o.addProperty("outPrice", outQty == 0 ? 0 : round4(outAmt / outQty));
        o.addProperty("outAmount", round2(outAmt));
        o.addProperty("endQty", round4(endQty));
        // From the example above, endCost is 62 / 12 = 5.1667. It is 0 when the ending quantity is
        // 0, including when in and out cancel out.
        o.addProperty("endCost", endQty == 0 ? 0 : round4(endAmt / endQty));
        o.addProperty("endAmount", round2(endAmt));
        return o;
    }

    /** 成本明细报表：商品维度期初/入/出/期末。 */
    private static JsonArray costDetailArray(ApiContext ctx, String[] range,
                                       String category, String kw) {
        // "1=1" lets each optional filter be appended as " AND ..." without checking whether it is
        // the first one.
        StringBuilder sb = new StringBuilder("SELECT * FROM goods WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (category != null && !category.trim().isEmpty()) { sb.append(" AND category = ?"); params.add(category.trim()); }
        if (kw != null && !kw.trim().isEmpty()) {
            sb.append(" AND (barcode LIKE ? OR name LIKE ?)");
            // The keyword is added twice because the clause has two placeholders, barcode and
            // name. The params order must match the "?" order.
            params.add("%" + kw.trim() + "%"); params.add("%" + kw.trim() + "%");
        }
        sb.append(" ORDER BY barcode");
        JsonArray arr = new JsonArray();
        // This runs one stock_flow query per goods row, so the cost grows with the number of
        // goods.
        for (Row g : ctx.db.db().query(sb.toString(), params.toArray())) {
            Iterable<Row> flows = ctx.db.db().query(
                    "SELECT * FROM stock_flow WHERE barcode = ? ORDER BY id", g.getString("barcode"));
            // range[0] and range[1] are the period bounds. The t layout is the one documented on
            // costDetailJson.
            double[] t = partitionFlows(flows, range[0], range[1]);
            arr.add(costDetailJson(g.getString("barcode"), g.getString("name"),
                    g.getString("category"), t));
        }
        return arr;
    }

    /** 数量区间汇总：按商品 期初/入/出/期末，不带关键字。 */
    private static JsonArray stockDetailArray(ApiContext ctx, String[] range, String category) {
        return stockDetailArray(ctx, range, category, null);
    }

    /** 数量区间汇总：按商品 期初/入/出/期末。 */
    private static JsonArray stockDetailArray(ApiContext ctx, String[] range, String category, String kw) {
        StringBuilder sb = new StringBuilder("SELECT * FROM goods WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (category != null && !category.trim().isEmpty()) { sb.append(" AND category = ?"); params.add(category.trim()); }
        if (kw != null && !kw.trim().isEmpty()) {
            sb.append(" AND (barcode LIKE ? OR name LIKE ?)");
            params.add("%" + kw.trim() + "%"); params.add("%" + kw.trim() + "%");
        }
        sb.append(" ORDER BY barcode");
        JsonArray arr = new JsonArray();
        for (Row g : ctx.db.db().query(sb.toString(), params.toArray())) {
            Iterable<Row> flows = ctx.db.db().query(
                    "SELECT * FROM stock_flow WHERE barcode = ? ORDER BY id", g.getString("barcode"));
            double[] t = partitionFlows(flows, range[0], range[1]);
            JsonObject o = new JsonObject();
            o.addProperty("barcode", g.getString("barcode"));
            o.addProperty("name", g.getString("name"));
            o.addProperty("category", g.getString("category"));
            o.addProperty("beginQty", round4(t[0]));
            o.addProperty("inQty", round4(t[2]));
            o.addProperty("outQty", round4(t[4]));
            // The ending quantity is computed from unrounded values and rounded once. This matches
            // endQty in costDetailJson.
            o.addProperty("endQty", round4(t[0] + t[2] - t[4]));
            arr.add(o);
        }
        return arr;
    }

    /** 库存总表行：数量 / 成本 / 库存金额（库存×成本）。 */
    private static JsonArray inventoryArray(ApiContext ctx) {
        JsonArray arr = new JsonArray();
        for (Row g : ctx.db.db().query(
                "SELECT barcode, name, category, stock_qty, warn_qty, cost_price, sale_price, disabled FROM goods ORDER BY barcode")) {
            double qty = g.getDouble("stock_qty");
            double cost = g.getDouble("cost_price");
            JsonObject o = new JsonObject();
            o.addProperty("barcode", g.getString("barcode"));
            o.addProperty("name", g.getString("name"));
            o.addProperty("category", g.getString("category"));
            o.addProperty("stockQty", round4(qty));
            o.addProperty("warnQty", round4(g.getDouble("warn_qty")));
            o.addProperty("costPrice", round2(cost));
            // Stock amount is computed from the unrounded qty and cost, then rounded. For example,
            // 3 × 2.555 = 7.665 becomes 7.67 (subject to round2), not 3 × round2(2.555).
            o.addProperty("stockAmount", round2(qty * cost));
            o.addProperty("salePrice", round2(g.getDouble("sale_price")));
            o.addProperty("disabled", g.getBoolean("disabled"));
            arr.add(o);
        }
        return arr;
    }

    // ===== 配置 helper =====

    private static String configGet(ApiContext ctx, String key, String def) {
        Object v = ctx.db.db().scalar("SELECT value FROM config WHERE key = ?", key);
        return v == null ? def : String.valueOf(v);
    }

    private static int configGetInt(ApiContext ctx, String key, int def) {
        // The default is turned into a string first, so a missing key parses back to def. A blank
        // or non-numeric stored value also returns def.
        try { return Integer.parseInt(configGet(ctx, key, String.valueOf(def)).trim()); }
        catch (NumberFormatException e) { return def; }
    }

    private static void configSet(ApiContext ctx, String key, String value) {
        ctx.db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES(?, ?)", key, value);
    }

    /** 把库里的打印机 config（vid/pid/charset/print_auto）推到 DeviceStub 内存。 */
    private static void syncDeviceConfig(ApiContext ctx) {
        // Any exception here is silently dropped, and nothing is reported to the caller.
        try {
            // -1 is passed on when the printer vid or pid is unset or not a number.
            int vid = configGetInt(ctx, "printer_vid", -1);
            int pid = configGetInt(ctx, "printer_pid", -1);
            String charset = configGet(ctx, "printer_charset", "GBK").trim();
            // Any value other than "0", including an empty string, turns auto-print on.
            boolean auto = !"0".equals(configGet(ctx, "print_auto", "1").trim());
            DeviceStub.configure(vid, pid, charset, auto);
        } catch (Exception ignored) { }
    }

    // ===== 小票配置 =====

    /** 读 config 值，缺省为空串，去除首尾空白。 */
    private static String configValue(SqlDatabase db, String key) {
        Object v = db.scalar("SELECT value FROM config WHERE key = ?", key);
        return v == null ? "" : v.toString().trim();
    }

    /**
     * 读商铺信息 + 开关，回填到回执 JSON。商铺信息仅在配置非空时设。
     */
    private static void applyReceiptConfig(SqlDatabase db, JsonObject o) {
        String v;
        if (!(v = configValue(db, "shop_name")).isEmpty())     o.addProperty("shopName", v);
        if (!(v = configValue(db, "shop_address")).isEmpty())  o.addProperty("shopAddress", v);
        if (!(v = configValue(db, "shop_phone")).isEmpty())    o.addProperty("shopPhone", v);
        if (!(v = configValue(db, "footer_text")).isEmpty())   o.addProperty("footerText", v);
        // Only the exact value "80" selects 80 mm. Anything else, including a missing key, gives
        // 58.
        o.addProperty("width",       "80".equals(configValue(db, "receipt_width")) ? "80" : "58");
        // A missing or empty switch counts as on. Only "0" turns it off.
        o.addProperty("showTime",    !"0".equals(configValue(db, "receipt_show_time")));
        o.addProperty("showOperator",!"0".equals(configValue(db, "receipt_show_operator")));
        o.addProperty("showMember",  !"0".equals(configValue(db, "receipt_show_member")));
        o.addProperty("showDiscount",!"0".equals(configValue(db, "receipt_show_discount")));
        o.addProperty("showPayMethod",!"0".equals(configValue(db, "receipt_show_paymethod")));
    }

    // ===== 本机商户信息 =====

    /** 本机商户信息 → {customerId, storeName, phone}。customerId 即本机机器码；商户名称 / 手机号取自
     *  许可信息中的 license_shop_name / license_phone，缺省为空串。 */
    private static JsonObject merchantInfo(ApiContext ctx) {
        LicenseService lic = licenseOf(ctx);
        JsonObject o = new JsonObject();
        o.addProperty("customerId", lic.machineCode());
        String shop = lic.get("license_shop_name"), phone = lic.get("license_phone");
        o.addProperty("storeName", shop == null ? "" : shop);
        o.addProperty("phone", phone == null ? "" : phone);
        return o;
    }

    /** 基于本地库键值存储、以系统时间为时钟的许可服务。 */
    private static LicenseService licenseOf(ApiContext ctx) {
        // Each call builds a new LicenseService over the local database, using wall-clock time.
        LongSupplier clock = System::currentTimeMillis;
        return new LicenseService(new DbKvStore(ctx.db), clock);
    }

    /**
     * 构造易宝客户端：参数优先从本地 config 读取，缺省回落内置值。
     * 商户号未配置时抛 400（引导到 系统设置→易宝支付 填写）。
     */
    private static YeepayClient yeepayClient(ApiContext ctx) {
        String mchNo = configGet(ctx, "yb_mch_no", "");
        // Only the merchant number is required. The other Yeepay settings fall back to
        // placeholders.
        if (mchNo.isEmpty()) {
            throw com.pos.standalone.api.core.ApiException.badRequest(
                    "易宝支付未配置：请在「系统设置→易宝支付」填写商户号");
        }
        String appKey    = configGet(ctx, "yb_app_key", "");
        if (appKey.isEmpty())    appKey    = "YOUR_YEEPAY_APP_KEY";
        String privateKey = configGet(ctx, "yb_private_key", "");
        if (privateKey.isEmpty()) privateKey = "YOUR_YEEPAY_PRIVATE_KEY";
        // An empty url is passed through unchanged.
        String url        = configGet(ctx, "yb_url", "");
        return new YeepayClient(url, mchNo, appKey, privateKey, localIpv4());
    }

    /** 构造拉卡拉客户端：参数优先从本地 config 读取，缺省回落内置值；
     *  商户号或终端号未配置时抛 400（引导到 系统设置→拉卡拉支付 填写）。 */
    private static LakalaClient lakalaClient(ApiContext ctx) {
        String mchNo  = configGet(ctx, "lk_mch_no", "");
        String termNo = configGet(ctx, "lk_term_no", "");
        // Both the merchant number and the terminal number must be set before any other setting is
        // read.
        if (mchNo.isEmpty() || termNo.isEmpty()) {
            throw com.pos.standalone.api.core.ApiException.badRequest(
                    "拉卡拉支付未配置：请在「系统设置→拉卡拉支付」填写商户号与终端号");
        }
        String appId      = configGet(ctx, "lk_app_id", "");
        if (appId.isEmpty())      appId      = "YOUR_LAKALA_APP_ID";
        String serialNo   = configGet(ctx, "lk_serial_no", "");
        if (serialNo.isEmpty())   serialNo   = "YOUR_LAKALA_SERIAL_NO";
        String privateKey = configGet(ctx, "lk_private_key", "");
        if (privateKey.isEmpty()) privateKey = "YOUR_LAKALA_PRIVATE_KEY";
        String url        = configGet(ctx, "lk_url", "");
        return new LakalaClient(url, appId, serialNo, privateKey, mchNo, termNo, localIpv4());
    }

    /** 本机 IPv4：取第一个已启用、非回环网卡上的非回环 IPv4，取不到退回 "127.0.0.1"。 */
    private static String localIpv4() {
        try {
            Enumeration<NetworkInterface> nifs =
                    NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, so this is
            // checked before iterating.
            while (nifs != null && nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                // Interfaces that are down or loopback are skipped. The first match in enumeration
                // order wins, so on machines with several network cards the choice depends on that
                // order.
                if (!nif.isUp() || nif.isLoopback()) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) { }
        // This is reached when nothing matched or the lookup threw.
        return "127.0.0.1";
    }

    // ===== 路由辅助 =====

    /**
     * body 的 enabled 字段（数字 / 布尔）归一化为 1/0；
     * 缺省、null 或其他类型时返回 def。
     */
    private static int bodyEnabled(ApiRequest r, int def) {
        if (!r.body.has("enabled") || r.body.get("enabled").isJsonNull()) return def;
        JsonElement e = r.body.get("enabled");
        // Any non-zero number maps to 1. For example, 2 gives 1, and 0.5 truncates to 0 and gives
        // 0.
        if (e.getAsJsonPrimitive().isNumber()) return e.getAsInt() != 0 ? 1 : 0;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        // A string value such as "true" is not parsed, and def is returned.
        return def;
    }

    /** 支付方式行转 JSON 对象。 */
    private static JsonObject payMethodJson(Row r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.getLong("id"));
        o.addProperty("name", r.getString("name"));
        o.addProperty("sort", r.getInt("sort"));
        o.addProperty("enabled", r.getInt("enabled"));
        return o;
    }

    /**
     * body 含该字段时，把小票开关以 "1"/"0" 写入对应 config key。
     */
    private static void saveReceiptSwitch(ApiRequest req, ApiContext ctx,
                                           String bodyKey, String configKey) {
        // When the field is absent, the stored value is left unchanged instead of being reset.
        if (!req.body.has(bodyKey)) return;
        configSet(ctx, configKey, req.bodyBool(bodyKey, true) ? "1" : "0");
    }

    /** config 开关：除 "0" 外均视为开启（缺省开启）。 */
    private static boolean configGetSwitch(ApiContext ctx, String key) {
        // The value is trimmed, so " 0 " also counts as off. A missing key defaults to "1", which
        // means on.
        return !"0".equals(configGet(ctx, key, "1").trim());
    }
}

package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.cloud.CloudSettings;
import com.pos.standalone.common.DateText;
import com.pos.standalone.common.EscPos;

import fi.iki.elonen.NanoHTTPD;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ApiServer extends NanoHTTPD {
    private final ApiContext ctx;

    /** 查看盘点单明细(账面 + 实盘 + 差异)。 */
    private static class StockCheckDetailHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_CHECK", "BACK_STOCK_IN");
            String checkNo = req.pathParam("checkNo");
            Row o = ctx.db.db().query(
                    "SELECT * FROM check_orders WHERE check_no = ?", checkNo).first();
            // An unknown check number gets a 404. A check with no item rows returns an empty items
            // array.
            if (o == null) throw ApiException.notFound("未找到盘点记录: " + checkNo);
            JsonObject j = checkOrderJson(o);
            JsonArray items = new JsonArray();
            // Items come back in id order.
            for (Row it : ctx.db.db().query(
                    "SELECT * FROM check_items WHERE check_no = ? ORDER BY id", checkNo)) {
                JsonObject le = new JsonObject();
                le.addProperty("barcode", it.getString("barcode"));
                le.addProperty("name", it.getString("name"));
                le.addProperty("bookQty", it.getDouble("book_qty"));
                le.addProperty("actualQty", it.getDouble("actual_qty"));
                le.addProperty("diff", it.getDouble("diff"));
                items.add(le);
            }
            j.add("items", items);
            return ApiResponse.ok(j);
        }
    }

    // ─── 交接班 ──────────────────────────────────────────────────────

    /** 登录即可:按日期(缺省为今天)出当前登录员的交接班报表。 */
    private static class ShiftReportHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            String date = req.queryParam("date");
            // A blank or missing date falls back to today as yyyy-MM-dd, for example 2026-09-02.
            if (date == null || date.trim().isEmpty()) date = LocalDate.now().toString();
            else date = date.trim();
            // The report always covers the logged-in user's own shift; no user parameter is read.
            return ApiResponse.ok(shiftReportJson(ctx, date, s.username));
        }
    }

    /** 登录即可:交接班,出小票并记审计。 */
    private static class ShiftCloseHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            String date = req.bodyString("date", "");
            if (date == null || date.trim().isEmpty()) {
                date = LocalDate.now().toString();
            } else {
                date = date.trim();
            }
            // The date must pass normalization before anything is printed or audited, and the
            // normalized form is what goes into the report and the audit entry.
            String norm = DateText.normalize(date);
            if (norm == null) {
                throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
            }
            date = norm;
            String summary = req.bodyString("summary", "");
            boolean selfPrint = req.bodyBool("selfPrint", false);
            // selfPrint 时把小票 JSON 交给客户端打印,否则本机打印;出错不影响交班
            JsonObject reportJson = null;
            try {
                reportJson = shiftReportJson(ctx, date, s.username);
                reportJson.addProperty("printTime", LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                applyReceiptConfig(ctx.db.db(), reportJson);
                if (selfPrint) {
                    reportJson.addProperty("clientPrint", true);
                } else {
                    DeviceStub.print(EscPos.shift(reportJson));
                }
            } catch (Exception e) {
                reportJson = null;
            }
            audit(ctx, operatorOf(req, ctx), "shift.close", date,
                    summary == null || summary.isEmpty() ? null : summary);
            // The report comes back only when the client asked to print it itself and building it
            // succeeded; local printing and failures both answer with an empty object.
            return ApiResponse.ok(selfPrint && reportJson != null ? reportJson : new JsonObject());
        }
    }

    // ─── 渠道号管理 ──────────────────────────────────────────────────

    /**
     * 保存升级配置:测试口令、test/prod 的 latest/force 版本号及下载地址。
     * 每个字段独立校验(缺省 = 跳过,只改提交的字段)。
     */
    private static class SettingsUpgradeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_CHANNEL");
            // Each field is checked just before it is written, not all checked up front.
            String pw = req.bodyString("testPassword");
            if (pw != null) {
                // A password sent as blank is rejected rather than cleared; an absent one is left
                // as it is.
                if (pw.trim().isEmpty()) throw ApiException.badRequest("测试口令不能为空");
                configSet(ctx, "upgrade_test_password", pw.trim());
            }
            saveVersion(req, ctx, "testLatest", "upgrade_test_latest");
            saveVersion(req, ctx, "prodLatest", "upgrade_prod_latest");
            saveVersion(req, ctx, "testForce", "upgrade_test_force");
            saveVersion(req, ctx, "prodForce", "upgrade_prod_force");
            saveUrl(req, ctx, "testUrl", "upgrade_test_url");
            saveUrl(req, ctx, "prodUrl", "upgrade_prod_url");
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.upgrade", null, null);
            return ApiResponse.ok(ok);
        }
        /**
         * An absent field leaves the stored value alone. " 12 " is stored as "12", while "1.2" and
         * values beyond the int range fail to parse and are reported as not an integer. Zero is
         * allowed.
         */
        private static void saveVersion(ApiRequest req, ApiContext ctx, String field, String key) {
            String v = req.bodyString(field);
            if (v == null) return;
            int n; try { n = Integer.parseInt(v.trim()); }
            catch (NumberFormatException e) { throw ApiException.badRequest(field + " 必须是整数"); }
            if (n < 0) throw ApiException.badRequest(field + " 不能为负数");
            configSet(ctx, key, String.valueOf(n));
        }
        private static void saveUrl(ApiRequest req, ApiContext ctx, String field, String key) {
            String v = req.bodyString(field);
            // An absent field leaves the stored value; any present value, including an empty one,
            // is stored trimmed with no format check.
            if (v == null) return;
            // 空字符串允许清空
            configSet(ctx, key, v.trim());
        }
    }

    // ─── 小票配置 ────────────────────────────────────────────────────

    /**
     * 保存店名/地址/电话/收尾语/纸宽,以及可选的打印机参数和小票显示开关。
     * 店名等字段缺省按空串保存;打印机参数缺省则跳过。
     */
    private static class SettingsReceiptSaveHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            String width = req.bodyString("width", "58");
            // Exact match with no trimming, so " 80" is rejected; a missing width means 58.
            if (!"58".equals(width) && !"80".equals(width)) {
                throw ApiException.badRequest("纸宽仅支持 58/80: " + width);
            }
            // Unlike the printer fields, a missing shop field is saved as an empty string and
            // overwrites what was stored.
            String shopName = req.bodyString("shopName", "");
            configSet(ctx, "shop_name", shopName.trim());
            configSet(ctx, "shop_address", req.bodyString("shopAddress", "").trim());
            configSet(ctx, "shop_phone", req.bodyString("shopPhone", "").trim());
            configSet(ctx, "footer_text", req.bodyString("footerText", "").trim());
            configSet(ctx, "receipt_width", width);
            // 打印机 VID/PID:可选;非空必须是 1-5 位数字
            if (req.body.has("printerVid")) {
                String v = req.bodyString("printerVid", "").trim();
                if (!v.isEmpty() && !v.matches("\\d{1,5}")) {
                    throw ApiException.badRequest("打印机 VID 不合法: " + v);
                }
                configSet(ctx, "printer_vid", v);
            }
            if (req.body.has("printerPid")) {
                String v = req.bodyString("printerPid", "").trim();
                if (!v.isEmpty() && !v.matches("\\d{1,5}")) {
                    throw ApiException.badRequest("打印机 PID 不合法: " + v);
                }
                configSet(ctx, "printer_pid", v);
            }
            if (req.body.has("printerCharset")) {
                String cs = req.bodyString("printerCharset", "GBK").trim();
                // The charset is stored with the case it was sent in, such as "utf-8"; the receipt
                // read handler compares it ignoring case.
                if (!"GBK".equalsIgnoreCase(cs) && !"UTF-8".equalsIgnoreCase(cs)) {
                    throw ApiException.badRequest("打印编码仅支持 GBK / UTF-8: " + cs);
                }
                configSet(ctx, "printer_charset", cs);
            }
            if (req.body.has("printAuto")) {
                configSet(ctx, "print_auto", req.bodyBool("printAuto", true) ? "1" : "0");
            }
            saveReceiptSwitch(req, ctx, "showTime", "receipt_show_time");
            saveReceiptSwitch(req, ctx, "showOperator", "receipt_show_operator");
            saveReceiptSwitch(req, ctx, "showMember", "receipt_show_member");
            saveReceiptSwitch(req, ctx, "showDiscount", "receipt_show_discount");
            saveReceiptSwitch(req, ctx, "showPayMethod", "receipt_show_paymethod");
            // Runs after every setting is written, so the device sync sees the new values.
            syncDeviceConfig(ctx);
            audit(ctx, operatorOf(req, ctx), "settings.receipt", null,
                    shopName.trim().isEmpty() ? "店名未设置" : "店名 " + shopName.trim());
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            return ApiResponse.ok(ok);
        }
    }

    /** 重打已有订单的小票。 */
    private static class SaleReprintHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_REPRINT");
            String orderNo = req.bodyString("orderNo");
            if (orderNo == null || orderNo.trim().isEmpty())
                throw ApiException.badRequest("订单号不能为空");
            // Existence is checked with the trimmed order number before the receipt is built, so
            // an unknown order gets a 404.
            if (ctx.db.db().query("SELECT order_no FROM sales WHERE order_no = ?",
                    orderNo.trim()).isEmpty())
                throw ApiException.notFound("未找到订单");
            JsonObject receipt = saleReceiptJson(ctx.db.db(), orderNo.trim());
            // With selfPrint the client prints from the returned JSON; otherwise the receipt is
            // printed here and still returned.
            if (req.bodyBool("selfPrint", false)) {
                receipt.addProperty("clientPrint", true);
            } else {
                DeviceStub.print(EscPos.receipt(receipt));
            }
            return ApiResponse.ok(receipt);
        }
    }

    /** 拉卡拉商户参数:商户号/终端号/地址/应用ID/序列号/私钥。 */
    private static class SettingsLakalaHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_PAY");
            String mchNo = req.bodyString("mchNo");
            // The merchant and terminal numbers are both required and checked before anything is
            // written.
            if (mchNo == null || mchNo.trim().isEmpty())
                throw ApiException.badRequest("商户号不能为空");
            String termNo = req.bodyString("termNo");
            if (termNo == null || termNo.trim().isEmpty())
                throw ApiException.badRequest("终端号不能为空");
            configSet(ctx, "lk_mch_no", mchNo.trim());
            configSet(ctx, "lk_term_no", termNo.trim());
            String url = req.bodyString("url");
            // Optional fields: null leaves the stored value, while an empty string (after
            // trimming) clears it.
            if (url != null) configSet(ctx, "lk_url", url.trim());
            String appId = req.bodyString("appId");
            if (appId != null) configSet(ctx, "lk_app_id", appId.trim());
            String serialNo = req.bodyString("serialNo");
            if (serialNo != null) configSet(ctx, "lk_serial_no", serialNo.trim());
            String privateKey = req.bodyString("privateKey");
            if (privateKey != null) configSet(ctx, "lk_private_key", privateKey.trim());
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.lakala", mchNo.trim(),
                    "终端号 " + termNo.trim());
            return ApiResponse.ok(ok);
        }
    }

    /** 支付商户参数:商户号/地址/AppKey/私钥/密钥(空则不改)。 */
    private static class SettingsPayHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_PAY");
            String mchNo = req.bodyString("mchNo");
            if (mchNo == null || mchNo.trim().isEmpty())
                throw ApiException.badRequest("商户号不能为空");
            configSet(ctx, "yb_mch_no", mchNo.trim());
            String url = req.bodyString("url");
            if (url != null) configSet(ctx, "yb_url", url.trim());
            String appKey = req.bodyString("appKey");
            if (appKey != null) configSet(ctx, "yb_app_key", appKey.trim());
            String privateKey = req.bodyString("privateKey");
            if (privateKey != null) configSet(ctx, "yb_private_key", privateKey.trim());
            String key = req.bodyString("key");
            // Unlike the other fields, a blank key leaves the stored key unchanged, so this form
            // cannot clear it. A blank private key does clear the stored one.
            if (key != null && !key.trim().isEmpty()) configSet(ctx, "yb_key", key.trim());
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.pay", mchNo.trim(), null);
            return ApiResponse.ok(ok);
        }
    }

    /** 设备模式:本机角色(单机/总机/分机)+ 总机 IP + 本机 API 端口。 */
    private static class SettingsModeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_MODE");
            String mode = req.bodyString("appMode");
            if (mode == null || (!"SINGLE".equalsIgnoreCase(mode)
                    && !"MASTER".equalsIgnoreCase(mode) && !"SLAVE".equalsIgnoreCase(mode))) {
                throw ApiException.badRequest("非法模式: " + mode);
            }
            // The port arrives as a number and is truncated to an int, so 18080.9 becomes 18080; a
            // missing port means 18080, and values too large to fit become Integer.MAX_VALUE and
            // are rejected below.
            int port = (int) req.bodyDouble("port", 18080);
            if (port < 1 || port > 65535) throw ApiException.badRequest("端口必须在 1-65535 之间");
            String masterIp = req.bodyString("masterIp", "");
            // The mode is stored with the case it was sent in, such as "slave", because the check
            // above ignores case. The master IP is stored as sent, even in SINGLE mode.
            configSet(ctx, "app_mode", mode);
            configSet(ctx, "master_ip", masterIp.trim());
            configSet(ctx, "api_port", String.valueOf(port));
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.mode", mode, "端口 " + port);
            return ApiResponse.ok(ok);
        }
    }

    /** 云端接入:SaaS 地址 + 中转主机与端口,保存即启用。 */
    private static class SettingsCloudHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_MODE");
            String saas = req.bodyString("saasUrl");
            String host = req.bodyString("relayHost");
            String port = req.bodyString("relayPort");
            if (saas == null || saas.trim().isEmpty()) throw ApiException.badRequest("请填写 SAAS 地址");
            if (host == null || host.trim().isEmpty()) throw ApiException.badRequest("请填写中转地址");
            int p;
            // A missing port is parsed as "", which throws and is reported as not a number.
            try { p = Integer.parseInt(port == null ? "" : port.trim()); }
            catch (NumberFormatException e) { throw ApiException.badRequest("中转端口必须是数字"); }
            if (p < 1 || p > 65535) throw ApiException.badRequest("中转端口不合法");
            configSet(ctx, "cloud_saas_url", saas.trim());
            configSet(ctx, "cloud_relay_host", host.trim());
            configSet(ctx, "cloud_relay_port", String.valueOf(p));
            // Saving this form always turns cloud access on; nothing here turns it off.
            configSet(ctx, "cloud_enabled", "1");
            return ApiResponse.ok();
        }
    }

    /** 各设置页回显当前配置(敏感值脱敏)。 */
    private static class SettingsConfigGetHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 任一设置页权限即可读:设备/模式/支付/更新/备份
            requirePerm(req, ctx, "BACK_SETTING_DEVICE","BACK_SETTING_MODE","BACK_SETTING_PAY","BACK_SETTING_CHANNEL","BACK_SETTING_BACKUP");
            JsonObject o = new JsonObject();
            o.addProperty("app_mode", configGet(ctx, "app_mode", "SINGLE"));
            o.addProperty("master_ip", configGet(ctx, "master_ip", ""));
            o.addProperty("api_port", configGetInt(ctx, "api_port", 18080));
            o.addProperty("upgrade_channel", configGet(ctx, "upgrade_channel", "prod"));
            o.addProperty("upgrade_test_latest", configGet(ctx, "upgrade_test_latest", "0"));
            o.addProperty("upgrade_prod_latest", configGet(ctx, "upgrade_prod_latest", "0"));
            o.addProperty("upgrade_test_force", configGet(ctx, "upgrade_test_force", "0"));
            o.addProperty("upgrade_prod_force", configGet(ctx, "upgrade_prod_force", "0"));
            o.addProperty("upgrade_test_url", configGet(ctx, "upgrade_test_url", ""));
            o.addProperty("upgrade_prod_url", configGet(ctx, "upgrade_prod_url", ""));
            o.addProperty("yb_mch_no", configGet(ctx, "yb_mch_no", ""));
            o.addProperty("yb_url", configGet(ctx, "yb_url", ""));
            o.addProperty("yb_app_key", configGet(ctx, "yb_app_key", ""));
            String ybKey = configGet(ctx, "yb_key", "");
            // Secrets come back as "***" when set and "" when not, so the page can tell whether
            // one exists without seeing it. The app key and merchant numbers are returned in full.
            o.addProperty("yb_key", ybKey.isEmpty() ? "" : "***");           // 密钥敏感:只回显是否已设
            String ybPrivateKey = configGet(ctx, "yb_private_key", "");
            o.addProperty("yb_private_key", ybPrivateKey.isEmpty() ? "" : "***");  // 私钥敏感:只回显是否已导入
            o.addProperty("lk_mch_no", configGet(ctx, "lk_mch_no", ""));
            o.addProperty("lk_term_no", configGet(ctx, "lk_term_no", ""));
            o.addProperty("lk_url", configGet(ctx, "lk_url", ""));
            String lkPrivateKey = configGet(ctx, "lk_private_key", "");
            o.addProperty("lk_private_key", lkPrivateKey.isEmpty() ? "" : "***");  // 私钥敏感:只回显是否已导入
            // Cloud values are read through CloudSettings rather than configGet, so their defaults
            // come from CloudSettings.
            CloudSettings cl = CloudSettings.load(new DbKvStore(ctx.db));
            o.addProperty("cloud_saas_url", cl.saasBaseUrl);
            o.addProperty("cloud_relay_host", cl.relayHost);
            o.addProperty("cloud_relay_port", cl.relayPort);
            o.addProperty("cloud_enabled", cl.enabled ? "1" : "0");
            return ApiResponse.ok(o);
        }
    }

    /** 返回当前小票配置(用于本地回显)。 */
    private static class SettingsReceiptGetHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            JsonObject o = new JsonObject();
            o.addProperty("shopName", configGet(ctx, "shop_name", ""));
            o.addProperty("shopAddress", configGet(ctx, "shop_address", ""));
            o.addProperty("shopPhone", configGet(ctx, "shop_phone", ""));
            o.addProperty("footerText", configGet(ctx, "footer_text", ""));
            // Anything other than "80" is shown as 58, so the page always gets one of the two
            // supported widths.
            o.addProperty("width", "80".equals(configGet(ctx, "receipt_width", "58").trim()) ? "80" : "58");
            o.addProperty("printerVid", configGet(ctx, "printer_vid", ""));
            o.addProperty("printerPid", configGet(ctx, "printer_pid", ""));
            o.addProperty("printerCharset", "UTF-8".equalsIgnoreCase(configGet(ctx, "printer_charset", "GBK").trim()) ? "UTF-8" : "GBK");
            // Only an explicit "0" means off; a missing value or any other text reads as on.
            o.addProperty("printAuto", !"0".equals(configGet(ctx, "print_auto", "1").trim()));
            o.addProperty("showTime", configGetSwitch(ctx, "receipt_show_time"));
            o.addProperty("showOperator", configGetSwitch(ctx, "receipt_show_operator"));
            o.addProperty("showMember", configGetSwitch(ctx, "receipt_show_member"));
            o.addProperty("showDiscount", configGetSwitch(ctx, "receipt_show_discount"));
            o.addProperty("showPayMethod", configGetSwitch(ctx, "receipt_show_paymethod"));
            return ApiResponse.ok(o);
        }
    }

}

package com.pos.standalone.api.core;

import android.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.common.CsvUtil;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ApiServer extends NanoHTTPD {

    /** 从注册机读取 /upgrade/<channel>/version.json，失败重试一次；结果附带 baseUrl。 */
    private static JsonObject fetchHostedUpgrade(String channel, ApiContext ctx) {
        String base = configGet(ctx, "license_server", "");
        base = base == null ? "" : base.trim();
        if (base.isEmpty()) {
            base = "http://upgrade.example";
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.isEmpty()) {
            return null;
        }
        String url = base + "/upgrade/" + channel + "/version.json";
        OkHttpClient http = new OkHttpClient.Builder().connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(8L, TimeUnit.SECONDS).build();
        for (int attempt = 1; attempt <= 2; attempt++) {
            okhttp3.Response resp = null;
            try {
                resp = http.newCall(new Request.Builder().url(url).build()).execute();
                if (!resp.isSuccessful() || resp.body() == null) {
                    upgradeLog("\u6ce8\u518c\u673a\u672a\u63d0\u4f9b\u5347\u7ea7\u4fe1\u606f " + url
                            + "\uff1aHTTP " + resp.code());
                    return null;
                }
                JsonObject m = JsonParser.parseString(resp.body().string()).getAsJsonObject();
                m.addProperty("baseUrl", base);
                upgradeLog("\u6ce8\u518c\u673a\u5347\u7ea7\u4fe1\u606f\u53d6\u81ea " + url
                        + (attempt > 1 ? "\uff08\u7b2c " + attempt + " \u6b21\u5c1d\u8bd5\uff09" : ""));
                return m;
            } catch (Exception e) {
                upgradeLog("\u53d6\u6ce8\u518c\u673a\u5347\u7ea7\u4fe1\u606f\u5931\u8d25 " + url
                        + (attempt > 1 ? "\uff08\u5df2\u91cd\u8bd5\uff09" : "\uff0c\u91cd\u8bd5\u4e00\u6b21")
                        + "\uff1a" + e);
            } finally {
                if (resp != null) {
                    resp.close();
                }
            }
        }
        return null;
    }

    private static void upgradeLog(String msg) {
        try {
            Log.i("QDUpgrade", msg);
        } catch (Throwable e) {
            // 非 Android 环境下退回标准输出
            System.out.println("[QDUpgrade] " + msg);
        }
    }

    private static int hostedInt(JsonObject hosted, String field, int fallback) {
        try {
            return hosted.has(field) ? hosted.get(field).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String hostedString(JsonObject hosted, String field, String fallback) {
        try {
            if (hosted.has(field) && !hosted.get(field).isJsonNull()) {
                String v = hosted.get(field).getAsString().trim();
                return v.isEmpty() ? fallback : v;
            }
            return fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String hostedUrl(JsonObject hosted, String channel) {
        String apk;
        if (hosted.has("apkUrl")) {
            apk = hosted.get("apkUrl").getAsString();
        } else {
            apk = "/upgrade/" + channel + "/app.apk";
        }
        return hosted.get("baseUrl").getAsString() + apk;
    }

    /** 将注册机返回的 patch / patches 复制到结果中，相对地址补全为绝对地址。 */
    private static void attachPatch(JsonObject out, JsonObject hosted) {
        if (hosted == null || !hosted.has("baseUrl")) {
            return;
        }
        if (hosted.has("patch") && hosted.get("patch").isJsonObject()) {
            out.add("patch", absolutePatchUrl(hosted.getAsJsonObject("patch"), hosted));
        }
        if (hosted.has("patches") && hosted.get("patches").isJsonArray()) {
            JsonArray arr = new JsonArray();
            for (JsonElement el : hosted.getAsJsonArray("patches")) {
                if (el.isJsonObject()) {
                    arr.add(absolutePatchUrl(el.getAsJsonObject(), hosted));
                }
            }
            if (arr.size() > 0) {
                out.add("patches", arr);
            }
        }
    }

    private static JsonObject absolutePatchUrl(JsonObject src, JsonObject hosted) {
        JsonObject p = src.deepCopy();
        if (p.has("patchUrl") && p.get("patchUrl").isJsonPrimitive()) {
            String u = p.get("patchUrl").getAsString().trim();
            if (u.startsWith("/")) {
                p.addProperty("patchUrl", hosted.get("baseUrl").getAsString() + u);
            }
        }
        return p;
    }

    // 升级检查：优先读本地 upgrade_<ch>_* 配置；未配置下载地址时改取注册机的 version.json。
    private static JsonObject buildFrontCheck(ApiContext ctx, int versionCode) {
        String channel = configGet(ctx, "upgrade_channel", "prod");
        if (!"test".equals(channel)) {
            channel = "prod";
        }
        int latest = configGetInt(ctx, "upgrade_" + channel + "_latest", 0);
        int forceLine = configGetInt(ctx, "upgrade_" + channel + "_force", 0);
        String url = configGet(ctx, "upgrade_" + channel + "_url", "");
        String latestName = configGet(ctx, "upgrade_" + channel + "_name", "");
        String changelog = configGet(ctx, "upgrade_" + channel + "_changelog", "");
        JsonObject hosted = null;
        boolean checked;
        if (!url.isEmpty()) {
            checked = true;
        } else {
            hosted = fetchHostedUpgrade(channel, ctx);
            if (hosted != null) {
                latest = hostedInt(hosted, "versionCode", latest);
                forceLine = hostedInt(hosted, "force", forceLine);
                url = hostedUrl(hosted, channel);
                latestName = hostedString(hosted, "versionName", latestName);
                changelog = hostedString(hosted, "changelog", changelog);
                checked = true;
            } else {
                checked = false;
            }
        }
        boolean needUpdate = versionCode < latest && !url.isEmpty();
        JsonObject o = new JsonObject();
        o.addProperty("channel", channel);
        o.addProperty("checked", checked);
        o.addProperty("needUpdate", needUpdate);
        o.addProperty("force", needUpdate && forceLine > 0 && versionCode <= forceLine);
        o.addProperty("latest", latest);
        o.addProperty("latestName", latestName);
        o.addProperty("changelog", changelog != null ? changelog : "");
        o.addProperty("current", versionCode);
        o.addProperty("downloadUrl", url);
        attachPatch(o, hosted);
        return o;
    }

    private static int parseVersionCode(ApiRequest req) {
        String vc = req.queryParam("versionCode");
        try {
            return Integer.parseInt(vc == null ? "" : vc.trim());
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("versionCode \u5fc5\u987b\u662f\u6574\u6570");
        }
    }

    /** 销售明细 CSV（含结转成本与合计行）；整单优惠按小计比例分摊到各行。 */
    private static String salesCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("\u65e5\u671f,\u5355\u53f7,\u6761\u7801,\u540d\u79f0,\u6570\u91cf,\u5355\u4ef7,\u91d1\u989d,\u4f18\u60e0,\u5b9e\u6536,\u7ed3\u8f6c\u6210\u672c\n");
        double totalCost = 0.0;
        double totalAmount = 0.0;
        double totalDisc = 0.0;
        double totalPaid = 0.0;
        StringBuilder sql = new StringBuilder("SELECT si.*, sa.create_time ct, sa.total sa_total, sa.discount sa_disc FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (kw != null && !kw.trim().isEmpty()) {
            sql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
            args.add("%" + kw.trim() + "%");
            args.add("%" + kw.trim() + "%");
        }
        sql.append(" ORDER BY sa.create_time, si.id");
        for (Row it : ctx.db.db().query(sql.toString(), args.toArray())) {
            double sub = it.getDouble("subtotal");
            double cost = it.getDouble("qty") * it.getDouble("cost_price");
            double saTotal = it.getDouble("sa_total");
            double share = 0.0;
            if (saTotal > 0.0) {
                share = it.getDouble("sa_disc") * sub / saTotal;
            }
            double rowDisc = it.getDouble("orig_price") * it.getDouble("qty") - sub;
            double amount = round2(it.getDouble("orig_price") * it.getDouble("qty"));
            double rowDiscount = round2(rowDisc + share);
            double paid = round2(amount - rowDiscount);
            totalCost += cost;
            totalAmount += amount;
            totalDisc += rowDiscount;
            totalPaid += paid;
            List<String> cells = new ArrayList<>();
            cells.add(it.getString("ct"));
            cells.add(it.getString("order_no"));
            cells.add(it.getString("barcode"));
            cells.add(it.getString("name"));
            cells.add(CsvUtil.fmt(it.getDouble("qty")));
            cells.add(CsvUtil.fmt(it.getDouble("orig_price")));
            cells.add(CsvUtil.fmt(amount));
            cells.add(CsvUtil.fmt(rowDiscount));
            cells.add(CsvUtil.fmt(paid));
            cells.add(CsvUtil.fmt(cost));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        List<String> sum = new ArrayList<>();
        sum.add("\u5408\u8ba1");
        for (int i = 0; i < 5; i++) {
            sum.add("");
        }
        sum.add(CsvUtil.fmt(round2(totalAmount)));
        sum.add(CsvUtil.fmt(round2(totalDisc)));
        sum.add(CsvUtil.fmt(round2(totalPaid)));
        sum.add(CsvUtil.fmt(round2(totalCost)));
        csv.append(CsvUtil.join(sum)).append('\n');
        return csv.toString();
    }

    private static String salesDetailCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("\u65f6\u95f4,\u5355\u53f7,\u6761\u7801,\u540d\u79f0,\u6570\u91cf,\u5355\u4ef7,\u91d1\u989d,\u4f18\u60e0,\u5b9e\u6536,\u64cd\u4f5c\u5458\n");
        double total = 0.0;
        double totalDisc = 0.0;
        double totalPaid = 0.0;
        StringBuilder sql = new StringBuilder("SELECT si.barcode, si.name, si.qty, si.price, si.subtotal, si.orig_price, sa.order_no, sa.create_time, sa.operator, sa.total sa_total, sa.discount sa_disc FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (kw != null && !kw.trim().isEmpty()) {
            sql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
            args.add("%" + kw.trim() + "%");
            args.add("%" + kw.trim() + "%");
        }
        sql.append(" ORDER BY sa.create_time DESC, si.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            double sub = r.getDouble("subtotal");
            double saTotal = r.getDouble("sa_total");
            double share = 0.0;
            if (saTotal > 0.0) {
                share = r.getDouble("sa_disc") * sub / saTotal;
            }
            double rowDisc = r.getDouble("orig_price") * r.getDouble("qty") - sub;
            double amount = round2(r.getDouble("orig_price") * r.getDouble("qty"));
            double rowDiscount = round2(rowDisc + share);
            double paid = round2(amount - rowDiscount);
            total += amount;
            totalDisc += rowDiscount;
            totalPaid += paid;
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("create_time"));
            cells.add(r.getString("order_no"));
            cells.add(r.getString("barcode"));
            cells.add(r.getString("name"));
            cells.add(CsvUtil.fmt(r.getDouble("qty")));
            cells.add(CsvUtil.fmt(r.getDouble("orig_price")));
            cells.add(CsvUtil.fmt(amount));
            cells.add(CsvUtil.fmt(rowDiscount));
            cells.add(CsvUtil.fmt(paid));
            String operator = r.getString("operator");
            cells.add(operator != null ? operator : "");
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        List<String> sum = new ArrayList<>();
        sum.add("\u5408\u8ba1");
        for (int i = 0; i < 5; i++) {
            sum.add("");
        }
        sum.add(CsvUtil.fmt(round2(total)));
        sum.add(CsvUtil.fmt(round2(totalDisc)));
        sum.add(CsvUtil.fmt(round2(totalPaid)));
        sum.add("");
        csv.append(CsvUtil.join(sum)).append('\n');
        return csv.toString();
    }

    private static String priceChangeCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("\u65e5\u671f,\u5355\u53f7,\u6761\u7801,\u540d\u79f0,\u539f\u4ef7,\u65b0\u4ef7,\u5dee\u4ef7,\u64cd\u4f5c\u5458\n");
        StringBuilder sql = new StringBuilder("SELECT p.*, g.name nm FROM price_change_flow p LEFT JOIN goods g ON g.barcode = p.barcode WHERE p.create_time >= ? AND p.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (kw != null && !kw.trim().isEmpty()) {
            sql.append(" AND (p.barcode LIKE ? OR IFNULL(g.name,'') LIKE ?)");
            args.add("%" + kw.trim() + "%");
            args.add("%" + kw.trim() + "%");
        }
        sql.append(" ORDER BY p.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("create_time"));
            cells.add(r.getString("order_no"));
            cells.add(r.getString("barcode"));
            cells.add(r.getString("nm"));
            cells.add(CsvUtil.fmt(r.getDouble("orig_price")));
            cells.add(CsvUtil.fmt(r.getDouble("new_price")));
            cells.add(CsvUtil.fmt(round2(r.getDouble("new_price") - r.getDouble("orig_price"))));
            cells.add(r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    private static String rechargeCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("\u65f6\u95f4,\u624b\u673a\u53f7,\u59d3\u540d,\u7c7b\u578b,\u91d1\u989d,\u8d60\u9001,\u652f\u4ed8\u65b9\u5f0f,\u64cd\u4f5c\u5458\n");
        StringBuilder sql = new StringBuilder("SELECT rc.*, m.name nm FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.create_time >= ? AND rc.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%");
            args.add("%" + mkw.trim() + "%");
        }
        sql.append(" ORDER BY rc.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            String type = r.getString("type");
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("create_time"));
            cells.add(r.getString("phone"));
            cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add("refund".equals(type) ? "\u9000\u6b3e"
                    : "sale_refund".equals(type) ? "\u9000\u8d27\u9000\u56de" : "\u5145\u503c");
            cells.add(CsvUtil.fmt(r.getDouble("amount")));
            cells.add(CsvUtil.fmt(r.getDouble("bonus")));
            cells.add(r.getString("pay_method"));
            cells.add(r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 会员消费汇总 CSV：按手机号分组，附合计行。 */
    private static String memberConsumeCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("\u624b\u673a\u53f7,\u59d3\u540d,\u6d88\u8d39\u5355\u6570,\u6d88\u8d39\u91d1\u989d,\u79ef\u5206\u62b5\u6263,\u79ef\u5206\u83b7\u5f97\n");
        long totalOrders = 0L;
        double totalAmt = 0.0;
        double totalPaid = 0.0;
        double totalEarned = 0.0;
        StringBuilder sql = new StringBuilder("SELECT s.member_phone ph, m.name nm, COUNT(*) c, IFNULL(SUM(s.payable),0) amt, IFNULL(SUM(s.points_paid),0) pp, IFNULL(SUM(s.points_earned),0) pe FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%");
            args.add("%" + mkw.trim() + "%");
        }
        sql.append(" GROUP BY s.member_phone ORDER BY amt DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            totalOrders += r.getLong("c");
            totalAmt += r.getDouble("amt");
            totalPaid += r.getDouble("pp");
            totalEarned += r.getDouble("pe");
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("ph"));
            String name = r.getString("nm");
            cells.add(name != null ? name : "");
            cells.add(String.valueOf(r.getLong("c")));
            cells.add(CsvUtil.fmt(r.getDouble("amt")));
            cells.add(CsvUtil.fmt(r.getDouble("pp")));
            cells.add(CsvUtil.fmt(r.getDouble("pe")));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        List<String> sum = new ArrayList<>();
        sum.add("\u5408\u8ba1");
        sum.add("");
        sum.add(String.valueOf(totalOrders));
        sum.add(CsvUtil.fmt(round2(totalAmt)));
        sum.add(CsvUtil.fmt(totalPaid));
        sum.add(CsvUtil.fmt(totalEarned));
        csv.append(CsvUtil.join(sum)).append('\n');
        return csv.toString();
    }
}

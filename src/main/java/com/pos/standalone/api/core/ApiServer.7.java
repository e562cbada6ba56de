package com.pos.standalone.api.core;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.YeepayClient;
import com.pos.standalone.license.LicenseService;
import com.pos.standalone.license.LicenseSnapshot;

import fi.iki.elonen.NanoHTTPD;

/**
 * 内嵌 HTTP 接口服务（NanoHTTPD）。
 */
public class ApiServer extends NanoHTTPD {

    /** 共享上下文（含数据库访问）。 */
    private final ApiContext ctx;
    private final String licensePublicKeyB64;

    /**
     * 会员消费明细 CSV：按时间区间列出带会员手机号的销售单，可按手机号或姓名筛选。
     */
    private static String memberConsumeDetailCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("时间,单号,手机号,姓名,金额,支付方式,积分获得,积分抵扣,操作员\n");
        // Sales without a member phone (NULL or empty) are excluded. The LEFT JOIN keeps sales
        // whose phone has no member row, and those show an empty name.
        StringBuilder sql = new StringBuilder("SELECT s.*, m.name nm FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        // A null or blank keyword means no filter. The trimmed keyword is bound twice, once for
        // the phone and once for the member name.
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%"); args.add("%" + mkw.trim() + "%");
        }
        sql.append(" ORDER BY s.create_time DESC");
        // Rows come out newest first by create_time.
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("order_no"));
            cells.add(r.getString("member_phone")); cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add(CsvUtil.fmt(r.getDouble("payable"))); cells.add(r.getString("pay_method"));
            cells.add(CsvUtil.fmt(r.getDouble("points_earned"))); cells.add(CsvUtil.fmt(r.getDouble("points_paid")));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /**
     * 积分兑换明细 CSV：积分流水中 reason=积分兑换 的记录。
     * 每行：时间,手机号,姓名,商品条码,商品名称,消耗积分,单号,操作员。
     * 末尾附期间消耗积分合计与兑换笔数。
     */
    private static String pointsExchangeCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("时间,手机号,姓名,商品条码,商品名称,消耗积分,单号,操作员\n");
        double points = 0; long orders = 0;
        StringBuilder sql = new StringBuilder("SELECT pf.*, m.name nm, g.name gname FROM points_flow pf " +
                "LEFT JOIN members m ON m.phone = pf.phone " +
                "LEFT JOIN goods g ON g.barcode = pf.goods_barcode " +
                "WHERE pf.reason = '积分兑换' AND pf.create_time >= ? AND pf.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%"); args.add("%" + mkw.trim() + "%");
        }
        sql.append(" ORDER BY pf.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            // Exchange flows store chg as a negative number, so negating it gives points consumed.
            // The footer totals stay 0 when no rows match.
            orders++; points += -r.getDouble("chg");
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("phone"));
            cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add(r.getString("goods_barcode") == null ? "" : r.getString("goods_barcode"));
            cells.add(r.getString("gname") == null ? "" : r.getString("gname"));
            cells.add(CsvUtil.fmt(-r.getDouble("chg"))); // 兑换流水 chg 为负，取反
            cells.add(r.getString("biz_no") == null ? "" : r.getString("biz_no"));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        // The footer lines are appended as raw text rather than through CsvUtil.join.
        csv.append("合计消耗积分,,,,").append(CsvUtil.fmt(points)).append(",,\n");
        csv.append("兑换笔数,,,,").append(orders).append(",,\n");
        return csv.toString();
    }

    /**
     * 积分流水 CSV：按时间倒序列出积分变动，剩余 = 会员当前积分减去其后的变动。
     * 末尾附期间收入（正向变动之和）与支出（负向变动绝对值之和）合计。
     */
    private static String pointsCsv(ApiContext ctx, String[] range, String mkw) {
        String like = (mkw == null || mkw.trim().isEmpty()) ? null : "%" + mkw.trim() + "%";
        // Totals come from a separate aggregate query with the same range and keyword filter as
        // the listing. The aggregate always returns one row, and IFNULL turns an empty range into
        // 0 for both income and expense.
        Row t = (like == null)
            ? ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN chg > 0 THEN chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN chg < 0 THEN -chg ELSE 0 END),0) exp FROM points_flow WHERE create_time >= ? AND create_time <= ?", range[0], range[1]).first()
            : ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN pf.chg > 0 THEN pf.chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN pf.chg < 0 THEN -pf.chg ELSE 0 END),0) exp FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone WHERE pf.create_time >= ? AND pf.create_time <= ? AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", range[0], range[1], like, like).first();
        StringBuilder csv = new StringBuilder("时间,手机号,姓名,变动,剩余,原因,商品,单号,操作员\n");
        // The later subquery sums every flow of the same phone with a larger id, ignoring the date
        // range. This keeps the remaining balance right even when the range cuts off newer rows.
        // It relies on id order matching the order in which changes were applied.
        StringBuilder sql = new StringBuilder("SELECT pf.*, m.name nm, m.points mp, g.name gname, " +
            "(SELECT IFNULL(SUM(p2.chg),0) FROM points_flow p2 WHERE p2.phone = pf.phone AND p2.id > pf.id) later " +
            "FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone " +
            "LEFT JOIN goods g ON g.barcode = pf.goods_barcode " +
            "WHERE pf.create_time >= ? AND pf.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        if (like != null) {
            sql.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add(like); args.add(like);
        }
        sql.append(" ORDER BY pf.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("phone"));
            cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add(CsvUtil.fmt(r.getDouble("chg")));
            // Remaining balance walks back from the member's current points: remaining = mp -
            // later. For example, with 120 points now and later changes of +30 and -10, later = 20
            // and this row shows 100. It shows "-" when no member row matches the phone.
            cells.add(r.isNull("mp") ? "-" : CsvUtil.fmt(round4(r.getDouble("mp") - r.getDouble("later"))));
            cells.add(r.getString("reason"));
            cells.add(r.getString("gname") == null ? "" : r.getString("gname"));
            cells.add(r.getString("biz_no") == null ? "" : r.getString("biz_no"));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        // 末行合计收入 / 支出。
        java.util.List<String> fi = new java.util.ArrayList<>();
        // Each footer row has 9 cells to match the header: the label, two blanks, the total under
        // the 变动 column, then five blanks.
        fi.add("合计收入"); fi.add(""); fi.add(""); fi.add(CsvUtil.fmt(t.getDouble("inc")));
        for (int i=0;i<5;i++) fi.add("");
        csv.append(CsvUtil.join(fi)).append('\n');
        java.util.List<String> fe = new java.util.ArrayList<>();
        fe.add("合计支出"); fe.add(""); fe.add(""); fe.add(CsvUtil.fmt(t.getDouble("exp")));
        for (int i=0;i<5;i++) fe.add("");
        csv.append(CsvUtil.join(fe)).append('\n');
        return csv.toString();
    }

    /** 成本明细 CSV：期初 / 入库 / 出库 / 期末的数量与金额，数量为 0 的区段显示 -。 */
    private static String costDetailCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("条码,名称,分类,期初数量,期初金额,入库数量,入库单价,入库金额,出库数量,出库单价,出库金额,期末数量,期末成本,期末金额\n");
        for (JsonElement e : costDetailArray(ctx, range, null, kw)) {
            JsonObject r = e.getAsJsonObject();
            // A zero quantity in the opening, inbound or outbound section prints "-" for that
            // section's quantity and price cells. The closing columns are always printed.
            double bq = r.get("beginQty2").getAsDouble(), iq = r.get("inQty2").getAsDouble(), oq = r.get("outQty2").getAsDouble();
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.get("barcode").getAsString()); cells.add(r.get("name").getAsString());
            // Category may be absent or JSON null, and both become an empty cell.
            cells.add(r.has("category") && !r.get("category").isJsonNull() ? r.get("category").getAsString() : "");
            cells.add(bq == 0 ? "-" : CsvUtil.fmt(bq)); cells.add(bq == 0 ? "-" : CsvUtil.fmt(r.get("beginAmount").getAsDouble()));
            cells.add(iq == 0 ? "-" : CsvUtil.fmt(iq)); cells.add(iq == 0 ? "-" : CsvUtil.fmt(r.get("inPrice").getAsDouble())); cells.add(iq == 0 ? "-" : CsvUtil.fmt(r.get("inAmount").getAsDouble()));
            cells.add(oq == 0 ? "-" : CsvUtil.fmt(oq)); cells.add(oq == 0 ? "-" : CsvUtil.fmt(r.get("outPrice").getAsDouble())); cells.add(oq == 0 ? "-" : CsvUtil.fmt(r.get("outAmount").getAsDouble()));
            cells.add(CsvUtil.fmt(r.get("endQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("endCost").getAsDouble())); cells.add(CsvUtil.fmt(r.get("endAmount").getAsDouble()));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 不含价格的明细 CSV：仅 条码,名称,分类,期初数量,入库数量,出库数量,期末数量。 */
    private static String stockDetailCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("条码,名称,分类,期初数量,入库数量,出库数量,期末数量\n");
        for (JsonElement e : stockDetailArray(ctx, range, null, kw)) {
            JsonObject r = e.getAsJsonObject();
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.get("barcode").getAsString()); cells.add(r.get("name").getAsString());
            cells.add(r.has("category") && !r.get("category").isJsonNull() ? r.get("category").getAsString() : "");
            // Quantities are printed even when zero, unlike in costDetailCsv.
            cells.add(CsvUtil.fmt(r.get("beginQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("inQty").getAsDouble()));
            cells.add(CsvUtil.fmt(r.get("outQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("endQty").getAsDouble()));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 库存 CSV（按当前库存快照）。 */
    private static String inventoryCsv(ApiContext ctx) {
        StringBuilder csv = new StringBuilder("条码,名称,分类,库存,预警值,进价,库存金额,售价,状态\n");
        for (JsonElement e : inventoryArray(ctx)) {
            JsonObject r = e.getAsJsonObject();
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.get("barcode").getAsString()); cells.add(r.get("name").getAsString());
            cells.add(r.has("category") && !r.get("category").isJsonNull() ? r.get("category").getAsString() : "");
            cells.add(CsvUtil.fmt(r.get("stockQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("warnQty").getAsDouble()));
            cells.add(CsvUtil.fmt(r.get("costPrice").getAsDouble())); cells.add(CsvUtil.fmt(r.get("stockAmount").getAsDouble()));
            // The disabled flag maps to 停用, otherwise 正常.
            cells.add(CsvUtil.fmt(r.get("salePrice").getAsDouble())); cells.add(r.get("disabled").getAsBoolean() ? "停用" : "正常");
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 出入库明细 CSV（按时间区间导出 stock_flow 流水；单价优先取入库价，否则取成本价）。 */
    private static String stockFlowCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("时间,条码,名称,类型,数量,单价,金额,结存数量,单号,操作员\n");
        StringBuilder where = new StringBuilder(" FROM stock_flow f LEFT JOIN goods g ON g.barcode = f.barcode WHERE f.create_time >= ? AND f.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        // Flows whose goods row is missing can only match the keyword on barcode, because g.name
        // is NULL for them.
        if (kw != null && !kw.trim().isEmpty()) {
            where.append(" AND (f.barcode LIKE ? OR g.name LIKE ?)");
            args.add("%" + kw.trim() + "%"); args.add("%" + kw.trim() + "%");
        }
        for (Row r : ctx.db.db().query("SELECT f.*, g.name gname" + where + " ORDER BY f.id DESC", args.toArray())) {
            double ip = r.getDouble("in_price");
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("barcode"));
            cells.add(r.getString("gname") == null ? "" : r.getString("gname"));
            cells.add(r.getString("biz_type"));
            // The unit price falls back to cost_price when in_price is 0 or negative.
            cells.add(CsvUtil.fmt(r.getDouble("qty"))); cells.add(CsvUtil.fmt(ip > 0 ? ip : r.getDouble("cost_price")));
            cells.add(CsvUtil.fmt(r.getDouble("amount"))); cells.add(CsvUtil.fmt(r.getDouble("balance_qty")));
            cells.add(r.getString("biz_no") == null ? "" : r.getString("biz_no"));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 4 位小数舍入 */
    private static double round4(double v) { return Math.round(v * 10000.0) / 10000.0; }

    /** 2 位小数舍入 */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** 商品行按前端命名映射（含 shortName、createSource/createOperator/createTime 等）。 */
    private static JsonObject goodsJson(Row g) {
        JsonObject o = new JsonObject();
        o.addProperty("barcode", g.getString("barcode"));
        o.addProperty("name", g.getString("name"));
        o.addProperty("category", g.getString("category"));
        o.addProperty("unit", g.getString("unit"));
        o.addProperty("shortName", g.getString("short_name"));
        o.addProperty("costPrice", g.getDouble("cost_price"));
        o.addProperty("salePrice", g.getDouble("sale_price"));
        o.addProperty("memberPrice", g.getDouble("member_price"));
        o.addProperty("stockQty", g.getDouble("stock_qty"));
        o.addProperty("warnQty", g.getDouble("warn_qty"));
        o.addProperty("isWeightGoods", g.getBoolean("is_weight_goods"));
        o.addProperty("scalePlu", g.getString("scale_plu"));
        o.addProperty("manageStock", g.getBoolean("manage_stock"));
        o.addProperty("disabled", g.getBoolean("disabled"));
        o.addProperty("createSource", g.getString("create_source"));
        o.addProperty("createOperator", g.getString("create_operator"));
        o.addProperty("createTime", g.getString("create_time"));
        return o;
    }

    /** 商品行按前端命名映射，并附上最近一次大于 0 的入库价 {@code lastInPrice}。 */
    private static JsonObject goodsJsonWithLast(ApiContext ctx, Row g) {
        JsonObject o = goodsJson(g);
        // The latest positive inbound price is taken by highest purchase_items id. When there is
        // none, lastInPrice is left out of the object rather than set to 0.
        Row last = ctx.db.db().query("SELECT in_price FROM purchase_items WHERE barcode = ? AND in_price > 0 ORDER BY id DESC LIMIT 1", g.getString("barcode")).first();
        if (last != null) o.addProperty("lastInPrice", last.getDouble("in_price"));
        return o;
    }

    private LicenseService licenseService(ApiContext ctx) {
        // A new LicenseService is built on every call, reading the database-backed store with the
        // system clock as its time source.
        return new LicenseService(new DbKvStore(ctx.db), () -> System.currentTimeMillis(), licensePublicKeyB64);
    }

    private static JsonObject licenseJson(ApiContext ctx, LicenseSnapshot s) {
        JsonObject o = new JsonObject();
        o.addProperty("status", s.status.name()); o.addProperty("usable", s.usable());
        o.addProperty("machineCode", s.machineCode); o.addProperty("shopName", s.shopName);
        o.addProperty("phone", s.phone); o.addProperty("appliedAt", s.appliedAt);
        o.addProperty("trialDaysLeft", s.trialDaysLeft); o.addProperty("usedDays", s.usedDays);
        o.addProperty("perpetual", s.perpetual); o.addProperty("expireAt", s.expireAt); o.addProperty("maxDevices", s.maxDevices);
        o.addProperty("siteDevices", s.siteDevices);
        o.addProperty("message", s.message);
        // serverUrl comes from the license_server config entry, with a fixed default when it is
        // unset.
        o.addProperty("serverUrl", configGet(ctx, "license_server", "http://license.example"));
        return o;
    }

    // -------- 易宝支付 --------

    /** 创建易宝预支付订单。
     *  body: { amount(元,>=0.01), channel("WECHAT"|"ALIPAY"), goodsName?(商品描述) }。
     *  结果写在 data：ok/orderId/uniqueOrderNo/prePayTn/channel。 */
    private static class YeepayPrepayHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest r, ApiContext ctx) {
            // Login is checked before any validation or external call.
            requireLogin(r, ctx);
            double amount = r.bodyDouble("amount", 0);
            // The threshold sits just below 0.01 so that 0.01 still passes after floating-point
            // parsing. A missing amount defaults to 0 and is rejected.
            if (amount < 0.009999999) throw ApiException.badRequest("易宝支付金额必须大于等于 0.01 元");
            String channel = r.bodyString("channel", "WECHAT");
            if (!"WECHAT".equals(channel) && !"ALIPAY".equals(channel)) throw ApiException.badRequest("易宝支付渠道仅支持 WECHAT/ALIPAY");
            YeepayClient client = yeepayClient(ctx);
            // The local order id is "YB", then the current epoch milliseconds, then a zero-padded
            // random number from 000 to 999.
            String orderId = "YB" + System.currentTimeMillis() + String.format(java.util.Locale.US, "%03d", (int) (Math.random() * 1000));
            // Locale.US keeps a '.' decimal separator in the amount sent upstream, for example
            // 12.5 becomes "12.50".
            YeepayClient.PrepayResult pr = client.prepay(orderId, String.format(java.util.Locale.US, "%.2f", amount), channel, r.bodyString("goodsName", "POS收银"));
            if (!pr.success) {
                // The upstream error code is appended in full-width brackets only when it is
                // present and non-empty.
                throw ApiException.badRequest("易宝下单失败: " + pr.message + (pr.code != null && !pr.code.isEmpty() ? "（" + pr.code + "）" : ""));
            }
            JsonObject d = new JsonObject();
            d.addProperty("ok", true);
            // When the prepay response carries no orderId, the locally generated one is returned
            // instead.
            d.addProperty("orderId", pr.orderId != null ? pr.orderId : orderId);
            d.addProperty("uniqueOrderNo", pr.uniqueOrderNo != null ? pr.uniqueOrderNo : "");
            d.addProperty("prePayTn", pr.prePayTn);
            d.addProperty("channel", channel);
            return ApiResponse.ok(d);
        }
    }

    /** 根据易宝 orderId 查询订单。
     *  body: { orderId }。data：ok/code/message/status/payAmount。 */
    private static class YeepayQueryHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest r, ApiContext ctx) {
            requireLogin(r, ctx);
            String orderId = r.bodyString("orderId", "");
            // A blank orderId is rejected before any upstream call, and surrounding spaces are
            // trimmed before querying.
            if (orderId.trim().isEmpty()) throw ApiException.badRequest("orderId 不能为空");
            YeepayClient client = yeepayClient(ctx);
            YeepayClient.QueryResult qr = client.query(orderId.trim());
            JsonObject d = new JsonObject();
            // A failed query is still returned as a normal response, and the caller reads data.ok.
            // Null fields are sent as empty strings.
            d.addProperty("ok", qr.success);
            d.addProperty("code", qr.code == null ? "" : qr.code);
            d.addProperty("message", qr.message == null ? "" : qr.message);
            d.addProperty("status", qr.status == null ? "" : qr.status);
            d.addProperty("payAmount", qr.payAmount != null ? qr.payAmount : "");
            return ApiResponse.ok(d);
        }
    }

}

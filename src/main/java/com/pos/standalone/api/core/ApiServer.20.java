package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.GoodsInitialSearch;
import com.pos.standalone.common.LakalaClient;
import com.pos.standalone.common.ScaleBarcodeParser;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    // ============================================================
    // 商品维护
    // ============================================================

    private static class GoodsListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            String keyword = req.queryParams.get("keyword");
            String category = req.queryParams.get("category");
            String status = req.queryParams.get("status");
            StringBuilder sql = new StringBuilder("SELECT * FROM goods WHERE 1=1");
            java.util.List<Object> args = new java.util.ArrayList<>();
            // A null, blank or "normal" status lists enabled goods only, and "disabled" lists
            // disabled goods only. Any other value adds no filter and lists both.
            if (status == null || status.trim().isEmpty() || "normal".equals(status.trim())) {
                sql.append(" AND disabled = 0");
            } else if ("disabled".equals(status.trim())) {
                sql.append(" AND disabled = 1");
            }
            if (keyword != null && !keyword.trim().isEmpty()) {
                // 关键字同时匹配附加条码，输入附加码也能命中主商品
                sql.append(" AND (barcode LIKE ? OR name LIKE ? OR short_name LIKE ?" +
                        " OR EXISTS (SELECT 1 FROM goods_barcodes gb WHERE gb.goods_barcode = goods.barcode AND gb.barcode LIKE ?))");
                // Four copies of the same pattern, one per placeholder, in SQL order. The category
                // argument, if any, is added after them.
                args.add("%" + keyword.trim() + "%");
                args.add("%" + keyword.trim() + "%");
                args.add("%" + keyword.trim() + "%");
                args.add("%" + keyword.trim() + "%");
            }
            if (category != null && !category.trim().isEmpty()) {
                sql.append(" AND category = ?");
                args.add(category.trim());
            }
            sql.append(" ORDER BY barcode");
            JsonArray arr = new JsonArray();
            for (Row g : ctx.db.db().query(sql.toString(), args.toArray())) {
                arr.add(goodsJson(g));
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 首字母命中项。score 越高命中越好；row 是商品。 */
    private static class InitialHit {
        final Row row;
        final int score;
        InitialHit(Row row, int score) { this.row = row; this.score = score; }
    }

    // 商品联想搜索：全字母关键字按首字母匹配商品名/简称；
    // 其余关键字（数字、中文、英数混合）按条码/商品名/简称字面 LIKE 匹配。
    /** 返回商品 JSON 数组，默认上限 20 条，limit 参数限制在 1～100。 */
    private static class GoodsSearchHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 权限：BACK_GOODS / POS_OPEN 任一即可
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            JsonArray arr = new JsonArray();
            String q = trimOrNull(req.queryParam("q"));
            if (q == null) return ApiResponse.ok(arr);
            int limit = 20;
            try {
                if (req.queryParam("limit") != null)
                    limit = Integer.parseInt(req.queryParam("limit").trim());
            } catch (NumberFormatException ignore) {}
            // A non-numeric limit keeps the default of 20, and the value is then clamped. For
            // example, limit=500 becomes 100 and limit=0 becomes 1. By this point limit is an int
            // in 1..100, which is what gets appended to the SQL below.
            if (limit < 1) limit = 1; if (limit > 100) limit = 100;
            // 全字母入参（如 "cds"）走首字母匹配，按得分、名称长度、条码排序
            if (q.matches("[A-Za-z]+")) {
                java.util.List<InitialHit> hits = new java.util.ArrayList<>();
                java.util.List<Row> cand = ctx.db.db().query(
                        "SELECT * FROM goods WHERE disabled = 0 ORDER BY barcode LIMIT 2000");
                for (Row g : cand) {
                    // The better score of name and short name wins. A score of 0 means neither
                    // matched.
                    int s = Math.max(GoodsInitialSearch.score(q, g.getString("name")),
                            GoodsInitialSearch.score(q, g.getString("short_name")));
                    if (s > 0) hits.add(new InitialHit(g, s));
                }
                // Results are sorted by higher score first, then shorter name (a null name counts
                // as length 0), then barcode ascending.
                hits.sort((a, b) -> {
                    if (a.score != b.score) return Integer.compare(b.score, a.score);
                    int la = nameLength(a.row), lb = nameLength(b.row);
                    if (la != lb) return Integer.compare(la, lb);
                    return a.row.getString("barcode").compareTo(b.row.getString("barcode"));
                });
                // The limit is applied after sorting, so the best hits are kept rather than the
                // first ones by barcode.
                for (int i = 0; i < hits.size() && i < limit; i++) arr.add(goodsJsonWithLast(ctx, hits.get(i).row));
                return ApiResponse.ok(arr);
            }
            // 数字/中文/英数混合仍走 LIKE 字面匹配
            Object[] os = { "%" + q + "%", "%" + q + "%", "%" + q + "%" };
            List<Row> rows = ctx.db.db().query("SELECT * FROM goods WHERE disabled = 0 AND "
                    + "(barcode LIKE ? OR name LIKE ? OR short_name LIKE ?) "
                    + "ORDER BY barcode LIMIT " + limit, os);
            for (Row g : rows) arr.add(goodsJsonWithLast(ctx, g));
            return ApiResponse.ok(arr);
        }
        private static int nameLength(Row g) { String n = g.getString("name"); return n == null ? 0 : n.length(); }
    }

    private static class GoodsSaveHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 权限按是否为已有商品区分：
            //   - 编辑已有商品（条码已存在于库）→ BACK_GOODS
            //   - 新建商品（条码不存在）→ BACK_GOODS 或 POS_OPEN 任一即可
            // 判定方式：用请求带来的条码查一次库，存在即编辑、不存在即新建。
            String reqBarcode = req.bodyString("barcode");
            // autoNewBarcode=true：由后端生成新条码并按共享条码新建
            boolean autoNewBarcode = req.bodyBool("autoNewBarcode", false);
            // Edit versus create is decided before any permission check, and that decides which
            // permissions are needed. With autoNewBarcode the request always counts as a create,
            // because the barcode is generated later.
            boolean existsBefore = !autoNewBarcode && reqBarcode != null && !reqBarcode.isEmpty()
                    && !ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", reqBarcode).isEmpty();
            TokenStore.Session s = existsBefore
                    ? requirePerm(req, ctx, "BACK_GOODS")
                    : requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            // expectNew=true 表示本次应为新建；条码若已被其他商品占用则拒绝保存，避免静默修改已有商品。
            if (!autoNewBarcode && req.bodyBool("expectNew", false) && reqBarcode != null
                    && !reqBarcode.trim().isEmpty()) {
                String dupOwner = findBarcodeOwner(ctx, reqBarcode.trim(), "");
                if (dupOwner != null) {
                    throw ApiException.badRequest("条码已存在：商品「" + dupOwner + "」已使用该条码，不允许重复（一码多品请用共享条码）");
                }
            }
            // autoNewBarcode=true 时由后端生成条码，忽略前端传的 barcode。
            if (autoNewBarcode) reqBarcode = genInternalBarcode(ctx);
            GoodsFields f = new GoodsFields();
            f.barcode = reqBarcode;
            f.name = req.bodyString("name");
            f.category = req.bodyString("category");
            f.unit = req.bodyString("unit");
            f.shortName = req.bodyString("shortName");
            f.costPrice = req.bodyDouble("costPrice", 0);
            f.salePrice = req.bodyDouble("salePrice", 0);
            // 会员价：未传、传 null 或无法解析时为 null（无会员价）
            if (req.body.has("memberPrice") && !req.body.get("memberPrice").isJsonNull()) {
                try {
                    f.memberPrice = req.body.get("memberPrice").getAsDouble();
                } catch (Exception ignore) {
                    f.memberPrice = null;
                }
            }
            f.warnQty = req.bodyDouble("warnQty", 0);
            f.isWeight = req.bodyBool("isWeightGoods", false);
            f.scalePlu = req.bodyString("scalePlu");
            f.manageStock = req.bodyBool("manageStock", true);
            // 未传 disabled 时保持 null，表示不修改
            if (req.body.has("disabled")) {
                f.disabled = req.bodyBool("disabled", false);
            } else {
                f.disabled = null;
            }
            f.stockQty = req.bodyDouble("stockQty", 0);
            // createSource 为"前台"时按前台新建处理，缺省为"后台"
            boolean fromPos = "前台".equals(req.bodyString("createSource", "后台"));
            // 保存前基础校验
            validateGoods(ctx, f);
            // An absent or null extraBarcodes leaves the stored extra barcodes untouched. An empty
            // array clears them all, because the replace below deletes first and then inserts
            // nothing.
            boolean hasExtras = req.body.has("extraBarcodes") && !req.body.get("extraBarcodes").isJsonNull();
            // 附加条码校验：最多 20 个；空 code 跳过；不能与主条码相同、同批不能重复；
            // 非共享条码不能已被其他商品使用。共享新建必须至少带一个附加条码。
            List<String> extras = new ArrayList<>();
            if (hasExtras) {
                JsonArray arr = req.body.getAsJsonArray("extraBarcodes");
                // The 20-entry cap counts the raw array, blank entries included. So 21 entries are
                // rejected even if some of them would be skipped.
                if (arr.size() > 20) throw ApiException.badRequest("附加条码最多 20 个");
                Set<String> batchDupCheck = new HashSet<>();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject it = arr.get(i).isJsonObject() ? arr.get(i).getAsJsonObject() : null;
                    String code = it != null && it.get("code") != null && !it.get("code").isJsonNull()
                            ? it.get("code").getAsString() : null;
                    boolean share = it != null && it.has("share") && !it.get("share").isJsonNull()
                            && it.get("share").getAsBoolean();
                    // Blank codes are dropped before the duplicate check, so several blank entries
                    // never count as duplicates.
                    if (code == null || code.trim().isEmpty()) continue;
                    code = code.trim();
                    if (code.equals(f.barcode)) throw ApiException.badRequest("附加条码不能与主条码相同：" + code);
                    if (!batchDupCheck.add(code)) throw ApiException.badRequest("附加条码重复：" + code);
                    // Shared codes skip the owner check, so one code can be attached to several
                    // goods. GoodsLookupHandler then returns all of those goods.
                    if (!share) {
                        String owner = findBarcodeOwner(ctx, code, f.barcode);
                        if (owner != null) throw ApiException.badRequest("条码 " + code + " 已被商品「" + owner + "」使用；如需共用请确认一码多品共享");
                    }
                    extras.add(code);
                }
                if (autoNewBarcode && extras.isEmpty()) {
                    throw ApiException.badRequest("共享新建必须提供共享条码");
                }
            } else if (autoNewBarcode) {
                throw ApiException.badRequest("共享新建必须提供共享条码");
            }
            // 保存前取旧售价，用于改价流水与审计
            final Row oldGoods = ctx.db.db().query(
                    "SELECT sale_price FROM goods WHERE barcode = ?", f.barcode).first();
            final boolean created = upsertGoods(ctx, f, s.username, fromPos);
            if (hasExtras) {
                // 附加条码整组替换——事务内先删旧后插新
                String fb = f.barcode;
                final List<String> fExtras = extras;
                // The delete and the inserts share one transaction, so the set of extra barcodes
                // is replaced as a whole. This happens after upsertGoods, not inside it.
                ctx.db.db().inTransaction(() -> {
                    ctx.db.db().exec("DELETE FROM goods_barcodes WHERE goods_barcode = ?", fb);
                    for (String e : fExtras) {
                        ctx.db.db().exec(
                                "INSERT INTO goods_barcodes(barcode, goods_barcode, create_time) VALUES(?,?,?)",
                                e, fb, Seeder.now());
                    }
                });
            }
            // 售价变了追加一条改价流水，操作人记当前登录人；阈值 1e-9 防浮点误差。
            if (oldGoods != null) {
                double oldSale = oldGoods.getDouble("sale_price");
                if (Math.abs(oldSale - f.salePrice) > 1e-9) {
                    ctx.db.db().exec("INSERT INTO price_change_flow(order_no, barcode, orig_price, " +
                            "new_price, operator, create_time) VALUES('档案改价',?,?,?,?,?)",
                            f.barcode, oldSale, f.salePrice, s.username, Seeder.now());
                }
            }
            // 审计：动作 goods.save + 条码 + 售价前后对比
            audit(ctx, operatorOf(req, ctx), "goods.save", f.barcode,
                    f.name + "，售价 " + (oldGoods == null ? "无" : CsvUtil.fmt(oldGoods.getDouble("sale_price")))
                    + " → " + CsvUtil.fmt(f.salePrice));
            // The row is re-read so the response shows the stored values plus the created flag.
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", f.barcode).first();
            JsonObject o = goodsJson(g);
            o.addProperty("created", created);
            return ApiResponse.ok(o);
        }
    }

    private static class GoodsLookupHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 权限：BACK_GOODS / POS_OPEN 任一即可
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            String code = req.queryParam("code");
            if (code == null || code.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
            code = code.trim();
            JsonObject o = new JsonObject();
            JsonArray arr = new JsonArray();
            Set<String> seen = new HashSet<>();
            // 先按商品主条码查，命中放首位；再按 goods_barcodes 附加条码反查，去重后追加。
            Row main = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", code).first();
            if (main != null) {
                arr.add(goodsJson(main));
                seen.add(main.getString("barcode"));
            }
            List<Row> addRows = ctx.db.db().query(
                    "SELECT g.* FROM goods g JOIN goods_barcodes gb "
                            + "ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? ORDER BY g.barcode", code);
            for (Row g : addRows) {
                if (seen.add(g.getString("barcode"))) arr.add(goodsJson(g));
            }
            // exists is true if either path matched. main stays null when the code only matched as
            // an extra barcode.
            o.addProperty("exists", arr.size() > 0);
            if (main != null) o.add("main", goodsJson(main)); else o.add("main", JsonNull.INSTANCE);
            o.add("goods", arr);
            return ApiResponse.ok(o);
        }
    }

    private static class GoodsPluHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            String plu;
            try {
                // normalizePlu reports bad input with IllegalArgumentException, which is returned
                // as a 400 carrying the same message.
                plu = ScaleBarcodeParser.normalizePlu(req.pathParam("plu"));
            } catch (IllegalArgumentException ex) {
                throw ApiException.badRequest(ex.getMessage());
            }
            // Only weight goods match. If several share a PLU, the first row returned is used.
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE scale_plu = ? AND is_weight_goods = 1", plu).first();
            if (g == null) throw ApiException.notFound("未找到该 PLU 对应的称重商品");
            return ApiResponse.ok(goodsJson(g));
        }
    }

    // ============================================================
    // 拉卡拉条码收款
    // ============================================================

    private static class LakalaAuthCodePayHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            double amount = req.bodyDouble("amount", 0);
            // The threshold sits just below 0.01 so that an amount of 0.01 with floating-point
            // error still passes. For example, 0.01 is accepted and 0.0099 is rejected.
            if (amount < 0.009999999) throw ApiException.badRequest("拉卡拉支付金额必须大于等于 0.01 元");
            String authCode = req.bodyString("authCode", "");
            authCode = authCode == null ? "" : authCode.trim();
            if (authCode.isEmpty()) throw ApiException.badRequest("authCode（顾客付款码）不能为空");
            // Unrecognised payment codes are rejected before any gateway call is made.
            if (LakalaClient.detectPayCodeChannel(authCode) == null) {
                throw ApiException.badRequest("无法识别的付款码（支持微信/支付宝/云闪付等付款码）");
            }
            LakalaClient client = lakalaClient(ctx);
            // The order id is "LK", then the current milliseconds, then a zero-padded random
            // 000–999.
            String orderId = "LK" + System.currentTimeMillis() + String.format(Locale.US, "%03d", (int) (Math.random() * 1000));
            // Math.round converts yuan to fen, which truncation would get wrong: 19.99 * 100 is
            // 1998.9999999999998 as a double, so it rounds to 1999, while casting to long would
            // give 1998.
            long fen = Math.round(amount * 100);
            LakalaClient.PayResult r = client.payByAuthCode(orderId, fen, authCode);
            if (!r.success) {
                // 把拉卡拉返回的 code 一起拼进消息；code 为空时不带括号。
                throw ApiException.badRequest("拉卡拉收款失败: " + r.message
                        + (r.code == null || r.code.isEmpty() ? "" : "（" + r.code + "）"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            // Falls back to the locally generated order id when the response has none.
            o.addProperty("orderId", r.orderId != null ? r.orderId : orderId);
            o.addProperty("tradeNo", r.tradeNo != null ? r.tradeNo : "");
            o.addProperty("status", r.status != null ? r.status : "");
            // 透传拉卡拉返回的 accountType
            o.addProperty("accountType", r.accountType != null ? r.accountType : "");
            return ApiResponse.ok(o);
        }
    }

    // ============================================================
    // 模型
    // ============================================================

    private static class GoodsFields {
        Double memberPrice;  // 会员价——null 表示无会员价
        Boolean disabled;  // null 表示不修改
        String barcode;
        String name;
        String category;
        String unit;
        String shortName;
        double costPrice;
        double salePrice;
        double warnQty;
        boolean isWeight;
        String scalePlu;
        Boolean manageStock;
        double stockQty;
    }
}

package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.EscPos;
import com.pos.standalone.license.LicenseException;

import fi.iki.elonen.NanoHTTPD;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer extends NanoHTTPD {

    private final ApiContext ctx;

    /* =================== 商品导入 / 导出（CSV） =================== */

    /** CSV 导入时一行商品的字段。 */
    private static class GoodsFields {
        String barcode, name, shortName, category, unit, scalePlu;
        boolean isWeight;
        double costPrice, salePrice, stockQty, warnQty;
        Double memberPrice;
        Boolean disabled, manageStock;
    }

    /* ---- 后台：商品导入 ---- */

    /** 导入商品 CSV {csv}，权限 BACK_GOODS_IMPORT */
    private static class GoodsImportHandler implements ApiHandler {
        /**
         * 批量导入：首行为表头，按列名映射；必填 条码/名称；
         * 按条码新增或更新，逐行记录失败行号；
         * CSV 内条码重复、或称重商品秤PLU 重复时该行失败。
         */
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session session = requirePerm(req, ctx, "BACK_GOODS_IMPORT");
            String csv = req.bodyString("csv");
            if (csv == null || csv.trim().isEmpty()) throw ApiException.badRequest("CSV 内容为空");
            List<List<String>> rows = CsvUtil.parse(csv);
            if (rows.isEmpty()) throw ApiException.badRequest("CSV 内容为空");

            List<String> head = rows.get(0);
            Map<String, Integer> col = new HashMap<>();
            for (int i = 0; i < head.size(); i++) {
                String h = head.get(i) == null ? "" : head.get(i).trim();
                if (!h.isEmpty() && !col.containsKey(h)) col.put(h, i);
            }
            if (!col.containsKey("条码") || !col.containsKey("名称")) {
                throw ApiException.badRequest("CSV 缺少表头（首行须含「条码」「名称」列；模板：条码,名称,简称,分类,单位,进价,售价,会员价,库存,预警库存,是否称重,秤PLU,是否管理库存,是否停用）");
            }

            JsonObject result = new JsonObject();
            JsonArray errors = new JsonArray();
            int total = 0, success = 0, fail = 0;
            Set<String> batchBarcodes = new HashSet<>();
            Set<String> batchPlus = new HashSet<>();
            for (int r = 1; r < rows.size(); r++) {
                List<String> row = rows.get(r);
                if (row.size() == 1 && row.get(0).trim().isEmpty()) continue; // 跳过空行
                total++;
                int lineNo = r + 1; // 1 起算（含表头）
                GoodsFields f = new GoodsFields();
                f.barcode = cell(row, col.get("条码"));
                f.name = cell(row, col.get("名称"));
                f.scalePlu = "";
                if (col.containsKey("简称")) f.shortName = cell(row, col.get("简称"));
                if (col.containsKey("分类")) f.category = cell(row, col.get("分类"));
                if (col.containsKey("单位")) f.unit = cell(row, col.get("单位"));
                if (col.containsKey("进价")) f.costPrice = parseNum(cell(row, col.get("进价")));
                if (col.containsKey("售价")) f.salePrice = parseNum(cell(row, col.get("售价")));
                if (col.containsKey("会员价")) {
                    String mv = cell(row, col.get("会员价"));
                    f.memberPrice = mv.trim().isEmpty() ? null : parseNum(mv);
                }
                if (col.containsKey("库存")) f.stockQty = parseNum(cell(row, col.get("库存")));
                if (col.containsKey("预警库存")) f.warnQty = parseNum(cell(row, col.get("预警库存")));
                if (col.containsKey("是否称重")) f.isWeight = isTruthy(cell(row, col.get("是否称重")));
                if (col.containsKey("秤PLU")) f.scalePlu = cell(row, col.get("秤PLU"));
                if (col.containsKey("是否管理库存")) {
                    String mv = cell(row, col.get("是否管理库存"));
                    f.manageStock = mv.trim().isEmpty() ? null : isTruthy(mv);
                }
                if (col.containsKey("是否停用")) {
                    String dv = cell(row, col.get("是否停用"));
                    f.disabled = dv.trim().isEmpty() ? null : isTruthy(dv);
                }
                try {
                    validateGoods(ctx, f);
                    if (batchBarcodes.contains(f.barcode)) throw ApiException.conflict("条码在 CSV 中重复");
                    if (f.isWeight && batchPlus.contains(f.scalePlu)) {
                        throw ApiException.conflict("秤PLU在 CSV 中重复");
                    }
                    upsertGoods(ctx, f, session.username, false);
                    batchBarcodes.add(f.barcode);
                    if (f.isWeight) batchPlus.add(f.scalePlu);
                    success++;
                } catch (ApiException e) {
                    fail++;
                    JsonObject err = new JsonObject();
                    err.addProperty("line", lineNo);
                    err.addProperty("message", e.getMessage());
                    errors.add(err);
                }
            }

            result.addProperty("total", total);
            result.addProperty("success", success);
            result.addProperty("fail", fail);
            result.add("errors", errors);
            audit(ctx, operatorOf(req, ctx), "goods.import", null,
                    "成功 " + success + " 条，失败 " + fail + " 条");
            return ApiResponse.ok(result);
        }
    }

    /* ---- 后台：商品 ---- */

    /** 返回单条商品详情 */
    private static class GoodsGetHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?",
                    req.pathParam("barcode")).first();
            if (g == null) throw ApiException.notFound("未找到该商品");
            return ApiResponse.ok(goodsJson(g));
        }
    }

    /**
     * 导出商品为 CSV。
     * 列顺序与导入模板一致。
     */
    private static class GoodsExportHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS_IMPORT");
            StringBuilder sb = new StringBuilder();
            sb.append("条码,名称,简称,分类,单位,进价,售价,会员价,库存,预警库存,是否称重,秤PLU,是否管理库存,是否停用").append('\n');
            for (Row g : ctx.db.db().query("SELECT * FROM goods ORDER BY barcode")) {
                List<String> cells = new ArrayList<>();
                cells.add(g.getString("barcode"));
                cells.add(g.getString("name"));
                cells.add(g.getString("short_name") == null ? "" : g.getString("short_name"));
                cells.add(g.getString("category"));
                cells.add(g.getString("unit") == null ? "" : g.getString("unit"));
                cells.add(CsvUtil.fmt(g.getDouble("cost_price")));
                cells.add(CsvUtil.fmt(g.getDouble("sale_price")));
                cells.add(CsvUtil.fmt(g.getDouble("member_price")));
                cells.add(CsvUtil.fmt(g.getDouble("stock_qty")));
                cells.add(CsvUtil.fmt(g.getDouble("warn_qty")));
                cells.add(g.getBoolean("is_weight_goods") ? "是" : "否");
                cells.add(g.getString("scale_plu") == null ? "" : g.getString("scale_plu"));
                cells.add(g.getBoolean("manage_stock") ? "是" : "否");
                cells.add(g.getBoolean("disabled") ? "是" : "否");
                sb.append(CsvUtil.join(cells)).append('\n');
            }
            JsonObject o = new JsonObject();
            o.addProperty("csv", sb.toString());
            return ApiResponse.ok(o);
        }
    }

    /** 删除商品：无业务记录则删除，有则拦截 */
    private static class GoodsDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS");
            String barcode = req.pathParam("barcode");
            if (ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", barcode).isEmpty())
                throw ApiException.notFound("未找到该商品");
            boolean sale = !ctx.db.db().query("SELECT id FROM sale_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean refund = !ctx.db.db().query("SELECT id FROM refund_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean stock = !ctx.db.db().query("SELECT id FROM stock_flow WHERE barcode = ? AND biz_type <> '期初建档' LIMIT 1", barcode).isEmpty();
            boolean price = !ctx.db.db().query("SELECT id FROM price_change_flow WHERE barcode = ? AND order_no <> '档案改价' LIMIT 1", barcode).isEmpty();
            boolean purch = !ctx.db.db().query("SELECT id FROM purchase_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean preturn = !ctx.db.db().query("SELECT id FROM purchase_refund_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean check = !ctx.db.db().query("SELECT id FROM check_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            if (sale || refund || stock || price || purch || preturn || check)
                throw ApiException.badRequest("该商品已有业务记录，不能删除；建议在编辑中停用");
            ctx.db.db().exec("DELETE FROM goods WHERE barcode = ?", barcode);
            ctx.db.db().exec("DELETE FROM goods_barcodes WHERE goods_barcode = ?", barcode);
            audit(ctx, operatorOf(req, ctx), "goods.delete", barcode, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /** 返回去重非空商品分类（权限 BACK_GOODS / POS_OPEN） */
    private static class GoodsCategoriesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query(
                    "SELECT DISTINCT category FROM goods WHERE category IS NOT NULL AND TRIM(category) <> '' ORDER BY category"))
                arr.add(r.getString("category"));
            return ApiResponse.ok(arr);
        }
    }

    /** 列出商品的附加条码，以及每个条码关联到的其他商品 */
    private static class GoodsAliasesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            String goodsBarcode = req.pathParam("barcode");
            JsonArray arr = new JsonArray();
            for (Row ab : ctx.db.db().query(
                    "SELECT barcode FROM goods_barcodes WHERE goods_barcode = ? ORDER BY create_time, barcode", goodsBarcode)) {
                // 以该条码为主条码的商品，及其它也挂了该条码的商品（除主商品自身外）
                JsonArray others = new JsonArray();
                for (Row g : ctx.db.db().query(
                        "SELECT g.barcode, g.name FROM goods g WHERE g.barcode = ? " +
                        "UNION SELECT g.barcode, g.name FROM goods g JOIN goods_barcodes gb ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? AND g.barcode <> ?",
                        ab.getString("barcode"), ab.getString("barcode"), goodsBarcode)) {
                    JsonObject x = new JsonObject();
                    x.addProperty("barcode", g.getString("barcode"));
                    x.addProperty("name", g.getString("name"));
                    others.add(x);
                }
                JsonObject o = new JsonObject();
                o.addProperty("barcode", ab.getString("barcode"));
                o.addProperty("shared", others.size() > 0);
                o.add("others", others);
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 前台升级检查：需登录，按请求中的版本号生成检查结果 */
    private static class FrontUpgradeCheckHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            return ApiResponse.ok(buildFrontCheck(ctx, parseVersionCode(req)));
        }
    }

    /** 凭重置码强制重置用户密码（无需登录） */
    private class ForceResetPasswordHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String code = req.bodyString("code", "").trim();
            String pwd = req.bodyString("newPassword", "");
            String username = req.bodyString("username", "admin").trim();
            if (code.isEmpty()) throw ApiException.badRequest("请输入重置码");
            if (pwd.length() < 6) throw ApiException.badRequest("密码至少 6 位");
            try {
                licenseService(ctx).verifyResetCode(code);
            } catch (LicenseException e) {
                throw ApiException.badRequest(e.getMessage());
            }
            if (ctx.db.db().query("SELECT username FROM users WHERE username = ?", username).isEmpty())
                throw ApiException.notFound("用户不存在");
            ctx.db.db().exec("UPDATE users SET password = ?, fail_count = 0, lock_until = NULL WHERE username = ?",
                    Seeder.sha256(pwd), username);
            audit(ctx, operatorOf(req, ctx), "user.forceResetPassword", username, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /** 发测试小票；selfPrint 时只返回小票数据由客户端打印（权限 BACK_SETTING_DEVICE） */
    private static class DeviceTestPrintHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            JsonObject data = new JsonObject();
            data.addProperty("orderNo", "TEST" + System.currentTimeMillis());
            data.addProperty("total", 0);
            data.addProperty("discount", 0);
            data.addProperty("payable", 0);
            data.addProperty("payMethod", "现金");
            data.addProperty("operator", operatorOf(req, ctx));
            data.addProperty("createTime", Seeder.now());
            data.add("items", new JsonArray());
            applyReceiptConfig(ctx.db.db(), data);
            if (req.bodyBool("selfPrint", false)) {
                data.addProperty("clientPrint", true);
                return ApiResponse.ok(data);
            }
            byte[] escpos = EscPos.receipt(data);
            boolean ok = DeviceStub.printSync(escpos);
            JsonObject o = new JsonObject();
            o.addProperty("ok", ok);
            o.addProperty("size", escpos.length);
            String err = DeviceStub.lastError();
            if (!ok && err != null) o.addProperty("error", err);
            return ApiResponse.ok(o);
        }
    }

    /** 开钱箱（权限 BACK_SETTING_DEVICE） */
    private static class DeviceOpenDrawerHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            DeviceStub.openDrawer();
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            return ApiResponse.ok(o);
        }
    }

    /* ---- 管理页：站点设备数/在线设备（仅本机访问） ---- */

    private class DeviceOnlineHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            if (!isLoopback(req.remoteIp))
                throw new ApiException(403, "NO_PERMISSION", "无权从远程访问管理接口");
            JsonObject o = new JsonObject();
            o.addProperty("siteDevices", licenseService(ctx).siteDevicesNow());
            o.addProperty("online", ctx.deviceSlots.onlineCount());
            JsonArray arr = new JsonArray();
            for (Map.Entry<String, Long> e : ctx.deviceSlots.snapshot().entrySet()) {
                JsonObject d = new JsonObject();
                d.addProperty("id", e.getKey());
                d.addProperty("lastActiveAt", e.getValue());
                arr.add(d);
            }
            o.add("devices", arr);
            return ApiResponse.ok(o);
        }
    }
}

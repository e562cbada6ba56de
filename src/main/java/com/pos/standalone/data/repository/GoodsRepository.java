/*
 * Maps the /api/goods endpoints to Goods objects through an ApiClient. The read methods (barcode,
 * PLU, search, list, lookup, aliases) fetch JSON and turn each object into a Goods with fromJson,
 * which uses the str and num helpers to tolerate missing and null keys. The write methods (save,
 * delete, importCsv) build a JSON body and send it. save also sends the multi-barcode options in
 * SaveOptions, whose BarcodeItem entries getAliases reads back. Only getByBarcode catches
 * ApiException; the other methods let it reach the caller.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.model.GoodsImportResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品仓库，直接通过 HTTP 访问 /api/goods 系列接口。
 */
public class GoodsRepository {

    private final ApiClient client;

    public GoodsRepository(ApiClient client) {
        this.client = client;
    }

    /**
     * 扫码精确匹配（GET /api/goods/{barcode}）。
     * <ul>
     *   <li>命中返回 Goods</li>
     *   <li>未命中（服务端 404）返回 null</li>
     *   <li>其他错误继续抛出 ApiException</li>
     * </ul>
     */
    public Goods getByBarcode(String barcode) {
        // A 404 maps to null, so scanning an unknown code is a normal miss; any other status is
        // rethrown. A body that is not an object, such as JSON null, also returns null.
        try {
            // The barcode is appended to the path as it is, without URL encoding.
            JsonElement data = client.get("/api/goods/" + barcode, null);
            return data.isJsonObject() ? fromJson(data.getAsJsonObject()) : null;
        } catch (ApiException e) {
            if (e.status == 404) return null;
            throw e;
        }
    }

    /**
     * 模糊搜索（GET /api/goods/search?q=&limit=）。空关键字直接返回空列表。
     */
    public List<Goods> search(String q, int limit) {
        // A blank or whitespace-only keyword skips the request entirely. The keyword is trimmed
        // before sending, so " cola " goes out as "cola".
        if (q == null || q.trim().isEmpty()) return new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        query.put("q", q.trim());
        query.put("limit", String.valueOf(limit));
        JsonElement data = client.get("/api/goods/search", query);
        // A response that is not an array is treated as no results. Each element must be an
        // object, otherwise getAsJsonObject throws.
        JsonArray arr = data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
        List<Goods> out = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) out.add(fromJson(arr.get(i).getAsJsonObject()));
        return out;
    }

    /** 查全部（GET /api/goods/list）。 */
    public List<Goods> list(String keyword, String category) {
        // Delegates with a null status, which the three-argument list then leaves out of the
        // query.
        return list(keyword, category, null);
    }

    /** 带状态筛选的全量列表（GET /api/goods/list）。 */
    public List<Goods> list(String keyword, String category, String status) {
        Map<String, String> q = new HashMap<>();
        // Each filter is trimmed and added only when it is not blank, so an empty map requests the
        // unfiltered list.
        if (keyword != null && !keyword.trim().isEmpty()) q.put("keyword", keyword.trim());
        if (category != null && !category.trim().isEmpty()) q.put("category", category.trim());
        if (status != null && !status.trim().isEmpty()) q.put("status", status.trim());
        JsonElement data = client.get("/api/goods/list", q);
        JsonArray arr = data.isJsonArray() ? data.getAsJsonArray() : new JsonArray();
        List<Goods> out = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) out.add(fromJson(arr.get(i).getAsJsonObject()));
        return out;
    }

    /** 全部分类（GET /api/goods/categories）。 */
    public List<String> categories() {
        JsonElement data = client.get("/api/goods/categories", null);
        List<String> out = new ArrayList<>();
        // JSON null elements are kept as null entries, so the list size matches the array size.
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) out.add(e.isJsonNull() ? null : e.getAsString());
        return out;
    }

    /** 删除商品（DELETE /api/goods/{barcode}）。 */
    public void delete(String barcode) {
        // The response, if any, is ignored.
        client.delete("/api/goods/" + barcode);
    }

    /**
     * 按 PLU 码查商品（GET /api/goods/plu/{plu}）。
     * 返回体不是对象时返回 null。
     */
    public Goods getByPlu(String plu) {
        // Unlike getByBarcode, this does not catch ApiException, so a 404 here reaches the caller.
        JsonElement data = client.get("/api/goods/plu/" + plu, null);
        return data.isJsonObject() ? fromJson(data.getAsJsonObject()) : null;
    }

    /** 批量导入商品（POST /api/goods/import）。 */
    public GoodsImportResult importCsv(String csv) {
        JsonObject body = new JsonObject();
        body.addProperty("csv", csv);
        // The CSV is sent as a single string field "csv" in the body; any count missing from the
        // response defaults to 0.
        JsonObject data = client.post("/api/goods/import", body).getAsJsonObject();
        GoodsImportResult result = new GoodsImportResult();
        result.total = data.has("total") ? data.get("total").getAsInt() : 0;
        result.success = data.has("success") ? data.get("success").getAsInt() : 0;
        result.fail = data.has("fail") ? data.get("fail").getAsInt() : 0;
        if (data.has("errors")) {
            for (JsonElement e : data.getAsJsonArray("errors")) {
                JsonObject o = e.getAsJsonObject();
                // Each error entry must have both line and message, because they are read without
                // presence checks.
                result.errors.add(new GoodsImportResult.RowError(
                        o.get("line").getAsInt(),
                        o.get("message").getAsString()
                ));
            }
        }
        return result;
    }

    /** 下载全量商品 CSV（GET /api/goods/export）。返回 CSV 文本，缺失时返回空串。 */
    public String exportCsv() {
        JsonObject data = client.get("/api/goods/export", null).getAsJsonObject();
        // A missing csv key gives "" rather than null.
        return data.has("csv") ? data.get("csv").getAsString() : "";
    }

    /**
     * 条码查询结果：主商品 + 使用该条码的所有商品。
     */
    public static class LookupResult {
        /** 是否有任何商品占用这条码。 */
        public boolean exists;
        /** 主商品（没有时为 null）。 */
        public Goods main;
        /** 使用该条码的所有商品。 */
        public List<Goods> goods = new ArrayList<>();
    }

    /**
     * 精确查条码（GET /api/goods/lookup?code=）。
     */
    public LookupResult lookup(String code) {
        Map<String, String> query = new HashMap<>();
        query.put("code", code);
        JsonElement data = client.get("/api/goods/lookup", query);
        LookupResult result = new LookupResult();
        // A response that is not an object returns an empty result: exists false, main null and
        // goods empty.
        if (!data.isJsonObject()) return result;
        JsonObject root = data.getAsJsonObject();
        // exists comes from the server's flag, not from whether main or goods were filled.
        result.exists = root.has("exists") && !root.get("exists").isJsonNull()
                && root.get("exists").getAsBoolean();
        if (root.has("main") && !root.get("main").isJsonNull()) {
            result.main = fromJson(root.getAsJsonObject("main"));
        }
        if (root.has("goods") && !root.get("goods").isJsonNull()) {
            for (JsonElement e : root.getAsJsonArray("goods")) {
                result.goods.add(fromJson(e.getAsJsonObject()));
            }
        }
        return result;
    }

    // ---------- 多条码管理 API ----------

    /**
     * 单条码条目：条码 + 是否共享。
     */
    public static class BarcodeItem {
        /** 条码。 */
        public String code;
        /**
         * save sends this as "share", but getAliases reads it back from "shared".
         */
        public boolean share;
        /** 同样使用该条码的其他商品。 */
        public List<Goods> others = new ArrayList<>();

        /**
         * No-argument constructor used by getAliases, which then fills the fields one by one.
         */
        public BarcodeItem() {}

        public BarcodeItem(String code, boolean share) {
            this.code = code;
            this.share = share;
        }
    }

    /**
     * 保存商品时连同多条码一起提交的选项。
     */
    public static class SaveOptions {
        /** 请求服务端自动生成新条码。 */
        public boolean autoNewBarcode;
        /** 声明这是新建商品。 */
        public boolean expectNew;
        /** 附加条码清单；null 表示不提交。 */
        public List<BarcodeItem> extraBarcodes;
    }

    /** 列出商品的附加条码（GET /api/goods/{barcode}/aliases）。 */
    public List<BarcodeItem> getAliases(String barcode) {
        JsonElement data = client.get("/api/goods/" + barcode + "/aliases", null);
        List<BarcodeItem> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                BarcodeItem it = new BarcodeItem();
                it.code = str(o, "barcode");
                // shared is false when it is missing or null; others collects the goods objects
                // the server lists for this code.
                it.share = o.has("shared") && !o.get("shared").isJsonNull() && o.get("shared").getAsBoolean();
                if (o.has("others") && !o.get("others").isJsonNull()) {
                    for (JsonElement x : o.getAsJsonArray("others")) {
                        it.others.add(fromJson(x.getAsJsonObject()));
                    }
                }
                out.add(it);
            }
        }
        return out;
    }

    /** 等同 save(input, null)；createSource 为空时默认「后台」。 */
    public Goods save(Goods input) {
        // Passing null options means no expectNew, autoNewBarcode or extraBarcodes keys are sent.
        return save(input, null);
    }

    /** 保存商品（POST /api/goods），可附带 SaveOptions。 */
    public Goods save(Goods input, SaveOptions opts) {
        JsonObject body = new JsonObject();
        body.addProperty("barcode", input.barcode);
        body.addProperty("name", input.name);
        body.addProperty("category", input.category);
        // unit and shortName are sent as "" when null, while a null category or scalePlu goes out
        // as JSON null.
        body.addProperty("unit", input.unit == null ? "" : input.unit);
        body.addProperty("shortName", input.shortName != null ? input.shortName : "");
        body.addProperty("costPrice", input.costPrice);
        body.addProperty("salePrice", input.salePrice);
        // The member price is sent only when it is above zero, so null or 0 leaves the key out:
        // 0.0 is omitted, 9.9 is sent.
        if (input.memberPrice != null && input.memberPrice > 0)
            body.addProperty("memberPrice", input.memberPrice);
        body.addProperty("warnQty", input.warnQty);
        body.addProperty("stockQty", input.stockQty);
        body.addProperty("isWeightGoods", input.isWeightGoods);
        body.addProperty("scalePlu", input.scalePlu);
        body.addProperty("manageStock", input.manageStock);
        body.addProperty("disabled", input.disabled);
        // A null createSource is sent as the fixed default "后台"; an empty string is sent as it is.
        body.addProperty("createSource", input.createSource == null ? "后台" : input.createSource);
        if (opts != null) {
            // These two flags are added only when true, so false leaves the keys absent rather
            // than sending false.
            if (opts.expectNew) body.addProperty("expectNew", true);
            if (opts.autoNewBarcode) body.addProperty("autoNewBarcode", true);
            // A null list means no barcode list is sent at all; an empty list sends an empty
            // array.
            if (opts.extraBarcodes != null) {
                JsonArray arr = new JsonArray();
                for (BarcodeItem it : opts.extraBarcodes) {
                    JsonObject o = new JsonObject();
                    o.addProperty("code", it.code);
                    o.addProperty("share", it.share);
                    arr.add(o);
                }
                body.add("extraBarcodes", arr);
            }
        }
        JsonElement data = client.post("/api/goods", body);
        // Returns the saved goods as parsed by fromJson, or null when the body is not an object.
        return data.isJsonObject() ? fromJson(data.getAsJsonObject()) : null;
    }

    /** JSON → Goods。字段缺失/null 容错。 */
    public static Goods fromJson(JsonObject o) {
        Goods g = new Goods();
        g.barcode = str(o, "barcode");
        g.name = str(o, "name");
        g.category = str(o, "category");
        g.unit = str(o, "unit");
        g.shortName = str(o, "shortName");
        g.costPrice = num(o, "costPrice");
        g.salePrice = num(o, "salePrice");
        // memberPrice stays null when the key is absent or null, so callers can tell "unset" from
        // 0.
        g.memberPrice = o.has("memberPrice") && !o.get("memberPrice").isJsonNull()
            ? o.get("memberPrice").getAsDouble() : null;
        g.stockQty = num(o, "stockQty");
        g.warnQty = num(o, "warnQty");
        // Only presence is checked here; an absent key means false.
        g.isWeightGoods = o.has("isWeightGoods") && o.get("isWeightGoods").getAsBoolean();
        g.scalePlu = str(o, "scalePlu");
        // manageStock：缺省 / null 时一律按 true（纳入进货管理），
        // 仅服务端显式返回 false 才当不管理进货。
        g.manageStock = !o.has("manageStock") || o.get("manageStock").isJsonNull()
                || o.get("manageStock").getAsBoolean();
        g.disabled = o.has("disabled") && !o.get("disabled").isJsonNull()
                && o.get("disabled").getAsBoolean();
        g.createSource = str(o, "createSource");
        g.createOperator = str(o, "createOperator");
        g.createTime = str(o, "createTime");
        // -1 marks an unknown last purchase price when the key is absent or null.
        g.lastInPrice = o.has("lastInPrice") && !o.get("lastInPrice").isJsonNull()
                ? o.get("lastInPrice").getAsDouble() : -1;
        // created stays null when the server does not return it, so "not returned" is distinct
        // from false.
        g.created = o.has("created") && !o.get("created").isJsonNull()
                ? o.get("created").getAsBoolean() : null;
        return g;
    }

    private static String str(JsonObject o, String k) {
        // An absent or JSON-null key gives null; any other value passes through getAsString.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static double num(JsonObject o, String k) {
        // An absent or JSON-null key counts as 0, so a missing price reads as 0.0.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

}

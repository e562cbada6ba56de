/*
 * Wraps the member endpoints of the backend API: each public method builds a query map or JSON
 * body, sends it through the shared ApiClient, and maps the returned JSON into Member or one of
 * the nested result classes. Response fields are read through str and num, so a missing or
 * JSON-null field becomes null or 0 instead of an error, while getAsJsonObject on a response that
 * is not an object still throws. The repository keeps no state besides the client, so its calls
 * need no fixed order; the one required sequence is inside printRechargeSlip, around its POST.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.LocalPrint;
import com.pos.standalone.data.model.Member;
import com.pos.standalone.data.model.MemberImportResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 会员档案（/api/member/...）。 */
public class MemberRepository {
    private final ApiClient client;

    public MemberRepository(ApiClient client) { this.client = client; }

    /**
     * Turns a 404 from getByPhoneOrThrow into null, so a missing member is an ordinary result; an
     * ApiException with any other status is rethrown unchanged.
     */
    public Member getByPhone(String phone) {
        try {
            return getByPhoneOrThrow(phone);
        } catch (ApiException e) {
            if (e.status == 404) return null;
            throw e;
        }
    }

    /** 会员列表；keyword 非空时按关键字过滤。 */
    public List<Member> list(String keyword) {
        Map<String, String> q = new HashMap<>();
        // A null, empty or whitespace-only keyword is left out of the query entirely; otherwise it
        // is trimmed, e.g. " abc " is sent as "abc".
        if (keyword != null && !keyword.trim().isEmpty()) q.put("keyword", keyword.trim());
        JsonElement data = client.get("/api/member/list", q);
        List<Member> out = new ArrayList<>();
        // A response that is not an array yields an empty list; each element must be an object, or
        // getAsJsonObject throws.
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) out.add(fromJson(e.getAsJsonObject()));
        return out;
    }

    /** 按手机号查询会员；请求出错（含 404）时抛 ApiException */
    public Member getByPhoneOrThrow(String phone) {
        // The phone is appended to the path as given; a response that is not an object, such as
        // JSON null, returns null instead of a Member.
        JsonElement data = client.get("/api/member/" + phone, null);
        return data.isJsonObject() ? fromJson(data.getAsJsonObject()) : null;
    }

    /** 注册会员（不指定分类）。createSource 默认"后台"；syncRecharge=true 注册+同步充值。 */
    public Member register(String phone, String name, String createSource, boolean syncRecharge, double rechargeAmount, String payMethod) {
        // Delegates with a null category, which the full overload leaves out of the body.
        return register(phone, name, null, createSource, syncRecharge, rechargeAmount, payMethod);
    }

    /**
     * A null name is sent as "", a null createSource as "后台", and a blank category is omitted. The
     * response must be a JSON object and is mapped by fromJson.
     */
    public Member register(String phone, String name, String category, String createSource, boolean syncRecharge, double rechargeAmount, String payMethod) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("name", name == null ? "" : name);
        if (category != null && !category.trim().isEmpty()) body.addProperty("category", category.trim());
        body.addProperty("createSource", createSource == null ? "后台" : createSource);
        // Without syncRecharge the body has no syncRecharge, rechargeAmount or payMethod keys at
        // all, so the amount and pay method arguments are ignored.
        if (syncRecharge) {
            body.addProperty("syncRecharge", true);
            body.addProperty("rechargeAmount", rechargeAmount);
            body.addProperty("payMethod", payMethod != null ? payMethod : "");
        }
        JsonObject data = client.post("/api/member", body).getAsJsonObject();
        return fromJson(data);
    }

    /** 批量导入会员（csv 为 CSV 文本），返回成功/跳过/失败统计及逐行明细 */
    public MemberImportResult importCsv(String csv) {
        JsonObject body = new JsonObject();
        body.addProperty("csv", csv);
        JsonObject data = client.post("/api/member/import", body).getAsJsonObject();
        MemberImportResult r = new MemberImportResult();
        r.total = data.has("total") ? data.get("total").getAsInt() : 0;
        r.success = data.has("success") ? data.get("success").getAsInt() : 0;
        r.skipped = data.has("skipped") ? data.get("skipped").getAsInt() : 0;
        r.fail = data.has("fail") ? data.get("fail").getAsInt() : 0;
        // Each error entry must carry both line and message, since they are read directly with no
        // default.
        if (data.has("errors")) for (JsonElement e : data.getAsJsonArray("errors")) {
            JsonObject o = e.getAsJsonObject();
            r.errors.add(new MemberImportResult.RowError(o.get("line").getAsInt(), o.get("message").getAsString()));
        }
        if (data.has("skippedRows")) for (JsonElement e : data.getAsJsonArray("skippedRows")) {
            JsonObject o = e.getAsJsonObject();
            // phone is required for every skipped row, while name may be missing or null and then
            // stays null.
            r.skippedRows.add(new MemberImportResult.SkippedRow(o.get("line").getAsInt(),
                    o.get("phone").getAsString(),
                    o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : null));
        }
        return r;
    }

    /** 改名/调整分类 */
    public Member update(String phone, String name, String category) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("name", name == null ? "" : name);
        body.addProperty("category", category != null ? category : "");
        JsonObject data = client.post("/api/member/update", body).getAsJsonObject();
        return fromJson(data);
    }

    /**
     * Unlike the Category field default of 100, a missing discount reads as 0 here through num; id
     * stays null and memberCount 0 when absent, and useMemberPrice is false unless present,
     * non-null and true.
     */
    public List<Category> categories() {
        JsonElement data = client.get("/api/member/categories", null);
        List<Category> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category();
            c.id = o.has("id") ? o.get("id").getAsLong() : null;
            c.name = str(o, "name"); c.discount = num(o, "discount");
            c.useMemberPrice = o.has("useMemberPrice") && !o.get("useMemberPrice").isJsonNull() && o.get("useMemberPrice").getAsBoolean();
            c.memberCount = o.has("memberCount") ? o.get("memberCount").getAsLong() : 0;
            out.add(c);
        }
        return out;
    }

    /** 新增/更新分类，返回分类 ID */
    public long saveCategory(Category c) {
        JsonObject body = new JsonObject();
        if (c.id != null) body.addProperty("id", c.id);
        body.addProperty("name", c.name == null ? "" : c.name);
        body.addProperty("discount", c.discount);
        body.addProperty("useMemberPrice", c.useMemberPrice);
        JsonObject data = client.post("/api/member/categories", body).getAsJsonObject();
        return data.has("id") ? data.get("id").getAsLong() : 0;
    }

    public void deleteCategory(long id) { client.delete("/api/member/categories/" + id); }

    /** 会员充值 */
    public RechargeResult recharge(String phone, double amount, String payMethod) {
        // Shares its request body with refund through postAmount; bonus comes from the response
        // and is 0 when absent.
        JsonObject data = postAmount("/api/member/recharge", phone, amount, payMethod);
        RechargeResult r = new RechargeResult();
        r.phone = str(data, "phone"); r.balance = num(data, "balance"); r.bonus = num(data, "bonus");
        return r;
    }

    /** 充值后触发后端打印充值小票（POST /api/member/recharge/print）。 */
    public void printRechargeSlip(String phone, double amount, double bonus, String payMethod) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("amount", amount);
        body.addProperty("bonus", bonus);
        body.addProperty("payMethod", payMethod == null ? "" : payMethod);
        // The body is passed to LocalPrint.markSelf before the POST and the response object to
        // LocalPrint.afterRecharge after it, so both calls must stay on their side of the request.
        com.pos.standalone.data.LocalPrint.markSelf(body);
        JsonObject data = client.post("/api/member/recharge/print", body).getAsJsonObject();
        com.pos.standalone.data.LocalPrint.afterRecharge(data);
    }

    /** 会员退款 */
    public RechargeResult refund(String phone, double amount, String payMethod) {
        JsonObject data = postAmount("/api/member/refund", phone, amount, payMethod);
        RechargeResult r = new RechargeResult();
        // Refund responses are not read for a bonus, so it is set to 0 explicitly.
        r.phone = str(data, "phone"); r.balance = num(data, "balance"); r.bonus = 0;
        return r;
    }

    /**
     * Common body for recharge and refund: phone, amount, and payMethod with null sent as "".
     */
    private JsonObject postAmount(String path, String phone, double amount, String payMethod) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("amount", amount);
        body.addProperty("payMethod", payMethod == null ? "" : payMethod);
        return client.post(path, body).getAsJsonObject();
    }

    /** 会员积分兑换商品 */
    public ExchangeResult exchange(String phone, String barcode) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("barcode", barcode);
        JsonObject data = client.post("/api/member/exchange", body).getAsJsonObject();
        ExchangeResult r = new ExchangeResult();
        r.phone = str(data, "phone"); r.memberPoints = num(data, "memberPoints");
        r.goodsBarcode = str(data, "goodsBarcode"); r.goodsName = str(data, "goodsName");
        return r;
    }

    /** 会员积分批量兑换（多个品项一次提交） */
    public ExchangeBatchResult exchangeBatch(String phone, List<ExchangeBatchItem> items) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        JsonArray arr = new JsonArray();
        // Each item becomes an object with barcode and qty; an empty list is sent as an empty
        // items array.
        for (ExchangeBatchItem it : items) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", it.barcode);
            o.addProperty("qty", it.qty);
            arr.add(o);
        }
        body.add("items", arr);
        JsonObject data = client.post("/api/member/exchange-batch", body).getAsJsonObject();
        ExchangeBatchResult r = new ExchangeBatchResult();
        r.phone = str(data, "phone"); r.memberPoints = num(data, "memberPoints");
        r.bizNo = str(data, "bizNo"); r.totalPoints = num(data, "totalPoints");
        // count defaults to 0; the per-line items are parsed only when the response holds an array
        // there, otherwise the result's items list stays empty.
        r.count = data.has("count") ? data.get("count").getAsInt() : 0;
        if (data.has("items") && data.get("items").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("items")) {
                JsonObject o = e.getAsJsonObject();
                ExchangeBatchLine ln = new ExchangeBatchLine();
                ln.barcode = str(o, "barcode"); ln.name = str(o, "name"); ln.qty = num(o, "qty");
                ln.points = num(o, "points"); ln.totalPoints = num(o, "totalPoints");
                r.items.add(ln);
            }
        }
        return r;
    }

    /** 可兑换商品列表 */
    public List<ExchangeGoods> exchangeList() {
        // A response that is not an array gives an empty list; missing points or stockQty read as
        // 0.
        JsonElement data = client.get("/api/member/exchange-list", null);
        List<ExchangeGoods> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            ExchangeGoods g = new ExchangeGoods();
            g.barcode = str(o, "barcode"); g.name = str(o, "name");
            g.points = num(o, "points"); g.stockQty = num(o, "stockQty");
            out.add(g);
        }
        return out;
    }

    /** 会员充值与积分流水；from/to 为空时不限 */
    public MemberFlow flowQuery(String phone, String from, String to) {
        // A null or blank bound is left out, so the query is open on that side; e.g. from = "  "
        // and to = null produce an empty query map.
        java.util.Map<String, String> q = new java.util.HashMap<>();
        if (from != null && !from.trim().isEmpty()) q.put("from", from.trim());
        if (to != null && !to.trim().isEmpty()) q.put("to", to.trim());
        JsonElement data = client.get("/api/member/flow/" + phone, q);
        MemberFlow flow = new MemberFlow();
        // A response that is not an object, or a recharges or points key that is missing or not an
        // array, leaves the matching list empty instead of failing.
        if (data.isJsonObject()) {
            JsonObject o = data.getAsJsonObject();
            if (o.has("recharges") && o.get("recharges").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("recharges")) {
                    JsonObject r = e.getAsJsonObject();
                    RechargeFlow f = new RechargeFlow();
                    f.phone = str(r, "phone"); f.amount = num(r, "amount"); f.bonus = num(r, "bonus");
                    f.payMethod = str(r, "payMethod"); f.operator = str(r, "operator");
                    f.createTime = str(r, "createTime"); f.type = str(r, "type");
                    flow.recharges.add(f);
                }
            }
            if (o.has("points") && o.get("points").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("points")) {
                    JsonObject r = e.getAsJsonObject();
                    PointsFlow f = new PointsFlow();
                    f.phone = str(r, "phone"); f.chg = num(r, "chg"); f.reason = str(r, "reason");
                    f.bizNo = str(r, "bizNo"); f.operator = str(r, "operator");
                    f.createTime = str(r, "createTime"); f.goodsBarcode = str(r, "goodsBarcode");
                    f.goodsName = str(r, "goodsName");
                    flow.pointsFlows.add(f);
                }
            }
        }
        return flow;
    }

    /**
     * Same query with neither bound set.
     */
    public MemberFlow flowQuery(String phone) { return flowQuery(phone, null, null); }

    /** 会员自动规则列表 */
    public List<Rule> rules() {
        JsonElement data = client.get("/api/member/rules", null);
        List<Rule> out = new ArrayList<>();
        if (data.isJsonArray()) for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Rule r = new Rule();
            // id stays null when the response lacks it, which makes saveRule omit the id.
            r.id = o.has("id") ? o.get("id").getAsLong() : null;
            r.ruleType = str(o, "ruleType"); r.param1 = str(o, "param1"); r.param2 = str(o, "param2");
            out.add(r);
        }
        return out;
    }

    /** 新增/更新规则 */
    public long saveRule(Rule r) {
        // ruleType is sent as given while null params become ""; returns 0 when the response has
        // no id.
        JsonObject body = new JsonObject();
        if (r.id != null) body.addProperty("id", r.id);
        body.addProperty("ruleType", r.ruleType);
        body.addProperty("param1", r.param1 == null ? "" : r.param1);
        body.addProperty("param2", r.param2 != null ? r.param2 : "");
        JsonObject data = client.post("/api/member/rules", body).getAsJsonObject();
        return data.has("id") ? data.get("id").getAsLong() : 0;
    }

    public void deleteRule(long id) { client.delete("/api/member/rules/" + id); }

    /**
     * Maps one member object; missing or null text fields become null and points and balance
     * become 0.
     */
    public static Member fromJson(JsonObject o) {
        Member m = new Member();
        m.phone = str(o, "phone");
        m.name = str(o, "name"); m.category = str(o, "category");
        // 缺字段时折扣按 100 处理
        m.categoryDiscount = o.has("categoryDiscount") && !o.get("categoryDiscount").isJsonNull()
                ? o.get("categoryDiscount").getAsDouble() : 100.0;
        // false unless the field is present, non-null and true.
        m.categoryUseMemberPrice = o.has("categoryUseMemberPrice") && !o.get("categoryUseMemberPrice").isJsonNull()
                && o.get("categoryUseMemberPrice").getAsBoolean();
        m.points = num(o, "points"); m.balance = num(o, "balance");
        m.regSource = str(o, "regSource"); m.regOperator = str(o, "regOperator");
        m.createTime = str(o, "createTime");
        return m;
    }

    /**
     * Missing and JSON-null values both give null; other values go through getAsString, so a
     * number comes back as its text.
     */
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }
    /**
     * Missing or null gives 0, which callers cannot tell apart from a real zero.
     */
    private static double num(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0; }

    public static class Category {
        /**
         * discount starts at 100 for new instances; a null id makes saveCategory omit the id key.
         */
        public Long id; public String name; public double discount = 100; public boolean useMemberPrice; public long memberCount;
        public Category() {}
        public Category(String n, double d, boolean u) { name = n; discount = d; useMemberPrice = u; }
    }
    public static class RechargeResult { public String phone; public double balance, bonus; }

    public static class ExchangeResult { public String phone, goodsBarcode, goodsName; public double memberPoints; }

    /** 批量兑换的一个品项（条码 + 数量） */
    public static class ExchangeBatchItem {
        public String barcode; public double qty;
        public ExchangeBatchItem(String barcode, double qty) { this.barcode = barcode; this.qty = qty; }
    }

    /** 批量兑换单行结果 */
    public static class ExchangeBatchLine { public String barcode, name; public double qty, points, totalPoints; }

    /** 批量兑换结果 */
    public static class ExchangeBatchResult {
        public String phone, bizNo;
        public double memberPoints, totalPoints;
        public int count;
        /**
         * Final and initially empty; exchangeBatch appends one line per returned item.
         */
        public final List<ExchangeBatchLine> items = new ArrayList<>();
    }

    public static class ExchangeGoods { public String barcode, name; public double points, stockQty; }

    /**
     * Both lists start empty and are filled by flowQuery.
     */
    public static class MemberFlow { public final List<RechargeFlow> recharges = new ArrayList<>(); public final List<PointsFlow> pointsFlows = new ArrayList<>(); }
    public static class RechargeFlow { public String phone, payMethod, operator, createTime, type; public double amount, bonus; }
    public static class PointsFlow { public String phone, reason, bizNo, operator, createTime, goodsBarcode, goodsName; public double chg; }

    public static class Rule {
        public Long id; public String ruleType, param1, param2;
        public Rule() {}
        public Rule(String t, String p1, String p2) { ruleType = t; param1 = p1; param2 = p2; }
    }
}

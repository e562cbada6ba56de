/*
 * Manages suppliers through /api/supplier: listing with an optional keyword, saving, deleting,
 * recording payments, and loading a detail view with purchase orders and payments. Replies are
 * mapped by fill into Supplier, which Detail extends so that the same filler serves both. Purchase
 * order rows reuse PurchaseRepository.OrderSummary and its fillSummary. Missing or JSON-null
 * fields become null or 0.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 供应商：/api/supplier/* */
public class SupplierRepository {

    private final ApiClient client;

    public SupplierRepository(ApiClient client) {
        this.client = client;
    }

    /**
     * purchaseTotal, paidTotal and payable are copied from the reply; no balance is computed here.
     */
    public static class Supplier {
        public long id;
        public String name;
        public String contact;
        public String phone;
        public String remark;
        public String createTime;
        public double purchaseTotal;
        public double paidTotal;
        public double payable;
    }

    /**
     * One recorded payment; both ids default to 0 when missing or JSON null.
     */
    public static class Payment {
        public long id;
        public long supplierId;
        public String supplierName;
        public double amount;
        public String remark;
        public String operator;
        public String createTime;
    }

    /**
     * Both lists start empty and are filled only by detail.
     */
    public static class Detail extends Supplier {
        public final List<PurchaseRepository.OrderSummary> orders = new ArrayList<>();
        public final List<Payment> payments = new ArrayList<>();
    }

    /** 供应商列表；keyword 可空 */
    public List<Supplier> list(String keyword) {
        // A null or blank keyword is left out, so the request has no keyword filter.
        Map<String, String> q = new HashMap<>();
        if (keyword != null && !keyword.trim().isEmpty()) q.put("keyword", keyword.trim());
        JsonElement data = client.get("/api/supplier/list", q);
        List<Supplier> out = new ArrayList<>();
        if (data.isJsonArray())
            for (JsonElement e : data.getAsJsonArray()) out.add(fill(new Supplier(), e.getAsJsonObject()));
        return out;
    }

    /** 新增/编辑；返回保存后的供应商 */
    public Supplier save(long id, String name, String contact, String phone, String remark) {
        // Posts the id with all four text fields, sending null ones as empty strings so every key
        // is always present; the same request covers adding and editing.
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("name", name == null ? "" : name);
        body.addProperty("contact", contact == null ? "" : contact);
        body.addProperty("phone", phone == null ? "" : phone);
        body.addProperty("remark", remark == null ? "" : remark);
        JsonElement data = client.post("/api/supplier", body);
        return fill(new Supplier(), data.getAsJsonObject());
    }

    public void delete(long id) {
        // The id is appended to the path; nothing is read from the reply.
        client.delete("/api/supplier/" + id);
    }

    /** 登记付款，返回最新供应商概览 */
    public Supplier pay(long supplierId, double amount, String remark) {
        // The reply must be an object holding a nested "supplier" object; only that nested
        // supplier is mapped and returned, with totals as reported after the payment.
        JsonObject body = new JsonObject();
        body.addProperty("supplierId", supplierId);
        body.addProperty("amount", amount);
        body.addProperty("remark", remark == null ? "" : remark);
        JsonElement data = client.post("/api/supplier/pay", body);
        JsonObject o = data.getAsJsonObject();
        return fill(new Supplier(), o.get("supplier").getAsJsonObject());
    }

    /** 供应商详情：概览 + 进货列表 + 付款列表 */
    public Detail detail(long id) {
        Map<String, String> q = new HashMap<>();
        q.put("id", String.valueOf(id));
        // The id goes in the query string; the orders and payments arrays are each read only when
        // present as arrays, otherwise the lists stay empty.
        JsonObject o = client.get("/api/supplier/detail", q).getAsJsonObject();
        Detail d = new Detail();
        fill(d, o);
        if (o.has("orders") && o.get("orders").isJsonArray())
            for (JsonElement e : o.getAsJsonArray("orders")) {
                PurchaseRepository.OrderSummary s = new PurchaseRepository.OrderSummary();
                PurchaseRepository.fillSummary(s, e.getAsJsonObject());
                d.orders.add(s);
            }
        if (o.has("payments") && o.get("payments").isJsonArray())
            for (JsonElement e : o.getAsJsonArray("payments")) d.payments.add(paymentFromJson(e.getAsJsonObject()));
        return d;
    }

    // ===== 内部 =====

    private static Supplier fill(Supplier s, JsonObject o) {
        // Fills and returns the same instance it was given, so it works for Detail as well as
        // Supplier.
        s.id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsLong() : 0;
        s.name = str(o, "name");
        s.contact = str(o, "contact");
        s.phone = str(o, "phone");
        s.remark = str(o, "remark");
        s.createTime = str(o, "createTime");
        s.purchaseTotal = num(o, "purchaseTotal");
        s.paidTotal = num(o, "paidTotal");
        s.payable = num(o, "payable");
        return s;
    }

    /**
     * Builds a payment from one element of the detail reply's payments array.
     */
    private static Payment paymentFromJson(JsonObject o) {
        Payment p = new Payment();
        p.id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsLong() : 0;
        p.supplierId = o.has("supplierId") && !o.get("supplierId").isJsonNull()
                ? o.get("supplierId").getAsLong() : 0;
        p.supplierName = str(o, "supplierName");
        p.amount = num(o, "amount");
        p.remark = str(o, "remark");
        p.operator = str(o, "operator");
        p.createTime = str(o, "createTime");
        return p;
    }

    /**
     * Missing key or JSON null gives null; otherwise the element's string form.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /**
     * Missing key or JSON null gives 0, the same as a real zero.
     */
    private static double num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }
}

/*
 * Manages payment methods through the /api/paymethod endpoints of the shared ApiClient: list maps
 * each returned object into a PayMethod, save posts one and returns its id, and delete removes one
 * by id.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;

import java.util.ArrayList;
import java.util.List;

/** 支付方式管理（/api/paymethod/...）。 */
public class PayMethodRepository {
    private final ApiClient client;

    public PayMethodRepository(ApiClient client) {
        this.client = client;
    }

    /** 全部支付方式 */
    public List<PayMethod> list() {
        JsonElement data = client.get("/api/paymethod/list", null);
        List<PayMethod> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                out.add(payMethodFromJson(e.getAsJsonObject()));
            }
        }
        return out;
    }

    /** id=0 新增，id>0 修改。返回 id */
    public long save(PayMethod p) {
        JsonObject body = new JsonObject();
        if (p.id > 0) body.addProperty("id", p.id);
        body.addProperty("name", p.name == null ? "" : p.name);
        body.addProperty("enabled", p.enabled);
        body.addProperty("sort", p.sort);
        JsonObject data = client.post("/api/paymethod", body).getAsJsonObject();
        return data.has("id") && !data.get("id").isJsonNull() ? data.get("id").getAsLong() : 0;
    }

    /** 删除支付方式 */
    public void delete(long id) {
        client.delete("/api/paymethod/" + id);
    }

    private static PayMethod payMethodFromJson(JsonObject o) {
        PayMethod p = new PayMethod();
        // Missing or null fields become 0 or null; enabled is read as an int rather than a
        // boolean, and save sends it back the same way.
        p.id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsLong() : 0;
        p.name = o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : null;
        p.sort = o.has("sort") && !o.get("sort").isJsonNull() ? o.get("sort").getAsInt() : 0;
        p.enabled = o.has("enabled") && !o.get("enabled").isJsonNull() ? o.get("enabled").getAsInt() : 0;
        return p;
    }

    public static class PayMethod {
        /**
         * id 0 marks a method that save will post without an id.
         */
        public long id; public String name; public int sort; public int enabled;
    }
}

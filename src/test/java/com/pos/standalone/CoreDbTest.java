package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.data.ApiClient;

import org.junit.Test;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/** 数据库层（issue 12）：经 PosApp 启动的真实库与服务。 */
public class CoreDbTest extends AppTestBase {

    private static JsonObject goods(String barcode, String name) {
        JsonObject g = new JsonObject();
        g.addProperty("barcode", barcode);
        g.addProperty("name", name);
        g.addProperty("salePrice", 3);
        return g;
    }

    private static Map<String, String> query(String... kv) {
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        return q;
    }

    @Test
    public void freshStartCreatesDatabaseAndTrialLicence() {
        assertTrue(app().getDatabasePath("pos.db").isFile());
        JsonObject s = client().get("/api/license/status", null).getAsJsonObject();
        assertEquals("TRIAL", s.get("status").getAsString());
        assertTrue(s.get("usable").getAsBoolean());
    }

    @Test
    public void writeRouteLeavesAnOperationLogRow() {
        ApiClient a = admin();
        a.post("/api/goods", goods("A100", "面包"));
        String today = LocalDate.now().toString();
        JsonArray found = a.get("/api/operationlog/list", query("date", today.replace("-", ""), "action", "goods"))
                .getAsJsonArray();
        assertEquals(1, found.size());
        JsonObject row = found.get(0).getAsJsonObject();
        assertEquals("goods.save", row.get("action").getAsString());
        assertEquals("admin", row.get("operator").getAsString());
        assertTrue(row.get("createTime").getAsString().startsWith(today + "T"));
        assertEquals(0, a.get("/api/operationlog/list", query("action", "member")).getAsJsonArray().size());
        assertEquals(0, a.get("/api/operationlog/list",
                query("date", LocalDate.now().minusDays(1).toString())).getAsJsonArray().size());
    }

    @Test
    public void backupExportThenImportRoundTrips() {
        ApiClient a = admin();
        a.post("/api/goods", goods("B200", "牛奶"));
        JsonObject data = a.get("/api/backup/export", query("currentPassword", "123456"))
                .getAsJsonObject().getAsJsonObject("data");
        a.delete("/api/goods/B200");
        try {
            a.get("/api/goods/B200", null);
            throw new AssertionError("deleted goods still found");
        } catch (ApiException e) {
            assertEquals(404, e.status);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        a.post("/api/backup/import", body);
        JsonObject g = a.get("/api/goods/B200", null).getAsJsonObject();
        assertEquals("牛奶", g.get("name").getAsString());
        assertEquals(3.0, g.get("salePrice").getAsDouble(), 1e-9);
        // 恢复后 admin 仍可登录（users 表随备份还原）。
        assertTrue(admin().token() != null);
    }
}

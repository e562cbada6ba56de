/*
 * Checks the database layer through the app as PosApp starts it: a fresh start creates the
 * database file and a trial licence, and a write route records an operation-log row. The log list
 * is then queried by date and action to check which filters match. The helpers build a goods JSON
 * body and a query map from key-value pairs.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;

import org.junit.Test;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/** 数据库层：经 PosApp 启动的真实库与服务。 */
public class CoreDbTest extends AppTestBase {

    private static JsonObject goods(String barcode, String name) {
        JsonObject g = new JsonObject();
        g.addProperty("barcode", barcode);
        g.addProperty("name", name);
        g.addProperty("salePrice", 3);
        return g;
    }

    /**
     * Arguments are read as key, value pairs. An odd count would read past the end of the array.
     */
    private static Map<String, String> query(String... kv) {
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        return q;
    }

    @Test
    public void freshStartCreatesDatabaseAndTrialLicence() {
        assertTrue(app().getDatabasePath("pos.db").isFile());
        // client() is used without logging in, so the licence status route answers without a
        // token.
        JsonObject s = client().get("/api/license/status", null).getAsJsonObject();
        assertEquals("TRIAL", s.get("status").getAsString());
        assertTrue(s.get("usable").getAsBoolean());
    }

    @Test
    public void writeRouteLeavesAnOperationLogRow() {
        ApiClient a = admin();
        a.post("/api/goods", goods("A100", "面包"));
        String today = LocalDate.now().toString();
        // The date is sent as digits without dashes, and action "goods" matches the logged
        // "goods.save". Further down a dashed date is also accepted.
        JsonArray found = a.get("/api/operationlog/list", query("date", today.replace("-", ""), "action", "goods"))
                .getAsJsonArray();
        assertEquals(1, found.size());
        JsonObject row = found.get(0).getAsJsonObject();
        assertEquals("goods.save", row.get("action").getAsString());
        assertEquals("admin", row.get("operator").getAsString());
        // createTime is an ISO date-time for today, with a T between the date and the time.
        assertTrue(row.get("createTime").getAsString().startsWith(today + "T"));
        assertEquals(0, a.get("/api/operationlog/list", query("action", "member")).getAsJsonArray().size());
        assertEquals(0, a.get("/api/operationlog/list",
                query("date", LocalDate.now().minusDays(1).toString())).getAsJsonArray().size());
    }
}

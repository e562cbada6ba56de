/*
 * Runs requests against the API server that PosApp starts: login and token checks, routing errors,
 * a path parameter, the error body for bad JSON, and the static web page. Most calls go through
 * ApiClient, where an error status surfaces as ApiException. status() turns that into a number.
 * raw() uses OkHttp directly when a test needs the raw HTTP code, headers or body.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.data.ApiClient;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** 内置 API 服务：经 PosApp 启动的真实服务。 */
public class CoreServerTest extends AppTestBase {

    /**
     * fail() always throws, so the final return only meets the int return type and is never
     * reached.
     */
    private static int status(Runnable call) {
        try {
            call.run();
        } catch (ApiException e) {
            return e.status;
        }
        fail("expected an error status");
        return 0;
    }

    private Response raw(String method, String path, String body) throws Exception {
        // app() is called before the request because this path skips the client helpers that would
        // otherwise bring the app up.
        app();
        // A null body is required for GET, since OkHttp refuses a body on that method.
        RequestBody rb = body == null ? null : RequestBody.create(body, MediaType.parse("application/json"));
        return new OkHttpClient().newCall(new Request.Builder().url(BASE + path).method(method, rb).build()).execute();
    }

    @Test
    public void adminLogsInAndTheTokenGuardsLaterCalls() {
        assertEquals("UP", client().get("/api/health", null).getAsJsonObject().get("status").getAsString());
        ApiClient a = admin();
        assertTrue(a.get("/api/auth/permissions", null).toString().contains("BACK_SETTING_BACKUP"));
        // Calling without the admin token gives 401, as does a wrong password.
        assertEquals(401, status(() -> client().get("/api/auth/permissions", null)));
        assertEquals(401, status(() -> login("admin", "wrong-pw")));
        assertEquals(404, status(() -> a.get("/api/no/such", null)));
        // An existing path used with the wrong method gives 405. An unknown path gives 404.
        assertEquals(405, status(() -> a.delete("/api/goods/list")));
    }

    @Test
    public void goodsRouteTakesThePathParameter() {
        ApiClient a = admin();
        JsonObject g = new JsonObject();
        g.addProperty("barcode", "0069");
        g.addProperty("name", "矿泉水");
        g.addProperty("salePrice", 2);
        a.post("/api/goods", g);
        assertEquals("矿泉水", a.get("/api/goods/0069", null).getAsJsonObject().get("name").getAsString());
        // The barcode stays a string, so 0069 and 69 are different goods and the second is not
        // found.
        assertEquals(404, status(() -> a.get("/api/goods/69", null)));
    }

    @Test
    public void badJsonBodyGives400Envelope() throws Exception {
        try (Response r = raw("POST", "/api/auth/login", "{not json")) {
            assertEquals(400, r.code());
            JsonObject o = JsonParser.parseString(r.body().string()).getAsJsonObject();
            assertEquals("BAD_REQUEST", o.get("code").getAsString());
            assertTrue(o.get("message").getAsString().length() > 0);
            // The error envelope has code, message and either no data or null data.
            assertTrue(!o.has("data") || o.get("data").isJsonNull());
        }
    }

    @Test
    public void webServesThePage() throws Exception {
        try (Response r = raw("GET", "/web", null)) {
            assertEquals(200, r.code());
            assertTrue(r.header("Content-Type").startsWith("text/html"));
            assertTrue(r.body().string().contains("/api/auth/login"));
        }
        // An asset that is not there under /web returns 404, not the page.
        try (Response r = raw("GET", "/web/missing.js", null)) {
            assertEquals(404, r.code());
        }
    }
}

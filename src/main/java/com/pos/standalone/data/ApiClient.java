/*
 * A JSON-over-HTTP client for the backend that sends every call with the current token and device
 * headers. Each call is unwrapped from a {code, message, data} envelope, returning data or raising
 * ApiException. get, post, postWithToken and delete only build the request and then share execute.
 * On a network IOException, execute asks an injected HostRecovery for a new base URL under a lock,
 * stores it in the shared volatile baseUrl and retries that one request once against it.
 */
package com.pos.standalone.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.core.ApiException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 调用后端服务的 HTTP 客户端。
 * 通过 X-Auth-Token 携带登录令牌；错误响应解析为 ApiException。
 *
 * 网络错误（IOException）在 baseUrl 不可达时自动走 {@link HostRecovery} 取新 baseUrl，
 * 拿到新地址就重试一次该请求。
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 通过 setHostRecovery 注入的主机恢复回调。
     * 若另一个线程已经刷到新 baseUrl，直接沿用该值，不再调用回调。
     */
    public interface HostRecovery {
        /** 走一次主机恢复并返回新可用 baseUrl；完全失败返回 null。 */
        String onUnreachable();
    }

    private final OkHttpClient http;
    /**
     * Serialises recovery, so concurrent failures trigger at most one onUnreachable call per stale
     * base URL.
     */
    private final Object recoverLock = new Object();
    private volatile String baseUrl;
    private volatile String token;
    private volatile HostRecovery recovery;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // The short connect timeout makes an unreachable host fail fast and reach the recovery
        // path quickly.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public void setHostRecovery(HostRecovery hr) { this.recovery = hr; }

    public void setBaseUrl(String b) { this.baseUrl = b; }
    public String baseUrl() { return baseUrl; }
    public void setToken(String t) { this.token = t; }
    /** 设备标识，随每个请求以 X-Device-Mc 头发送。 */
    private volatile String deviceMc;
    public void setDeviceMc(String mc) { this.deviceMc = mc; }
    /**
     * A missing device id is sent as an empty header rather than leaving the header out.
     */
    private String mcHdr() { return deviceMc == null ? "" : deviceMc; }
    public String token() { return token; }

    public JsonElement get(String path, Map<String, String> query) {
        // The path is appended directly to baseUrl, so baseUrl should not end with "/" when paths
        // start with one.
        HttpUrl.Builder b = HttpUrl.parse(baseUrl + path).newBuilder();
        if (query != null) for (Map.Entry<String, String> e : query.entrySet()) b.addQueryParameter(e.getKey(), e.getValue());
        Request req = new Request.Builder().url(b.build())
                .get().header("X-Auth-Token", token == null ? "" : token)
                .header("X-Device-Mc", mcHdr())
                .build();
        return execute(req);
    }

    public JsonElement post(String path, JsonObject body) {
        Request req = new Request.Builder().url(baseUrl + path)
                .post(RequestBody.create(body == null ? "{}" : body.toString(), JSON))
                .header("X-Auth-Token", token == null ? "" : token)
                .header("X-Device-Mc", mcHdr())
                .build();
        return execute(req);
    }

    /**
     * 以指定 token 发起一次 POST（不影响当前会话 token）。
     */
    public JsonElement postWithToken(String path, JsonObject body, String oneTimeToken) {
        // Only this request carries the supplied token; the shared token field is not read or
        // changed.
        Request req = new Request.Builder().url(baseUrl + path)
                .post(RequestBody.create(body == null ? "{}" : body.toString(), JSON))
                .header("X-Auth-Token", oneTimeToken == null ? "" : oneTimeToken)
                .header("X-Device-Mc", mcHdr())
                .build();
        return execute(req);
    }

    public JsonElement delete(String path) {
        Request req = new Request.Builder().url(baseUrl + path)
                .delete()
                .header("X-Auth-Token", token == null ? "" : token)
                .header("X-Device-Mc", mcHdr())
                .build();
        return execute(req);
    }

    private JsonElement execute(Request request) {
        try {
            return executeOnce(request);
        } catch (IOException e) {
            // baseUrl 不可达，经 HostRecovery 拿新地址再试一次。
            // 用锁避免多线程并发触发恢复风暴。
            HostRecovery r = recovery;
            // Records the base URL that just failed, so a change by another thread can be detected
            // inside the lock.
            String before = baseUrl;
            String fresh = null;
            if (r != null) {
                synchronized (recoverLock) {
                    // If baseUrl has moved since this request failed, another thread already
                    // recovered, and its value is reused without calling the callback.
                    fresh = before.equals(baseUrl) ? r.onUnreachable() : baseUrl;
                    if (fresh != null && !fresh.isEmpty()) baseUrl = fresh;
                }
            }
            // No recovery, an empty result, or the same URL that just failed all end in a 503 with
            // no retry.
            if (fresh == null || fresh.isEmpty() || fresh.equals(before)) {
                throw new ApiException(503, "HOST_UNREACHABLE", "无法连接主机: " + e.getMessage());
            }
            try {
                // Retries exactly once. ApiException from a reachable host is not an IOException,
                // so it never triggers recovery.
                return executeOnce(retarget(request, fresh));
            } catch (IOException retryError) {
                throw new ApiException(503, "HOST_UNREACHABLE",
                        "无法连接主机: " + retryError.getMessage());
            }
        }
    }

    private JsonElement executeOnce(Request request) throws IOException {
        try (Response resp = http.newCall(request).execute()) {
            ResponseBody rb = resp.body();
            // A missing body is treated as empty text, which then fails JSON parsing below.
            String text = rb == null ? "" : rb.string();
            JsonObject root;
            try {
                // Anything other than a JSON object fails here, even with a 2xx status, and is
                // reported with the HTTP status code.
                root = JsonParser.parseString(text).getAsJsonObject();
            } catch (Exception e) {
                throw new ApiException(resp.code(), "SERVER_ERROR", "响应不是有效 JSON: " + text);
            }
            String code = root.has("code") ? root.get("code").getAsString() : "";
            String message = root.has("message") ? root.get("message").getAsString() : "";
            // Only the HTTP status decides failure; a 2xx response is returned as success whatever
            // its "code" field says.
            if (resp.code() >= 400) {
                throw new ApiException(resp.code(), code, message);
            }
            // A success envelope without "data" yields JsonNull rather than Java null.
            return root.has("data") ? root.get("data") : JsonNull.INSTANCE;
        }
    }

    /** 用新 baseUrl 克隆一份请求，path/query/method/headers/body 全保留。 */
    private static Request retarget(Request request, String newBase) {
        HttpUrl old = request.url();
        // The path and query are kept in encoded form. The headers, including the token, stay as
        // they were when the request was first built.
        String url = newBase + old.encodedPath()
                + (old.encodedQuery() == null ? "" : "?" + old.encodedQuery());
        return request.newBuilder().url(url).build();
    }
}

/*
 * Sends one heartbeat body to a SaaS base URL through a single OkHttpClient with short timeouts,
 * reporting only whether the server answered with a 2xx status.
 */
package com.pos.standalone.cloud;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** 把心跳 JSON POST 到 SaaS 的 /api/heartbeat。无状态，每次调用都读最新 saasBaseUrl（由 caller 传入）。 */
public final class SaasReporter {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient http;

    public SaasReporter() {
        this(new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .build());
    }

    /** 可注入 OkHttpClient。 */
    SaasReporter(OkHttpClient http) { this.http = http; }

    /** 返回 true=2xx，否则 false（含网络异常）。 */
    public boolean post(String saasBaseUrl, String jsonBody) {
        // A blank base URL is rejected before any request is built.
        if (saasBaseUrl == null || saasBaseUrl.trim().isEmpty()) return false;
        String base = saasBaseUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        Request req = new Request.Builder()
                .url(base + "/api/heartbeat")
                .post(RequestBody.create(jsonBody == null ? "{}" : jsonBody, JSON))
                .build();
        // try-with-resources closes the response; network failures map to false just like non-2xx
        // codes.
        try (Response resp = http.newCall(req).execute()) {
            return resp.code() >= 200 && resp.code() < 300;
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Forwards a relayed method, path, body and headers to a local HTTP base URL with OkHttp and wraps
 * the reply in a LocalResult. An IOException becomes a fixed 502 JSON envelope instead of being
 * thrown.
 */
package com.pos.standalone.cloud;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 基于 OkHttp 的 {@link LocalApi}：把经中转传来的 method/path/body 原样打到本机接口基址。
 * <p>
 * 任意 path 都原样转发，不做业务解析。本机不可达 / 超时返回 502 信封，不抛出。
 */
public final class HttpLocalApi implements LocalApi {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String baseUrl; // 无尾斜杠
    private final OkHttpClient http;

    public HttpLocalApi(String baseUrl) {
        this(baseUrl, new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build());
    }

    HttpLocalApi(String baseUrl, OkHttpClient http) {
        // Only one trailing slash is removed, and every path gets a leading slash, so the base
        // "…/" with the path "api/x" joins as "…/api/x".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.http = http;
    }

    @Override
    public LocalResult exchange(String method, String path, String body, Map<String, String> headers) {
        final String m = method == null ? "GET" : method.trim().toUpperCase();
        String p = path == null ? "/" : path;
        if (!p.startsWith("/")) p = "/" + p;

        // OkHttp rejects a body on GET and HEAD and requires one for methods such as POST, so
        // every other method gets a JSON body, empty when none was given.
        boolean hasBody = !("GET".equals(m) || "HEAD".equals(m));
        RequestBody reqBody = hasBody
                ? RequestBody.create(body == null ? "" : body, JSON)
                : null;

        Request.Builder b = new Request.Builder().url(baseUrl + p).method(m, reqBody);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null && !e.getKey().isEmpty()) {
                    b.header(e.getKey(), e.getValue());
                }
            }
        }

        try (Response resp = http.newCall(b.build()).execute()) {
            ResponseBody rb = resp.body();
            String text = rb == null ? "" : rb.string();
            // If the local service sends no Content-Type, the reply is labelled as UTF-8 JSON.
            String ct = resp.header("Content-Type", "application/json; charset=utf-8");
            return new LocalResult(resp.code(), text, ct);
        } catch (IOException e) {
            // This covers connect and read timeouts as well as refused connections; the body is
            // the same fixed envelope each time.
            return new LocalResult(502,
                    "{\"code\":\"HOST_UNREACHABLE\",\"message\":\"本机接口无响应\",\"data\":null}",
                    "application/json; charset=utf-8");
        }
    }
}

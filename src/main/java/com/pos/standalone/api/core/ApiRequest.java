/*
 * Holds one parsed request with typed readers over its JSON body. Those readers treat a missing
 * member and a JSON null alike, returning null or the caller's default.
 */
package com.pos.standalone.api.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** 一次接口请求：JSON 请求体（非 null）、查询参数、路径参数、令牌与来源 IP。 */
public class ApiRequest {

    public final String method;
    public final String path;
    public final Map<String, String> queryParams;
    /** 路由匹配后由 ApiServer 填入。 */
    public final Map<String, String> pathParams = new HashMap<>();
    public final JsonObject body;
    public final String token;
    public final String remoteIp;
    private final Map<String, String> headers;

    public ApiRequest(String method, String path, Map<String, String> queryParams, JsonObject body,
                      String token, String remoteIp, Map<String, String> headers) {
        this.method = method;
        this.path = path;
        this.queryParams = queryParams;
        this.body = body;
        this.token = token;
        this.remoteIp = remoteIp;
        this.headers = headers;
    }

    public String queryParam(String name) {
        return queryParams.get(name);
    }

    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** 请求头，名称不区分大小写；缺失为 null。 */
    public String header(String name) {
        if (headers == null) return null;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // A linear scan with equalsIgnoreCase; if two stored names differ only in case,
            // whichever the map iterates first wins.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    private JsonElement field(String key) {
        JsonElement v = body.get(key);
        // Folding JSON null into null lets every reader use a single missing-value check.
        return v == null || v.isJsonNull() ? null : v;
    }

    /** 字段原文（不去空格）；缺失或 JSON null 时为 null。 */
    public String bodyString(String key) {
        JsonElement v = field(key);
        if (v == null) return null;
        // A primitive returns its text; an object or array returns its JSON text.
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    public String bodyString(String key, String def) {
        String v = bodyString(key);
        return v == null ? def : v;
    }

    public double bodyDouble(String key, double def) {
        JsonElement v = field(key);
        if (v == null) return def;
        try {
            // A string primitive that parses as a number, such as "2.5", also succeeds; anything
            // else becomes a 400 naming the field.
            return v.getAsDouble();
        } catch (RuntimeException e) {
            throw ApiException.badRequest(key + " 不是有效数字");
        }
    }

    public boolean bodyBool(String key, boolean def) {
        JsonElement v = field(key);
        if (v == null || !v.isJsonPrimitive()) return def;
        String s = v.getAsString();
        // Only "true" (any case) or "1" counts as true; any other primitive, such as "yes" or 2,
        // gives false and not the default.
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}

package com.pos.standalone.api.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** path → handler routing table; supports fixed path and `{param}` placeholder segments. On mismatch, distinguishes 404/405. */
public class Router {

    private static class Entry {
        final String method;
        final String[] segments;
        final ApiHandler handler;
        Entry(String method, String pattern, ApiHandler handler) {
            this.method = method;
            // Leading and trailing slashes are dropped, so "/a/b/" and "a/b" register the same
            // route.
            this.segments = split(pattern);
            this.handler = handler;
        }
    }

    private final List<Entry> staticRoutes = new ArrayList<Entry>();
    private final List<Entry> paramRoutes = new ArrayList<Entry>();

    public void add(String method, String pattern, ApiHandler handler) {
        Entry e = new Entry(method, pattern, handler);
        boolean hasParam = false;
        for (String seg : e.segments) {
            // A route is a param route if any segment is wrapped in braces, e.g. "/sites/{id}".
            if (seg.startsWith("{") && seg.endsWith("}")) { hasParam = true; break; }
        }
        (hasParam ? paramRoutes : staticRoutes).add(e);
    }

    /**
     * Routes the request. Returns the handler if matched and writes path params to pathParams; returns null (404) if not matched;
     * if the path matches but method mismatches, throws ApiException(405).
     */
    public ApiHandler match(String method, String path, Map<String, String> pathParams) {
        String[] parts = split(path);
        // Static routes are tried first so that e.g. `/sites/count` is not taken by `/sites/{id}`
        MatchResult r = match(staticRoutes, method, parts, pathParams);
        // A static path registered under another method throws 405 inside this call, before any
        // {param} route is tried.
        if (r.matched) return r.handler;
        r = match(paramRoutes, method, parts, pathParams);
        if (r.matched) return r.handler;
        // Reached only when neither group matched and neither threw 405.
        if (pathExists(parts)) {
            throw new ApiException(405, "METHOD_NOT_ALLOWED", "不支持的请求方法");
        }
        return null;
    }

    /** Matches within one group of routes; fills pathParams on a hit, throws 405 if only the method differs. */
    private MatchResult match(List<Entry> routes, String method,
                              String[] parts, Map<String, String> pathParams) {
        boolean methodMismatch = false;
        for (Entry e : routes) {
            // Segment counts must match exactly; there are no wildcard or tail segments.
            if (e.segments.length != parts.length) continue;
            // Params are collected per candidate and copied out only on a full match, so a partial
            // match leaves pathParams untouched.
            Map<String, String> params = new HashMap<String, String>();
            boolean ok = true;
            for (int i = 0; i < parts.length; i++) {
                String pat = e.segments[i];
                if (pat.startsWith("{") && pat.endsWith("}")) {
                    // "{id}" binds name "id" to the raw segment text, with no URL decoding.
                    params.put(pat.substring(1, pat.length() - 1), parts[i]);
                } else if (!pat.equals(parts[i])) {
                    ok = false; break;
                }
            }
            if (!ok) continue;
            // The path shape matches but the method differs; scanning continues in case a later
            // entry has the right method.
            if (!e.method.equals(method)) { methodMismatch = true; continue; }
            pathParams.putAll(params);
            MatchResult r = new MatchResult();
            r.matched = true; r.handler = e.handler;
            return r;
        }
        if (methodMismatch) {
            throw new ApiException(405, "METHOD_NOT_ALLOWED", "不支持的请求方法");
        }
        return new MatchResult();
    }

    /** Whether the path exists under the shape of a registered route (ignoring method). */
    private boolean pathExists(String[] parts) {
        for (Entry e : staticRoutes) if (segmentsEqualStatic(e.segments, parts)) return true;
        for (Entry e : paramRoutes) {
            if (e.segments.length != parts.length) continue;
            if (shapeMatches(e.segments, parts)) return true;
        }
        return false;
    }

    private boolean segmentsEqualStatic(String[] a, String[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (!a[i].equals(b[i])) return false;
        return true;
    }

    private boolean shapeMatches(String[] pattern, String[] parts) {
        for (int i = 0; i < pattern.length; i++) {
            String seg = pattern[i];
            boolean isParam = seg.startsWith("{") && seg.endsWith("}");
            if (!isParam && !seg.equals(parts[i])) return false;
        }
        return true;
    }

    private static class MatchResult { ApiHandler handler; boolean matched; }

    private static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // Inner empty segments survive: "/a//b" splits to ["a", "", "b"].
        return p.isEmpty() ? new String[0] : p.split("/");
    }
}

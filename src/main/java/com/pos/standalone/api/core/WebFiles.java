/*
 * Turns a request path under /web into a resource name and a resource name into a Content-Type
 * value. nameOf only drops the first five characters, so the caller decides which paths reach it.
 */
package com.pos.standalone.api.core;

import java.util.Locale;

/** /web 静态页面：请求路径 → 资源名，资源名 → Content-Type。 */
final class WebFiles {

    private WebFiles() {}

    /** "/web"、"/web/" → index.html，"/web/a/b.js" → "a/b.js"；含 ".."、反斜杠或空段时为 null。 */
    static String nameOf(String uri) {
        // "/web" and "/web/" are both at most five characters long and give the empty name, so
        // they serve index.html. "/web/a/b.js" drops five characters and becomes "a/b.js".
        String name = uri.length() <= 5 ? "" : uri.substring(5);
        if (name.isEmpty()) return "index.html";
        // A trailing slash names a folder, so "docs/" becomes "docs/index.html".
        if (name.endsWith("/")) name += "index.html";
        // A leading slash can appear only after the cut, as in "/web//x" giving "/x".
        if (name.contains("..") || name.contains("\\") || name.contains("//") || name.startsWith("/")) return null;
        return name;
    }

    static String mimeOf(String name) {
        // The suffix test ignores case through Locale.ROOT, so "APP.JS" gets the JavaScript type,
        // and any unknown suffix falls back to plain text.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".svg")) return "image/svg+xml";
        return "text/plain; charset=utf-8";
    }
}

// Stand-in for the vendor's licence server (the app's `license_server` setting), written from the
// app's callers (data/repository/LicenseRepository, ApiServer's upgrade fetch). One base URL:
// - /api/license/* always refuses, in the app's {code,message,data} envelope;
// - /api/feedback, /api/feedback/mine, /api/feedback/seen work in memory (replies come from reply());
// - /upgrade/<channel>/version.json and the files it names are served from a folder (offer()).
package com.pos.standalone.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public final class LicenceServerStandin extends NanoHTTPD {

    public static final String REFUSAL = "授权服务器（替身）不受理授权、续期与重置申请";
    private static final String JSON = "application/json; charset=utf-8";

    private final File upgradeDir;
    private final List<JsonObject> feedback = new ArrayList<>();

    public LicenceServerStandin(File upgradeDir) throws IOException {
        super("127.0.0.1", 0);
        this.upgradeDir = upgradeDir;
        start(5000, true);
    }

    public String base() { return "http://127.0.0.1:" + getListeningPort(); }

    /** The vendor answers a feedback item: the reply shows as unread until the app marks it seen. */
    public synchronized void reply(String id, String text) {
        for (JsonObject f : feedback) {
            if (!f.get("id").getAsString().equals(id)) continue;
            JsonObject r = new JsonObject();
            r.addProperty("time", now());
            r.addProperty("text", text);
            f.getAsJsonArray("replies").add(r);
            f.addProperty("unreadForCustomer", true);
        }
    }

    /**
     * Offers version {@code versionCode} on {@code channel}: writes version.json and an APK of this
     * package with that version code, built by aapt from a bare manifest.
     */
    public static void offer(File dir, String channel, int versionCode, String versionName) throws Exception {
        File ch = new File(dir, channel);
        ch.mkdirs();
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.pos.standalone\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"" + versionName + "\"/>");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", new File(ch, "app.apk").getPath()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("aapt failed");
        JsonObject v = new JsonObject();
        v.addProperty("versionCode", versionCode);
        v.addProperty("versionName", versionName);
        v.addProperty("changelog", "替身服务器提供的测试版本");
        v.addProperty("apkUrl", "/upgrade/" + channel + "/app.apk");
        Files.writeString(new File(ch, "version.json").toPath(), v.toString());
    }

    @Override
    public Response serve(IHTTPSession s) {
        String uri = s.getUri();
        try {
            JsonObject b = "POST".equals(s.getMethod().name())
                    ? JsonParser.parseString(body(s)).getAsJsonObject() : new JsonObject();
            if (uri.startsWith("/api/license/")) {
                return envelope(Response.Status.FORBIDDEN, "LICENSE_REFUSED", REFUSAL, null);
            }
            if (uri.startsWith("/upgrade/") && !uri.contains("..")) {
                File f = new File(upgradeDir, uri.substring("/upgrade/".length()));
                if (!f.isFile()) return envelope(Response.Status.NOT_FOUND, "NOT_FOUND", "无此文件", null);
                String type = f.getName().endsWith(".json") ? JSON : "application/vnd.android.package-archive";
                return newFixedLengthResponse(Response.Status.OK, type, new FileInputStream(f), f.length());
            }
            List<String> q = s.getParameters().get("machineCode");
            String mc = b.has("machineCode") ? b.get("machineCode").getAsString() : q == null ? "" : q.get(0);
            if ("/api/feedback".equals(uri)) return submit(b, mc);
            if ("/api/feedback/mine".equals(uri)) return mine(mc);
            if ("/api/feedback/seen".equals(uri)) return seen(mc);
            return envelope(Response.Status.NOT_FOUND, "NOT_FOUND", "接口不存在: " + uri, null);
        } catch (Exception e) {
            return envelope(Response.Status.BAD_REQUEST, "BAD_REQUEST", String.valueOf(e), null);
        }
    }

    private synchronized Response submit(JsonObject b, String mc) {
        String text = b.has("text") ? b.get("text").getAsString().trim() : "";
        if (text.isEmpty()) return envelope(Response.Status.BAD_REQUEST, "BAD_REQUEST", "反馈内容不能为空", null);
        JsonObject f = new JsonObject();
        f.addProperty("id", String.valueOf(feedback.size() + 1));
        f.addProperty("machineCode", mc);
        f.addProperty("time", now());
        f.addProperty("text", text);
        f.addProperty("resolved", false);
        f.addProperty("unreadForCustomer", false);
        f.add("replies", new JsonArray());
        feedback.add(f);
        JsonObject d = new JsonObject();
        d.addProperty("id", f.get("id").getAsString());
        return envelope(Response.Status.OK, "OK", "", d);
    }

    private synchronized Response mine(String mc) {
        JsonArray items = new JsonArray();
        for (int i = feedback.size() - 1; i >= 0; i--) {
            if (feedback.get(i).get("machineCode").getAsString().equals(mc)) items.add(feedback.get(i).deepCopy());
        }
        JsonObject d = new JsonObject();
        d.add("items", items);
        return envelope(Response.Status.OK, "OK", "", d);
    }

    private synchronized Response seen(String mc) {
        for (JsonObject f : feedback) {
            if (f.get("machineCode").getAsString().equals(mc)) f.addProperty("unreadForCustomer", false);
        }
        return envelope(Response.Status.OK, "OK", "", new JsonObject());
    }

    static String body(IHTTPSession s) throws IOException {
        int len = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
        byte[] buf = new byte[len];
        int off = 0;
        while (off < len) {
            int n = s.getInputStream().read(buf, off, len - off);
            if (n < 0) break;
            off += n;
        }
        return new String(buf, 0, off, StandardCharsets.UTF_8);
    }

    private static String now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    static Response envelope(Response.IStatus status, String code, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", data);
        return newFixedLengthResponse(status, JSON, o.toString());
    }
}

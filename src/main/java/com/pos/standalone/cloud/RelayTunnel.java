/*
 * Keeps one outbound TCP connection to a relay, registers as the server role, and answers relayed
 * HTTP requests by running them through LocalApi, exchanging newline-delimited JSON messages.
 * run() loops: it polls settings and identity, opens a session, and after any disconnect waits
 * with backoff before trying again. Each session uses two threads: the calling thread reads lines
 * and replies through handleLine, while a daemon pinger sends pings and profile updates and closes
 * the socket when settings change. Both threads write through write() under one lock, and stop()
 * ends everything by clearing running, closing the socket and waking any sleep.
 */
package com.pos.standalone.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 云端中转隧道（纯 Java，无 Android 依赖）。
 *
 * 作为「服务器身份」连到云端中转（TCP 换行 JSON 协议），
 * 收到转发的 HTTP 请求后交给本机 LocalApi 处理，结果按 requestId 回传。
 * 断线自动重连；含保活 ping 与资料同步。
 *
 * 依赖抽象（接口）：SettingsSource（读中转地址/开关）、IdentitySource（读店名/手机）、
 * LocalApi（执行本地请求）、Log（日志）。
 */
public final class RelayTunnel implements Runnable {

    /** 读取最新中转设置（enabled/relayHost/relayPort）。 */
    public interface SettingsSource {
        CloudSettings settings();
    }

    /** 读取本机身份（customerId/店名/手机）。 */
    public interface IdentitySource {
        CloudIdentity identity();
    }

    public interface Log {
        void info(String message);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SettingsSource settings;
    private final IdentitySource identity;
    private final LocalApi localApi;
    private final Log log;
    /**
     * Starts true and is only ever cleared by stop(), so a stopped tunnel cannot be restarted; the
     * run loop, the pinger and the read loop all check it.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Serializes whole messages from the reader thread and the pinger so two JSON lines never
     * interleave on the shared stream.
     */
    private final Object writeLock = new Object();
    /**
     * Monitor for sleep(); stop() notifies it so a pending wait between retries ends at once.
     */
    private final Object wake = new Object();
    /**
     * Set by each session and read from stop() and the pinger thread, hence volatile; closing it
     * is how other threads break the blocking readLine.
     */
    private volatile Socket socket;
    /**
     * Readable state for status(); handleLine switches it to the connected value only after the
     * relay confirms registration.
     */
    private volatile String status = "未连接";

    public RelayTunnel(SettingsSource settings, IdentitySource identity, LocalApi localApi, Log log) {
        this.settings = settings;
        this.identity = identity;
        this.localApi = localApi;
        // A null log becomes a no-op so later calls need no null checks.
        this.log = log != null ? log : new Log() {
            @Override public void info(String m) {}
        };
    }

    public String status() {
        return status;
    }

    /**
     * Order matters: running is cleared first so the exception from the closed socket makes run()
     * break instead of retrying, then any sleeper is woken.
     */
    public void stop() {
        running.set(false);
        closeSocket();
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    @Override
    public void run() {
        // Backoff in seconds: 3, 6, 12, 24, then capped at 30; reset to 3 whenever the failed
        // session had reached the registered state.
        int delay = 3;
        while (running.get()) {
            CloudSettings s = settings.settings();
            // Disabled or missing relay settings are polled every 5 seconds rather than treated as
            // errors.
            if (s == null || !s.enabled || s.relayHost.isEmpty()) {
                status = "未开启";
                sleep(5);
                continue;
            }
            final CloudIdentity id = identity.identity();
            // Without a customer id there is nothing to register with, so wait for one the same
            // way.
            if (id == null || id.customerId.isEmpty()) {
                status = "等待机器码";
                sleep(5);
                continue;
            }
            try {
                status = "连接中";
                session(s);   // 阻塞直到断线
                delay = 3;
            } catch (Exception e) {
                // session() only ends by throwing, so every disconnect lands here; if stop()
                // caused it, leave the loop without sleeping.
                if (!running.get()) break;
                // A session that got registered counts as healthy, so the next retry starts from
                // the short delay again.
                if ("已连接".equals(status)) delay = 3;
                status = "重连中";
                log.info("中转断开: " + e.getMessage());
                sleep(delay);
                delay = delay < 30 ? Math.min(delay * 2, 30) : delay;
            } finally {
                // Runs on every path so the pinger sees a closed socket and exits.
                closeSocket();
            }
        }
        status = "已停止";
    }

    /**
     * Connects with an 8 second timeout, sends register using a fresh identity read, starts the
     * pinger, then blocks reading lines until the stream ends or a read or handler throws.
     */
    private void session(final CloudSettings s) throws Exception {
        Socket sock = new Socket();
        sock.connect(new InetSocketAddress(s.relayHost, s.relayPort), 8000);
        sock.setKeepAlive(true);
        sock.setTcpNoDelay(true);
        this.socket = sock;
        final OutputStream rawOut = sock.getOutputStream();
        write(rawOut, registerJson(identity.identity()));

        // 保活：定时 ping + 资料变更同步 + 监测设置是否关闭/切换
        final java.net.Socket connection = sock;
        Thread pinger = new Thread(new Runnable() {
            // Starts empty so the first pass always sends a profile-update.
            private String lastProfile = "";
            @Override
            public void run() {
                while (running.get() && !connection.isClosed()) {
                    try {
                        // The wait comes first, so the first ping goes out 25 seconds after
                        // register was sent.
                        Thread.sleep(25000L);
                        write(rawOut, "{\"type\":\"ping\"}");
                        final CloudIdentity now = identity.identity();
                        if (now != null && !now.customerId.isEmpty()) {
                            String p = profileJson(now);
                            if (!p.equals(lastProfile)) {
                                write(rawOut, p);
                                lastProfile = p;
                            }
                        }
                        // Compares against the settings this session connected with; disabling or
                        // moving the relay forces a reconnect so run() picks up the new values.
                        final CloudSettings cur = settings.settings();
                        if (cur == null || !cur.enabled
                                || !s.relayHost.equals(cur.relayHost) || s.relayPort != cur.relayPort) {
                            closeSocket(); // 触发外层 readLine 抛错 → 重连或调整
                            return;
                        }
                    } catch (Exception e) {
                        // A failed write or interrupted sleep closes this connection, which also
                        // ends the reader's loop.
                        try { connection.close(); } catch (IOException ignore) {}
                        return;
                    }
                }
            }
        }, "relay-ping");
        pinger.setDaemon(true);
        pinger.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), UTF8));
        String line;
        // readLine returns null when the relay closes the stream; a locally closed socket makes it
        // throw instead.
        while ((line = reader.readLine()) != null) {
            if (!running.get()) break;
            handleLine(rawOut, line);
        }
        // A clean end of stream still counts as a disconnect so run() applies its retry logic.
        throw new IOException("连接已关闭");
    }

    /**
     * Malformed or non-object lines are dropped silently; only a top-level error or a failure
     * writing or handling a message escapes to end the session.
     */
    private void handleLine(OutputStream rawOut, String line) throws IOException {
        if (line == null || line.trim().isEmpty()) return;
        final JsonObject msg;
        try {
            com.google.gson.JsonElement el = JsonParser.parseString(line);
            if (!el.isJsonObject()) return;
            msg = el.getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        String type = str(msg, "type");
        if ("registered".equals(type)) {
            status = "已连接";
            log.info("中转已注册");
            return;
        }
        if ("ping".equals(type)) {
            write(rawOut, "{\"type\":\"pong\"}");
            return;
        }
        if ("pong".equals(type)) return;
        // An error carrying a requestId does not concern the whole connection and falls through to
        // be ignored below.
        if ("error".equals(type) && str(msg, "requestId").isEmpty()) {
            throw new IOException(str(msg, "message")); // 顶层错误 → 触发重连
        }
        if (!"request".equals(type)) return;

        final String requestId = str(msg, "requestId");
        // Missing method and path default to GET and / before the access check.
        String method = str(msg, "method"); if (method.isEmpty()) method = "GET";
        String path = str(msg, "path"); if (path.isEmpty()) path = "/";
        String body = str(msg, "body");
        Map<String, String> headers = new HashMap<String, String>();
        if (msg.has("headers") && msg.get("headers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en
                    : msg.getAsJsonObject("headers").entrySet()) {
                // Null header values are skipped rather than stored.
                if (en.getValue() != null && !en.getValue().isJsonNull()) {
                    headers.put(en.getKey(), en.getValue().getAsString());
                }
            }
        }

        LocalResult r;
        // Requests that RelayAccess refuses get a fixed 403 JSON body and never reach localApi.
        if (!RelayAccess.allowed(method, path)) {
            r = new LocalResult(403,
                    "{\"code\":\"NO_PERMISSION\",\"message\":\"网页版不开放此功能\",\"data\":null}",
                    "application/json; charset=utf-8");
        } else {
            try {
                r = localApi.exchange(method, path, body, headers);
            } catch (RuntimeException e) {
                r = new LocalResult(502,
                        "{\"code\":\"SERVER_ERROR\",\"message\":\"本机处理失败\",\"data\":null}",
                        "application/json; charset=utf-8");
            }
        }

        // The reply echoes the requestId so the relay can match it; only Content-Type is passed
        // back as a header.
        JsonObject resp = new JsonObject();
        resp.addProperty("type", "response");
        resp.addProperty("requestId", requestId);
        resp.addProperty("statusCode", r.status);
        resp.addProperty("body", r.body);
        JsonObject h = new JsonObject();
        h.addProperty("Content-Type", r.contentType);
        resp.add("headers", h);
        write(rawOut, resp.toString());
    }

    /**
     * A null identity yields empty strings for all three fields.
     */
    static String registerJson(CloudIdentity id) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "register");
        m.addProperty("role", "server");
        m.addProperty("customerId", id == null ? "" : id.customerId);
        m.addProperty("storeName", id == null ? "" : id.storeName);
        m.addProperty("phone", id == null ? "" : id.phone);
        return m.toString();
    }

    static String profileJson(CloudIdentity id) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "profile-update");
        m.addProperty("customerId", id.customerId);
        m.addProperty("storeName", id.storeName);
        m.addProperty("phone", id.phone);
        return m.toString();
    }

    /**
     * Appends the newline that frames each message; Gson escapes newlines inside strings, so each
     * message stays on one line.
     */
    private void write(OutputStream out, String json) throws IOException {
        byte[] b = (json + "\n").getBytes(UTF8);
        synchronized (writeLock) {
            out.write(b);
            out.flush();
        }
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try { s.close(); } catch (IOException ignore) {}
        }
    }

    /**
     * Checking running under the same monitor that stop() notifies on means a stop cannot slip in
     * between the check and the wait; an interrupt ends the wait early and restores the flag.
     */
    private void sleep(int seconds) {
        synchronized (wake) {
            if (!running.get()) return;
            try {
                wake.wait(seconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns an empty string for a null object, a missing key, a JSON null or a value getAsString
     * rejects, so callers only need isEmpty().
     */
    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        try {
            return o.get(key).getAsString();
        } catch (Exception e) {
            return "";
        }
    }
}

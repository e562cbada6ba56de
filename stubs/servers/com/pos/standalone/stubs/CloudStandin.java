// Stand-in for the vendor's cloud, written from the app's callers (cloud/SaasReporter,
// cloud/RelayTunnel, cloud/RelayInternalAuth):
// - the SaaS: POST /api/heartbeat is recorded (heartbeats());
// - the relay: newline-JSON over TCP (register -> registered, ping -> pong); request() hands the
//   tunnel one request, signed as RelayInternalAuth verifies, and returns the app's response.
package com.pos.standalone.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CloudStandin extends NanoHTTPD {

    private final List<String> heartbeats = new CopyOnWriteArrayList<>();
    private final ServerSocket relay;
    private final ConcurrentHashMap<String, SynchronousQueue<JsonObject>> waiting = new ConcurrentHashMap<>();
    private volatile OutputStream tunnel;
    private volatile String customerId = "";

    public CloudStandin() throws IOException {
        super("127.0.0.1", 0);
        start(5000, true);
        relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "relay-standin");
        t.setDaemon(true);
        t.start();
    }

    public String saasUrl() { return "http://127.0.0.1:" + getListeningPort(); }

    public int relayPort() { return relay.getLocalPort(); }

    /** Bodies of the heartbeats received so far. */
    public List<String> heartbeats() { return heartbeats; }

    /** The customerId of the last tunnel that registered ("" while none has). */
    public String customerId() { return customerId; }

    @Override
    public Response serve(IHTTPSession s) {
        try {
            if ("POST".equals(s.getMethod().name()) && "/api/heartbeat".equals(s.getUri())) {
                heartbeats.add(LicenceServerStandin.body(s));
                return LicenceServerStandin.envelope(Response.Status.OK, "OK", "", new JsonObject());
            }
        } catch (IOException ignored) { }
        return LicenceServerStandin.envelope(Response.Status.NOT_FOUND, "NOT_FOUND", s.getUri(), null);
    }

    /**
     * Hands the registered tunnel one request and waits for its response message
     * ({type:response, requestId, statusCode, body, headers}); null if none comes in time.
     */
    public JsonObject request(String method, String pathWithQuery, String body, long timeoutMs) throws Exception {
        String id = UUID.randomUUID().toString();
        String ts = String.valueOf(System.currentTimeMillis());
        String raw = body == null ? "" : body;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(customerId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sig = new StringBuilder();
        for (byte b : mac.doFinal((method + "\n" + pathWithQuery + "\n" + ts + "\n" + raw).getBytes(StandardCharsets.UTF_8))) {
            sig.append(String.format("%02x", b & 0xFF));
        }
        JsonObject h = new JsonObject();
        h.addProperty("Content-Type", "application/json; charset=utf-8");
        h.addProperty("x-timestamp", ts);
        h.addProperty("x-internal-auth", sig.toString());
        JsonObject m = new JsonObject();
        m.addProperty("type", "request");
        m.addProperty("requestId", id);
        m.addProperty("method", method);
        m.addProperty("path", pathWithQuery);
        m.addProperty("body", raw);
        m.add("headers", h);
        SynchronousQueue<JsonObject> q = new SynchronousQueue<>();
        waiting.put(id, q);
        try {
            send(m.toString());
            return q.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            waiting.remove(id);
        }
    }

    private void acceptLoop() {
        while (!relay.isClosed()) {
            try {
                Socket sock = relay.accept();
                Thread t = new Thread(() -> session(sock), "relay-standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket sock) {
        try (Socket s = sock) {
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject m = JsonParser.parseString(line).getAsJsonObject();
                String type = m.get("type").getAsString();
                if ("register".equals(type)) {
                    customerId = m.get("customerId").getAsString();
                    tunnel = out;
                    send("{\"type\":\"registered\"}");
                } else if ("ping".equals(type)) {
                    write(out, "{\"type\":\"pong\"}");
                } else if ("response".equals(type)) {
                    SynchronousQueue<JsonObject> q = waiting.get(m.get("requestId").getAsString());
                    if (q != null) q.offer(m, 5, TimeUnit.SECONDS);
                }
            }
        } catch (Exception ignored) {
            // the tunnel went away; it reconnects by itself
        }
    }

    private void send(String line) throws IOException {
        if (tunnel == null) throw new IOException("no tunnel registered");
        write(tunnel, line);
    }

    private static void write(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    @Override
    public void stop() {
        super.stop();
        try { relay.close(); } catch (IOException ignored) { }
    }
}

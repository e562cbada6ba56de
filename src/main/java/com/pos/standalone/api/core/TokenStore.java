package com.pos.standalone.api.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * In-memory opaque token store + per-key login-failure lockout. service_token is a
 * random UUID for the process lifetime.
 *
 * Sessions survive restart: persist() writes a small JSON file (token, username, role,
 * loginAt, permissions); load() restores non-expired entries only.
 * Session lifetime SESSION_MAX_AGE_MS = 7 days; expired entries are swept at load and
 * omitted when persisting.
 */
public class TokenStore {

    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
     */
    public static final long SESSION_MAX_AGE_MS = 7L * 24 * 3600 * 1000;

    /** Per-key login-failure lockout window. */
    private static final long LOGIN_LOCK_MS = 60_000L;

    /** Failures before lockout. */
    private static final int MAX_LOGIN_FAILS = 5;

    public static class Session {
        public final String username;
        public final String role;
        public final Set<String> permissions;
        public final long loginAt;
        public Session(String username, String role, Set<String> permissions, long loginAt) {
            this.username = username;
            this.role = role;
            this.permissions = permissions;
            this.loginAt = loginAt;
        }
    }

    /**
     * 32 hex characters, regenerated every process start, so a service token from a previous run
     * stops validating.
     */
    private final String serviceToken = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /**
     * The array is mutated in place by recordFail rather than replaced.
     */
    private final Map<String, long[]> loginFails = new ConcurrentHashMap<String, long[]>(); // [count, lastFailAt]

    private final File storeFile;          // non-null = persist to disk
    private final LongSupplier clock;

    /** File-backed store (loads surviving sessions). */
    public TokenStore(File storeFile) {
        this(storeFile, () -> System.currentTimeMillis());
    }

    /** Test hook: supplies a deterministic clock. */
    TokenStore(File storeFile, LongSupplier clock) {
        this.storeFile = storeFile;
        // The clock must be set before load(), which reads it to drop expired entries.
        this.clock = clock;
        load();
    }

    /** Fresh in-memory store (no persistence). */
    public TokenStore() {
        this(null, () -> System.currentTimeMillis());
    }

    /** Test hook: fresh in-memory store with a deterministic clock. */
    TokenStore(LongSupplier clock) {
        this(null, clock);
    }

    /** True when {@code key} has 5+ failures and the last one was less than 60s ago. */
    public boolean loginBlocked(String key) {
        long[] b = loginFails.get(key);
        // After 5 failures, the last at time t, the key is blocked until t + 60,000 ms. Another
        // failure during that time moves t forward and extends the block.
        return b != null && b[0] >= MAX_LOGIN_FAILS && clock.getAsLong() - b[1] < LOGIN_LOCK_MS;
    }

    /** Record one login failure; resets the count once the window has lapsed. */
    public void recordFail(String key) {
        long now = clock.getAsLong();
        loginFails.compute(key, (k, b) -> {
            // The window runs from the last failure, not the first. A failure 60 s or more after the
            // previous one restarts the count at 1.
            if (b == null || now - b[1] >= LOGIN_LOCK_MS) {
                b = new long[]{0, now};
            }
            b[0]++;
            b[1] = now;
            return b;
        });
    }

    /** A successful login clears the failure count for the key. */
    public void recordSuccess(String key) {
        loginFails.remove(key);
    }

    public String serviceToken() { return serviceToken; }

    public boolean isValidToken(String t) {
        if (t == null) return false;
        return serviceToken.equals(t) || sessions.containsKey(t);
    }

    public Session getSession(String t) { return t == null ? null : sessions.get(t); }

    /** Issues a per-login session token, records the session, and persists it. */
    public String createSession(String username, String role, Set<String> permissions) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(username, role, permissions, clock.getAsLong()));
        // Every new session rewrites the whole file.
        persist();
        return token;
    }

    /** Revokes a session token (logout), persisting the removal. No-op for null/unknown. */
    public void revoke(String token) {
        // Only an actual removal triggers a disk write.
        if (token != null && sessions.remove(token) != null) persist();
    }

    /** Restores non-expired sessions from the store file; a corrupt/missing file starts empty. */
    private void load() {
        if (storeFile == null || !storeFile.isFile()) return;
        try {
            String text = new String(Files.readAllBytes(storeFile.toPath()),
                    StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            JsonArray arr = root.has("sessions")
                    ? root.getAsJsonArray("sessions") : new JsonArray();
            long now = clock.getAsLong();
            boolean dropped = false;
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                String tok = o.has("token") ? o.get("token").getAsString() : "";
                if (tok.isEmpty()) continue;
                // A missing loginAt reads as 0, which a wall clock puts far past the max age.
                long loginAt = o.has("loginAt") ? o.get("loginAt").getAsLong() : 0;
                // The comparison is strict, so a session exactly 7 days old is kept; persist
                // applies the same test.
                if (now - loginAt > SESSION_MAX_AGE_MS) { dropped = true; continue; } // expired
                Set<String> perms = new HashSet<String>();
                if (o.has("permissions")) {
                    for (JsonElement p : o.getAsJsonArray("permissions"))
                        perms.add(p.getAsString());
                }
                sessions.put(tok, new Session(
                        o.has("username") ? o.get("username").getAsString() : "",
                        o.has("role") ? o.get("role").getAsString() : "", perms, loginAt));
            }
            // Rewrites the file so dropped entries do not stay on disk until the next login.
            if (dropped) persist(); // sweep the expired entries on disk
        } catch (Exception e) {
            // Also discards entries restored before the failure, so a half-read file never leaves
            // a partial session set.
            sessions.clear(); // unreadable file: start empty
        }
    }

    /** Writes surviving sessions to the store file (via tmp file rename). No-op without a file. */
    private synchronized void persist() {
        // Synchronized so concurrent writers do not interleave on the shared .tmp file; the
        // sessions map itself is concurrent.
        if (storeFile == null) return;
        long now = clock.getAsLong();
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            Session s = e.getValue();
            if (now - s.loginAt > SESSION_MAX_AGE_MS) continue; // expired: omit
            JsonObject o = new JsonObject();
            o.addProperty("token", e.getKey());
            o.addProperty("username", s.username);
            o.addProperty("role", s.role);
            o.addProperty("loginAt", s.loginAt);
            JsonArray perms = new JsonArray();
            if (s.permissions != null) for (String p : s.permissions) perms.add(p);
            o.add("permissions", perms);
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("sessions", arr);
        try {
            File tmp = new File(storeFile.getAbsolutePath() + ".tmp");
            // The full content goes to the tmp file first, so an interrupted write does not
            // truncate the existing store.
            Files.write(tmp.toPath(), root.toString()
                    .getBytes(StandardCharsets.UTF_8));
            // File.renameTo is platform-dependent and may refuse to replace an existing file,
            // hence the delete and retry.
            if (!tmp.renameTo(storeFile)) {
                storeFile.delete();
                if (!tmp.renameTo(storeFile)) { tmp.delete(); }
            }
        } catch (Exception ignored) {
            // best-effort: failure to persist leaves the in-memory sessions valid
        }
    }
}

package com.pos.standalone.api.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Device occupation model.
 *
 * A device occupies a seat while it is "alive" (its last login-heartbeat is recent).
 * There is no background reaper: expired slots are swept lazily when seats are
 * counted, claimed or listed.
 *
 * Key = device machine code when present, else client IP. The clock is injected and
 * the slot map is a ConcurrentHashMap.
 */
public final class DeviceSlots {

    /** Time since the last heartbeat after which a seat is reclaimed. */
    public static final long TIMEOUT_MS = 300_000L;

    public enum Outcome { SKIP, TOUCHED, CLAIMED, DENIED }

    private final ConcurrentHashMap<String, Long> slots = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public DeviceSlots(LongSupplier clock) {
        this.clock = clock;
    }

    public DeviceSlots() {
        this(() -> System.currentTimeMillis());
    }

    /**
     * Authorisation handler run for a login. An empty key or a quota below 1 yields SKIP
     * without touching any state. A device already on a live seat is TOUCHED regardless of
     * the quota; otherwise it is SKIP when it may not claim, DENIED when the seats are full,
     * else CLAIMED.
     */
    public Outcome handle(String key, boolean mayClaim, int quota) {
        // A quota of 0 or below disables seating entirely: nothing is recorded and every call is
        // SKIP.
        if (key == null || key.isEmpty() || quota < 1) return Outcome.SKIP;
        long now = clock.getAsLong();
        Long last = slots.get(key);
        // A heartbeat exactly TIMEOUT_MS old is still live; purge drops only strictly older
        // entries, so both checks agree.
        if (last != null && last >= now - TIMEOUT_MS) {
            // already occupying a (live) seat — refresh; exempt from the quota check
            slots.put(key, now);
            return Outcome.TOUCHED;
        }
        if (!mayClaim) return Outcome.SKIP; // no seat, no clearance to found one
        // Purging first keeps expired seats from counting toward the quota.
        purge(now); // free every expired seat before the quota check
        // With quota 3 at most 2 devices can claim; with quota 1 every new claim is DENIED.
        if (slots.size() >= quota - 1) return Outcome.DENIED; // reserve 1 seat for the owner
        slots.put(key, now);
        return Outcome.CLAIMED;
    }

    /** Seats currently occupied (expired sweep applied first). */
    public int onlineCount() {
        purge(clock.getAsLong());
        return slots.size();
    }

    /** Immediately free a seat. Returns whether a seat was held. */
    public boolean release(String key) {
        if (key == null || key.isEmpty()) return false;
        return slots.remove(key) != null;
    }

    /** Read-only copy of the occupied slots. */
    public Map<String, Long> snapshot() {
        purge(clock.getAsLong());
        return new LinkedHashMap<>(slots);
    }

    /**
     * Occupation key from request facts: device machine code when present, else client IP.
     * mc is trimmed so whitespace does not fork one device into two seats.
     */
    public static String keyOf(String remoteIp, String deviceMc) {
        String mc = deviceMc == null ? "" : deviceMc.trim();
        // The "mc:" and "ip:" prefixes keep a machine code that looks like an IP from sharing a
        // seat with that IP.
        if (!mc.isEmpty()) return "mc:" + mc;
        // With neither mc nor IP the key is "ip:", which is non-empty, so handle does not skip it.
        return "ip:" + (remoteIp == null ? "" : remoteIp.trim());
    }

    /** Drop every seat whose last heartbeat is older than TIMEOUT_MS. */
    private void purge(long now) {
        final long deadline = now - TIMEOUT_MS;
        slots.entrySet().removeIf(e -> e.getValue() < deadline);
    }
}

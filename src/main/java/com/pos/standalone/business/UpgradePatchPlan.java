/*
 * Turns an upgrade manifest and the old APK's hash into a plan: a differential patch, or a full
 * download with a reason text. decide checks a non-empty patches array first and asks match about
 * each object entry, stopping at the first whose baseSha256 equals the local hash. Only when that
 * array is absent or empty does it fall back to the single patch object. str turns every field it
 * reads into a trimmed string or null, and complete uses it to require all four URL and hash
 * fields before any entry can become a PATCH plan.
 */
package com.pos.standalone.business;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 升级分包决策（纯逻辑，便于单测）。
 * 清单带 patches[] 多级基线时，本机 APK 哈希与任一条 baseSha256 命中即可走差分；
 * 否则回退到单个 patch 对象。
 */
public final class UpgradePatchPlan {

    public enum Mode { PATCH, FULL }

    public final Mode mode;
    public final String patchUrl;
    public final long patchSize;
    public final String patchSha256;
    public final String targetSha256;
    public final String reason;

    private UpgradePatchPlan(Mode mode, String patchUrl, long patchSize,
                             String patchSha256, String targetSha256, String reason) {
        this.mode = mode;
        this.patchUrl = patchUrl;
        this.patchSize = patchSize;
        this.patchSha256 = patchSha256;
        this.targetSha256 = targetSha256;
        this.reason = reason;
    }

    private static UpgradePatchPlan full(String reason) {
        return new UpgradePatchPlan(Mode.FULL, null, 0L, null, null, reason);
    }

    /**
     * @param manifest       版本清单对象
     * @param localApkSha256 升级前旧 APK 哈希（差分命中依据）
     */
    public static UpgradePatchPlan decide(JsonObject manifest, String localApkSha256) {
        if (manifest == null) {
            return full("清单为空");
        }
        String local = localApkSha256 == null ? "" : localApkSha256.trim();

        // A non-empty patches array wins outright: a patch object in the same manifest is never
        // consulted, even when no entry matches.
        if (manifest.has("patches") && manifest.get("patches").isJsonArray()
                && manifest.getAsJsonArray("patches").size() > 0) {
            if (local.isEmpty()) {
                return full("本机旧包哈希未知");
            }
            JsonArray arr = manifest.getAsJsonArray("patches");
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                UpgradePatchPlan hit = match(el.getAsJsonObject(), local);
                if (hit != null) return hit;
            }
            // The count is the raw array size, so it includes the non-object elements skipped
            // above.
            return full("本机旧包与 " + arr.size() + " 个差分基线均不一致");
        }

        JsonObject p = manifest.get("patch") instanceof JsonObject
                ? manifest.getAsJsonObject("patch") : null;
        if (p == null) {
            return full("清单未带差分包");
        }
        // Completeness is checked before the local hash here, so a broken patch object is reported
        // even when the local hash is also unknown.
        if (!complete(p)) {
            return full("差分包字段不完整");
        }
        if (local.isEmpty()) {
            return full("本机旧包哈希未知");
        }
        UpgradePatchPlan plan = match(p, local);
        return plan != null ? plan : full("本机旧包与差分基线不一致");
    }

    private static UpgradePatchPlan match(JsonObject p, String local) {
        // Case is ignored, so an upper-case hex baseSha256 matches a lower-case local hash; an
        // absent patchSize gives size 0.
        if (complete(p) && str(p, "baseSha256").equalsIgnoreCase(local)) {
            long size = p.has("patchSize") && p.get("patchSize").isJsonPrimitive()
                    ? p.get("patchSize").getAsLong() : 0L;
            return new UpgradePatchPlan(Mode.PATCH,
                    str(p, "patchUrl"), size,
                    str(p, "patchSha256"), str(p, "targetSha256"), null);
        }
        return null;
    }

    private static boolean complete(JsonObject p) {
        return str(p, "baseSha256") != null
                && str(p, "patchUrl") != null
                && str(p, "patchSha256") != null
                && str(p, "targetSha256") != null;
    }

    private static String str(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) return null;
        String s = o.get(key).getAsString();
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}

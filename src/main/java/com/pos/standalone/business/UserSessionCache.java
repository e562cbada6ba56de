/*
 * Persists the login session and two lifecycle markers in app-private SharedPreferences, so a
 * cold-started process can rebuild its in-memory session. save writes the session and clears the
 * user-exit mark, restoreToPermissionManager reads it back and hands it to PermissionManager, and
 * clear wipes it. The lifecycle file is separate, so clear leaves the exit flag and the recorded
 * APK update time in place. The elapsedRealtime snapshot taken at login lets
 * isDeviceRebootedSinceSession tell whether the device has restarted since then.
 */
package com.pos.standalone.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

/**
 * 用户会话本地缓存。
 * <p>
 * 进程被回收后 PermissionManager 的内存状态会丢失，所以会话需要落地存储。
 * 本类把 (token, username, role, permissions, 登录时的 elapsedRealtime) 写到
 * app 私有 SP，启动时调用 restoreToPermissionManager() 把它们灌回内存。
 * <p>
 * 本类不主动判定 token 过期；用户主动退出登录时调用 clear()。
 */
public final class UserSessionCache {

    private static final String SP_NAME = "pos_user_session";
    private static final String K_TOKEN = "token";
    private static final String K_USERNAME = "username";
    private static final String K_ROLE = "role";
    private static final String K_PERMISSIONS = "permissions";
    private static final String K_BOOT_SNAPSHOT = "boot_snapshot";
    /** 生命周期标记（用户主动退出、APK 更新时间）所在的 SP。 */
    private static final String SP_LIFECYCLE = "pos_lifecycle";
    private static final String K_USER_EXITED = "user_exited";
    private static final String K_APK_UPDATE_TIME = "apk_update_time";

    private UserSessionCache() {}

    /** 登录成功后调用：写一份到本地，下次进程冷启时可直接恢复。 */
    public static void save(Context ctx, String token, String username, String role, Set<String> permissions) {
        // Permissions are stored as one JSON array string, so a null set is saved as an empty
        // array rather than left missing.
        JsonArray arr = new JsonArray();
        if (permissions != null) for (String p : permissions) arr.add(p);
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(K_TOKEN, token)
                .putString(K_USERNAME, username == null ? "" : username)
                .putString(K_ROLE, role == null ? "" : role)
                .putString(K_PERMISSIONS, arr.toString())
                .putLong(K_BOOT_SNAPSHOT, SystemClock.elapsedRealtime())
                .apply();
        // 新会话产生，清掉之前的"用户主动退出"标记
        clearUserExited(ctx);
    }

    /** 进程冷启动后调用：恢复会话。没有缓存则无副作用。 */
    public static String restoreToPermissionManager(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String token = sp.getString(K_TOKEN, null);
        // No token means no session: PermissionManager is not touched and the caller gets null.
        if (token == null || token.isEmpty()) return null;
        Set<String> perms = new HashSet<>();
        // If parsing fails, perms keeps the entries read before the failure, and the session is
        // still restored with the token, name and role.
        try {
            String json = sp.getString(K_PERMISSIONS, "[]");
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                perms.add(e.getAsString());
            }
        } catch (Exception ignored) {}
        PermissionManager.get().setSession(
                token,
                sp.getString(K_USERNAME, ""),
                sp.getString(K_ROLE, ""),
                perms);
        return token;
    }

    /** 清空会话缓存。 */
    public static void clear(Context ctx) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    // ===================================================================
    //  用户主动退出标记
    // ===================================================================

    /** 记录用户主动退出（用 commit() 同步写，进程随后被回收也能落地）。 */
    public static void markUserExited(Context ctx) {
        ctx.getSharedPreferences(SP_LIFECYCLE, Context.MODE_PRIVATE)
                .edit().putBoolean(K_USER_EXITED, true).commit();
    }

    /** 是否有「用户已退出」的标记（且尚未被新登录清除）。 */
    public static boolean wasUserExited(Context ctx) {
        return ctx.getSharedPreferences(SP_LIFECYCLE, Context.MODE_PRIVATE).getBoolean(K_USER_EXITED, false);
    }

    /**
     * This commits synchronously like markUserExited; save calls it so a new login always removes
     * an old exit mark.
     */
    public static void clearUserExited(Context ctx) {
        ctx.getSharedPreferences(SP_LIFECYCLE, Context.MODE_PRIVATE).edit().remove(K_USER_EXITED).commit();
    }

    // ===================================================================
    //  APK 更新检测
    // ===================================================================

    /**
     * lastUpdateTime 与上次记录的值不同时返回 true 并记录当前值；用 commit() 同步落盘。
     * lastUpdateTime &lt;= 0 时视为未知，返回 false。
     */
    public static boolean consumeApkUpdated(Context ctx, long currentLastUpdateTime) {
        if (currentLastUpdateTime <= 0) return false;
        SharedPreferences sp = ctx.getSharedPreferences(SP_LIFECYCLE, Context.MODE_PRIVATE);
        long last = sp.getLong(K_APK_UPDATE_TIME, 0L);
        // Example: with nothing stored, last is 0, so a first call with 1000 stores 1000 and
        // returns true; a second call with 1000 returns false.
        if (last == currentLastUpdateTime) return false;
        sp.edit().putLong(K_APK_UPDATE_TIME, currentLastUpdateTime).commit();
        return true;
    }

    /**
     * 当前 elapsedRealtime 比登录时记录的值小，说明设备此后重启过。
     * 没有 token 或 snapshot 时返回 false。
     */
    public static boolean isDeviceRebootedSinceSession(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // The token key is tested, not its value, so an empty stored token still counts as a
        // session here.
        if (!sp.contains(K_TOKEN)) return false;
        long snap = sp.getLong(K_BOOT_SNAPSHOT, -1L);
        if (snap < 0L) return false;
        // elapsedRealtime restarts from zero at boot. Example: a login snapshot of 500000 and a
        // current value of 20000 gives true.
        return SystemClock.elapsedRealtime() < snap;
    }

    /** 读取缓存的 token；没有或为空时返回 null。 */
    public static String readToken(Context ctx) {
        String t = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(K_TOKEN, null);
        return (t == null || t.isEmpty()) ? null : t;
    }
}

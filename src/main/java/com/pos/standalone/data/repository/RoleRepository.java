/*
 * Wraps the role, user and business-configuration endpoints of the shared ApiClient. Read methods
 * call client.get and map JSON arrays or objects into RoleInfo, UserInfo and Config, using str and
 * num so absent fields become null or 0. Write methods build a small JSON body and call
 * client.post, or client.delete to remove a role, and ignore any response. Configuration is saved
 * in two separate posts to /api/config: one for the quick-add switch and price limit, one for the
 * negative-stock switch.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 角色 / 用户 / 系统配置数据访问。
 * <ul>
 *   <li>角色：/api/role/* —— list / create / updatePerms / delete</li>
 *   <li>用户：/api/user/* —— list / create / setStatus / resetPassword</li>
 *   <li>配置：/api/config —— load 按 key 读取对象字段 / save 提交 {@code {key:value}}</li>
 * </ul>
 */
public class RoleRepository {

    /* ====================== 模型 ====================== */

    /** 角色：name + 权限列表 + 是否内置。 */
    public static class RoleInfo {
        public String name;
        public boolean builtIn;
        public final List<String> perms = new ArrayList<>();
    }

    /** 用户：username + 角色名 + 状态。 */
    public static class UserInfo {
        public String username;
        public String role;
        /**
         * Truncated to int from the numeric response value; 0 when the key is absent.
         */
        public int status;
        public String createTime;
    }

    /**
     * 业务配置快照：
     * <ul>
     *   <li>allowPosQuickAdd：收银快速加购开关</li>
     *   <li>priceChangeLimit：改价上限</li>
     *   <li>allowNegativeStock：允许负库存出库</li>
     * </ul>
     */
    public static class Config {
        /**
         * All three are read via num().intValue(), so 1.0 becomes 1 and a missing key becomes 0.
         */
        public int allowPosQuickAdd;
        public int priceChangeLimit;
        public int allowNegativeStock;
    }

    private final ApiClient client;

    public RoleRepository(ApiClient client) {
        this.client = client;
    }

    /* ====================== 角色 ====================== */

    public List<RoleInfo> list() {
        // A non-array response gives an empty list; each element must be a JSON object.
        JsonElement data = client.get("/api/role/list", null);
        List<RoleInfo> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) out.add(parseRole(e.getAsJsonObject()));
        }
        return out;
    }

    /** 按角色名查找（未找到返回 null）。 */
    public RoleInfo findByName(String name) {
        // Fetches the full role list on every call and returns the first exact, case-sensitive
        // match; a null name never matches.
        for (RoleInfo r : list()) if (r.name != null && r.name.equals(name)) return r;
        return null;
    }

    /** 创建角色；固定返回 1。 */
    public long create(String name, List<String> perms) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // perms goes through stringArray, so a null list is sent as [] and null entries as empty
        // strings.
        body.add("perms", stringArray(perms));
        client.post("/api/role", body);
        return 1L;
    }

    /** 更新角色权限。 */
    public void updatePerms(String name, List<String> perms) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.add("perms", stringArray(perms));
        client.post("/api/role/update", body);
    }

    /** 删除角色。 */
    public void delete(String name) {
        // The role name is percent-encoded and appended to the path.
        client.delete("/api/role/" + encodePathSegment(name));
    }

    /* ====================== 用户 ====================== */

    public List<UserInfo> userList() {
        JsonElement data = client.get("/api/user/list", null);
        List<UserInfo> out = new ArrayList<>();
        if (data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                UserInfo u = new UserInfo();
                u.username = str(o, "username");
                u.role = str(o, "role");
                // status is read as a double and truncated to int; absent or JSON null gives 0.
                u.status = num(o, "status").intValue();
                u.createTime = str(o, "createTime");
                out.add(u);
            }
        }
        return out;
    }

    /** 创建用户。 */
    public void createUser(String username, String password, String role) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("role", role);
        client.post("/api/user", body);
    }

    /** 设置用户状态。 */
    public void setUserStatus(String username, int status) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("status", status);
        client.post("/api/user/status", body);
    }

    /** 重置密码。 */
    public void resetPassword(String username, String newPassword) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("newPassword", newPassword);
        client.post("/api/user/reset-password", body);
    }

    /* ====================== 系统配置 ====================== */

    /** 读取业务配置（data 为对象，按 key 取值，缺失回落 0）。 */
    public Config getConfig() {
        JsonElement data = client.get("/api/config", null);
        // A non-object response leaves every field at 0; keys are snake_case in the JSON and map
        // onto the camelCase fields.
        Config cfg = new Config();
        if (data.isJsonObject()) {
            JsonObject o = data.getAsJsonObject();
            cfg.allowPosQuickAdd = num(o, "allow_pos_quick_add").intValue();
            cfg.priceChangeLimit = num(o, "price_change_limit").intValue();
            cfg.allowNegativeStock = num(o, "allow_negative_stock").intValue();
        }
        return cfg;
    }

    /** 读取运行态业务配置。 */
    public Config getRuntimeConfig() {
        // Parsed exactly like getConfig; only the endpoint differs.
        JsonElement data = client.get("/api/config/runtime", null);
        Config cfg = new Config();
        if (data.isJsonObject()) {
            JsonObject o = data.getAsJsonObject();
            cfg.allowPosQuickAdd = num(o, "allow_pos_quick_add").intValue();
            cfg.priceChangeLimit = num(o, "price_change_limit").intValue();
            cfg.allowNegativeStock = num(o, "allow_negative_stock").intValue();
        }
        return cfg;
    }

    /**
     * 保存系统配置：收银快速加购开关、改价上限。
     * allowNegativeStock 不在此提交，由 saveNegativeStock 单独保存。
     */
    public void saveConfig(Config cfg) {
        JsonObject body = new JsonObject();
        body.addProperty("allow_pos_quick_add", cfg.allowPosQuickAdd);
        body.addProperty("price_change_limit", cfg.priceChangeLimit);
        client.post("/api/config", body);
    }

    /** 单独保存负库存出库开关。 */
    public void saveNegativeStock(int allow) {
        JsonObject body = new JsonObject();
        // The body holds only this key and is posted to the same path as saveConfig.
        body.addProperty("allow_negative_stock", allow);
        client.post("/api/config", body);
    }

    /* ====================== 内部工具 ====================== */

    private static JsonArray stringArray(List<String> items) {
        JsonArray arr = new JsonArray();
        // A null list yields an empty array, and each null entry becomes an empty string.
        if (items != null) for (String s : items) arr.add(s == null ? "" : s);
        return arr;
    }

    private static RoleInfo parseRole(JsonObject o) {
        RoleInfo r = new RoleInfo();
        r.name = str(o, "name");
        // builtIn is false when the key is absent.
        r.builtIn = o.has("builtIn") && o.get("builtIn").getAsBoolean();
        if (o.has("perms") && o.get("perms").isJsonArray()) {
            // Each perms element is read with getAsString, so entries must be JSON primitives.
            for (JsonElement e : o.getAsJsonArray("perms")) r.perms.add(e.getAsString());
        }
        return r;
    }

    private static String encodePathSegment(String s) {
        try {
            // URLEncoder does form encoding, which turns spaces into +; replacing + with %20 gives
            // path encoding, so "store mgr" becomes "store%20mgr". A literal + in the name is
            // already %2B by this point, so the replace leaves it alone.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static Double num(JsonObject o, String k) {
        // Returns a boxed Double so callers can chain intValue(); absent or JSON null gives 0.0,
        // and intValue turns 2.9 into 2.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0.0;
    }
}

/*
 * Wraps the authentication endpoints on an ApiClient. login posts the credentials and turns the
 * response into a LoginResult with token, name, role and permissions. changePassword posts the old
 * and new passwords, and myPermissions fetches the current permission set. Each call goes straight
 * to the client, with no local caching.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;

import java.util.HashSet;
import java.util.Set;

public class AuthRepository {

    private final ApiClient client;

    public AuthRepository(ApiClient client) {
        this.client = client;
    }

    /** 登录。成功返回 token + 用户名 + 角色 + 权限集合。 */
    public LoginResult login(String username, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        JsonObject data = client.post("/api/auth/login", body).getAsJsonObject();
        LoginResult r = new LoginResult();
        // token is read without a presence check, unlike the other fields, so the response must
        // contain it.
        r.token = data.get("token").getAsString();
        // When the server omits username, the name that was passed in is kept; role falls back to
        // "".
        r.username = data.has("username") ? data.get("username").getAsString() : username;
        r.role = data.has("role") ? data.get("role").getAsString() : "";
        if (data.has("permissions")) {
            JsonArray arr = data.getAsJsonArray("permissions");
            // The permissions are collected into a HashSet, so duplicate strings collapse and
            // their order is lost.
            for (JsonElement e : arr) r.permissions.add(e.getAsString());
        }
        return r;
    }

    /** 修改当前用户密码。 */
    public void changePassword(String oldPassword, String newPassword) {
        JsonObject body = new JsonObject();
        body.addProperty("oldPassword", oldPassword);
        body.addProperty("newPassword", newPassword);
        client.post("/api/auth/change-password", body);
    }

    /** 我的权限集合。不缓存，每次调用都重新查询。 */
    public Set<String> myPermissions() {
        JsonObject data = client.get("/api/auth/permissions", null).getAsJsonObject();
        Set<String> out = new HashSet<>();
        if (data.has("permissions")) {
            // A response without a permissions key yields an empty set, not null.
            for (JsonElement e : data.getAsJsonArray("permissions")) out.add(e.getAsString());
        }
        return out;
    }

    public static class LoginResult {
        public String token;
        public String username;
        public String role;
        /** 权限集合。 */
        public Set<String> permissions = new HashSet<>();
    }
}

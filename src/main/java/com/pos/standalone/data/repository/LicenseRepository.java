/*
 * Wraps the licensing, password-reset and feedback HTTP calls behind one object that uses two
 * channels. Status, activation, shop info, server URL, remote revoke and forced password reset go
 * through the local ApiClient given to the constructor. Apply, remote status, the reset requests
 * and feedback go to a caller-supplied server URL through a client cached by client(). Each method
 * builds a JSON body or query map, with null inputs sent as empty strings, and sends it. It then
 * maps the reply into LicenseInfo, RemoteLicenseInfo, ResetStatus, a FeedbackItem list or a plain
 * id string. friendlyError turns thrown exceptions into display text.
 */
package com.pos.standalone.data.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.model.RemoteLicenseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseRepository {

    // 直连注册机的客户端，按地址缓存复用。
    private volatile ApiClient remoteClient;
    /**
     * Normalized base URL that remoteClient was built for. It starts empty, and client() rejects
     * an empty base, so the first successful client() call always differs from it and builds a
     * client.
     */
    private volatile String remoteBase = "";

    /**
     * Client for the local backend, used by the six methods that return LicenseInfo or reset the
     * password.
     */
    private final ApiClient local;

    public LicenseRepository(ApiClient local) {
        this.local = local;
    }

    /**
     * Parsed reply of the reset-status call. Every field has a non-null default, and status reads
     * NONE when the reply is null or lacks the key.
     */
    public static class ResetStatus {
        public String status = "NONE";
        public String resetCode = "";
        public String shopName = "";
        public String phone = "";
        public String exp = "";
        public String message = "";

        public static ResetStatus from(JsonObject o) {
            ResetStatus r = new ResetStatus();
            if (o == null) return r;
            r.status = str(o, "status", "NONE");
            r.resetCode = str(o, "resetCode", "");
            r.shopName = str(o, "shopName", "");
            r.phone = str(o, "phone", "");
            r.exp = str(o, "exp", "");
            r.message = str(o, "message", "");
            return r;
        }

        /**
         * True only when the server says READY and the code has non-whitespace content; for
         * example, status READY with resetCode "  " gives false.
         */
        public boolean ready() {
            return "READY".equals(status) && !resetCode.trim().isEmpty();
        }

        /**
         * Both a missing key and a JSON null fall back to def.
         */
        private static String str(JsonObject o, String key, String def) {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
        }
    }

    public LicenseInfo status() {
        // The reply is read as a JSON object before LicenseInfo maps it. The other local calls
        // below follow the same pattern.
        JsonObject data = local.get("/api/license/status", null).getAsJsonObject();
        return LicenseInfo.from(data);
    }

    public LicenseInfo activate(String code) {
        JsonObject body = new JsonObject();
        // The code is trimmed so pasted spaces or line breaks are not sent; null becomes an empty
        // string.
        body.addProperty("code", code == null ? "" : code.trim());
        JsonObject data = local.post("/api/license/activate", body).getAsJsonObject();
        return LicenseInfo.from(data);
    }

    public LicenseInfo saveShopInfo(String shopName, String phone) {
        JsonObject body = new JsonObject();
        body.addProperty("shopName", shopName == null ? "" : shopName.trim());
        body.addProperty("phone", phone == null ? "" : phone.trim());
        JsonObject data = local.post("/api/license/shop-info", body).getAsJsonObject();
        return LicenseInfo.from(data);
    }

    public LicenseInfo setServerUrl(String serverUrl) {
        JsonObject body = new JsonObject();
        body.addProperty("serverUrl", serverUrl == null ? "" : serverUrl.trim());
        JsonObject data = local.post("/api/license/server-url", body).getAsJsonObject();
        return LicenseInfo.from(data);
    }

    /** 通过本机后台远程作废指定机器码。 */
    public LicenseInfo remoteRevoke(String machineCode, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("machineCode", machineCode == null ? "" : machineCode.trim());
        // Unlike machineCode, reason is sent untrimmed.
        body.addProperty("reason", reason == null ? "" : reason);
        JsonObject data = local.post("/api/license/remote-revoke", body).getAsJsonObject();
        return LicenseInfo.from(data);
    }

    /**
     * 凭重置码强制重设管理员密码（本机后台接口）。
     * 用户名为空时默认为 admin。
     */
    public void forceResetPassword(String username, String code, String newPassword) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username == null || username.trim().isEmpty() ? "admin" : username.trim());
        body.addProperty("code", code == null ? "" : code.trim());
        // newPassword is kept exactly as typed, so leading or trailing spaces become part of the
        // password.
        body.addProperty("newPassword", newPassword == null ? "" : newPassword);
        // The reply is not read, and the method returns nothing.
        local.post("/api/auth/force-reset-password", body);
    }

    /* ===== 申请授权（直连注册机）===== */

    public RemoteLicenseInfo apply(String serverUrl, String shopName, String phone, String machineCode,
                                   String deviceInfo, String versionName) {
        JsonObject body = new JsonObject();
        body.addProperty("shopName", shopName == null ? "" : shopName.trim());
        body.addProperty("phone", phone == null ? "" : phone.trim());
        body.addProperty("machineCode", machineCode == null ? "" : machineCode.trim());
        body.addProperty("deviceInfo", deviceInfo == null ? "" : deviceInfo);
        body.addProperty("versionName", versionName == null ? "" : versionName);
        // This goes through client(serverUrl), so a blank or slash-only URL throws NO_REG_SERVER
        // before any request is made.
        JsonObject data = post(serverUrl, "/api/license/apply", body);
        return RemoteLicenseInfo.from(data);
    }

    public RemoteLicenseInfo remoteStatus(String serverUrl, String machineCode) {
        Map<String, String> q = new HashMap<>();
        q.put("machineCode", machineCode == null ? "" : machineCode.trim());
        // GET requests call client() directly and pass the machine code as a query parameter
        // instead of a body.
        JsonObject data = client(serverUrl).get("/api/license/status", q).getAsJsonObject();
        return RemoteLicenseInfo.from(data);
    }

    /**
     * 申请重置码（直连注册机，用注册时的 店铺+手机）。
     * 返回 requestId。
     */
    public String resetRequest(String serverUrl, String shopName, String phone, String machineCode) {
        JsonObject body = new JsonObject();
        body.addProperty("shopName", shopName == null ? "" : shopName.trim());
        body.addProperty("phone", phone == null ? "" : phone.trim());
        body.addProperty("machineCode", machineCode == null ? "" : machineCode.trim());
        JsonObject data = post(serverUrl, "/api/license/reset-request", body);
        // A missing or null requestId yields an empty string rather than an exception.
        return data.has("requestId") && !data.get("requestId").isJsonNull() ? data.get("requestId").getAsString() : "";
    }

    /** 向注册机确认重置码。 */
    public void resetConfirm(String serverUrl, String machineCode, String resetCode) {
        JsonObject body = new JsonObject();
        body.addProperty("machineCode", machineCode == null ? "" : machineCode.trim());
        body.addProperty("resetCode", resetCode == null ? "" : resetCode.trim());
        // The confirm reply is discarded; the method only returns normally or throws.
        post(serverUrl, "/api/license/reset-confirm", body);
    }

    /** 查询重置审批状态。 */
    public ResetStatus resetStatus(String serverUrl, String machineCode) {
        Map<String, String> q = new HashMap<>();
        q.put("machineCode", machineCode == null ? "" : machineCode.trim());
        // ResetStatus.from fills defaults for any field the server omits.
        JsonObject data = client(serverUrl).get("/api/license/reset-status", q).getAsJsonObject();
        return ResetStatus.from(data);
    }

    /* ===== 反馈（直连注册机）===== */

    /** 提交一条反馈，返回反馈 id。source 固定为 "app"。 */
    public String submitFeedback(String serverUrl, String shopName, String phone, String machineCode, String text) {
        JsonObject body = new JsonObject();
        // The shop name goes under the key "shop" here, while apply and resetRequest send it as
        // "shopName".
        body.addProperty("shop", shopName == null ? "" : shopName.trim());
        body.addProperty("phone", phone == null ? "" : phone.trim());
        body.addProperty("machineCode", machineCode == null ? "" : machineCode.trim());
        body.addProperty("source", "app");
        // Text is trimmed, so a whitespace-only message is sent as an empty string.
        body.addProperty("text", text == null ? "" : text.trim());
        JsonObject data = post(serverUrl, "/api/feedback", body);
        return data.has("id") && !data.get("id").isJsonNull() ? data.get("id").getAsString() : "";
    }

    /** 拉取当前设备提过的反馈（含回复、是否未读）。 */
    public List<FeedbackItem> myFeedback(String serverUrl, String machineCode) {
        Map<String, String> q = new HashMap<>();
        q.put("machineCode", machineCode == null ? "" : machineCode.trim());
        JsonObject data = client(serverUrl).get("/api/feedback/mine", q).getAsJsonObject();
        List<FeedbackItem> list = new ArrayList<>();
        // A missing or non-array items value gives an empty list. Non-object entries are skipped,
        // so the list can be shorter than the array.
        if (data.has("items") && data.get("items").isJsonArray()) {
            for (JsonElement el : data.getAsJsonArray("items")) {
                if (el != null && el.isJsonObject()) {
                    list.add(FeedbackItem.from(el.getAsJsonObject()));
                }
            }
        }
        return list;
    }

    /** 通知注册机：本机已读过反馈回复。 */
    public void feedbackSeen(String serverUrl, String machineCode) {
        JsonObject body = new JsonObject();
        body.addProperty("machineCode", machineCode == null ? "" : machineCode.trim());
        // Only the machine code is sent; the server decides which replies count as seen.
        post(serverUrl, "/api/feedback/seen", body);
    }

    /** 一条反馈（含回复）的数据结构。 */
    public static class FeedbackItem {
        /**
         * All fields have defaults, so an entry parsed from a null object still has empty strings
         * and an empty reply list.
         */
        public String id = "";
        public String time = "";
        public String text = "";
        public boolean resolved;
        public boolean unread;   // 有未读的新回复
        public List<Reply> replies = new ArrayList<>();

        public static FeedbackItem from(JsonObject o) {
            FeedbackItem f = new FeedbackItem();
            if (o == null) return f;
            f.id = str(o, "id", "");
            f.time = str(o, "time", "");
            f.text = str(o, "text", "");
            // Both flags are false when their key is missing or null.
            f.resolved = o.has("resolved") && !o.get("resolved").isJsonNull() && o.get("resolved").getAsBoolean();
            // The server's unreadForCustomer flag is stored as unread.
            f.unread = o.has("unreadForCustomer") && !o.get("unreadForCustomer").isJsonNull()
                    && o.get("unreadForCustomer").getAsBoolean();
            // Replies keep the server's order, and non-object entries are dropped.
            if (o.has("replies") && o.get("replies").isJsonArray()) {
                for (JsonElement el : o.getAsJsonArray("replies")) {
                    if (el != null && el.isJsonObject()) f.replies.add(Reply.from(el.getAsJsonObject()));
                }
            }
            return f;
        }

        /**
         * Same missing-or-null fallback as ResetStatus.str, repeated so each nested class parses
         * on its own.
         */
        private static String str(JsonObject o, String key, String def) {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
        }

        /** 一条回复。 */
        public static class Reply {
            public String time = "";
            public String text = "";

            /**
             * A null object gives a Reply with empty time and text.
             */
            public static Reply from(JsonObject o) {
                Reply r = new Reply();
                if (o == null) return r;
                r.time = str(o, "time", "");
                r.text = str(o, "text", "");
                return r;
            }

            private static String str(JsonObject o, String key, String def) {
                return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
            }
        }
    }

    /** 直连注册机：在指定 serverUrl 上 POST 一次接口。 */
    private JsonObject post(String serverUrl, String path, JsonObject body) {
        // Shared by every remote POST: it resolves the cached client for serverUrl and reads the
        // reply as a JSON object.
        return client(serverUrl).post(path, body).getAsJsonObject();
    }

    /** 去掉末尾的斜杠后取注册机客户端；地址变化时重建。 */
    private ApiClient client(String serverUrl) {
        String base = serverUrl == null ? "" : serverUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // An empty result, from null, blank or slash-only input, stops here with a 400
        // ApiException carrying the NO_REG_SERVER code.
        if (base.isEmpty()) throw new ApiException(400, "NO_REG_SERVER", "请先填写注册机地址（服务商提供）");
        if (!base.equals(remoteBase) || remoteClient == null) {
            remoteClient = new ApiClient(base);
            remoteBase = base;
        }
        return remoteClient;
    }

    /** 把各种异常转成对人友好的提示文案（界面展示用） */
    public static String friendlyError(Exception e) {
        // HOST_UNREACHABLE gets a fixed message telling the user to check that the remote server
        // is running, the address is right and the network works.
        if (e instanceof ApiException) {
            ApiException ae = (ApiException) e;
            if ("HOST_UNREACHABLE".equals(ae.code)) {
                return "无法连接注册机，请确认注册机已启动、地址正确且网络通畅";
            }
            String msg = ae.getMessage();
            // Other ApiExceptions show their own message, or the generic failure text when the
            // message is null or blank.
            return msg == null || msg.trim().isEmpty() ? "操作失败" : msg;
        }
        // For any other exception only a null message falls back to the generic text, so an empty
        // message is returned as it is.
        return e.getMessage() != null ? e.getMessage() : "操作失败";
    }
}

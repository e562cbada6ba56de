/*
 * Builds the JSON body of a SaaS heartbeat from the current identity, using empty strings for
 * every field when the identity is null.
 */
package com.pos.standalone.cloud;

import com.google.gson.JsonObject;

/**
 * SaaS 心跳报文工具。报文格式：
 * <pre>
 * { "client_id": "前端ID", "info": "前端ID||版本|系统|机器码",
 *   "store_name": "门店名", "phone": "手机号" }
 * </pre>
 * 各字段从当前身份取，info 中的机器码即本机 {@link CloudIdentity#diskId}。
 */
public final class SaasHeartbeat {

    private SaasHeartbeat() {}

    public static String body(CloudIdentity id) {
        JsonObject o = new JsonObject();
        String clientId = id == null ? "" : id.customerId;
        String version = id == null ? "" : id.version;
        String os = id == null ? "" : id.os;
        String diskId = id == null ? "" : id.diskId;
        o.addProperty("client_id", clientId);
        // The double bar after the id leaves an empty slot: with id A, version v, os o and disk d
        // this gives A||v|o|d, and a null identity gives ||||.
        o.addProperty("info", clientId + "||" + version + "|" + os + "|" + diskId);
        o.addProperty("store_name", id == null ? "" : id.storeName);
        o.addProperty("phone", id == null ? "" : id.phone);
        return o.toString();
    }
}

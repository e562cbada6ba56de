/*
 * Holds the state of a remote licence request and builds it from a JsonObject in from(). Absent
 * keys or a null object keep the field defaults: status NONE, empty strings, zero and false.
 * approvedWithCode(), revoked() and pending() test status by exact string match.
 */
package com.pos.standalone.data.model;

import com.google.gson.JsonObject;

/**
 * 远程授权申请状态。
 * 在 APPROVED 时带回 licenseCode。
 */
public class RemoteLicenseInfo {

    /** NONE / PENDING / APPROVED / REJECTED / REVOKED。 */
    public String status = "NONE";
    /** 申请编号。 */
    public String requestId = "";
    /** 激活码（APPROVED 时才有）。 */
    public String licenseCode = "";
    /** 申请时的店铺名 / 电话。 */
    public String shopName = "";
    public String phone = "";
    /** 套餐标识；为空表示未知。 */
    public String kind = "";
    /**
     * 授权到期时间。
     */
    public String expireAt = "";
    /** 说明文案。 */
    public String message = "";
    /** 已授权的设备数；0=未知。 */
    public int siteDevices;

    /** 待审批的新号码；空=无待审批。 */
    public String pendingPhone = "";
    /**
     * 续费时间。
     */
    public String renewAt = "";

    /** 变更是否已取消。 */
    public boolean changeCancelled = false;

    public static RemoteLicenseInfo from(JsonObject o) {
        RemoteLicenseInfo i = new RemoteLicenseInfo();
        if (o == null) return i;
        i.status      = str(o, "status", "NONE");
        i.requestId   = str(o, "requestId", "");
        i.licenseCode = str(o, "licenseCode", "");
        i.shopName    = str(o, "shopName", "");
        i.phone       = str(o, "phone", "");
        i.kind        = str(o, "kind", "");
        i.expireAt    = str(o, "expireAt", "");
        i.message     = str(o, "message", "");
        // Only presence is checked here; when the key is absent, 0 remains the "unknown" value.
        i.siteDevices = o.has("siteDevices") ? o.get("siteDevices").getAsInt() : 0;
        i.pendingPhone = str(o, "pendingPhone", "");
        i.renewAt      = str(o, "renewAt", "");
        // The primitive check means an object, an array or a JSON null under changeCancelled
        // leaves the flag false instead of being read.
        i.changeCancelled = o.has("changeCancelled") && o.get("changeCancelled").isJsonPrimitive()
                && o.get("changeCancelled").getAsBoolean();
        return i;
    }

    /** APPROVED 且已拿到激活码。 */
    public boolean approvedWithCode() {
        // Both conditions are needed: APPROVED with a blank code such as " " still returns false.
        // from() always fills licenseCode with a non-null string.
        return "APPROVED".equals(status) && !licenseCode.trim().isEmpty();
    }

    public boolean revoked() {
        return "REVOKED".equals(status);
    }

    public boolean pending() {
        return "PENDING".equals(status);
    }

    /**
     * Returns def for an absent or JSON-null key; otherwise returns the value as a string.
     */
    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }
}

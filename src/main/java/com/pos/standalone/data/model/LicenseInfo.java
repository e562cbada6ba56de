/*
 * Holds the licence state and builds it from a Gson JsonObject in from(). Each absent key leaves
 * the field's declared default, so a null object yields a usable TRIAL record with empty strings
 * and zero counts. applied() and licensed() work out their flags from appliedAt and status.
 */
package com.pos.standalone.data.model;

import com.google.gson.JsonObject;

/** 授权状态。 */
public class LicenseInfo {
    /** "TRIAL" 体验期 / "LICENSED" 已正式授权。 */
    public String status = "TRIAL";
    /** 是否还能正常使用。 */
    public boolean usable = true;
    /** 机器码。 */
    public String machineCode = "";
    /** 店铺名（申请后填）。 */
    public String shopName = "";
    /** 联系电话（申请后填）。 */
    public String phone = "";
    /** 申请时间（未申请 = 空）。 */
    public String appliedAt = "";
    /** 体验期剩余天数（TRIAL）。 */
    public int trialDaysLeft;
    /** 体验期已用天数（TRIAL）。 */
    public int usedDays;
    /** 是否永久（LICENSED）。 */
    public boolean perpetual;
    /** 到期日（LICENSED 非永久）。 */
    public String expireAt = "";
    /** 提示文案。 */
    public String message = "";
    /**
     * 授权所含站内设备数。
     */
    public int siteDevices;
    /** 服务地址。 */
    public String serverUrl = "";

    /** 从接口返回的 data 映射。 */
    public static LicenseInfo from(JsonObject o) {
        LicenseInfo i = new LicenseInfo();
        if (o == null) return i;
        i.status       = str(o, "status", "TRIAL");
        // usable is true when the key is absent; only an explicit false marks the licence
        // unusable.
        i.usable       = !o.has("usable") || o.get("usable").getAsBoolean();
        i.machineCode  = str(o, "machineCode", "");
        i.shopName     = str(o, "shopName", "");
        i.phone        = str(o, "phone", "");
        i.appliedAt    = str(o, "appliedAt", "");
        i.trialDaysLeft= o.has("trialDaysLeft") ? o.get("trialDaysLeft").getAsInt() : 0;
        i.usedDays     = o.has("usedDays") ? o.get("usedDays").getAsInt() : 0;
        // perpetual works the other way: an absent key means false.
        i.perpetual    = o.has("perpetual") && o.get("perpetual").getAsBoolean();
        i.expireAt     = str(o, "expireAt", "");
        i.message      = str(o, "message", "");
        i.siteDevices  = o.has("siteDevices") ? o.get("siteDevices").getAsInt() : 0;
        i.serverUrl    = str(o, "serverUrl", "");
        return i;
    }

    /** 是否已申请（appliedAt 非空）。 */
    public boolean applied() {
        // Whitespace-only counts as not applied, so "  " gives false.
        return appliedAt != null && !appliedAt.trim().isEmpty();
    }

    /** 已正式授权。 */
    public boolean licensed() {
        // The comparison is exact and case-sensitive, so "licensed" does not count as LICENSED.
        return "LICENSED".equals(status);
    }

    /**
     * Returns def when the key is absent or JSON null; any other value goes through getAsString,
     * so a number comes back as its text.
     */
    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }
}

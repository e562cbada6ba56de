/*
 * Mutable result filled by LicenseService.status(). Its defaults describe a trial with one device,
 * and any field a given status leaves unset keeps its default.
 */
package com.pos.standalone.license;

/** 授权状态快照。 */
public class LicenseSnapshot {
    /**
     * TRIAL is only the starting value, and status() always replaces it before returning.
     */
    public LicenseStatus status = LicenseStatus.TRIAL;
    public String machineCode = "";
    /** 试用期已使用天数 */
    public int usedDays;
    /** 试用期剩余天数（仅 TRIAL） */
    public int trialDaysLeft;
    public String shopName = "";
    public String phone = "";
    public String appliedAt = "";
    public String expireAt = "";
    public boolean perpetual;
    /** 最大绑定设备数（已授权时有效） */
    public int maxDevices = 1;
    /** 站点设备数（已授权时有效） */
    public int siteDevices = 1;
    /** 给用户看的说明文案 */
    public String message = "";

    /** 试用期内或已授权未到期时可正常使用 */
    public boolean usable() { return status.usable(); }
}

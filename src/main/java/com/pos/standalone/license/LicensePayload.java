/*
 * Gson fills these fields from a signed code's JSON, and the helpers classify the code and clamp
 * its device counts.
 */
package com.pos.standalone.license;

/** 授权码载荷。 */
public class LicensePayload {
    public String t;          // LICENSE(正式码) / RESET(密码重置码)
    public String mc;         // 机器码（仅此机可用）
    public String kind;       // DATED / PERPETUAL（仅 LICENSE）
    public String exp;        // 到期日 yyyy-MM-dd；重置码为 ISO 日期时间
    public String shop;
    public String phone;
    public String iat;
    public String no;
    /** 最大绑定设备数（仅 LICENSE；缺省或超出范围按 1 台处理） */
    public int dev;
    /** 站点设备数（仅 LICENSE；缺省或超出范围按 1 台处理） */
    public int sub;

    /**
     * Values outside 1..999 fall back to 1, including the 0 left when the field is absent. For
     * example, dev=0 or dev=1000 gives 1, and dev=5 gives 5.
     */
    public int maxDevices() { return dev >= 1 && dev <= 999 ? dev : 1; }

    public int siteDevices() { return sub >= 1 && sub <= 999 ? sub : 1; }

    /**
     * The comparison ignores case, so "license" also counts.
     */
    public boolean isLicense() { return "LICENSE".equalsIgnoreCase(t); }

    public boolean isPerpetual() { return "PERPETUAL".equalsIgnoreCase(kind); }

    public boolean isReset() { return "RESET".equalsIgnoreCase(t); }

    /**
     * Any code that is neither RESET nor PERPETUAL is described as dated, including one with no
     * kind.
     */
    public String kindText() {
        if (isReset()) return "密码重置码";
        return isPerpetual() ? "永久授权" : "有效期授权";
    }
}

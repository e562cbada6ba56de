package com.pos.standalone.license;

/** 授权状态。 */
public enum LicenseStatus {
    /** 试用期内 */
    TRIAL,
    /** 试用期已满且无有效授权 */
    TRIAL_EXPIRED,
    /** 已授权且未到期 */
    LICENSED,
    /** 已授权但已到期 */
    LICENSED_EXPIRED,
    /** 被服务商吊销 */
    REVOKED;

    /** 是否可进入系统使用 */
    public boolean usable() {
        // LICENSED_EXPIRED and REVOKED block use and never revert to trial.
        return this == TRIAL || this == LICENSED;
    }
}

/*
 * Holds the store key for the license server URL and its default value.
 */
package com.pos.standalone.license;

/** 授权服务端配置键与默认值。 */
public final class LicenseConfig {
    public static final String K_SERVER_URL = "license_server";
    /** 默认服务端地址 */
    public static final String DEFAULT_SERVER_URL = "http://license.example";

    private LicenseConfig() {}
}

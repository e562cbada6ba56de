/*
 * Reads the cloud switch, SAAS base URL and relay host and port from a KvStore, filling in
 * defaults for missing or invalid entries. A null KvStore gives every default with the switch on.
 */
package com.pos.standalone.cloud;

import com.pos.standalone.license.KvStore;

/**
 * 「云连接」设置（关闭时心跳与中转都不工作）。
 * <p>
 * 本类只是从 KvStore 取值的纯逻辑封装，便于单测与复用；缺失/非法值回落默认值。
 */
public final class CloudSettings {

    /** 开关键（"1" 或缺省=开，其余=关）。 */
    public static final String KEY_ENABLED = "cloud_enabled";
    /** SAAS 基址。 */
    public static final String KEY_SAAS = "cloud_saas_url";
    /** 中转主机。 */
    public static final String KEY_RELAY_HOST = "cloud_relay_host";
    /** 中转端口。 */
    public static final String KEY_RELAY_PORT = "cloud_relay_port";

    public static final String DEFAULT_SAAS_URL = "http://relay.example:9801";
    public static final String DEFAULT_RELAY_HOST = "relay.example";
    public static final int DEFAULT_RELAY_PORT = 9876;

    /** 总开关。 */
    public final boolean enabled;
    /** SAAS 基址，无尾斜杠。 */
    public final String saasBaseUrl;
    /** 中转主机。 */
    public final String relayHost;
    /** 中转端口。 */
    public final int relayPort;

    public CloudSettings(boolean enabled, String saasBaseUrl, String relayHost, int relayPort) {
        this.enabled = enabled;
        this.saasBaseUrl = saasBaseUrl == null ? "" : saasBaseUrl;
        this.relayHost = relayHost == null ? "" : relayHost;
        this.relayPort = relayPort;
    }

    /**
     * 从 KvStore 读取；缺失/非法回落默认值。enabled：缺省、空或 "1" 为开，其余值为关。
     */
    public static CloudSettings load(KvStore kv) {
        String en = kv == null ? null : kv.get(KEY_ENABLED);
        // Only an explicit non-blank value other than "1" turns the switch off. For example, "0",
        // "true" and "off" all disable it.
        boolean enabled = en == null || en.trim().isEmpty() || "1".equals(en.trim());

        String saas = text(kv, KEY_SAAS);
        if (saas.isEmpty()) saas = DEFAULT_SAAS_URL;

        String host = text(kv, KEY_RELAY_HOST);
        if (host.isEmpty()) host = DEFAULT_RELAY_HOST;

        int port;
        String ps = kv == null ? null : kv.get(KEY_RELAY_PORT);
        if (ps == null || ps.trim().isEmpty()) {
            port = DEFAULT_RELAY_PORT;
        } else {
            try {
                port = Integer.parseInt(ps.trim());
            } catch (NumberFormatException e) {
                port = DEFAULT_RELAY_PORT;
            }
        }
        // Parsed values outside the TCP port range fall back too. For example, "0" and "70000"
        // both become DEFAULT_RELAY_PORT.
        if (port < 1 || port > 65535) port = DEFAULT_RELAY_PORT;

        // SAAS 基址去尾斜杠
        while (saas.endsWith("/")) saas = saas.substring(0, saas.length() - 1);

        return new CloudSettings(enabled, saas, host, port);
    }

    private static String text(KvStore kv, String key) {
        if (kv == null) return "";
        String v = kv.get(key);
        return v == null ? "" : v.trim();
    }
}

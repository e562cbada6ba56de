package com.pos.standalone.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 中继转发调用的内部签名校验（/api/system/store-profile 必须带签名，/api/merchant-info 可免 token）。
 * <p>
 * 签名方案（中继侧按此签名）：
 * <ul>
 *   <li>算法：HMAC-SHA256，结果为小写十六进制（64 位；校验时不分大小写），放在请求头 {@code x-internal-auth}。</li>
 *   <li>密钥：本机在隧道 register 消息里上报的 {@code customerId}（即本机机器码，如
 *       {@code 1A2B-3C4D-5E6F-7A8B}）原样的 UTF-8 字节。</li>
 *   <li>请求头 {@code x-timestamp}：Unix 毫秒时间戳，十进制数字；与本机时间相差超过
 *       {@link #MAX_SKEW_MS}（5 分钟）即拒绝。</li>
 *   <li>被签内容（UTF-8）：{@code METHOD + "\n" + pathWithQuery + "\n" + x-timestamp + "\n" + rawBody}。
 *       METHOD 大写；pathWithQuery 为路径（不含 %XX 转义，本机按解码后的路径校验），有查询串时接
 *       {@code "?"} 与原样的查询串；rawBody 为原样请求体，GET/DELETE 为空串。</li>
 * </ul>
 * 例：POST /api/system/store-profile，ts=1767225600000，体 {"storeName":"A"} →
 * 签 {@code "POST\n/api/system/store-profile\n1767225600000\n{\"storeName\":\"A\"}"}。
 */
public final class RelayInternalAuth {

    public static final long MAX_SKEW_MS = 5 * 60 * 1000L;

    private static volatile String key;

    private RelayInternalAuth() {}

    /** 设置签名密钥（本机向中继登记的 customerId，即机器码）。 */
    public static void setKey(String customerId) { key = customerId; }

    /** 校验签名；任何缺项、过期或异常都返回 false，从不抛出。 */
    public static boolean verify(String method, String pathWithQuery, String timestamp, String signature,
                                 String rawBody) {
        String k = key;
        if (k == null || k.isEmpty() || method == null || pathWithQuery == null || timestamp == null
                || signature == null || rawBody == null) return false;
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > MAX_SKEW_MS) return false;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] h = mac.doFinal((method + "\n" + pathWithQuery + "\n" + timestamp + "\n" + rawBody)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder want = new StringBuilder();
            for (byte b : h) want.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return MessageDigest.isEqual(want.toString().getBytes(StandardCharsets.US_ASCII),
                    signature.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }
}

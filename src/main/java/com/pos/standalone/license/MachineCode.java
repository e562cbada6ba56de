/*
 * Derives a short device code: the parts are joined with '|', the UTF-8 bytes are hashed with
 * SHA-256, and the first eight bytes are printed as grouped hex. same compares two codes after
 * stripping their formatting.
 */
package com.pos.standalone.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * 本机机器码：设备指纹分量（以 "|" 连接，null 记空串）的 SHA-256 前 8 字节，
 * 大写十六进制，每 4 位一组以 "-" 分隔，如 1A2B-3C4D-5E6F-7A8B。
 * 授权码里签有机器码，算法一经发码不得更改。
 */
public final class MachineCode {

    private MachineCode() {}

    public static String of(List<String> parts) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) joined.append('|');
            // A null part adds nothing but keeps its separator, so [a, null, b] joins as a||b,
            // which differs from [a, b].
            if (parts.get(i) != null) joined.append(parts.get(i));
        }
        byte[] h;
        try {
            h = MessageDigest.getInstance("SHA-256").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // A dash before bytes 2, 4 and 6 gives four groups of four hex digits.
            if (i > 0 && i % 2 == 0) sb.append('-');
            sb.append(String.format(Locale.ROOT, "%02X", h[i] & 0xFF));
        }
        return sb.toString();
    }

    /** 两个机器码是否相同：忽略大小写、空白与 "-"；任一为空则不同。 */
    public static boolean same(String a, String b) {
        String x = plain(a), y = plain(b);
        // Two null or empty codes compare as different, not as equal.
        return !x.isEmpty() && x.equals(y);
    }

    private static String plain(String s) {
        return s == null ? "" : s.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }
}

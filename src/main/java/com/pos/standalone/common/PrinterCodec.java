package com.pos.standalone.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * ESC/POS 字节编码器：把 UTF-8 编码的命令字节转成目标打印机代码页可识别的字节。
 */
public final class PrinterCodec {
    private PrinterCodec() {}

    /**
     * 把 UTF-8 编码的字节还原为 String 再用目标 charset 编码。
     * <p>
     * - {@code charset} 为空或 UTF-8 直接返回原字节；否则转 String 后按目标 charset 重编码。<br>
     * - 不支持的 charset 名回退到原字节。
     */
    public static byte[] encode(byte[] utf8Bytes, String charset) {
        if (charset == null || charset.trim().isEmpty()) return utf8Bytes;
        String cs = charset.trim();
        if ("UTF-8".equalsIgnoreCase(cs) || "UTF8".equalsIgnoreCase(cs)) return utf8Bytes;
        try {
            // Malformed UTF-8 input decodes to replacement characters. Characters the target
            // charset cannot represent are encoded as its replacement bytes.
            String decoded = new String(utf8Bytes, StandardCharsets.UTF_8);
            return decoded.getBytes(cs);
        } catch (UnsupportedEncodingException e) {
            // charset 不合法，原样返回
            return utf8Bytes;
        }
    }
}

/*
 * Turns a pasted license code into a verified LicensePayload. Whitespace is stripped and the code
 * is split on dots into prefix, payload and signature, and both parts are Base64url-decoded. The
 * signature is checked over the raw payload bytes with the supplied RSA public key, and only then
 * is the payload parsed as JSON. Every failure surfaces as a LicenseException with a
 * cashier-facing message, so callers need to catch just one type. The class holds no mutable
 * state.
 */
package com.pos.standalone.license;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** 授权码验签与解析。格式：QD1.<b64url(payload)>.<b64url(signature)>，SHA256withRSA。 */
public final class LicenseCodec {
    public static final String PREFIX = "QD1";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new Gson();

    private LicenseCodec() {}

    /** 校验签名并解析载荷；校验失败抛 {@link LicenseException}。 */
    public static LicensePayload verify(String code, String publicKeyBase64) {
        // clean maps null to an empty string, so a null code hits the empty check below instead of
        // throwing.
        String cleaned = clean(code);
        if (cleaned.isEmpty()) throw new LicenseException("请填写授权码");
        // split drops trailing empty strings, so "QD1.abc." gives two parts and an extra dot gives
        // four; both fail the length check.
        String[] parts = cleaned.split("\\.");
        if (parts.length != 3 || !PREFIX.equals(parts[0])) {
            throw new LicenseException("授权码格式不正确，请核对后重新输入");
        }
        byte[] payloadBytes;
        byte[] signature;
        try {
            payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            throw new LicenseException("授权码格式不正确，请核对后重新输入");
        }
        // The key is parsed only after the format checks pass, so a malformed code reports a
        // format error first.
        PublicKey key = publicKey(publicKeyBase64);
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(payloadBytes);
            if (!verifier.verify(signature)) {
                throw new LicenseException("授权码校验失败（非本系统签发），请联系服务商");
            }
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseException("授权码校验失败: " + e.getMessage());
        }
        LicensePayload p;
        try {
            // JSON is read only after the signature matches, so unsigned content is never
            // interpreted.
            p = GSON.fromJson(new String(payloadBytes, UTF8), LicensePayload.class);
        } catch (Exception e) {
            throw new LicenseException("授权码内容无法解析");
        }
        // The type field t is the only field required here; every other field may still be null or
        // zero.
        if (p == null || p.t == null || p.t.isEmpty()) {
            throw new LicenseException("授权码内容不完整");
        }
        return p;
    }

    /** 去除所有空白字符。 */
    public static String clean(String code) {
        if (code == null) return "";
        StringBuilder sb = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (!Character.isWhitespace(c)) sb.append(c);
        }
        return sb.toString();
    }

    private static PublicKey publicKey(String base64Der) {
        try {
            byte[] der = Base64.getDecoder().decode(clean(base64Der));
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new LicenseException("内置公钥异常，请重新安装程序");
        }
    }
}

/*
 * Builds and signs one request for a remote payment gateway's RSA-authenticated API using only JDK
 * crypto. `sign` first merges the caller's parameters with fixed protocol parameters. It then
 * joins five lines into a canonical string: auth prefix, method, encoded path, sorted query and
 * sorted signed headers. That string is signed with SHA256withRSA under the merchant key and the
 * result is packaged into an Authorization header, an HTTP header map and either a form body or a
 * GET query string. The encoding, key-parsing and DER helpers below serve that single flow.
 */
package com.pos.standalone.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 易宝 OPEN API 认证（YOP-RSA2048-SHA256 / yop-auth-v2）签名。
 *   签名串 = authString \n method \n path \n query \n headers
 *   authString = yop-auth-v2/{appKey}/{dateIso}/{expireSeconds}
 *   query   = 所有请求参数（含 v/locale/ts/appKey/method）单编码后按字典序排序
 *   headers = 当 customerNo 存在签 x-yop-customerid，否则签 x-yop-appkey；加 x-yop-date、x-yop-request-id
 * RSA 签名用私钥 + SHA256withRSA，整串 urlSafeBase64（- _ 替换 + /，去 =）+ "$SHA256"。
 * 无第三方签名依赖：JDK 自带 KeyFactory + Signature。
 */
public final class YeepaySigner {

    public static final String PROTOCOL_PREFIX = "YOP-RSA2048-SHA256";
    public static final String PROTOCOL_VERSION = "yop-auth-v2";
    /**
     * Becomes the last segment of the auth string, so every signature carries a validity window of
     * this many seconds.
     */
    public static final int EXPIRE_SECONDS = 1800;
    public static final String SDK_VERSION = "3.5.1";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded;charset=UTF-8";
    private static final String LOCALE = "zh_CN";
    private static final String SDK_LANGS = "C#";
    // 进程级会话 ID（x-yop-session-id）
    private static final String SESSION_ID = UUID.randomUUID().toString();

    private YeepaySigner() {}

    /** 一次签名的结果：方法、路径、body/查询串、签名串及请求头。 */
    public static final class SignedRequest {
        public final String method;
        public final String path;
        public final String body;            // 非 GET 的表单 body（GET 为 null）
        public final String query;           // GET 追加到 URL 的查询串（非 GET 为 null）
        public final String canonicalRequest;
        public final String authorization;
        /**
         * A LinkedHashMap, so the headers iterate in the order `sign` puts them, with
         * Authorization first.
         */
        public final Map<String, String> headers = new LinkedHashMap<>();

        private SignedRequest(String method, String path, String body, String query,
                              String canonicalRequest, String authorization) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.query = query;
            this.canonicalRequest = canonicalRequest;
            this.authorization = authorization;
        }
    }

    /**
     * 组装并签名一次易宝请求。
     *
     * @param method      GET / POST
     * @param path        易宝方法路径，如 /rest/v1.0/...  （同时作为 method query 参数）
     * @param params      业务参数
     * @param appKey      商户应用标识
     * @param privateKeyPem 商户 RSA 私钥（PEM 或裸 Base64 DER）
     * @param requestId   x-yop-request-id（一次请求一个）
     * @param dateIso     x-yop-date（UTC ISO 时间）
     * @param tsMillis    ts 参与签名的毫秒时间戳
     */
    public static SignedRequest sign(String method, String path, Map<String, String> params,
                                     String appKey, String privateKeyPem,
                                     String requestId, String dateIso, String tsMillis) throws Exception {
        // A null method becomes "", which is not "GET", so it falls into the form-body branch
        // below.
        String m = method == null ? "" : method.trim().toUpperCase(Locale.US);
        // The signed query and the sent body/query come from this one map, so what is sent always
        // matches what was signed.
        Map<String, String> all = allParams(params, appKey, path, tsMillis);

        String customerNo = params == null ? null : params.get("customerNo");
        // A blank or whitespace-only customerNo counts as absent, so the appkey header is chosen
        // instead.
        boolean useCustomerId = customerNo != null && !customerNo.trim().isEmpty();
        String idHeaderKey = useCustomerId ? "x-yop-customerid" : "x-yop-appkey";

        // For example appKey "k1" and date "2024-01-01T00:00:00Z" give
        // "yop-auth-v2/k1/2024-01-01T00:00:00Z/1800".
        String authString = PROTOCOL_VERSION + "/" + appKey + "/" + dateIso + "/" + EXPIRE_SECONDS;
        // Each part is separated by a single "\n" with no trailing newline; any change in encoding
        // or order here changes the signature.
        String canonicalRequest = authString + "\n" + m + "\n" + canonicalUri(path) + "\n"
                + canonicalQueryString(all) + "\n"
                + canonicalHeaders(appKey, dateIso, requestId, idHeaderKey);

        // The URL-safe, unpadded signature gets "$SHA256" appended as a literal suffix.
        String signature = urlSafeBase64NoPad(signSha256Rsa(canonicalRequest, privateKeyPem)) + "$SHA256";
        List<String> sh = new ArrayList<>();
        sh.add(idHeaderKey); sh.add("x-yop-date"); sh.add("x-yop-request-id");
        // Sorting gives the same order as canonicalHeaders: "x-yop-appkey" or "x-yop-customerid"
        // sorts before "x-yop-date", which sorts before "x-yop-request-id". The id header is
        // therefore always listed first.
        sh.sort((a, b) -> a.compareTo(b));
        String authorization = PROTOCOL_PREFIX + " " + authString + "/" + join(sh, ";") + "/" + signature;

        // A GET gets a null body and carries the parameters as a query string; every other method
        // is the reverse. Both use the double-encoded form.
        SignedRequest req = new SignedRequest(m, path,
                ("GET".equals(m) ? null : httpFormBody(all)),
                ("GET".equals(m) ? httpFormBody(all) : null),
                canonicalRequest, authorization);
        req.headers.put("Authorization", authorization);
        req.headers.put("Content-Type", CONTENT_TYPE_FORM);
        req.headers.put(idHeaderKey, appKey);
        req.headers.put("x-yop-date", dateIso);
        req.headers.put("x-yop-request-id", requestId);
        req.headers.put("x-yop-sdk-version", SDK_VERSION);
        req.headers.put("x-yop-sdk-langs", SDK_LANGS);
        req.headers.put("x-yop-session-id", SESSION_ID);
        return req;
    }

    /** 将 v / locale / ts / appKey / method 注入业务参数一并签名。 */
    static Map<String, String> allParams(Map<String, String> params, String appKey, String path,
                                                String tsMillis) {
        Map<String, String> all = new LinkedHashMap<>();
        all.put("v", SDK_VERSION);
        all.put("locale", LOCALE);
        all.put("ts", tsMillis);
        all.put("appKey", appKey);
        // Caller params are merged after the four fixed keys, so they may override v, locale, ts
        // or appKey. An overridden key keeps its early position in the map.
        if (params != null) all.putAll(params);
        // Put last so a caller-supplied "method" entry is always replaced by the path.
        all.put("method", path);
        return all;
    }

    /** canonical query：value 单编码，key=value 按字典序排序后以 & 拼接。 */
    public static String canonicalQueryString(Map<String, String> params) {
        // Keys are not encoded; only values pass through normalize, and a null value becomes an
        // empty value.
        if (params == null || params.isEmpty()) return "";
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(e.getKey() + "=" + normalize(e.getValue()));
        }
        // The whole "key=value" string is compared, so "a=1" sorts before "ab=2" because '='
        // (0x3D) is lower than 'b'.
        pairs.sort((a, b) -> a.compareTo(b));
        return join(pairs, "&");
    }

    /** canonical headers：仅 auth 涉及的 3 个签名头（id/date/request-id），key/value 编码，按字典序。 */
    public static String canonicalHeaders(String appKey, String dateIso, String requestId, String idHeaderKey) {
        List<String> lines = new ArrayList<>();
        // Header names contain only letters and '-', so normalize leaves them unchanged. The
        // date's ':' characters become "%3A".
        lines.add(normalize(idHeaderKey) + ":" + normalize(appKey));
        lines.add(normalize("x-yop-date") + ":" + normalize(dateIso));
        lines.add(normalize("x-yop-request-id") + ":" + normalize(requestId));
        lines.sort((a, b) -> a.compareTo(b));
        return join(lines, "\n");
    }

    /** canonical URI：path 编码且仍保留 "/"。 */
    public static String canonicalUri(String path) {
        String p = path == null ? "" : path;
        if (!p.startsWith("/")) p = "/" + p;
        // "rest/v1.0/x" first gains a leading "/". Normalize turns each "/" into "%2F", and this
        // replace turns them back. A literal "%2F" already in the path is encoded to "%252F" and
        // is not touched.
        return normalize(p).replace("%2F", "/");
    }

    /** HTTP form body：key 原样、value 双编码，保持参数插入顺序。 */
    public static String httpFormBody(Map<String, String> params) {
        // An empty map gives "", so a non-GET request with no params still gets a non-null body.
        if (params == null || params.isEmpty()) return "";
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Keys go out raw. Values are encoded twice, and a null value becomes an empty string.
            pairs.add(e.getKey() + "=" + doubleEncode(e.getValue() == null ? "" : e.getValue()));
        }
        return join(pairs, "&");
    }

    /** 「双编码」：y = normalize(normalize(x))。 */
    public static String doubleEncode(String value) {
        // A space becomes "%20" on the first pass and "%2520" on the second, because the '%'
        // itself is encoded as "%25".
        return normalize(normalize(value));
    }

    /** x-yop-date 用：UTC ISO8601，秒级、带 Z 结尾。 */
    public static String utcTimestamp() {
        // A new formatter is made on each call because SimpleDateFormat instances hold mutable
        // state.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** ts 用：当前毫秒时间戳。 */
    public static String nowMillis() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    // ===== 底层：URL 编码 / 签名 / Base64 / 私钥解析 =====

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 单层 RFC3986 编码：
     * 不编码字母/数字及 "-"、"."、"_"、"~"，其余字节按 UTF-8 编码后 %XX（大写）。
     */
    public static String normalize(String value) {
        // Null becomes an empty string rather than throwing, which is what lets null params and
        // header values reach the canonical strings.
        if (value == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF turns Java's signed bytes into 0–255, so multi-byte UTF-8
            // characters are escaped per byte: "é" (C3 A9) becomes "%C3%A9".
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                // Every byte outside the unreserved set becomes '%' plus two uppercase hex digits,
                // high nibble first.
                sb.append('%').append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
            }
        }
        return sb.toString();
    }

    /** SHA256withRSA：UTF-8 原文签名（不预哈希）。 */
    private static byte[] signSha256Rsa(String content, String privateKeyPem) throws Exception {
        PrivateKey key = parsePrivateKey(privateKeyPem);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key);
        sig.update(content.getBytes(StandardCharsets.UTF_8));
        return sig.sign();
    }

    /** 标准 Base64 中 + / 换成 - _，去掉尾部 =。 */
    public static String urlSafeBase64NoPad(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** 解析商户私钥：PKCS#8 PEM / 裸 Base64 / PKCS#1 PEM(RSA PRIVATE KEY) 均接受；不支持加密私钥。 */
    public static PrivateKey parsePrivateKey(String pem) throws Exception {
        if (pem == null || pem.trim().isEmpty()) throw new IllegalArgumentException("私钥为空");
        String text = pem.trim();
        if (text.contains("ENCRYPTED PRIVATE KEY")) {
            throw new IllegalArgumentException("不支持加密私钥，请改用未加密的 PEM 私钥");
        }
        boolean pkcs1 = text.contains("BEGIN RSA PRIVATE KEY");
        // The PKCS#1 flag is read before this strips every "-----...-----" armour line and all
        // whitespace, leaving only the Base64 payload.
        String base64 = text.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        if (base64.isEmpty()) throw new IllegalArgumentException("私钥内容为空（应为 PEM 格式）");
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            // The decoding error is replaced by a readable message, and the bad input is not
            // echoed back.
            throw new IllegalArgumentException("私钥 Base64 解析失败，请检查粘贴内容是否完整");
        }
        if (pkcs1) der = pkcs1ToPkcs8(der);
        // Input that decodes as Base64 but is not a valid RSA key fails here with the KeyFactory's
        // own exception.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** PKCS#1 RSAPrivateKey DER → PKCS#8 PrivateKeyInfo（JDK 解析不了 PKCS#1，手工包一层）。 */
    private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        // AlgorithmIdentifier: SEQUENCE { OID rsaEncryption (1.2.840.113549.1.1.1), NULL }
        byte[] algId = {
                0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                0x0D, 0x01, 0x01, 0x01, 0x05, 0x00
        };
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        // The PKCS#8 wrapper starts with the version field, three bytes that encode INTEGER 0.
        inner.write(0x02); inner.write(0x01); inner.write(0x00); // version INTEGER 0
        inner.write(algId, 0, algId.length);
        // The PKCS#1 DER is embedded unchanged as the OCTET STRING content.
        writeDer(inner, 0x04, pkcs1); // privateKey OCTET STRING
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeDer(out, 0x30, inner.toByteArray());
        return out.toByteArray();
    }

    private static void writeDer(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        int len = content.length;
        // Lengths under 128 use the single-byte short form. Longer ones use 0x81, 0x82 or 0x83
        // followed by that many big-endian length bytes, so a 1190-byte content gets 0x82 0x04
        // 0xA6.
        if (len < 0x80) {
            out.write(len);
        } else if (len <= 0xFF) {
            out.write(0x81); out.write(len);
        } else if (len <= 0xFFFF) {
            out.write(0x82); out.write((len >> 8) & 0xFF); out.write(len & 0xFF);
        } else {
            out.write(0x83); out.write((len >> 16) & 0xFF); out.write((len >> 8) & 0xFF); out.write(len & 0xFF);
        }
        out.write(content, 0, content.length);
    }

    /**
     * Returns "" for an empty list and adds no separator after the last item.
     */
    private static String join(List<String> list, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}

/*
 * Client for a payment gateway's scan-to-pay flow: it charges a customer's payment code and looks
 * up an order's state. Both public calls build a request payload and pass it to call(). call()
 * wraps the payload in a versioned envelope, signs it with the merchant RSA key and posts it
 * synchronously. The JSON reply is then reduced to a PayResult or QueryResult with a normalized
 * status. Every exception inside the public calls is caught and returned as a CLIENT_ERROR result
 * rather than thrown.
 */
package com.pos.standalone.common;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 拉卡拉聚合扫码 v3.0 客户端：被扫（刷卡支付）+ 交易查询。
 * <p>
 * - 网关约定：传入 {@code test} / {@code sandbox} 自动转测试网关；
 *   {@code prod} / {@code production} / 空 走生产网关；其它字符串作为完整 URL 兜底。
 * - 客户端直连（无服务端中转），签名用商户私钥 SHA256withRSA。
 * - 付款码前缀映射渠道见 {@link #detectPayCodeChannel}。
 */
public final class LakalaClient {

    private final String gateway;
    private final String appId;
    private final String serialNo;
    private final String privateKeyPem;
    private final String mchNo;
    private final String termNo;
    private final String requestIp;

    public static final String GATEWAY_TEST = "https://test.wsmsd.cn/sit";
    public static final String GATEWAY_PROD = "https://openapi.lakala.com";

    static final String PATH_MICROPAY = "/api/v3/labs/trans/micropay";
    static final String PATH_TRADE_QUERY = "/api/v3/labs/query/tradequery";

    private static final MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
    /**
     * One client shared by all instances; a connect stall over 10 seconds, or a read or write
     * stall over 20, makes execute() throw, which the public methods report as CLIENT_ERROR.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    public LakalaClient(String gatewayOrAlias, String appId, String serialNo,
                        String privateKey, String mchNo, String termNo, String requestIp) {
        this.gateway = normalizeGateway(gatewayOrAlias);
        // Null credentials become empty strings instead of failing here; an unusable key only
        // surfaces when call() signs a request.
        this.appId = appId == null ? "" : appId.trim();
        this.serialNo = serialNo == null ? "" : serialNo.trim();
        this.privateKeyPem = privateKey == null ? "" : privateKey.trim();
        this.mchNo = mchNo == null ? "" : mchNo.trim();
        this.termNo = termNo == null ? "" : termNo.trim();
        // A blank request IP falls back to loopback; it is sent as location_info.request_ip with
        // each payment.
        this.requestIp = (requestIp == null || requestIp.trim().isEmpty()) ? "127.0.0.1" : requestIp.trim();
    }

    /** 把"test"/"sandbox"/"prod"等别名规范为完整网关 URL，已是 URL 的去尾斜杠返回。 */
    public static String normalizeGateway(String s) {
        String t = s == null ? "" : s.trim();
        if (t.isEmpty()) return GATEWAY_PROD;
        // Aliases are matched case-insensitively before any URL handling, so "TEST" and "Sandbox"
        // both give the test gateway.
        if ("test".equalsIgnoreCase(t) || "sandbox".equalsIgnoreCase(t)) return GATEWAY_TEST;
        if ("prod".equalsIgnoreCase(t) || "production".equalsIgnoreCase(t)) return GATEWAY_PROD;
        if (!t.startsWith("http://") && !t.startsWith("https://")) t = "https://" + t;
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }

    /** 付款码前缀 → 渠道；不是识别的扫码前缀返回 null。 */
    public static String detectPayCodeChannel(String code) {
        if (code == null) return null;
        String c = code.trim();
        int n = c.length();
        // Only all-digit codes of 16 to 24 characters after trimming qualify; anything else
        // returns null before the prefix is examined.
        if (n < 16 || n > 24) return null;
        for (int i = 0; i < n; i++) {
            char ch = c.charAt(i);
            if (ch < '0' || ch > '9') return null;
        }
        // The first two digits form the prefix number, e.g. "28…" gives 28, which falls in 25–30;
        // "01…" gives 1. The 10–15 range counts only for exactly 18 digits, and prefixes matching
        // no rule return null.
        int pre = (c.charAt(0) - '0') * 10 + (c.charAt(1) - '0');
        if (n == 18 && pre >= 10 && pre <= 15) return "WECHAT";
        if (pre >= 25 && pre <= 30) return "ALIPAY";
        if (pre == 62) return "UQRCODEPAY";
        if (pre == 1) return "DCPAY";
        if (pre == 51) return "BESTPAY";
        if (pre == 83) return "SUNING";
        return null;
    }

    // ===== 被扫 =====

    /**
     * 被扫（刷卡支付）。阻塞调用，调用方在子线程执行。
     * total_amount 以分为单位，按字符串传。
     */
    public PayResult payByAuthCode(String orderId, long amountFen, String authCode) {
        try {
            JsonObject reqData = new JsonObject();
            reqData.addProperty("merchant_no", mchNo);
            reqData.addProperty("term_no", termNo);
            reqData.addProperty("out_trade_no", orderId);
            reqData.addProperty("auth_code", authCode == null ? "" : authCode.trim());
            // Amount is sent as a string of whole fen, e.g. 1250 becomes "1250" for 12.50.
            reqData.addProperty("total_amount", String.valueOf(amountFen));
            JsonObject loc = new JsonObject();
            loc.addProperty("request_ip", requestIp);
            reqData.add("location_info", loc);

            JsonObject resp = call(PATH_MICROPAY, reqData);
            String code = str(resp, "code");
            String msg = str(resp, "msg");
            JsonObject data = obj(resp, "resp_data");

            // ok covers both success and processing codes, so success=true does not mean the
            // payment completed. A success code with need_query "1", or a processing code, yields
            // PROCESSING, which the caller follows up with query(orderId). Every other code yields
            // FAIL.
            boolean ok = isSuccessCode(code) || isProcessingCode(code);
            String account = str(data, "account_type");
            String status = isSuccessCode(code)
                    ? ("1".equals(str(data, "need_query")) ? "PROCESSING" : "SUCCESS")
                    : (isProcessingCode(code) ? "PROCESSING" : "FAIL");
            // When resp_data is absent, obj() supplies an empty object, so tradeNo and accountType
            // come back as empty strings.
            return new PayResult(ok, code, msg, orderId, str(data, "trade_no"), account, status);
        } catch (Exception e) {
            // Network, signing and parse failures all land here with null trade fields and a null
            // status, unlike gateway-reported failures, which carry FAIL.
            return new PayResult(false, "CLIENT_ERROR", "请求拉卡拉失败: " + e.getMessage(), orderId, null, null, null);
        }
    }

    // ===== 查询 =====

    public QueryResult query(String orderId) {
        try {
            JsonObject reqData = new JsonObject();
            reqData.addProperty("merchant_no", mchNo);
            reqData.addProperty("term_no", termNo);
            reqData.addProperty("out_trade_no", orderId);

            JsonObject resp = call(PATH_TRADE_QUERY, reqData);
            String code = str(resp, "code");
            String msg = str(resp, "msg");
            JsonObject data = obj(resp, "resp_data");
            // Only a success code maps trade_state; otherwise status stays null, while payAmount
            // is still read from resp_data when present.
            boolean ok = isSuccessCode(code);
            return new QueryResult(ok, code, msg,
                    ok ? mapTradeState(str(data, "trade_state")) : null,
                    str(data, "payer_amount"));
        } catch (Exception e) {
            return new QueryResult(false, "CLIENT_ERROR", "请求拉卡拉失败: " + e.getMessage(), null, null);
        }
    }

    /** trade_state（SUCCESS/REFUND/PART_REFUND/FAIL/CLOSE/其它） → 归一为 SUCCESS/FAIL/CLOSE/PROCESSING */
    static String mapTradeState(String s) {
        // Input is trimmed and upper-cased first; a partial refund counts as SUCCESS, a full
        // refund as FAIL, and null, empty or unknown states as PROCESSING.
        switch ((s == null ? "" : s.trim().toUpperCase(Locale.US))) {
            case "SUCCESS":      return "SUCCESS";
            case "PART_REFUND":  return "SUCCESS";
            case "REFUND":       return "FAIL";
            case "FAIL":         return "FAIL";
            case "CLOSE":        return "CLOSE";
            default:             return "PROCESSING";
        }
    }

    // ===== 内部：发请求 =====

    private JsonObject call(String path, JsonObject reqData) throws Exception {
        // req_time uses the device's local clock and time zone; the header timestamp below is
        // epoch seconds from the same clock.
        String reqTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        JsonObject body = new JsonObject();
        body.addProperty("req_time", reqTime);
        body.addProperty("version", "3.0");
        body.addProperty("out_org_code", appId);
        body.add("req_data", reqData);

        String json = body.toString();
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = randomNonce();
        // The signed text is the app id, serial number, timestamp, nonce and body, each followed
        // by a newline. The body is serialized once into json, and that same string is both signed
        // and sent, so the two cannot differ.
        String sign = sign(appId + "\n" + serialNo + "\n" + ts + "\n" + nonce + "\n" + json + "\n");
        String auth = "LKLAPI-SHA256withRSA appid=\"" + appId + "\""
                + ",serial_no=\"" + serialNo + "\""
                + ",timestamp=\"" + ts + "\""
                + ",nonce_str=\"" + nonce + "\""
                + ",signature=\"" + sign + "\"";

        Request req = new Request.Builder()
                .url(gateway + path)
                .post(RequestBody.create(json, JSON))
                .header("Authorization", auth)
                .build();

        // The response is closed by try-with-resources. The body is parsed whatever the HTTP
        // status, so a non-2xx reply with a JSON body is judged by its code field like any other.
        try (Response resp = HTTP.newCall(req).execute()) {
            ResponseBody rb = resp.body();
            String text = rb == null ? "" : rb.string();
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (Exception parseErr) {
                // A non-JSON reply throws with the HTTP status and at most 160 characters of body
                // text, which becomes the CLIENT_ERROR message.
                throw new IllegalStateException("拉卡拉响应不是有效 JSON（HTTP " + resp.code() + "）: " + trim(text));
            }
        }
    }

    private String sign(String s) throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        // The key is parsed again for every signature, so a malformed key fails each request
        // rather than at construction.
        sig.initSign(loadPrivateKey());
        sig.update(s.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sig.sign());
    }

    private PrivateKey loadPrivateKey() throws Exception {
        String pem = privateKeyPem;
        // Accepts a PEM block or bare Base64; header and footer lines and all whitespace are
        // removed, and the decoded bytes must be a PKCS#8 RSA key.
        String b64 = pem.contains("-----BEGIN")
                ? pem.replaceAll("-----BEGIN [A-Z ]+-----", "").replaceAll("-----END [A-Z ]+-----", "")
                : pem;
        b64 = b64.replaceAll("\\s", "");
        byte[] der = Base64.getMimeDecoder().decode(b64);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static String randomNonce() {
        // 16 hex characters taken from a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    // ===== 结果类型 =====

    public static final class PayResult {
        /**
         * success is true for completed and still-processing payments alike; status is SUCCESS,
         * PROCESSING or FAIL, or null after a client-side error.
         */
        public final boolean success;
        public final String code, message, orderId, tradeNo, accountType, status;

        PayResult(boolean s, String c, String m, String o, String t, String a, String st) {
            success = s; code = c; message = m; orderId = o; tradeNo = t; accountType = a; status = st;
        }
    }

    public static final class QueryResult {
        public final boolean success;
        public final String code, message;
        /** 归一后的状态：SUCCESS / FAIL / PROCESSING / CLOSE；success=false 时为 null */
        public final String status;
        /** 实付金额字符串，无则空 */
        public final String payAmount;

        QueryResult(boolean s, String c, String m, String st, String pa) {
            success = s; code = c; message = m; status = st; payAmount = pa;
        }
    }

    // ===== 工具 =====

    static boolean isSuccessCode(String code) {
        if (code == null) return false;
        String c = code.trim().toUpperCase(Locale.US);
        // Codes are compared after trimming and upper-casing; null is never a success.
        return "000000".equals(c) || "BBS00000".equals(c) || "DCP00000".equals(c) || "00".equals(c);
    }

    static boolean isProcessingCode(String code) {
        // Null is treated as empty, so it never counts as processing.
        String c = code == null ? "" : code.trim().toUpperCase(Locale.US);
        return "BBS10000".equals(c);
    }

    private static String str(JsonObject o, String k) {
        try {
            // Missing, JSON-null or unreadable values come back as an empty string instead of
            // throwing.
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static JsonObject obj(JsonObject o, String k) {
        // A missing or non-object value gives a fresh empty object, so str() lookups on it never
        // see null.
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    private static String trim(String s) {
        if (s == null) return "";
        String t = s.replaceAll("\\s+", " ").trim();
        // Whitespace runs collapse to single spaces, and text is cut at 160 characters plus an
        // ellipsis, e.g. a 500-character page keeps its first 160.
        return t.length() > 160 ? t.substring(0, 160) + "…" : t;
    }
}

/*
 * Calls a payment gateway for scan-to-pay pre-orders, payment-code charges and order queries. Each
 * public call builds an ordered parameter map; request has YeepaySigner sign it with a fresh
 * request id and timestamps; execute sends a GET or a form POST through one shared OkHttp client;
 * normalizeResponse flattens the reply envelope into one JSON object. The public calls then read
 * fields with str, test the code with isSuccessCode and build failure text with errorText. Any
 * exception becomes a result with code CLIENT_ERROR, so callers never get a thrown exception.
 */
package com.pos.standalone.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 易宝聚合支付客户端（OkHttp）。
 * 覆盖：预下单 prepay、付款码支付 payByAuthCode、订单结果查询 query。
 * 网关可传地址或别名（sandbox/test → 沙箱，prod/production 或空 → 生产）。
 */
public final class YeepayClient {

    /** 易宝生产网关（默认）。 */
    public static final String GATEWAY_PROD = "https://openapi.yeepay.com/yop-center";
    /** 易宝沙箱网关。 */
    public static final String GATEWAY_SANDBOX = "https://sandbox.yeepay.com/yop-center";

    static final String PATH_PRE_PAY = "/rest/v1.0/aggpay/pre-pay";
    static final String PATH_AUTH_CODE_PAY = "/rest/v1.0/aggpay/pay";
    static final String PATH_ORDER_QUERY = "/rest/v1.0/trade/order/query";

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8");
    /**
     * One static client serves every instance, so all of them share its connection pool;
     * connecting may take 10 s, and reads and writes 20 s each.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    private final String gateway;
    private final String mchNo;
    private final String appKey;
    private final String privateKeyPem;
    private final String userIp;

    /**
     * @param gatewayOrAlias 网关地址，或 sandbox/test、prod/production 等别名
     * @param userIp 终端/用户 IP（空则回落 127.0.0.1）
     */
    public YeepayClient(String gatewayOrAlias, String mchNo, String appKey, String privateKeyPem, String userIp) {
        this.gateway = normalizeGateway(gatewayOrAlias);
        // Credentials are trimmed and null becomes "", so the parameter maps and the signer never
        // receive null for these values.
        this.mchNo = mchNo == null ? "" : mchNo.trim();
        this.appKey = appKey == null ? "" : appKey.trim();
        this.privateKeyPem = privateKeyPem == null ? "" : privateKeyPem.trim();
        this.userIp = (userIp == null || userIp.trim().isEmpty()) ? "127.0.0.1" : userIp.trim();
    }

    /** 支付/预下单结果。success 仅当 code 为成功码（00000/OPR00000）；失败时 message 已拼上 subMessage+subCode+修复提示。 */
    public static final class PrepayResult {
        public final boolean success;
        /** 易宝返回码。 */
        public final String code;
        /** 易宝返回描述（失败时含子码与修复提示）。 */
        public final String message;
        public final String orderId;
        public final String uniqueOrderNo;
        /** 预下单成功才有；付款码支付无。 */
        public final String prePayTn;
        /** 订单状态（付款码支付时为大写状态；预下单为 null）。 */
        public final String status;

        PrepayResult(boolean success, String code, String message, String orderId,
                     String uniqueOrderNo, String prePayTn, String status) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.orderId = orderId;
            this.uniqueOrderNo = uniqueOrderNo;
            this.prePayTn = prePayTn;
            this.status = status;
        }
    }

    /** 订单查询结果。 */
    public static final class QueryResult {
        public final boolean success;
        public final String code;
        public final String message;
        public final String status;
        public final String payAmount;

        QueryResult(boolean success, String code, String message, String status, String payAmount) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.status = status;
            this.payAmount = payAmount;
        }
    }

    /** 规范化网关：空→默认生产；sandbox/test→沙箱；prod/production→生产；补 https://；去尾部斜杠。 */
    public static String normalizeGateway(String url) {
        String g = url == null ? "" : url.trim();
        if (g.isEmpty()) return GATEWAY_PROD;
        if ("sandbox".equalsIgnoreCase(g) || "test".equalsIgnoreCase(g)) return GATEWAY_SANDBOX;
        if ("prod".equalsIgnoreCase(g) || "production".equalsIgnoreCase(g)) return GATEWAY_PROD;
        if (!g.startsWith("http://") && !g.startsWith("https://")) g = "https://" + g;
        while (g.endsWith("/")) g = g.substring(0, g.length() - 1);
        // 易宝域名且路径未以 /yop-center 开头时自动补上该前缀；其他域名不动。
        int schemeEnd = g.indexOf("://") + 3;
        // The search starts after "://", so the scheme's own slashes are not taken as the path
        // start.
        int slash = g.indexOf('/', schemeEnd);
        String authority = slash < 0 ? g : g.substring(0, slash);
        String path = slash < 0 ? "" : g.substring(slash);
        // The port is cut off for the domain check only; "host:8443" tests "host" while the
        // authority keeps the port.
        String host = authority.substring(schemeEnd, authority.indexOf(':', schemeEnd) < 0 ? authority.length()
                : authority.indexOf(':', schemeEnd));
        // The leading dot in the suffix test stops a host that merely ends in the same letters
        // from matching.
        boolean yeepayDomain = host.equals("yeepay.com") || host.endsWith(".yeepay.com");
        if (yeepayDomain && !path.startsWith("/yop-center")) {
            g = authority + "/yop-center" + path;
        }
        return g;
    }

    /** 预下单（用户扫码）：成功时返回 prePayTn。 */
    public PrepayResult prepay(String orderId, String amountYuan, String channel, String goodsName) {
        // LinkedHashMap keeps insertion order, so the signer receives the parameters in exactly
        // the order they are put here.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("payWay", "USER_SCAN");
        p.put("channel", channel);            // WECHAT / ALIPAY
        p.put("customerNo", mchNo);
        p.put("userIp", userIp);
        p.put("merchantNo", mchNo);
        p.put("parentMerchantNo", mchNo);     // 与 merchantNo 一致
        p.put("orderId", orderId);
        p.put("orderAmount", amountYuan);
        p.put("goodsName", goodsNameOf(goodsName));
        p.put("scene", "OFFLINE");
        try {
            JsonObject resp = request("POST", PATH_PRE_PAY, p);
            String code = str(resp, "code");
            String message = str(resp, "message");
            String prePayTn = str(resp, "prePayTn");
            // 成功需成功码且带 prePayTn
            boolean success = isSuccessCode(code) && !prePayTn.isEmpty();
            // errorText replaces the message only on failure; a successful result keeps the
            // gateway's own message.
            if (!success) message = errorText(resp, message, code);
            // When the reply has no orderId the caller's id is kept; an empty prePayTn is returned
            // as null.
            return new PrepayResult(success, code, message,
                    nvl(str(resp, "orderId"), orderId),
                    str(resp, "uniqueOrderNo"),
                    prePayTn.isEmpty() ? null : prePayTn,
                    null);
        } catch (Exception e) {
            // Network, signing and non-JSON failures all end here; the result keeps the caller's
            // orderId and has no trade ids.
            return new PrepayResult(false, "CLIENT_ERROR", "请求易宝失败: " + e.getMessage(), orderId, null, null, null);
        }
    }

    /**
     * 付款码支付（商户扫用户付款码）：authCode 为付款码文本。
     */
    public PrepayResult payByAuthCode(String orderId, String amountYuan, String authCode, String goodsName) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("payWay", "MERCHANT_SCAN");
        // The payment code is trimmed, and null is sent as an empty string.
        p.put("authCode", authCode == null ? "" : authCode.trim());
        p.put("customerNo", mchNo);
        p.put("userIp", userIp);
        // Every charge reports the same fixed terminal id.
        p.put("terminalId", "POS001");
        p.put("merchantNo", mchNo);
        p.put("parentMerchantNo", mchNo);
        p.put("orderId", orderId);
        p.put("orderAmount", amountYuan);
        p.put("goodsName", goodsNameOf(goodsName));
        p.put("scene", "OFFLINE");
        try {
            JsonObject resp = request("POST", PATH_AUTH_CODE_PAY, p);
            String code = str(resp, "code");
            String message = str(resp, "message");
            // Status is upper-cased with Locale.US, so "success" becomes "SUCCESS" on any device
            // locale.
            String status = str(resp, "status").toUpperCase(Locale.US);
            // 只有 00000/OPR00000 算成功
            boolean success = isSuccessCode(code);
            if (success && status.isEmpty()) status = "PROCESSING"; // 成功码但还没状态字段 → 按处理中，交查询落定
            if (!success) message = errorText(resp, message, code);
            return new PrepayResult(success, code, message,
                    nvl(str(resp, "orderId"), orderId),
                    str(resp, "uniqueOrderNo"),
                    null,
                    status);
        } catch (Exception e) {
            return new PrepayResult(false, "CLIENT_ERROR", "请求易宝失败: " + e.getMessage(), orderId, null, null, null);
        }
    }

    /** 按商户订单号查询订单结果。 */
    public QueryResult query(String orderId) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("merchantNo", mchNo);
        p.put("parentMerchantNo", mchNo);
        p.put("orderId", orderId);
        try {
            // As a GET, the signed parameters travel in the query string instead of a body.
            JsonObject resp = request("GET", PATH_ORDER_QUERY, p);
            String code = str(resp, "code");
            boolean success = isSuccessCode(code);
            String message = str(resp, "message");
            if (!success) message = errorText(resp, message, code);
            // Unlike payByAuthCode, the status is returned exactly as received, without
            // upper-casing or a default.
            return new QueryResult(success, code, message,
                    str(resp, "status"),
                    str(resp, "payAmount"));
        } catch (Exception e) {
            return new QueryResult(false, "CLIENT_ERROR", "请求易宝失败: " + e.getMessage(), null, null);
        }
    }

    private JsonObject request(String method, String path, Map<String, String> params) throws Exception {
        // Every call gets a new request id, UTC timestamp and millisecond time, so a retry is
        // signed again rather than resent.
        YeepaySigner.SignedRequest sr = YeepaySigner.sign(method, path, params,
                appKey, privateKeyPem,
                YeepaySigner.newRequestId(), YeepaySigner.utcTimestamp(), YeepaySigner.nowMillis());
        return execute(sr);
    }

    private JsonObject execute(YeepaySigner.SignedRequest sr) throws Exception {
        String url = gateway + sr.path;
        Request.Builder rb = new Request.Builder();
        // hasBody decides only whether Content-Type is skipped; a GET ignores any body the signer
        // produced.
        boolean hasBody = sr.body != null;
        if ("GET".equals(sr.method)) {
            url += "?" + sr.query;
            rb.get();
        } else {
            rb.post(RequestBody.create(sr.body, FORM));
        }
        rb.url(url);
        for (Map.Entry<String, String> h : sr.headers.entrySet()) {
            // 有请求体时 Content-Type 由 RequestBody 提供，跳过手工设置的同名头。
            if (hasBody && "Content-Type".equalsIgnoreCase(h.getKey())) continue;
            // header replaces any earlier header of the same name, so the last duplicate in
            // sr.headers wins.
            rb.header(h.getKey(), h.getValue());
        }
        // try-with-resources closes the response and its connection even when parsing throws.
        try (Response resp = HTTP.newCall(rb.build()).execute()) {
            ResponseBody body = resp.body();
            String text = body == null ? "" : body.string();
            try {
                // The HTTP status is not checked: an error status with a JSON body is parsed like
                // a success, and a body that is not a JSON object throws.
                return normalizeResponse(JsonParser.parseString(text).getAsJsonObject());
            } catch (Exception e) {
                // 响应不是 JSON 时抛带 HTTP 状态与截断响应体的可读错误。
                throw new IllegalStateException("易宝响应不是有效 JSON（HTTP " + resp.code() + "）: " + trim(text));
            }
        }
    }

    /**
     * 把易宝两种应答都抹平成 (code, message...) 形态：
     *  - 业务码风格：{"code":"00000","status":"SUCCESS","prePayTn":...} —— 原样返回
     *  - 统一返回体：{"state":"FAILURE","error":{"code":"...","message":"..."}} → 取 error 的 code/message；
     *               {"result":{...}}、{"result":[{...}]} 或 {"result":"{...}"} → 取 result 中的对象
     */
    static JsonObject normalizeResponse(JsonObject top) {
        if ("FAILURE".equalsIgnoreCase(str(top, "state"))) {
            // A missing or non-object error gives an empty object, so both flattened fields become
            // "".
            JsonObject err = (top.has("error") && top.get("error").isJsonObject())
                    ? top.getAsJsonObject("error") : new JsonObject();
            // The flattened object holds only code and message, so errorText finds no subCode or
            // subMessage in this case.
            JsonObject flat = new JsonObject();
            flat.addProperty("code", str(err, "code"));
            flat.addProperty("message", str(err, "message"));
            return flat;
        }
        if (top.has("result") && !top.get("result").isJsonNull()) {
            JsonElement r = top.get("result");
            if (r.isJsonObject()) return r.getAsJsonObject();
            // An empty array, or one whose first element is not an object, falls through to the
            // string check and then to the top object.
            if (r.isJsonArray() && r.getAsJsonArray().size() > 0 && r.getAsJsonArray().get(0).isJsonObject()) {
                return r.getAsJsonArray().get(0).getAsJsonObject();
            }
            // result 是 JSON 字符串时，解出其中的业务应答
            if (r.isJsonPrimitive()) {
                try {
                    // A primitive that is not a JSON object string, such as a number, makes
                    // getAsJsonObject throw and ends at the top object.
                    return JsonParser.parseString(r.getAsString()).getAsJsonObject();
                } catch (Exception ignored) {
                    // 非 JSON 字符串 → 返回原始顶层对象
                }
            }
        }
        // Replies already in business-code form arrive here and are returned unchanged.
        return top;
    }

    /**
     * 按付款码码型探测支付渠道：18 位且以 10–15 开头 → 微信；16–24 位且以 25–30 开头 → 支付宝。
     * 其他（含非纯数字）→ null。纯函数，可单测。
     */
    public static String detectPayCodeChannel(String code) {
        if (code == null) return null;
        String c = code.trim();
        int n = c.length();
        // The length check runs before the digit scan, so a 10-character code returns null at
        // once.
        if (n < 16 || n > 24) return null;
        for (int i = 0; i < n; i++) {
            if (c.charAt(i) < '0' || c.charAt(i) > '9') return null; // 付款码全是数字串
        }
        // Safe to read two characters, since n is at least 16 here.
        int head = (c.charAt(0) - '0') * 10 + (c.charAt(1) - '0');
        if (n == 18 && head >= 10 && head <= 15) return "WECHAT";
        // Example: 18 digits starting "13" give WECHAT; 20 digits starting "13" give null; 16 to
        // 24 digits starting "28" give ALIPAY.
        if (head >= 25 && head <= 30) return "ALIPAY";
        return null;
    }

    /**
     * 拼易宝失败信息：message（为空时用返回码）+ subMessage + subCode，
     * 认得的子码补一句修复提示。
     */
    static String errorText(JsonObject resp, String message, String code) {
        String subCode = str(resp, "subCode");
        String subMsg = str(resp, "subMessage");
        StringBuilder sb = new StringBuilder();
        // The base text uses the message if present, otherwise the return code, otherwise a
        // generic failure text.
        if (!message.isEmpty()) sb.append(message);
        else if (!code.isEmpty()) sb.append("易宝返回码 ").append(code);
        else sb.append("易宝请求失败");
        // Parts already in the text are not repeated; message "A", subMessage "B" and subCode "C"
        // give "A：B（C）", then "｜hint" if the subcode is known.
        if (!subMsg.isEmpty() && sb.indexOf(subMsg) < 0) sb.append("：").append(subMsg);
        if (!subCode.isEmpty() && sb.indexOf(subCode) < 0) sb.append("（").append(subCode).append("）");
        String hint = hintOf(subCode);
        if (!hint.isEmpty()) sb.append("｜").append(hint);
        return sb.toString();
    }

    /** 认得的易宝配置类子码 → 一句修复提示；不认得返空串。 */
    static String hintOf(String subCode) {
        if (subCode == null) return "";
        // The subcode is trimmed before matching, so surrounding spaces still find the hint.
        switch (subCode.trim()) {
            case "isv.app.not-exists":
                return "请联系软件服务商配置有效的易宝应用凭证后再试";
            case "isv.authentication.digest.verify-failure":
                return "易宝应用凭证与商户私钥不配套，请联系软件服务商检查应用配置";
            case "isv.service.not-exists":
                return "易宝接口地址不正确（服务不存在），请更新软件版本后重试";
            default:
                return "";
        }
    }

    /**
     * 是否成功码："00000" 或 "OPR00000"（忽略大小写与首尾空白）。
     */
    static boolean isSuccessCode(String code) {
        if (code == null) return false;
        // Example: " opr00000 " gives true; "0000" or null gives false.
        String c = code.trim().toUpperCase(Locale.US);
        return "00000".equals(c) || "OPR00000".equals(c);
    }

    private static String goodsNameOf(String goodsName) {
        String g = goodsName == null ? "" : goodsName.trim();
        if (g.isEmpty()) g = "POS收银";
        // The name is cut to 85 UTF-16 chars; a blank name becomes the default first.
        if (g.length() > 85) g = g.substring(0, 85);
        return g;
    }

    private static String str(JsonObject o, String key) {
        try {
            // Missing or null keys give ""; objects and arrays make getAsString throw and also
            // give "", so str never returns null.
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String nvl(String v, String def) {
        // An empty value counts as missing, just like null.
        return (v == null || v.isEmpty()) ? def : v;
    }

    /** 压空白、限长截断，供 HTTP 响应体回显进错误文案。 */
    private static String trim(String s) {
        if (s == null) return "";
        // Runs of whitespace collapse to one space; over 160 chars, the text is cut and "…"
        // appended.
        String t = s.replaceAll("\\s+", " ").trim();
        return t.length() > 160 ? t.substring(0, 160) + "…" : t;
    }
}

package com.pos.standalone.api.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.PermissionPoints;
import com.pos.standalone.api.db.DbBackup;
import com.pos.standalone.api.db.DbManager;
import com.pos.standalone.api.db.OperationLog;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Rows;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.api.db.SqlDatabase;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.cloud.CloudSettings;
import com.pos.standalone.cloud.RelayInternalAuth;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.DateText;
import com.pos.standalone.common.EscPos;
import com.pos.standalone.common.GoodsChangeNotifier;
import com.pos.standalone.common.GoodsInitialSearch;
import com.pos.standalone.common.LakalaClient;
import com.pos.standalone.common.PhoneUtil;
import com.pos.standalone.common.ScaleBarcodeParser;
import com.pos.standalone.common.YeepayClient;
import com.pos.standalone.license.LicenseException;
import com.pos.standalone.license.LicenseService;
import com.pos.standalone.license.LicenseSnapshot;
import com.pos.standalone.license.MachineCode;

import fi.iki.elonen.NanoHTTPD;

import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;

// ApiServer · NanoHTTPD 宿主 + 路由注册 + 统一包装
/** API 服务器。 */
public class ApiServer extends NanoHTTPD {

    /** 设备 mc 的请求头名。 */
    public static final String HEADER_DEVICE_MC = "x-device-mc";

    /** 登录 token 的请求头名。 */
    public static final String HEADER_TOKEN = "x-auth-token";

    /** 升级相关日志的统一 tag。 */
    public static final String UPGRADE_LOG_TAG = "QDUpgrade";

    /** LK 通道内置 serialNo。 */
    private static final String LK_BUILTIN_SERIAL_NO     = "YOUR_LK_SERIAL_NO";

    /** LK 通道内置 appId。 */
    private static final String LK_BUILTIN_APP_ID        = "YOUR_LK_APP_ID";

    /** LK 通道内置 RSA 私钥（base64）。 */
    private static final String LK_BUILTIN_PRIVATE_KEY   = "YOUR_LK_PRIVATE_KEY";

    /** YB 通道内置 App Key。 */
    private static final String YB_BUILTIN_APP_KEY = "YOUR_YB_APP_KEY";

    /** YB 通道内置 RSA 私钥（base64）。 */
    private static final String YB_BUILTIN_PRIVATE_KEY = "YOUR_YB_PRIVATE_KEY";

    // 公开路径白名单 —— 免登录可访问。
    private static final Set<String> PUBLIC_PATHS = new HashSet<>(Arrays.asList(
            "/api/health",
            "/api/auth/login",
            "/api/license/status",
            "/api/upgrade/login-check",
            "/api/auth/force-reset-password",
            "/api/license/refresh",
            "/api/device/online"
    ));

    // 423 Locked：NanoHTTPD 内置 IStatus 里没有 423，自己补。
    private static final NanoHTTPD.Response.IStatus LOCKED_423 = new NanoHTTPD.Response.IStatus() {
        @Override public int getRequestStatus() { return 423; }
        @Override public String getDescription() { return "423 Locked"; }
    };
    private static final String GOODS_CSV_HEADER =
            "条码,名称,简称,分类,单位,进价,售价,会员价,库存,预警库存,是否称重,秤PLU,是否管理库存,是否停用";

    private final Router router = new Router();
    private final ApiContext ctx;
    private final Gson gson = new Gson();
    private StaticSite staticSite;
    // license 校验用的公钥（base64）
    private final String licensePublicKeyB64;

    /**
     * The slots are stored on the shared ctx, which every route handler reads.
     */
    public void setDeviceSlots(DeviceSlots deviceSlots) {
        ctx.deviceSlots = deviceSlots;
    }

    // /api/license/refresh 的触发器，由外部注入；可能为 null
    private volatile Runnable licenseRefreshTrigger;
    /**
     * It is volatile so request threads see a trigger set from another thread; it may still be
     * null.
     */
    public void setLicenseRefreshTrigger(Runnable trigger) { this.licenseRefreshTrigger = trigger; }

    /**
     * @param licensePublicKeyB64 license 校验用的公钥（base64）。
     *        {@link #ApiServer(RunConfigHolder, DbManager, TokenStore)} 使用内置默认值。
     */
    public ApiServer(RunConfigHolder config, DbManager db, TokenStore tokens, String licensePublicKeyB64) {
        super(config.listenAddress(), config.port());
        this.ctx = new ApiContext(db, tokens, config);
        this.licensePublicKeyB64 = licensePublicKeyB64;
        // Routes are registered in the constructor, so the router is filled before start can
        // accept requests.
        registerRoutes();
        syncDeviceConfig(ctx);
    }

    public void setStaticSite(StaticSite staticSite) {
        this.staticSite = staticSite;
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        // The responder starts only after the socket is bound, so it never announces a port nobody
        // listens on; if binding throws, it never starts.
        super.start(timeout, daemon);
        // 主机模式下，在绑定成功后启动 MasterFinder 应答，端口与监听端口一致
        if ("MASTER".equalsIgnoreCase(ctx.config.appMode())) {
            MasterFinder.startResponder(ctx.config.port());
        }
    }

    @Override
    public void stop() {
        // The responder stops before the socket closes, so clients stop finding this host before
        // requests fail.
        MasterFinder.stopResponder();   // 停服时 MasterFinder 应答一并停
        super.stop();
    }

    /** 默认使用内置的 license 公钥。 */
    public ApiServer(RunConfigHolder config, DbManager db, TokenStore tokens) {
        // Delegates to the main constructor with the built-in license public key.
        this(config, db, tokens,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1fkkWyXWqVdGt6iik60eIhasM+00plv6tW/xWMa8QXK1efL1aDYwKpuKUsUWaekLrGdrMEncHom5Wq215hdV1xrwleAKDPWOgTwdA8B2+FmkWkJQfpmSnyAuQtpUecM16MAZcLd+Ec7ljlg3od+6DAoGrFE85A31JBngJhZQ7LpHXIADxgQhylxR1swlkSWRstNzPfyg9+mtB0FEj0PCq0Z32WxNeLTsAW8GOoj9JTUvsBQnbEVxrw8pOeyq50upzPYxmvKf3HZOowMBzz9nyDLnnYQPavoIJeP1i7u0bAAYULcmk/NycOiuFkKdDu2PDJtpC7URH8dRKbP+1ve87QIDAQAB");
    }

    private void registerRoutes() {
        router.add("GET", "/api/health", (req, c) -> {
            JsonObject o = new JsonObject();
            o.addProperty("status", "UP");
            o.addProperty("mode", c.config.appMode());
            o.addProperty("port", c.config.port());
            o.addProperty("time", Seeder.now());
            // A failed count only drops goodsCount from the reply. The health check itself still
            // answers UP.
            try {
                Iterator<Row> iterator = c.db.db().query("SELECT COUNT(*) AS c FROM goods").iterator();
                if (iterator.hasNext()) {
                    o.addProperty("goodsCount", iterator.next().getLong("c"));
                }
            } catch (Exception e) {
                // 商品数只是附加信息，查询失败不影响健康检查
            }
            return ApiResponse.ok(o);
        });
        router.add("POST", "/api/auth/login", new AuthLoginHandler());
        router.add("GET", "/api/auth/permissions", new AuthPermissionsHandler());
        router.add("POST", "/api/auth/revoke", new AuthRevokeHandler());
        router.add("GET", "/api/goods/list", new GoodsListHandler());
        router.add("GET", "/api/goods/categories", new GoodsCategoriesHandler());
        router.add("GET", "/api/goods/export", new GoodsExportHandler());
        // The literal paths plu, search, lookup and aliases are registered ahead of the
        // /api/goods/{barcode} pattern, which could otherwise take them as a barcode. Keep new
        // literal goods paths above it.
        router.add("GET", "/api/goods/plu/{plu}", new GoodsPluHandler());
        router.add("GET", "/api/goods/search", new GoodsSearchHandler());
        router.add("GET", "/api/goods/lookup", new GoodsLookupHandler());
        router.add("GET", "/api/goods/{barcode}/aliases", new GoodsAliasesHandler());
        router.add("GET", "/api/goods/{barcode}", new GoodsGetHandler());
        router.add("POST", "/api/goods", new GoodsSaveHandler());
        router.add("POST", "/api/goods/import", new GoodsImportHandler());
        router.add("DELETE", "/api/goods/{barcode}", new GoodsDeleteHandler());
        router.add("POST", "/api/stock/in", new StockInHandler());
        router.add("POST", "/api/stock/in/batch", new StockInBatchHandler());
        router.add("GET", "/api/stock/in/orders", new PurchaseOrderListHandler());
        router.add("GET", "/api/stock/in/orders/{orderNo}", new PurchaseOrderDetailHandler());
        router.add("POST", "/api/stock/check", new StockCheckHandler());
        router.add("GET", "/api/stock/checks", new StockCheckListHandler());
        router.add("GET", "/api/stock/checks/{checkNo}", new StockCheckDetailHandler());
        router.add("GET", "/api/stock/warning", new StockWarningHandler());
        router.add("GET", "/api/stock/flow", new StockFlowHandler());
        router.add("POST", "/api/sale/checkout", new SaleCheckoutHandler());
        router.add("POST", "/api/sale/hang", new SaleHangHandler());
        router.add("GET", "/api/sale/hangs", new SaleHangsHandler());
        router.add("DELETE", "/api/sale/hang/{id}", new SaleHangDeleteHandler());
        router.add("GET", "/api/sale/flow", new SaleFlowHandler());
        router.add("POST", "/api/sale/reprint", new SaleReprintHandler());
        router.add("GET", "/api/sale/detail", new SaleDetailHandler());
        router.add("POST", "/api/sale/refund", new SaleRefundHandler());
        router.add("POST", "/api/sale/refund/orderless", new OrderlessRefundHandler());
        router.add("GET", "/api/paymethod/list", new PayMethodListHandler());
        router.add("POST", "/api/paymethod", new PayMethodSaveHandler());
        router.add("DELETE", "/api/paymethod/{id}", new PayMethodDeleteHandler());
        router.add("GET", "/api/supplier/list", new SupplierListHandler());
        router.add("GET", "/api/supplier/detail", new SupplierDetailHandler());
        router.add("POST", "/api/supplier", new SupplierSaveHandler());
        router.add("POST", "/api/supplier/pay", new SupplierPayHandler());
        router.add("DELETE", "/api/supplier/{id}", new SupplierDeleteHandler());
        router.add("POST", "/api/purchase/refund/batch", new PurchaseRefundBatchHandler());
        router.add("GET", "/api/purchase/refunds", new PurchaseRefundListHandler());
        router.add("GET", "/api/purchase/refunds/{refundNo}", new PurchaseRefundDetailHandler());
        router.add("GET", "/api/member/exchange-list", new MemberExchangeListHandler());
        router.add("GET", "/api/member/list", new MemberListHandler());
        router.add("GET", "/api/member/categories", new MemberCategoriesHandler());
        router.add("POST", "/api/member/categories", new MemberCategorySaveHandler());
        router.add("DELETE", "/api/member/categories/{id}", new MemberCategoryDeleteHandler());
        router.add("POST", "/api/member/update", new MemberUpdateHandler());
        router.add("GET", "/api/member/rules", new MemberRulesHandler());
        router.add("POST", "/api/member/rules", new MemberRulesSaveHandler());
        router.add("DELETE", "/api/member/rules/{id}", new MemberRulesDeleteHandler());
        // The flow and categories paths sit above /api/member/{phone} for the same reason.
        router.add("GET", "/api/member/flow/{phone}", new MemberFlowHandler());
        router.add("GET", "/api/member/{phone}", new MemberGetHandler());
        router.add("POST", "/api/member/recharge", new MemberRechargeHandler());
        router.add("POST", "/api/member/recharge/print", new MemberRechargePrintHandler());
        router.add("POST", "/api/member/refund", new MemberRefundHandler());
        router.add("POST", "/api/member/exchange", new MemberExchangeHandler());
        router.add("POST", "/api/member/exchange-batch", new MemberExchangeBatchHandler());
        router.add("POST", "/api/member", new MemberRegisterHandler());
        router.add("POST", "/api/member/import", new MemberImportHandler());
        router.add("GET", "/api/role/list", new RoleListHandler());
        router.add("POST", "/api/role/update", new RoleUpdateHandler());
        router.add("POST", "/api/role", new RoleSaveHandler());
        router.add("DELETE", "/api/role/{name}", new RoleDeleteHandler());
        router.add("GET", "/api/user/list", new UserListHandler());
        router.add("POST", "/api/user/status", new UserStatusHandler());
        router.add("POST", "/api/user/reset-password", new UserResetPasswordHandler());
        router.add("POST", "/api/user", new UserSaveHandler());
        router.add("GET", "/api/config", new ConfigGetHandler());
        router.add("POST", "/api/config", new ConfigSaveHandler());
        router.add("GET", "/api/config/runtime", new ConfigRuntimeHandler());
        router.add("GET", "/api/operationlog/list", new OperationLogListHandler());
        router.add("GET", "/api/report/sales", new ReportSalesHandler());
        router.add("GET", "/api/report/sales-detail", new ReportSalesDetailHandler());
        router.add("GET", "/api/report/sales-goods-flow", new ReportSalesGoodsFlowHandler());
        router.add("GET", "/api/report/price-change", new ReportPriceChangeHandler());
        router.add("GET", "/api/report/recharge", new ReportRechargeHandler());
        router.add("GET", "/api/report/points", new ReportPointsHandler());
        router.add("GET", "/api/report/cost-detail", new ReportCostDetailHandler());
        router.add("GET", "/api/report/cost-detail/flow", new ReportCostFlowHandler());
        router.add("GET", "/api/report/stock-detail", new ReportStockDetailHandler());
        router.add("GET", "/api/report/stock-flow", new ReportStockFlowHandler());
        router.add("GET", "/api/report/inventory", new ReportInventoryHandler());
        router.add("GET", "/api/report/member-consume", new ReportMemberConsumeHandler());
        router.add("GET", "/api/report/member-consume-detail", new ReportMemberConsumeDetailHandler());
        router.add("GET", "/api/report/points-exchange", new ReportPointsExchangeHandler());
        router.add("GET", "/api/report/export", new ReportExportHandler());
        router.add("GET", "/api/report/shift", new ShiftReportHandler());
        router.add("POST", "/api/pos/shift/close", new ShiftCloseHandler());
        router.add("POST", "/api/device/test-print", new DeviceTestPrintHandler());
        router.add("POST", "/api/device/open-drawer", new DeviceOpenDrawerHandler());
        router.add("GET", "/api/settings/config", new SettingsConfigGetHandler());
        router.add("POST", "/api/settings/mode", new SettingsModeHandler());
        router.add("POST", "/api/settings/cloud", new SettingsCloudHandler());
        router.add("POST", "/api/settings/pay", new SettingsPayHandler());
        router.add("POST", "/api/settings/lakala", new SettingsLakalaHandler());
        router.add("POST", "/api/pay/yeepay/prepay", new YeepayPrepayHandler());
        router.add("POST", "/api/pay/yeepay/authcode", new YeepayAuthCodePayHandler());
        router.add("POST", "/api/pay/yeepay/query", new YeepayQueryHandler());
        router.add("POST", "/api/pay/lakala/authcode", new LakalaAuthCodePayHandler());
        router.add("POST", "/api/pay/lakala/query", new LakalaQueryHandler());
        router.add("POST", "/api/settings/upgrade", new SettingsUpgradeHandler());
        router.add("POST", "/api/settings/upgrade-channel", new UpgradeChannelHandler());
        router.add("GET", "/api/settings/receipt", new SettingsReceiptGetHandler());
        router.add("POST", "/api/settings/receipt", new SettingsReceiptSaveHandler());
        router.add("GET", "/api/upgrade/check", new UpgradeCheckHandler());
        router.add("GET", "/api/upgrade/front-check", new FrontUpgradeCheckHandler());
        router.add("GET", "/api/upgrade/login-check", new LoginUpgradeCheckHandler());
        router.add("GET", "/api/backup/export", new BackupExportHandler());
        router.add("POST", "/api/backup/import", new BackupImportHandler());
        router.add("GET", "/api/license/status", new LicenseStatusHandler());
        router.add("POST", "/api/license/activate", new LicenseActivateHandler());
        router.add("POST", "/api/license/shop-info", new LicenseShopInfoHandler());
        router.add("POST", "/api/license/server-url", new LicenseServerUrlHandler());
        router.add("POST", "/api/license/remote-revoke", new LicenseRemoteRevokeHandler());
        router.add("GET", "/api/license/refresh", new LicenseRefreshHandler());
        router.add("GET", "/api/device/online", new DeviceOnlineHandler());
        router.add("POST", "/api/auth/force-reset-password", new ForceResetPasswordHandler());
        router.add("POST", "/api/auth/change-password", new ChangePasswordHandler());
        router.add("GET", "/api/merchant-info", new MerchantInfoHandler());
        router.add("POST", "/api/system/store-profile", new StoreProfileHandler());
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            return doServe(session);
        } catch (ApiException e) {
            // An ApiException keeps its own status. Anything else becomes a 500 with the exception
            // message appended.
            return json(e.status, gson.toJsonTree(ApiResponse.from(e)));
        } catch (Exception e) {
            ApiResponse r = ApiResponse.error(500, "SERVER_ERROR",
                    "\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef: " + e.getMessage());
            return json(500, gson.toJsonTree(r));
        }
    }

    private NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) throws Exception {
        String method = session.getMethod().name();
        String uri = session.getUri();
        // Static pages are served before any token check, and only for GET on /web or paths under
        // /web/.
        if ("GET".equals(method) && ("/web".equals(uri) || uri.startsWith("/web/"))) {
            return serveWeb(uri);
        }
        String rawBody = "";
        // GET and DELETE always see an empty object here.
        JsonObject body = new JsonObject();
        if (session.getMethod() == NanoHTTPD.Method.POST || session.getMethod() == NanoHTTPD.Method.PUT) {
            rawBody = readRawBody(session);
            body = parseJsonObject(rawBody);
        }
        // 内部签名校验用的路径包含查询串
        String query = session.getQueryParameterString();
        String signedPath = query != null && !query.isEmpty() ? uri + "?" + query : uri;
        // The signature covers the method, the path with its query string, the two headers and the
        // exact raw body, so the body must be read as raw text before it is parsed. GET and DELETE
        // are checked against an empty body.
        boolean internal = RelayInternalAuth.verify(method, signedPath, headerIgnoreCase(session, "x-timestamp"),
                headerIgnoreCase(session, "x-internal-auth"), rawBody);
        String token = headerIgnoreCase(session, "x-auth-token");
        // The store-profile path ignores tokens entirely. Only a signed internal call gets
        // through, even for a logged-in user.
        if ("/api/system/store-profile".equals(uri)) {
            // 门店资料只允许内部签名调用
            if (!internal) {
                throw ApiException.unauthorized("\u65e0\u6548 token");
            }
        } else if (!PUBLIC_PATHS.contains(uri) && !ctx.tokens.isValidToken(token)
                && (!internal || !"/api/merchant-info".equals(uri))) {
            throw ApiException.unauthorized("\u65e0\u6548 token");
        }
        Map<String, String> queryParams = flattenQuery(session.getParameters());
        ApiRequest req = new ApiRequest(method, uri, queryParams, body, token, session.getRemoteIpAddress(),
                session.getHeaders());
        Map<String, String> pathParams = new HashMap<>();
        ApiHandler handler = router.match(method, uri, pathParams);
        if (handler == null) {
            throw ApiException.notFound("\u63a5\u53e3\u4e0d\u5b58\u5728: " + method + " " + uri);
        }
        // Admin paths must come from the local machine, except GET /api/license/status. This check
        // runs after route matching, so an unknown admin path returns 404 before locality is
        // checked.
        if (isAdminPath(uri) && (!"GET".equals(method) || !"/api/license/status".equals(uri))) {
            requireLocal(session);
        }
        // The device slot is enforced after the auth and locality checks and before the handler
        // runs.
        enforceDeviceSlot(session, uri, token);
        req.pathParams.putAll(pathParams);
        ApiResponse resp = handler.handle(req, ctx);
        // 商品写操作成功后通知商品变更
        if (resp.httpStatus < 400 && ("POST".equals(method) || "DELETE".equals(method)) && uri.startsWith("/api/goods")) {
            GoodsChangeNotifier.notifyChanged();
        }
        return json(resp.httpStatus, gson.toJsonTree(resp));
    }

    private NanoHTTPD.Response json(int status, Object payload) {
        String body = gson.toJson(payload);
        NanoHTTPD.Response.IStatus st;
        switch (status) {
            case 200:
                st = NanoHTTPD.Response.Status.OK;
                break;
            case 400:
                st = NanoHTTPD.Response.Status.BAD_REQUEST;
                break;
            case 401:
                st = NanoHTTPD.Response.Status.UNAUTHORIZED;
                break;
            case 403:
                st = NanoHTTPD.Response.Status.FORBIDDEN;
                break;
            case 404:
                st = NanoHTTPD.Response.Status.NOT_FOUND;
                break;
            case 405:
                st = NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED;
                break;
            case 409:
                st = NanoHTTPD.Response.Status.CONFLICT;
                break;
            // 423 uses the custom status object LOCKED_423, not a member of Response.Status.
            case 423:
                st = LOCKED_423;
                break;
            case 503:
                st = NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE;
                break;
            // Any status not listed, such as 201 or 422, goes out as 500. Add a case before a
            // handler returns a new code.
            default:
                st = NanoHTTPD.Response.Status.INTERNAL_ERROR;
                break;
        }
        return newFixedLengthResponse(st, "application/json; charset=utf-8", body);
    }

    private static String headerIgnoreCase(NanoHTTPD.IHTTPSession session, String name) {
        for (Map.Entry<String, String> e : session.getHeaders().entrySet()) {
            // Scans every header so the match works whatever case the client used. It returns the
            // first match, or null when the header is absent.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** 每个查询参数只取第一个值 */
    private static Map<String, String> flattenQuery(Map<String, List<String>> parameters) {
        Map<String, String> out = new HashMap<>();
        if (parameters == null) {
            return out;
        }
        for (Map.Entry<String, List<String>> e : parameters.entrySet()) {
            List<String> v = e.getValue();
            // A repeated parameter keeps only its first value: a=1&a=2 gives a=1. Names with no
            // values are dropped.
            if (v != null && !v.isEmpty()) {
                out.put(e.getKey(), v.get(0));
            }
        }
        return out;
    }

    private NanoHTTPD.Response serveWeb(String uri) {
        String name = WebFiles.nameOf(uri);
        if (name == null || staticSite == null) {
            throw ApiException.notFound("\u9875\u9762\u4e0d\u5b58\u5728");
        }
        byte[] bytes = staticSite.read(name);
        if (bytes == null) {
            throw ApiException.notFound("\u9875\u9762\u4e0d\u5b58\u5728");
        }
        NanoHTTPD.Response resp = newFixedLengthResponse(NanoHTTPD.Response.Status.OK, WebFiles.mimeOf(name),
                new String(bytes, StandardCharsets.UTF_8));
        // no-cache makes the browser revalidate pages each time, so updated files are picked up.
        resp.addHeader("Cache-Control", "no-cache");
        return resp;
    }

    /** 按 Content-Length 读取原始请求体；缺失或非法时视为空 */
    private String readRawBody(NanoHTTPD.IHTTPSession session) throws IOException {
        long len = 0L;
        String cl = headerIgnoreCase(session, "content-length");
        if (cl != null) {
            try {
                len = Long.parseLong(cl.trim());
            } catch (NumberFormatException e) {
                // 非法长度按空请求体处理
            }
        }
        // A missing, non-numeric, zero or negative Content-Length reads nothing and yields an
        // empty body.
        if (len <= 0L) {
            return "";
        }
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long remaining = len;
        while (remaining > 0L) {
            // The cast is safe because the value is capped at the buffer size of 8192.
            int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
            // A stream that ends early yields whatever bytes arrived, and no error is raised.
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private JsonObject parseJsonObject(String raw) {
        String text;
        if (raw == null) {
            text = "";
        } else {
            text = raw.trim();
        }
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            // Empty or whitespace input has already returned an empty object. A JSON array or
            // scalar fails getAsJsonObject and is reported as a bad request, the same as malformed
            // text.
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            throw ApiException.badRequest("\u8bf7\u6c42\u4f53\u5fc5\u987b\u662f JSON \u5bf9\u8c61");
        }
    }

    private static byte[] readFully(InputStream in, long len) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        while (total < len) {
            int want = (int) Math.min(buf.length, len - total);
            int n = in.read(buf, 0, want);
            if (n < 0) break;           // 客户端提前断开/声明长度有误时安全收尾
            bos.write(buf, 0, n);
            total += n;
        }
        return bos.toByteArray();
    }

    // ==================== 鉴权辅助 ====================
    /** 必须已登录。 */
    public static TokenStore.Session requireLogin(ApiRequest req, ApiContext ctx) {
        TokenStore.Session s = ctx.tokens.getSession(req.token);
        if (s == null) throw ApiException.unauthorized("未登录");
        return s;
    }

    /** 必须拥有 perms 中任意一个权限。 */
    public static TokenStore.Session requirePerm(ApiRequest req, ApiContext ctx, String... perms) {
        TokenStore.Session s = requireLogin(req, ctx);
        for (String p : perms) {
            if (s.permissions.contains(p)) return s;
        }
        throw ApiException.noPermission();
    }

    /** 操作人：已登录取用户名，否则记为“系统”。 */
    static String operatorOf(ApiRequest req, ApiContext ctx) {
        TokenStore.Session s = ctx.tokens.getSession(req.token);
        return s == null || s.username == null ? "系统" : s.username;
    }

    /** 审计日志（写入失败不影响业务）。 */
    static void audit(ApiContext ctx, String operator, String action, String target, String detail) {
        try {
            com.pos.standalone.api.db.OperationLog.log(ctx.db.db(), operator, action, target, detail);
        } catch (RuntimeException ignored) { }
    }

    /** 是否管理接口：备份/授权/用户账号/设置。 */
    static boolean isAdminPath(String uri) {
        return uri.startsWith("/api/backup") || uri.startsWith("/api/license") || uri.startsWith("/api/user")
                || uri.startsWith("/api/settings");
    }

    /** 是否环回地址。 */
    static boolean isLoopback(String ip) {
        return ip != null && ("127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip));
    }

    static void requireLocal(NanoHTTPD.IHTTPSession session) {
        if (!isLoopback(session.getRemoteIpAddress()))
            throw new ApiException(403, "NO_PERMISSION", "无权从远程访问管理接口");
    }

    /**
     * 远程设备并发席位限制：本地/环回地址不受限；登录与免检接口直通；
     * 心跳只为已登录的设备续租；其余请求按 "IP + X-Device-Mc" 识别设备，席位满额时拒绝。
     */
    private void enforceDeviceSlot(NanoHTTPD.IHTTPSession session, String uri, String token) {
        String ip = session.getRemoteIpAddress();
        if (isLoopback(ip)) return;
        boolean heartbeat = "/api/health".equals(uri);
        if (!heartbeat && ("/api/auth/login".equals(uri) || PUBLIC_PATHS.contains(uri))) return;
        int quota = licenseService(ctx).siteDevicesNow();   // 席数 < 1 不限制
        if (quota < 1) return;
        String key = DeviceSlots.keyOf(ip, headerIgnoreCase(session, "x-device-mc"));
        if (heartbeat) {
            // 心跳：有有效 token 才续租
            if (ctx.tokens.getSession(token) != null) ctx.deviceSlots.handle(key, true, quota);
            return;
        }
        boolean seated = (ctx.tokens.getSession(token) != null);
        if (ctx.deviceSlots.handle(key, seated, quota) == DeviceSlots.Outcome.DENIED)
            throw new ApiException(403, "DEVICE_LIMIT", "站点数已满（授权 " + quota
                    + " 台设备同时在线，含主机）：请让其它设备退出登录或关闭其 APP 后重试");
    }

    /** 敏感操作需重新验证：currentPassword 必须等于当前登录用户密码。 */
    static void requireSensitive(ApiRequest req, ApiContext ctx) {
        TokenStore.Session s = ctx.tokens.getSession(req.token);
        String username = s == null ? null : s.username;
        String pwd = req.bodyString("currentPassword");
        if (pwd == null || pwd.isEmpty()) pwd = req.queryParam("currentPassword");
        if (username == null || username.trim().isEmpty() || pwd == null || pwd.isEmpty()) {
            throw ApiException.badRequest("敏感操作需要重新验证登录密码");
        }
        Row user = ctx.db.db().query("SELECT password FROM users WHERE username = ?", username.trim()).first();
        if (user == null || !Seeder.sha256(pwd).equals(user.getString("password"))) {
            throw ApiException.badRequest("敏感操作需要重新验证登录密码");
        }
    }

    private static String cell(List<String> row, int idx) {
        return idx < row.size() ? row.get(idx) : "";
    }

    private static double parseNum(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        try { return Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { throw ApiException.badRequest("数字格式错误: " + s); }
    }

    private static boolean isTruthy(String s) {
        return s != null && (s.trim().equals("是") || s.trim().equalsIgnoreCase("true")
                || s.trim().equals("1") || s.trim().equalsIgnoreCase("y"));
    }

    /** 资料字段校验 */
    private static void validateGoods(ApiContext ctx, GoodsFields f) {
        if (f.barcode == null || f.barcode.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
        if (f.name == null || f.name.trim().isEmpty()) throw ApiException.badRequest("名称不能为空");
        if (f.costPrice < 0 || f.salePrice < 0 || f.warnQty < 0 || f.stockQty < 0)
            throw ApiException.badRequest("价格、预警库存和期初库存不能为负数");
        if (f.memberPrice != null && f.memberPrice < 0) throw ApiException.badRequest("会员价不能为负数");
        f.barcode = f.barcode.trim();
        f.name = f.name.trim();
        if (f.category != null) { f.category = f.category.trim(); if (f.category.isEmpty()) f.category = null; }
        if (f.unit != null) { f.unit = f.unit.trim(); if (f.unit.isEmpty()) f.unit = null; }
        if (f.shortName != null) f.shortName = f.shortName.trim();
        if (f.isWeight) {
            String plu;
            try { plu = ScaleBarcodeParser.normalizePlu(f.scalePlu); }
            catch (IllegalArgumentException e) { throw ApiException.badRequest(e.getMessage()); }
            if (plu == null) throw ApiException.badRequest("称重商品必须填写秤PLU");
            f.scalePlu = plu;
            Row dup = ctx.db.db().query("SELECT barcode FROM goods WHERE scale_plu = ? AND is_weight_goods = 1 AND barcode != ?",
                    plu, f.barcode).first();
            if (dup != null) throw ApiException.conflict("秤PLU已被其他称重商品使用: " + dup.getString("barcode"));
        } else {
            f.scalePlu = null;
        }
    }

    /** 分配下一个未被占用的 QD+8位递增内部条码。 */
    private static String genInternalBarcode(ApiContext ctx) {
        Pattern p = Pattern.compile("^QD\\d{1,8}$");
        long max = 0;
        for (Row row : ctx.db.db().query("SELECT barcode FROM goods WHERE barcode LIKE 'QD%'")) {
            String b = row.getString("barcode");
            if (b != null && p.matcher(b).matches()) {
                try { max = Math.max(max, Long.parseLong(b.substring(2))); } catch (NumberFormatException ignored) { }
            }
        }
        for (long n = max + 1; n <= max + 100000L; n++) {
            String code = "QD" + String.format(Locale.ROOT, "%08d", n);
            boolean used = !ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", code).isEmpty()
                    || !ctx.db.db().query("SELECT barcode FROM goods_barcodes WHERE barcode = ? LIMIT 1", code).isEmpty();
            if (!used) return code;
        }
        throw ApiException.badRequest("内部条码分配失败，请重试");
    }

    /** 条码被谁占用（用于多码全局唯一校验），返回商品名；selfBarcode 自身排除 */
    private static String findBarcodeOwner(ApiContext ctx, String code, String selfBarcode) {
        Row g = ctx.db.db().query("SELECT name FROM goods WHERE barcode = ? AND barcode <> ?", code, selfBarcode).first();
        if (g != null) return g.getString("name");
        Row a = ctx.db.db().query(
                "SELECT g.name FROM goods_barcodes gb JOIN goods g ON g.barcode = gb.goods_barcode " +
                "WHERE gb.barcode = ? AND gb.goods_barcode <> ? LIMIT 1", code, selfBarcode).first();
        return a == null ? null : a.getString("name");
    }

    /**
     * 新增/更新商品。新增 = goods 行 + 期初建档 stock_flow。
     * @return true 新建 / false 更新
     */
    private static boolean upsertGoods(ApiContext ctx, GoodsFields f, String operator, boolean fromPos) {
        boolean exists = !ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", f.barcode).isEmpty();
        String now = Seeder.now();
        ctx.db.db().inTransaction(() -> {
            if (exists) {
                ctx.db.db().exec(
                        "UPDATE goods SET name=?, category=?, unit=?, cost_price=?, sale_price=?, member_price=?, " +
                        "warn_qty=?, is_weight_goods=?, scale_plu=?, short_name=CASE WHEN ? THEN ? ELSE short_name END, " +
                        "manage_stock=COALESCE(?, manage_stock), disabled=COALESCE(?, disabled) WHERE barcode=?",
                        f.name, f.category, f.unit, f.costPrice, f.salePrice,
                        f.memberPrice == null ? f.salePrice : f.memberPrice,
                        f.warnQty, f.isWeight ? 1 : 0, f.scalePlu,
                        f.shortName == null ? 0 : 1, (f.shortName == null || f.shortName.isEmpty()) ? null : f.shortName,
                        f.manageStock == null ? null : (f.manageStock ? 1 : 0),
                        f.disabled == null ? null : (f.disabled ? 1 : 0),
                        f.barcode);
            } else {
                ctx.db.db().exec(
                        "INSERT INTO goods(barcode, name, category, unit, short_name, cost_price, sale_price, " +
                        "member_price, stock_qty, warn_qty, is_weight_goods, scale_plu, manage_stock, disabled, " +
                        "create_source, create_operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        f.barcode, f.name, f.category, f.unit,
                        (f.shortName == null || f.shortName.isEmpty()) ? null : f.shortName,
                        f.costPrice, f.salePrice,
                        f.memberPrice == null ? f.salePrice : f.memberPrice,
                        f.stockQty, f.warnQty, f.isWeight ? 1 : 0, f.scalePlu,
                        (f.manageStock == null || f.manageStock) ? 1 : 0,
                        (f.disabled != null && f.disabled) ? 1 : 0,
                        fromPos ? "前台" : "后台", operator, now);
                if (f.stockQty != 0) {
                    ctx.db.db().exec(
                            "INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, " +
                            "balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                            f.barcode, "期初建档", fromPos ? "前台建档" : "建档", f.stockQty, f.costPrice, f.costPrice,
                            f.stockQty * f.costPrice, f.stockQty, operator, now);
                }
            }
        });
        return !exists;
    }

    private static com.google.gson.JsonObject checkOrderJson(Row o) {
        com.google.gson.JsonObject j = new com.google.gson.JsonObject();
        j.addProperty("checkNo", o.getString("check_no"));
        j.addProperty("itemCount", o.getLong("item_count"));
        j.addProperty("adjustedCount", o.getLong("adjusted_count"));
        j.addProperty("operator", o.getString("operator"));
        j.addProperty("createTime", o.getString("create_time"));
        return j;
    }

    private static com.google.gson.JsonObject purchaseOrderJson(Row o) {
        com.google.gson.JsonObject j = new com.google.gson.JsonObject();
        j.addProperty("orderNo", o.getString("order_no"));
        j.addProperty("supplier", o.getString("supplier"));
        j.addProperty("supplierId", o.getLong("supplier_id"));
        j.addProperty("source", o.getString("source"));
        j.addProperty("itemCount", o.getDouble("item_count"));
        j.addProperty("totalQty", o.getDouble("total_qty"));
        j.addProperty("totalAmount", o.getDouble("total_amount"));
        j.addProperty("operator", o.getString("operator"));
        j.addProperty("remark", o.getString("remark"));
        j.addProperty("createTime", o.getString("create_time"));
        return j;
    }

    /** 采购单号 CG+毫秒时间戳（与销售单号 XS 同位数同口径；碰撞顺延）。 */
    private static String nextPurchaseOrderNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "CG" + t.format(fmt);
        while (ctx.db.db().query("SELECT order_no FROM purchase_orders WHERE order_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "CG" + t.format(fmt);
        }
        return no;
    }

    /** 销售单号 XS+毫秒时间戳（碰撞顺延 1ms 重算）。 */
    private static String nextSaleOrderNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "XS" + t.format(fmt);
        while (ctx.db.db().query("SELECT order_no FROM sales WHERE order_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "XS" + t.format(fmt);
        }
        return no;
    }

    /** 盘点单号 PD+毫秒时间戳（与销售单号 XS/采购单号 CG 同口径：碰撞顺延 1ms 重算）。 */
    private static String nextCheckOrderNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "PD" + t.format(fmt);
        while (ctx.db.db().query("SELECT check_no FROM check_orders WHERE check_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "PD" + t.format(fmt);
        }
        return no;
    }

    private static String trimOrNull(String v) { if (v == null) return null; String t = v.trim(); return t.isEmpty() ? null : t; }

    /** 采购退货单号 CT+毫秒时间戳（碰撞顺延 1ms，与 CG/XS/PD 同口径）。 */
    private static String nextPurchaseRefundNo(ApiContext ctx) {
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        String no = "CT" + t.format(fmt);
        while (ctx.db.db().query("SELECT refund_no FROM purchase_refunds WHERE refund_no = ?", no).first() != null) {
            t = t.plusNanos(1_000_000L);
            no = "CT" + t.format(fmt);
        }
        return no;
    }

    private static com.google.gson.JsonObject purchaseRefundJson(Row o) {
        com.google.gson.JsonObject j = new com.google.gson.JsonObject();
        j.addProperty("refundNo", o.getString("refund_no"));
        j.addProperty("orderNo", o.getString("order_no"));
        j.addProperty("supplier", o.getString("supplier"));
        j.addProperty("supplierId", o.getLong("supplier_id"));
        j.addProperty("itemCount", o.getDouble("item_count"));
        j.addProperty("totalQty", o.getDouble("total_qty"));
        j.addProperty("totalAmount", o.getDouble("total_amount"));
        j.addProperty("operator", o.getString("operator"));
        j.addProperty("remark", o.getString("remark"));
        j.addProperty("createTime", o.getString("create_time"));
        return j;
    }

    private static com.google.gson.JsonObject purchaseRefundItemJson(Row it) {
        com.google.gson.JsonObject i = new com.google.gson.JsonObject();
        i.addProperty("barcode", it.getString("barcode"));
        i.addProperty("name", it.getString("name"));
        i.addProperty("qty", it.getDouble("qty"));
        i.addProperty("inPrice", it.getDouble("in_price"));
        i.addProperty("amount", it.getDouble("amount"));
        return i;
    }

    /** 供应商项 JSON（附应付、累计采购/已付/退货汇总；金额二位小数） */
    private static com.google.gson.JsonObject supplierJson(ApiContext ctx, Row s) {
        long id = s.getLong("id");
        String name = s.getString("name");
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("contact", s.getString("contact"));
        o.addProperty("phone", s.getString("phone"));
        o.addProperty("remark", s.getString("remark"));
        o.addProperty("createTime", s.getString("create_time"));
        double purchase = 0;
        Row pt = ctx.db.db().query(
                "SELECT SUM(total_amount) AS t FROM purchase_orders WHERE supplier_id = ? OR (supplier_id IS NULL AND supplier = ?)",
                id, name).first();
        if (pt != null && pt.getString("t") != null) purchase = pt.getDouble("t");
        double paid = 0;
        Row pd = ctx.db.db().query("SELECT SUM(amount) AS t FROM supplier_payments WHERE supplier_id = ?", id).first();
        if (pd != null && pd.getString("t") != null) paid = pd.getDouble("t");
        double refunded = 0;
        Row rf = ctx.db.db().query(
                "SELECT SUM(total_amount) AS t FROM purchase_refunds WHERE supplier_id = ? OR (supplier_id IS NULL AND supplier = ?)",
                id, name).first();
        if (rf != null && rf.getString("t") != null) refunded = rf.getDouble("t");
        o.addProperty("purchaseTotal", round2(purchase));
        o.addProperty("paidTotal", round2(paid));
        o.addProperty("refundTotal", round2(refunded));
        o.addProperty("payable", round2(purchase - paid - refunded));
        return o;
    }

    private static com.google.gson.JsonObject supplierPaymentJson(Row r) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", r.getLong("id"));
        o.addProperty("supplierId", r.getLong("supplier_id"));
        o.addProperty("supplierName", r.getString("supplier_name"));
        o.addProperty("amount", r.getDouble("amount"));
        o.addProperty("remark", r.getString("remark"));
        o.addProperty("operator", r.getString("operator"));
        o.addProperty("createTime", r.getString("create_time"));
        return o;
    }

    private static long longQuery(ApiRequest req, String key) {
        String v = req.queryParam(key);
        if (v == null) return 0;
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** 是否改价：price 与原价不同，且不等于会员价（会员价视为合规不记录） */
    private static boolean priceChanged(CheckoutLine line) {
        if (Math.abs(line.price - line.origPrice) <= 1e-9) return false;          // 未改价
        if (line.memberPrice > 0 && Math.abs(line.price - line.memberPrice) <= 1e-9) return false; // 会员价合规
        return true;
    }

    /** 读取数字型配置项（未配置/非法返回默认值） */
    private static double configDouble(ApiContext ctx, String key, double def) {
        Row r = ctx.db.db().query("SELECT value FROM config WHERE key = ?", key).first();
        if (r == null || r.getString("value") == null) return def;
        try { return Double.parseDouble(r.getString("value").trim()); }
        catch (NumberFormatException e) { return def; }
    }

    /** 请求体是否带有指定字段且不为 null。 */
    private static boolean hasBodyKey(ApiRequest req, String key) {
        // A key that is present but holds JSON null is treated as absent.
        return req.body.has(key) && !req.body.get(key).isJsonNull();
    }

    // ===================== 工具 =====================

    /** 配置项是否开启「允许负库存」（默认关）。 */
    private static boolean negativeStockAllowed(ApiContext ctx) {
        // Only an exact 1.0 turns the option on. With the 0.0 fallback, any other value, such as
        // 2, leaves it off.
        return configDouble(ctx, "allow_negative_stock", 0.0) == 1.0;
    }

    /** 销售小票结构（附带当前小票配置）。 */
    private static JsonObject saleReceiptJson(SqlDatabase db, String orderNo) {
        // The order must exist, because first() gives no row for an unknown order number.
        Row sa = db.query("SELECT * FROM sales WHERE order_no = ?", orderNo).first();
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", sa.getString("order_no"));
        o.addProperty("total", sa.getDouble("total"));
        o.addProperty("discount", sa.getDouble("discount"));
        o.addProperty("payable", sa.getDouble("payable"));
        o.addProperty("payMethod", sa.getString("pay_method"));
        o.addProperty("memberPhone", sa.getString("member_phone"));
        o.addProperty("pointsEarned", sa.getDouble("points_earned"));
        o.addProperty("operator", sa.getString("operator"));
        o.addProperty("status", sa.getString("status"));
        o.addProperty("createTime", sa.getString("create_time"));
        applyReceiptConfig(db, o);
        JsonArray items = new JsonArray();
        for (Row it : db.query("SELECT * FROM sale_items WHERE order_no = ? ORDER BY id", orderNo)) {
            JsonObject i = new JsonObject();
            i.addProperty("barcode", it.getString("barcode"));
            i.addProperty("name", it.getString("name"));
            i.addProperty("price", it.getDouble("price"));
            i.addProperty("origPrice", it.getDouble("orig_price"));
            i.addProperty("qty", it.getDouble("qty"));
            i.addProperty("isWeight", it.getBoolean("is_weight"));
            i.addProperty("subtotal", it.getDouble("subtotal"));
            items.add(i);
        }
        o.add("items", items);
        return o;
    }

    /** 某 (订单,条码) 已退合计数量，无则 0。 */
    private static double refundedQtyOf(SqlDatabase db, String orderNo, String barcode) {
        // COALESCE makes the sum 0 when no rows match. Parsing through toString accepts both
        // integer and decimal results from the driver.
        Object v = db.scalar("SELECT COALESCE(SUM(qty), 0) FROM refund_items WHERE order_no = ? AND barcode = ?",
                orderNo, barcode);
        return v == null ? 0 : Double.parseDouble(v.toString());
    }

    /** 某订单已退合计金额，无则 0。 */
    private static double refundedAmountOf(SqlDatabase db, String orderNo) {
        Object v = db.scalar("SELECT COALESCE(SUM(amount), 0) FROM refunds WHERE order_no = ?", orderNo);
        return v == null ? 0 : Double.parseDouble(v.toString());
    }

    /** 行金额按上限 cap 等比例收敛（合计不超过 cap；cap 或合计不为正时全为 0）。 */
    private static double[] shrinkRefundLines(double[] lineAmounts, double cap) {
        double[] out = new double[lineAmounts.length];
        double sum = 0;
        for (double a : lineAmounts) sum += a;
        // Returns a fresh all-zero array, so nothing is refunded when the cap or the line total is
        // zero or negative.
        if (cap <= 0 || sum <= 0) return out;
        // When the lines already fit within the cap, the input array itself is returned rather
        // than a copy. The 1e-9 tolerance stops float noise from forcing a rescale.
        if (sum <= cap + 1e-9) return lineAmounts;
        double allocated = 0;
        for (int i = 0; i < lineAmounts.length; i++) {
            // Example: lines [1, 1, 1] with cap 2 give 0.67 and 0.67, and the last line gets 2 −
            // 1.34 = 0.66, so the total is exactly 2.00.
            if (i == lineAmounts.length - 1) {
                out[i] = round2(cap - allocated); // 末行吸收分摊误差，合计恰为上限
            } else {
                out[i] = round2(lineAmounts[i] * cap / sum);
                allocated += out[i];
            }
        }
        return out;
    }

    /** 原订单详情：销售小票 + 各明细「已退 / 可退」数量及已退金额。 */
    private static JsonObject saleDetailJson(SqlDatabase db, String orderNo) {
        JsonObject o = saleReceiptJson(db, orderNo);
        JsonArray items = o.getAsJsonArray("items");
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            // Refunds are matched by barcode alone. If a barcode appears on two lines of the
            // order, both lines show the combined refunded quantity.
            String barcode = i.get("barcode").getAsString();
            // Rounding to 4 places removes float residue from summed quantities. refundableQty is
            // clamped at 0, so an over-refunded line shows 0 rather than a negative number.
            double refunded = round4(refundedQtyOf(db, orderNo, barcode));
            double qty = i.get("qty").getAsDouble();
            i.addProperty("refundedQty", refunded);
            i.addProperty("refundableQty", Math.max(0, round4(qty - refunded)));
        }
        o.addProperty("refundedAmount", round2(refundedAmountOf(db, orderNo)));
        return o;
    }

    private static JsonObject memberJson(ApiContext ctx, Row m) {
        JsonObject o = new JsonObject();
        o.addProperty("phone", m.getString("phone"));
        o.addProperty("name", m.getString("name"));
        o.addProperty("points", m.getDouble("points"));
        o.addProperty("balance", m.getDouble("balance"));
        o.addProperty("regSource", m.getString("reg_source"));
        o.addProperty("regOperator", m.getString("reg_operator"));
        o.addProperty("createTime", m.getString("create_time"));
        // 等级：无等级或未找到时折扣为 100，不启用会员价。
        String category = m.getString("category");
        o.addProperty("category", category);
        double catDiscount = 100;
        boolean catUseMemberPrice = false;
        if (category != null && !category.trim().isEmpty()) {
            Row c = ctx.db.db().query("SELECT * FROM member_categories WHERE name = ?", category).first();
            if (c != null) {
                catDiscount = c.getDouble("discount");
                catUseMemberPrice = c.getBoolean("use_member_price");
            }
        }
        o.addProperty("categoryDiscount", catDiscount);
        o.addProperty("categoryUseMemberPrice", catUseMemberPrice);
        return o;
    }

    /**
     * Surrounding blanks are trimmed. Text that is not a number gives null instead of throwing.
     */
    private static Double parseDoubleOrNull(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** points_rate 规则赠积分：实收每满 param1 元 → param2 积分（向下取整）。 */
    private static double pointsByRule(ApiContext ctx, double payable) {
        Row r = ctx.db.db().query(
                "SELECT param1, param2 FROM rules WHERE rule_type = 'points_rate' AND enabled = 1 ORDER BY id LIMIT 1").first();
        if (r == null) return 0;
        Double x = parseDoubleOrNull(r.getString("param1"));
        Double y = parseDoubleOrNull(r.getString("param2"));
        // Example: param1 = 10 and param2 = 1 with a payable of 95 gives floor(9.5) × 1 = 9
        // points. The rule yields 0 if param1 is not positive or param2 is negative.
        if (x != null && x > 0 && y != null && y >= 0) return Math.floor(payable / x) * y;
        return 0;
    }

    /** recharge_bonus 规则：param1 充值金额精确命中 → 赠送 param2（同额多条取首条）。 */
    private static double matchRechargeBonus(ApiContext ctx, double amount) {
        for (Row r : ctx.db.db().query(
                "SELECT param1, param2 FROM rules WHERE rule_type = 'recharge_bonus' AND enabled = 1 ORDER BY id")) {
            Double x = parseDoubleOrNull(r.getString("param1"));
            Double y = parseDoubleOrNull(r.getString("param2"));
            // A match with a non-positive bonus does not end the search, so a later rule for the
            // same amount can still apply.
            if (x != null && y != null && Math.abs(x - amount) < 1e-9 && y > 0) return y;
        }
        return 0;
    }

    /** open_gift 规则：开卡赠送（param1=money 加余额 / points 加积分并记积分流水）。 */
    private static void applyOpenGift(ApiContext ctx, String phone, String operator, String now) {
        Row rule = ctx.db.db().query(
                "SELECT param1, param2 FROM rules WHERE rule_type = 'open_gift' AND enabled = 1 ORDER BY id LIMIT 1").first();
        if (rule == null) return;
        String type = rule.getString("param1");
        Double value = parseDoubleOrNull(rule.getString("param2"));
        // An unparsable or non-positive value does nothing. A param1 other than money or points
        // also does nothing.
        if (value == null || value <= 0) return;
        if ("money".equals(type)) {
            // 开卡赠送余额不记充值流水
            ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", value, phone);
        } else if ("points".equals(type)) {
            ctx.db.db().exec("UPDATE members SET points = points + ? WHERE phone = ?", value, phone);
            ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                    phone, value, "开卡赠送", null, operator, now);
        }
    }

    /** 至少勾选一个权限点，且都是合法编码。 */
    private static void validatePerms(List<String> perms) {
        if (perms == null || perms.isEmpty()) {
            throw ApiException.badRequest("至少勾选一个权限点");
        }
        for (String p : perms) {
            if (!PermissionPoints.ALL.contains(p)) {
                throw ApiException.badRequest("非法权限点: " + p);
            }
        }
    }

    private static boolean isBuiltInRole(ApiContext ctx, String name) {
        Row r = ctx.db.db().query("SELECT built_in FROM roles WHERE name = ?", name).first();
        // An unknown role name counts as not built in.
        return r != null && r.getBoolean("built_in");
    }

    private static List<String> jsonStringArray(JsonObject body, String key) {
        List<String> out = new ArrayList<>();
        if (body.has(key) && body.get(key).isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray(key)) {
                // A missing key or a non-array value yields an empty list, which validatePerms
                // rejects. Array elements that are not primitives throw from getAsString.
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /**
     * 入库（事务内）：增加库存（stock_qty 可为小数），
     * 同步更新加权平均成本 cost_price，并记录出入库流水。
     */
    private static void stockIn(ApiContext ctx, String barcode, double qty, double inPrice,
                                String bizType, String bizNo, String operator) {
        // Validation runs before the transaction opens, so a rejected quantity or price writes
        // nothing.
        if (qty <= 0) throw ApiException.badRequest("入库数量必须大于0");
        if (inPrice < 0) throw ApiException.badRequest("入库价不能为负数");
        // The goods row is read and written inside one transaction, so stock_qty and the flow's
        // balance_qty record the same figure.
        ctx.db.db().inTransaction(() -> {
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
            if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
            double stock = g.getDouble("stock_qty");
            double cost = g.getDouble("cost_price");
            double newStock = stock + qty;
            // 原库存不为正时直接取入库价；否则加权平均
            double newCost = stock <= 0 ? inPrice : round4((stock * cost + qty * inPrice) / newStock);
            ctx.db.db().exec("UPDATE goods SET stock_qty = ?, cost_price = ? WHERE barcode = ?", newStock, newCost, barcode);
            ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                    barcode, bizType, bizNo, qty, inPrice, newCost, round2(qty * inPrice), newStock, operator, Seeder.now());
        });
    }

    /**
     * 回库（不开事务，由调用方控制）：与 stockIn 同算式（加权平均成本），记出入库流水。
     */
    private static void restockNoTx(ApiContext ctx, String barcode, double qty, double inPrice,
                                    String bizType, String bizNo, String operator, String now) {
        // Unlike stockIn, qty and inPrice are not checked here. The caller supplies "now" so that
        // every flow it writes shares one timestamp.
        Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
        if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
        double stock = g.getDouble("stock_qty");
        double cost = g.getDouble("cost_price");
        double newStock = stock + qty;
        double newCost = stock <= 0 ? inPrice : round4((stock * cost + qty * inPrice) / newStock);
        ctx.db.db().exec("UPDATE goods SET stock_qty = ?, cost_price = ? WHERE barcode = ?", newStock, newCost, barcode);
        ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                barcode, bizType, bizNo, qty, inPrice, newCost, round2(qty * inPrice), newStock, operator, now);
    }

    /**
     * 解析报表日期范围。
     * {@code from/to} 为空时不限该端；
     * 非法日期抛 badRequest。返回 [start, end] ISO 时间文本。
     */
    private static String[] reportRange(ApiRequest req) {
        String from = req.queryParam("from");
        String to = req.queryParam("to");
        String f = "0000-01-01";
        if (from != null && !from.trim().isEmpty()) {
            f = DateText.normalize(from);
            if (f == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
        }
        String t = "9999-12-31";
        if (to != null && !to.trim().isEmpty()) {
            t = DateText.normalize(to);
            if (t == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
        }
        // Times are compared as ISO text, so the end bound uses nine fractional digits to include
        // every timestamp on the last day. 0000-01-01 and 9999-12-31 act as open ends.
        return new String[]{f + "T00:00:00", t + "T23:59:59.999999999"};
    }

    /** 搜索关键字 kw（去首尾空白，空则 null）。 */
    private static String kwOf(ApiRequest req) {
        String kw = req.queryParam("kw");
        // A kw made only of whitespace is treated as no keyword.
        return kw == null || kw.trim().isEmpty() ? null : kw.trim();
    }

    /** 搜索关键字 mkw（去首尾空白，空则 null）。 */
    private static String mkwOf(ApiRequest req) {
        String mkw = req.queryParam("mkw");
        return mkw == null || mkw.trim().isEmpty() ? null : mkw.trim();
    }

    /**
     * 流水分段：
     * 返回 [期初数量, 期初金额, 区间入库数量, 区间入库金额, 区间出库数量, 区间出库金额]。
     * <ul>
     *   <li>期初 = 期初建档 + 无时间或区间开始之前的流水；</li>
     *   <li>区间 = [开始, 结束] 内的流水；</li>
     *   <li>出库为负量/负金额取绝对值。</li>
     * </ul>
     */
    private static double[] partitionFlows(Iterable<Row> flows, String fromTime, String toTime) {
        double beginQty = 0, beginAmount = 0, inQty = 0, inAmount = 0, outQty = 0, outAmount = 0;
        for (Row f : flows) {
            String ct = f.getString("create_time");
            double qty = f.getDouble("qty");
            double amount = f.getDouble("amount");
            // An opening-balance entry always counts as opening stock, even when it is dated
            // inside the range. A null time also counts as opening. Flows after toTime are ignored
            // entirely.
            if ("期初建档".equals(f.getString("biz_type")) || ct == null || ct.compareTo(fromTime) < 0) {
                // 期初 = 区间开始前的全部流水（含期初建档）
                beginQty += qty;
                beginAmount += amount;
            } else if (ct.compareTo(toTime) <= 0) {
                // A zero quantity is counted as stock in.
                if (qty >= 0) {
                    inQty += qty;
                    inAmount += amount;
                } else {
                    outQty += -qty;
                    outAmount += -amount;
                }
            }
        }
        return new double[]{beginQty, beginAmount, inQty, inAmount, outQty, outAmount};
    }

    // ===================== 交班/日结报表 =====================

    /** 交班报表：指定操作员 × 指定日。 */
    private static JsonObject shiftReportJson(ApiContext ctx, String date, String op) {
        String d = DateText.normalize(date);
        if (d == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");

        // An aggregate without GROUP BY always returns one row, so first() has a row even on a day
        // with no sales.
        Row sa = ctx.db.db().query(
                "SELECT COUNT(*) c, IFNULL(SUM(total),0) t, IFNULL(SUM(payable),0) p " +
                "FROM sales WHERE operator = ? AND create_time >= ? AND create_time <= ?",
                op, d + "T00:00:00", d + "T23:59:59.999999999").first();

        // 销售支付方式聚合（有 pay_breakdown 按其拆分，否则按 pay_method）
        LinkedHashMap<String, Double> payMap = new LinkedHashMap<>();
        for (Row r : ctx.db.db().query(
                "SELECT pay_method, pay_breakdown, payable FROM sales " +
                "WHERE operator = ? AND create_time >= ? AND create_time <= ? ORDER BY create_time",
                op, d + "T00:00:00", d + "T23:59:59.999999999")) {
            addPayToMap(payMap, r.getString("pay_method"), r.getString("pay_breakdown"), r.getDouble("payable"));
        }

        // 退款汇总（总计及按支付方式分组）
        Row rf = ctx.db.db().query(
                "SELECT COUNT(*) c, IFNULL(SUM(amount),0) a FROM refunds " +
                "WHERE operator = ? AND create_time >= ? AND create_time <= ?",
                op, d + "T00:00:00", d + "T23:59:59.999999999").first();
        JsonArray refundRows = new JsonArray();
        for (Row r : ctx.db.db().query(
                "SELECT CASE WHEN pay_method IS NULL OR pay_method = '' THEN '未标记' ELSE pay_method END m, " +
                "COUNT(*) c, IFNULL(SUM(amount),0) a FROM refunds WHERE operator = ? AND create_time >= ? AND create_time <= ? " +
                "GROUP BY m ORDER BY a DESC", op, d + "T00:00:00", d + "T23:59:59.999999999")) {
            JsonObject g = new JsonObject();
            g.addProperty("method", r.getString("m"));
            g.addProperty("count", r.getLong("c"));
            g.addProperty("amount", round2(r.getDouble("a")));
            refundRows.add(g);
        }

        // 充值流水汇总（充值 / 充值退款 / 销售退款退回余额，按类型分列）
        Row rc = ctx.db.db().query(
                "SELECT IFNULL(SUM(CASE WHEN type = 'recharge' THEN amount ELSE 0 END),0) ca, " +
                "IFNULL(SUM(CASE WHEN type = 'recharge' THEN 1 ELSE 0 END),0) cc, " +
                "IFNULL(SUM(CASE WHEN type = 'refund' THEN amount ELSE 0 END),0) ra, " +
                "IFNULL(SUM(CASE WHEN type = 'refund' THEN 1 ELSE 0 END),0) rcc, " +
                "IFNULL(SUM(CASE WHEN type = 'sale_refund' THEN amount ELSE 0 END),0) sra " +
                "FROM recharges WHERE operator = ? AND create_time >= ? AND create_time <= ?",
                op, d + "T00:00:00", d + "T23:59:59.999999999").first();

        JsonObject o = new JsonObject();
        o.addProperty("operator", op);
        o.addProperty("date", d);
        o.addProperty("saleCount", sa.getLong("c"));
        o.addProperty("saleTotal", sa.getDouble("t"));
        o.addProperty("salePayable", sa.getDouble("p"));
        JsonArray payRows = new JsonArray();
        for (Map.Entry<String, Double> e : payMap.entrySet()) {
            JsonObject g = new JsonObject();
            g.addProperty("method", e.getKey());
            g.addProperty("amount", round2(e.getValue()));
            payRows.add(g);
        }
        o.add("payRows", payRows);
        o.addProperty("refundCount", rf.getLong("c"));
        o.addProperty("refundAmount", rf.getDouble("a"));
        o.add("refundRows", refundRows);
        o.addProperty("rechargeCount", rc.getLong("cc"));
        o.addProperty("rechargeAmount", rc.getDouble("ca"));
        o.addProperty("rechargeRefundCount", rc.getLong("rcc"));
        o.addProperty("rechargeRefundAmount", rc.getDouble("ra"));
        o.addProperty("saleRefundBalance", rc.getDouble("sra"));
        return o;
    }

    /** 累加一笔销售到支付方式聚合：有 pay_breakdown 按其拆分，缺失或解析失败时按 pay_method（降级）。 */
    private static void addPayToMap(LinkedHashMap<String, Double> map, String payMethod, String breakdown, double payable) {
        if (breakdown != null && !breakdown.trim().isEmpty()) {
            try {
                JsonArray ba = JsonParser.parseString(breakdown).getAsJsonArray();
                for (JsonElement e : ba) {
                    JsonObject p = e.getAsJsonObject();
                    map.merge(p.get("method").getAsString(), p.get("amount").getAsDouble(), Double::sum);
                }
                // Returning here stops the same sale from also being counted under pay_method.
                return;
            } catch (Exception ignore) { /* 解析失败时按 pay_method 处理 */ }
        }
        if (payMethod == null || payMethod.trim().isEmpty()) return;
        String pm = payMethod.trim();
        // A mixed payment is recognised only by " + " with spaces on both sides. Any other name
        // takes the whole payable amount.
        if (!pm.contains(" + ")) { // 纯方式名：整单实收归入该方式
            map.merge(pm, payable, Double::sum);
            return;
        }
        // Example: "cash 30 + card 20.5" adds 30 to cash and 20.5 to card, and payable is not
        // used. Splitting at the last space keeps method names that contain spaces. Parts with no
        // space or no parsable amount are dropped.
        for (String part : pm.split(" \\+ ")) { // 「方式 金额 + 方式 金额」格式
            int sp = part.lastIndexOf(' ');
            if (sp > 0) {
                Double a = parseDoubleOrNull(part.substring(sp + 1));
                String name = part.substring(0, sp).trim();
                if (a != null && !name.isEmpty()) map.merge(name, a, Double::sum);
            }
        }
    }

    // ===== 报表 helper（库存 / 成本明细，纯读） =====

    /** t = [期初数量, 期初金额, 入库数量, 入库金额, 出库数量, 出库金额]；数量为 0 的显示列输出 null。 */
    private static JsonObject costDetailJson(String barcode, String name, String category,
                                      double[] t) {
        double beginQty = t[0], beginAmt = t[1], inQty = t[2], inAmt = t[3], outQty = t[4], outAmt = t[5];
        // Example: begin 10 qty / 50 amount, in 5 / 30, out 3 / 18 gives end 12 qty and 62 amount.
        double endQty = beginQty + inQty - outQty;
        double endAmt = beginAmt + inAmt - outAmt;
        JsonObject o = new JsonObject();
        o.addProperty("barcode", barcode);
        o.addProperty("name", name);
        o.addProperty("category", category);
        // The display columns use null when a quantity is exactly 0, so the cell shows blank
        // instead of 0. The *2 columns always carry the number.
        o.addProperty("beginQty", beginQty == 0 ? null : round4(beginQty));
        o.addProperty("beginQty2", round4(beginQty));
        o.addProperty("beginAmount", round2(beginAmt));
        o.addProperty("inQty", inQty == 0 ? null : round4(inQty));
        o.addProperty("inQty2", round4(inQty));
        // A zero quantity gives a price of 0 instead of dividing by zero. Otherwise 30 / 0 would
        // give Infinity, or 0 / 0 would give NaN, in the JSON.
        o.addProperty("inPrice", inQty == 0 ? 0 : round4(inAmt / inQty));
        o.addProperty("inAmount", round2(inAmt));
        o.addProperty("outQty", outQty == 0 ? null : round4(outQty));
        o.addProperty("outQty2", round4(outQty));
        o.addProperty("outPrice", outQty == 0 ? 0 : round4(outAmt / outQty));
        o.addProperty("outAmount", round2(outAmt));
        o.addProperty("endQty", round4(endQty));
        // From the example above, endCost is 62 / 12 = 5.1667. It is 0 when the ending quantity is
        // 0, including when in and out cancel out.
        o.addProperty("endCost", endQty == 0 ? 0 : round4(endAmt / endQty));
        o.addProperty("endAmount", round2(endAmt));
        return o;
    }

    /** 成本明细报表：商品维度期初/入/出/期末。 */
    private static JsonArray costDetailArray(ApiContext ctx, String[] range,
                                       String category, String kw) {
        // "1=1" lets each optional filter be appended as " AND ..." without checking whether it is
        // the first one.
        StringBuilder sb = new StringBuilder("SELECT * FROM goods WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (category != null && !category.trim().isEmpty()) { sb.append(" AND category = ?"); params.add(category.trim()); }
        if (kw != null && !kw.trim().isEmpty()) {
            sb.append(" AND (barcode LIKE ? OR name LIKE ?)");
            // The keyword is added twice because the clause has two placeholders, barcode and
            // name. The params order must match the "?" order.
            params.add("%" + kw.trim() + "%"); params.add("%" + kw.trim() + "%");
        }
        sb.append(" ORDER BY barcode");
        JsonArray arr = new JsonArray();
        // This runs one stock_flow query per goods row, so the cost grows with the number of
        // goods.
        for (Row g : ctx.db.db().query(sb.toString(), params.toArray())) {
            Iterable<Row> flows = ctx.db.db().query(
                    "SELECT * FROM stock_flow WHERE barcode = ? ORDER BY id", g.getString("barcode"));
            // range[0] and range[1] are the period bounds. The t layout is the one documented on
            // costDetailJson.
            double[] t = partitionFlows(flows, range[0], range[1]);
            arr.add(costDetailJson(g.getString("barcode"), g.getString("name"),
                    g.getString("category"), t));
        }
        return arr;
    }

    /** 数量区间汇总：按商品 期初/入/出/期末，不带关键字。 */
    private static JsonArray stockDetailArray(ApiContext ctx, String[] range, String category) {
        return stockDetailArray(ctx, range, category, null);
    }

    /** 数量区间汇总：按商品 期初/入/出/期末。 */
    private static JsonArray stockDetailArray(ApiContext ctx, String[] range, String category, String kw) {
        StringBuilder sb = new StringBuilder("SELECT * FROM goods WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (category != null && !category.trim().isEmpty()) { sb.append(" AND category = ?"); params.add(category.trim()); }
        if (kw != null && !kw.trim().isEmpty()) {
            sb.append(" AND (barcode LIKE ? OR name LIKE ?)");
            params.add("%" + kw.trim() + "%"); params.add("%" + kw.trim() + "%");
        }
        sb.append(" ORDER BY barcode");
        JsonArray arr = new JsonArray();
        for (Row g : ctx.db.db().query(sb.toString(), params.toArray())) {
            Iterable<Row> flows = ctx.db.db().query(
                    "SELECT * FROM stock_flow WHERE barcode = ? ORDER BY id", g.getString("barcode"));
            double[] t = partitionFlows(flows, range[0], range[1]);
            JsonObject o = new JsonObject();
            o.addProperty("barcode", g.getString("barcode"));
            o.addProperty("name", g.getString("name"));
            o.addProperty("category", g.getString("category"));
            o.addProperty("beginQty", round4(t[0]));
            o.addProperty("inQty", round4(t[2]));
            o.addProperty("outQty", round4(t[4]));
            // The ending quantity is computed from unrounded values and rounded once. This matches
            // endQty in costDetailJson.
            o.addProperty("endQty", round4(t[0] + t[2] - t[4]));
            arr.add(o);
        }
        return arr;
    }

    /** 库存总表行：数量 / 成本 / 库存金额（库存×成本）。 */
    private static JsonArray inventoryArray(ApiContext ctx) {
        JsonArray arr = new JsonArray();
        for (Row g : ctx.db.db().query(
                "SELECT barcode, name, category, stock_qty, warn_qty, cost_price, sale_price, disabled FROM goods ORDER BY barcode")) {
            double qty = g.getDouble("stock_qty");
            double cost = g.getDouble("cost_price");
            JsonObject o = new JsonObject();
            o.addProperty("barcode", g.getString("barcode"));
            o.addProperty("name", g.getString("name"));
            o.addProperty("category", g.getString("category"));
            o.addProperty("stockQty", round4(qty));
            o.addProperty("warnQty", round4(g.getDouble("warn_qty")));
            o.addProperty("costPrice", round2(cost));
            // Stock amount is computed from the unrounded qty and cost, then rounded. For example,
            // 3 × 2.555 = 7.665 becomes 7.67 (subject to round2), not 3 × round2(2.555).
            o.addProperty("stockAmount", round2(qty * cost));
            o.addProperty("salePrice", round2(g.getDouble("sale_price")));
            o.addProperty("disabled", g.getBoolean("disabled"));
            arr.add(o);
        }
        return arr;
    }

    // ===== 配置 helper =====

    private static String configGet(ApiContext ctx, String key, String def) {
        Object v = ctx.db.db().scalar("SELECT value FROM config WHERE key = ?", key);
        return v == null ? def : String.valueOf(v);
    }

    private static int configGetInt(ApiContext ctx, String key, int def) {
        // The default is turned into a string first, so a missing key parses back to def. A blank
        // or non-numeric stored value also returns def.
        try { return Integer.parseInt(configGet(ctx, key, String.valueOf(def)).trim()); }
        catch (NumberFormatException e) { return def; }
    }

    private static void configSet(ApiContext ctx, String key, String value) {
        ctx.db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES(?, ?)", key, value);
    }

    /** 把库里的打印机 config（vid/pid/charset/print_auto）推到 DeviceStub 内存。 */
    private static void syncDeviceConfig(ApiContext ctx) {
        // Any exception here is silently dropped, and nothing is reported to the caller.
        try {
            // -1 is passed on when the printer vid or pid is unset or not a number.
            int vid = configGetInt(ctx, "printer_vid", -1);
            int pid = configGetInt(ctx, "printer_pid", -1);
            String charset = configGet(ctx, "printer_charset", "GBK").trim();
            // Any value other than "0", including an empty string, turns auto-print on.
            boolean auto = !"0".equals(configGet(ctx, "print_auto", "1").trim());
            DeviceStub.configure(vid, pid, charset, auto);
        } catch (Exception ignored) { }
    }

    // ===== 小票配置 =====

    /** 读 config 值，缺省为空串，去除首尾空白。 */
    private static String configValue(SqlDatabase db, String key) {
        Object v = db.scalar("SELECT value FROM config WHERE key = ?", key);
        return v == null ? "" : v.toString().trim();
    }

    /**
     * 读商铺信息 + 开关，回填到回执 JSON。商铺信息仅在配置非空时设。
     */
    private static void applyReceiptConfig(SqlDatabase db, JsonObject o) {
        String v;
        if (!(v = configValue(db, "shop_name")).isEmpty())     o.addProperty("shopName", v);
        if (!(v = configValue(db, "shop_address")).isEmpty())  o.addProperty("shopAddress", v);
        if (!(v = configValue(db, "shop_phone")).isEmpty())    o.addProperty("shopPhone", v);
        if (!(v = configValue(db, "footer_text")).isEmpty())   o.addProperty("footerText", v);
        // Only the exact value "80" selects 80 mm. Anything else, including a missing key, gives
        // 58.
        o.addProperty("width",       "80".equals(configValue(db, "receipt_width")) ? "80" : "58");
        // A missing or empty switch counts as on. Only "0" turns it off.
        o.addProperty("showTime",    !"0".equals(configValue(db, "receipt_show_time")));
        o.addProperty("showOperator",!"0".equals(configValue(db, "receipt_show_operator")));
        o.addProperty("showMember",  !"0".equals(configValue(db, "receipt_show_member")));
        o.addProperty("showDiscount",!"0".equals(configValue(db, "receipt_show_discount")));
        o.addProperty("showPayMethod",!"0".equals(configValue(db, "receipt_show_paymethod")));
    }

    // ===== 本机商户信息 =====

    /** 本机商户信息 → {customerId, storeName, phone}。customerId 即本机机器码；商户名称 / 手机号取自
     *  许可信息中的 license_shop_name / license_phone，缺省为空串。 */
    private static JsonObject merchantInfo(ApiContext ctx) {
        LicenseService lic = licenseOf(ctx);
        JsonObject o = new JsonObject();
        o.addProperty("customerId", lic.machineCode());
        String shop = lic.get("license_shop_name"), phone = lic.get("license_phone");
        o.addProperty("storeName", shop == null ? "" : shop);
        o.addProperty("phone", phone == null ? "" : phone);
        return o;
    }

    /** 基于本地库键值存储、以系统时间为时钟的许可服务。 */
    private static LicenseService licenseOf(ApiContext ctx) {
        // Each call builds a new LicenseService over the local database, using wall-clock time.
        LongSupplier clock = System::currentTimeMillis;
        return new LicenseService(new DbKvStore(ctx.db), clock);
    }

    /**
     * 构造易宝客户端：参数优先从本地 config 读取，缺省回落内置值。
     * 商户号未配置时抛 400（引导到 系统设置→易宝支付 填写）。
     */
    private static YeepayClient yeepayClient(ApiContext ctx) {
        String mchNo = configGet(ctx, "yb_mch_no", "");
        // Only the merchant number is required. The other Yeepay settings fall back to
        // placeholders.
        if (mchNo.isEmpty()) {
            throw com.pos.standalone.api.core.ApiException.badRequest(
                    "易宝支付未配置：请在「系统设置→易宝支付」填写商户号");
        }
        String appKey    = configGet(ctx, "yb_app_key", "");
        if (appKey.isEmpty())    appKey    = "YOUR_YEEPAY_APP_KEY";
        String privateKey = configGet(ctx, "yb_private_key", "");
        if (privateKey.isEmpty()) privateKey = "YOUR_YEEPAY_PRIVATE_KEY";
        // An empty url is passed through unchanged.
        String url        = configGet(ctx, "yb_url", "");
        return new YeepayClient(url, mchNo, appKey, privateKey, localIpv4());
    }

    /** 构造拉卡拉客户端：参数优先从本地 config 读取，缺省回落内置值；
     *  商户号或终端号未配置时抛 400（引导到 系统设置→拉卡拉支付 填写）。 */
    private static LakalaClient lakalaClient(ApiContext ctx) {
        String mchNo  = configGet(ctx, "lk_mch_no", "");
        String termNo = configGet(ctx, "lk_term_no", "");
        // Both the merchant number and the terminal number must be set before any other setting is
        // read.
        if (mchNo.isEmpty() || termNo.isEmpty()) {
            throw com.pos.standalone.api.core.ApiException.badRequest(
                    "拉卡拉支付未配置：请在「系统设置→拉卡拉支付」填写商户号与终端号");
        }
        String appId      = configGet(ctx, "lk_app_id", "");
        if (appId.isEmpty())      appId      = "YOUR_LAKALA_APP_ID";
        String serialNo   = configGet(ctx, "lk_serial_no", "");
        if (serialNo.isEmpty())   serialNo   = "YOUR_LAKALA_SERIAL_NO";
        String privateKey = configGet(ctx, "lk_private_key", "");
        if (privateKey.isEmpty()) privateKey = "YOUR_LAKALA_PRIVATE_KEY";
        String url        = configGet(ctx, "lk_url", "");
        return new LakalaClient(url, appId, serialNo, privateKey, mchNo, termNo, localIpv4());
    }

    /** 本机 IPv4：取第一个已启用、非回环网卡上的非回环 IPv4，取不到退回 "127.0.0.1"。 */
    private static String localIpv4() {
        try {
            Enumeration<NetworkInterface> nifs =
                    NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, so this is
            // checked before iterating.
            while (nifs != null && nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                // Interfaces that are down or loopback are skipped. The first match in enumeration
                // order wins, so on machines with several network cards the choice depends on that
                // order.
                if (!nif.isUp() || nif.isLoopback()) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) { }
        // This is reached when nothing matched or the lookup threw.
        return "127.0.0.1";
    }

    // ===== 路由辅助 =====

    /**
     * body 的 enabled 字段（数字 / 布尔）归一化为 1/0；
     * 缺省、null 或其他类型时返回 def。
     */
    private static int bodyEnabled(ApiRequest r, int def) {
        if (!r.body.has("enabled") || r.body.get("enabled").isJsonNull()) return def;
        JsonElement e = r.body.get("enabled");
        // Any non-zero number maps to 1. For example, 2 gives 1, and 0.5 truncates to 0 and gives
        // 0.
        if (e.getAsJsonPrimitive().isNumber()) return e.getAsInt() != 0 ? 1 : 0;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        // A string value such as "true" is not parsed, and def is returned.
        return def;
    }

    /** 支付方式行转 JSON 对象。 */
    private static JsonObject payMethodJson(Row r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.getLong("id"));
        o.addProperty("name", r.getString("name"));
        o.addProperty("sort", r.getInt("sort"));
        o.addProperty("enabled", r.getInt("enabled"));
        return o;
    }

    /**
     * body 含该字段时，把小票开关以 "1"/"0" 写入对应 config key。
     */
    private static void saveReceiptSwitch(ApiRequest req, ApiContext ctx,
                                           String bodyKey, String configKey) {
        // When the field is absent, the stored value is left unchanged instead of being reset.
        if (!req.body.has(bodyKey)) return;
        configSet(ctx, configKey, req.bodyBool(bodyKey, true) ? "1" : "0");
    }

    /** config 开关：除 "0" 外均视为开启（缺省开启）。 */
    private static boolean configGetSwitch(ApiContext ctx, String key) {
        // The value is trimmed, so " 0 " also counts as off. A missing key defaults to "1", which
        // means on.
        return !"0".equals(configGet(ctx, key, "1").trim());
    }

    /** 从注册机读取 /upgrade/<channel>/version.json，失败重试一次；结果附带 baseUrl。 */
    private static JsonObject fetchHostedUpgrade(String channel, ApiContext ctx) {
        String base = configGet(ctx, "license_server", "");
        base = base == null ? "" : base.trim();
        if (base.isEmpty()) {
            base = "http://upgrade.example";
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.isEmpty()) {
            return null;
        }
        String url = base + "/upgrade/" + channel + "/version.json";
        OkHttpClient http = new OkHttpClient.Builder().connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(8L, TimeUnit.SECONDS).build();
        for (int attempt = 1; attempt <= 2; attempt++) {
            okhttp3.Response resp = null;
            try {
                resp = http.newCall(new Request.Builder().url(url).build()).execute();
                if (!resp.isSuccessful() || resp.body() == null) {
                    upgradeLog("\u6ce8\u518c\u673a\u672a\u63d0\u4f9b\u5347\u7ea7\u4fe1\u606f " + url
                            + "\uff1aHTTP " + resp.code());
                    return null;
                }
                JsonObject m = JsonParser.parseString(resp.body().string()).getAsJsonObject();
                m.addProperty("baseUrl", base);
                upgradeLog("\u6ce8\u518c\u673a\u5347\u7ea7\u4fe1\u606f\u53d6\u81ea " + url
                        + (attempt > 1 ? "\uff08\u7b2c " + attempt + " \u6b21\u5c1d\u8bd5\uff09" : ""));
                return m;
            } catch (Exception e) {
                upgradeLog("\u53d6\u6ce8\u518c\u673a\u5347\u7ea7\u4fe1\u606f\u5931\u8d25 " + url
                        + (attempt > 1 ? "\uff08\u5df2\u91cd\u8bd5\uff09" : "\uff0c\u91cd\u8bd5\u4e00\u6b21")
                        + "\uff1a" + e);
            } finally {
                if (resp != null) {
                    resp.close();
                }
            }
        }
        return null;
    }

    private static void upgradeLog(String msg) {
        try {
            Log.i("QDUpgrade", msg);
        } catch (Throwable e) {
            // 非 Android 环境下退回标准输出
            System.out.println("[QDUpgrade] " + msg);
        }
    }

    private static int hostedInt(JsonObject hosted, String field, int fallback) {
        try {
            return hosted.has(field) ? hosted.get(field).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String hostedString(JsonObject hosted, String field, String fallback) {
        try {
            if (hosted.has(field) && !hosted.get(field).isJsonNull()) {
                String v = hosted.get(field).getAsString().trim();
                return v.isEmpty() ? fallback : v;
            }
            return fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String hostedUrl(JsonObject hosted, String channel) {
        String apk;
        if (hosted.has("apkUrl")) {
            apk = hosted.get("apkUrl").getAsString();
        } else {
            apk = "/upgrade/" + channel + "/app.apk";
        }
        return hosted.get("baseUrl").getAsString() + apk;
    }

    /** 将注册机返回的 patch / patches 复制到结果中，相对地址补全为绝对地址。 */
    private static void attachPatch(JsonObject out, JsonObject hosted) {
        if (hosted == null || !hosted.has("baseUrl")) {
            return;
        }
        if (hosted.has("patch") && hosted.get("patch").isJsonObject()) {
            out.add("patch", absolutePatchUrl(hosted.getAsJsonObject("patch"), hosted));
        }
        if (hosted.has("patches") && hosted.get("patches").isJsonArray()) {
            JsonArray arr = new JsonArray();
            for (JsonElement el : hosted.getAsJsonArray("patches")) {
                if (el.isJsonObject()) {
                    arr.add(absolutePatchUrl(el.getAsJsonObject(), hosted));
                }
            }
            if (arr.size() > 0) {
                out.add("patches", arr);
            }
        }
    }

    private static JsonObject absolutePatchUrl(JsonObject src, JsonObject hosted) {
        JsonObject p = src.deepCopy();
        if (p.has("patchUrl") && p.get("patchUrl").isJsonPrimitive()) {
            String u = p.get("patchUrl").getAsString().trim();
            if (u.startsWith("/")) {
                p.addProperty("patchUrl", hosted.get("baseUrl").getAsString() + u);
            }
        }
        return p;
    }

    // 升级检查：优先读本地 upgrade_<ch>_* 配置；未配置下载地址时改取注册机的 version.json。
    private static JsonObject buildFrontCheck(ApiContext ctx, int versionCode) {
        String channel = configGet(ctx, "upgrade_channel", "prod");
        if (!"test".equals(channel)) {
            channel = "prod";
        }
        int latest = configGetInt(ctx, "upgrade_" + channel + "_latest", 0);
        int forceLine = configGetInt(ctx, "upgrade_" + channel + "_force", 0);
        String url = configGet(ctx, "upgrade_" + channel + "_url", "");
        String latestName = configGet(ctx, "upgrade_" + channel + "_name", "");
        String changelog = configGet(ctx, "upgrade_" + channel + "_changelog", "");
        JsonObject hosted = null;
        boolean checked;
        if (!url.isEmpty()) {
            checked = true;
        } else {
            hosted = fetchHostedUpgrade(channel, ctx);
            if (hosted != null) {
                latest = hostedInt(hosted, "versionCode", latest);
                forceLine = hostedInt(hosted, "force", forceLine);
                url = hostedUrl(hosted, channel);
                latestName = hostedString(hosted, "versionName", latestName);
                changelog = hostedString(hosted, "changelog", changelog);
                checked = true;
            } else {
                checked = false;
            }
        }
        boolean needUpdate = versionCode < latest && !url.isEmpty();
        JsonObject o = new JsonObject();
        o.addProperty("channel", channel);
        o.addProperty("checked", checked);
        o.addProperty("needUpdate", needUpdate);
        o.addProperty("force", needUpdate && forceLine > 0 && versionCode <= forceLine);
        o.addProperty("latest", latest);
        o.addProperty("latestName", latestName);
        o.addProperty("changelog", changelog != null ? changelog : "");
        o.addProperty("current", versionCode);
        o.addProperty("downloadUrl", url);
        attachPatch(o, hosted);
        return o;
    }

    private static int parseVersionCode(ApiRequest req) {
        String vc = req.queryParam("versionCode");
        try {
            return Integer.parseInt(vc == null ? "" : vc.trim());
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("versionCode \u5fc5\u987b\u662f\u6574\u6570");
        }
    }

    /** 销售明细 CSV（含结转成本与合计行）；整单优惠按小计比例分摊到各行。 */
    private static String salesCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("\u65e5\u671f,\u5355\u53f7,\u6761\u7801,\u540d\u79f0,\u6570\u91cf,\u5355\u4ef7,\u91d1\u989d,\u4f18\u60e0,\u5b9e\u6536,\u7ed3\u8f6c\u6210\u672c\n");
        double totalCost = 0.0;
        double totalAmount = 0.0;
        double totalDisc = 0.0;
        double totalPaid = 0.0;
        StringBuilder sql = new StringBuilder("SELECT si.*, sa.create_time ct, sa.total sa_total, sa.discount sa_disc FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (kw != null && !kw.trim().isEmpty()) {
            sql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
            args.add("%" + kw.trim() + "%");
            args.add("%" + kw.trim() + "%");
        }
        sql.append(" ORDER BY sa.create_time, si.id");
        for (Row it : ctx.db.db().query(sql.toString(), args.toArray())) {
            double sub = it.getDouble("subtotal");
            double cost = it.getDouble("qty") * it.getDouble("cost_price");
            double saTotal = it.getDouble("sa_total");
            double share = 0.0;
            if (saTotal > 0.0) {
                share = it.getDouble("sa_disc") * sub / saTotal;
            }
            double rowDisc = it.getDouble("orig_price") * it.getDouble("qty") - sub;
            double amount = round2(it.getDouble("orig_price") * it.getDouble("qty"));
            double rowDiscount = round2(rowDisc + share);
            double paid = round2(amount - rowDiscount);
            totalCost += cost;
            totalAmount += amount;
            totalDisc += rowDiscount;
            totalPaid += paid;
            List<String> cells = new ArrayList<>();
            cells.add(it.getString("ct"));
            cells.add(it.getString("order_no"));
            cells.add(it.getString("barcode"));
            cells.add(it.getString("name"));
            cells.add(CsvUtil.fmt(it.getDouble("qty")));
            cells.add(CsvUtil.fmt(it.getDouble("orig_price")));
            cells.add(CsvUtil.fmt(amount));
            cells.add(CsvUtil.fmt(rowDiscount));
            cells.add(CsvUtil.fmt(paid));
            cells.add(CsvUtil.fmt(cost));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        List<String> sum = new ArrayList<>();
        sum.add("\u5408\u8ba1");
        for (int i = 0; i < 5; i++) {
            sum.add("");
        }
        sum.add(CsvUtil.fmt(round2(totalAmount)));
        sum.add(CsvUtil.fmt(round2(totalDisc)));
        sum.add(CsvUtil.fmt(round2(totalPaid)));
        sum.add(CsvUtil.fmt(round2(totalCost)));
        csv.append(CsvUtil.join(sum)).append('\n');
        return csv.toString();
    }

    private static String salesDetailCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("\u65f6\u95f4,\u5355\u53f7,\u6761\u7801,\u540d\u79f0,\u6570\u91cf,\u5355\u4ef7,\u91d1\u989d,\u4f18\u60e0,\u5b9e\u6536,\u64cd\u4f5c\u5458\n");
        double total = 0.0;
        double totalDisc = 0.0;
        double totalPaid = 0.0;
        StringBuilder sql = new StringBuilder("SELECT si.barcode, si.name, si.qty, si.price, si.subtotal, si.orig_price, sa.order_no, sa.create_time, sa.operator, sa.total sa_total, sa.discount sa_disc FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (kw != null && !kw.trim().isEmpty()) {
            sql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
            args.add("%" + kw.trim() + "%");
            args.add("%" + kw.trim() + "%");
        }
        sql.append(" ORDER BY sa.create_time DESC, si.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            double sub = r.getDouble("subtotal");
            double saTotal = r.getDouble("sa_total");
            double share = 0.0;
            if (saTotal > 0.0) {
                share = r.getDouble("sa_disc") * sub / saTotal;
            }
            double rowDisc = r.getDouble("orig_price") * r.getDouble("qty") - sub;
            double amount = round2(r.getDouble("orig_price") * r.getDouble("qty"));
            double rowDiscount = round2(rowDisc + share);
            double paid = round2(amount - rowDiscount);
            total += amount;
            totalDisc += rowDiscount;
            totalPaid += paid;
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("create_time"));
            cells.add(r.getString("order_no"));
            cells.add(r.getString("barcode"));
            cells.add(r.getString("name"));
            cells.add(CsvUtil.fmt(r.getDouble("qty")));
            cells.add(CsvUtil.fmt(r.getDouble("orig_price")));
            cells.add(CsvUtil.fmt(amount));
            cells.add(CsvUtil.fmt(rowDiscount));
            cells.add(CsvUtil.fmt(paid));
            String operator = r.getString("operator");
            cells.add(operator != null ? operator : "");
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        List<String> sum = new ArrayList<>();
        sum.add("\u5408\u8ba1");
        for (int i = 0; i < 5; i++) {
            sum.add("");
        }
        sum.add(CsvUtil.fmt(round2(total)));
        sum.add(CsvUtil.fmt(round2(totalDisc)));
        sum.add(CsvUtil.fmt(round2(totalPaid)));
        sum.add("");
        csv.append(CsvUtil.join(sum)).append('\n');
        return csv.toString();
    }

    private static String priceChangeCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("\u65e5\u671f,\u5355\u53f7,\u6761\u7801,\u540d\u79f0,\u539f\u4ef7,\u65b0\u4ef7,\u5dee\u4ef7,\u64cd\u4f5c\u5458\n");
        StringBuilder sql = new StringBuilder("SELECT p.*, g.name nm FROM price_change_flow p LEFT JOIN goods g ON g.barcode = p.barcode WHERE p.create_time >= ? AND p.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (kw != null && !kw.trim().isEmpty()) {
            sql.append(" AND (p.barcode LIKE ? OR IFNULL(g.name,'') LIKE ?)");
            args.add("%" + kw.trim() + "%");
            args.add("%" + kw.trim() + "%");
        }
        sql.append(" ORDER BY p.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("create_time"));
            cells.add(r.getString("order_no"));
            cells.add(r.getString("barcode"));
            cells.add(r.getString("nm"));
            cells.add(CsvUtil.fmt(r.getDouble("orig_price")));
            cells.add(CsvUtil.fmt(r.getDouble("new_price")));
            cells.add(CsvUtil.fmt(round2(r.getDouble("new_price") - r.getDouble("orig_price"))));
            cells.add(r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    private static String rechargeCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("\u65f6\u95f4,\u624b\u673a\u53f7,\u59d3\u540d,\u7c7b\u578b,\u91d1\u989d,\u8d60\u9001,\u652f\u4ed8\u65b9\u5f0f,\u64cd\u4f5c\u5458\n");
        StringBuilder sql = new StringBuilder("SELECT rc.*, m.name nm FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.create_time >= ? AND rc.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%");
            args.add("%" + mkw.trim() + "%");
        }
        sql.append(" ORDER BY rc.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            String type = r.getString("type");
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("create_time"));
            cells.add(r.getString("phone"));
            cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add("refund".equals(type) ? "\u9000\u6b3e"
                    : "sale_refund".equals(type) ? "\u9000\u8d27\u9000\u56de" : "\u5145\u503c");
            cells.add(CsvUtil.fmt(r.getDouble("amount")));
            cells.add(CsvUtil.fmt(r.getDouble("bonus")));
            cells.add(r.getString("pay_method"));
            cells.add(r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 会员消费汇总 CSV：按手机号分组，附合计行。 */
    private static String memberConsumeCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("\u624b\u673a\u53f7,\u59d3\u540d,\u6d88\u8d39\u5355\u6570,\u6d88\u8d39\u91d1\u989d,\u79ef\u5206\u62b5\u6263,\u79ef\u5206\u83b7\u5f97\n");
        long totalOrders = 0L;
        double totalAmt = 0.0;
        double totalPaid = 0.0;
        double totalEarned = 0.0;
        StringBuilder sql = new StringBuilder("SELECT s.member_phone ph, m.name nm, COUNT(*) c, IFNULL(SUM(s.payable),0) amt, IFNULL(SUM(s.points_paid),0) pp, IFNULL(SUM(s.points_earned),0) pe FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
        List<Object> args = new ArrayList<>();
        args.add(range[0]);
        args.add(range[1]);
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%");
            args.add("%" + mkw.trim() + "%");
        }
        sql.append(" GROUP BY s.member_phone ORDER BY amt DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            totalOrders += r.getLong("c");
            totalAmt += r.getDouble("amt");
            totalPaid += r.getDouble("pp");
            totalEarned += r.getDouble("pe");
            List<String> cells = new ArrayList<>();
            cells.add(r.getString("ph"));
            String name = r.getString("nm");
            cells.add(name != null ? name : "");
            cells.add(String.valueOf(r.getLong("c")));
            cells.add(CsvUtil.fmt(r.getDouble("amt")));
            cells.add(CsvUtil.fmt(r.getDouble("pp")));
            cells.add(CsvUtil.fmt(r.getDouble("pe")));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        List<String> sum = new ArrayList<>();
        sum.add("\u5408\u8ba1");
        sum.add("");
        sum.add(String.valueOf(totalOrders));
        sum.add(CsvUtil.fmt(round2(totalAmt)));
        sum.add(CsvUtil.fmt(totalPaid));
        sum.add(CsvUtil.fmt(totalEarned));
        csv.append(CsvUtil.join(sum)).append('\n');
        return csv.toString();
    }

    /**
     * 内嵌 HTTP 接口服务（NanoHTTPD）。
     */
    /**
     * 会员消费明细 CSV：按时间区间列出带会员手机号的销售单，可按手机号或姓名筛选。
     */
    private static String memberConsumeDetailCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("时间,单号,手机号,姓名,金额,支付方式,积分获得,积分抵扣,操作员\n");
        // Sales without a member phone (NULL or empty) are excluded. The LEFT JOIN keeps sales
        // whose phone has no member row, and those show an empty name.
        StringBuilder sql = new StringBuilder("SELECT s.*, m.name nm FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        // A null or blank keyword means no filter. The trimmed keyword is bound twice, once for
        // the phone and once for the member name.
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%"); args.add("%" + mkw.trim() + "%");
        }
        sql.append(" ORDER BY s.create_time DESC");
        // Rows come out newest first by create_time.
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("order_no"));
            cells.add(r.getString("member_phone")); cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add(CsvUtil.fmt(r.getDouble("payable"))); cells.add(r.getString("pay_method"));
            cells.add(CsvUtil.fmt(r.getDouble("points_earned"))); cells.add(CsvUtil.fmt(r.getDouble("points_paid")));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /**
     * 积分兑换明细 CSV：积分流水中 reason=积分兑换 的记录。
     * 每行：时间,手机号,姓名,商品条码,商品名称,消耗积分,单号,操作员。
     * 末尾附期间消耗积分合计与兑换笔数。
     */
    private static String pointsExchangeCsv(ApiContext ctx, String[] range, String mkw) {
        StringBuilder csv = new StringBuilder("时间,手机号,姓名,商品条码,商品名称,消耗积分,单号,操作员\n");
        double points = 0; long orders = 0;
        StringBuilder sql = new StringBuilder("SELECT pf.*, m.name nm, g.name gname FROM points_flow pf " +
                "LEFT JOIN members m ON m.phone = pf.phone " +
                "LEFT JOIN goods g ON g.barcode = pf.goods_barcode " +
                "WHERE pf.reason = '积分兑换' AND pf.create_time >= ? AND pf.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        if (mkw != null && !mkw.trim().isEmpty()) {
            sql.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add("%" + mkw.trim() + "%"); args.add("%" + mkw.trim() + "%");
        }
        sql.append(" ORDER BY pf.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            // Exchange flows store chg as a negative number, so negating it gives points consumed.
            // The footer totals stay 0 when no rows match.
            orders++; points += -r.getDouble("chg");
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("phone"));
            cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add(r.getString("goods_barcode") == null ? "" : r.getString("goods_barcode"));
            cells.add(r.getString("gname") == null ? "" : r.getString("gname"));
            cells.add(CsvUtil.fmt(-r.getDouble("chg"))); // 兑换流水 chg 为负，取反
            cells.add(r.getString("biz_no") == null ? "" : r.getString("biz_no"));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        // The footer lines are appended as raw text rather than through CsvUtil.join.
        csv.append("合计消耗积分,,,,,").append(CsvUtil.fmt(points)).append(",,\n");
        csv.append("兑换笔数,,,,,").append(orders).append(",,\n");
        return csv.toString();
    }

    /**
     * 积分流水 CSV：按时间倒序列出积分变动，剩余 = 会员当前积分减去其后的变动。
     * 末尾附期间收入（正向变动之和）与支出（负向变动绝对值之和）合计。
     */
    private static String pointsCsv(ApiContext ctx, String[] range, String mkw) {
        String like = (mkw == null || mkw.trim().isEmpty()) ? null : "%" + mkw.trim() + "%";
        // Totals come from a separate aggregate query with the same range and keyword filter as
        // the listing. The aggregate always returns one row, and IFNULL turns an empty range into
        // 0 for both income and expense.
        Row t = (like == null)
            ? ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN chg > 0 THEN chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN chg < 0 THEN -chg ELSE 0 END),0) exp FROM points_flow WHERE create_time >= ? AND create_time <= ?", range[0], range[1]).first()
            : ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN pf.chg > 0 THEN pf.chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN pf.chg < 0 THEN -pf.chg ELSE 0 END),0) exp FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone WHERE pf.create_time >= ? AND pf.create_time <= ? AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", range[0], range[1], like, like).first();
        StringBuilder csv = new StringBuilder("时间,手机号,姓名,变动,剩余,原因,商品,单号,操作员\n");
        // The later subquery sums every flow of the same phone with a larger id, ignoring the date
        // range. This keeps the remaining balance right even when the range cuts off newer rows.
        // It relies on id order matching the order in which changes were applied.
        StringBuilder sql = new StringBuilder("SELECT pf.*, m.name nm, m.points mp, g.name gname, " +
            "(SELECT IFNULL(SUM(p2.chg),0) FROM points_flow p2 WHERE p2.phone = pf.phone AND p2.id > pf.id) later " +
            "FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone " +
            "LEFT JOIN goods g ON g.barcode = pf.goods_barcode " +
            "WHERE pf.create_time >= ? AND pf.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        if (like != null) {
            sql.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)");
            args.add(like); args.add(like);
        }
        sql.append(" ORDER BY pf.id DESC");
        for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("phone"));
            cells.add(r.getString("nm") == null ? "" : r.getString("nm"));
            cells.add(CsvUtil.fmt(r.getDouble("chg")));
            // Remaining balance walks back from the member's current points: remaining = mp -
            // later. For example, with 120 points now and later changes of +30 and -10, later = 20
            // and this row shows 100. It shows "-" when no member row matches the phone.
            cells.add(r.isNull("mp") ? "-" : CsvUtil.fmt(round4(r.getDouble("mp") - r.getDouble("later"))));
            cells.add(r.getString("reason"));
            cells.add(r.getString("gname") == null ? "" : r.getString("gname"));
            cells.add(r.getString("biz_no") == null ? "" : r.getString("biz_no"));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        // 末行合计收入 / 支出。
        java.util.List<String> fi = new java.util.ArrayList<>();
        // Each footer row has 9 cells to match the header: the label, two blanks, the total under
        // the 变动 column, then five blanks.
        fi.add("合计收入"); fi.add(""); fi.add(""); fi.add(CsvUtil.fmt(t.getDouble("inc")));
        for (int i=0;i<5;i++) fi.add("");
        csv.append(CsvUtil.join(fi)).append('\n');
        java.util.List<String> fe = new java.util.ArrayList<>();
        fe.add("合计支出"); fe.add(""); fe.add(""); fe.add(CsvUtil.fmt(t.getDouble("exp")));
        for (int i=0;i<5;i++) fe.add("");
        csv.append(CsvUtil.join(fe)).append('\n');
        return csv.toString();
    }

    /** 成本明细 CSV：期初 / 入库 / 出库 / 期末的数量与金额，数量为 0 的区段显示 -。 */
    private static String costDetailCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("条码,名称,分类,期初数量,期初金额,入库数量,入库单价,入库金额,出库数量,出库单价,出库金额,期末数量,期末成本,期末金额\n");
        for (JsonElement e : costDetailArray(ctx, range, null, kw)) {
            JsonObject r = e.getAsJsonObject();
            // A zero quantity in the opening, inbound or outbound section prints "-" for that
            // section's quantity and price cells. The closing columns are always printed.
            double bq = r.get("beginQty2").getAsDouble(), iq = r.get("inQty2").getAsDouble(), oq = r.get("outQty2").getAsDouble();
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.get("barcode").getAsString()); cells.add(r.get("name").getAsString());
            // Category may be absent or JSON null, and both become an empty cell.
            cells.add(r.has("category") && !r.get("category").isJsonNull() ? r.get("category").getAsString() : "");
            cells.add(bq == 0 ? "-" : CsvUtil.fmt(bq)); cells.add(bq == 0 ? "-" : CsvUtil.fmt(r.get("beginAmount").getAsDouble()));
            cells.add(iq == 0 ? "-" : CsvUtil.fmt(iq)); cells.add(iq == 0 ? "-" : CsvUtil.fmt(r.get("inPrice").getAsDouble())); cells.add(iq == 0 ? "-" : CsvUtil.fmt(r.get("inAmount").getAsDouble()));
            cells.add(oq == 0 ? "-" : CsvUtil.fmt(oq)); cells.add(oq == 0 ? "-" : CsvUtil.fmt(r.get("outPrice").getAsDouble())); cells.add(oq == 0 ? "-" : CsvUtil.fmt(r.get("outAmount").getAsDouble()));
            cells.add(CsvUtil.fmt(r.get("endQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("endCost").getAsDouble())); cells.add(CsvUtil.fmt(r.get("endAmount").getAsDouble()));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 不含价格的明细 CSV：仅 条码,名称,分类,期初数量,入库数量,出库数量,期末数量。 */
    private static String stockDetailCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("条码,名称,分类,期初数量,入库数量,出库数量,期末数量\n");
        for (JsonElement e : stockDetailArray(ctx, range, null, kw)) {
            JsonObject r = e.getAsJsonObject();
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.get("barcode").getAsString()); cells.add(r.get("name").getAsString());
            cells.add(r.has("category") && !r.get("category").isJsonNull() ? r.get("category").getAsString() : "");
            // Quantities are printed even when zero, unlike in costDetailCsv.
            cells.add(CsvUtil.fmt(r.get("beginQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("inQty").getAsDouble()));
            cells.add(CsvUtil.fmt(r.get("outQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("endQty").getAsDouble()));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 库存 CSV（按当前库存快照）。 */
    private static String inventoryCsv(ApiContext ctx) {
        StringBuilder csv = new StringBuilder("条码,名称,分类,库存,预警值,进价,库存金额,售价,状态\n");
        for (JsonElement e : inventoryArray(ctx)) {
            JsonObject r = e.getAsJsonObject();
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.get("barcode").getAsString()); cells.add(r.get("name").getAsString());
            cells.add(r.has("category") && !r.get("category").isJsonNull() ? r.get("category").getAsString() : "");
            cells.add(CsvUtil.fmt(r.get("stockQty").getAsDouble())); cells.add(CsvUtil.fmt(r.get("warnQty").getAsDouble()));
            cells.add(CsvUtil.fmt(r.get("costPrice").getAsDouble())); cells.add(CsvUtil.fmt(r.get("stockAmount").getAsDouble()));
            // The disabled flag maps to 停用, otherwise 正常.
            cells.add(CsvUtil.fmt(r.get("salePrice").getAsDouble())); cells.add(r.get("disabled").getAsBoolean() ? "停用" : "正常");
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 出入库明细 CSV（按时间区间导出 stock_flow 流水；单价优先取入库价，否则取成本价）。 */
    private static String stockFlowCsv(ApiContext ctx, String[] range, String kw) {
        StringBuilder csv = new StringBuilder("时间,条码,名称,类型,数量,单价,金额,结存数量,单号,操作员\n");
        StringBuilder where = new StringBuilder(" FROM stock_flow f LEFT JOIN goods g ON g.barcode = f.barcode WHERE f.create_time >= ? AND f.create_time <= ?");
        java.util.List<Object> args = new java.util.ArrayList<>(); args.add(range[0]); args.add(range[1]);
        // Flows whose goods row is missing can only match the keyword on barcode, because g.name
        // is NULL for them.
        if (kw != null && !kw.trim().isEmpty()) {
            where.append(" AND (f.barcode LIKE ? OR g.name LIKE ?)");
            args.add("%" + kw.trim() + "%"); args.add("%" + kw.trim() + "%");
        }
        for (Row r : ctx.db.db().query("SELECT f.*, g.name gname" + where + " ORDER BY f.id DESC", args.toArray())) {
            double ip = r.getDouble("in_price");
            java.util.List<String> cells = new java.util.ArrayList<>();
            cells.add(r.getString("create_time")); cells.add(r.getString("barcode"));
            cells.add(r.getString("gname") == null ? "" : r.getString("gname"));
            cells.add(r.getString("biz_type"));
            // The unit price falls back to cost_price when in_price is 0 or negative.
            cells.add(CsvUtil.fmt(r.getDouble("qty"))); cells.add(CsvUtil.fmt(ip > 0 ? ip : r.getDouble("cost_price")));
            cells.add(CsvUtil.fmt(r.getDouble("amount"))); cells.add(CsvUtil.fmt(r.getDouble("balance_qty")));
            cells.add(r.getString("biz_no") == null ? "" : r.getString("biz_no"));
            cells.add(r.getString("operator") == null ? "" : r.getString("operator"));
            csv.append(CsvUtil.join(cells)).append('\n');
        }
        return csv.toString();
    }

    /** 4 位小数舍入 */
    private static double round4(double v) { return Math.round(v * 10000.0) / 10000.0; }

    /** 2 位小数舍入 */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** 商品行按前端命名映射（含 shortName、createSource/createOperator/createTime 等）。 */
    private static JsonObject goodsJson(Row g) {
        JsonObject o = new JsonObject();
        o.addProperty("barcode", g.getString("barcode"));
        o.addProperty("name", g.getString("name"));
        o.addProperty("category", g.getString("category"));
        o.addProperty("unit", g.getString("unit"));
        o.addProperty("shortName", g.getString("short_name"));
        o.addProperty("costPrice", g.getDouble("cost_price"));
        o.addProperty("salePrice", g.getDouble("sale_price"));
        o.addProperty("memberPrice", g.getDouble("member_price"));
        o.addProperty("stockQty", g.getDouble("stock_qty"));
        o.addProperty("warnQty", g.getDouble("warn_qty"));
        o.addProperty("isWeightGoods", g.getBoolean("is_weight_goods"));
        o.addProperty("scalePlu", g.getString("scale_plu"));
        o.addProperty("manageStock", g.getBoolean("manage_stock"));
        o.addProperty("disabled", g.getBoolean("disabled"));
        o.addProperty("createSource", g.getString("create_source"));
        o.addProperty("createOperator", g.getString("create_operator"));
        o.addProperty("createTime", g.getString("create_time"));
        return o;
    }

    /** 商品行按前端命名映射，并附上最近一次大于 0 的入库价 {@code lastInPrice}。 */
    private static JsonObject goodsJsonWithLast(ApiContext ctx, Row g) {
        JsonObject o = goodsJson(g);
        // The latest positive inbound price is taken by highest purchase_items id. When there is
        // none, lastInPrice is left out of the object rather than set to 0.
        Row last = ctx.db.db().query("SELECT in_price FROM purchase_items WHERE barcode = ? AND in_price > 0 ORDER BY id DESC LIMIT 1", g.getString("barcode")).first();
        if (last != null) o.addProperty("lastInPrice", last.getDouble("in_price"));
        return o;
    }

    private LicenseService licenseService(ApiContext ctx) {
        // A new LicenseService is built on every call, reading the database-backed store with the
        // system clock as its time source.
        return new LicenseService(new DbKvStore(ctx.db), () -> System.currentTimeMillis(), licensePublicKeyB64);
    }

    private static JsonObject licenseJson(ApiContext ctx, LicenseSnapshot s) {
        JsonObject o = new JsonObject();
        o.addProperty("status", s.status.name()); o.addProperty("usable", s.usable());
        o.addProperty("machineCode", s.machineCode); o.addProperty("shopName", s.shopName);
        o.addProperty("phone", s.phone); o.addProperty("appliedAt", s.appliedAt);
        o.addProperty("trialDaysLeft", s.trialDaysLeft); o.addProperty("usedDays", s.usedDays);
        o.addProperty("perpetual", s.perpetual); o.addProperty("expireAt", s.expireAt); o.addProperty("maxDevices", s.maxDevices);
        o.addProperty("siteDevices", s.siteDevices);
        o.addProperty("message", s.message);
        // serverUrl comes from the license_server config entry, with a fixed default when it is
        // unset.
        o.addProperty("serverUrl", configGet(ctx, "license_server", "http://license.example"));
        return o;
    }

    // -------- 易宝支付 --------

    /** 创建易宝预支付订单。
     *  body: { amount(元,>=0.01), channel("WECHAT"|"ALIPAY"), goodsName?(商品描述) }。
     *  结果写在 data：ok/orderId/uniqueOrderNo/prePayTn/channel。 */
    private static class YeepayPrepayHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest r, ApiContext ctx) {
            // Login is checked before any validation or external call.
            requireLogin(r, ctx);
            double amount = r.bodyDouble("amount", 0);
            // The threshold sits just below 0.01 so that 0.01 still passes after floating-point
            // parsing. A missing amount defaults to 0 and is rejected.
            if (amount < 0.009999999) throw ApiException.badRequest("易宝支付金额必须大于等于 0.01 元");
            String channel = r.bodyString("channel", "WECHAT");
            if (!"WECHAT".equals(channel) && !"ALIPAY".equals(channel)) throw ApiException.badRequest("易宝支付渠道仅支持 WECHAT/ALIPAY");
            YeepayClient client = yeepayClient(ctx);
            // The local order id is "YB", then the current epoch milliseconds, then a zero-padded
            // random number from 000 to 999.
            String orderId = "YB" + System.currentTimeMillis() + String.format(java.util.Locale.US, "%03d", (int) (Math.random() * 1000));
            // Locale.US keeps a '.' decimal separator in the amount sent upstream, for example
            // 12.5 becomes "12.50".
            YeepayClient.PrepayResult pr = client.prepay(orderId, String.format(java.util.Locale.US, "%.2f", amount), channel, r.bodyString("goodsName", "POS收银"));
            if (!pr.success) {
                // The upstream error code is appended in full-width brackets only when it is
                // present and non-empty.
                throw ApiException.badRequest("易宝下单失败: " + pr.message + (pr.code != null && !pr.code.isEmpty() ? "（" + pr.code + "）" : ""));
            }
            JsonObject d = new JsonObject();
            d.addProperty("ok", true);
            // When the prepay response carries no orderId, the locally generated one is returned
            // instead.
            d.addProperty("orderId", pr.orderId != null ? pr.orderId : orderId);
            d.addProperty("uniqueOrderNo", pr.uniqueOrderNo != null ? pr.uniqueOrderNo : "");
            d.addProperty("prePayTn", pr.prePayTn);
            d.addProperty("channel", channel);
            return ApiResponse.ok(d);
        }
    }

    /** 根据易宝 orderId 查询订单。
     *  body: { orderId }。data：ok/code/message/status/payAmount。 */
    private static class YeepayQueryHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest r, ApiContext ctx) {
            requireLogin(r, ctx);
            String orderId = r.bodyString("orderId", "");
            // A blank orderId is rejected before any upstream call, and surrounding spaces are
            // trimmed before querying.
            if (orderId.trim().isEmpty()) throw ApiException.badRequest("orderId 不能为空");
            YeepayClient client = yeepayClient(ctx);
            YeepayClient.QueryResult qr = client.query(orderId.trim());
            JsonObject d = new JsonObject();
            // A failed query is still returned as a normal response, and the caller reads data.ok.
            // Null fields are sent as empty strings.
            d.addProperty("ok", qr.success);
            d.addProperty("code", qr.code == null ? "" : qr.code);
            d.addProperty("message", qr.message == null ? "" : qr.message);
            d.addProperty("status", qr.status == null ? "" : qr.status);
            d.addProperty("payAmount", qr.payAmount != null ? qr.payAmount : "");
            return ApiResponse.ok(d);
        }
    }

    private static class YeepayAuthCodePayHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requireLogin(req, ctx);
            double amount = req.bodyDouble("amount", 0);
            if (amount < 0.01 - 1e-9) throw ApiException.badRequest("易宝支付金额必须大于等于 0.01 元");
            String authCode = req.bodyString("authCode", "");
            authCode = authCode == null ? "" : authCode.trim();
            if (authCode.isEmpty()) throw ApiException.badRequest("authCode（顾客付款码）不能为空");
            // 按付款码识别微信/支付宝渠道
            String channel = YeepayClient.detectPayCodeChannel(authCode);
            if (channel == null) throw ApiException.badRequest("无法识别的付款码（仅支持微信/支付宝付款码）");

            YeepayClient yb = yeepayClient(ctx);
            String orderId = "YB" + System.currentTimeMillis() + String.format(java.util.Locale.US, "%03d", (int) (Math.random() * 1000));
            YeepayClient.PrepayResult r = yb.payByAuthCode(orderId,
                    String.format(java.util.Locale.US, "%.2f", amount), authCode,
                    req.bodyString("goodsName", "POS收银"));
            if (!r.success) {
                throw ApiException.badRequest("易宝收款失败: " + r.message + (r.code == null || r.code.isEmpty() ? "" : "（" + r.code + "）"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.addProperty("orderId", r.orderId != null ? r.orderId : orderId);
            o.addProperty("uniqueOrderNo", r.uniqueOrderNo != null ? r.uniqueOrderNo : "");
            o.addProperty("status", r.status != null ? r.status : "");
            o.addProperty("channel", channel);
            return ApiResponse.ok(o);
        }
    }

    private static class UserStatusHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session sess = ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            String username = req.bodyString("username");
            int status = (int) req.bodyDouble("status", -1);
            if (status != 0 && status != 1) throw ApiException.badRequest("status 只能为 0/1");
            if (ctx.db.db().query("SELECT username FROM users WHERE username = ?", username).isEmpty())
                throw ApiException.notFound("用户不存在");
            if (status == 0 && sess.username.equals(username))
                throw ApiException.badRequest("不能停用自己的账号");
            ctx.db.db().exec("UPDATE users SET status = ? WHERE username = ?", status, username);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "user.status", username, status == 1 ? "启用" : "停用");
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class UserSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            String username = req.bodyString("username") == null ? "" : req.bodyString("username").trim();
            String password = req.bodyString("password") == null ? "" : req.bodyString("password");
            String role = req.bodyString("role");
            if (username.isEmpty()) throw ApiException.badRequest("用户名不能为空");
            if (password.length() < 6) throw ApiException.badRequest("密码至少 6 位");
            if (role == null || ctx.db.db().query("SELECT name FROM roles WHERE name = ?", role).isEmpty())
                throw ApiException.badRequest("角色不存在");
            if (!ctx.db.db().query("SELECT username FROM users WHERE username = ?", username).isEmpty())
                throw ApiException.conflict("用户名已存在");
            ctx.db.db().exec("INSERT INTO users(username, password, role, status, create_time) VALUES(?,?,?,1,?)",
                    username, Seeder.sha256(password), role, Seeder.now());
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "user.save", username, "角色 " + role);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class UserResetPasswordHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            String username = req.bodyString("username");
            String newPw = req.bodyString("newPassword") == null ? "" : req.bodyString("newPassword");
            if (newPw.length() < 6) throw ApiException.badRequest("密码至少 6 位");
            if (ctx.db.db().query("SELECT username FROM users WHERE username = ?",
                    username).isEmpty())
                throw ApiException.notFound("用户不存在");
            ctx.db.db().exec("UPDATE users SET password = ?, fail_count = 0, lock_until = NULL WHERE username = ?",
                    Seeder.sha256(newPw), username);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "user.resetPassword", username, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class UserListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_ROLE");
            JsonArray arr = new JsonArray();
            for (Row u : ctx.db.db().query("SELECT username, role, status, create_time FROM users ORDER BY create_time")) {
                JsonObject o = new JsonObject();
                o.addProperty("username", u.getString("username"));
                o.addProperty("role", u.getString("role"));
                o.addProperty("status", u.getInt("status"));
                o.addProperty("createTime", u.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class UpgradeCheckHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requireLogin(req, ctx);
            String channel = req.queryParam("channel");
            if (!"test".equals(channel) && !"prod".equals(channel))
                throw ApiException.badRequest("非法通道: " + channel);
            if ("test".equals(channel)) {
                String pwd = req.queryParam("password");
                String required = ApiServer.configGet(ctx, "upgrade_test_password", "");
                if (pwd == null || required.isEmpty() || !required.equals(pwd)) throw ApiException.noPermission();
            }
            String vcParam = req.queryParam("versionCode");
            int versionCode;
            try { versionCode = Integer.parseInt(vcParam == null ? "" : vcParam.trim()); }
            catch (NumberFormatException e) { throw ApiException.badRequest("versionCode 必须是整数"); }

            // 按通道读 upgrade_<channel>_*
            int latest = ApiServer.configGetInt(ctx, "upgrade_" + channel + "_latest", 0);
            int force = ApiServer.configGetInt(ctx, "upgrade_" + channel + "_force", 0);
            String url = ApiServer.configGet(ctx, "upgrade_" + channel + "_url", "");
            String name = ApiServer.configGet(ctx, "upgrade_" + channel + "_name", "");
            String log = ApiServer.configGet(ctx, "upgrade_" + channel + "_changelog", "");

            // 未配置下载链接 → 远程托管的升级信息兜底
            boolean serverChecked = !url.isEmpty();
            JsonObject hosted = null;
            if (url.isEmpty()) {
                hosted = ApiServer.fetchHostedUpgrade(channel, ctx);
                if (hosted != null) {
                    latest = ApiServer.hostedInt(hosted, "versionCode", latest);
                    force = ApiServer.hostedInt(hosted, "force", force);
                    url = ApiServer.hostedUrl(hosted, channel);
                    name = ApiServer.hostedString(hosted, "versionName", name);
                    log = ApiServer.hostedString(hosted, "changelog", log);
                    serverChecked = true;
                }
            }

            boolean needUpdate = versionCode < latest;
            boolean forceUpdate = needUpdate && force > 0 && versionCode <= force;
            JsonObject o = new JsonObject();
            o.addProperty("needUpdate", needUpdate);
            o.addProperty("checked", serverChecked);
            o.addProperty("force", forceUpdate);
            o.addProperty("latest", latest);
            o.addProperty("latestName", name);
            o.addProperty("changelog", log == null ? "" : log);
            o.addProperty("downloadUrl", url);
            ApiServer.attachPatch(o, hosted);
            return ApiResponse.ok(o);
        }
    }

    private static class UpgradeChannelHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_SETTING_CHANNEL");
            String channel = req.bodyString("channel");
            if (!"test".equals(channel) && !"prod".equals(channel))
                throw ApiException.badRequest("非法通道: " + channel);
            ApiServer.configSet(ctx, "upgrade_channel", channel);
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "settings.upgradeChannel", channel, null);
            return ApiResponse.ok(ok);
        }
    }

    /** 新增/更新供货商（按 name 查重；id>0 走更新，id=0 走新增） */
    private static class SupplierSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            String name = ApiServer.trimOrNull(req.bodyString("name"));
            if (name == null) throw ApiException.badRequest("供货商名称不能为空");
            String contact = ApiServer.trimOrNull(req.bodyString("contact"));
            String phone = ApiServer.trimOrNull(req.bodyString("phone"));
            String remark = ApiServer.trimOrNull(req.bodyString("remark"));
            long id = req.body.has("id") && !req.body.get("id").isJsonNull() ? req.body.get("id").getAsLong() : 0;

            // 查重（仅排除自身）
            Row exist = ctx.db.db().query("SELECT * FROM suppliers WHERE name = ? AND id != ?", name, id).first();
            if (exist != null) throw ApiException.badRequest("供货商名称已存在: " + name);

            long savedId;
            if (id > 0) {
                Row cur = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
                if (cur == null) throw ApiException.notFound("未找到供货商: " + id);
                ctx.db.db().exec("UPDATE suppliers SET name = ?, contact = ?, phone = ?, remark = ? WHERE id = ?",
                        name, contact, phone, remark, id);
                savedId = id;
            } else {
                ctx.db.db().exec("INSERT INTO suppliers(name, contact, phone, remark, create_time) VALUES(?,?,?,?,?)",
                        name, contact, phone, remark, Seeder.now());
                Row row = ctx.db.db().query("SELECT * FROM suppliers WHERE name = ?", name).first();
                savedId = row == null ? 0 : row.getLong("id");
            }
            ApiServer.audit(ctx, s.username, "supplier.save", name, id > 0 ? "更新供货商档案" : "新增供货商档案");
            Row saved = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", savedId).first();
            return ApiResponse.ok(ApiServer.supplierJson(ctx, saved));
        }
    }

    /** 供货商付款 */
    private static class SupplierPayHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            long id = req.body.has("supplierId") && !req.body.get("supplierId").isJsonNull() ? req.body.get("supplierId").getAsLong() : 0;
            Row sup = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
            if (sup == null) throw ApiException.notFound("未找到供货商: " + id);
            double amount = req.body.has("amount") && !req.body.get("amount").isJsonNull() ? req.body.get("amount").getAsDouble() : 0;
            if (amount <= 0) throw ApiException.badRequest("付款金额必须大于 0");
            String remark = ApiServer.trimOrNull(req.bodyString("remark"));
            ctx.db.db().exec("INSERT INTO supplier_payments(supplier_id, supplier_name, amount, remark, operator, create_time) VALUES(?,?,?,?,?,?)",
                    id, sup.getString("name"), ApiServer.round2(amount), remark, s.username, Seeder.now());
            ApiServer.audit(ctx, s.username, "supplier.pay", sup.getString("name"), "付款 ¥" + String.format(java.util.Locale.CHINA, "%.2f", amount));
            JsonObject o = new JsonObject();
            o.addProperty("paid", true);
            o.add("supplier", ApiServer.supplierJson(ctx, sup));
            return ApiResponse.ok(o);
        }
    }

    /** 供货商列表（可按名称/联系人/电话模糊搜索） */
    private static class SupplierListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            String keyword = ApiServer.trimOrNull(req.queryParam("keyword"));
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM suppliers");
            if (keyword != null) {
                sql.append(" WHERE name LIKE ? OR contact LIKE ? OR phone LIKE ?");
                String like = "%" + keyword + "%";
                args.add(like);
                args.add(like);
                args.add(like);
            }
            sql.append(" ORDER BY id DESC");
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
                arr.add(ApiServer.supplierJson(ctx, r));
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 供货商详情：档案 + 最近 30 条采购单 + 最近 30 条付款记录 */
    private static class SupplierDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            long id = ApiServer.longQuery(req, "id");
            Row s = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
            if (s == null) throw ApiException.notFound("未找到供货商: " + id);
            String name = s.getString("name");
            JsonObject o = ApiServer.supplierJson(ctx, s);
            // 采购单按 supplier_id 关联，旧单无 supplier_id 时按名称匹配
            JsonArray orders = new JsonArray();
            for (Row r : ctx.db.db().query(
                    "SELECT * FROM purchase_orders WHERE supplier_id = ? OR (supplier_id IS NULL AND supplier = ?) ORDER BY order_no DESC LIMIT 30",
                    id, name)) {
                orders.add(ApiServer.purchaseOrderJson(r));
            }
            o.add("orders", orders);
            JsonArray pays = new JsonArray();
            for (Row r : ctx.db.db().query(
                    "SELECT * FROM supplier_payments WHERE supplier_id = ? ORDER BY id DESC LIMIT 30", id)) {
                pays.add(ApiServer.supplierPaymentJson(r));
            }
            o.add("payments", pays);
            return ApiResponse.ok(o);
        }
    }

    /** 删除供货商（尚有应付未结清时拒绝） */
    private static class SupplierDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN");
            long id;
            try { id = Long.parseLong(req.pathParam("id")); }
            catch (NumberFormatException e) { throw ApiException.badRequest("供货商id无效"); }
            Row row = ctx.db.db().query("SELECT * FROM suppliers WHERE id = ?", id).first();
            if (row == null) throw ApiException.notFound("未找到供货商: " + id);
            double payable = ApiServer.supplierJson(ctx, row).get("payable").getAsDouble();
            if (payable > 0.005) {
                throw ApiException.badRequest("该供货商尚有应付未结清（¥"
                        + String.format(java.util.Locale.CHINA, "%.2f", payable)
                        + "），请先结清后再删除");
            }
            ctx.db.db().exec("DELETE FROM suppliers WHERE id = ?", id);
            ApiServer.audit(ctx, s.username, "supplier.delete", row.getString("name"), "删除供货商档案");
            JsonObject o = new JsonObject();
            o.addProperty("deleted", true);
            return ApiResponse.ok(o);
        }
    }

    private static class StoreProfileHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 店铺名称与手机号至少填一项；为空的一项按空串保存
            String storeName = req.bodyString("storeName");
            String phone = req.bodyString("phone");
            boolean nameEmpty = storeName == null || storeName.trim().isEmpty();
            boolean phoneEmpty = phone == null || phone.trim().isEmpty();
            if (nameEmpty && phoneEmpty) {
                throw ApiException.badRequest("请填写店铺名称或手机号");
            }
            if (!phoneEmpty && !PhoneUtil.isMobile(phone)) {
                throw ApiException.badRequest("手机号格式不正确");
            }
            LicenseService lic = ApiServer.licenseOf(ctx);
            lic.saveShopInfo(
                    nameEmpty ? "" : storeName.trim(),
                    phoneEmpty ? "" : PhoneUtil.normalize(phone));
            return ApiResponse.ok(ApiServer.merchantInfo(ctx));
        }
    }

    private static class StockWarningHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 库存不高于预警数量的商品
            ApiServer.requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            JsonArray arr = new JsonArray();
            for (Row g : ctx.db.db().query(
                    "SELECT * FROM goods WHERE warn_qty > 0 AND stock_qty <= warn_qty ORDER BY barcode")) {
                arr.add(ApiServer.goodsJson(g));
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 单条采购入库 */
    private static class StockInHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_IN");
            String barcode = req.bodyString("barcode");
            // A missing qty or price defaults to 0. Only the barcode is checked here.
            double qty = req.bodyDouble("qty", 0.0);
            double price = req.bodyDouble("price", 0.0);
            if (barcode == null || barcode.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
            stockIn(ctx, barcode.trim(), qty, price, "采购入库", null, s.username);
            // The goods row is re-read after stockIn to return the updated values. If it is
            // missing, the audit text drops the name.
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode.trim()).first();
            audit(ctx, operatorOf(req, ctx), "stock.in", barcode.trim(),
                    (g == null ? "" : g.getString("name") + "，") + "采购入库 " + CsvUtil.fmt(qty));
            return ApiResponse.ok(goodsJson(g));
        }
    }

    /**
     * 批量采购入库：先校验全部明细（条码非空且不重复、数量大于 0、进价不为负），
     * 再在一个事务内生成采购单、逐项入库并写 purchase_items / purchase_orders。
     */
    private static class StockInBatchHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_IN");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray()
                    || req.body.getAsJsonArray("items").size() == 0)
                throw ApiException.badRequest("入库明细不能为空");
            final String supplier = trimOrNull(req.bodyString("supplier"));
            if (supplier == null) throw ApiException.badRequest("供应商不能为空（必填）");
            // A missing or JSON-null supplierId is stored as 0.
            final long supplierId = req.body.has("supplierId") && !req.body.get("supplierId").isJsonNull()
                    ? req.body.get("supplierId").getAsLong() : 0L;
            String sourceRaw = trimOrNull(req.bodyString("source"));
            // When no source is given, the order is recorded as a manual entry.
            final String source = sourceRaw == null ? "手工补录" : sourceRaw;
            final String remark = trimOrNull(req.bodyString("remark"));
            JsonArray items = req.body.getAsJsonArray("items");
            final List<String> barcodes = new ArrayList<String>();
            final List<Double> qtys = new ArrayList<Double>();
            final List<Double> prices = new ArrayList<Double>();
            Set<String> seen = new HashSet<String>();
            // Every line is validated before the transaction opens, so a bad request never starts
            // a purchase order.
            for (JsonElement e : items) {
                if (!e.isJsonObject()) throw ApiException.badRequest("入库明细格式错误");
                JsonObject item = e.getAsJsonObject();
                String barcode = item.has("barcode") && !item.get("barcode").isJsonNull()
                        ? item.get("barcode").getAsString().trim() : "";
                if (barcode.isEmpty()) throw ApiException.badRequest("入库明细条码不能为空");
                // The duplicate check runs on trimmed barcodes, so "A" and " A" count as the same
                // item.
                if (!seen.add(barcode)) throw ApiException.badRequest("同一入库单存在重复条码: " + barcode);
                double qty = item.has("qty") && !item.get("qty").isJsonNull()
                        ? item.get("qty").getAsDouble() : 0.0;
                if (qty <= 0) throw ApiException.badRequest("入库数量必须大于 0: " + barcode);
                double price = item.has("inPrice") && !item.get("inPrice").isJsonNull()
                        ? item.get("inPrice").getAsDouble() : 0.0;
                if (price < 0) throw ApiException.badRequest("入库进价不能为负: " + barcode);
                barcodes.add(barcode);
                qtys.add(qty);
                prices.add(price);
            }
            final String operator = s.username;
            final String now = Seeder.now();
            final List<JsonObject> lines = new ArrayList<JsonObject>();
            // totals[0] = 合计数量, totals[1] = 合计金额
            final double[] totals = new double[2];
            // This is filled inside the transaction and read afterwards for the response and the
            // audit.
            final String[] orderNoHolder = new String[1];
            ctx.db.db().inTransaction(() -> {
                String orderNo = nextPurchaseOrderNo(ctx);
                orderNoHolder[0] = orderNo;
                for (int i = 0; i < barcodes.size(); i++) {
                    String barcode = barcodes.get(i);
                    double qty = qtys.get(i);
                    double price = prices.get(i);
                    // An unknown barcode throws inside the transaction and rolls back the whole
                    // order. The name is read here, before the restock.
                    Row before = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                    if (before == null) throw ApiException.notFound("未找到商品: " + barcode);
                    String name = before.getString("name");
                    restockNoTx(ctx, barcode, qty, price, "采购入库", orderNo, operator, now);
                    // The line amount is rounded to two places, e.g. qty 3 at 1.333 gives 3.999,
                    // stored as 4.00. Totals sum these rounded amounts.
                    double amount = round2(qty * price);
                    ctx.db.db().exec("INSERT INTO purchase_items(order_no, barcode, name, qty, in_price, amount) VALUES(?,?,?,?,?,?)",
                            orderNo, barcode, name, qty, price, amount);
                    // The goods row is read again so the response shows stock and cost price after
                    // this restock.
                    Row after = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                    JsonObject line = new JsonObject();
                    line.addProperty("barcode", barcode);
                    line.addProperty("name", name);
                    line.addProperty("qty", qty);
                    line.addProperty("inPrice", price);
                    line.addProperty("amount", amount);
                    line.addProperty("stockQty", after.getDouble("stock_qty"));
                    line.addProperty("costPrice", after.getDouble("cost_price"));
                    lines.add(line);
                    totals[0] += qty;
                    totals[1] += amount;
                }
                // The header is written last because its totals are only known after every line is
                // in.
                ctx.db.db().exec("INSERT INTO purchase_orders(order_no, supplier, supplier_id, source, item_count, total_qty, total_amount, operator, remark, create_time) "
                                + "VALUES(?,?,?,?,?,?,?,?,?,?)",
                        orderNo, supplier, supplierId, source, barcodes.size(), round4(totals[0]), round2(totals[1]),
                        operator, remark, now);
            });
            JsonObject o = new JsonObject();
            o.addProperty("orderNo", orderNoHolder[0]);
            o.addProperty("itemCount", barcodes.size());
            o.addProperty("totalQty", round4(totals[0]));
            o.addProperty("totalAmount", round2(totals[1]));
            JsonArray arr = new JsonArray();
            for (JsonObject line : lines) arr.add(line);
            o.add("items", arr);
            // The audit runs after the transaction, so only committed orders are logged.
            audit(ctx, operator, "stock.in.batch", orderNoHolder[0],
                    "批量入库 " + barcodes.size() + " 项，合计数量 " + CsvUtil.fmt(round4(totals[0])));
            return ApiResponse.ok(o);
        }
    }

    /** 库存流水（按条码/日期查，倒序最新在前，limit 默认 100 上限 1000） */
    private static class StockFlowHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            String barcode = req.queryParam("barcode");
            String from = req.queryParam("from");
            String to = req.queryParam("to");
            java.time.LocalDate dFrom = null, dTo = null;
            if (from != null && !from.trim().isEmpty()) { dFrom = DateText.parse(from); if (dFrom == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (to != null && !to.trim().isEmpty()) { dTo = DateText.parse(to); if (dTo == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (dFrom != null && dTo != null && dFrom.isAfter(dTo)) throw ApiException.badRequest("起始日期不能晚于终止日期");
            int limit = 100;
            try { if (req.queryParams.get("limit") != null) limit = Integer.parseInt(req.queryParams.get("limit")); } catch (NumberFormatException ignored) { }
            // A non-numeric limit keeps 100, and 0 or a negative value becomes 1. It is a clamped
            // int, so appending it to the SQL is fine.
            limit = Math.min(Math.max(limit, 1), 1000);
            java.util.List<Object> args = new java.util.ArrayList<Object>();
            StringBuilder sql = new StringBuilder(
                    "SELECT f.*, g.name AS goods_name FROM stock_flow f " +
                    "LEFT JOIN goods g ON g.barcode = f.barcode WHERE 1=1");
            // The barcode filter is a substring match, not an exact one.
            if (barcode != null && !barcode.trim().isEmpty()) { sql.append(" AND f.barcode LIKE ?"); args.add("%" + barcode.trim() + "%"); }
            if (dFrom != null) { sql.append(" AND f.create_time >= ?"); args.add(dFrom.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            // The end date is inclusive. The query compares create_time as text against the start
            // of the following day, so create_time must begin with yyyy-MM-dd.
            if (dTo != null) { sql.append(" AND f.create_time < ?"); args.add(dTo.plusDays(1).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            sql.append(" ORDER BY f.id DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row f : ctx.db.db().query(sql.toString(), args.toArray())) {
                JsonObject o = new JsonObject();
                o.addProperty("barcode", f.getString("barcode"));
                o.addProperty("name", f.getString("goods_name"));
                o.addProperty("bizType", f.getString("biz_type"));
                o.addProperty("bizNo", f.getString("biz_no"));
                o.addProperty("qty", f.getDouble("qty"));
                o.addProperty("inPrice", f.getDouble("in_price"));
                o.addProperty("costPrice", f.getDouble("cost_price"));
                o.addProperty("amount", f.getDouble("amount"));
                o.addProperty("balanceQty", f.getDouble("balance_qty"));
                o.addProperty("operator", f.getString("operator"));
                o.addProperty("createTime", f.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 盘点单列表（check_orders，按日期筛选，倒序，limit 默认 100 上限 500） */
    private static class StockCheckListHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_CHECK", "BACK_STOCK_IN");
            String from = req.queryParam("from");
            String to = req.queryParam("to");
            java.time.LocalDate dFrom = null, dTo = null;
            if (from != null && !from.trim().isEmpty()) { dFrom = DateText.parse(from); if (dFrom == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (to != null && !to.trim().isEmpty()) { dTo = DateText.parse(to); if (dTo == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）"); }
            if (dFrom != null && dTo != null && dFrom.isAfter(dTo)) throw ApiException.badRequest("起始日期不能晚于终止日期");
            int limit = 100;
            try { if (req.queryParam("limit") != null) limit = Integer.parseInt(req.queryParam("limit").trim()); } catch (NumberFormatException ignored) { }
            // The cap here is 500. Unlike the stock-flow handler, the limit text is trimmed before
            // parsing.
            limit = Math.min(Math.max(limit, 1), 500);
            java.util.List<Object> args = new java.util.ArrayList<Object>();
            StringBuilder sql = new StringBuilder("SELECT * FROM check_orders WHERE 1=1");
            if (dFrom != null) { sql.append(" AND create_time >= ?"); args.add(dFrom.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            // The end date is made inclusive by comparing against the next day, as in the
            // stock-flow query.
            if (dTo != null) { sql.append(" AND create_time < ?"); args.add(dTo.plusDays(1).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)); }
            // check_no breaks ties between orders created at the same time.
            sql.append(" ORDER BY create_time DESC, check_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query(sql.toString(), args.toArray()))
                arr.add(checkOrderJson(r));
            return ApiResponse.ok(arr);
        }
    }

    /**
     * 盘点过账，整单事务原子。
     * body: { items:[{ barcode, actualQty }] }。只对差异≠0的项调库存、记流水（biz_type=盘盈/盘亏、biz_no=盘点单号）。
     * 另外落一张主单 check_orders + 明细 check_items（每项实盘/账面/差异）。
     */
    static class StockCheckHandler implements ApiHandler {
        private StockCheckHandler() {}

        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_CHECK");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray()
                    || req.body.getAsJsonArray("items").size() == 0)
                throw ApiException.badRequest("盘点明细不能为空");
            JsonArray items = req.body.getAsJsonArray("items");
            final String[] bizNoHolder = new String[1];
            final String now = Seeder.now();
            final List<JsonObject> results = new ArrayList<JsonObject>();
            // The counter is held in an array so the transaction lambda can increment it.
            final int[] adjusted = {0};
            ctx.db.db().inTransaction(new StockCheckTransaction(ctx, bizNoHolder, items, s, now, results, adjusted));
            JsonObject o = new JsonObject();
            o.addProperty("checked", results.size());
            o.addProperty("adjusted", adjusted[0]);
            o.addProperty("bizNo", bizNoHolder[0]);
            // The same number is returned under both keys.
            o.addProperty("checkNo", bizNoHolder[0]);
            JsonArray arr = new JsonArray();
            for (JsonObject r : results) arr.add(r);
            o.add("items", arr);
            audit(ctx, operatorOf(req, ctx), "stock.check", bizNoHolder[0],
                    "盘点 " + results.size() + " 项，调整 " + adjusted[0] + " 项");
            return ApiResponse.ok(o);
        }

        static void applyStockCheck(ApiContext ctx, String[] bizNoHolder, JsonArray items, TokenStore.Session s, String now, List<JsonObject> results, int[] adjusted) {
            final String bizNo = nextCheckOrderNo(ctx);
            bizNoHolder[0] = bizNo;
            // The header goes in first with adjusted_count 0 and is corrected once the loop
            // has counted. A failing item anywhere rolls back the header and every earlier
            // line.
            ctx.db.db().exec("INSERT INTO check_orders(check_no, item_count, adjusted_count, operator, create_time) VALUES(?,?,?,?,?)",
                    bizNo, items.size(), 0, s.username, now);
            for (JsonElement e : items) {
                // Items are validated inside the transaction, unlike the batch stock-in.
                // Duplicate barcodes are not rejected, and a later entry reads the stock
                // already set by an earlier one.
                if (!e.isJsonObject()) throw ApiException.badRequest("盘点明细格式错误");
                JsonObject item = e.getAsJsonObject();
                String barcode = item.has("barcode") && !item.get("barcode").isJsonNull()
                        ? item.get("barcode").getAsString().trim() : "";
                if (barcode.isEmpty()) throw ApiException.badRequest("盘点明细条码不能为空");
                double actual = item.has("actualQty") && !item.get("actualQty").isJsonNull()
                        ? item.get("actualQty").getAsDouble() : 0.0;
                if (actual < 0) throw ApiException.badRequest("盘点实盘数量不能为负: " + barcode);
                Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
                double book = g.getDouble("stock_qty");
                double diff = round2(actual - book);
                JsonObject r = new JsonObject();
                r.addProperty("barcode", barcode);
                r.addProperty("name", g.getString("name"));
                r.addProperty("bookQty", book);
                r.addProperty("actualQty", actual);
                r.addProperty("diff", diff);
                results.add(r);
                ctx.db.db().exec("INSERT INTO check_items(check_no, barcode, name, book_qty, actual_qty, diff) VALUES(?,?,?,?,?,?)",
                        bizNo, barcode, g.getString("name"), book, actual, diff);
                // diff is already rounded to two places, so the exact zero test holds.
                // Unchanged items still get a check_items row but no stock update and no flow.
                if (diff == 0.0) continue;
                double cost = g.getDouble("cost_price");
                String bizType = diff > 0 ? "盘盈" : "盘亏";
                // The balance is the book quantity plus the rounded diff, and it becomes the
                // new stock_qty.
                double balance = book + diff;
                ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", balance, barcode);
                // Check flows have no purchase price, so in_price is null. The amount is
                // valued at the current cost, e.g. diff -2 at cost 3.5 gives -7.00.
                ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) "
                                + "VALUES(?,?,?,?,?,?,?,?,?,?)",
                        barcode, bizType, bizNo, diff, null, cost, round2(diff * cost), balance, s.username, now);
                adjusted[0]++;
            }
            ctx.db.db().exec("UPDATE check_orders SET adjusted_count = ? WHERE check_no = ?", adjusted[0], bizNo);
        }
    }

    /** 查看盘点单明细(账面 + 实盘 + 差异)。 */
    private static class StockCheckDetailHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_CHECK", "BACK_STOCK_IN");
            String checkNo = req.pathParam("checkNo");
            Row o = ctx.db.db().query(
                    "SELECT * FROM check_orders WHERE check_no = ?", checkNo).first();
            // An unknown check number gets a 404. A check with no item rows returns an empty items
            // array.
            if (o == null) throw ApiException.notFound("未找到盘点记录: " + checkNo);
            JsonObject j = checkOrderJson(o);
            JsonArray items = new JsonArray();
            // Items come back in id order.
            for (Row it : ctx.db.db().query(
                    "SELECT * FROM check_items WHERE check_no = ? ORDER BY id", checkNo)) {
                JsonObject le = new JsonObject();
                le.addProperty("barcode", it.getString("barcode"));
                le.addProperty("name", it.getString("name"));
                le.addProperty("bookQty", it.getDouble("book_qty"));
                le.addProperty("actualQty", it.getDouble("actual_qty"));
                le.addProperty("diff", it.getDouble("diff"));
                items.add(le);
            }
            j.add("items", items);
            return ApiResponse.ok(j);
        }
    }

    // ─── 交接班 ──────────────────────────────────────────────────────

    /** 登录即可:按日期(缺省为今天)出当前登录员的交接班报表。 */
    private static class ShiftReportHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            String date = req.queryParam("date");
            // A blank or missing date falls back to today as yyyy-MM-dd, for example 2026-09-02.
            if (date == null || date.trim().isEmpty()) date = LocalDate.now().toString();
            else date = date.trim();
            // The report always covers the logged-in user's own shift; no user parameter is read.
            return ApiResponse.ok(shiftReportJson(ctx, date, s.username));
        }
    }

    /** 登录即可:交接班,出小票并记审计。 */
    private static class ShiftCloseHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            String date = req.bodyString("date", "");
            if (date == null || date.trim().isEmpty()) {
                date = LocalDate.now().toString();
            } else {
                date = date.trim();
            }
            // The date must pass normalization before anything is printed or audited, and the
            // normalized form is what goes into the report and the audit entry.
            String norm = DateText.normalize(date);
            if (norm == null) {
                throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
            }
            date = norm;
            String summary = req.bodyString("summary", "");
            boolean selfPrint = req.bodyBool("selfPrint", false);
            // selfPrint 时把小票 JSON 交给客户端打印,否则本机打印;出错不影响交班
            JsonObject reportJson = null;
            try {
                reportJson = shiftReportJson(ctx, date, s.username);
                reportJson.addProperty("printTime", LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                applyReceiptConfig(ctx.db.db(), reportJson);
                if (selfPrint) {
                    reportJson.addProperty("clientPrint", true);
                } else {
                    DeviceStub.print(EscPos.shift(reportJson));
                }
            } catch (Exception e) {
                reportJson = null;
            }
            audit(ctx, operatorOf(req, ctx), "shift.close", date,
                    summary == null || summary.isEmpty() ? null : summary);
            // The report comes back only when the client asked to print it itself and building it
            // succeeded; local printing and failures both answer with an empty object.
            return ApiResponse.ok(selfPrint && reportJson != null ? reportJson : new JsonObject());
        }
    }

    // ─── 渠道号管理 ──────────────────────────────────────────────────

    /**
     * 保存升级配置:测试口令、test/prod 的 latest/force 版本号及下载地址。
     * 每个字段独立校验(缺省 = 跳过,只改提交的字段)。
     */
    private static class SettingsUpgradeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_CHANNEL");
            // Each field is checked just before it is written, not all checked up front.
            String pw = req.bodyString("testPassword");
            if (pw != null) {
                // A password sent as blank is rejected rather than cleared; an absent one is left
                // as it is.
                if (pw.trim().isEmpty()) throw ApiException.badRequest("测试口令不能为空");
                configSet(ctx, "upgrade_test_password", pw.trim());
            }
            saveVersion(req, ctx, "testLatest", "upgrade_test_latest");
            saveVersion(req, ctx, "prodLatest", "upgrade_prod_latest");
            saveVersion(req, ctx, "testForce", "upgrade_test_force");
            saveVersion(req, ctx, "prodForce", "upgrade_prod_force");
            saveUrl(req, ctx, "testUrl", "upgrade_test_url");
            saveUrl(req, ctx, "prodUrl", "upgrade_prod_url");
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.upgrade", null, null);
            return ApiResponse.ok(ok);
        }
        /**
         * An absent field leaves the stored value alone. " 12 " is stored as "12", while "1.2" and
         * values beyond the int range fail to parse and are reported as not an integer. Zero is
         * allowed.
         */
        private static void saveVersion(ApiRequest req, ApiContext ctx, String field, String key) {
            String v = req.bodyString(field);
            if (v == null) return;
            int n; try { n = Integer.parseInt(v.trim()); }
            catch (NumberFormatException e) { throw ApiException.badRequest(field + " 必须是整数"); }
            if (n < 0) throw ApiException.badRequest(field + " 不能为负数");
            configSet(ctx, key, String.valueOf(n));
        }
        private static void saveUrl(ApiRequest req, ApiContext ctx, String field, String key) {
            String v = req.bodyString(field);
            // An absent field leaves the stored value; any present value, including an empty one,
            // is stored trimmed with no format check.
            if (v == null) return;
            // 空字符串允许清空
            configSet(ctx, key, v.trim());
        }
    }

    // ─── 小票配置 ────────────────────────────────────────────────────

    /**
     * 保存店名/地址/电话/收尾语/纸宽,以及可选的打印机参数和小票显示开关。
     * 店名等字段缺省按空串保存;打印机参数缺省则跳过。
     */
    private static class SettingsReceiptSaveHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            String width = req.bodyString("width", "58");
            // Exact match with no trimming, so " 80" is rejected; a missing width means 58.
            if (!"58".equals(width) && !"80".equals(width)) {
                throw ApiException.badRequest("纸宽仅支持 58/80: " + width);
            }
            // Unlike the printer fields, a missing shop field is saved as an empty string and
            // overwrites what was stored.
            String shopName = req.bodyString("shopName", "");
            configSet(ctx, "shop_name", shopName.trim());
            configSet(ctx, "shop_address", req.bodyString("shopAddress", "").trim());
            configSet(ctx, "shop_phone", req.bodyString("shopPhone", "").trim());
            configSet(ctx, "footer_text", req.bodyString("footerText", "").trim());
            configSet(ctx, "receipt_width", width);
            // 打印机 VID/PID:可选;非空必须是 1-5 位数字
            if (req.body.has("printerVid")) {
                String v = req.bodyString("printerVid", "").trim();
                if (!v.isEmpty() && !v.matches("\\d{1,5}")) {
                    throw ApiException.badRequest("打印机 VID 不合法: " + v);
                }
                configSet(ctx, "printer_vid", v);
            }
            if (req.body.has("printerPid")) {
                String v = req.bodyString("printerPid", "").trim();
                if (!v.isEmpty() && !v.matches("\\d{1,5}")) {
                    throw ApiException.badRequest("打印机 PID 不合法: " + v);
                }
                configSet(ctx, "printer_pid", v);
            }
            if (req.body.has("printerCharset")) {
                String cs = req.bodyString("printerCharset", "GBK").trim();
                // The charset is stored with the case it was sent in, such as "utf-8"; the receipt
                // read handler compares it ignoring case.
                if (!"GBK".equalsIgnoreCase(cs) && !"UTF-8".equalsIgnoreCase(cs)) {
                    throw ApiException.badRequest("打印编码仅支持 GBK / UTF-8: " + cs);
                }
                configSet(ctx, "printer_charset", cs);
            }
            if (req.body.has("printAuto")) {
                configSet(ctx, "print_auto", req.bodyBool("printAuto", true) ? "1" : "0");
            }
            saveReceiptSwitch(req, ctx, "showTime", "receipt_show_time");
            saveReceiptSwitch(req, ctx, "showOperator", "receipt_show_operator");
            saveReceiptSwitch(req, ctx, "showMember", "receipt_show_member");
            saveReceiptSwitch(req, ctx, "showDiscount", "receipt_show_discount");
            saveReceiptSwitch(req, ctx, "showPayMethod", "receipt_show_paymethod");
            // Runs after every setting is written, so the device sync sees the new values.
            syncDeviceConfig(ctx);
            audit(ctx, operatorOf(req, ctx), "settings.receipt", null,
                    shopName.trim().isEmpty() ? "店名未设置" : "店名 " + shopName.trim());
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            return ApiResponse.ok(ok);
        }
    }

    /** 重打已有订单的小票。 */
    private static class SaleReprintHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_REPRINT");
            String orderNo = req.bodyString("orderNo");
            if (orderNo == null || orderNo.trim().isEmpty())
                throw ApiException.badRequest("订单号不能为空");
            // Existence is checked with the trimmed order number before the receipt is built, so
            // an unknown order gets a 404.
            if (ctx.db.db().query("SELECT order_no FROM sales WHERE order_no = ?",
                    orderNo.trim()).isEmpty())
                throw ApiException.notFound("未找到订单");
            JsonObject receipt = saleReceiptJson(ctx.db.db(), orderNo.trim());
            // With selfPrint the client prints from the returned JSON; otherwise the receipt is
            // printed here and still returned.
            if (req.bodyBool("selfPrint", false)) {
                receipt.addProperty("clientPrint", true);
            } else {
                DeviceStub.print(EscPos.receipt(receipt));
            }
            return ApiResponse.ok(receipt);
        }
    }

    /** 拉卡拉商户参数:商户号/终端号/地址/应用ID/序列号/私钥。 */
    private static class SettingsLakalaHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_PAY");
            String mchNo = req.bodyString("mchNo");
            // The merchant and terminal numbers are both required and checked before anything is
            // written.
            if (mchNo == null || mchNo.trim().isEmpty())
                throw ApiException.badRequest("商户号不能为空");
            String termNo = req.bodyString("termNo");
            if (termNo == null || termNo.trim().isEmpty())
                throw ApiException.badRequest("终端号不能为空");
            configSet(ctx, "lk_mch_no", mchNo.trim());
            configSet(ctx, "lk_term_no", termNo.trim());
            String url = req.bodyString("url");
            // Optional fields: null leaves the stored value, while an empty string (after
            // trimming) clears it.
            if (url != null) configSet(ctx, "lk_url", url.trim());
            String appId = req.bodyString("appId");
            if (appId != null) configSet(ctx, "lk_app_id", appId.trim());
            String serialNo = req.bodyString("serialNo");
            if (serialNo != null) configSet(ctx, "lk_serial_no", serialNo.trim());
            String privateKey = req.bodyString("privateKey");
            if (privateKey != null) configSet(ctx, "lk_private_key", privateKey.trim());
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.lakala", mchNo.trim(),
                    "终端号 " + termNo.trim());
            return ApiResponse.ok(ok);
        }
    }

    /** 支付商户参数:商户号/地址/AppKey/私钥/密钥(空则不改)。 */
    private static class SettingsPayHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_PAY");
            String mchNo = req.bodyString("mchNo");
            if (mchNo == null || mchNo.trim().isEmpty())
                throw ApiException.badRequest("商户号不能为空");
            configSet(ctx, "yb_mch_no", mchNo.trim());
            String url = req.bodyString("url");
            if (url != null) configSet(ctx, "yb_url", url.trim());
            String appKey = req.bodyString("appKey");
            if (appKey != null) configSet(ctx, "yb_app_key", appKey.trim());
            String privateKey = req.bodyString("privateKey");
            if (privateKey != null) configSet(ctx, "yb_private_key", privateKey.trim());
            String key = req.bodyString("key");
            // Unlike the other fields, a blank key leaves the stored key unchanged, so this form
            // cannot clear it. A blank private key does clear the stored one.
            if (key != null && !key.trim().isEmpty()) configSet(ctx, "yb_key", key.trim());
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.pay", mchNo.trim(), null);
            return ApiResponse.ok(ok);
        }
    }

    /** 设备模式:本机角色(单机/总机/分机)+ 总机 IP + 本机 API 端口。 */
    private static class SettingsModeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_MODE");
            String mode = req.bodyString("appMode");
            if (mode == null || (!"SINGLE".equalsIgnoreCase(mode)
                    && !"MASTER".equalsIgnoreCase(mode) && !"SLAVE".equalsIgnoreCase(mode))) {
                throw ApiException.badRequest("非法模式: " + mode);
            }
            // The port arrives as a number and is truncated to an int, so 18080.9 becomes 18080; a
            // missing port means 18080, and values too large to fit become Integer.MAX_VALUE and
            // are rejected below.
            int port = (int) req.bodyDouble("port", 18080);
            if (port < 1 || port > 65535) throw ApiException.badRequest("端口必须在 1-65535 之间");
            String masterIp = req.bodyString("masterIp", "");
            // The mode is stored with the case it was sent in, such as "slave", because the check
            // above ignores case. The master IP is stored as sent, even in SINGLE mode.
            configSet(ctx, "app_mode", mode);
            configSet(ctx, "master_ip", masterIp.trim());
            configSet(ctx, "api_port", String.valueOf(port));
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "settings.mode", mode, "端口 " + port);
            return ApiResponse.ok(ok);
        }
    }

    /** 云端接入:SaaS 地址 + 中转主机与端口,保存即启用。 */
    private static class SettingsCloudHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_MODE");
            String saas = req.bodyString("saasUrl");
            String host = req.bodyString("relayHost");
            String port = req.bodyString("relayPort");
            if (saas == null || saas.trim().isEmpty()) throw ApiException.badRequest("请填写 SAAS 地址");
            if (host == null || host.trim().isEmpty()) throw ApiException.badRequest("请填写中转地址");
            int p;
            // A missing port is parsed as "", which throws and is reported as not a number.
            try { p = Integer.parseInt(port == null ? "" : port.trim()); }
            catch (NumberFormatException e) { throw ApiException.badRequest("中转端口必须是数字"); }
            if (p < 1 || p > 65535) throw ApiException.badRequest("中转端口不合法");
            configSet(ctx, "cloud_saas_url", saas.trim());
            configSet(ctx, "cloud_relay_host", host.trim());
            configSet(ctx, "cloud_relay_port", String.valueOf(p));
            // Saving this form always turns cloud access on; nothing here turns it off.
            configSet(ctx, "cloud_enabled", "1");
            return ApiResponse.ok();
        }
    }

    /** 各设置页回显当前配置(敏感值脱敏)。 */
    private static class SettingsConfigGetHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 任一设置页权限即可读:设备/模式/支付/更新/备份
            requirePerm(req, ctx, "BACK_SETTING_DEVICE","BACK_SETTING_MODE","BACK_SETTING_PAY","BACK_SETTING_CHANNEL","BACK_SETTING_BACKUP");
            JsonObject o = new JsonObject();
            o.addProperty("app_mode", configGet(ctx, "app_mode", "SINGLE"));
            o.addProperty("master_ip", configGet(ctx, "master_ip", ""));
            o.addProperty("api_port", configGetInt(ctx, "api_port", 18080));
            o.addProperty("upgrade_channel", configGet(ctx, "upgrade_channel", "prod"));
            o.addProperty("upgrade_test_latest", configGet(ctx, "upgrade_test_latest", "0"));
            o.addProperty("upgrade_prod_latest", configGet(ctx, "upgrade_prod_latest", "0"));
            o.addProperty("upgrade_test_force", configGet(ctx, "upgrade_test_force", "0"));
            o.addProperty("upgrade_prod_force", configGet(ctx, "upgrade_prod_force", "0"));
            o.addProperty("upgrade_test_url", configGet(ctx, "upgrade_test_url", ""));
            o.addProperty("upgrade_prod_url", configGet(ctx, "upgrade_prod_url", ""));
            o.addProperty("yb_mch_no", configGet(ctx, "yb_mch_no", ""));
            o.addProperty("yb_url", configGet(ctx, "yb_url", ""));
            o.addProperty("yb_app_key", configGet(ctx, "yb_app_key", ""));
            String ybKey = configGet(ctx, "yb_key", "");
            // Secrets come back as "***" when set and "" when not, so the page can tell whether
            // one exists without seeing it. The app key and merchant numbers are returned in full.
            o.addProperty("yb_key", ybKey.isEmpty() ? "" : "***");           // 密钥敏感:只回显是否已设
            String ybPrivateKey = configGet(ctx, "yb_private_key", "");
            o.addProperty("yb_private_key", ybPrivateKey.isEmpty() ? "" : "***");  // 私钥敏感:只回显是否已导入
            o.addProperty("lk_mch_no", configGet(ctx, "lk_mch_no", ""));
            o.addProperty("lk_term_no", configGet(ctx, "lk_term_no", ""));
            o.addProperty("lk_url", configGet(ctx, "lk_url", ""));
            String lkPrivateKey = configGet(ctx, "lk_private_key", "");
            o.addProperty("lk_private_key", lkPrivateKey.isEmpty() ? "" : "***");  // 私钥敏感:只回显是否已导入
            // Cloud values are read through CloudSettings rather than configGet, so their defaults
            // come from CloudSettings.
            CloudSettings cl = CloudSettings.load(new DbKvStore(ctx.db));
            o.addProperty("cloud_saas_url", cl.saasBaseUrl);
            o.addProperty("cloud_relay_host", cl.relayHost);
            o.addProperty("cloud_relay_port", cl.relayPort);
            o.addProperty("cloud_enabled", cl.enabled ? "1" : "0");
            return ApiResponse.ok(o);
        }
    }

    /** 返回当前小票配置(用于本地回显)。 */
    private static class SettingsReceiptGetHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            JsonObject o = new JsonObject();
            o.addProperty("shopName", configGet(ctx, "shop_name", ""));
            o.addProperty("shopAddress", configGet(ctx, "shop_address", ""));
            o.addProperty("shopPhone", configGet(ctx, "shop_phone", ""));
            o.addProperty("footerText", configGet(ctx, "footer_text", ""));
            // Anything other than "80" is shown as 58, so the page always gets one of the two
            // supported widths.
            o.addProperty("width", "80".equals(configGet(ctx, "receipt_width", "58").trim()) ? "80" : "58");
            o.addProperty("printerVid", configGet(ctx, "printer_vid", ""));
            o.addProperty("printerPid", configGet(ctx, "printer_pid", ""));
            o.addProperty("printerCharset", "UTF-8".equalsIgnoreCase(configGet(ctx, "printer_charset", "GBK").trim()) ? "UTF-8" : "GBK");
            // Only an explicit "0" means off; a missing value or any other text reads as on.
            o.addProperty("printAuto", !"0".equals(configGet(ctx, "print_auto", "1").trim()));
            o.addProperty("showTime", configGetSwitch(ctx, "receipt_show_time"));
            o.addProperty("showOperator", configGetSwitch(ctx, "receipt_show_operator"));
            o.addProperty("showMember", configGetSwitch(ctx, "receipt_show_member"));
            o.addProperty("showDiscount", configGetSwitch(ctx, "receipt_show_discount"));
            o.addProperty("showPayMethod", configGetSwitch(ctx, "receipt_show_paymethod"));
            return ApiResponse.ok(o);
        }
    }

    /**
     * API 层 HTTP 服务。
     */
    /**
     * Snapshot of one refunded item. The name, price and cost come from the first matching
     * sale_items row. refundAmt is filled only after the cumulative cap has been applied.
     */
    private static class RefundLine {
        String barcode;
        String name;
        double price;
        double qty;
        double cost;
        double refundAmt;
    }

    /** 按商品明细原路退货 */
    static class SaleRefundHandler implements ApiHandler {
        private SaleRefundHandler() {}

        /**
         * Refunds selected items of one sale. Each line is checked against what is still
         * refundable. The amount is prorated by payable/total and capped so that all refunds on
         * the order never exceed payable. Stock, points, balance, refund rows and order status are
         * then written together.
         */
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_REFUND");
            String rawOrderNo = req.bodyString("orderNo");
            if (rawOrderNo == null || rawOrderNo.trim().isEmpty()) {
                throw ApiException.badRequest("订单号不能为空");
            }
            final String orderNo = rawOrderNo.trim();
            String rawReason = req.bodyString("reason");
            // A blank reason is stored as null, and the audit text shows it as 无.
            if (rawReason != null && rawReason.trim().isEmpty()) {
                rawReason = null;
            }
            final String reason = rawReason == null ? null : rawReason.trim();

            Row sale = ctx.db.db().query("SELECT * FROM sales WHERE order_no = ?", orderNo).first();
            if (sale == null) {
                throw ApiException.notFound("未找到该单据: " + orderNo);
            }
            // Only a fully refunded order is rejected. A 部分退货 order can be refunded again until
            // every item is used up.
            if ("已退货".equals(sale.getString("status"))) {
                throw ApiException.conflict("该单据已全部退货");
            }
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").size() == 0) {
                throw ApiException.badRequest("请选择退货商品");
            }

            final List<RefundLine> lines = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonElement e : req.body.getAsJsonArray("items")) {
                if (!e.isJsonObject()) throw ApiException.badRequest("退货明细格式错误");
                JsonObject it = e.getAsJsonObject();
                String barcode = (it.has("barcode") && !it.get("barcode").isJsonNull()) ? it.get("barcode").getAsString().trim() : "";
                double qty = (it.has("qty") && !it.get("qty").isJsonNull()) ? it.get("qty").getAsDouble() : 0;
                if (barcode.isEmpty()) throw ApiException.badRequest("退货商品条码不能为空");
                if (qty <= 0) throw ApiException.badRequest("退货数量必须大于0: " + barcode);
                // Duplicates are rejected because refundable quantity is read per item before any
                // line is written. Two entries for one barcode would each pass the check and
                // together exceed it.
                if (!seen.add(barcode)) throw ApiException.badRequest("退货商品重复: " + barcode);
                // Name, price and cost come from the lowest-id row only. The quantity limit below,
                // however, sums every row with this barcode.
                Row si = ctx.db.db().query(
                        "SELECT * FROM sale_items WHERE order_no = ? AND barcode = ? ORDER BY id LIMIT 1",
                        orderNo, barcode).first();
                if (si == null) throw ApiException.badRequest("单据中没有该商品: " + barcode);
                // 可退数量 = 原单该条码合计数量 - 已退数量
                double origQty = 0;
                Object origV = ctx.db.db().scalar(
                        "SELECT COALESCE(SUM(qty),0) FROM sale_items WHERE order_no = ? AND barcode = ?",
                        orderNo, barcode);
                if (origV != null) origQty = Double.parseDouble(origV.toString());
                // round4 removes floating-point noise from the subtraction before the comparison.
                double refundable = round4(origQty - refundedQtyOf(ctx.db.db(), orderNo, barcode));
                // The 1e-9 tolerance lets a request for exactly the remaining quantity pass
                // despite double rounding.
                if (qty > refundable + 1e-9) {
                    throw ApiException.conflict("退货数量超过可退数量: " + si.getString("name")
                            + "（可退 " + CsvUtil.fmt(refundable) + "）");
                }
                RefundLine line = new RefundLine();
                line.barcode = barcode;
                line.name = si.getString("name");
                line.price = si.getDouble("price");
                line.qty = qty;
                line.cost = si.getDouble("cost_price");
                lines.add(line);
            }

            // 行退款 = 单价 × 数量 × 折后系数（payable/total），按比例分摊优惠
            double saleTotal = sale.getDouble("total");
            double salePayable = sale.getDouble("payable");
            // Example: total 100 and payable 90 give a factor of 0.9, so price 10 × qty 2 refunds
            // 18.00. A total of 0 makes the factor 0, and every line then refunds 0.
            double factor = (saleTotal > 0) ? (salePayable / saleTotal) : 0.0;
            double[] lineAmounts = new double[lines.size()];
            double sum = 0;
            for (int i = 0; i < lines.size(); i++) {
                RefundLine line = lines.get(i);
                lineAmounts[i] = round2(line.price * line.qty * factor);
                sum += lineAmounts[i];
            }
            // 累计退款上限截断：累计 + 本次 ≤ payable
            double alreadyRefunded = round2(refundedAmountOf(ctx.db.db(), orderNo));
            // Example: payable 90, already refunded 80, and this request sums 15. The lines are
            // shrunk to a combined 10. The remaining amount never goes below 0.
            if (alreadyRefunded + sum > salePayable + 1e-9) {
                lineAmounts = shrinkRefundLines(lineAmounts,
                        Math.max(0, round2(salePayable - alreadyRefunded)));
            }
            // The total is re-summed from the possibly shrunk amounts, so refundAmount matches the
            // stored lines.
            double amtSum = 0;
            for (int i = 0; i < lines.size(); i++) {
                lines.get(i).refundAmt = lineAmounts[i];
                amtSum += lineAmounts[i];
            }
            double refundAmount = round2(amtSum);

            final String refundNo = "TH" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final String now = Seeder.now();
            String memberPhone = sale.getString("member_phone");
            String payMethod = sale.getString("pay_method");
            // 积分按原单 points_earned 等比扣回
            double salePointsEarned = sale.getDouble("points_earned");
            // 应退会员余额：解析原单支付拆分，按余额占 payable 的比例折算；
            // 无拆分时，单一「余额」支付按全额比例
            String payBreakdown = sale.getString("pay_breakdown");
            double balanceRatio = 0;
            if (payBreakdown != null && !payBreakdown.trim().isEmpty()) {
                double balanceInSale = 0;
                try {
                    JsonArray ba = JsonParser.parseString(payBreakdown).getAsJsonArray();
                    for (JsonElement pe : ba) {
                        JsonObject po = pe.getAsJsonObject();
                        String m = (po.has("method") && !po.get("method").isJsonNull()) ? po.get("method").getAsString() : "";
                        double a = (po.has("amount") && !po.get("amount").isJsonNull()) ? po.get("amount").getAsDouble() : 0;
                        if ("余额".equals(m)) {
                            balanceInSale += a;
                        }
                    }
                } catch (Exception e) {
                    // 拆分解析失败：余额记 0
                    balanceInSale = 0;
                }
                // The ratio is capped at 1. A payable of 0 gives 0, which avoids division by zero.
                balanceRatio = salePayable > 0 ? Math.min(1.0, balanceInSale / salePayable) : 0;
            } else if ("余额".equals(payMethod)) {
                balanceRatio = 1.0;
            }
            final double fBalanceRatio = balanceRatio;
            // Single-element arrays let the transaction lambda hand results back to the response
            // code.
            final double[] pointsDeducted = {0};
            final double[] balanceRefunded = {0};
            final boolean[] allRefunded = {true};

            List<String> restockSkipped = new ArrayList<>();
            // 库存回滚、积分/余额、退款单及明细、单据状态在同一事务内写入
            ctx.db.db().inTransaction(new SaleRefundTransaction(lines, ctx, restockSkipped, refundNo, s, now, memberPhone, orderNo, salePayable, salePointsEarned, alreadyRefunded, refundAmount, pointsDeducted, fBalanceRatio, balanceRefunded, reason, allRefunded));

            JsonObject out = new JsonObject();
            out.addProperty("refundNo", refundNo);
            out.addProperty("orderNo", orderNo);
            out.addProperty("amount", refundAmount);
            out.addProperty("payMethod", "原路退回");
            out.addProperty("status", allRefunded[0] ? "已退货" : "部分退货");
            out.addProperty("pointsDeducted", pointsDeducted[0]);
            out.addProperty("balanceRefunded", balanceRefunded[0]);
            JsonArray items = new JsonArray();
            for (RefundLine line : lines) {
                JsonObject i = new JsonObject();
                i.addProperty("barcode", line.barcode);
                i.addProperty("name", line.name);
                i.addProperty("price", line.price);
                i.addProperty("qty", line.qty);
                i.addProperty("subtotal", line.refundAmt);
                items.add(i);
            }
            out.add("items", items);
            String detail = "退款金额 " + CsvUtil.fmt(refundAmount) + " 原因 " + (reason == null ? "无" : reason) + " 明细 " + lines.size() + " 行";
            if (!restockSkipped.isEmpty()) {
                detail += "；商品档案已删除未回滚库存: " + restockSkipped;
            }
            // The audit is written only after the transaction has completed without throwing.
            audit(ctx, operatorOf(req, ctx), "sale.refund", orderNo, detail);
            return ApiResponse.ok(out);
        }

        static void writeRefund(List<RefundLine> lines, ApiContext ctx, List<String> restockSkipped, String refundNo, TokenStore.Session s, String now, String memberPhone, String orderNo, double salePayable, double salePointsEarned, double alreadyRefunded, double refundAmount, double[] pointsDeducted, double fBalanceRatio, double[] balanceRefunded, String reason, boolean[] allRefunded) {
            for (RefundLine line : lines) {
                Row gr = ctx.db.db().query("SELECT barcode, manage_stock FROM goods WHERE barcode = ?", line.barcode).first();
                // The goods record has been deleted. Stock is not restored, and the barcode is
                // listed in the audit detail instead.
                if (gr == null) {
                    restockSkipped.add(line.barcode);
                    continue;
                }
                // Goods that do not manage stock are skipped without being recorded.
                if (!gr.getBoolean("manage_stock")) {
                    continue;
                }
                restockNoTx(ctx, line.barcode, line.qty, line.cost, "退货入库", refundNo, s.username, now);
            }
            if (memberPhone != null && !memberPhone.trim().isEmpty()) {
                Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", memberPhone).first();
                // Throwing here stops the refund before the refund row or the status are
                // written.
                if (m == null) {
                    throw ApiException.notFound("未找到会员: " + memberPhone);
                }
                // 该单历次退货累计已扣回积分（负 chg 取绝对值），按累计等比上限扣回，避免多次退货超扣
                double alreadyBacked = 0;
                Object backedSum = ctx.db.db().scalar(
                        "SELECT COALESCE(SUM(chg),0) FROM points_flow pf JOIN refunds rf ON rf.refund_no = pf.biz_no "
                                + "WHERE rf.order_no = ? AND pf.reason = '退货扣回'", orderNo);
                if (backedSum != null) {
                    // Deductions are stored as negative chg, so the sum is negated to get the
                    // points already taken back.
                    alreadyBacked = -Double.parseDouble(backedSum.toString());
                }
                // The target is cumulative: floor of (refunded so far + this refund) ×
                // pointsEarned / payable, capped at pointsEarned. Example: payable 100, 100
                // points earned, 30 refunded before and 20 now. The target is 50. With 30
                // already taken back, 20 are deducted now.
                double targetBack = (salePayable > 0)
                        ? Math.min(salePointsEarned, Math.floor((alreadyRefunded + refundAmount) * salePointsEarned / salePayable))
                        : 0;
                // The deduction is never negative and never more than the member currently
                // holds. Any shortfall is not carried forward.
                double back = Math.max(0, Math.min(targetBack - alreadyBacked, m.getDouble("points")));
                if (back > 0) {
                    ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", back, memberPhone);
                    ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                            memberPhone, -back, "退货扣回", refundNo, s.username, now);
                    pointsDeducted[0] = back;
                }
                // 余额：原单含余额支付时，本次退款按余额占比退回会员卡，流水记入 recharges
                if (fBalanceRatio > 0) {
                    // Example: a refund of 50.00 with a balance ratio of 0.6 returns 30.00 to
                    // the card.
                    double balanceRefund = round2(refundAmount * fBalanceRatio);
                    if (balanceRefund > 0) {
                        ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", balanceRefund, memberPhone);
                        ctx.db.db().exec(
                                "INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) "
                                        + "VALUES(?,?,?,?,?,?,'sale_refund')",
                                memberPhone, balanceRefund, 0, "退货退回", s.username, now);
                        balanceRefunded[0] = balanceRefund;
                    }
                }
            }
            // The refund row goes in before the status loop. refundedQtyOf then includes this
            // refund, and refundedAmountOf would too.
            ctx.db.db().exec("INSERT INTO refunds(refund_no, order_no, amount, reason, pay_method, operator, create_time) VALUES(?,?,?,?,?,?,?)",
                    refundNo, orderNo, refundAmount, reason, "原路退回", s.username, now);
            for (RefundLine line : lines) {
                ctx.db.db().exec("INSERT INTO refund_items(refund_no, order_no, barcode, name, price, qty, subtotal) VALUES(?,?,?,?,?,?,?)",
                        refundNo, orderNo, line.barcode, line.name, line.price, line.qty, line.refundAmt);
            }
            // 状态：每个商品的累计退货量都已达原单数量为已退货，否则部分退货
            for (Row r : ctx.db.db().query("SELECT barcode, SUM(qty) AS q FROM sale_items WHERE order_no = ? GROUP BY barcode", orderNo)) {
                // This compares each barcode's cumulative refunded quantity with the order's
                // summed quantity. A single short item leaves the order as 部分退货.
                if (refundedQtyOf(ctx.db.db(), orderNo, r.getString("barcode")) < r.getDouble("q") - 1e-9) {
                    allRefunded[0] = false;
                    break;
                }
            }
            ctx.db.db().exec("UPDATE sales SET status = ? WHERE order_no = ?",
                    allRefunded[0] ? "已退货" : "部分退货", orderNo);
        }
    }

    private static class SaleHangsHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_HANG");
            JsonArray arr = new JsonArray();
            // Newest held orders are listed first.
            for (Row h : ctx.db.db().query("SELECT * FROM hang_orders ORDER BY id DESC")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", h.getLong("id"));
                o.addProperty("cartJson", h.getString("cart_json"));
                o.addProperty("memberPhone", h.getString("member_phone"));
                o.addProperty("operator", h.getString("operator"));
                o.addProperty("createTime", h.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class SaleHangHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_HANG");
            String cartJson = req.bodyString("cartJson");
            if (cartJson == null || cartJson.trim().isEmpty()) {
                throw ApiException.badRequest("购物车快照不能为空");
            }
            String memberPhone = req.bodyString("memberPhone");
            if (memberPhone != null && memberPhone.trim().isEmpty()) {
                memberPhone = null;
            }
            final String fMember = memberPhone;
            // This is a holder for the generated id, assigned inside the lambda.
            final long[] id = {0};
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("INSERT INTO hang_orders(cart_json, member_phone, operator, create_time) VALUES(?,?,?,?)",
                        cartJson.trim(), fMember, s.username, Seeder.now());
                id[0] = ctx.db.db().lastInsertId();
            });
            JsonObject o = new JsonObject();
            o.addProperty("id", id[0]);
            return ApiResponse.ok(o);
        }
    }

    private static class SaleHangDeleteHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_HANG");
            long id;
            try {
                id = Long.parseLong(req.pathParam("id"));
            } catch (NumberFormatException e) {
                throw ApiException.badRequest("挂单id无效");
            }
            // The existence check is explicit so that a missing id returns not-found rather than a
            // silent zero-row delete.
            if (ctx.db.db().query("SELECT id FROM hang_orders WHERE id = ?", id).isEmpty()) {
                throw ApiException.notFound("挂单不存在");
            }
            ctx.db.db().exec("DELETE FROM hang_orders WHERE id = ?", id);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class SaleFlowHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_FLOW_QUERY");
            // 按 from/to 日期段查询（yyyy-MM-dd，含两端）；仅传 date 时视为 from = to = 该天
            String from = req.queryParams.get("from");
            String to = req.queryParams.get("to");
            String date = req.queryParams.get("date");
            // date applies only when from and to are both blank. Otherwise it is ignored.
            if ((from == null || from.trim().isEmpty()) && (to == null || to.trim().isEmpty())
                    && date != null && !date.trim().isEmpty()) {
                from = date;
                to = date;
            }
            // The limit defaults to 200. Non-numeric input keeps the default, and the value is
            // clamped to 1..1000. Because it is an int, it can be appended to the SQL directly.
            int limit = 200;
            try {
                if (req.queryParams.get("limit") != null) {
                    limit = Integer.parseInt(req.queryParams.get("limit"));
                }
            } catch (NumberFormatException ignored) {
            }
            limit = Math.min(Math.max(limit, 1), 1000);
            LocalDate dayFrom = null;
            LocalDate dayTo = null;
            if (from != null && !from.trim().isEmpty()) {
                dayFrom = DateText.parse(from);
                if (dayFrom == null) {
                    throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
                }
            }
            if (to != null && !to.trim().isEmpty()) {
                dayTo = DateText.parse(to);
                if (dayTo == null) {
                    throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
                }
            }
            if (dayFrom != null && dayTo != null && dayFrom.isAfter(dayTo)) {
                throw ApiException.badRequest("起始日期不能晚于终止日期");
            }
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM sales WHERE 1=1");
            if (dayFrom != null) {
                sql.append(" AND create_time >= ?");
                args.add(dayFrom.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
            if (dayTo != null) {
                // The exclusive bound is the next day, so the whole "to" day is included. This
                // relies on create_time being text that starts with yyyy-MM-dd.
                sql.append(" AND create_time < ?");
                args.add(dayTo.plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
            // order_no breaks ties between sales with the same create_time, which keeps the order
            // stable.
            sql.append(" ORDER BY create_time DESC, order_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row sa : ctx.db.db().query(sql.toString(), args.toArray())) {
                JsonObject o = new JsonObject();
                o.addProperty("orderNo", sa.getString("order_no"));
                o.addProperty("total", sa.getDouble("total"));
                o.addProperty("discount", sa.getDouble("discount"));
                o.addProperty("payable", sa.getDouble("payable"));
                o.addProperty("payMethod", sa.getString("pay_method"));
                o.addProperty("memberPhone", sa.getString("member_phone"));
                o.addProperty("pointsEarned", sa.getDouble("points_earned"));
                o.addProperty("operator", sa.getString("operator"));
                o.addProperty("status", sa.getString("status"));
                o.addProperty("createTime", sa.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class SaleDetailHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_FLOW_QUERY");
            String raw = req.queryParam("orderNo");
            if (raw == null || raw.trim().isEmpty()) {
                throw ApiException.badRequest("订单号不能为空");
            }
            String orderNo = raw.trim();
            // The sale's existence is checked first, so an unknown order number returns not-found
            // before the detail is built.
            Row sa = ctx.db.db().query("SELECT * FROM sales WHERE order_no = ?", orderNo).first();
            if (sa == null) {
                throw ApiException.notFound("未找到该单据: " + orderNo);
            }
            return ApiResponse.ok(saleDetailJson(ctx.db.db(), orderNo));
        }
    }

    private static class CheckoutLine {
        String barcode;
        String name;
        double price;
        double qty;
        double origPrice;
        boolean isWeight;
        double cost;
        double memberPrice;
    }

    private static class SaleCheckoutHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_OPEN");
            if (!(req.body.has("items") && req.body.get("items").isJsonArray() && req.body.getAsJsonArray("items").size() > 0))
                throw ApiException.badRequest("结算明细不能为空");
            double discount = req.bodyDouble("discount", 0);
            if (discount < 0) throw ApiException.badRequest("优惠不能为负数");
            // 支付明细：优先 payments[]（组合支付），否则取单方式 payMethod
            java.util.List<String> payMethods = new java.util.ArrayList<>();
            java.util.List<Double> payAmounts = new java.util.ArrayList<>();
            boolean comboPay = req.body.has("payments") && req.body.get("payments").isJsonArray()
                    && req.body.getAsJsonArray("payments").size() > 0;
            if (comboPay) {
                for (JsonElement pe : req.body.getAsJsonArray("payments")) {
                    if (!pe.isJsonObject()) throw ApiException.badRequest("支付明细格式错误");
                    JsonObject pj = pe.getAsJsonObject();
                    String pm = pj.has("method") && !pj.get("method").isJsonNull()
                            ? pj.get("method").getAsString().trim() : "";
                    if (pm.isEmpty()) throw ApiException.badRequest("支付方式不能为空");
                    double amt = pj.has("amount") && !pj.get("amount").isJsonNull() ? pj.get("amount").getAsDouble() : 0;
                    if (amt <= 0) throw ApiException.badRequest("支付金额必须大于 0: " + pm);
                    // Points redemption and balance are internal methods and skip the pay_methods
                    // lookup; every other name must be an enabled row.
                    if (!"积分兑换".equals(pm) && !"余额".equals(pm)) {
                        Row pmRow = ctx.db.db().query(
                                "SELECT * FROM pay_methods WHERE name = ? AND enabled = 1", pm).first();
                        if (pmRow == null)
                            throw ApiException.badRequest("不支持的支付方式: " + pm + "（请在「系统设置 → 支付方式」里添加或启用）");
                    }
                    payMethods.add(pm);
                    payAmounts.add(round2(amt));
                }
            } else {
                String payMethod = req.bodyString("payMethod");
                if (payMethod == null || payMethod.trim().isEmpty()) throw ApiException.badRequest("支付方式不能为空");
                payMethod = payMethod.trim();
                if (!"积分兑换".equals(payMethod) && !"余额".equals(payMethod)) {
                    Row pmRow = ctx.db.db().query(
                            "SELECT * FROM pay_methods WHERE name = ? AND enabled = 1", payMethod).first();
                    if (pmRow == null)
                        throw ApiException.badRequest("不支持的支付方式: " + payMethod + "（请在「系统设置 → 支付方式」里添加或启用）");
                }
                payMethods.add(payMethod);
                payAmounts.add(0.0);
            }
            String memberPhone = req.bodyString("memberPhone");
            if (memberPhone != null && memberPhone.trim().isEmpty()) memberPhone = null;

            // 会员价：预先解析（若传入会员手机号）
            final boolean[] useMemberPrice = {false};
            // Category discount is a percentage where 100 means none. For example, 88 on a 50.00
            // sale price gives a member price of 44.00.
            final double[] catDiscount = {100.0};
            if (memberPhone != null) {
                Row mem = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", memberPhone).first();
                if (mem == null) throw ApiException.notFound("未找到会员: " + memberPhone);
                String cat = mem.getString("category");
                if (cat != null && !cat.trim().isEmpty()) {
                    Row c = ctx.db.db().query("SELECT * FROM member_categories WHERE name = ?", cat).first();
                    // An unknown category leaves the defaults, so no member price applies.
                    if (c != null) { useMemberPrice[0] = c.getBoolean("use_member_price"); catDiscount[0] = c.getDouble("discount"); }
                }
            }
            final java.util.List<CheckoutLine> lines = new java.util.ArrayList<>();
            for (JsonElement ie : req.body.getAsJsonArray("items")) {
                if (!ie.isJsonObject()) throw ApiException.badRequest("结算明细格式错误");
                JsonObject it = ie.getAsJsonObject();
                CheckoutLine ln = new CheckoutLine();
                ln.barcode = it.has("barcode") && !it.get("barcode").isJsonNull() ? it.get("barcode").getAsString().trim() : "";
                // A missing price defaults to 0 and is accepted. A missing qty defaults to 0 and
                // is rejected below.
                ln.price = it.has("price") && !it.get("price").isJsonNull() ? it.get("price").getAsDouble() : 0;
                ln.qty = it.has("qty") && !it.get("qty").isJsonNull() ? it.get("qty").getAsDouble() : 0;
                if (ln.barcode.isEmpty()) throw ApiException.badRequest("结算明细条码不能为空");
                if (ln.price < 0) throw ApiException.badRequest("成交价不能为负数: " + ln.barcode);
                if (ln.qty <= 0) throw ApiException.badRequest("数量必须大于0: " + ln.barcode);
                // This read only validates and fills name and prices. Stock is checked again
                // inside the transaction.
                Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", ln.barcode).first();
                if (g == null) throw ApiException.notFound("未找到商品: " + ln.barcode);
                if (g.getBoolean("disabled")) throw ApiException.badRequest("商品已停用: " + g.getString("name"));
                ln.name = g.getString("name");
                ln.origPrice = g.getDouble("sale_price");
                ln.isWeight = g.getBoolean("is_weight_goods");
                if (memberPhone != null) {
                    // A member_price of 0 or less falls back to the normal sale price.
                    if (useMemberPrice[0]) ln.memberPrice = g.getDouble("member_price") > 0 ? g.getDouble("member_price") : ln.origPrice;
                    else if (catDiscount[0] > 0 && catDiscount[0] < 100) ln.memberPrice = round2(ln.origPrice * catDiscount[0] / 100.0);
                }
                lines.add(ln);
            }

            // 是否改价
            boolean anyChange = false;
            for (CheckoutLine line : lines) if (priceChanged(line)) { anyChange = true; break; }
            if (anyChange) {
                // 改价权限
                for (CheckoutLine line : lines) if (priceChanged(line) && !s.permissions.contains("POS_PRICE_CHANGE")) throw ApiException.noPermission();
                // 改价幅度上限
                double limit = configDouble(ctx, "price_change_limit", 0);
                // A limit of 0, or no config value, turns the cap off.
                if (limit > 0) {
                    for (CheckoutLine line : lines) {
                        if (!priceChanged(line)) continue;
                        // A zero or negative original price makes any change exceed every positive
                        // limit. For example, orig 10.00 to 8.00 is 20%, which a 15% limit
                        // rejects.
                        double pct = line.origPrice <= 0 ? Double.MAX_VALUE : Math.abs(line.price - line.origPrice) / line.origPrice * 100.0;
                        if (pct > limit) throw ApiException.badRequest(String.format("改价幅度 %.2f%% 超过上限 %.2f%%: %s", pct, limit, line.name));
                    }
                }
            }

            double total = 0;
            // Each line is rounded before summing, matching the subtotal stored in sale_items. For
            // example, 0.333 × 12.99 = 4.32567, which becomes 4.33.
            for (CheckoutLine line : lines) total += round2(line.price * line.qty);
            total = round2(total);
            // The discount may equal the total, making payable 0.
            if (discount > total + 1e-9) throw ApiException.badRequest("优惠不能大于合计");
            double payable = round2(total - discount);

            if (comboPay) {
                double paySum = 0;
                for (double a : payAmounts) paySum += a;
                // Each combo amount was already rounded to 2 decimals. For example, payable 30.00
                // needs cash 10.00 + balance 20.00; 29.99 is rejected.
                if (Math.abs(round2(paySum) - payable) > 1e-6)
                    throw ApiException.badRequest("支付明细合计 " + CsvUtil.fmt(round2(paySum)) + " 与实付金额 " + CsvUtil.fmt(payable) + " 不一致");
            } else {
                // A single payment carries a placeholder 0 until payable is known; here it becomes
                // the whole payable.
                payAmounts.set(0, payable);
            }
            // 余额支付必须有会员（按所有余额支付明细累加）
            double balancePartRaw = 0;
            for (int i = 0; i < payMethods.size(); i++) if ("余额".equals(payMethods.get(i))) balancePartRaw += payAmounts.get(i);
            double balancePart = round2(balancePartRaw);
            // Above 0.005 means at least one cent after rounding. Balance needs a member to debit.
            if (balancePart > 0.005 && memberPhone == null) throw ApiException.badRequest("余额支付必须录入会员");

            final StringBuilder mbb = new StringBuilder();
            for (int i = 0; i < payMethods.size(); i++) {
                if (i > 0) mbb.append(" + ");
                mbb.append(payMethods.get(i));
                // Combo labels include amounts, as in "现金 10.00 + 余额 20.00". A single payment
                // stores only the method name, and its pay_breakdown is null.
                if (comboPay) mbb.append(" ").append(String.format(java.util.Locale.CHINA, "%.2f", payAmounts.get(i)));
            }
            final String breakdownJson;
            if (comboPay) {
                JsonArray ba = new JsonArray();
                for (int i = 0; i < payMethods.size(); i++) {
                    JsonObject pj = new JsonObject(); pj.addProperty("method", payMethods.get(i)); pj.addProperty("amount", payAmounts.get(i)); ba.add(pj);
                }
                breakdownJson = ba.toString();
            } else {
                breakdownJson = null;
            }
            final String nowStr = Seeder.now();
            final String fPayMethod = mbb.toString();
            final String fPayBreakdown = breakdownJson;
            final boolean allowNegFinal = negativeStockAllowed(ctx);
            final String fMemberPhone = memberPhone;
            final double fTotal = total;
            final double[] earned = {0};
            // One-element arrays carry results out of the transaction lambda, whose captured
            // locals must be effectively final.
            final String[] orderNoHolder = new String[1];

            // All writes below share one transaction, so a stock, balance or member failure on any
            // line throws and leaves no partial sale, stock flow or points record.
            ctx.db.db().inTransaction(() -> {
                String orderNo = nextSaleOrderNo(ctx);
                orderNoHolder[0] = orderNo;
                // 库存扣减与库存流水（记录当时成本价）
                for (CheckoutLine line : lines) {
                    // Goods are re-read inside the transaction so the stock check and cost use
                    // current values, not the rows read during validation.
                    Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", line.barcode).first();
                    if (g == null) throw ApiException.notFound("未找到商品: " + line.barcode);
                    double inStock = g.getDouble("stock_qty");
                    double costMoment = g.getDouble("cost_price");
                    // Cost is captured before the manage_stock skip, so sale_items records cost
                    // even for goods without stock tracking.
                    line.cost = costMoment;
                    if (!g.getBoolean("manage_stock")) continue;
                    // The 1e-9 tolerance lets fractional weight quantities equal to the remaining
                    // stock pass despite floating-point error.
                    if (line.qty > inStock + 1e-9 && !allowNegFinal)
                        throw ApiException.conflict("库存不足: " + line.name + "（剩余 " + CsvUtil.fmt(inStock) + "）");
                    // Stock is kept to 4 decimals so weighed quantities like 0.3335 survive
                    // repeated deductions without drift.
                    double newStock = round4(inStock - line.qty);
                    ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", newStock, line.barcode);
                    ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                            line.barcode, "销售出库", orderNo, -line.qty, null, costMoment, round2(-line.qty * costMoment), newStock, s.username, nowStr);
                }
                // 改价留痕
                for (CheckoutLine line : lines)
                    if (priceChanged(line))
                        ctx.db.db().exec("INSERT INTO price_change_flow(order_no, barcode, orig_price, new_price, operator, create_time) VALUES(?,?,?,?,?,?)",
                                orderNo, line.barcode, line.origPrice, line.price, s.username, nowStr);
                // 会员运营：余额扣款 / 积分累计
                if (fMemberPhone != null) {
                    Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fMemberPhone).first();
                    if (m == null) throw ApiException.notFound("未找到会员: " + fMemberPhone);
                    // Balance is re-checked against the member row read inside the transaction;
                    // balancePart itself was fixed before it.
                    if (balancePart > 0.005) {
                        double bal = m.getDouble("balance");
                        if (bal < balancePart - 1e-9)
                            throw ApiException.conflict("余额不足（余额 " + CsvUtil.fmt(bal) + "，需支付 " + CsvUtil.fmt(balancePart) + "）");
                        ctx.db.db().exec("UPDATE members SET balance = balance - ? WHERE phone = ?", balancePart, fMemberPhone);
                    }
                    // Points are based on the full payable, including any part paid from balance.
                    double pts = pointsByRule(ctx, payable);
                    if (pts > 0) {
                        ctx.db.db().exec("UPDATE members SET points = points + ? WHERE phone = ?", pts, fMemberPhone);
                        ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                                fMemberPhone, pts, "消费获得", orderNo, s.username, nowStr);
                    }
                    earned[0] = pts;
                }
                // points_paid is always 0 on this path.
                ctx.db.db().exec("INSERT INTO sales(order_no, total, discount, payable, pay_method, member_phone, points_earned, points_paid, operator, status, create_time, pay_breakdown) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                        orderNo, fTotal, discount, payable, fPayMethod, fMemberPhone, earned[0], 0, s.username, "完成", nowStr, fPayBreakdown);
                for (CheckoutLine line : lines)
                    ctx.db.db().exec("INSERT INTO sale_items(order_no, barcode, name, price, orig_price, qty, is_weight, subtotal, cost_price) VALUES(?,?,?,?,?,?,?,?,?)",
                            orderNo, line.barcode, line.name, line.price, line.origPrice, line.qty, line.isWeight ? 1 : 0,
                            round2(line.price * line.qty), line.cost);
            });

            // The receipt is built from the stored rows after the transaction completes.
            JsonObject receipt = saleReceiptJson(ctx.db.db(), orderNoHolder[0]);
            boolean selfPrint = req.bodyBool("selfPrint", false);
            boolean hasCashPay = false;
            for (String pm0 : payMethods) if ("现金".equals(pm0)) { hasCashPay = true; break; }
            // With selfPrint the client is told to print and open the drawer. Otherwise the server
            // drives the devices. The drawer opens only when a cash payment is present.
            if (selfPrint) {
                if (DeviceStub.autoPrint()) receipt.addProperty("clientPrint", true);
                if (hasCashPay) receipt.addProperty("clientOpenDrawer", true);
            } else {
                if (DeviceStub.autoPrint()) DeviceStub.print(com.pos.standalone.common.EscPos.receipt(receipt));
                if (hasCashPay) DeviceStub.openDrawer();
            }
            return ApiResponse.ok(receipt);
        }
    }

    private static class RoleUpdateHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            String name = req.bodyString("name") == null ? "" : req.bodyString("name").trim();
            java.util.List<String> perms = jsonStringArray(req.body, "perms");
            validatePerms(perms);
            if (ctx.db.db().query("SELECT name FROM roles WHERE name = ?", name).isEmpty()) throw ApiException.notFound("角色不存在");
            // Built-in roles are rejected only after the existence check, so an unknown name
            // reports not found.
            if (isBuiltInRole(ctx, name)) throw ApiException.badRequest("内置角色不可修改");
            // Permissions are replaced wholesale. An empty perms list leaves the role with none,
            // and the delete and inserts succeed or fail together.
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("DELETE FROM role_permissions WHERE role = ?", name);
                for (String p : perms) ctx.db.db().exec("INSERT INTO role_permissions(role, perm) VALUES(?,?)", name, p);
            });
            audit(ctx, operatorOf(req, ctx), "role.update", name, "权限 " + perms.size() + " 项");
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class RoleSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            String name = req.bodyString("name") == null ? "" : req.bodyString("name").trim();
            if (name.isEmpty()) throw ApiException.badRequest("角色名不能为空");
            java.util.List<String> perms = jsonStringArray(req.body, "perms");
            validatePerms(perms);
            // Duplicate names conflict. New roles are always stored as not built in.
            if (!ctx.db.db().query("SELECT name FROM roles WHERE name = ?", name).isEmpty()) throw ApiException.conflict("角色已存在: " + name);
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("INSERT INTO roles(name, built_in) VALUES(?,0)", name);
                for (String p : perms) ctx.db.db().exec("INSERT INTO role_permissions(role, perm) VALUES(?,?)", name, p);
            });
            audit(ctx, operatorOf(req, ctx), "role.save", name, "权限 " + perms.size() + " 项");
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class RoleListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            JsonArray arr = new JsonArray();
            // Built-in roles are listed first, then by name. Permissions are fetched with one
            // query per role.
            for (Row r : ctx.db.db().query("SELECT name, built_in FROM roles ORDER BY built_in DESC, name")) {
                JsonObject o = new JsonObject();
                o.addProperty("name", r.getString("name"));
                o.addProperty("builtIn", r.getBoolean("built_in"));
                JsonArray perms = new JsonArray();
                for (Row row : ctx.db.db().query("SELECT perm FROM role_permissions WHERE role = ? ORDER BY perm", r.getString("name")))
                    perms.add(row.getString("perm"));
                o.add("perms", perms);
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class RoleDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            String name = req.pathParam("name");
            // The checks run in this order: existence, then built-in, then accounts still
            // assigned. Deletion is reached only when all three pass.
            if (ctx.db.db().query("SELECT name FROM roles WHERE name = ?", name).isEmpty())
                throw ApiException.notFound("角色不存在");
            if (isBuiltInRole(ctx, name)) throw ApiException.badRequest("内置角色不可删除");
            if (!ctx.db.db().query("SELECT username FROM users WHERE role = ?", name).isEmpty())
                throw ApiException.conflict("角色下仍有账号，请先转移或删除账号");
            // Permissions and the role are removed together, so a failure cannot leave permission
            // rows for a role that is gone. The audit entry is written only after the transaction
            // returns.
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("DELETE FROM role_permissions WHERE role = ?", name);
                ctx.db.db().exec("DELETE FROM roles WHERE name = ?", name);
            });
            audit(ctx, operatorOf(req, ctx), "role.delete", name, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class ReportStockFlowHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            // Both ends of the report range are inclusive.
            String[] r = reportRange(req);
            String kw = req.queryParam("kw");
            StringBuilder where = new StringBuilder(
                    " FROM stock_flow f LEFT JOIN goods g ON g.barcode = f.barcode WHERE f.create_time >= ? AND f.create_time <= ?");
            List<Object> args = new ArrayList<>();
            args.add(r[0]);
            args.add(r[1]);
            if (kw != null && !kw.trim().isEmpty()) {
                where.append(" AND (f.barcode LIKE ? OR g.name LIKE ?)");
                // The pattern is added twice because barcode and goods name each have their own
                // placeholder.
                args.add("%" + kw.trim() + "%");
                args.add("%" + kw.trim() + "%");
            }
            // The totals use the same WHERE text and argument list as the row query below. Any
            // condition added to where must push its arguments onto args in placeholder order.
            Row t = ctx.db.db().query(
                    "SELECT COUNT(*) c, IFNULL(SUM(CASE WHEN f.qty > 0 THEN f.qty ELSE 0 END),0) iq, " +
                            "IFNULL(SUM(CASE WHEN f.qty > 0 THEN f.amount ELSE 0 END),0) ia, " +
                            "IFNULL(SUM(CASE WHEN f.qty < 0 THEN -f.qty ELSE 0 END),0) oq, " +
                            "IFNULL(SUM(CASE WHEN f.qty < 0 THEN -f.amount ELSE 0 END),0) oa" + where,
                    args.toArray()).first();
            JsonObject o = new JsonObject();
            o.addProperty("count", t.getLong("c"));
            o.addProperty("inQty", round4(t.getDouble("iq")));
            o.addProperty("inAmount", round2(t.getDouble("ia")));
            o.addProperty("outQty", round4(t.getDouble("oq")));
            o.addProperty("outAmount", round2(t.getDouble("oa")));
            JsonArray rows = new JsonArray();
            // Rows are capped at the 500 highest ids, while the totals above cover every matching
            // flow.
            for (Row f : ctx.db.db().query("SELECT f.*, g.name gname" + where +
                    " ORDER BY f.id DESC LIMIT 500", args.toArray())) {
                double qty = f.getDouble("qty");
                double inPrice = f.getDouble("in_price");
                JsonObject g = new JsonObject();
                g.addProperty("createTime", f.getString("create_time"));
                g.addProperty("barcode", f.getString("barcode"));
                g.addProperty("name", f.getString("gname"));
                g.addProperty("bizType", f.getString("biz_type"));
                g.addProperty("qty", qty);
                // The inbound price is shown when it is above zero; otherwise the row falls back
                // to cost_price.
                g.addProperty("price", inPrice > 0 ? inPrice : f.getDouble("cost_price"));
                g.addProperty("amount", f.getDouble("amount"));
                g.addProperty("balanceQty", f.getDouble("balance_qty"));
                g.addProperty("bizNo", f.getString("biz_no"));
                g.addProperty("operator", f.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    private static class ReportStockDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] r = reportRange(req);
            return ApiResponse.ok(stockDetailArray(ctx, r, req.queryParam("category"), req.queryParam("kw")));
        }
    }

    private static class ReportSalesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] r = reportRange(req);
            String kw = kwOf(req);
            long orders;
            double total, discount, payable, cost;
            if (kw == null) {
                // The subquery's placeholders come first in the SQL text, so the first r[0], r[1]
                // pair binds to the subquery and the second to the outer sales filter. The order
                // count comes from sales, so orders with no items are still counted.
                Row s = ctx.db.db().query("SELECT COUNT(*) c, " +
                        "(SELECT IFNULL(SUM(si.orig_price * si.qty),0) FROM sale_items si " +
                        "JOIN sales s2 ON si.order_no = s2.order_no WHERE s2.create_time >= ? AND s2.create_time <= ?) t " +
                        "FROM sales WHERE create_time >= ? AND create_time <= ?", r[0], r[1], r[0], r[1]).first();
                Row c = ctx.db.db().query("SELECT IFNULL(SUM(si.qty * si.cost_price),0) cost FROM sale_items si " +
                        "JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?", r[0], r[1]).first();
                // With no keyword every line of every order counts, so the whole order discount
                // from sales is added unsplit to the line-level markdowns (orig_price * qty -
                // subtotal).
                Row dc = ctx.db.db().query("SELECT " +
                        "(SELECT IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) FROM sale_items si " +
                        "JOIN sales sa ON si.order_no = sa.order_no WHERE sa.create_time >= ? AND sa.create_time <= ?) rd, " +
                        "(SELECT IFNULL(SUM(discount),0) FROM sales WHERE create_time >= ? AND create_time <= ?) sd",
                        r[0], r[1], r[0], r[1]).first();
                orders = s.getLong("c");
                total = s.getDouble("t");
                // Discount, payable and cost are rounded to 2 places, but total is returned
                // unrounded.
                discount = round2(dc.getDouble("rd") + dc.getDouble("sd"));
                payable = round2(total - discount);
                cost = round2(c.getDouble("cost"));
            } else {
                String like = "%" + kw + "%";
                // The join yields one row per line, so orders must be counted with DISTINCT.
                // Otherwise an order with three matching lines would count three times.
                Row s = ctx.db.db().query("SELECT COUNT(DISTINCT si.order_no) c, " +
                        "IFNULL(SUM(si.orig_price * si.qty),0) t, " +
                        "IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) rd, " +
                        "IFNULL(SUM(CASE WHEN sa.total > 0 THEN sa.discount * si.subtotal / sa.total ELSE 0 END),0) od, " +
                        "IFNULL(SUM(si.qty * si.cost_price),0) cst " +
                        "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                        "WHERE sa.create_time >= ? AND sa.create_time <= ? AND (si.barcode LIKE ? OR si.name LIKE ?)",
                        r[0], r[1], like, like).first();
                orders = s.getLong("c");
                total = s.getDouble("t");
                discount = round2(s.getDouble("rd") + s.getDouble("od"));
                payable = round2(total - discount);
                cost = round2(s.getDouble("cst"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", orders);
            o.addProperty("total", total);
            o.addProperty("discount", discount);
            o.addProperty("payable", payable);
            o.addProperty("cost", cost);
            // Profit is payable minus the cost recorded on each sold line.
            o.addProperty("profit", round2(payable - cost));
            StringBuilder rowSql = new StringBuilder(
                    "SELECT si.barcode bc, MAX(si.name) nm, SUM(si.qty) q, SUM(si.orig_price * si.qty) amt, " +
                    "SUM(si.orig_price * si.qty - si.subtotal) rd, " +
                    "SUM(CASE WHEN sa.total > 0 THEN sa.discount * si.subtotal / sa.total ELSE 0 END) od " +
                    "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                    "WHERE sa.create_time >= ? AND sa.create_time <= ?");
            List<Object> rowArgs = new ArrayList<>();
            rowArgs.add(r[0]);
            rowArgs.add(r[1]);
            if (kw != null) { rowSql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
                rowArgs.add("%" + kw + "%"); rowArgs.add("%" + kw + "%"); }
            // The top 500 barcodes are kept, ranked by gross amount before discounts.
            rowSql.append(" GROUP BY si.barcode ORDER BY amt DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row rw : ctx.db.db().query(rowSql.toString(), rowArgs.toArray())) {
                JsonObject g = new JsonObject();
                double amount = round2(rw.getDouble("amt"));
                double rowDiscount = round2(rw.getDouble("rd") + rw.getDouble("od"));
                g.addProperty("barcode", rw.getString("bc"));
                g.addProperty("name", rw.getString("nm"));
                g.addProperty("qty", round4(rw.getDouble("q")));
                g.addProperty("amount", amount);
                g.addProperty("discount", rowDiscount);
                g.addProperty("paid", round2(amount - rowDiscount));
                rows.add(g);
            }
            // The distinct-barcode count is queried separately, so goodsCount stays correct when
            // rows is capped at 500.
            StringBuilder gcSql = new StringBuilder(
                    "SELECT COUNT(DISTINCT si.barcode) c FROM sale_items si " +
                    "JOIN sales sa ON si.order_no = sa.order_no " +
                    "WHERE sa.create_time >= ? AND sa.create_time <= ?");
            List<Object> gcArgs = new ArrayList<>();
            gcArgs.add(r[0]); gcArgs.add(r[1]);
            if (kw != null) {
                gcSql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
                gcArgs.add("%" + kw + "%"); gcArgs.add("%" + kw + "%");
            }
            o.addProperty("goodsCount", ctx.db.db().query(gcSql.toString(), gcArgs.toArray())
                    .first().getLong("c"));
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    private static class ReportSalesGoodsFlowHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String barcode = req.queryParam("barcode");
            // A barcode is required and is trimmed, then matched exactly rather than with LIKE.
            if (barcode == null || barcode.trim().isEmpty())
                throw ApiException.badRequest("条码不能为空");
            String[] r = reportRange(req);
            JsonArray arr = new JsonArray();
            for (Row rw : ctx.db.db().query(
                    "SELECT si.qty, si.price, si.subtotal, si.orig_price, sa.order_no, sa.create_time, " +
                            "sa.total sa_total, sa.discount sa_disc " +
                            "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                            "WHERE si.barcode = ? AND sa.create_time >= ? AND sa.create_time <= ? " +
                            "ORDER BY sa.create_time DESC, si.id DESC LIMIT 500",
                    barcode.trim(), r[0], r[1])) {
                JsonObject o = new JsonObject();
                double subtotal = rw.getDouble("subtotal");
                double saTotal = rw.getDouble("sa_total");
                // This is the same proportional split of the order discount as in the summary
                // queries, done per line in Java. A zero or negative order total gets no share.
                double share = saTotal > 0 ? rw.getDouble("sa_disc") * subtotal / saTotal : 0;
                double rowDisc = rw.getDouble("orig_price") * rw.getDouble("qty") - subtotal;
                // The amount is the gross line value at original price. Paid is that amount minus
                // the line markdown plus its share of the order discount.
                double amount = round2(rw.getDouble("orig_price") * rw.getDouble("qty"));
                double rowDiscount = round2(rowDisc + share);
                o.addProperty("createTime", rw.getString("create_time"));
                o.addProperty("orderNo", rw.getString("order_no"));
                o.addProperty("qty", rw.getDouble("qty"));
                o.addProperty("price", rw.getDouble("orig_price"));
                o.addProperty("subtotal", amount);
                o.addProperty("discount", rowDiscount);
                o.addProperty("paid", round2(amount - rowDiscount));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class ReportSalesDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] r = reportRange(req);
            String kw = kwOf(req);
            long orders;
            double amount, discount, paid;
            if (kw == null) {
                Row t = ctx.db.db().query("SELECT COUNT(DISTINCT si.order_no) c, " +
                        "IFNULL(SUM(si.orig_price * si.qty),0) a, " +
                        "IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) rd " +
                        "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                        "WHERE sa.create_time >= ? AND sa.create_time <= ?", r[0], r[1]).first();
                Row sd = ctx.db.db().query("SELECT IFNULL(SUM(discount),0) d FROM sales " +
                        "WHERE create_time >= ? AND create_time <= ?", r[0], r[1]).first();
                orders = t.getLong("c");
                amount = t.getDouble("a");
                // Without a keyword, the full order-level discount is added as stored rather than
                // apportioned.
                discount = round2(t.getDouble("rd") + sd.getDouble("d"));
                paid = round2(amount - discount);
            } else {
                String like = "%" + kw + "%";
                Row t = ctx.db.db().query("SELECT COUNT(DISTINCT si.order_no) c, " +
                        "IFNULL(SUM(si.orig_price * si.qty),0) a, " +
                        "IFNULL(SUM(si.orig_price * si.qty - si.subtotal),0) rd, " +
                        "IFNULL(SUM(CASE WHEN sa.total > 0 THEN sa.discount * si.subtotal / sa.total ELSE 0 END),0) od " +
                        "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                        "WHERE sa.create_time >= ? AND sa.create_time <= ? AND (si.barcode LIKE ? OR si.name LIKE ?)",
                        r[0], r[1], like, like).first();
                orders = t.getLong("c");
                amount = t.getDouble("a");
                discount = round2(t.getDouble("rd") + t.getDouble("od"));
                paid = round2(amount - discount);
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", orders);
            o.addProperty("amount", amount);
            o.addProperty("discount", discount);
            o.addProperty("paid", paid);
            StringBuilder sql = new StringBuilder(
                    "SELECT si.barcode, si.name, si.qty, si.price, si.subtotal, si.orig_price, " +
                            "sa.order_no, sa.create_time, sa.operator, sa.total sa_total, sa.discount sa_disc " +
                            "FROM sale_items si JOIN sales sa ON si.order_no = sa.order_no " +
                            "WHERE sa.create_time >= ? AND sa.create_time <= ?");
            List<Object> args = new ArrayList<>();
            args.add(r[0]); args.add(r[1]);
            if (kw != null) { sql.append(" AND (si.barcode LIKE ? OR si.name LIKE ?)");
                args.add("%" + kw + "%"); args.add("%" + kw + "%"); }
            // The detail rows are capped at 500 lines, while the summary figures above cover the
            // whole range.
            sql.append(" ORDER BY sa.create_time DESC, si.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row rw : ctx.db.db().query(sql.toString(), args.toArray())) {
                JsonObject g = new JsonObject();
                double subtotal = rw.getDouble("subtotal");
                double saTotal = rw.getDouble("sa_total");
                double share = saTotal > 0 ? rw.getDouble("sa_disc") * subtotal / saTotal : 0;
                double rowDisc = rw.getDouble("orig_price") * rw.getDouble("qty") - subtotal;
                double lineAmount = round2(rw.getDouble("orig_price") * rw.getDouble("qty"));
                double rowDiscount = round2(rowDisc + share);
                g.addProperty("createTime", rw.getString("create_time"));
                g.addProperty("orderNo", rw.getString("order_no"));
                g.addProperty("barcode", rw.getString("barcode"));
                g.addProperty("name", rw.getString("name"));
                g.addProperty("qty", rw.getDouble("qty"));
                g.addProperty("price", rw.getDouble("orig_price"));
                g.addProperty("subtotal", lineAmount);
                g.addProperty("discount", rowDiscount);
                g.addProperty("paid", round2(lineAmount - rowDiscount));
                g.addProperty("operator", rw.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表充值统计/明细（按 phone 或会员名模糊，可选）。充值、退款各一条 SQL 汇总 + 一条 SQL 明细。 */
    private static class ReportRechargeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // The permission is checked before any query runs.
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            // Both bounds are inclusive: create_time >= r[0] and <= r[1].
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t; Row rt;
            if (mkw == null) {
                // SUM over no rows gives NULL, so IFNULL turns an empty range into 0. An aggregate
                // without GROUP BY always returns one row, so first() has a row to read.
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(amount),0) a, IFNULL(SUM(bonus),0) b FROM recharges WHERE type = 'recharge' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
                rt = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(amount),0) a FROM recharges WHERE type = 'refund' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                // The same pattern is bound twice, once for the phone and once for the name, in
                // the order of the placeholders.
                String like = "%" + mkw + "%";
                // Joining members on phone assumes at most one member row per phone. A second row
                // with the same phone would count each recharge twice in COUNT and SUM. IFNULL on
                // the name keeps recharges with no member row matchable by phone alone.
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(rc.amount),0) a, IFNULL(SUM(rc.bonus),0) b FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.type = 'recharge' AND rc.create_time >= ? AND rc.create_time <= ? AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
                rt = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(rc.amount),0) a FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.type = 'refund' AND rc.create_time >= ? AND rc.create_time <= ? AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", t.getLong("c"));
            o.addProperty("amount", t.getDouble("a"));
            o.addProperty("bonus", t.getDouble("b"));
            o.addProperty("refundCount", rt.getLong("c"));
            o.addProperty("refundAmount", rt.getDouble("a"));
            // The detail is not filtered by type, so it lists recharges and refunds together,
            // unlike the two summary queries.
            StringBuilder sb = new StringBuilder("SELECT rc.*, m.name nm FROM recharges rc LEFT JOIN members m ON m.phone = rc.phone WHERE rc.create_time >= ? AND rc.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            // ps must match the placeholders in order: the two range bounds first, then the two
            // keyword patterns.
            if (mkw != null) { sb.append(" AND (rc.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            // The detail is capped at 500 rows but the totals cover every matching row, so totals
            // can exceed the sum of the listed rows.
            sb.append(" ORDER BY rc.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("phone", row.getString("phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("type", row.getString("type"));
                g.addProperty("amount", row.getDouble("amount"));
                g.addProperty("bonus", row.getDouble("bonus"));
                g.addProperty("payMethod", row.getString("pay_method"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表价格修改流水（按商品条码/名称模糊，可选）。 */
    private static class ReportPriceChangeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String kw = ApiServer.kwOf(req);
            StringBuilder sb = new StringBuilder("SELECT p.*, g.name nm FROM price_change_flow p LEFT JOIN goods g ON g.barcode = p.barcode WHERE p.create_time >= ? AND p.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (kw != null) { sb.append(" AND (p.barcode LIKE ? OR IFNULL(g.name,'') LIKE ?)"); ps.add("%" + kw + "%"); ps.add("%" + kw + "%"); }
            // This report has no row cap, so a wide range returns every change in it.
            sb.append(" ORDER BY p.id DESC");
            JsonArray arr = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject o = new JsonObject();
                o.addProperty("orderNo", row.getString("order_no"));
                o.addProperty("barcode", row.getString("barcode"));
                o.addProperty("name", row.getString("nm"));
                o.addProperty("origPrice", row.getDouble("orig_price"));
                o.addProperty("newPrice", row.getDouble("new_price"));
                // diff is new price minus old, so a cut is negative. For example, 12.5 to 9.9
                // gives -2.6. round2 removes double noise such as -2.5999999.
                o.addProperty("diff", ApiServer.round2(row.getDouble("new_price") - row.getDouble("orig_price")));
                o.addProperty("operator", row.getString("operator"));
                o.addProperty("createTime", row.getString("create_time"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 报表积分流水（按 phone 或会员名模糊，可选）。一条 SQL 汇总 + 一条 SQL 明细，明细用相关子查询由当前积分倒推每笔后的余额。 */
    private static class ReportPointsHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                // Changes are split by sign, and spending is reported as a positive number. For
                // entries of +10, -4 and +6, income is 16 and expense is 4.
                t = ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN chg > 0 THEN chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN chg < 0 THEN -chg ELSE 0 END),0) exp FROM points_flow WHERE create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT IFNULL(SUM(CASE WHEN pf.chg > 0 THEN pf.chg ELSE 0 END),0) inc, IFNULL(SUM(CASE WHEN pf.chg < 0 THEN -pf.chg ELSE 0 END),0) exp FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone WHERE pf.create_time >= ? AND pf.create_time <= ? AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("income", t.getDouble("inc")); o.addProperty("expense", t.getDouble("exp"));
            // The balance after each entry is worked back from the member's current points. It
            // takes members.points and subtracts the sum of that phone's entries with a higher id.
            // For example, 120 current points minus 30 in later entries gives 90. The subquery is
            // not limited to the report range, so changes made after the range end are still
            // subtracted. The figure is right only if id order follows time order and every change
            // to members.points is also written to points_flow.
            StringBuilder sb = new StringBuilder("SELECT pf.*, m.name nm, m.points mp, g.name gname, (SELECT IFNULL(SUM(p2.chg),0) FROM points_flow p2 WHERE p2.phone = pf.phone AND p2.id > pf.id) later FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone LEFT JOIN goods g ON g.barcode = pf.goods_barcode WHERE pf.create_time >= ? AND pf.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            sb.append(" ORDER BY pf.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("phone", row.getString("phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("chg", row.getDouble("chg"));
                // mp is null when no members row matches the phone through the LEFT JOIN. The
                // balance is then sent as JSON null rather than a number worked from a missing
                // base.
                if (row.isNull("mp")) g.add("balance", JsonNull.INSTANCE);
                else g.addProperty("balance", round4(row.getDouble("mp") - row.getDouble("later")));
                g.addProperty("reason", row.getString("reason"));
                g.addProperty("goodsBarcode", row.getString("goods_barcode"));
                g.addProperty("goodsName", row.getString("gname"));
                g.addProperty("bizNo", row.getString("biz_no"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表积分兑换：points=reason='积分兑换' 的 -chg 汇总。一条 SQL 汇总 + 一条会员名连接明细。 */
    private static class ReportPointsExchangeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                // Only rows whose reason equals this exact literal count as an exchange. Entries
                // written with any other reason text are left out. mc counts distinct phones, so
                // one member with three exchanges counts once.
                t = ctx.db.db().query("SELECT COUNT(*) c, COUNT(DISTINCT phone) mc, IFNULL(SUM(CASE WHEN chg < 0 THEN -chg ELSE 0 END),0) p FROM points_flow WHERE reason = '积分兑换' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT COUNT(*) c, COUNT(DISTINCT pf.phone) mc, IFNULL(SUM(CASE WHEN pf.chg < 0 THEN -pf.chg ELSE 0 END),0) p FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone WHERE pf.reason = '积分兑换' AND pf.create_time >= ? AND pf.create_time <= ? AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", t.getLong("c")); o.addProperty("memberCount", t.getLong("mc"));
            o.addProperty("points", t.getDouble("p"));
            StringBuilder sb = new StringBuilder("SELECT pf.*, m.name nm, g.name gname FROM points_flow pf LEFT JOIN members m ON m.phone = pf.phone LEFT JOIN goods g ON g.barcode = pf.goods_barcode WHERE pf.reason = '积分兑换' AND pf.create_time >= ? AND pf.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (pf.phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            sb.append(" ORDER BY pf.id DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("phone", row.getString("phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("barcode", row.getString("goods_barcode"));
                g.addProperty("goodsName", row.getString("gname"));
                // chg is negative for an exchange, so it is negated to show points spent as a
                // positive value. For example, -200 is shown as 200.
                g.addProperty("points", -row.getDouble("chg"));
                g.addProperty("bizNo", row.getString("biz_no"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表会员消费：按 member_phone 分组聚合 sales。一条 SQL 汇总 + 一条 SQL 分组明细。 */
    private static class ReportMemberConsumeHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                // Sales with a NULL or empty member_phone are not member sales and are excluded
                // from both the totals and the detail.
                t = ctx.db.db().query("SELECT COUNT(DISTINCT member_phone) mc, COUNT(*) c, IFNULL(SUM(payable),0) a, IFNULL(SUM(points_paid),0) pp, IFNULL(SUM(points_earned),0) pe FROM sales WHERE member_phone IS NOT NULL AND member_phone <> '' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT COUNT(DISTINCT s.member_phone) mc, COUNT(*) c, IFNULL(SUM(s.payable),0) a, IFNULL(SUM(s.points_paid),0) pp, IFNULL(SUM(s.points_earned),0) pe FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ? AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("memberCount", t.getLong("mc")); o.addProperty("orders", t.getLong("c"));
            o.addProperty("amount", t.getDouble("a")); o.addProperty("pointsPaid", t.getDouble("pp")); o.addProperty("pointsEarned", t.getDouble("pe"));
            StringBuilder sb = new StringBuilder("SELECT s.member_phone ph, m.name nm, COUNT(*) c, IFNULL(SUM(s.payable),0) amt, IFNULL(SUM(s.points_paid),0) pp, IFNULL(SUM(s.points_earned),0) pe FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            // Rows are grouped per phone and ranked by spend, so the cap keeps the 500
            // highest-spending members. Totals still include all members.
            sb.append(" GROUP BY s.member_phone ORDER BY amt DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("phone", row.getString("ph"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("orders", row.getLong("c"));
                g.addProperty("amount", row.getDouble("amt"));
                g.addProperty("pointsPaid", row.getDouble("pp"));
                g.addProperty("pointsEarned", row.getDouble("pe"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表会员消费明细：sales 平铺（有 member_phone）。一条 SQL 汇总 + 一条 SQL 明细。 */
    private static class ReportMemberConsumeDetailHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            String[] r = ApiServer.reportRange(req); String mkw = ApiServer.mkwOf(req);
            Row t;
            if (mkw == null) {
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(payable),0) a FROM sales WHERE member_phone IS NOT NULL AND member_phone <> '' AND create_time >= ? AND create_time <= ?", r[0], r[1]).first();
            } else {
                String like = "%" + mkw + "%";
                t = ctx.db.db().query("SELECT COUNT(*) c, IFNULL(SUM(s.payable),0) a FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ? AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)", r[0], r[1], like, like).first();
            }
            JsonObject o = new JsonObject();
            o.addProperty("orders", t.getLong("c")); o.addProperty("amount", t.getDouble("a"));
            StringBuilder sb = new StringBuilder("SELECT s.*, m.name nm FROM sales s LEFT JOIN members m ON m.phone = s.member_phone WHERE s.member_phone IS NOT NULL AND s.member_phone <> '' AND s.create_time >= ? AND s.create_time <= ?");
            List<Object> ps = new ArrayList<Object>();
            ps.add(r[0]); ps.add(r[1]);
            if (mkw != null) { sb.append(" AND (s.member_phone LIKE ? OR IFNULL(m.name,'') LIKE ?)"); ps.add("%" + mkw + "%"); ps.add("%" + mkw + "%"); }
            // The detail is ordered by create_time rather than id, unlike the other detail
            // reports.
            sb.append(" ORDER BY s.create_time DESC LIMIT 500");
            JsonArray rows = new JsonArray();
            for (Row row : ctx.db.db().query(sb.toString(), ps.toArray())) {
                JsonObject g = new JsonObject();
                g.addProperty("createTime", row.getString("create_time"));
                g.addProperty("orderNo", row.getString("order_no"));
                g.addProperty("phone", row.getString("member_phone"));
                g.addProperty("memberName", row.getString("nm"));
                g.addProperty("payable", row.getDouble("payable"));
                g.addProperty("payMethod", row.getString("pay_method"));
                g.addProperty("pointsEarned", row.getDouble("points_earned"));
                g.addProperty("pointsPaid", row.getDouble("points_paid"));
                g.addProperty("operator", row.getString("operator"));
                rows.add(g);
            }
            o.add("rows", rows);
            return ApiResponse.ok(o);
        }
    }

    /** 报表库存：返回 inventoryArray。 */
    private static class ReportInventoryHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_REPORT");
            // Stock is a current snapshot, so this report reads neither the range nor a keyword.
            return ApiResponse.ok(ApiServer.inventoryArray(ctx));
        }
    }

    /** 报表 CSV 导出：按 type 产出 CSV 字符串，不支持的类型报 badRequest。 */
    private static class ReportExportHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // Export needs its own permission, separate from the one for viewing reports.
            ApiServer.requirePerm(req, ctx, "BACK_REPORT_EXPORT");
            // A missing type is null, matches no branch, and ends in badRequest.
            String type = req.queryParam("type");
            String[] r = ApiServer.reportRange(req);
            // Goods-keyed reports filter with kw and member-keyed reports with mkw. Both are read
            // up front so each branch can pick the one it uses.
            String kw = ApiServer.kwOf(req);
            String mkw = ApiServer.mkwOf(req);
            String csv;
            // The type strings here are the public export names. Renaming one breaks any caller
            // that sends the old name.
            if ("sales".equals(type)) csv = ApiServer.salesCsv(ctx, r, kw);
            else if ("price-change".equals(type)) csv = ApiServer.priceChangeCsv(ctx, r, kw);
            else if ("recharge".equals(type)) csv = ApiServer.rechargeCsv(ctx, r, mkw);
            else if ("points".equals(type)) csv = ApiServer.pointsCsv(ctx, r, mkw);
            else if ("cost-detail".equals(type)) csv = ApiServer.costDetailCsv(ctx, r, kw);
            else if ("stock-detail".equals(type)) csv = ApiServer.stockDetailCsv(ctx, r, kw);
            else if ("stock-flow".equals(type)) csv = ApiServer.stockFlowCsv(ctx, r, kw);
            else if ("inventory".equals(type)) csv = ApiServer.inventoryCsv(ctx);
            else if ("member-consume".equals(type)) csv = ApiServer.memberConsumeCsv(ctx, r, mkw);
            else if ("member-consume-detail".equals(type)) csv = ApiServer.memberConsumeDetailCsv(ctx, r, mkw);
            else if ("points-exchange".equals(type)) csv = ApiServer.pointsExchangeCsv(ctx, r, mkw);
            else if ("sales-detail".equals(type)) csv = ApiServer.salesDetailCsv(ctx, r, kw);
            else throw ApiException.badRequest("不支持的报表类型: " + type);
            JsonObject o = new JsonObject();
            o.addProperty("csv", csv);
            return ApiResponse.ok(o);
        }
    }

    // ======================= handlers =======================


    // =====================================================
    // 报表（BACK_REPORT）
    // =====================================================

    /** 单品成本流水：按条码与日期范围列出库存流水。 */
    private static class ReportCostFlowHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String barcode = req.queryParam("barcode");
            // The barcode is trimmed both for this check and for the query.
            if (barcode == null || barcode.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
            String[] range = reportRange(req);
            JsonArray arr = new JsonArray();
            // The LEFT JOIN keeps flows whose goods row no longer exists. Their unit comes back
            // null.
            for (Row f : ctx.db.db().query(
                    "SELECT f.*, g.unit gunit FROM stock_flow f LEFT JOIN goods g ON g.barcode = f.barcode " +
                            "WHERE f.barcode = ? AND f.create_time >= ? AND f.create_time <= ? ORDER BY f.id",
                    barcode.trim(), range[0], range[1])) {
                double q = f.getDouble("qty"), bal = f.getDouble("balance_qty"), pr = f.getDouble("in_price");
                JsonObject it = new JsonObject();
                it.addProperty("createTime", f.getString("create_time"));
                it.addProperty("bizType", f.getString("biz_type"));
                it.addProperty("qty", q);
                // When in_price is 0 or less, the cost price is shown instead.
                it.addProperty("price", pr > 0 ? pr : f.getDouble("cost_price"));
                // balance_qty is the stock after this flow and qty is signed (negative for
                // outflow), so stock before is balance minus qty. For example, a balance of 8
                // after qty -2 gives a before of 10.
                it.addProperty("beforeQty", round4(bal - q));   // 单据前数量
                it.addProperty("afterQty", round4(bal));        // 单据后数量（= 流水余量）
                it.addProperty("amount", f.getDouble("amount"));
                it.addProperty("bizNo", f.getString("biz_no"));
                it.addProperty("operator", f.getString("operator"));
                it.addProperty("unit", f.getString("gunit"));
                arr.add(it);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 日期时段内的商品成本详情（可按分类与关键字过滤）。 */
    private static class ReportCostDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            String[] range = reportRange(req);
            return ApiResponse.ok(costDetailArray(ctx, range, req.queryParam("category"), kwOf(req)));
        }
    }

    // =====================================================
    // 采购
    // =====================================================


    /** 退货单列表（按单号倒序，keyword 匹配退货单号/入库单号）。 */
    private static class PurchaseRefundListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            int limit = 50;
            // A missing or non-numeric limit keeps the default of 50.
            try { if (req.queryParam("limit") != null) limit = Integer.parseInt(req.queryParam("limit").trim()); } catch (NumberFormatException ignored) { }
            // The limit is clamped to 1..500, e.g. 0 becomes 1 and 9999 becomes 500. After that it
            // is a plain int, so it is appended to the SQL directly.
            limit = Math.min(Math.max(limit, 1), 500);
            String kw = trimOrNull(req.queryParam("keyword"));
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM purchase_refunds");
            if (kw != null) { sql.append(" WHERE (refund_no LIKE ? OR order_no LIKE ?)"); args.add("%" + kw + "%"); args.add("%" + kw + "%"); }
            sql.append(" ORDER BY refund_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row o : ctx.db.db().query(sql.toString(), args.toArray())) arr.add(purchaseRefundJson(o));
            return ApiResponse.ok(arr);
        }
    }

    /** 退货单 + 明细。 */
    private static class PurchaseRefundDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            String refundNo = req.pathParam("refundNo");
            Row o = ctx.db.db().query("SELECT * FROM purchase_refunds WHERE refund_no = ?", refundNo).first();
            if (o == null) throw ApiException.notFound("未找到退货单: " + refundNo);
            JsonObject j = purchaseRefundJson(o);
            JsonArray items = new JsonArray();
            for (Row it : ctx.db.db().query(
                    "SELECT * FROM purchase_refund_items WHERE refund_no = ? ORDER BY id", refundNo)) {
                items.add(purchaseRefundItemJson(it));
            }
            j.add("items", items);
            return ApiResponse.ok(j);
        }
    }

    /**
     * 一次创建采购退货单。
     * body：{@code orderNo, supplier, supplierId, remark,
     *        items[{barcode, qty, inPrice}]（qty>0: 退货数量，inPrice: 退货单价）}。
     * <p>整单在一个事务内：管理库存的商品按条码减现存并写一条 {@code 采购退货}（-qty）流水，
     * 每条明细都记一行。某条明细库存不足或商品缺失则报错并回滚全部。
     * 退货单头 purchase_refunds 记录本次退货汇总，并写入审计。</p>
     */
    private static class PurchaseRefundBatchHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "BACK_STOCK_IN");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").size() == 0)
                throw ApiException.badRequest("退货明细不能为空");
            final String orderNo = trimOrNull(req.bodyString("orderNo"));
            final String supplier = trimOrNull(req.bodyString("supplier"));
            // A missing or null supplierId is stored as 0.
            final long supplierId = (req.body.has("supplierId") && !req.body.get("supplierId").isJsonNull()) ? req.body.get("supplierId").getAsLong() : 0;
            final String remark = trimOrNull(req.bodyString("remark"));

            // 校验并整理明细
            final List<String> itemCodes = new ArrayList<>();
            final List<Double> itemQtys = new ArrayList<>();
            final List<Double> itemPrices = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // All items are checked before the transaction starts, so malformed input writes
            // nothing and never reaches refund-number generation.
            for (JsonElement el : req.body.getAsJsonArray("items")) {
                if (!el.isJsonObject()) throw ApiException.badRequest("退货明细格式错误");
                JsonObject it = el.getAsJsonObject();
                String bc = (it.has("barcode") && !it.get("barcode").isJsonNull()) ? it.get("barcode").getAsString().trim() : "";
                if (bc.isEmpty()) throw ApiException.badRequest("退货明细条码不能为空");
                // A barcode may appear only once per refund, so each goods row is decremented at
                // most once per refund.
                if (!seen.add(bc)) throw ApiException.badRequest("同一退货单存在重复条码: " + bc);
                double qty = (it.has("qty") && !it.get("qty").isJsonNull()) ? it.get("qty").getAsDouble() : 0;
                if (qty <= 0) throw ApiException.badRequest("退货数量必须大于 0: " + bc);
                // A missing or null price counts as 0, so a line may have a zero amount.
                double ip = (it.has("inPrice") && !it.get("inPrice").isJsonNull()) ? it.get("inPrice").getAsDouble() : 0;
                if (ip < 0) throw ApiException.badRequest("退货单价不能为负: " + bc);
                itemCodes.add(bc); itemQtys.add(qty); itemPrices.add(ip);
            }
            final String operator = s.username;
            final String now = Seeder.now();

            // These lines are filled inside the transaction and are only returned when it
            // completes.
            final List<JsonObject> items = new ArrayList<>(); // 响应用明细行
            // Slot 0 holds the quantity sum and slot 1 the amount sum. Arrays let the lambda write
            // results the code after it can read.
            final double[] totals = new double[2];
            // This carries the refund number generated inside the transaction out to the response
            // and the audit.
            final String[] noHolder = new String[1];
            // This is read once, before the transaction, and applies to every line.
            final boolean negOk = negativeStockAllowed(ctx);    // 是否允许退货致库存为负

            ctx.db.db().inTransaction(() -> {
                // The number is taken inside the same transaction as the writes that use it.
                String refundNo = nextPurchaseRefundNo(ctx);
                noHolder[0] = refundNo;
                for (int i = 0; i < itemCodes.size(); i++) {
                    String barcode = itemCodes.get(i);
                    double qty = itemQtys.get(i), inPrice = itemPrices.get(i);
                    Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", barcode).first();
                    // Throwing here aborts the whole transaction, including lines already written.
                    if (g == null) throw ApiException.notFound("未找到商品: " + barcode);
                    String name = g.getString("name");
                    // The line amount uses the refund unit price. For example, 3 × 2.5 = 7.50.
                    double amount = round2(qty * inPrice);
                    // Goods that do not manage stock get no stock change and no flow row.
                    if (g.getBoolean("manage_stock")) {
                        double before = g.getDouble("stock_qty");
                        // Rounding to 4 places keeps float drift out of the stored stock. For
                        // example, 10 - 0.3 is stored as 9.7, not 9.700000000000001.
                        double after = round4(before - qty);
                        // 退货超过现存直接拒绝（除非允许负库存）
                        if (!negOk && qty > before + 1e-9) {
                            throw ApiException.conflict("退货数量超过当前库存: " + name + "（现有 " + CsvUtil.fmt(before) + "）");
                        }
                        ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", after, barcode);
                        // The flow row stores -qty and values the amount at the goods cost price,
                        // not the refund price. balance_qty is the new stock, so the cost-flow
                        // report gets before = after + qty back.
                        ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                                barcode, "采购退货", refundNo, -qty, inPrice, g.getDouble("cost_price"), round2(-qty * g.getDouble("cost_price")), after, operator, now);
                    }
                    // 不管库存是否管理都记本单明细
                    ctx.db.db().exec("INSERT INTO purchase_refund_items(refund_no, barcode, name, qty, in_price, amount) VALUES(?,?,?,?,?,?)",
                            refundNo, barcode, name, qty, inPrice, amount);
                    JsonObject line = new JsonObject();
                    line.addProperty("barcode", barcode); line.addProperty("name", name);
                    line.addProperty("qty", qty); line.addProperty("inPrice", inPrice); line.addProperty("amount", amount);
                    items.add(line);
                    // Sums build up unrounded and are rounded only when written and returned.
                    totals[0] += qty; totals[1] += amount;
                }
                // 退货单头
                ctx.db.db().exec("INSERT INTO purchase_refunds(refund_no, order_no, supplier_id, supplier, item_count, total_qty, total_amount, operator, remark, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                        refundNo, orderNo, supplierId, supplier, itemCodes.size(), round4(totals[0]), round2(totals[1]), operator, remark, now);
            });

            JsonObject o = new JsonObject();
            o.addProperty("refundNo", noHolder[0]);
            o.addProperty("itemCount", itemCodes.size());
            o.addProperty("totalQty", round4(totals[0]));
            o.addProperty("totalAmount", round2(totals[1]));
            JsonArray out = new JsonArray();
            for (JsonObject line : items) out.add(line);
            o.add("items", out);
            String refundNo = noHolder[0];
            String target = refundNo;
            String detail = "采购退货 " + itemCodes.size() + " 项，合计数量 " + CsvUtil.fmt(round4(totals[0])) + "，金额 " + CsvUtil.fmt(round2(totals[1]));
            // The audit is reached only when the transaction finished without throwing, so a
            // failed refund leaves no audit entry.
            audit(ctx, operator, "purchase.refund", target, detail);
            return ApiResponse.ok(o);
        }
    }

    /** 采购入库单列表（按单号倒序，keyword 匹配单号/供应商）。 */
    private static class PurchaseOrderListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            int limit = 50;
            // A missing or non-numeric limit keeps the default of 50.
            try { if (req.queryParam("limit") != null) limit = Integer.parseInt(req.queryParam("limit").trim()); } catch (NumberFormatException ignored) { }
            // The limit is clamped to 1..500 before being appended to the SQL as an int.
            limit = Math.min(Math.max(limit, 1), 500);
            String kw = trimOrNull(req.queryParam("keyword"));
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM purchase_orders");
            if (kw != null) { sql.append(" WHERE (order_no LIKE ? OR supplier LIKE ?)"); args.add("%" + kw + "%"); args.add("%" + kw + "%"); }
            sql.append(" ORDER BY order_no DESC LIMIT ").append(limit);
            JsonArray arr = new JsonArray();
            for (Row o : ctx.db.db().query(sql.toString(), args.toArray())) arr.add(purchaseOrderJson(o));
            return ApiResponse.ok(arr);
        }
    }

    /** 采购入库单 + 明细。 */
    private static class PurchaseOrderDetailHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            String orderNo = req.pathParam("orderNo");
            Row o = ctx.db.db().query("SELECT * FROM purchase_orders WHERE order_no = ?", orderNo).first();
            if (o == null) throw ApiException.notFound("未找到入库单: " + orderNo);
            JsonObject j = purchaseOrderJson(o);
            JsonArray items = new JsonArray();
            for (Row it : ctx.db.db().query(
                    "SELECT * FROM purchase_items WHERE order_no = ? ORDER BY id", orderNo)) {
                JsonObject i = new JsonObject();
                i.addProperty("barcode", it.getString("barcode"));
                i.addProperty("name", it.getString("name"));
                i.addProperty("qty", it.getDouble("qty"));
                i.addProperty("inPrice", it.getDouble("in_price"));
                i.addProperty("amount", it.getDouble("amount"));
                items.add(i);
            }
            j.add("items", items);
            return ApiResponse.ok(j);
        }
    }

    // =====================================================
    // 设置（BACK_SETTING_PAY）—— 支付方式
    // =====================================================

    /** 支付方式列表（按 sort、id 排序）。仅需登录。 */
    private static class PayMethodListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query("SELECT * FROM pay_methods ORDER BY sort, id")) arr.add(payMethodJson(r));
            return ApiResponse.ok(arr);
        }
    }

    /** 新增 / 编辑支付方式。body：{@code id（缺省=新增）, name, enabled, sort}。 */
    private static class PayMethodSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_PAY");
            String name = req.bodyString("name");
            if (name == null || name.trim().isEmpty()) throw ApiException.badRequest("支付方式名称不能为空");
            name = name.trim();
            // The length is measured after trimming, in Java chars.
            if (name.length() > 20) throw ApiException.badRequest("支付方式名称长度需在1~20个字符之间");
            // A missing or null id means create. Only a positive id is looked up as an edit.
            long id = req.body.has("id") && !req.body.get("id").isJsonNull() ? req.body.get("id").getAsLong() : 0L;
            if (id > 0 && ctx.db.db().query("SELECT * FROM pay_methods WHERE id = ?", id).first() == null)
                throw ApiException.notFound("支付方式不存在: " + id);
            // 同名不可重复
            Row same = ctx.db.db().query("SELECT * FROM pay_methods WHERE name = ? AND id <> ?", name, id).first();
            if (same != null) throw ApiException.conflict("支付方式已存在: " + name);

            int enabled = bodyEnabled(req, 1);
            int sort = req.body.has("sort") && !req.body.get("sort").isJsonNull() ? req.body.get("sort").getAsInt() : 0;

            // 拉卡拉 / 易宝 互斥（扫码通道二选一）：保存为启用时，自动停用另一个。
            if (enabled == 1 && ("拉卡拉".equals(name) || "易宝".equals(name))) {
                String other = "拉卡拉".equals(name) ? "易宝" : "拉卡拉";
                Object oc = ctx.db.db().scalar("SELECT COUNT(*) FROM pay_methods WHERE name = ? AND enabled = 1", other);
                // A null count is treated as none enabled.
                long otherOn = (oc == null) ? 0 : Long.parseLong(oc.toString());
                if (otherOn > 0) {
                    // This disables every row with the other name, not just one.
                    ctx.db.db().exec("UPDATE pay_methods SET enabled = 0 WHERE name = ?", other);
                    audit(ctx, operatorOf(req, ctx), "settings.paymethod.mutex", name,
                            "启用「" + name + "」自动停用「" + other + "」（扫码通道二选一）");
                }
            }

            long retId;
            if (id > 0) {
                // An edit leaves built_in unchanged.
                ctx.db.db().exec("UPDATE pay_methods SET name = ?, enabled = ?, sort = ? WHERE id = ?", name, enabled, sort, id);
                retId = id;
            } else {
                // Methods created here are never marked built-in.
                ctx.db.db().exec("INSERT INTO pay_methods(name, sort, enabled, built_in) VALUES(?,?,?,0)", name, sort, enabled);
                retId = ctx.db.db().lastInsertId();
            }
            audit(ctx, operatorOf(req, ctx), "settings.paymethod.save", name,
                    (id > 0 ? "修改" : "新增") + "支付方式（排序 " + sort + "，" + (enabled == 1 ? "启用" : "停用") + "）");
            JsonObject ok = new JsonObject(); ok.addProperty("ok", true); ok.addProperty("id", retId);
            return ApiResponse.ok(ok);
        }
    }

    // ---------------- 收银 ----------------


    /** 删除支付方式；记审计。 */
    private static class PayMethodDeleteHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_SETTING_PAY");
            long id;
            // A non-numeric id is reported as not found rather than as a bad request.
            try { id = Long.parseLong(req.pathParam("id")); } catch (Exception e) { throw ApiException.notFound("支付方式不存在"); }
            Row r = ctx.db.db().query("SELECT * FROM pay_methods WHERE id = ?", id).first();
            if (r == null) throw ApiException.notFound("支付方式不存在: " + id);
            // 防止把最后一种启用支付方式也删光：停用方式可删，但至少要保留一个启用
            if (r.getBoolean("enabled")) {
                Object cnt = ctx.db.db().scalar("SELECT COUNT(*) FROM pay_methods WHERE enabled = 1");
                // A null count is treated as 0, which also blocks the delete.
                long enabledCount = (cnt == null) ? 0 : Long.parseLong(cnt.toString());
                // The count includes the row being deleted, so a count of 1 means this is the only
                // enabled method.
                if (enabledCount <= 1) throw ApiException.badRequest("至少保留一个启用的支付方式");
            }
            ctx.db.db().exec("DELETE FROM pay_methods WHERE id = ?", id);
            // The audit text uses the row read before the delete.
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "settings.paymethod.delete", r.getString("name"), "删除支付方式（排序 " + r.getInt("sort") + "，" + (r.getBoolean("enabled") ? "启用" : "停用") + "）");
            return ApiResponse.ok(new JsonObject());
        }
    }

    // ===================== 无单退货 =====================

    /**
     * 无单退货：每条明细单独登记，保留商品快照（名称/售价），
     * 所有明细合计 = amount（尾差归最后一行）。重复条码拒绝。
     */
    private static class OrderlessRefundHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session session = ApiServer.requirePerm(req, ctx, "POS_REFUND");
            // Rejects a missing, non-array or empty items list before any lookup, so at least one
            // refund line always exists below.
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").size() == 0) {
                throw ApiException.badRequest("请选择退货商品");
            }
            // 解析 + 校验明细（不改库存前先全量校验，保证原子）
            List<RefundLine> lines = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            double lineSum = 0;
            for (JsonElement e : req.body.getAsJsonArray("items")) {
                if (!e.isJsonObject()) throw ApiException.badRequest("退货明细格式错误");
                JsonObject it = e.getAsJsonObject();
                String code = it.has("barcode") && !it.get("barcode").isJsonNull() ? it.get("barcode").getAsString().trim() : "";
                double qty = it.has("qty") && !it.get("qty").isJsonNull() ? it.get("qty").getAsDouble() : 0;
                if (code.isEmpty()) throw ApiException.badRequest("退货商品条码不能为空");
                if (qty <= 0) throw ApiException.badRequest("退货数量必须大于0: " + code);
                // Barcodes are trimmed before this check, so " A" and "A" count as the same item
                // and the second is rejected.
                if (!seen.add(code)) throw ApiException.badRequest("退货商品重复: " + code);
                Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", code).first();
                if (g == null) throw ApiException.badRequest("商品档案不存在: " + code); // 仍校验条码有效，但不要求仍在售
                RefundLine line = new RefundLine();
                line.barcode = code;
                line.name = g.getString("name");
                line.price = g.getDouble("sale_price");
                line.qty = qty;
                line.cost = g.getDouble("cost_price");
                lines.add(line);
                // Each line subtotal is passed through round2 before it is added, and the running
                // total is rounded again, so float drift does not build up across many lines.
                lineSum = ApiServer.round2(lineSum + ApiServer.round2(line.price * line.qty));
            }
            // A missing or null amount becomes -1 so that it fails the next check. The negated
            // comparison also rejects NaN.
            double rawAmount = (req.body.has("amount") && !req.body.get("amount").isJsonNull()) ? req.body.get("amount").getAsDouble() : -1;
            if (!(rawAmount > 0)) throw ApiException.badRequest("实退金额必须大于0");
            // The amount is compared and stored only in its round2 form, so the cap and the split
            // below work on the same value that is written to refunds.
            final double refundAmount = ApiServer.round2(rawAmount);
            // The 1e-6 tolerance keeps an amount equal to the line total from being rejected
            // because of double noise. This check also rejects any positive amount when every
            // price is 0, so the factor below always divides by a positive lineSum.
            if (refundAmount > lineSum + 1e-6) {
                throw ApiException.conflict("实退金额超过退款合计（" + CsvUtil.fmt(lineSum) + "）");
            }
            // 按明细金额等比分摊，保证 Σ明细小计 == amount（尾差归最后一行）
            double factor = (lineSum > 0) ? (refundAmount / lineSum) : 0;
            double acc = 0;
            for (int i = 0; i < lines.size(); i++) {
                RefundLine l = lines.get(i);
                double ra = (i == lines.size() - 1) ? ApiServer.round2(refundAmount - acc)
                        : ApiServer.round2(l.price * l.qty * factor);
                l.refundAmt = ra;
                acc = ApiServer.round2(acc + ra);
            }
            String rawPay = req.bodyString("payMethod");
            String payMethod = rawPay == null ? "" : rawPay.trim();
            if (payMethod.isEmpty()) throw ApiException.badRequest("请选择退款方式");
            String rawMember = req.bodyString("memberPhone");
            String memberPhone = (rawMember == null || rawMember.trim().isEmpty()) ? null : rawMember.trim();
            if (memberPhone != null && ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", memberPhone).isEmpty()) {
                throw ApiException.notFound("未找到会员: " + memberPhone);
            }
            if ("余额".equals(payMethod) && memberPhone == null) {
                throw ApiException.badRequest("退到余额需先绑定会员");
            }
            String rawReason = req.bodyString("reason");
            if (rawReason != null && rawReason.trim().isEmpty()) rawReason = null;
            final String reason = rawReason == null ? null : rawReason.trim();
            // The refund number is "TH" followed by the local time down to the millisecond (17
            // digits). The same value is written to refunds, refund_items, stock movements and
            // points_flow.
            final String refundNo = "TH" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final String now = Seeder.now();
            // These are single-element arrays so the transaction lambda can write results that are
            // read after it returns.
            final double[] pointsDeducted = {0.0};
            final double[] balanceRefunded = {0.0};

            // Stock, member and refund rows are all written inside one inTransaction call, after
            // every validation above has passed.
            ctx.db.db().inTransaction(() -> {
                // 1) 管理商品回滚库存（走既有不开新事务的路径）
                for (RefundLine line : lines) {
                    Row gr = ctx.db.db().query("SELECT barcode, manage_stock FROM goods WHERE barcode = ?", line.barcode).first();
                    // Goods deleted since validation, and goods without manage_stock, are skipped.
                    // Their line is still recorded.
                    if (gr == null || !gr.getBoolean("manage_stock")) continue;
                    // Stock comes back at the cost_price read during validation.
                    ApiServer.restockNoTx(ctx, line.barcode, line.qty, line.cost,
                            "退货入库", refundNo, session.username, now);
                }
                // 2) 会员：按实退金额做余额回滚 + 积分按规则扣回（不超过现有积分）
                if (memberPhone != null) {
                    // The member is read again inside the transaction, because the row may have
                    // changed or disappeared since the earlier existence check.
                    Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", memberPhone).first();
                    if (m == null) throw ApiException.notFound("未找到会员: " + memberPhone);
                    // Balance is credited only for the 余额 refund method. Points are still taken
                    // back for any refund that has a member bound.
                    if ("余额".equals(payMethod)) {
                        ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", refundAmount, memberPhone);
                        ctx.db.db().exec("INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) VALUES(?,?,?,?,?,?,'sale_refund')",
                                memberPhone, refundAmount, 0, "退货退回", session.username, now);
                        balanceRefunded[0] = refundAmount;
                    }
                    // Points are worked out from the refunded amount, not the line total, and
                    // capped at the member's current points, so this deduction never takes points
                    // below zero.
                    double back = Math.min(ApiServer.pointsByRule(ctx, refundAmount), m.getDouble("points"));
                    if (back > 0) {
                        ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", back, memberPhone);
                        ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                                memberPhone, -back, "退货扣回", refundNo, session.username, now);
                        pointsDeducted[0] = back;
                    }
                }
                // 3) refunds 汇总行（amount=实退金额，order_no 为空）+ 逐行明细
                ctx.db.db().exec("INSERT INTO refunds(refund_no, order_no, amount, reason, pay_method, operator, create_time) VALUES(?,?,?,?,?,?,?)",
                        refundNo, "", refundAmount, reason, payMethod, session.username, now);
                for (RefundLine rl : lines) {
                    // subtotal holds the allocated refund amount, not price*qty.
                    ctx.db.db().exec("INSERT INTO refund_items(refund_no, order_no, barcode, name, price, qty, subtotal) VALUES(?,?,?,?,?,?,?)",
                            refundNo, "", rl.barcode, rl.name, rl.price, rl.qty, rl.refundAmt);
                }
            });

            JsonObject out = new JsonObject();
            out.addProperty("refundNo", refundNo);
            out.addProperty("amount", refundAmount);
            out.addProperty("payMethod", payMethod);
            out.addProperty("balanceRefunded", balanceRefunded[0]);
            out.addProperty("pointsDeducted", pointsDeducted[0]);
            JsonArray items = new JsonArray();
            for (RefundLine rl : lines) {
                JsonObject item = new JsonObject();
                item.addProperty("barcode", rl.barcode);
                item.addProperty("name", rl.name);
                item.addProperty("price", rl.price);
                item.addProperty("qty", rl.qty);
                item.addProperty("subtotal", rl.refundAmt);
                items.add(item);
            }
            out.add("items", items);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "sale.refund.orderless", refundNo,
                    "无单退货 退款金额 " + CsvUtil.fmt(refundAmount) + " 退款方式 " + payMethod
                            + " 会员 " + (memberPhone == null ? "无" : memberPhone) + " 余额回滚 " + CsvUtil.fmt(balanceRefunded[0])
                            + " 积分扣回 " + CsvUtil.fmt(pointsDeducted[0]) + " 原因 " + (reason != null ? reason : "无")
                            + " 明细 " + lines.size() + " 行");
            return ApiResponse.ok(out);
        }
    }

    // ============ 操作日志（查询，只增不可删） ============

    /** 操作日志查询（日期/操作员/动作）。 */
    private static class OperationLogListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_SETTING_BACKUP");
            // limit 可选：未传或传空视为 0；传了非整数则返回 400。
            String limitParam = req.queryParam("limit");
            int limit = 0;
            if (limitParam != null) {
                try {
                    limit = limitParam.trim().isEmpty() ? 0 : Integer.parseInt(limitParam.trim());
                } catch (NumberFormatException e) {
                    throw ApiException.badRequest("limit 必须是整数");
                }
            }
            JsonArray arr = new JsonArray();
            // 查询参数非法时 OperationLog.list 抛 IllegalArgumentException，转为 400 返回。
            try {
                // date, operator and action are passed through unchanged and may be null when
                // absent.
                for (Row r : OperationLog.list(ctx.db.db(), req.queryParam("date"), req.queryParam("operator"), req.queryParam("action"), limit)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.getLong("id"));
                    o.addProperty("operator", r.getString("operator"));
                    o.addProperty("action", r.getString("action"));
                    o.addProperty("target", r.getString("target"));
                    o.addProperty("detail", r.getString("detail"));
                    o.addProperty("createTime", r.getString("create_time"));
                    arr.add(o);
                }
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest(e.getMessage());
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 返回商户信息。 */
    private static class MerchantInfoHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            return ApiResponse.ok(ApiServer.merchantInfo(ctx));
        }
    }

    // ============ 会员 ============

    /** 编辑会员（手机号不可改，改 name/category）。 */
    private static class MemberUpdateHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_MEMBER");
            String phone = req.bodyString("phone");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            phone = phone.trim();
            if (ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", phone).isEmpty()) {
                throw ApiException.notFound("未找到会员: " + phone);
            }
            // name defaults to an empty string, and it is trimmed before it is stored.
            String name = req.bodyString("name", "");
            String category = req.bodyString("category"); // null/空 => 清空类别
            if (category != null && !category.trim().isEmpty()) {
                category = category.trim();
                // 类别必须是已存在的会员类别
                if (ctx.db.db().query("SELECT id FROM member_categories WHERE name = ?", category).isEmpty()) {
                    throw ApiException.badRequest("会员类别不存在: " + category);
                }
            } else {
                category = null;
            }
            final String fPhone = phone;
            final String fName = name == null ? "" : name.trim();
            final String fCategory = category;
            // A null category clears the member's category.
            ctx.db.db().exec("UPDATE members SET name = ?, category = ? WHERE phone = ?", fName, fCategory, fPhone);
            // The row is read back so the response shows what was actually stored.
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "member.update", fPhone, fName + (fCategory == null ? "，无类别" : "，类别 " + fCategory));
            return ApiResponse.ok(ApiServer.memberJson(ctx, m));
        }
    }

    /** 保存会员规则（新增/编辑）。 */
    private static class MemberRulesSaveHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_MEMBER_RULES");
            String ruleType = req.bodyString("ruleType");
            String param1 = req.bodyString("param1", "");
            String param2 = req.bodyString("param2", "");
            long id = 0L;
            // A missing, null or non-positive id creates a new rule, and a positive id edits an
            // existing one.
            if (req.body.has("id") && !req.body.get("id").isJsonNull()) id = req.body.get("id").getAsLong();

            // 按规则类型校验参数格式
            if (!"recharge_bonus".equals(ruleType) && !"open_gift".equals(ruleType) && !"points_exchange".equals(ruleType) && !"points_rate".equals(ruleType)) {
                throw ApiException.badRequest("规则类型不支持: " + ruleType);
            }
            // A null result here means the parameter was not a usable number. Each rule type below
            // treats that as invalid.
            Double n1 = parseDoubleOrNull(param1);
            Double n2 = parseDoubleOrNull(param2);
            if ("recharge_bonus".equals(ruleType)) {
                if (n1 == null || n1 <= 0 || n2 == null || n2 < 0) {
                    throw ApiException.badRequest("充值赠送规则应为 充值金额(>0)/赠送金额(>=0)");
                }
            } else if ("open_gift".equals(ruleType)) {
                // param1 is compared here without trimming, but it is stored trimmed.
                if (!"points".equals(param1) && !"money".equals(param1)) {
                    throw ApiException.badRequest("开卡赠送类型应为 points/money");
                }
                if (n2 == null || n2 <= 0) throw ApiException.badRequest("开卡赠送数值必须大于0");
            } else if ("points_rate".equals(ruleType)) {
                if (n1 == null || n1 <= 0 || n2 == null || n2 < 0) {
                    throw ApiException.badRequest("消费积分规则应为 每消费X元(>0)/赠送Y分(>=0)");
                }
            } else {
                // For points_exchange, param1 must be the barcode of an existing item and param2
                // the number of points needed.
                if (param1.trim().isEmpty() || ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", param1.trim()).isEmpty()) {
                    throw ApiException.badRequest("积分兑换商品条码不存在");
                }
                if (n2 == null || n2 <= 0) throw ApiException.badRequest("兑换所需积分必须大于0");
            }

            if (id > 0) {
                if (ctx.db.db().query("SELECT id FROM rules WHERE id = ?", id).isEmpty()) {
                    throw ApiException.notFound("规则不存在");
                }
                // Editing a rule leaves its enabled flag unchanged.
                ctx.db.db().exec("UPDATE rules SET rule_type=?, param1=?, param2=? WHERE id=?", ruleType, param1.trim(), param2.trim(), id);
            } else {
                // 新增规则默认启用
                ctx.db.db().exec("INSERT INTO rules(rule_type, param1, param2, enabled) VALUES(?,?,?,1)", ruleType, param1.trim(), param2.trim());
                // The new id is read right after the insert so that it can be returned and
                // audited.
                id = ctx.db.db().lastInsertId();
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            ApiServer.audit(ctx, ApiServer.operatorOf(req, ctx), "rules.save", String.valueOf(id), ruleType + " " + param1.trim() + "/" + param2.trim());
            return ApiResponse.ok(o);
        }
    }

    /** 会员规则列表。格式：recharge_bonus(充值金额/赠送金额)、points_exchange(商品条码/所需积分)、open_gift(points|money/数值)。 */
    private static class MemberRulesHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            ApiServer.requirePerm(req, ctx, "BACK_MEMBER_RULES");
            JsonArray arr = new JsonArray();
            // Rules are returned in id order, which is also their creation order.
            for (Row r : ctx.db.db().query("SELECT * FROM rules ORDER BY id")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.getLong("id"));
                o.addProperty("ruleType", r.getString("rule_type"));
                o.addProperty("param1", r.getString("param1"));
                o.addProperty("param2", r.getString("param2"));
                o.addProperty("enabled", r.getBoolean("enabled"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 会员建档：可选同步充值（命中充值赠送规则）。 */
    static class MemberRegisterHandler implements ApiHandler {
        private MemberRegisterHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_MEMBER_ADD", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            String name = req.bodyString("name", "");
            String category = req.bodyString("category");
            String source = req.bodyString("createSource", "后台");
            boolean sync = req.bodyBool("syncRecharge", false);
            double amount = req.bodyDouble("rechargeAmount", 0);
            String payMethod = req.bodyString("payMethod", "");
            // The phone must be 11 digits starting with 1, checked after trimming. It is
            // null-checked first because trim would fail on null.
            if (phone == null || !phone.trim().matches("1\\d{10}"))
                throw ApiException.badRequest("手机号格式不正确（应为1开头的11位数字）");
            phone = phone.trim();
            // A blank category is stored as null. A non-blank one must already exist in
            // member_categories.
            if (category != null && !category.trim().isEmpty()) {
                category = category.trim();
                if (ctx.db.db().query(
                        "SELECT id FROM member_categories WHERE name = ?", category).isEmpty())
                    throw ApiException.badRequest("会员类别不存在: " + category + "（请先在「会员类别」里新建）");
            } else category = null;
            // Any other source value silently falls back to 后台 rather than being rejected.
            if (!"前台".equals(source) && !"后台".equals(source)) source = "后台";
            // The amount and pay method are validated only when a synchronous recharge is
            // requested. Otherwise they are ignored.
            if (sync) {
                if (amount <= 0) throw ApiException.badRequest("充值金额必须大于0");
                if (!"现金".equals(payMethod) && !"易宝".equals(payMethod))
                    throw ApiException.badRequest("充值支付方式仅支持现金/易宝");
            }
            // These are final copies so the transaction lambda can capture them.
            final String fPhone = phone, fName = name == null ? "" : name.trim(), fCategory = category,
                    fSource = source, fPayMethod = payMethod;
            final boolean fSync = sync; final double fAmount = amount;
            String now = Seeder.now();
            ctx.db.db().inTransaction(new MemberRegisterTransaction(ctx, fPhone, fName, fCategory, fSource, s, now, fSync, fAmount, fPayMethod));
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            // The audit is written only after the transaction succeeds. A failed registration
            // leaves no audit entry.
            audit(ctx, operatorOf(req, ctx), "member.register", fPhone, fName + (fCategory == null ? "" : "，类别 " + fCategory));
            return ApiResponse.ok(memberJson(ctx, m));
        }

        static void registerMember(ApiContext ctx, String fPhone, String fName, String fCategory, String fSource, TokenStore.Session s, String now, boolean fSync, double fAmount, String fPayMethod) {
            // The duplicate check runs inside the transaction, together with the insert. A
            // conflict throws, which abandons the whole registration, including the gift and
            // the recharge.
            if (!ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", fPhone).isEmpty())
                throw ApiException.conflict("该手机号已注册");
            ctx.db.db().exec(
                    "INSERT INTO members(phone, name, category, points, balance, reg_source, reg_operator, create_time) "
                            + "VALUES(?,?,?,0,0,?,?,?)",
                    fPhone, fName, fCategory, fSource, s.username, now);
            // The opening gift is applied before any synchronous recharge, within the same
            // transaction.
            applyOpenGift(ctx, fPhone, s.username, now);   // ★开卡赠送
            if (fSync) {
                double bonus = matchRechargeBonus(ctx, fAmount);   // ★建档同步充值命中充值赠送规则
                // The balance gains the amount plus the bonus, while the recharges row keeps
                // them apart. For example, 100 with a 20 bonus adds 120 to the balance and
                // records amount 100, bonus 20.
                ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", fAmount + bonus, fPhone);
                ctx.db.db().exec(
                        "INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time) VALUES(?,?,?,?,?,?)",
                        fPhone, fAmount, bonus, fPayMethod, s.username, now);
            }
        }
    }

    /** 会员退款：减会员余额 + 退款流水（recharges type='refund'）。 */
    static class MemberRefundHandler implements ApiHandler {
        private MemberRefundHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_MEMBER_RECHARGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            double amount = req.bodyDouble("amount", 0);
            String payMethod = req.bodyString("payMethod");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            phone = phone.trim();
            if (amount <= 0) throw ApiException.badRequest("退款金额必须大于0");
            if (!"现金".equals(payMethod) && !"易宝".equals(payMethod))
                throw ApiException.badRequest("退款支付方式仅支持现金/易宝");
            // The amount is rounded to 2 decimals before the balance check and the write. For
            // example, 50.004 becomes 50.0, so it passes against a balance of 50.00.
            final String fPhone = phone; final double fAmount = round2(amount);
            final String fPayMethod = payMethod.trim();
            String now = Seeder.now();
            ctx.db.db().inTransaction(new MemberRefundTransaction(ctx, fPhone, fAmount, fPayMethod, s, now));
            // The member is read again after the transaction so the response shows the balance
            // after the refund.
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            JsonObject o = memberJson(ctx, m);
            o.addProperty("phone", fPhone);
            o.addProperty("bonus", 0);
            audit(ctx, operatorOf(req, ctx), "member.refund", fPhone, "退款 " + CsvUtil.fmt(fAmount) + "（" + fPayMethod + "）");
            return ApiResponse.ok(o);
        }

        static void refundBalance(ApiContext ctx, String fPhone, double fAmount, String fPayMethod, TokenStore.Session s, String now) {
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            if (m == null) throw ApiException.notFound("未找到会员: " + fPhone);
            double bal = m.getDouble("balance");
            // The 1e-9 tolerance lets a refund equal to the whole balance pass despite
            // floating-point error. The balance is read inside the transaction, right before
            // it is reduced.
            if (bal < fAmount - 1e-9)
                throw ApiException.badRequest("退款金额超过会员余额（余额 " + CsvUtil.fmt(bal) + "）");
            ctx.db.db().exec("UPDATE members SET balance = balance - ? WHERE phone = ?", fAmount, fPhone);
            ctx.db.db().exec("INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) "
                    + "VALUES(?,?,?,?,?,?,'refund')", fPhone, fAmount, 0, fPayMethod, s.username, now);
        }
    }

    /** 会员手动充值：命中充值赠送规则时叠加赠送金额。 */
    static class MemberRechargeHandler implements ApiHandler {
        private MemberRechargeHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_MEMBER_RECHARGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            double amount = req.bodyDouble("amount", 0);
            String payMethod = req.bodyString("payMethod");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            phone = phone.trim();
            if (amount <= 0) throw ApiException.badRequest("充值金额必须大于0");
            if (!"现金".equals(payMethod) && !"易宝".equals(payMethod))
                throw ApiException.badRequest("充值支付方式仅支持现金/易宝");
            final String fPhone = phone; final double fAmount = amount;
            final String fPayMethod = payMethod.trim();
            String now = Seeder.now();
            // A one-element array lets the lambda hand the bonus out, since captured locals must
            // be effectively final. It stays 0 if the transaction throws.
            final double[] bonusBox = {0};
            ctx.db.db().inTransaction(new MemberRechargeTransaction(ctx, fPhone, bonusBox, fAmount, fPayMethod, s, now));
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            JsonObject o = memberJson(ctx, m);
            o.addProperty("phone", fPhone);
            o.addProperty("bonus", bonusBox[0]);   // 本次命中的充值赠送
            audit(ctx, operatorOf(req, ctx), "member.recharge", fPhone, "充值 " + CsvUtil.fmt(fAmount) + "，赠送 " + CsvUtil.fmt(bonusBox[0]));
            return ApiResponse.ok(o);
        }

        static void rechargeBalance(ApiContext ctx, String fPhone, double[] bonusBox, double fAmount, String fPayMethod, TokenStore.Session s, String now) {
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            if (m == null) throw ApiException.notFound("未找到会员: " + fPhone);
            double bonus = matchRechargeBonus(ctx, fAmount);   // ★命中充值赠送规则时叠加
            bonusBox[0] = bonus;
            ctx.db.db().exec("UPDATE members SET balance = balance + ? WHERE phone = ?", fAmount + bonus, fPhone);
            ctx.db.db().exec(
                    "INSERT INTO recharges(phone, amount, bonus, pay_method, operator, create_time, type) VALUES(?,?,?,?,?,?,'recharge')",
                    fPhone, fAmount, bonus, fPayMethod, s.username, now);
        }
    }

    /** 充值凭证打印：selfPrint 时返回票据数据由客户端打印，否则直接下发到打印机。 */
    private static class MemberRechargePrintHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_RECHARGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            // The amount and bonus are echoed from the request body, not recomputed. Only the
            // balance comes from the current member row.
            double amount = req.bodyDouble("amount", 0);
            double bonus = req.bodyDouble("bonus", 0);
            String payMethod = req.bodyString("payMethod", "");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", phone.trim()).first();
            if (m == null) throw ApiException.notFound("未找到会员: " + phone.trim());
            JsonObject r = new JsonObject();
            r.addProperty("printTime", LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            r.addProperty("operator", operatorOf(req, ctx));
            r.addProperty("memberPhone", m.getString("phone"));
            r.addProperty("memberName", m.getString("name"));
            r.addProperty("amount", amount);
            r.addProperty("bonus", bonus);
            r.addProperty("payMethod", payMethod);
            r.addProperty("balance", m.getDouble("balance"));
            applyReceiptConfig(ctx.db.db(), r);                       // 注入票据配置
            // With selfPrint, the client receives the receipt data flagged clientPrint, and
            // nothing is sent to the printer.
            if (req.bodyBool("selfPrint", false)) {
                r.addProperty("clientPrint", true);
                return ApiResponse.ok(r);
            }
            byte[] data = EscPos.recharge(r);
            DeviceStub.print(data);
            JsonObject o = new JsonObject();
            o.addProperty("ok", true); o.addProperty("size", data.length);
            return ApiResponse.ok(o);
        }
    }

    /** 会员列表：按手机号/姓名模糊搜索；关键字含字母时按姓名拼音搜索。按注册时间倒序。 */
    private static class MemberListHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER");
            String keyword = req.queryParam("keyword") == null ? "" : req.queryParam("keyword").trim();
            JsonArray arr = new JsonArray();
            // A single ASCII letter anywhere in the keyword switches from LIKE search to
            // name-pinyin scoring.
            if (keyword.matches(".*[A-Za-z].*")) {
                // 关键字含字母 → 按「姓名拼音」搜（首字母/全拼取较高分）
                List<InitialHit> hits = new ArrayList<>();
                // Pinyin mode scores only the 2000 most recently created members. Older members
                // never match here, and at most 500 hits are returned.
                for (Row m : ctx.db.db().query("SELECT * FROM members ORDER BY create_time DESC LIMIT 2000")) {
                    String name = m.getString("name");
                    int sc = Math.max(GoodsInitialSearch.score(keyword, name),
                            GoodsInitialSearch.fullPinyinScore(keyword, name));
                    if (sc > 0) hits.add(new InitialHit(m, sc));
                }
                // Higher score comes first. Equal scores are ordered newest first by comparing
                // create_time as strings, and a null time counts as "" and sorts last.
                hits.sort((a, b) -> {
                    if (a.score != b.score) return Integer.compare(b.score, a.score);
                    String ta = a.row.getString("create_time");
                    String tb = b.row.getString("create_time");
                    return (tb == null ? "" : tb).compareTo(ta == null ? "" : ta);
                });
                for (int i = 0; i < hits.size() && i < 500; i++) arr.add(memberJson(ctx, hits.get(i).row));
            } else {
                // An empty keyword becomes "%%", which lists the newest 500 members.
                Object[] p = {"%" + keyword + "%", "%" + keyword + "%"};
                for (Row m : ctx.db.db().query(
                        "SELECT * FROM members WHERE phone LIKE ? OR name LIKE ? ORDER BY create_time DESC LIMIT 500", p))
                    arr.add(memberJson(ctx, m));
            }
            return ApiResponse.ok(arr);
        }
    }

    private static class MemberRulesDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER_RULES");
            long id;
            // A missing or non-numeric id raises NumberFormatException, since parseLong rejects
            // null as well. It is answered as a bad request.
            try { id = Long.parseLong(req.pathParam("id")); } catch (NumberFormatException e) { throw ApiException.badRequest("规则id无效"); }
            // The existence check turns an unknown id into not-found instead of a silent no-op
            // delete.
            if (ctx.db.db().query("SELECT id FROM rules WHERE id = ?", id).isEmpty())
                throw ApiException.notFound("规则不存在");
            ctx.db.db().exec("DELETE FROM rules WHERE id = ?", id);
            audit(ctx, operatorOf(req, ctx), "rules.delete", String.valueOf(id), null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /** 拼音搜索命中的行及其得分 */
    private static class InitialHit {
        final Row row; final int score;
        InitialHit(Row row, int score) { this.row = row; this.score = score; }
    }

    /**
     * Hosts the member import, lookup, history and points-exchange handlers, each gated by requirePerm
     * before any database access.
     */
    /** 后台 CSV 导入会员档案。
     * 请求体 JSON：{ "csv": "<CSV 文本：表头 手机号,姓名,类别,积分,余额 每行一会员>" }。
     * 已存在的手机号跳过不更新；积分>0 写入初始积分流水。需 BACK_MEMBER。 */
    static class MemberImportHandler implements ApiHandler {
        private MemberImportHandler() {}

        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            final TokenStore.Session s = requirePerm(req, ctx, "BACK_MEMBER");
            String csv = req.bodyString("csv");
            if (csv == null || csv.trim().isEmpty()) throw ApiException.badRequest("CSV 内容为空");
            List<List<String>> rowsAll = CsvUtil.parse(csv);
            if (rowsAll.isEmpty()) throw ApiException.badRequest("CSV 内容为空");
            // 首行须为表头"手机号,姓名,类别,积分,余额"，缺表头按整文件格式错误整体拒绝
            List<String> head = rowsAll.get(0);
            if (head.isEmpty() || !"手机号".equals(head.get(0).trim())) {
                throw ApiException.badRequest("CSV 缺少表头（首行应为：手机号,姓名,类别,积分,余额）");
            }
            JsonObject result = new JsonObject();
            JsonArray errors = new JsonArray();
            JsonArray skippedRows = new JsonArray();
            int total = 0, success = 0, skipped = 0, fail = 0;
            String now = Seeder.now();
            // Row 0 is the header, so data starts at index 1. Each row is validated and inserted
            // on its own, so one bad row never rolls back rows already imported.
            for (int i = 1; i < rowsAll.size(); i++) {
                List<String> r = rowsAll.get(i);
                // Only a row parsed as a single blank cell counts as empty; a row of bare commas
                // is still counted and validated.
                if (r.size() == 1 && r.get(0).trim().isEmpty()) continue; // 空行
                total++;
                int line = i + 1; // 1-based 行号（含表头）
                try {
                    String phone = cell(r, 0).trim();
                    // Accepts exactly 11 digits starting with 1; surrounding spaces were already
                    // trimmed.
                    if (!phone.matches("1\\d{10}")) {
                        throw ApiException.badRequest("手机号格式不正确（应为1开头的11位数字）" + (phone.isEmpty() ? "" : "：" + phone));
                    }
                    String name = cell(r, 1).trim();
                    String categoryName = cell(r, 2).trim();
                    // 类别：有则须存在于 member_categories（不存在整行失败）；无则 null
                    String category;
                    if (categoryName.isEmpty()) {
                        category = null;
                    } else if (ctx.db.db().query("SELECT id FROM member_categories WHERE name = ?", categoryName).isEmpty()) {
                        throw ApiException.badRequest("会员类别不存在: " + categoryName + "（请先在「会员类别」里新建）");
                    } else {
                        category = categoryName;
                    }
                    double points = parseNum(cell(r, 3));
                    double balance = parseNum(cell(r, 4));
                    if (points < 0 || balance < 0) throw ApiException.badRequest("初始积分/余额不能为负数");
                    // 已存在跳过不更新
                    if (!ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", phone).isEmpty()) {
                        skipped++;
                        JsonObject sk = new JsonObject();
                        sk.addProperty("line", line);
                        sk.addProperty("phone", phone);
                        sk.addProperty("name", name);
                        skippedRows.add(sk);
                        continue;
                    }
                    final String fCategory = category;
                    // The member row and its opening points flow commit together, so a member
                    // never exists without the flow row that explains non-zero points.
                    ctx.db.db().inTransaction(new MemberImportTransaction(ctx, phone, name, fCategory, points, balance, s, now));
                    success++;
                } catch (ApiException e) {
                    fail++;
                    JsonObject err = new JsonObject();
                    err.addProperty("line", line);
                    err.addProperty("message", e.getMessage());
                    errors.add(err);
                }
            }
            result.addProperty("total", total);
            result.addProperty("success", success);
            result.addProperty("skipped", skipped);
            result.addProperty("fail", fail);
            result.add("errors", errors);
            result.add("skippedRows", skippedRows);
            // The audit entry is written even when nothing was imported, so every import attempt
            // leaves a record.
            audit(ctx, operatorOf(req, ctx), "member.import", null,
                    "成功 " + success + " 条，跳过 " + skipped + " 条，失败 " + fail + " 条");
            return ApiResponse.ok(result);
        }

        static void insertImportedMember(ApiContext ctx, String phone, String name, String fCategory, double points, double balance, TokenStore.Session s, String now) {
            ctx.db.db().exec("INSERT INTO members(phone, name, category, points, balance, reg_source, reg_operator, create_time) VALUES(?,?,?,?,?,'后台导入',?,?)",
                    phone, name, fCategory, points, balance, s.username, now);
            if (points > 0) ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                    phone, points, "导入建档", null, s.username, now);
        }
    }

    private static class MemberGetHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_QUERY", "BACK_MEMBER");
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", req.pathParam("phone")).first();
            if (m == null) throw ApiException.notFound("未找到会员");
            return ApiResponse.ok(memberJson(ctx, m));
        }
    }

    /** 会员历史（路径参数 phone，可选查询参数 from / to）——
     * 充值流水 + 积分流水（各取最近 200 条），支持按变动时间区间过滤。 */
    private static class MemberFlowHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_QUERY", "BACK_MEMBER");
            String phone = req.pathParam("phone");
            // 先校验会员存在，未注册直接 404
            if (ctx.db.db().query("SELECT phone FROM members WHERE phone = ?", phone).isEmpty())
                throw ApiException.notFound("未找到会员");
            // 可选日期区间：缺省=不限；非空但格式错→400
            String dateFromStr = req.queryParams.get("from");
            String dateToStr = req.queryParams.get("to");
            LocalDate from = null;
            LocalDate to = null;
            if (dateFromStr != null && !dateFromStr.trim().isEmpty()) {
                from = DateText.parse(dateFromStr);
                if (from == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
            }
            if (dateToStr != null && !dateToStr.trim().isEmpty()) {
                to = DateText.parse(dateToStr);
                if (to == null) throw ApiException.badRequest("日期格式应为 yyyy-MM-dd（如 2026-09-02）");
            }
            // Both bounds are inclusive days; an equal from and to selects a single day.
            if (from != null && to != null && from.isAfter(to))
                throw ApiException.badRequest("起始日期不能晚于终止日期");
            JsonObject o = new JsonObject();
            JsonArray rc = new JsonArray();
            List<Object> rcArgs = new ArrayList<>();
            StringBuilder rcSql = new StringBuilder("SELECT * FROM recharges WHERE phone = ?");
            rcArgs.add(phone);
            // Parameters are appended in the same order as the placeholders, so the argument list
            // and the SQL must be extended together.
            if (from != null) { rcSql.append(" AND create_time >= ?"); rcArgs.add(from.toString()); }
            // The end date is made inclusive by comparing against the next day: to = 2026-09-02
            // becomes create_time < "2026-09-03", which keeps every time on the 2nd. This relies
            // on create_time sorting as text that starts with yyyy-MM-dd.
            if (to != null) { rcSql.append(" AND create_time < ?"); rcArgs.add(to.plusDays(1).toString()); }
            // The 200-row cap is applied after the date filter, newest id first.
            rcSql.append(" ORDER BY id DESC LIMIT 200");
            for (Row r : ctx.db.db().query(rcSql.toString(), rcArgs.toArray())) {
                JsonObject x = new JsonObject();
                x.addProperty("phone", r.getString("phone"));
                x.addProperty("amount", r.getDouble("amount"));
                x.addProperty("bonus", r.getDouble("bonus"));
                x.addProperty("type", r.getString("type"));
                x.addProperty("payMethod", r.getString("pay_method"));
                x.addProperty("operator", r.getString("operator"));
                x.addProperty("createTime", r.getString("create_time"));
                rc.add(x);
            }
            o.add("recharges", rc);
            JsonArray pf = new JsonArray();
            List<Object> pfArgs = new ArrayList<>();
            // LEFT JOIN keeps flows with no goods barcode, such as import or recharge points;
            // goodsName is then null.
            StringBuilder pfSql = new StringBuilder("SELECT pf.*, g.name gname FROM points_flow pf LEFT JOIN goods g ON g.barcode = pf.goods_barcode WHERE pf.phone = ?");
            pfArgs.add(phone);
            if (from != null) { pfSql.append(" AND pf.create_time >= ?"); pfArgs.add(from.toString()); }
            if (to != null) { pfSql.append(" AND pf.create_time < ?"); pfArgs.add(to.plusDays(1).toString()); }
            pfSql.append(" ORDER BY pf.id DESC LIMIT 200");
            for (Row r : ctx.db.db().query(pfSql.toString(), pfArgs.toArray())) {
                JsonObject x = new JsonObject();
                x.addProperty("phone", r.getString("phone"));
                x.addProperty("chg", r.getDouble("chg"));
                x.addProperty("reason", r.getString("reason"));
                x.addProperty("bizNo", r.getString("biz_no"));
                x.addProperty("operator", r.getString("operator"));
                x.addProperty("createTime", r.getString("create_time"));
                x.addProperty("goodsBarcode", r.getString("goods_barcode"));
                x.addProperty("goodsName", r.getString("gname"));
                pf.add(x);
            }
            o.add("points", pf);
            return ApiResponse.ok(o);
        }
    }

    /** 列出所有启用的积分兑换规则（商品条码、名称、所需积分、库存）。 */
    private static class MemberExchangeListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "POS_MEMBER_QUERY", "BACK_MEMBER");
            JsonArray arr = new JsonArray();
            // LEFT JOIN keeps a rule whose barcode no longer matches any goods, so it is still
            // listed with a null name.
            for (Row r : ctx.db.db().query(
                    "SELECT r.param1 AS bc, r.param2 AS pts, g.name AS gname, g.stock_qty AS qty "
                    + "FROM rules r LEFT JOIN goods g ON g.barcode = r.param1 "
                    + "WHERE r.rule_type = 'points_exchange' AND r.enabled = 1 ORDER BY r.id")) {
                JsonObject o = new JsonObject();
                o.addProperty("barcode", r.getString("bc"));
                o.addProperty("name", r.getString("gname"));
                // A points value that does not parse as a number is reported as 0 rather than
                // failing the whole list.
                o.addProperty("points", parseDoubleOrNull(r.getString("pts")) != null ? parseDoubleOrNull(r.getString("pts")) : 0.0);
                o.addProperty("stockQty", r.getDouble("qty"));
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 积分直接兑换（扣积分出 1 件）。
     * 扣积分 + 扣库存 + 积分流水 + 库存流水，事务内。
     * 错误：404 会员/商品不存在；400 积分不足/未配兑换规则；409 商品停用/库存不足。 */
    static class MemberExchangeHandler implements ApiHandler {
        private MemberExchangeHandler() {}

        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            final TokenStore.Session s = requirePerm(req, ctx, "POS_POINTS_EXCHANGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            String barcode = req.bodyString("barcode");
            if (phone == null || phone.trim().isEmpty() || barcode == null || barcode.trim().isEmpty())
                throw ApiException.badRequest("手机号和商品条码不能为空");
            phone = phone.trim();
            barcode = barcode.trim();
            final String fPhone = phone, fBarcode = barcode;
            // One-element arrays let the transaction lambda pass values back out, since captured
            // locals must be effectively final.
            final String[] mainBc = {fBarcode};
            final String now = Seeder.now();
            // The business number has millisecond precision, for example JF20260902143005123. It
            // is shared by the stock flow and the points flow rows so they can be matched.
            String bizNo = "JF" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final double[] leftPoints = {0};
            final String[] goodsName = {""};
            final double[] needPoints = {0};
            final boolean allowNegative = negativeStockAllowed(ctx);
            ctx.db.db().inTransaction(new MemberExchangeTransaction(ctx, fPhone, fBarcode, mainBc, allowNegative, bizNo, s, now, leftPoints, goodsName, needPoints));
            JsonObject o = new JsonObject();
            o.addProperty("phone", fPhone);
            o.addProperty("memberPoints", leftPoints[0]);
            o.addProperty("goodsBarcode", mainBc[0]);
            o.addProperty("goodsName", goodsName[0]);
            o.addProperty("bizNo", bizNo);
            // Auditing happens only after the transaction commits; a failed exchange throws first
            // and is not audited.
            audit(ctx, operatorOf(req, ctx), "member.exchange", fPhone,
                    "兑换 " + goodsName[0] + "，消耗积分 " + CsvUtil.fmt(needPoints[0]));
            return ApiResponse.ok(o);
        }

        static void exchangeGoods(ApiContext ctx, String fPhone, String fBarcode, String[] mainBc, boolean allowNegative, String bizNo, TokenStore.Session s, String now, double[] leftPoints, String[] goodsName, double[] needPoints) {
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fPhone).first();
            if (m == null) throw ApiException.notFound("未找到会员: " + fPhone);
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", fBarcode).first();
            // A barcode that is not a main barcode is resolved through goods_barcodes; if
            // several goods share that alias, the lowest main barcode wins.
            if (g == null) g = ctx.db.db().query("SELECT g.* FROM goods g JOIN goods_barcodes gb ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? ORDER BY g.barcode LIMIT 1", fBarcode).first();
            if (g == null) throw ApiException.notFound("未找到商品: " + fBarcode);
            mainBc[0] = g.getString("barcode");
            // The rule is looked up by the resolved main barcode, so scanning an alias still
            // finds it.
            Row rule = ctx.db.db().query("SELECT param2 FROM rules WHERE rule_type = 'points_exchange' AND enabled = 1 AND param1 = ? LIMIT 1", mainBc[0]).first();
            if (rule == null) throw ApiException.badRequest("该商品未配置积分兑换规则");
            Double need = parseDoubleOrNull(rule.getString("param2"));
            if (need == null || need <= 0) throw ApiException.badRequest("积分兑换规则配置错误");
            // The checks run in a fixed order: member, goods, rule, points, disabled, stock.
            // The first one that fails decides the status code, and nothing has been written
            // yet.
            if (m.getDouble("points") < need)
                throw ApiException.badRequest("积分不足（当前 " + CsvUtil.fmt(m.getDouble("points")) + "，需 " + CsvUtil.fmt(need) + "）");
            if (g.getBoolean("disabled")) throw ApiException.conflict("商品已停用: " + g.getString("name"));
            double stock = g.getDouble("stock_qty");
            boolean manageStock = g.getBoolean("manage_stock");
            // Stock is checked only for goods that manage stock, and the check is skipped
            // entirely when negative stock is allowed.
            if (manageStock && stock < 1.0 && !allowNegative) throw ApiException.conflict("库存不足: " + g.getString("name"));
            double cost = g.getDouble("cost_price");
            ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", need, fPhone);
            if (manageStock) {
                // Stock is set to the value read inside this transaction minus one, and
                // balance_qty in the flow row records that same value.
                ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", stock - 1, mainBc[0]);
                ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                        mainBc[0], "积分兑换", bizNo, -1, null, cost, round2(-cost), stock - 1, s.username, now);
            }
            ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time, goods_barcode) VALUES(?,?,?,?,?,?,?)",
                    fPhone, -need, "积分兑换", bizNo, s.username, now, mainBc[0]);
            // The remaining points are computed from the row read before the update, not read
            // back from the database.
            leftPoints[0] = m.getDouble("points") - need;
            goodsName[0] = g.getString("name");
            needPoints[0] = need;
        }
    }

    // ==================== 会员积分兑换商品 ====================

    static class MemberExchangeBatchHandler implements ApiHandler {
        private MemberExchangeBatchHandler() {}

        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_POINTS_EXCHANGE", "BACK_MEMBER");
            String phone = req.bodyString("phone");
            if (phone == null || phone.trim().isEmpty()) throw ApiException.badRequest("手机号不能为空");
            if (!req.body.has("items") || !req.body.get("items").isJsonArray() || req.body.getAsJsonArray("items").isEmpty())
                throw ApiException.badRequest("兑换商品不能为空");
            final String phoneTrim = phone.trim();
            LinkedHashMap<String, double[]> merged = new LinkedHashMap<>();
            for (JsonElement e : req.body.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                String bc = it.get("barcode") != null && !it.get("barcode").isJsonNull() ? it.get("barcode").getAsString().trim() : "";
                double qty = it.get("qty") != null && !it.get("qty").isJsonNull() ? it.get("qty").getAsDouble() : 1;
                if (bc.isEmpty()) throw ApiException.badRequest("商品条码不能为空");
                if (qty < 1 || qty > 999 || Math.abs(qty - Math.round(qty)) > 1e-9)
                    throw ApiException.badRequest("兑换数量应为 1~999 的整数");
                double[] cur = merged.get(bc);
                merged.put(bc, new double[]{cur == null ? qty : cur[0] + qty});
            }
            final String now = Seeder.now();
            final String bizNo = "JF" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
            final double[] remain = {0};
            final double[] need = {0};
            final JsonArray result = new JsonArray();
            final boolean[] allowNeg = {negativeStockAllowed(ctx)};
            ctx.db.db().inTransaction(new MemberExchangeBatchTransaction(ctx, phoneTrim, merged, allowNeg[0], bizNo, s, now, remain, need, result));
            JsonObject data = new JsonObject();
            data.addProperty("phone", phoneTrim);
            data.addProperty("memberPoints", round4(remain[0]));
            data.addProperty("bizNo", bizNo);
            data.addProperty("totalPoints", round4(need[0]));
            data.addProperty("count", result.size());
            data.add("items", result);
            audit(ctx, operatorOf(req, ctx), "member.exchange.batch", phoneTrim,
                    "兑换 " + result.size() + " 项商品，消耗积分 " + CsvUtil.fmt(need[0]));
            return ApiResponse.ok(data);
        }

        static void exchangeGoodsBatch(ApiContext ctx, String phoneTrim, LinkedHashMap<String, double[]> merged, boolean allowNeg, String bizNo, TokenStore.Session s, String now, double[] remain, double[] need, JsonArray result) {
            Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", phoneTrim).first();
            if (m == null) throw ApiException.notFound("未找到会员: " + phoneTrim);
            List<Object[]> plans = new ArrayList<>();
            double totalNeed = 0;
            for (Map.Entry<String, double[]> en : merged.entrySet()) {
                String bc = en.getKey();
                double qty = en.getValue()[0];
                Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", bc).first();
                if (g == null) {
                    g = ctx.db.db().query("SELECT g.* FROM goods g JOIN goods_barcodes gb ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? ORDER BY g.barcode LIMIT 1", bc).first();
                }
                if (g == null) throw ApiException.notFound("未找到商品: " + bc);
                Row rule = ctx.db.db().query(
                        "SELECT param2 FROM rules WHERE rule_type = 'points_exchange' AND enabled = 1 AND param1 = ? LIMIT 1", g.getString("barcode")).first();
                if (rule == null) throw ApiException.badRequest("商品 " + bc + " 未配置积分兑换规则");
                Double perPoint = parseDoubleOrNull(rule.getString("param2"));
                if (perPoint == null || perPoint <= 0) throw ApiException.badRequest("积分兑换规则配置错误: " + bc);
                if (g.getBoolean("disabled")) throw ApiException.conflict("商品已停用: " + g.getString("name"));
                double curStock = g.getDouble("stock_qty");
                boolean manageStock = g.getBoolean("manage_stock");
                if (manageStock && curStock < qty - 1e-9 && !allowNeg)
                    throw ApiException.conflict("库存不足: " + g.getString("name"));
                totalNeed += perPoint * qty;
                plans.add(new Object[]{g.getString("barcode"), qty, perPoint, g.getString("name"), curStock, manageStock, g.getDouble("cost_price")});
            }
            if (m.getDouble("points") < totalNeed - 1e-9)
                throw ApiException.badRequest("积分不足（当前 " + CsvUtil.fmt(m.getDouble("points")) + "，需 " + CsvUtil.fmt(totalNeed) + "）");

            // 批量: 合并后积分扣减与流水一次完成
            ctx.db.db().exec("UPDATE members SET points = points - ? WHERE phone = ?", totalNeed, phoneTrim);
            for (Object[] p : plans) {
                String bc = (String) p[0];
                double qty = (double) p[1];
                double perPoint = (double) p[2];
                double curStock = (double) p[4];
                boolean manageStock = (boolean) p[5];
                double cost = (double) p[6];
                if (manageStock) {
                    ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", curStock - qty, bc);
                    ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                            bc, "积分兑换", bizNo, -qty, null, cost, round2(-cost * qty), curStock - qty, s.username, now);
                }
                ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time, goods_barcode) VALUES(?,?,?,?,?,?,?)",
                        phoneTrim, -perPoint * qty, "积分兑换", bizNo, s.username, now, bc);
            }
            remain[0] = m.getDouble("points") - totalNeed;
            need[0] = totalNeed;
            for (Object[] p : plans) {
                JsonObject o1 = new JsonObject();
                o1.addProperty("barcode", (String) p[0]);
                o1.addProperty("name", (String) p[3]);
                o1.addProperty("qty", (double) p[1]);
                o1.addProperty("points", (double) p[2]);
                o1.addProperty("totalPoints", round4((double) p[2] * (double) p[1]));
                result.add(o1);
            }
        }
    }

    // ==================== 会员管理 ====================

    private static class MemberCategorySaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER");
            String name = req.bodyString("name");
            if (name == null || name.trim().isEmpty()) throw ApiException.badRequest("类别名称不能为空");
            name = name.trim();
            if (name.length() > 20) throw ApiException.badRequest("类别名称长度需在1~20个字符之间");
            double discount = req.bodyDouble("discount", 100);
            if (discount <= 0 || discount > 100) throw ApiException.badRequest("折扣需在 1~100 之间（如 95=95折，100=不打折）");
            boolean useMemberPrice = req.bodyBool("useMemberPrice", false);
            long id = req.body.has("id") && !req.body.get("id").isJsonNull() ? req.body.get("id").getAsLong() : 0;

            long savedId;
            if (id > 0) {
                Row old = ctx.db.db().query("SELECT * FROM member_categories WHERE id = ?", id).first();
                if (old == null) throw ApiException.notFound("会员类别不存在");
                if (!ctx.db.db().query("SELECT id FROM member_categories WHERE name = ? AND id != ?", name, id).isEmpty())
                    throw ApiException.conflict("类别名称已存在: " + name);
                String finalName = name;
                double finalDiscount = discount;
                boolean finalUseMemberPrice = useMemberPrice;
                long finalId = id;
                String oldName = old.getString("name");
                ctx.db.db().inTransaction(() -> {
                    ctx.db.db().exec("UPDATE member_categories SET name = ?, discount = ?, use_member_price = ? WHERE id = ?",
                            finalName, finalDiscount, finalUseMemberPrice ? 1 : 0, finalId);
                    // 类别改名时级联更新会员表
                    if (!finalName.equals(oldName)) {
                        ctx.db.db().exec("UPDATE members SET category = ? WHERE category = ?", finalName, oldName);
                    }
                });
                savedId = id;
            } else {
                if (!ctx.db.db().query("SELECT id FROM member_categories WHERE name = ?", name).isEmpty())
                    throw ApiException.conflict("类别名称已存在: " + name);
                ctx.db.db().exec("INSERT INTO member_categories(name, discount, use_member_price, create_time) VALUES(?,?,?,?)",
                        name, discount, useMemberPrice ? 1 : 0, Seeder.now());
                savedId = ctx.db.db().lastInsertId();
            }
            audit(ctx, operatorOf(req, ctx), "member.category.save", String.valueOf(savedId), name + "，折扣 " + CsvUtil.fmt(discount) + (useMemberPrice ? "，享受会员价" : ""));
            JsonObject data = new JsonObject();
            data.addProperty("id", savedId);
            return ApiResponse.ok(data);
        }
    }

    private static class MemberCategoryDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER");
            long id;
            try { id = Long.parseLong(req.pathParam("id")); } catch (NumberFormatException e) { throw ApiException.badRequest("类别id无效"); }
            Row c = ctx.db.db().query("SELECT * FROM member_categories WHERE id = ?", id).first();
            if (c == null) throw ApiException.notFound("会员类别不存在");
            Object cnt = ctx.db.db().scalar("SELECT COUNT(*) FROM members WHERE category = ?", c.getString("name"));
            long used = cnt == null ? 0L : Long.parseLong(cnt.toString());
            if (used > 0) throw ApiException.badRequest("类别「" + c.getString("name") + "」已被 " + used + " 位会员使用，不允许删除");
            ctx.db.db().exec("DELETE FROM member_categories WHERE id = ?", id);
            audit(ctx, operatorOf(req, ctx), "member.category.delete", String.valueOf(id), c.getString("name"));
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class MemberCategoriesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_MEMBER", "POS_MEMBER_ADD");
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query("SELECT * FROM member_categories ORDER BY id")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.getLong("id"));
                o.addProperty("name", r.getString("name"));
                o.addProperty("discount", r.getDouble("discount"));
                o.addProperty("useMemberPrice", r.getBoolean("use_member_price"));
                Object cnt = ctx.db.db().scalar("SELECT COUNT(*) FROM members WHERE category = ?", r.getString("name"));
                long used = cnt == null ? 0L : Long.parseLong(cnt.toString());
                o.addProperty("memberCount", used);
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    // ==================== 登录升级检查 ====================

    private static class LoginUpgradeCheckHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            return ApiResponse.ok(buildFrontCheck(ctx, parseVersionCode(req)));
        }
    }

    // ==================== 授权激活 ====================

    private class LicenseStatusHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            return ApiResponse.ok(licenseJson(ctx, licenseService(ctx).status()));
        }
    }

    private class LicenseShopInfoHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String shopName = req.bodyString("shopName", "").trim();
            String phone = req.bodyString("phone", "");
            if (shopName.isEmpty()) throw ApiException.badRequest("店铺名称不能为空");
            if (shopName.length() > 40) throw ApiException.badRequest("店铺名称不能超过 40 个字");
            if (!PhoneUtil.isMobile(phone)) throw ApiException.badRequest("手机号格式不正确，请填写 11 位手机号");
            LicenseService svc = licenseService(ctx);
            svc.saveShopInfo(shopName, PhoneUtil.normalize(phone));
            svc.markApplied();
            return ApiResponse.ok(licenseJson(ctx, svc.status()));
        }
    }

    private class LicenseServerUrlHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String url = req.bodyString("serverUrl", "").trim();
            if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://"))
                throw ApiException.badRequest("注册机地址必须以 http:// 或 https:// 开头");
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            configSet(ctx, "license_server", url);
            return ApiResponse.ok(licenseJson(ctx, licenseService(ctx).status()));
        }
    }

    private class LicenseRemoteRevokeHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            LicenseService svc = licenseService(ctx);
            String code = req.bodyString("machineCode", "").trim();
            if (code.isEmpty() || !MachineCode.same(code, svc.machineCode()))
                throw ApiException.badRequest("机器码与本机不匹配，拒绝执行");
            svc.markRevoked(req.bodyString("reason", "服务商终止"));
            return ApiResponse.ok(licenseJson(ctx, svc.status()));
        }
    }

    /** 立即触发一次授权刷新 */
    private class LicenseRefreshHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            Runnable trigger = licenseRefreshTrigger;
            if (trigger != null) trigger.run();
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            return ApiResponse.ok(o);
        }
    }

    private class LicenseActivateHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String code = req.bodyString("code", "").trim();
            if (code.isEmpty()) throw ApiException.badRequest("请输入授权码");
            try {
                return ApiResponse.ok(licenseJson(ctx, licenseService(ctx).activate(code)));
            } catch (LicenseException e) {
                throw ApiException.badRequest(e.getMessage());
            }
        }
    }

    // ==================== 拉卡拉查询 ====================

    private static class LakalaQueryHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            String orderId = req.bodyString("orderId", "");
            if (orderId.trim().isEmpty()) throw ApiException.badRequest("orderId 不能为空");
            LakalaClient.QueryResult qr = lakalaClient(ctx).query(orderId.trim());
            JsonObject o = new JsonObject();
            o.addProperty("ok", qr.success);
            o.addProperty("code", qr.code == null ? "" : qr.code);
            o.addProperty("message", qr.message == null ? "" : qr.message);
            o.addProperty("status", qr.status == null ? "" : qr.status);
            o.addProperty("payAmount", qr.payAmount == null ? "" : qr.payAmount);
            return ApiResponse.ok(o);
        }
    }

    // ============================================================
    // 商品维护
    // ============================================================

    private static class GoodsListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            String keyword = req.queryParams.get("keyword");
            String category = req.queryParams.get("category");
            String status = req.queryParams.get("status");
            StringBuilder sql = new StringBuilder("SELECT * FROM goods WHERE 1=1");
            java.util.List<Object> args = new java.util.ArrayList<>();
            // A null, blank or "normal" status lists enabled goods only, and "disabled" lists
            // disabled goods only. Any other value adds no filter and lists both.
            if (status == null || status.trim().isEmpty() || "normal".equals(status.trim())) {
                sql.append(" AND disabled = 0");
            } else if ("disabled".equals(status.trim())) {
                sql.append(" AND disabled = 1");
            }
            if (keyword != null && !keyword.trim().isEmpty()) {
                // 关键字同时匹配附加条码，输入附加码也能命中主商品
                sql.append(" AND (barcode LIKE ? OR name LIKE ? OR short_name LIKE ?" +
                        " OR EXISTS (SELECT 1 FROM goods_barcodes gb WHERE gb.goods_barcode = goods.barcode AND gb.barcode LIKE ?))");
                // Four copies of the same pattern, one per placeholder, in SQL order. The category
                // argument, if any, is added after them.
                args.add("%" + keyword.trim() + "%");
                args.add("%" + keyword.trim() + "%");
                args.add("%" + keyword.trim() + "%");
                args.add("%" + keyword.trim() + "%");
            }
            if (category != null && !category.trim().isEmpty()) {
                sql.append(" AND category = ?");
                args.add(category.trim());
            }
            sql.append(" ORDER BY barcode");
            JsonArray arr = new JsonArray();
            for (Row g : ctx.db.db().query(sql.toString(), args.toArray())) {
                arr.add(goodsJson(g));
            }
            return ApiResponse.ok(arr);
        }
    }


    // 商品联想搜索：全字母关键字按首字母匹配商品名/简称；
    // 其余关键字（数字、中文、英数混合）按条码/商品名/简称字面 LIKE 匹配。
    /** 返回商品 JSON 数组，默认上限 20 条，limit 参数限制在 1～100。 */
    private static class GoodsSearchHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 权限：BACK_GOODS / POS_OPEN 任一即可
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            JsonArray arr = new JsonArray();
            String q = trimOrNull(req.queryParam("q"));
            if (q == null) return ApiResponse.ok(arr);
            int limit = 20;
            try {
                if (req.queryParam("limit") != null)
                    limit = Integer.parseInt(req.queryParam("limit").trim());
            } catch (NumberFormatException ignore) {}
            // A non-numeric limit keeps the default of 20, and the value is then clamped. For
            // example, limit=500 becomes 100 and limit=0 becomes 1. By this point limit is an int
            // in 1..100, which is what gets appended to the SQL below.
            if (limit < 1) limit = 1; if (limit > 100) limit = 100;
            // 全字母入参（如 "cds"）走首字母匹配，按得分、名称长度、条码排序
            if (q.matches("[A-Za-z]+")) {
                java.util.List<InitialHit> hits = new java.util.ArrayList<>();
                java.util.List<Row> cand = ctx.db.db().query(
                        "SELECT * FROM goods WHERE disabled = 0 ORDER BY barcode LIMIT 2000");
                for (Row g : cand) {
                    // The better score of name and short name wins. A score of 0 means neither
                    // matched.
                    int s = Math.max(GoodsInitialSearch.score(q, g.getString("name")),
                            GoodsInitialSearch.score(q, g.getString("short_name")));
                    if (s > 0) hits.add(new InitialHit(g, s));
                }
                // Results are sorted by higher score first, then shorter name (a null name counts
                // as length 0), then barcode ascending.
                hits.sort((a, b) -> {
                    if (a.score != b.score) return Integer.compare(b.score, a.score);
                    int la = nameLength(a.row), lb = nameLength(b.row);
                    if (la != lb) return Integer.compare(la, lb);
                    return a.row.getString("barcode").compareTo(b.row.getString("barcode"));
                });
                // The limit is applied after sorting, so the best hits are kept rather than the
                // first ones by barcode.
                for (int i = 0; i < hits.size() && i < limit; i++) arr.add(goodsJsonWithLast(ctx, hits.get(i).row));
                return ApiResponse.ok(arr);
            }
            // 数字/中文/英数混合仍走 LIKE 字面匹配
            Object[] os = { "%" + q + "%", "%" + q + "%", "%" + q + "%" };
            List<Row> rows = ctx.db.db().query("SELECT * FROM goods WHERE disabled = 0 AND "
                    + "(barcode LIKE ? OR name LIKE ? OR short_name LIKE ?) "
                    + "ORDER BY barcode LIMIT " + limit, os);
            for (Row g : rows) arr.add(goodsJsonWithLast(ctx, g));
            return ApiResponse.ok(arr);
        }
        private static int nameLength(Row g) { String n = g.getString("name"); return n == null ? 0 : n.length(); }
    }

    private static class GoodsSaveHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 权限按是否为已有商品区分：
            //   - 编辑已有商品（条码已存在于库）→ BACK_GOODS
            //   - 新建商品（条码不存在）→ BACK_GOODS 或 POS_OPEN 任一即可
            // 判定方式：用请求带来的条码查一次库，存在即编辑、不存在即新建。
            String reqBarcode = req.bodyString("barcode");
            // autoNewBarcode=true：由后端生成新条码并按共享条码新建
            boolean autoNewBarcode = req.bodyBool("autoNewBarcode", false);
            // Edit versus create is decided before any permission check, and that decides which
            // permissions are needed. With autoNewBarcode the request always counts as a create,
            // because the barcode is generated later.
            boolean existsBefore = !autoNewBarcode && reqBarcode != null && !reqBarcode.isEmpty()
                    && !ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", reqBarcode).isEmpty();
            TokenStore.Session s = existsBefore
                    ? requirePerm(req, ctx, "BACK_GOODS")
                    : requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            // expectNew=true 表示本次应为新建；条码若已被其他商品占用则拒绝保存，避免静默修改已有商品。
            if (!autoNewBarcode && req.bodyBool("expectNew", false) && reqBarcode != null
                    && !reqBarcode.trim().isEmpty()) {
                String dupOwner = findBarcodeOwner(ctx, reqBarcode.trim(), "");
                if (dupOwner != null) {
                    throw ApiException.badRequest("条码已存在：商品「" + dupOwner + "」已使用该条码，不允许重复（一码多品请用共享条码）");
                }
            }
            // autoNewBarcode=true 时由后端生成条码，忽略前端传的 barcode。
            if (autoNewBarcode) reqBarcode = genInternalBarcode(ctx);
            GoodsFields f = new GoodsFields();
            f.barcode = reqBarcode;
            f.name = req.bodyString("name");
            f.category = req.bodyString("category");
            f.unit = req.bodyString("unit");
            f.shortName = req.bodyString("shortName");
            f.costPrice = req.bodyDouble("costPrice", 0);
            f.salePrice = req.bodyDouble("salePrice", 0);
            // 会员价：未传、传 null 或无法解析时为 null（无会员价）
            if (req.body.has("memberPrice") && !req.body.get("memberPrice").isJsonNull()) {
                try {
                    f.memberPrice = req.body.get("memberPrice").getAsDouble();
                } catch (Exception ignore) {
                    f.memberPrice = null;
                }
            }
            f.warnQty = req.bodyDouble("warnQty", 0);
            f.isWeight = req.bodyBool("isWeightGoods", false);
            f.scalePlu = req.bodyString("scalePlu");
            f.manageStock = req.bodyBool("manageStock", true);
            // 未传 disabled 时保持 null，表示不修改
            if (req.body.has("disabled")) {
                f.disabled = req.bodyBool("disabled", false);
            } else {
                f.disabled = null;
            }
            f.stockQty = req.bodyDouble("stockQty", 0);
            // createSource 为"前台"时按前台新建处理，缺省为"后台"
            boolean fromPos = "前台".equals(req.bodyString("createSource", "后台"));
            // 保存前基础校验
            validateGoods(ctx, f);
            // An absent or null extraBarcodes leaves the stored extra barcodes untouched. An empty
            // array clears them all, because the replace below deletes first and then inserts
            // nothing.
            boolean hasExtras = req.body.has("extraBarcodes") && !req.body.get("extraBarcodes").isJsonNull();
            // 附加条码校验：最多 20 个；空 code 跳过；不能与主条码相同、同批不能重复；
            // 非共享条码不能已被其他商品使用。共享新建必须至少带一个附加条码。
            List<String> extras = new ArrayList<>();
            if (hasExtras) {
                JsonArray arr = req.body.getAsJsonArray("extraBarcodes");
                // The 20-entry cap counts the raw array, blank entries included. So 21 entries are
                // rejected even if some of them would be skipped.
                if (arr.size() > 20) throw ApiException.badRequest("附加条码最多 20 个");
                Set<String> batchDupCheck = new HashSet<>();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject it = arr.get(i).isJsonObject() ? arr.get(i).getAsJsonObject() : null;
                    String code = it != null && it.get("code") != null && !it.get("code").isJsonNull()
                            ? it.get("code").getAsString() : null;
                    boolean share = it != null && it.has("share") && !it.get("share").isJsonNull()
                            && it.get("share").getAsBoolean();
                    // Blank codes are dropped before the duplicate check, so several blank entries
                    // never count as duplicates.
                    if (code == null || code.trim().isEmpty()) continue;
                    code = code.trim();
                    if (code.equals(f.barcode)) throw ApiException.badRequest("附加条码不能与主条码相同：" + code);
                    if (!batchDupCheck.add(code)) throw ApiException.badRequest("附加条码重复：" + code);
                    // Shared codes skip the owner check, so one code can be attached to several
                    // goods. GoodsLookupHandler then returns all of those goods.
                    if (!share) {
                        String owner = findBarcodeOwner(ctx, code, f.barcode);
                        if (owner != null) throw ApiException.badRequest("条码 " + code + " 已被商品「" + owner + "」使用；如需共用请确认一码多品共享");
                    }
                    extras.add(code);
                }
                if (autoNewBarcode && extras.isEmpty()) {
                    throw ApiException.badRequest("共享新建必须提供共享条码");
                }
            } else if (autoNewBarcode) {
                throw ApiException.badRequest("共享新建必须提供共享条码");
            }
            // 保存前取旧售价，用于改价流水与审计
            final Row oldGoods = ctx.db.db().query(
                    "SELECT sale_price FROM goods WHERE barcode = ?", f.barcode).first();
            final boolean created = upsertGoods(ctx, f, s.username, fromPos);
            if (hasExtras) {
                // 附加条码整组替换——事务内先删旧后插新
                String fb = f.barcode;
                final List<String> fExtras = extras;
                // The delete and the inserts share one transaction, so the set of extra barcodes
                // is replaced as a whole. This happens after upsertGoods, not inside it.
                ctx.db.db().inTransaction(() -> {
                    ctx.db.db().exec("DELETE FROM goods_barcodes WHERE goods_barcode = ?", fb);
                    for (String e : fExtras) {
                        ctx.db.db().exec(
                                "INSERT INTO goods_barcodes(barcode, goods_barcode, create_time) VALUES(?,?,?)",
                                e, fb, Seeder.now());
                    }
                });
            }
            // 售价变了追加一条改价流水，操作人记当前登录人；阈值 1e-9 防浮点误差。
            if (oldGoods != null) {
                double oldSale = oldGoods.getDouble("sale_price");
                if (Math.abs(oldSale - f.salePrice) > 1e-9) {
                    ctx.db.db().exec("INSERT INTO price_change_flow(order_no, barcode, orig_price, " +
                            "new_price, operator, create_time) VALUES('档案改价',?,?,?,?,?)",
                            f.barcode, oldSale, f.salePrice, s.username, Seeder.now());
                }
            }
            // 审计：动作 goods.save + 条码 + 售价前后对比
            audit(ctx, operatorOf(req, ctx), "goods.save", f.barcode,
                    f.name + "，售价 " + (oldGoods == null ? "无" : CsvUtil.fmt(oldGoods.getDouble("sale_price")))
                    + " → " + CsvUtil.fmt(f.salePrice));
            // The row is re-read so the response shows the stored values plus the created flag.
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", f.barcode).first();
            JsonObject o = goodsJson(g);
            o.addProperty("created", created);
            return ApiResponse.ok(o);
        }
    }

    private static class GoodsLookupHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            // 权限：BACK_GOODS / POS_OPEN 任一即可
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            String code = req.queryParam("code");
            if (code == null || code.trim().isEmpty()) throw ApiException.badRequest("条码不能为空");
            code = code.trim();
            JsonObject o = new JsonObject();
            JsonArray arr = new JsonArray();
            Set<String> seen = new HashSet<>();
            // 先按商品主条码查，命中放首位；再按 goods_barcodes 附加条码反查，去重后追加。
            Row main = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", code).first();
            if (main != null) {
                arr.add(goodsJson(main));
                seen.add(main.getString("barcode"));
            }
            List<Row> addRows = ctx.db.db().query(
                    "SELECT g.* FROM goods g JOIN goods_barcodes gb "
                            + "ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? ORDER BY g.barcode", code);
            for (Row g : addRows) {
                if (seen.add(g.getString("barcode"))) arr.add(goodsJson(g));
            }
            // exists is true if either path matched. main stays null when the code only matched as
            // an extra barcode.
            o.addProperty("exists", arr.size() > 0);
            if (main != null) o.add("main", goodsJson(main)); else o.add("main", JsonNull.INSTANCE);
            o.add("goods", arr);
            return ApiResponse.ok(o);
        }
    }

    private static class GoodsPluHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            String plu;
            try {
                // normalizePlu reports bad input with IllegalArgumentException, which is returned
                // as a 400 carrying the same message.
                plu = ScaleBarcodeParser.normalizePlu(req.pathParam("plu"));
            } catch (IllegalArgumentException ex) {
                throw ApiException.badRequest(ex.getMessage());
            }
            // Only weight goods match. If several share a PLU, the first row returned is used.
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE scale_plu = ? AND is_weight_goods = 1", plu).first();
            if (g == null) throw ApiException.notFound("未找到该 PLU 对应的称重商品");
            return ApiResponse.ok(goodsJson(g));
        }
    }

    // ============================================================
    // 拉卡拉条码收款
    // ============================================================

    private static class LakalaAuthCodePayHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            double amount = req.bodyDouble("amount", 0);
            // The threshold sits just below 0.01 so that an amount of 0.01 with floating-point
            // error still passes. For example, 0.01 is accepted and 0.0099 is rejected.
            if (amount < 0.009999999) throw ApiException.badRequest("拉卡拉支付金额必须大于等于 0.01 元");
            String authCode = req.bodyString("authCode", "");
            authCode = authCode == null ? "" : authCode.trim();
            if (authCode.isEmpty()) throw ApiException.badRequest("authCode（顾客付款码）不能为空");
            // Unrecognised payment codes are rejected before any gateway call is made.
            if (LakalaClient.detectPayCodeChannel(authCode) == null) {
                throw ApiException.badRequest("无法识别的付款码（支持微信/支付宝/云闪付等付款码）");
            }
            LakalaClient client = lakalaClient(ctx);
            // The order id is "LK", then the current milliseconds, then a zero-padded random
            // 000–999.
            String orderId = "LK" + System.currentTimeMillis() + String.format(Locale.US, "%03d", (int) (Math.random() * 1000));
            // Math.round converts yuan to fen, which truncation would get wrong: 19.99 * 100 is
            // 1998.9999999999998 as a double, so it rounds to 1999, while casting to long would
            // give 1998.
            long fen = Math.round(amount * 100);
            LakalaClient.PayResult r = client.payByAuthCode(orderId, fen, authCode);
            if (!r.success) {
                // 把拉卡拉返回的 code 一起拼进消息；code 为空时不带括号。
                throw ApiException.badRequest("拉卡拉收款失败: " + r.message
                        + (r.code == null || r.code.isEmpty() ? "" : "（" + r.code + "）"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            // Falls back to the locally generated order id when the response has none.
            o.addProperty("orderId", r.orderId != null ? r.orderId : orderId);
            o.addProperty("tradeNo", r.tradeNo != null ? r.tradeNo : "");
            o.addProperty("status", r.status != null ? r.status : "");
            // 透传拉卡拉返回的 accountType
            o.addProperty("accountType", r.accountType != null ? r.accountType : "");
            return ApiResponse.ok(o);
        }
    }

    // ============================================================
    // 模型
    // ============================================================

    private static class GoodsFields {
        Double memberPrice;  // 会员价——null 表示无会员价
        Boolean disabled;  // null 表示不修改
        String barcode;
        String name;
        String category;
        String unit;
        String shortName;
        double costPrice;
        double salePrice;
        double warnQty;
        boolean isWeight;
        String scalePlu;
        Boolean manageStock;
        double stockQty;
    }

    /* =================== 商品导入 / 导出（CSV） =================== */


    /* ---- 后台：商品导入 ---- */

    /** 导入商品 CSV {csv}，权限 BACK_GOODS_IMPORT */
    private static class GoodsImportHandler implements ApiHandler {
        /**
         * 批量导入：首行为表头，按列名映射；必填 条码/名称；
         * 按条码新增或更新，逐行记录失败行号；
         * CSV 内条码重复、或称重商品秤PLU 重复时该行失败。
         */
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session session = requirePerm(req, ctx, "BACK_GOODS_IMPORT");
            String csv = req.bodyString("csv");
            if (csv == null || csv.trim().isEmpty()) throw ApiException.badRequest("CSV 内容为空");
            List<List<String>> rows = CsvUtil.parse(csv);
            if (rows.isEmpty()) throw ApiException.badRequest("CSV 内容为空");

            List<String> head = rows.get(0);
            Map<String, Integer> col = new HashMap<>();
            for (int i = 0; i < head.size(); i++) {
                String h = head.get(i) == null ? "" : head.get(i).trim();
                if (!h.isEmpty() && !col.containsKey(h)) col.put(h, i);
            }
            if (!col.containsKey("条码") || !col.containsKey("名称")) {
                throw ApiException.badRequest("CSV 缺少表头（首行须含「条码」「名称」列；模板：条码,名称,简称,分类,单位,进价,售价,会员价,库存,预警库存,是否称重,秤PLU,是否管理库存,是否停用）");
            }

            JsonObject result = new JsonObject();
            JsonArray errors = new JsonArray();
            int total = 0, success = 0, fail = 0;
            Set<String> batchBarcodes = new HashSet<>();
            Set<String> batchPlus = new HashSet<>();
            for (int r = 1; r < rows.size(); r++) {
                List<String> row = rows.get(r);
                if (row.size() == 1 && row.get(0).trim().isEmpty()) continue; // 跳过空行
                total++;
                int lineNo = r + 1; // 1 起算（含表头）
                GoodsFields f = new GoodsFields();
                try {
                f.barcode = cell(row, col.get("条码"));
                f.name = cell(row, col.get("名称"));
                f.scalePlu = "";
                if (col.containsKey("简称")) f.shortName = cell(row, col.get("简称"));
                if (col.containsKey("分类")) f.category = cell(row, col.get("分类"));
                if (col.containsKey("单位")) f.unit = cell(row, col.get("单位"));
                if (col.containsKey("进价")) f.costPrice = parseNum(cell(row, col.get("进价")));
                if (col.containsKey("售价")) f.salePrice = parseNum(cell(row, col.get("售价")));
                if (col.containsKey("会员价")) {
                    String mv = cell(row, col.get("会员价"));
                    f.memberPrice = mv.trim().isEmpty() ? null : parseNum(mv);
                }
                if (col.containsKey("库存")) f.stockQty = parseNum(cell(row, col.get("库存")));
                if (col.containsKey("预警库存")) f.warnQty = parseNum(cell(row, col.get("预警库存")));
                if (col.containsKey("是否称重")) f.isWeight = isTruthy(cell(row, col.get("是否称重")));
                if (col.containsKey("秤PLU")) f.scalePlu = cell(row, col.get("秤PLU"));
                if (col.containsKey("是否管理库存")) {
                    String mv = cell(row, col.get("是否管理库存"));
                    f.manageStock = mv.trim().isEmpty() ? null : isTruthy(mv);
                }
                if (col.containsKey("是否停用")) {
                    String dv = cell(row, col.get("是否停用"));
                    f.disabled = dv.trim().isEmpty() ? null : isTruthy(dv);
                }
                    validateGoods(ctx, f);
                    if (batchBarcodes.contains(f.barcode)) throw ApiException.conflict("条码在 CSV 中重复");
                    if (f.isWeight && batchPlus.contains(f.scalePlu)) {
                        throw ApiException.conflict("秤PLU在 CSV 中重复");
                    }
                    upsertGoods(ctx, f, session.username, false);
                    batchBarcodes.add(f.barcode);
                    if (f.isWeight) batchPlus.add(f.scalePlu);
                    success++;
                } catch (ApiException e) {
                    fail++;
                    JsonObject err = new JsonObject();
                    err.addProperty("line", lineNo);
                    err.addProperty("message", e.getMessage());
                    errors.add(err);
                }
            }

            result.addProperty("total", total);
            result.addProperty("success", success);
            result.addProperty("fail", fail);
            result.add("errors", errors);
            audit(ctx, operatorOf(req, ctx), "goods.import", null,
                    "成功 " + success + " 条，失败 " + fail + " 条");
            return ApiResponse.ok(result);
        }
    }

    /* ---- 后台：商品 ---- */

    /** 返回单条商品详情 */
    private static class GoodsGetHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?",
                    req.pathParam("barcode")).first();
            if (g == null) throw ApiException.notFound("未找到该商品");
            return ApiResponse.ok(goodsJson(g));
        }
    }

    /**
     * 导出商品为 CSV。
     * 列顺序与导入模板一致。
     */
    private static class GoodsExportHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS_IMPORT");
            StringBuilder sb = new StringBuilder();
            sb.append("条码,名称,简称,分类,单位,进价,售价,会员价,库存,预警库存,是否称重,秤PLU,是否管理库存,是否停用").append('\n');
            for (Row g : ctx.db.db().query("SELECT * FROM goods ORDER BY barcode")) {
                List<String> cells = new ArrayList<>();
                cells.add(g.getString("barcode"));
                cells.add(g.getString("name"));
                cells.add(g.getString("short_name") == null ? "" : g.getString("short_name"));
                cells.add(g.getString("category"));
                cells.add(g.getString("unit") == null ? "" : g.getString("unit"));
                cells.add(CsvUtil.fmt(g.getDouble("cost_price")));
                cells.add(CsvUtil.fmt(g.getDouble("sale_price")));
                cells.add(CsvUtil.fmt(g.getDouble("member_price")));
                cells.add(CsvUtil.fmt(g.getDouble("stock_qty")));
                cells.add(CsvUtil.fmt(g.getDouble("warn_qty")));
                cells.add(g.getBoolean("is_weight_goods") ? "是" : "否");
                cells.add(g.getString("scale_plu") == null ? "" : g.getString("scale_plu"));
                cells.add(g.getBoolean("manage_stock") ? "是" : "否");
                cells.add(g.getBoolean("disabled") ? "是" : "否");
                sb.append(CsvUtil.join(cells)).append('\n');
            }
            JsonObject o = new JsonObject();
            o.addProperty("csv", sb.toString());
            return ApiResponse.ok(o);
        }
    }

    /** 删除商品：无业务记录则删除，有则拦截 */
    private static class GoodsDeleteHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS");
            String barcode = req.pathParam("barcode");
            if (ctx.db.db().query("SELECT barcode FROM goods WHERE barcode = ?", barcode).isEmpty())
                throw ApiException.notFound("未找到该商品");
            boolean sale = !ctx.db.db().query("SELECT id FROM sale_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean refund = !ctx.db.db().query("SELECT id FROM refund_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean stock = !ctx.db.db().query("SELECT id FROM stock_flow WHERE barcode = ? AND biz_type <> '期初建档' LIMIT 1", barcode).isEmpty();
            boolean price = !ctx.db.db().query("SELECT id FROM price_change_flow WHERE barcode = ? AND order_no <> '档案改价' LIMIT 1", barcode).isEmpty();
            boolean purch = !ctx.db.db().query("SELECT id FROM purchase_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean preturn = !ctx.db.db().query("SELECT id FROM purchase_refund_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            boolean check = !ctx.db.db().query("SELECT id FROM check_items WHERE barcode = ? LIMIT 1", barcode).isEmpty();
            if (sale || refund || stock || price || purch || preturn || check)
                throw ApiException.badRequest("该商品已有业务记录，不能删除；建议在编辑中停用");
            ctx.db.db().exec("DELETE FROM goods WHERE barcode = ?", barcode);
            ctx.db.db().exec("DELETE FROM goods_barcodes WHERE goods_barcode = ?", barcode);
            audit(ctx, operatorOf(req, ctx), "goods.delete", barcode, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /** 返回去重非空商品分类（权限 BACK_GOODS / POS_OPEN） */
    private static class GoodsCategoriesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query(
                    "SELECT DISTINCT category FROM goods WHERE category IS NOT NULL AND TRIM(category) <> '' ORDER BY category"))
                arr.add(r.getString("category"));
            return ApiResponse.ok(arr);
        }
    }

    /** 列出商品的附加条码，以及每个条码关联到的其他商品 */
    private static class GoodsAliasesHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_GOODS", "POS_OPEN");
            String goodsBarcode = req.pathParam("barcode");
            JsonArray arr = new JsonArray();
            for (Row ab : ctx.db.db().query(
                    "SELECT barcode FROM goods_barcodes WHERE goods_barcode = ? ORDER BY create_time, barcode", goodsBarcode)) {
                // 以该条码为主条码的商品，及其它也挂了该条码的商品（除主商品自身外）
                JsonArray others = new JsonArray();
                for (Row g : ctx.db.db().query(
                        "SELECT g.barcode, g.name FROM goods g WHERE g.barcode = ? " +
                        "UNION SELECT g.barcode, g.name FROM goods g JOIN goods_barcodes gb ON gb.goods_barcode = g.barcode WHERE gb.barcode = ? AND g.barcode <> ?",
                        ab.getString("barcode"), ab.getString("barcode"), goodsBarcode)) {
                    JsonObject x = new JsonObject();
                    x.addProperty("barcode", g.getString("barcode"));
                    x.addProperty("name", g.getString("name"));
                    others.add(x);
                }
                JsonObject o = new JsonObject();
                o.addProperty("barcode", ab.getString("barcode"));
                o.addProperty("shared", others.size() > 0);
                o.add("others", others);
                arr.add(o);
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 前台升级检查：需登录，按请求中的版本号生成检查结果 */
    private static class FrontUpgradeCheckHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            return ApiResponse.ok(buildFrontCheck(ctx, parseVersionCode(req)));
        }
    }

    /** 凭重置码强制重置用户密码（无需登录） */
    private class ForceResetPasswordHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String code = req.bodyString("code", "").trim();
            String pwd = req.bodyString("newPassword", "");
            String username = req.bodyString("username", "admin").trim();
            if (code.isEmpty()) throw ApiException.badRequest("请输入重置码");
            if (pwd.length() < 6) throw ApiException.badRequest("密码至少 6 位");
            try {
                licenseService(ctx).verifyResetCode(code);
            } catch (LicenseException e) {
                throw ApiException.badRequest(e.getMessage());
            }
            if (ctx.db.db().query("SELECT username FROM users WHERE username = ?", username).isEmpty())
                throw ApiException.notFound("用户不存在");
            ctx.db.db().exec("UPDATE users SET password = ?, fail_count = 0, lock_until = NULL WHERE username = ?",
                    Seeder.sha256(pwd), username);
            audit(ctx, operatorOf(req, ctx), "user.forceResetPassword", username, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /** 发测试小票；selfPrint 时只返回小票数据由客户端打印（权限 BACK_SETTING_DEVICE） */
    private static class DeviceTestPrintHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            JsonObject data = new JsonObject();
            data.addProperty("orderNo", "TEST" + System.currentTimeMillis());
            data.addProperty("total", 0);
            data.addProperty("discount", 0);
            data.addProperty("payable", 0);
            data.addProperty("payMethod", "现金");
            data.addProperty("operator", operatorOf(req, ctx));
            data.addProperty("createTime", Seeder.now());
            data.add("items", new JsonArray());
            applyReceiptConfig(ctx.db.db(), data);
            if (req.bodyBool("selfPrint", false)) {
                data.addProperty("clientPrint", true);
                return ApiResponse.ok(data);
            }
            byte[] escpos = EscPos.receipt(data);
            boolean ok = DeviceStub.printSync(escpos);
            JsonObject o = new JsonObject();
            o.addProperty("ok", ok);
            o.addProperty("size", escpos.length);
            String err = DeviceStub.lastError();
            if (!ok && err != null) o.addProperty("error", err);
            return ApiResponse.ok(o);
        }
    }

    /** 开钱箱（权限 BACK_SETTING_DEVICE） */
    private static class DeviceOpenDrawerHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_DEVICE");
            DeviceStub.openDrawer();
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            return ApiResponse.ok(o);
        }
    }

    /* ---- 管理页：站点设备数/在线设备（仅本机访问） ---- */

    private class DeviceOnlineHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            if (!isLoopback(req.remoteIp))
                throw new ApiException(403, "NO_PERMISSION", "无权从远程访问管理接口");
            JsonObject o = new JsonObject();
            o.addProperty("siteDevices", licenseService(ctx).siteDevicesNow());
            o.addProperty("online", ctx.deviceSlots.onlineCount());
            JsonArray arr = new JsonArray();
            for (Map.Entry<String, Long> e : ctx.deviceSlots.snapshot().entrySet()) {
                JsonObject d = new JsonObject();
                d.addProperty("id", e.getKey());
                d.addProperty("lastActiveAt", e.getValue());
                arr.add(d);
            }
            o.add("devices", arr);
            return ApiResponse.ok(o);
        }
    }

    /** 读取全部业务配置（需 BACK_ROLE 权限）。 */
    private static class ConfigGetHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            JsonObject o = new JsonObject();
            for (Row r : ctx.db.db().query("SELECT key, value FROM config"))
                o.addProperty(r.getString("key"), r.getString("value"));
            return ApiResponse.ok(o);
        }
    }

    /**
     * 保存收银设置（需 BACK_ROLE 权限）。
     * <p>
     * {@code allow_pos_quick_add}（0/1）/ {@code price_change_limit}（≥0）/ {@code allow_negative_stock}（0/1），
     * 每项可选（缺项不改），在同一事务内写入 {@code config} 表。
     * <p>
     * 审计：{@code audit.action='config.save'}（细节记本次写入的 key=value）。
     */
    static class ConfigSaveHandler implements ApiHandler {
        private ConfigSaveHandler() {}

        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            boolean hasQuickAdd = hasBodyKey(req, "allow_pos_quick_add");
            boolean hasLimit    = hasBodyKey(req, "price_change_limit");
            boolean hasNegative = hasBodyKey(req, "allow_negative_stock");
            if (!hasQuickAdd && !hasLimit && !hasNegative)
                throw ApiException.badRequest("没有可保存的配置项");
            final int quickAdd;
            if (hasQuickAdd) {
                quickAdd = (int) req.bodyDouble("allow_pos_quick_add", -1);
                if (quickAdd != 0 && quickAdd != 1) throw ApiException.badRequest("allow_pos_quick_add 只能为 0/1");
            } else quickAdd = 0;
            final int limit;
            if (hasLimit) {
                limit = (int) req.bodyDouble("price_change_limit", -1);
                if (limit < 0) throw ApiException.badRequest("改价上限不能为负（0=不限制）");
            } else limit = 0;
            final int negative;
            if (hasNegative) {
                negative = (int) req.bodyDouble("allow_negative_stock", -1);
                if (negative != 0 && negative != 1) throw ApiException.badRequest("allow_negative_stock 只能为 0/1");
            } else negative = 0;
            ctx.db.db().inTransaction(new ConfigSaveTransaction(hasQuickAdd, ctx, quickAdd, hasLimit, limit, hasNegative, negative));
            StringBuilder detail = new StringBuilder();
            if (hasQuickAdd) detail.append("allow_pos_quick_add=").append(quickAdd);
            if (hasLimit)    { if (detail.length() > 0) detail.append(", "); detail.append("price_change_limit=").append(limit); }
            if (hasNegative) { if (detail.length() > 0) detail.append(", "); detail.append("allow_negative_stock=").append(negative); }
            audit(ctx, operatorOf(req, ctx), "config.save", null, detail.toString());
            return ApiResponse.ok(new JsonObject());
        }

        static void updateConfig(boolean hasQuickAdd, ApiContext ctx, int quickAdd, boolean hasLimit, int limit, boolean hasNegative, int negative) {
            if (hasQuickAdd) ctx.db.db().exec("UPDATE config SET value = ? WHERE key = 'allow_pos_quick_add'", String.valueOf(quickAdd));
            if (hasLimit)    ctx.db.db().exec("UPDATE config SET value = ? WHERE key = 'price_change_limit'", String.valueOf(limit));
            if (hasNegative) ctx.db.db().exec("UPDATE config SET value = ? WHERE key = 'allow_negative_stock'", String.valueOf(negative));
        }
    }

    /**
     * 运行时所需的只读配置（登录即可读）。
     * <p>
     * 与 {@link ConfigGetHandler} 的区别：那个需要 {@code BACK_ROLE} 且返回整表，这里只给 3 项：
     * <ul>
     *   <li>{@code allow_pos_quick_add} —— 收银员能否手动补录商品（0/1）</li>
     *   <li>{@code price_change_limit} —— 收银员单次改价上限（0 = 不限制）</li>
     *   <li>{@code allow_negative_stock} —— 是否允许负库存（0/1）</li>
     * </ul>
     */
    private static class ConfigRuntimeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            JsonObject o = new JsonObject();
            for (Row r : ctx.db.db().query(
                    "SELECT key, value FROM config WHERE key IN ('allow_pos_quick_add','price_change_limit','allow_negative_stock')"))
                o.addProperty(r.getString("key"), r.getString("value"));
            return ApiResponse.ok(o);
        }
    }


    /**
     * 修改自己的密码（需登录）。
     * <p>校验 {@code oldPassword}（sha256 比对）+ 新密码长度（≥ 6 位）→ 写新 hash + 清 {@code fail_count}/{@code lock_until}。
     * <p>审计 {@code audit.action='auth.changePassword'}（细节不录密码）。
     */
    private static class ChangePasswordHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            String oldPwd = req.bodyString("oldPassword");
            String newPwd = req.bodyString("newPassword");
            if (oldPwd == null || oldPwd.isEmpty()) throw ApiException.badRequest("请输入原密码");
            if (newPwd == null || newPwd.length() < 6) throw ApiException.badRequest("新密码至少 6 位");
            Row user = ctx.db.db().query("SELECT password FROM users WHERE username = ?", s.username).first();
            if (user == null || !Seeder.sha256(oldPwd).equals(user.getString("password")))
                throw ApiException.badRequest("原密码不正确");
            ctx.db.db().exec("UPDATE users SET password = ?, fail_count = 0, lock_until = NULL WHERE username = ?",
                    Seeder.sha256(newPwd), s.username);
            audit(ctx, s.username, "auth.changePassword", s.username, null);
            return ApiResponse.ok(new JsonObject());
        }
    }

    /**
     * 从备份数据恢复全部业务数据（需 BACK_SETTING_BACKUP）。
     * <p>{@code data} 为已解析的备份 JSON，交给 {@link DbBackup#restore}；其参数错误按 400 返回。审计 {@code backup.import}。
     */
    private static class BackupImportHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_BACKUP");
            JsonObject data = (req.body.has("data") && !req.body.get("data").isJsonNull())
                    ? req.body.getAsJsonObject("data") : null;
            if (data == null) throw ApiException.badRequest("缺少 data");
            try {
                DbBackup.restore(ctx.db.db(), data);
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest(e.getMessage());
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("ok", true);
            audit(ctx, operatorOf(req, ctx), "backup.import", null, "从备份文件恢复全部业务数据");
            return ApiResponse.ok(ok);
        }
    }

    /**
     * 全量导出业务数据（需 {@code BACK_SETTING_BACKUP} 权限并通过敏感操作校验）。
     * <p>调 {@link DbBackup#export}，不落审计。返回 {@code {ok,data}}。
     */
    private static class BackupExportHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_BACKUP");
            requireSensitive(req, ctx);
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.add("data", DbBackup.export(ctx.db.db()));
            return ApiResponse.ok(o);
        }
    }

    /**
     * 登出：按请求 token 吊销本次会话（{@link TokenStore#revoke}）。
     * <p>没有对应会话的 token（服务 token）不吊销，返回 {@code revoked=false}。不落审计。
     */
    private static class AuthRevokeHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = ctx.tokens.getSession(req.token);
            JsonObject o = new JsonObject();
            if (s == null) {                       // 无会话：服务 token 不做吊销
                o.addProperty("revoked", false);
                o.addProperty("reason", "服务 token 不做吊销");
                return ApiResponse.ok(o);
            }
            ctx.tokens.revoke(req.token);
            // 非本机会话释放其占用的设备位（本机会话未占位）
            if (!isLoopback(req.remoteIp)) ctx.deviceSlots.release(DeviceSlots.keyOf(req.remoteIp, req.header("x-device-mc")));
            o.addProperty("revoked", true);
            o.addProperty("username", s.username);
            return ApiResponse.ok(o);
        }
    }

    /** 当前登录用户的角色与排序后的权限列表。 */
    private static class AuthPermissionsHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            // role_permissions 按角色展平
            Set<String> perms = new HashSet<>();
            for (Row row : ctx.db.db().query("SELECT perm FROM role_permissions WHERE role = ?", s.role))
                perms.add(row.getString("perm"));
            JsonArray arr = new JsonArray(); List<String> sorted = new ArrayList<>(perms); Collections.sort(sorted);
            for (String p : sorted) arr.add(p);
            JsonObject o = new JsonObject();
            o.addProperty("username", s.username);
            o.addProperty("role", s.role);
            o.add("permissions", arr);
            return ApiResponse.ok(o);
        }
    }

    /**
     * 登录。body：{ username, password }。成功 → data { token, username, role, permissions[] }。
     * 用户不存在或密码错 401 UNAUTHORIZED；账号停用 403 USER_DISABLED；非本机设备数超授权 403 DEVICE_LIMIT。
     */
    private class AuthLoginHandler implements ApiHandler {
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            String username = req.bodyString("username");
            String password = req.bodyString("password");
            if (username == null || username.trim().isEmpty() || password == null || password.isEmpty())
                throw ApiException.badRequest("用户名和密码不能为空");

            // 登录失败限流按「用户名:对端 IP」计数
            String failKey = username.trim() + ":" + (req.remoteIp == null ? "" : req.remoteIp);
            if (ctx.tokens.loginBlocked(failKey))
                throw ApiException.locked("登录失败次数过多，请 60 秒后重试");

            Rows rows = ctx.db.db().query("SELECT * FROM users WHERE username = ?", username.trim());
            if (rows.isEmpty()) {
                throw new ApiException(401, "UNAUTHORIZED", "用户名或密码错误");
            }
            Row user = rows.first();
            // 账号停用
            if (user.getInt("status") != 1) {
                throw new ApiException(403, "USER_DISABLED", "账号已停用");
            }
            // 锁定检查（lock_until 窗口内拒绝登录）
            String lockUntil = user.getString("lock_until");
            if (lockUntil != null && !lockUntil.isEmpty()) {
                LocalDateTime until = LocalDateTime.parse(lockUntil);
                if (LocalDateTime.now().isBefore(until))
                    throw ApiException.locked("密码错误次数过多，账号已锁定至 " + lockUntil);
            }
            String hashed = Seeder.sha256(password);
            if (!hashed.equals(user.getString("password"))) {
                ctx.tokens.recordFail(failKey);                       // 登录失败限流计数
                // 连续 3 次密码错误锁定账号 10 分钟
                int fails = user.getInt("fail_count") + 1;
                if (fails >= 3) {
                    ctx.db.db().exec("UPDATE users SET fail_count = 0, lock_until = ? WHERE username = ?",
                            LocalDateTime.now().plusMinutes(10).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), username.trim());
                } else {
                    ctx.db.db().exec("UPDATE users SET fail_count = ? WHERE username = ?", fails, username.trim());
                }
                throw new ApiException(401, "UNAUTHORIZED", "用户名或密码错误");
            }
            ctx.db.db().exec("UPDATE users SET fail_count = 0, lock_until = NULL WHERE username = ?", username.trim());
            ctx.tokens.recordSuccess(failKey);            // 登录成功清除限流计数
            // 非本机登录需占用授权设备位，数量取自授权服务
            if (!isLoopback(req.remoteIp)) {
                int quota = licenseService(ctx).siteDevicesNow();
                if (quota >= 1) {
                    String slotKey = DeviceSlots.keyOf(req.remoteIp, req.header("x-device-mc"));
                    DeviceSlots.Outcome seat = ctx.deviceSlots.handle(slotKey, true, quota);
                    if (seat == DeviceSlots.Outcome.DENIED)
                        throw new ApiException(403, "DEVICE_LIMIT", "站点数已满（授权 " + quota
                                + " 台设备同时在线，含主机）：请让其它设备退出登录或关闭其 APP 后重试");
                }
            }
            Set<String> perms = new HashSet<>();
            for (Row row : ctx.db.db().query("SELECT perm FROM role_permissions WHERE role = ?", user.getString("role")))
                perms.add(row.getString("perm"));
            String token = ctx.tokens.createSession(user.getString("username"), user.getString("role"), perms);

            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            o.addProperty("username", user.getString("username"));
            o.addProperty("role", user.getString("role"));
            JsonArray arr = new JsonArray();
            List<String> sorted = new ArrayList<>(perms); Collections.sort(sorted);
            for (String p : sorted) arr.add(p);
            o.add("permissions", arr);
            return ApiResponse.ok(o);
        }
    }
}

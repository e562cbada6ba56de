package com.pos.standalone.api.core;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.cloud.RelayInternalAuth;
import com.pos.standalone.common.GoodsChangeNotifier;
import com.pos.standalone.common.YeepayClient;

import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// ApiServer · NanoHTTPD 宿主 + 路由注册 + 统一包装

public class ApiServer extends NanoHTTPD {
    private final Router router = new Router();

    /** 易宝订单查询 */
    private static class YeepayQueryHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requireLogin(req, ctx);
            String orderId = req.bodyString("orderId", "");
            // A blank or whitespace-only orderId is rejected. The trimmed value is what gets
            // queried.
            if (orderId.trim().isEmpty()) {
                throw ApiException.badRequest("orderId \u4e0d\u80fd\u4e3a\u7a7a");
            }
            YeepayClient client = yeepayClient(ctx);
            YeepayClient.QueryResult r = client.query(orderId.trim());
            JsonObject o = new JsonObject();
            // The reply is always HTTP 200. A failed query shows only as ok=false, and null fields
            // become empty strings so all five keys are always present.
            o.addProperty("ok", r.success);
            o.addProperty("code", r.code == null ? "" : r.code);
            o.addProperty("message", r.message == null ? "" : r.message);
            o.addProperty("status", r.status == null ? "" : r.status);
            o.addProperty("payAmount", r.payAmount == null ? "" : r.payAmount);
            return ApiResponse.ok(o);
        }
    }

    /** 本店用户列表 */
    private static class UserListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            JsonArray arr = new JsonArray();
            // Only these four columns leave the users table, oldest account first.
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

    /** 切换升级通道：只允许 test / prod */
    private static class UpgradeChannelHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_SETTING_CHANNEL");
            String channel = req.bodyString("channel");
            // A missing channel is null, which matches neither value and is rejected too.
            if (!"test".equals(channel) && !"prod".equals(channel)) {
                throw ApiException.badRequest("\u975e\u6cd5\u901a\u9053: " + channel);
            }
            configSet(ctx, "upgrade_channel", channel);
            JsonObject ok = new JsonObject();
            ok.addProperty("ok", true);
            // The audit entry is written only after the config value has been stored.
            audit(ctx, operatorOf(req, ctx), "settings.upgradeChannel", channel, null);
            return ApiResponse.ok(ok);
        }
    }

    /** 供应商列表（可按名称/联系人/电话模糊搜索） */
    private static class SupplierListHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN");
            String keyword = trimOrNull(req.queryParam("keyword"));
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM suppliers");
            if (keyword != null) {
                sql.append(" WHERE name LIKE ? OR contact LIKE ? OR phone LIKE ?");
                // One pattern is bound to all three columns. Keyword 138 becomes %138% and matches
                // a name, contact or phone containing it.
                String like = "%" + keyword + "%";
                args.add(like);
                args.add(like);
                args.add(like);
            }
            // Newest suppliers come first.
            sql.append(" ORDER BY id DESC");
            JsonArray arr = new JsonArray();
            for (Row r : ctx.db.db().query(sql.toString(), args.toArray())) {
                arr.add(supplierJson(ctx, r));
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 库存预警：设置了预警量且库存不高于预警量的商品 */
    private static class StockWarningHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_STOCK_IN", "BACK_STOCK_CHECK");
            JsonArray arr = new JsonArray();
            for (Row g : ctx.db.db()
                    .query("SELECT * FROM goods WHERE warn_qty > 0 AND stock_qty <= warn_qty ORDER BY barcode")) {
                arr.add(goodsJson(g));
            }
            return ApiResponse.ok(arr);
        }
    }

    /** 交班报表：未传日期时取当天 */
    private static class ShiftReportHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requireLogin(req, ctx);
            String date = req.queryParam("date");
            // A blank or missing date falls back to today's server-local date as yyyy-MM-dd. The
            // report is always for the logged-in user.
            date = date != null && !date.trim().isEmpty() ? date.trim() : LocalDate.now().toString();
            return ApiResponse.ok(shiftReportJson(ctx, date, s.username));
        }
    }

    /** 库存明细报表 */
    private static class ReportStockDetailHandler implements ApiHandler {
        @Override
        public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_REPORT");
            // category and kw pass through as null when absent.
            return ApiResponse.ok(stockDetailArray(ctx, reportRange(req),
                    req.queryParam("category"), req.queryParam("kw")));
        }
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
}

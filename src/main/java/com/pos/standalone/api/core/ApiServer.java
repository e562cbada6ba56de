package com.pos.standalone.api.core;

import com.google.gson.Gson;
import com.pos.standalone.api.db.DbManager;

import fi.iki.elonen.NanoHTTPD;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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

}

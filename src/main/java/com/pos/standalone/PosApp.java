/*
 * An Android Application that starts a self-contained point-of-sale backend when the process
 * launches. It opens and checks the local SQLite database, and if that fails it rebuilds the
 * database from the newest backup. It then loads the run configuration. When
 * runConfig.serverEnabled() is true, it starts an embedded HTTP API server, a cloud link, a
 * license reconcile timer and an auto-backup timer. Otherwise it looks for a master host on the
 * network and starts a heartbeat. Static helpers reach everything through the INSTANCE singleton,
 * which is set first in onCreate. Main-looper Handlers schedule the periodic ticks, and the single
 * NET thread runs their IO.
 */
package com.pos.standalone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;

import com.pos.standalone.api.core.ApiServer;
import com.pos.standalone.api.core.DbKvStore;
import com.pos.standalone.api.core.DbRunConfig;
import com.pos.standalone.api.core.MasterFinder;
import com.pos.standalone.api.core.TokenStore;
import com.pos.standalone.api.db.AndroidSqlDatabase;
import com.pos.standalone.api.db.AutoBackup;
import com.pos.standalone.api.db.DbBackup;
import com.pos.standalone.api.db.DbHealth;
import com.pos.standalone.api.db.DbManager;
import com.pos.standalone.api.db.Schema;
import com.pos.standalone.api.device.AndroidUsbBridge;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.business.LicenseSync;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.business.UserExitPolicy;
import com.pos.standalone.business.UserSessionCache;
import com.pos.standalone.cloud.AssetStaticSite;
import com.pos.standalone.cloud.CloudIdentity;
import com.pos.standalone.cloud.CloudLink;
import com.pos.standalone.cloud.CloudSettings;
import com.pos.standalone.cloud.HttpLocalApi;
import com.pos.standalone.cloud.RelayTunnel;
import com.pos.standalone.common.CrashLogger;
import com.pos.standalone.common.FontScale;
import com.pos.standalone.common.StorageGuard;
import com.pos.standalone.common.StorageGuardAndroid;
import com.pos.standalone.common.UsbBackup;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.repository.LicenseRepository;
import com.pos.standalone.license.LicenseService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** 单机版 Application：内嵌后端 API 服务 + ApiClient(主机/单站点默认 127.0.0.1)。 */
public class PosApp extends Application {

    public static final boolean SHOW_YEEPAY = false;
    /**
     * Passed as the first argument to ApiServer.start in onCreate; it is used nowhere else.
     */
    private static final int NanoHttpdTimeout = 5000;
    /**
     * Set at the very start of onCreate. Before that, every static accessor below sees null and
     * returns a default, does nothing, or throws.
     */
    private static final AtomicReference<PosApp> INSTANCE = new AtomicReference<>();
    /**
     * A single worker thread, so tasks submitted through exec run one at a time in the order they
     * were queued. A slow network call therefore delays the backup, reconcile and heartbeat work
     * queued after it.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    /** 上次存储清理的日期键，保证每天只清理一次。 */
    private static final AtomicReference<String> LAST_CLEANUP_DATE = new AtomicReference<>("");

    /** 任意Activity调用：PosApp.exec(() -> {...}) ——全局唯一IO工作线程。 */
    public static void exec(Runnable r) { NET.execute(r); }

    /**
     * Assigned either in onCreate's try block or by rebuildFromBackup. Everything after that point
     * in onCreate dereferences it.
     */
    private DbManager dbManager;
    /**
     * File-backed session store under the app's files directory, outside pos.db, so renaming the
     * database files during a rebuild leaves it untouched.
     */
    private TokenStore tokens;
    /**
     * Built only after the base URL has been chosen. Its current token decides whether requests
     * run as the service or as the logged-in user.
     */
    private ApiClient apiClient;
    /**
     * Stays null when the server is disabled; statusText relies on that to report the server as
     * not started.
     */
    private ApiServer apiServer;
    /**
     * Loaded from the database after it is open. The null checks in the static helpers cover calls
     * made before onCreate reaches that step.
     */
    private DbRunConfig runConfig;
    /**
     * Assigned only by startCloudLink, which runs only when the server is enabled.
     */
    private CloudLink cloudLink;

    public static PosApp get() { return INSTANCE.get(); }

    /**
     * Dereferences get() without a check, so calling it before onCreate throws
     * NullPointerException. It returns null while apiClient is still unassigned.
     */
    public static ApiClient api() { return get().apiClient; }

    /** 登录用户令牌：<b>只改本进程内存</b>。 */
    public static void useUserToken(String token) {
        PosApp a = INSTANCE.get();
        // A missing app or client is ignored rather than reported; the token is not written
        // anywhere else.
        if (a != null && a.apiClient != null) a.apiClient.setToken(token);
    }

    /** 切回服务令牌。 */
    public static void useServiceToken() {
        PosApp a = INSTANCE.get();
        if (a != null && a.apiClient != null && a.tokens != null) {
            // The service token is read from TokenStore on every call rather than cached in this
            // class.
            a.apiClient.setToken(a.tokens.serviceToken());
        }
    }

    /** 本机运行模式(本地键值)：SINGLE/MASTER/SLAVE。 */
    public static String localAppMode() {
        PosApp a = INSTANCE.get();
        // Returns an empty string until the config loads, so isSlaveMode is false during that
        // window.
        return (a == null || a.runConfig == null) ? "" : a.runConfig.appMode();
    }
    /**
     * Exact, case-sensitive match: only the literal "SLAVE" counts.
     */
    public static boolean isSlaveMode() { return "SLAVE".equals(localAppMode()); }
    public static String localMasterIp() {
        PosApp a = INSTANCE.get();
        return (a == null || a.runConfig == null) ? "" : a.runConfig.masterIp();
    }
    public static int localApiPort() {
        PosApp a = INSTANCE.get();
        // 18080 is only a fallback for the period before runConfig exists.
        return (a == null || a.runConfig == null) ? 18080 : a.runConfig.port();
    }

    /** 保存本机运行配置(模式/主机 IP/端口)。 */
    public static void saveLocalRunConfig(String mode, String masterIp, int port) {
        PosApp a = INSTANCE.get();
        // Throws instead of silently dropping the save, so the caller learns that nothing was
        // stored.
        if (a == null || a.runConfig == null) throw new IllegalStateException("运行配置未初始化");
        a.runConfig.saveRun(mode, masterIp, port);
    }

    public static int localPrinterVid() {
        PosApp a = INSTANCE.get();
        // Before the config loads, vid and pid fall back to -1 and the charset to "GBK".
        return (a == null || a.runConfig == null) ? -1 : a.runConfig.printerVid();
    }
    public static int localPrinterPid() {
        PosApp a = INSTANCE.get();
        return (a == null || a.runConfig == null) ? -1 : a.runConfig.printerPid();
    }
    public static String localPrinterCharset() {
        PosApp a = INSTANCE.get();
        return (a == null || a.runConfig == null) ? "GBK" : a.runConfig.printerCharset();
    }

    /** 保存本机打印机：写库并重配 DeviceStub 桥。 */
    public static void saveLocalPrinter(int vid, int pid, String charset) {
        PosApp a = INSTANCE.get();
        if (a == null || a.runConfig == null) throw new IllegalStateException("运行配置未初始化");
        // The values are written first, because syncLocalPrinter reads them back from runConfig
        // rather than using these arguments.
        a.runConfig.savePrinter(vid, pid, charset);
        syncLocalPrinter();
    }

    /** 把库里本机打印机配置同步到设备桥(启动时/保存后)。 */
    public static void syncLocalPrinter() {
        PosApp a = INSTANCE.get();
        // Returns quietly, unlike saveLocalPrinter, so startup can call it at any point without
        // throwing.
        if (a == null || a.runConfig == null) return;
        // Also passes printAuto, which saveLocalPrinter never changes, so the current auto-print
        // setting carries over.
        DeviceStub.configure(a.runConfig.printerVid(), a.runConfig.printerPid(),
                a.runConfig.printerCharset(), a.runConfig.printAuto());
    }

    /** 退出登录：吊销用户令牌(从记录删掉)并回落到服务令牌、清内存缓存。 */
    public static void logout() {
        PosApp a = INSTANCE.get();
        if (a != null && a.tokens != null && a.apiClient != null) {
            // Captured before setToken replaces it, because both the local revoke and the host
            // revoke need the user's token.
            String userTok = a.apiClient.token();
            a.tokens.revoke(userTok);
            a.apiClient.setToken(a.tokens.serviceToken());
            a.revokeSessionOnHost(userTok);
        }
        // These two steps run even when the app or client is not ready, so in-memory permissions
        // are always cleared.
        PermissionManager.get().clear();
        if (a != null) UserSessionCache.clear(a);
    }

    /** 从机通知主机回收会话。失败不阻塞。 */
    private void revokeSessionOnHost(final String userTok) {
        // Does nothing for an empty token or while the client or token store is missing.
        if (userTok == null || userTok.isEmpty() || apiClient == null || tokens == null) return;
        // The service token is never sent to the revoke endpoint, so logging out with no user
        // session makes no network call.
        if (userTok.equals(tokens.serviceToken())) return;
        // Only devices with the server disabled notify the host; with the server enabled,
        // revocation stays local. A null runConfig also skips the call.
        if (runConfig == null || runConfig.serverEnabled()) return;
        // Queued on the NET thread, and any exception is swallowed, so an unreachable host never
        // fails or blocks logout.
        exec(new Runnable() { @Override public void run() {
            try { apiClient.postWithToken("/api/auth/revoke", null, userTok); }
            catch (Exception ignored) { }
        }});
    }

    /** 本机 API 运行状态文本。 */
    public static String statusText() {
        PosApp a = INSTANCE.get();
        if (a == null) return "初始化中…";
        // Covers both a null server (server disabled) and a server object whose start did not
        // succeed.
        if (a.apiServer == null || !a.apiServer.wasStarted()) return "API 服务未启动(副机模式)";
        // The cloud status is appended only when a cloud link was started.
        String cloud = a.cloudLink == null ? "" : (" " + a.cloudLink.statusText());
        return "API 服务运行中:" + a.runConfig.listenAddress() + ":" + a.runConfig.port()
                + " 模式:" + modeText(a.runConfig.appMode()) + cloud;
    }

    /**
     * Any value other than MASTER or SLAVE, including an empty string, is reported as single-site.
     */
    private static String modeText(String mode) {
        if ("MASTER".equals(mode)) return "主机";
        if ("SLAVE".equals(mode)) return "副机";
        return "单站点";
    }

    @Override protected void attachBaseContext(Context base) {
        // Wrapping here, before super stores it, means every component built on this context sees
        // the FontScale-wrapped one.
        super.attachBaseContext(FontScale.wrap(base));
    }

    private long apkLastUpdateTime() {
        // Returns -1 if the package lookup fails; that value is still handed to consumeApkUpdated.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime; }
        catch (android.content.pm.PackageManager.NameNotFoundException e) { return -1; }
    }

    /**
     * Extra device material for this install's license binding:
     * Manufacturer + model + board + ANDROID_ID joined with "|".
     */
    private String deviceParts() {
        // ANDROID_ID may be null. It is replaced with an empty string so the result keeps four
        // fields, e.g. "MFR|MODEL|BOARD|".
        String androidId = android.provider.Settings.Secure.getString(
                getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|"
                + (androidId == null ? "" : androidId);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Set first so that later steps and callbacks, such as syncLocalPrinter and logout, find
        // this instance.
        INSTANCE.set(this);
        CrashLogger.install(this);
        DbHelper helper = new DbHelper(this);
        // 库打开 + 完整性检查；损坏时自动重建+从备份恢复。
        try {
            android.database.sqlite.SQLiteDatabase db;
            // The file header is checked before SQLite opens the file, so a damaged header goes
            // straight to the rebuild path.
            if (DbHealth.headerBroken(getDatabasePath("pos.db")))
                throw new IllegalStateException("数据库文件头损坏");
            db = helper.getWritableDatabase();                   // 触发 onConfigure/onCreate
            // quickCheck returns null when the database is healthy; any other string is the
            // failure text quoted in the exception.
            String q = DbHealth.quickCheck(new AndroidSqlDatabase(db));
            if (q != null) throw new IllegalStateException("数据库完整性检查未通过: " + q);
            dbManager = new DbManager(new AndroidSqlDatabase(db));
            dbManager.init();
        } catch (RuntimeException broken) {
            // The RuntimeException catch covers the header check, the open, the quick check and
            // DbManager.init alike.
            rebuildFromBackup(helper, broken);
        }
        // Works on whichever dbManager the try block or rebuildFromBackup produced.
        LicenseService lic = new LicenseService(new DbKvStore(dbManager), System::currentTimeMillis);
        // Device material is stored before machineCode is read on the next line.
        lic.ensureDeviceParts(deviceParts());
        com.pos.standalone.cloud.RelayInternalAuth.setKey(lic.machineCode());   // 中继内部签名密钥 = 上报给中继的 customerId（机器码）
        // Loaded after recovery so it reads the rebuilt or restored tables.
        runConfig = DbRunConfig.load(dbManager);
        // The bridge is set before syncLocalPrinter so that configure applies to the USB bridge.
        DeviceStub.setBridge(new AndroidUsbBridge(this));
        syncLocalPrinter();
        tokens = new TokenStore(new File(getFilesDir(), "auth_sessions.json"));
        // 主机/单站点才启动本机 API 服务；副机只作客户端访问主机。
        if (runConfig.serverEnabled()) {
            apiServer = new ApiServer(runConfig, dbManager, tokens);
            apiServer.setStaticSite(new AssetStaticSite(getAssets()));  // assets 静态托管
            try {
                apiServer.start(NanoHttpdTimeout, false);
            } catch (Exception e) {
                // Start failures are rethrown, so application creation fails instead of continuing
                // without the API.
                throw new IllegalStateException("API 服务启动失败: " + e.getMessage(), e);
            }
            // 服务端请求刷新授权时，静默对账一次。
            apiServer.setLicenseRefreshTrigger(new Runnable() {
                @Override public void run() { syncLicenseQuietly(); }
            });
            startCloudLink();
        }
        // 主机/单站点：本机回环；副机：自动找主机 IP，找不到回退已保存 IP 或本机。
        String base;
        if (runConfig.serverEnabled()) {
            // Loopback to the embedded server on the configured port.
            base = "http://127.0.0.1:" + runConfig.port();
        } else {
            // Runs on the main thread inside onCreate, so startup waits for this search to finish.
            MasterFinder.HostInfo found = MasterFinder.findBlocking(900);
            if (found != null) {
                // Saved so the fallback branch can use this address on a later start.
                runConfig.setMasterIp(found.ip);     // 记住最新主机地址
                base = "http://" + found.ip + ":" + found.port;
            } else {
                String ip = runConfig.masterIp();
                base = "http://" + (ip.isEmpty() ? "127.0.0.1" : ip) + ":" + runConfig.port();
            }
        }
        apiClient = new ApiClient(base);
        // This default is replaced below if a user session is restored.
        apiClient.setToken(tokens.serviceToken());   // 默认使用服务令牌
        if (!runConfig.serverEnabled()) {
            // 主机不可达时重新查找主机并切换地址。
            apiClient.setHostRecovery(new ApiClient.HostRecovery() {
                @Override public String onUnreachable() {
                    MasterFinder.HostInfo f = MasterFinder.findBlocking(1200);
                    if (f == null) return null;
                    runConfig.setMasterIp(f.ip);
                    return "http://" + f.ip + ":" + f.port;
                }
            });
        }
        // 升级(换 APK)时作废旧会话，需重新登录。
        long lastUpdate = apkLastUpdateTime();
        // Upgrade, reboot and explicit exit are all checked before the restore step, so a stale
        // token is revoked rather than restored.
        boolean upgraded = UserSessionCache.consumeApkUpdated(this, lastUpdate);
        // 设备重启后清空会话。
        boolean rebooted = UserSessionCache.isDeviceRebootedSinceSession(this);
        // 用户正式退出后作废旧会话。
        if (UserSessionCache.wasUserExited(this) || upgraded || rebooted) {
            String old = UserSessionCache.readToken(this);
            if (old != null) {
                // Revoked in the local store, and on the host as well when the server is disabled.
                tokens.revoke(old);
                revokeSessionOnHost(old);
            }
            // Both flags are cleared so the next start does not repeat the revocation.
            UserSessionCache.clear(this);
            UserSessionCache.clearUserExited(this);
        }
        // 会话有效时，直接恢复用户令牌(不用再输密码)。
        String restoredUser = UserSessionCache.restoreToPermissionManager(this);
        // A null result means there is nothing to restore, and the service token stays active.
        if (restoredUser != null) apiClient.setToken(restoredUser);
        apiClient.setDeviceMc(lic.machineCode());          // 设置本机机器码
        // 主机/单站点：启动即对账并每 30 分钟一次；副机：每 60 秒探测主机。
        if (runConfig.serverEnabled()) startLicenseReconcileTimer();   // 主机/单站点自对账
        else startSlaveHeartbeat();                                    // 副机：周期探主机
        // Backups run only on devices with the server enabled; slave devices hold no authoritative
        // data here.
        if (runConfig.serverEnabled()) startAutoBackupTimer();          // 自动备份(主机/单站点)
        // Activity 计数，归零=用户退出(UserExitPolicy 纯逻辑判定)
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts created minus destroyed activities for the life of this callback object.
            private int alive;
            @Override public void onActivityCreated(Activity a, Bundle b) { alive++; }
            @Override public void onActivityDestroyed(Activity a) {
                alive--;
                // isFinishing and isChangingConfigurations are passed along so the policy can tell
                // a real close from a recreate.
                if (UserExitPolicy.isUserExit(alive, a.isFinishing(), a.isChangingConfigurations())) {
                    // 标记"用户已退出"，下次启动时作废旧会话。
                    UserSessionCache.markUserExited(PosApp.this);
                    logout();
                }
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
        });
    }

    /** 启动云端远程技术支持链路(仅主机/单站点)，经中继隧道访问本机 API。 */
    private void startCloudLink() {
        // The port is captured once here; HttpLocalApi keeps this address even if the saved port
        // changes later.
        final int port = runConfig.port();
        cloudLink = CloudLink.start(
                new CloudLink.Sources() {
                    public CloudSettings settings() {
                        // Re-read from the database on each call, so settings changes are picked
                        // up without restarting the link.
                        return CloudSettings.load(new DbKvStore(dbManager));
                    }
                    public CloudIdentity identity() {
                        // A fresh LicenseService on each call means the identity reflects the
                        // current stored license values.
                        LicenseService lic = new LicenseService(new DbKvStore(dbManager),
                                () -> System.currentTimeMillis());
                        String mc = lic.machineCode();
                        String shop = lic.get("license_shop_name");
                        String phone = lic.get("license_phone");
                        String ver = "";
                        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
                        catch (Exception ignored) { }
                        // Nulls become empty strings, and the machine code fills both the first
                        // and the last field.
                        return new CloudIdentity(mc, shop == null ? "" : shop, phone == null ? "" : phone,
                                ver == null ? "" : ver, "Android " + android.os.Build.VERSION.RELEASE, mc);
                    }
                },
                new HttpLocalApi("http://127.0.0.1:" + port),
                new RelayTunnel.Log() {
                    public void info(String msg) { android.util.Log.i("CloudLink", msg); }
                });
    }

    /** 主库打不开/校验失败：重建空库，再从最近一份自动备份恢复业务数据。 */
    private void rebuildFromBackup(DbHelper helper, RuntimeException cause) {
        CrashLogger.log(this, "数据库打开或完整性检查失败，启动自动恢复: " + cause);
        // Closed first so SQLite releases the files before they are renamed.
        try { helper.close(); } catch (Exception ignored) { }
        String main = getDatabasePath("pos.db").getAbsolutePath();
        long ts = System.currentTimeMillis();
        // The main file is moved together with its WAL and SHM sidecars, so no leftover sidecar
        // gets paired with the new empty database.
        for (String suf : new String[]{"", "-wal", "-shm"}) {
            java.io.File f = new java.io.File(main + suf);
            // All three files share one timestamp, e.g. pos.db becomes pos.db.corrupt.<ts>. If the
            // rename fails, the file is deleted instead.
            if (f.exists() && !f.renameTo(new java.io.File(main + suf + ".corrupt." + ts))) {
                CrashLogger.log(this, "坏库文件改名隔离失败，尝试删除: " + f.getName());
                f.delete();
            }
        }
        // A new helper on a missing file runs DbHelper.onCreate, recreating the schema.
        android.database.sqlite.SQLiteDatabase db = new DbHelper(this).getWritableDatabase();
        dbManager = new DbManager(new AndroidSqlDatabase(db));
        dbManager.init();
        // Picks the newest backup across every candidate directory.
        java.io.File latest = AutoBackup.latestBackup(UsbBackup.candidateDirs(this));
        if (latest == null) { CrashLogger.log(this, "无可用备份，已重建空库"); return; }
        com.google.gson.JsonObject data = AutoBackup.readFile(latest);
        // The backup is validated before restore, so an unreadable or malformed file leaves the
        // empty database untouched.
        if (data == null || !DbBackup.looksValid(data)) {
            CrashLogger.log(this, "备份文件校验未通过，放弃恢复: " + latest.getName()); return;
        }
        try {
            // If restore throws, startup still continues on the rebuilt, empty database.
            DbBackup.restore(dbManager.db(), data);
            CrashLogger.log(this, "已从最近备份恢复: " + latest.getName());
        } catch (Exception e) {
            CrashLogger.log(this, "备份恢复失败（库保持为空，可手工从备份目录恢复）: " + e);
        }
    }

    /** 自动备份：主机/单站点每 30 分钟检查一次是否到期备份，并每天清理一次过期文件。 */
    private void startAutoBackupTimer() {
        // The Handler only schedules ticks; the real work is queued onto the NET thread.
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        // The one-element array lets the anonymous Runnable refer to itself when it reschedules.
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() { @Override public void run() {
            exec(new Runnable() { @Override public void run() {
                try {
                    long now = System.currentTimeMillis();
                    String day = StorageGuard.dayKey(now);         // 每天清一次过期文件(非每30分钟)
                    String prev = LAST_CLEANUP_DATE.get();
                    // compareAndSet ensures only one tick claims a given day, even if the value
                    // changed between get and set.
                    if (!day.equals(prev) && LAST_CLEANUP_DATE.compareAndSet(prev, day)) {
                        int n = StorageGuardAndroid.cleanup(PosApp.this, now);
                        CrashLogger.log(PosApp.this, "存储清理: 删除" + n + "个过期文件");
                    }
                    // Level 2 skips backup for this round only; the cleanup above has already run.
                    if (StorageGuard.level(StorageGuardAndroid.usableBytes(PosApp.this)) == 2) {
                        CrashLogger.log(PosApp.this, "存储严重不足(<200MB)，本轮自动备份已暂停");
                        return;
                    }
                    java.io.File[] dirs = UsbBackup.candidateDirs(PosApp.this);
                    // AutoBackup decides whether a backup is due; this timer just asks every 30
                    // minutes.
                    if (AutoBackup.dueForBackup(dirs, now)) {
                        java.io.File f = AutoBackup.runOnce(dbManager.db(), dirs, now);
                        CrashLogger.log(PosApp.this, "自动备份完成("
                                + UsbBackup.labelOf(PosApp.this, f.getParentFile()) + "): " + f.getName());
                    }
                } catch (Exception e) { CrashLogger.log(PosApp.this, "自动备份失败: " + e); }
            } });
            // Rescheduled on the main thread right after queuing, whatever the outcome: 30*60*1000
            // = 1,800,000 ms.
            h.postDelayed(tick[0], 30L * 60 * 1000);
        }};
        // The first tick runs immediately at startup.
        tick[0].run();
    }

    /** 单次静默对账(非致命，失败下轮重试)。 */
    private void syncLicenseQuietly() {
        exec(new Runnable() { @Override public void run() {
            try {
                LicenseRepository repo = new LicenseRepository(apiClient);
                // The local status is read through apiClient, which in server mode points to the
                // loopback address.
                com.pos.standalone.data.model.LicenseInfo local = repo.status();
                // syncOnce returns true only when something changed, so only updates are logged.
                if (LicenseSync.syncOnce(repo, local))
                    CrashLogger.log(PosApp.this, "授权对账已更新（调额/续期自动生效）");
            } catch (Exception ignored) { /* 非致命，下轮重试 */ }
        } });
    }

    /** 主机/单站点周期自对账：启动立即一次，之后每 30 分钟一次。 */
    private void startLicenseReconcileTimer() {
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() { @Override public void run() {
            // Runs once at startup, then every 1,800,000 ms.
            syncLicenseQuietly();
            h.postDelayed(tick[0], 30L * 60 * 1000);
        }};
        tick[0].run();
    }

    /** 副机周期探主机(每 60s GET health)。 */
    private void startSlaveHeartbeat() {
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() { @Override public void run() {
            exec(new Runnable() { @Override public void run() {
                // The response is discarded and failures are swallowed; only the request itself
                // matters.
                try { apiClient.get("/api/health", null); }
                catch (Exception ignored) { }
            } });
            // Queued every 60,000 ms even if the previous request is still pending; NET runs them
            // in turn.
            h.postDelayed(tick[0], 60_000);
        }};
        tick[0].run();
    }

    /** 本地 SQLite 库 pos.db(WAL + synchronous=NORMAL)。 */
    private static class DbHelper extends SQLiteOpenHelper {
        /**
         * Database version 1, with write-ahead logging enabled in the constructor before any open.
         */
        DbHelper(Context c) { super(c, "pos.db", null, 1); setWriteAheadLoggingEnabled(true); }
        @Override public void onConfigure(SQLiteDatabase db) { db.execSQL("PRAGMA synchronous=NORMAL"); }
        @Override public void onCreate(SQLiteDatabase db) {
            // Runs only when the file is new, including the fresh database made by
            // rebuildFromBackup.
            for (String s : Schema.STATEMENTS) db.execSQL(s);
        }
        @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { /* v1 无迁移 */ }
    }
}

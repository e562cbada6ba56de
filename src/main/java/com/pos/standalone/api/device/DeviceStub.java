package com.pos.standalone.api.device;

/**
 * 设备能力抽象：打印小票与开钱箱。
 *
 * <p>本类只定义<strong>接口与状态管理</strong>，真机的 USB 下发由宿主向
 * {@link #setBridge} 注入（Android 侧为 {@code AndroidUsbBridge}）。</p>
 *
 * <p>未注入 {@link Bridge} 时，{@link #print}/{@link #printSync} 视为成功，只记录最近一次数据；
 * {@link #openDrawer} 只记录时间。注入后失败原因见 {@link Bridge#lastError()}。</p>
 */
public final class DeviceStub {

    private DeviceStub() {}

    /** 宿主 USB 打印桥接。 */
    public interface Bridge {
        /** 异步发送（工作线程执行，不阻塞 UI）。 */
        boolean sendAsync(byte[] escposData, int vendorId, int productId, String charset);

        /** 同步发送（阻塞直到发送结束，便于即时校验发送成功与否）。 */
        boolean send(byte[] escposData, int vendorId, int productId, String charset);

        /**
         * 最近一次失败原因（无 USB 授权 / 打印机未连接 / 写入失败 / 未配置等）。
         * 成功后应清空。
         */
        String lastError();
    }

    /**
     * Callers read this once into a local so the null check and the call use the same instance
     * even if setBridge runs concurrently.
     */
    private static volatile Bridge bridge;

    // 已配置的打印机（-1 表示未配置）
    private static volatile int printerVid = -1;
    private static volatile int printerPid = -1;
    private static volatile String printerCharset = "GBK";
    private static volatile boolean autoPrint = true;

    private static volatile byte[] lastPrint;
    private static volatile long   lastDrawerAt;

    /** 由宿主注入真实下发实现；传 null 复位为默认 stub。 */
    public static void setBridge(Bridge b) { bridge = b; }

    /** 注入后可取桥接对象。 */
    public static Bridge bridge() { return bridge; }

    /** 配置小票打印机与开单自动打印；字符集为空时用 GBK。 */
    public static void configure(int vid, int pid, String charset, boolean auto) {
        printerVid = vid;
        printerPid = pid;
        // A null or blank charset falls back to GBK. Other values are stored trimmed.
        printerCharset = (charset == null || charset.trim().isEmpty()) ? "GBK" : charset.trim();
        autoPrint = auto;
    }

    public static int printerVid() { return printerVid; }

    public static int printerPid() { return printerPid; }

    public static String printerCharset() { return printerCharset; }

    /** 已配置（VID/PID 都设定）才算「接了有效打印机」。 */
    public static boolean printerConfigured() { return printerVid >= 0 && printerPid >= 0; }

    /** 开单后是否自动下发打印（默认 true）。 */
    public static boolean autoPrint() { return autoPrint; }

    /** 异步打印（真机走工作线程 + 返回 false 表失败）。无 Bridge 返回 true。 */
    public static boolean print(byte[] escposData) {
        // The payload is recorded before sending, so it is kept even when the bridge later fails.
        lastPrint = escposData;
        Bridge b = bridge;
        if (b == null) {
            return true;
        }
        // config 无效时由 bridge 置 lastError
        return b.sendAsync(escposData, printerVid, printerPid, printerCharset);
    }

    /** 同步打印。无 Bridge 返回 true。 */
    public static boolean printSync(byte[] escposData) {
        lastPrint = escposData;
        Bridge b = bridge;
        if (b == null) {
            return true;
        }
        return b.send(escposData, printerVid, printerPid, printerCharset);
    }

    /** 开钱箱：只走后台工作线程（不阻塞 UI），由 Bridge 注入时下发 ESC/POS。 */
    public static void openDrawer() {
        lastDrawerAt = System.currentTimeMillis();
        Bridge b = bridge;
        if (b == null) return;
        // The drawer pulse goes to the configured printer's VID:PID through the async queue, so it
        // runs after any print already queued.
        b.sendAsync(com.pos.standalone.common.EscPos.drawer(), printerVid, printerPid, printerCharset);
    }

    public static byte[] lastPrint() { return lastPrint; }

    public static long lastDrawerAt() { return lastDrawerAt; }

    /** 最近一次 USB 打印/开钱箱失败原因；Bridge 为空时固定 null（stub 成功态）。 */
    public static String lastError() {
        Bridge b = bridge;
        return b == null ? null : b.lastError();
    }

    /** 复位最近打印数据与开钱箱时间。 */
    public static void reset() {
        // Printer configuration and the injected bridge are left untouched.
        lastPrint = null;
        lastDrawerAt = 0;
    }
}

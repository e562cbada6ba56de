/*
 * Sends print data to a USB receipt printer through Android's UsbManager, and manages the user's
 * permission to use it. send looks up the device by vendor and product id and checks that
 * permission is granted. It then opens the device, picks a bulk OUT endpoint, encodes the bytes
 * with the given charset and writes them in chunks. sendAsync puts send on one worker thread, so
 * jobs run one at a time in submit order. Each failure stores a readable reason in lastError.
 * requestPermission and ensurePermission run the system permission dialog, and the remaining
 * helpers list and label attached devices for a settings screen.
 */
package com.pos.standalone.api.device;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.pos.standalone.common.PrinterCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 真 USB 打印下发：{@link UsbManager} 找设备 → {@link UsbManager#hasPermission} 已授权则经 BULK-OUT 端点分块直发；
 * 缺授权时须先经 {@link #requestPermission} 由系统弹框完成授权后再打印。
 */
public class AndroidUsbBridge implements DeviceStub.Bridge {

    /**
     * Private action name for the permission broadcast; the receiver in requestPermission ignores
     * any intent whose action differs, and the PendingIntent is limited to this app's package.
     */
    private static final String ACTION_USB_PERMISSION = "com.pos.standalone.action.USB_PERMISSION";
    /**
     * Per-chunk timeout for bulkTransfer.
     */
    private static final int TIMEOUT_MS = 3000;
    /**
     * Largest slice passed to one bulkTransfer call.
     */
    private static final int CHUNK = 4096;
    private static final String MSG_NOT_CONFIGURED = "未配置 USB 打印机（请到 小票设置 →「选择 USB 打印机」并保存）";

    /**
     * Keeps the application context rather than the caller's context, so the bridge does not hold
     * a reference to an Activity.
     */
    private final Context appCtx;

    /** 串行化发送队列 */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    /** 自动授权请求已被用户拒绝：之后 {@link #ensurePermission} 不再弹框。 */
    private volatile boolean autoPermissionDenied;

    /** 最近一次失败原因（未配置/未连接/无权限/写入失败），供 UI 展示 */
    private volatile String lastError;

    public AndroidUsbBridge(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
    }

    /** 工作线程异步发送（不阻塞 UI）；未配置时直接返回 false */
    @Override
    public boolean sendAsync(byte[] escpos, int vid, int pid, String charset) {
        android.util.Log.i("QD-Print", "sendAsync vid=" + hex(vid) + " pid=" + hex(pid)
                + " bytes=" + (escpos == null ? 0 : escpos.length));
        // A negative id means no printer is set (the settings store uses -1), so nothing is queued
        // and the call fails at once.
        if (vid < 0 || pid < 0) { lastError = MSG_NOT_CONFIGURED; return false; }
        queue.execute(new Runnable() {
            @Override public void run() {
                send(escpos, vid, pid, charset);
            }
        });
        // True means only that the job was queued; the real outcome shows in lastError after the
        // worker runs send.
        return true;
    }

    // ============================== 真实下发 ==============================

    /** 同步发送（阻塞，应在工作线程调用；sendAsync 也走这里） */
    @Override
    public boolean send(byte[] escpos, int vid, int pid, String charset) {
        // The same guard as sendAsync, because send can also be called directly.
        if (vid < 0 || pid < 0) { lastError = MSG_NOT_CONFIGURED; return false; }
        UsbDeviceConnection conn = null;
        try {
            UsbManager um = usbManager();
            // 错误信息带 VID:PID 与当前检出设备，便于排查
            UsbDevice dev = um == null ? null : findDevice(um, vid, pid);
            if (dev == null) {
                // The message lists every attached device from devicesSummary, so a wrong VID:PID
                // setting can be spotted.
                lastError = "打印机未连接（未找到 USB 设备 " + hex(vid) + ":" + hex(pid) + "）· 当前检出: "
                        + devicesSummary();
                return false;
            }
            // This path does not show the permission dialog; that needs an Activity and goes
            // through requestPermission or ensurePermission.
            if (!um.hasPermission(dev)) {
                lastError = "无 USB 授权（请到 小票设置→选择 USB 打印机 重新授权）"; return false;
            }
            conn = um.openDevice(dev);
            if (conn == null) { lastError = "打开 USB 设备失败"; return false; }
            UsbInterface itf = null; UsbEndpoint out = null;
            // Scans every interface; the first bulk OUT endpoint found is kept, but a later one on
            // an interface of the USB printer class (7) replaces it.
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                UsbInterface c = dev.getInterface(i);
                for (int j = 0; j < c.getEndpointCount(); j++) {
                    UsbEndpoint ep = c.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && ep.getDirection() == UsbConstants.USB_DIR_OUT
                            && (out == null || c.getInterfaceClass() == 7)) {
                        itf = c; out = ep;
                    }
                }
            }
            if (out == null) { lastError = "打印机无可用输出端点（BULK-OUT）"; return false; }
            // Passing true forces the interface away from any kernel driver that holds it.
            conn.claimInterface(itf, true);
            // Encoding happens after the endpoint is known, so an unusable device never pays for
            // it.
            byte[] data = PrinterCodec.encode(escpos, charset);
            int off = 0;
            while (off < data.length) {
                int len = Math.min(CHUNK, data.length - off);
                // When all data fits in one chunk the array is sent as is; otherwise each slice is
                // copied. For example, 10000 bytes go out as 4096, 4096 and 1808.
                byte[] buf = (off == 0 && len == data.length) ? data : Arrays.copyOfRange(data, off, off + len);
                int w = conn.bulkTransfer(out, buf, len, TIMEOUT_MS);
                // A negative return means the transfer failed or timed out; the rest of the data
                // is dropped.
                if (w < 0) { lastError = "USB 发送失败（打印机忙 / 断线 / 缺纸）"; return false; }
                // Moves ahead by the bytes actually written. A return of 0 still moves one byte,
                // so the loop always ends.
                off += Math.max(w, 1);
            }
            // Cleared on success, so a stale reason from an earlier job does not linger.
            lastError = null;
            android.util.Log.i("QD-Print", "send ok bytes=" + data.length);
            return true;
        } catch (Exception e) {
            lastError = "USB 传输异常: " + e.getMessage();
            android.util.Log.w("QD-Print", "send fail: " + lastError);
            return false;
        } finally {
            // Runs on every exit after openDevice, including the early returns, so the connection
            // is always released.
            if (conn != null) try { conn.close(); } catch (Exception ignored) {}
        }
    }

    /** 最近一次失败原因（可能未授权 / 未连接 / 写入失败），UI 可展示 */
    @Override
    public String lastError() { return lastError; }

    // ============================== 授权（设置页用） ==============================

    /** 发起授权；系统会弹「允许访问 USB」框，结果经 {@code onGranted/onDenied} 回调。 */
    public void requestPermission(Activity act, final UsbDevice dev, final Runnable onGranted, final Runnable onDenied) {
        final UsbManager um = usbManager();
        // Callbacks always run on the Activity's UI thread on the immediate paths.
        if (um == null) { act.runOnUiThread(onDenied); return; }
        // Already granted: no dialog and no receiver.
        if (um.hasPermission(dev)) { act.runOnUiThread(onGranted); return; }
        // A one-element array lets the anonymous receiver refer to itself, so it can unregister
        // after the first matching broadcast.
        final BroadcastReceiver[] holder = new BroadcastReceiver[1];
        holder[0] = new BroadcastReceiver() {
            @Override public void onReceive(Context c, android.content.Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                try { c.unregisterReceiver(holder[0]); } catch (Exception ignored) {}
                // Either check is enough: the live permission state or the grant flag carried in
                // the intent.
                boolean ok = um.hasPermission(dev) || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (ok) onGranted.run(); else onDenied.run();
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 the receiver is registered as not exported, so only this app's own broadcast
        // reaches it.
        if (Build.VERSION.SDK_INT >= 33) act.registerReceiver(holder[0], filter, Context.RECEIVER_NOT_EXPORTED);
        else act.registerReceiver(holder[0], filter);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(act, 0,
                new android.content.Intent(ACTION_USB_PERMISSION).setPackage(act.getPackageName()), flags);
        // Shows the system dialog; the answer comes back as the broadcast built above.
        um.requestPermission(dev, pi);
    }

    /** 补授权：找到配好的小票机但缺授权就弹一次系统框；拒绝记 {@link #autoPermissionDenied}，之后不再自动弹。 */
    public void ensurePermission(Activity act) {
        // After one denial this instance never prompts again on its own; the settings screen can
        // still call requestPermission directly.
        if (autoPermissionDenied) return;
        UsbManager um = usbManager();
        if (um == null) return;
        // Reads the saved printer from DeviceStub; returns quietly if none is set, the printer is
        // absent or permission is already granted.
        int vid = DeviceStub.printerVid(), pid = DeviceStub.printerPid();
        if (vid < 0 || pid < 0) return;
        UsbDevice dev = findDevice(um, vid, pid);
        if (dev == null || um.hasPermission(dev)) return;
        requestPermission(act, dev,
                new Runnable() { @Override public void run() { /* 用户允许：无需额外处理 */ } },
                new Runnable() { @Override public void run() { autoPermissionDenied = true; } });
    }

    // ============================== 供配置业务读取 ==============================

    /** 当前接在手机上的全部 USB 设备 */
    public List<UsbDevice> devices() {
        UsbManager um = usbManager();
        // Returns an empty list instead of null when no manager or device map is available.
        if (um == null || um.getDeviceList() == null) return Collections.emptyList();
        return new ArrayList<>(um.getDeviceList().values());
    }

    /** 按 VID:PID 找设备（没到 / 没配置返回 null） */
    public UsbDevice deviceOf(int vid, int pid) {
        UsbManager um = usbManager();
        // Null for unset ids as well as for an absent device.
        return (um == null || vid < 0 || pid < 0) ? null : findDevice(um, vid, pid);
    }

    /** 已授权则可直接打印 */
    public boolean hasPermission(UsbDevice dev) {
        UsbManager um = usbManager();
        return um != null && dev != null && um.hasPermission(dev);
    }

    /** 当前检出设备摘要，便于排查 */
    public String devicesSummary() {
        List<UsbDevice> all = devices();
        // Entries take the form "04D2:162E name", joined with a full-width semicolon.
        if (all.isEmpty()) return "未检测到任何 USB 设备";
        StringBuilder sb = new StringBuilder();
        for (UsbDevice d : all) {
            if (sb.length() > 0) sb.append("；");
            sb.append(hex(d.getVendorId())).append(":").append(hex(d.getProductId()));
            String name = deviceName(d);
            if (!name.isEmpty()) sb.append(" ").append(name);
        }
        return sb.toString();
    }

    /** 设备标签：名称 [VID:PID] */
    public static String labelOf(UsbDevice dev) {
        // Ids are padded to four uppercase hex digits, so vendor 1234 shows as 04D2.
        return String.format(Locale.ROOT, "%s [%04X:%04X]", deviceName(dev), dev.getVendorId(), dev.getProductId());
    }

    /** 带可打印性的设备标签 */
    public static String labelOfDetailed(UsbDevice dev) {
        // Uses the same bulk OUT test as send, but without the printer-class preference.
        return labelOf(dev) + (printable(dev) ? " · 可打印" : " · 无输出端点");
    }

    /** 可打印：有 BULK-OUT 输出端点 */
    public static boolean printable(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface itf = dev.getInterface(i);
            for (int j = 0; j < itf.getEndpointCount(); j++) {
                UsbEndpoint ep = itf.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) return true;
            }
        }
        return false;
    }

    /** 人读设备名：API29+ 用 getProductName，否则退到 deviceName 兜底 */
    private static String deviceName(UsbDevice dev) {
        String n = null;
        if (Build.VERSION.SDK_INT >= 29) n = dev.getProductName();
        // Falls back to the device's system path name when the product name is missing or blank.
        if (n == null || n.trim().isEmpty()) n = dev.getDeviceName();
        return n == null ? "" : n.trim();
    }

    /** 人读连接状态 */
    public String statusText(int vid, int pid) {
        if (vid < 0 || pid < 0) return "未配置";
        UsbManager um = usbManager();
        UsbDevice dev = um == null ? null : findDevice(um, vid, pid);
        if (dev == null) return "未连接";
        // The device being found but lacking permission is reported as connected but awaiting
        // permission.
        return um.hasPermission(dev) ? "已连接" : "已连接（待授权）";
    }

    // ============================== 内部工具 ==============================

    private UsbManager usbManager() {
        return (UsbManager) appCtx.getSystemService(Context.USB_SERVICE);
    }

    private static UsbDevice findDevice(UsbManager um, int vid, int pid) {
        // Returns the first match; if two attached devices share the pair, whichever the map
        // yields first is used.
        for (UsbDevice d : um.getDeviceList().values()) {
            if (d.getVendorId() == vid && d.getProductId() == pid) return d;
        }
        return null;
    }

    /**
     * Negative values format as eight digits, for example -1 becomes FFFFFFFF in the sendAsync
     * log.
     */
    private static String hex(int v) { return String.format(Locale.ROOT, "%04X", v); }
}

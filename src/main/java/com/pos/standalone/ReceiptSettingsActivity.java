/*
 * Screen for editing receipt content and choosing the USB receipt printer. On start it checks
 * login and permission, then fills the form either from the server's receipt settings or, on a
 * slave device, from local printer config. Save sends the whole form back, or only the printer
 * fields in slave mode. The fields pickedVid, pickedPid, pickedLabel and pickDirty hold the chosen
 * printer between the picker, save, test print and drawer actions. Test print and open drawer
 * first save an unsaved pick and run only after that save succeeds.
 */
package com.pos.standalone;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.api.device.AndroidUsbBridge;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.EscPos;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * 小票与打印设置。
 *
 * - 小票内容（店铺抬头/联系方式/小票宽度/页脚）+ 展示开关：走 /api/settings/receipt
 * - 打印设备：USB 打印机 VID/PID + GBK/UTF-8：走 /api/settings/receipt；副机落本机配置
 *
 * 「测试打印」走 test-print，「打开钱箱」走 open-drawer（钱箱接打印机 RJ11 口）。
 */
public class ReceiptSettingsActivity extends BaseActivity {

    // 小票内容
    private android.widget.TextView tvPrinterState;
    /**
     * Text fields filled by load() and trimmed into the request body by save(); in slave mode they
     * stay hidden and are never read.
     */
    private EditText etShopName, etAddress, etPhone, etFooter;
    /**
     * Spinner position 0 maps to width "58" and position 1 to "80", in both load() and save().
     */
    private android.widget.Spinner spWidth;
    private CheckBox cbShowTime, cbShowOperator, cbShowMember, cbShowDiscount, cbShowPayMethod;
    private CheckBox cbAutoPrint;

    // 选中的 USB 打印机（待保存）
    private int pickedVid = -1;
    /**
     * -1 means no printer; a printer counts as configured only when both pickedVid and pickedPid
     * are >= 0.
     */
    private int pickedPid = -1;
    /**
     * Empty when the ids came from stored settings rather than the picker, so refreshPrinterState
     * falls back to a hex id label.
     */
    private String pickedLabel = "";
    /**
     * Set true only by chooseDevice; cleared by load() and by a save that succeeds.
     */
    private boolean pickDirty;  // 选择后未保存（测试打印/钱箱需先保存生效）

    /**
     * Position 0 stands for "GBK" and position 1 for "UTF-8" on every read and write.
     */
    private android.widget.Spinner spCharset;

    // 副机模式：小票内容由主机统一管理，副机此页只改本机的 USB 打印机。
    private boolean slave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionManager pm = PermissionManager.get();
        // Runs before setContentView, so on failure no view exists and finish() plus return keeps
        // the rest of onCreate from touching null views.
        if (!pm.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class)); finish(); return;
        }
        if (!pm.has("BACK_SETTING_DEVICE")) {
            Toast.makeText(this, "无小票设置权限", Toast.LENGTH_SHORT).show(); finish(); return;
        }
        // Read once here; load, save and the drawer and test-print paths all branch on this flag.
        slave = "SLAVE".equals(PosApp.localAppMode());
        setContentView(R.layout.activity_receipt_settings);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        etShopName = findViewById(R.id.etShopName);
        etAddress = findViewById(R.id.etAddress);
        etPhone = findViewById(R.id.etPhone);
        etFooter = findViewById(R.id.etFooter);
        spWidth = findViewById(R.id.spWidth);
        // Item order must match the 0/1 position mapping used by load() and save().
        ArrayAdapter<String> widthAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_qd,
                new String[]{"58mm（32 列）", "80mm（48 列）"});
        widthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        spWidth.setAdapter(widthAdapter);
        cbShowTime = findViewById(R.id.cbShowTime);
        cbShowOperator = findViewById(R.id.cbShowOperator);
        cbShowMember = findViewById(R.id.cbShowMember);
        cbShowDiscount = findViewById(R.id.cbShowDiscount);
        cbShowPayMethod = findViewById(R.id.cbShowPayMethod);
        tvPrinterState = findViewById(R.id.tvPrinterState);
        cbAutoPrint = findViewById(R.id.cbAutoPrint);
        spCharset = findViewById(R.id.spCharset);
        ArrayAdapter<String> charsetAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_qd,
                new String[]{"GBK（多数国产热敏机）", "UTF-8（部分新机型）"});
        charsetAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        spCharset.setAdapter(charsetAdapter);

        findViewById(R.id.btnPickPrinter).setOnClickListener(v -> pickPrinter());
        findViewById(R.id.btnTestPrint).setOnClickListener(v -> testPrint());
        findViewById(R.id.btnOpenDrawer).setOnClickListener(v -> openDrawer());
        // null means no follow-up action after saving.
        findViewById(R.id.btnSave).setOnClickListener(v -> save(null));

        // Hides the content section before load() so slave users never see empty content fields.
        if (slave) applySlaveLayout();

        load();
    }

    /** 副机模式：隐藏主机统一管理的小票内容区，仅保留本机「打印设备」。 */
    private void applySlaveLayout() {
        findViewById(R.id.colContent).setVisibility(View.GONE);
        findViewById(R.id.cardShowToggles).setVisibility(View.GONE);
        findViewById(R.id.cbAutoPrint).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvSaveHint))
                .setText("副机：小票内容与自动打印由主机统一管理；本页保存本机打印机，即时生效");
        Toast.makeText(this, "副机模式：仅「打印设备」为本机配置，其余由主机统一管理", Toast.LENGTH_LONG).show();
    }

    // ───────────── 读取 ─────────────
    private void load() {
        // Slave reads local config directly, without a network call, and leaves the content fields
        // untouched.
        if (slave) {
            pickedVid = PosApp.localPrinterVid(); pickedPid = PosApp.localPrinterPid(); pickedLabel = "";
            pickDirty = false;
            // Any stored value other than exactly "UTF-8" selects GBK.
            spCharset.setSelection("UTF-8".equals(PosApp.localPrinterCharset()) ? 1 : 0);
            refreshPrinterState();
            return;
        }
        // On failure only a toast appears; the picked ids stay -1 and the form keeps its layout
        // defaults.
        apiAsync(() -> PosApp.api().get("/api/settings/receipt", null).getAsJsonObject(), cfg -> {
            etShopName.setText(str(cfg, "shopName"));
            etAddress.setText(str(cfg, "shopAddress"));
            etPhone.setText(str(cfg, "shopPhone"));
            etFooter.setText(str(cfg, "footerText"));
            // "80" gives position 1; any other value, including "" for a missing key, gives 58mm.
            spWidth.setSelection("80".equals(str(cfg, "width")) ? 1 : 0);
            cbShowTime.setChecked(boolOf(cfg, "showTime"));
            cbShowOperator.setChecked(boolOf(cfg, "showOperator"));
            cbShowMember.setChecked(boolOf(cfg, "showMember"));
            cbShowDiscount.setChecked(boolOf(cfg, "showDiscount"));
            cbShowPayMethod.setChecked(boolOf(cfg, "showPayMethod"));
            // Ids arrive as strings: "1234" becomes 1234, while "" or a non-number becomes -1
            // (unset).
            pickedVid = intOf(str(cfg, "printerVid"), -1);
            pickedPid = intOf(str(cfg, "printerPid"), -1);
            pickedLabel = "";
            pickDirty = false;
            spCharset.setSelection("UTF-8".equals(str(cfg, "printerCharset")) ? 1 : 0);
            cbAutoPrint.setChecked(boolOf(cfg, "printAuto"));
            refreshPrinterState();
        }, "读取小票设置失败");
    }

    // ───────────── 保存（小票设置 + 打印机一起，保存后刷新打印机状态） ─────────────
    private void save(Runnable after) {
        // Slave mode sends nothing to the server; only the local printer config is written.
        if (slave) { saveLocal(after); return; }
        final com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("shopName", etShopName.getText().toString().trim());
        body.addProperty("shopAddress", etAddress.getText().toString().trim());
        body.addProperty("shopPhone", etPhone.getText().toString().trim());
        body.addProperty("footerText", etFooter.getText().toString().trim());
        // The body is built from the views on the UI thread before the background post.
        body.addProperty("width", spWidth.getSelectedItemPosition() == 1 ? "80" : "58");
        body.addProperty("showTime", cbShowTime.isChecked());
        body.addProperty("showOperator", cbShowOperator.isChecked());
        body.addProperty("showMember", cbShowMember.isChecked());
        body.addProperty("showDiscount", cbShowDiscount.isChecked());
        body.addProperty("showPayMethod", cbShowPayMethod.isChecked());
        // An unset id (-1) is sent as an empty string, which load() turns back into -1 through
        // intOf.
        body.addProperty("printerVid", pickedVid < 0 ? "" : String.valueOf(pickedVid));
        body.addProperty("printerPid", pickedPid >= 0 ? String.valueOf(pickedPid) : "");
        body.addProperty("printerCharset", spCharset.getSelectedItemPosition() == 1 ? "UTF-8" : "GBK");
        body.addProperty("printAuto", cbAutoPrint.isChecked());

        // pickDirty is cleared and after runs only on success, so a failed save leaves the pick
        // marked unsaved and skips the pending test print or drawer command.
        PosApp.exec(() -> {
            try {
                PosApp.api().post("/api/settings/receipt", body);
                runOnUiThread(() -> { pickDirty = false; toast("小票设置已保存"); refreshPrinterState();
                    if (after != null) after.run(); });
            } catch (Exception e) {
                runOnUiThread(() -> toast("保存失败: " + errOf(e)));
            }
        });
    }

    /** 副机：本机打印机 VID/PID/Charset 落本地配置，即时生效，不连主机。 */
    private void saveLocal(Runnable after) {
        PosApp.exec(() -> {
            try {
                // The charset is encoded the same way as in save(): position 1 is "UTF-8",
                // anything else is "GBK".
                PosApp.saveLocalPrinter(pickedVid, pickedPid,
                        spCharset.getSelectedItemPosition() == 1 ? "UTF-8" : "GBK");
                runOnUiThread(() -> { pickDirty = false; toast("本机打印机设置已保存"); refreshPrinterState();
                    if (after != null) after.run(); });
            } catch (Exception e) {
                runOnUiThread(() -> toast("保存失败: " + errOf(e)));
            }
        });
    }

    // ───────────── 打印机：选择 / 状态 ─────────────
    private AndroidUsbBridge usbBridge() {
        // Returns null unless the installed bridge is the Android USB one; callers read null as
        // "service not ready" or "status unknown".
        DeviceStub.Bridge b = DeviceStub.bridge();
        return b instanceof AndroidUsbBridge ? (AndroidUsbBridge) b : null;
    }

    private void refreshPrinterState() {
        // Checked before the bridge so that an unconfigured printer shows the setup hint even when
        // the bridge is missing.
        if (pickedVid < 0 || pickedPid < 0) {
            tvPrinterState.setText("打印机：未配置（点「选择 USB 打印机」接入）");
            return;
        }
        AndroidUsbBridge ub = usbBridge();
        String st = ub == null ? "状态未知" : ub.statusText(pickedVid, pickedPid);
        // With no label, vid 4660 and pid 1 show as "USB 打印机 [1234:0001]"; Locale.ROOT keeps the
        // hex digits ASCII.
        String name = pickedLabel.isEmpty() ? String.format(Locale.ROOT, "USB 打印机 [%04X:%04X]",
                pickedVid, pickedPid) : pickedLabel;
        // The unsaved marker reminds the user that test print and drawer will auto-save first.
        tvPrinterState.setText("打印机：" + name + " · " + st + (pickDirty ? "（选择未保存）" : ""));
    }

    private void pickPrinter() {
        AndroidUsbBridge ub = usbBridge();
        if (ub == null) { toast("打印服务未初始化"); return; }
        // Lists devices that are attached now; a saved printer that is unplugged won't appear.
        List<UsbDevice> devs = ub.devices();
        if (devs.isEmpty()) { toast("未检测到 USB 设备：请检查打印机开关与 OTG 连接，重插后再试"); return; }
        String[] items = new String[devs.size()];
        for (int i = 0; i < devs.size(); i++) {
            // Tags the entry whose vendor and product ids equal the current pick.
            items[i] = AndroidUsbBridge.labelOfDetailed(devs.get(i)) + (
                    devs.get(i).getVendorId() == pickedVid && devs.get(i).getProductId() == pickedPid
                            ? "  ✔ 当前" : "");
        }
        new AlertDialog.Builder(this).setTitle("选择 USB 打印机")
                .setItems(items, (d, which) -> chooseDevice(ub, devs.get(which)))
                .setNegativeButton("取消", null).show();
    }

    private void chooseDevice(AndroidUsbBridge ub, UsbDevice dev) {
        // The pick is recorded only in the grant callback; a denied request leaves the previous
        // pick unchanged.
        ub.requestPermission(this, dev, new Runnable() {
            @Override public void run() {
                pickedVid = dev.getVendorId(); pickedPid = dev.getProductId();
                pickedLabel = AndroidUsbBridge.labelOf(dev); pickDirty = true;
                refreshPrinterState();
                toast("已选择打印机，点底部「保存设置」生效");
            }
        }, new Runnable() {
            @Override public void run() { toast("未授权 USB 设备，无法打印（可重新选择设备再试）"); }
        });
    }

    // ───────────── 测试打印 / 钱箱（选择未保存时先保存） ─────────────
    private void testPrint() {
        // Nothing to test without both ids, so no save or request is attempted.
        if (pickedVid < 0 || pickedPid < 0) {
            toast("请先点「选择 USB 打印机」接入打印机");
            return;
        }
        if (pickDirty) {   // 选择后未保存：先存再测
            toast("打印机选择尚未保存，先自动保存再测试");
            // doTestPrint runs as save's after callback, only once the save has succeeded.
            save(this::doTestPrint);
            return;
        }
        doTestPrint();
    }

    private void doTestPrint() {
        // 未授权先弹授权，授权后调 test-print
        AndroidUsbBridge ub = usbBridge();
        // dev is null when the printer isn't attached; the permission prompt is then skipped and
        // the API is still called.
        UsbDevice dev = ub == null ? null : ub.deviceOf(pickedVid, pickedPid);
        if (ub != null && dev != null && !ub.hasPermission(dev)) {
            ub.requestPermission(this, dev, this::testPrintApi,
                    () -> toast("未授权 USB 设备，无法打印"));
            return;
        }
        testPrintApi();
    }

    private void testPrintApi() {
        apiAsync(() -> {
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            // Slave requests ask the backend to print on this device's own printer.
            if (slave) body.addProperty("selfPrint", true);   // 副机：自检走本机打印机
            return PosApp.api().post("/api/device/test-print", body).getAsJsonObject();
        }, resp -> {
            // 后台要求本机打印：本机生成 ESC/POS 指令并发往本机打印机
            if (resp.has("clientPrint") && resp.get("clientPrint").getAsBoolean()) {
                // With clientPrint set, the ESC/POS bytes are built locally from the response and
                // written to the local printer.
                byte[] bytes = EscPos.receipt(resp);
                PosApp.exec(() -> {
                    // lastError is read on the same worker right after the failed print, before
                    // switching to the UI thread.
                    boolean ok = DeviceStub.printSync(bytes);
                    String err = ok ? null : DeviceStub.lastError();
                    runOnUiThread(() -> {
                        if (ok) toast("测试打印成功（已发送 " + bytes.length + " 字节）");
                        else toast("测试打印失败: " + (err == null ? "未知原因" : err));
                        refreshPrinterState();
                    });
                });
                return;
            }
            // A missing "ok" counts as failure; a missing "size" is reported as 0 bytes.
            boolean ok = resp.has("ok") && resp.get("ok").getAsBoolean();
            if (ok) toast("测试打印成功（已发送 " + (resp.has("size") ? resp.get("size").getAsInt() : 0) + " 字节）");
            else toast("测试打印失败: " + str(resp, "error"));
            refreshPrinterState();
        }, "测试打印失败");
    }

    private void openDrawer() {
        if (pickedVid < 0 || pickedPid < 0) {
            toast("请先选择并保存 USB 打印机（钱箱接打印机 RJ11 口）");
            return;
        }
        // Same order as testPrint: an unsaved pick is saved first and the drawer command follows
        // only on success.
        if (pickDirty) {
            save(this::openDrawerApi);
            return;
        }
        openDrawerApi();
    }

    private void openDrawerApi() {
        if (slave) {
            // 副机：钱箱指令发本机打印机（RJ11 口），不连主机。
            apiAsync(() -> { DeviceStub.openDrawer(); return null; }, "钱箱指令已发送（经打印机 RJ11 口）");
            return;
        }
        apiAsync(() -> { PosApp.api().post("/api/device/open-drawer", new com.google.gson.JsonObject());
            return null; }, "钱箱指令已发送（经打印机 RJ11 口）");
    }

    // ───────────── 通用后台任务 ─────────────
    private interface BgTask<T> { T run() throws Exception; }

    private interface UiTask<T> { void onUi(T r); }

    /**
     * Runs task through PosApp.exec and hands its result to ui on the UI thread; any exception
     * becomes a toast with errPrefix, or "操作失败" when it is null.
     */
    private <T> void apiAsync(BgTask<T> task, UiTask<T> ui, String errPrefix) {
        PosApp.exec(() -> {
            try {
                T r = task.run();
                runOnUiThread(() -> ui.onUi(r));
            } catch (Exception e) {
                runOnUiThread(() -> toast((errPrefix == null ? "操作失败" : errPrefix) + ": " + errOf(e)));
            }
        });
    }

    /**
     * Variant with no result: shows successToast after the call returns, and always uses the fixed
     * "操作失败" prefix on error.
     */
    private void apiAsync(Callable<Void> task, String successToast) {
        PosApp.exec(() -> {
            try {
                task.call();
                runOnUiThread(() -> { if (successToast != null) toast(successToast); });
            } catch (Exception e) {
                runOnUiThread(() -> toast("操作失败: " + errOf(e)));
            }
        });
    }

    // ───────────── 工具 ─────────────
    private static String str(JsonObject o, String k) {
        // A missing key or JSON null gives "", which callers treat as unset.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int intOf(String s, int fallback) {
        // null, blank or non-numeric input returns fallback; surrounding spaces are trimmed before
        // parsing.
        try { return s == null || s.trim().isEmpty() ? fallback : Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return fallback; }
    }

    /**
     * A field the server hasn't stored yet leaves its checkbox ticked, e.g. a body without
     * "showMember" checks cbShowMember.
     */
    private static boolean boolOf(JsonObject o, String k) {
        // 缺省或为 null 时默认 true
        return !o.has(k) || o.get(k).isJsonNull() || o.get(k).getAsBoolean();
    }

    private static String errOf(Exception e) {
        String msg = e.getMessage();
        // ApiException messages get the HTTP status in front, e.g. "500 " + message.
        if (e instanceof ApiException) msg = ((ApiException) e).status + " " + msg;
        return msg;
    }

    /**
     * Wrapped in runOnUiThread so background callbacks can call it directly.
     */
    private void toast(String msg) { runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()); }
}

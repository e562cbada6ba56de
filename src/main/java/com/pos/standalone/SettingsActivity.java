/*
 * Builds a settings screen entirely in code, adding one card for each section the logged-in user
 * has permission for, and wires each button to server calls or local saves. Network and disk work
 * goes through bg, which runs it on PosApp.exec and turns any exception into a toast. UI updates
 * come back through runOnUiThread. Fields created with a config key are recorded in cfgFields, so
 * loadConfig can fill them from a single settings request once every section exists. Backup export
 * is a chain: a password dialog, an export request kept in exportJson, a document picker, and then
 * onActivityResult writes the kept text. Import reads a picked file and posts it.
 */
package com.pos.standalone;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.db.AutoBackup;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.FontScale;
import com.pos.standalone.common.StorageGuard;
import com.pos.standalone.common.StorageGuardAndroid;
import com.pos.standalone.common.UsbBackup;
import com.pos.standalone.data.repository.LicenseRepository;
import com.pos.standalone.data.repository.PayMethodRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 系统设置（设备 · 打印 · 升级）。无布局资源，界面在代码里搭（同 OperationLogActivity）；
 * 各分区按权限显示：BACK_SETTING_DEVICE / _MODE / _PAY / _CHANNEL / _BACKUP，BACK_ROLE 进入角色权限。
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Request codes let onActivityResult tell the save-file picker from the open-file picker.
     */
    private static final int REQ_EXPORT = 201, REQ_IMPORT = 202;
    /**
     * Order matches the mode spinner labels, so a spinner position indexes straight into this
     * array, and an array index restores the spinner.
     */
    private static final String[] MODES = {"SINGLE", "MASTER", "SLAVE"};
    /**
     * Position 0 is prod and position 1 is test, in the same order as the channel spinner labels.
     */
    private static final String[] CHANNELS = {"prod", "test"};

    private final PayMethodRepository payRepo = new PayMethodRepository(PosApp.api());
    private final LicenseRepository licenseRepo = new LicenseRepository(PosApp.api());
    /** /api/settings/config 的键 → 回显的输入框。 */
    private final Map<String, EditText> cfgFields = new HashMap<>();
    /**
     * body receives every card in build order. payList is the row container that loadPay rebuilds.
     */
    private LinearLayout body, payList;
    /**
     * Stays null when the channel section is not built. loadConfig checks for that before
     * restoring the selection.
     */
    private Spinner spChannel;
    /**
     * Assigned in buildBackup before showStorage first reads it.
     */
    private TextView tvStorage;
    /** 已通过密码校验、待写入所选文件的备份内容。 */
    private String exportJson;
    /** 界面重建期间暂存 exportJson（备份可能较大，不放进 Bundle）。 */
    private static String pendingExportJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending backup text only when the activity is being recreated. A fresh
        // launch starts with exportJson null.
        if (savedInstanceState != null) exportJson = pendingExportJson;
        // Clears the static holder right away, so a later fresh launch cannot pick up a stale
        // backup.
        pendingExportJson = null;
        PermissionManager pm = PermissionManager.get();
        // Without a session the screen redirects to login and stops before building any view.
        if (!pm.isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        boolean device = pm.has("BACK_SETTING_DEVICE"), mode = pm.has("BACK_SETTING_MODE"),
                pay = pm.has("BACK_SETTING_PAY"), channel = pm.has("BACK_SETTING_CHANNEL"),
                backup = pm.has("BACK_SETTING_BACKUP"), role = pm.has("BACK_ROLE");
        // A user holding none of the six permissions gets a toast and the screen closes without
        // drawing anything.
        if (!device && !mode && !pay && !channel && !backup && !role) { toast("无系统设置权限"); finish(); return; }

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.bg_page_soft);
        setContentView(scroll);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundResource(R.drawable.bg_topbar);
        top.setPadding(dp(20), 0, dp(20), 0);
        Button btnBack = new Button(this);
        btnBack.setText("返回"); btnBack.setAllCaps(false);
        btnBack.setBackgroundResource(R.drawable.btn_on_brand);
        btnBack.setTextColor(getColor(R.color.text_on_brand));
        btnBack.setOnClickListener(v -> finish());
        top.addView(btnBack, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38)));
        TextView title = new TextView(this);
        title.setText("系统设置"); title.setTextSize(18); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(getColor(R.color.text_on_brand));
        title.setPadding(dp(16), 0, 0, 0);
        top.addView(title);
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(12));
        root.addView(body);

        // Cards appear in this call order because each build method appends its card to body as it
        // runs.
        if (device) buildDevice();
        if (mode) buildMode();
        if (pay) buildPay();
        if (channel) buildChannel();
        if (backup) buildBackup();
        // The role section has a single button, so it is built inline and not through a helper
        // method.
        if (role) button(card("角色与账号"), "角色权限", v -> startActivity(new Intent(this, RoleActivity.class)));
        // 回显接口只认 BACK_SETTING_*；只有角色权限或只有设备/备份时没有需要回显的字段。
        if (mode || pay || channel) loadConfig();
    }

    // ───────────── 分区 ─────────────

    private void buildDevice() {
        LinearLayout c = card("设备与打印");
        button(c, "小票与打印设置", v -> startActivity(new Intent(this, ReceiptSettingsActivity.class)));
        label(c, "字体大小（当前：" + FontScale.labelOf(FontScale.level(this)) + "）");
        LinearLayout row = row(c);
        for (String lv : new String[]{FontScale.LEVEL_SMALL, FontScale.LEVEL_MEDIUM, FontScale.LEVEL_LARGE}) {
            // Each lambda captures its own level. recreate() rebuilds the screen so the "current"
            // label reads the newly saved level.
            button(row, FontScale.labelOf(lv), v -> { FontScale.save(this, lv); recreate(); });
        }
    }

    private void buildMode() {
        LinearLayout c = card("运行模式");
        label(c, "本机模式（保存后重启应用生效）");
        Spinner spMode = spinner(c, new String[]{"单站点", "主机", "副机"});
        // An unrecognised stored mode gives indexOf -1. Math.max clamps it to 0, so the spinner
        // falls back to the first mode.
        spMode.setSelection(Math.max(0, Arrays.asList(MODES).indexOf(PosApp.localAppMode())));
        EditText etIp = field(c, "主机 IP（副机填写）", null);
        etIp.setText(PosApp.localMasterIp());
        EditText etPort = field(c, "API 端口", null);
        etPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPort.setText(String.valueOf(PosApp.localApiPort()));
        button(c, "保存运行模式", v -> {
            // Values are read on the UI thread before bg. A blank or non-numeric port makes
            // Integer.parseInt throw in the background job, and bg reports it as an "操作失败" toast;
            // nothing is saved in that case.
            String m = MODES[spMode.getSelectedItemPosition()], ip = text(etIp), port = text(etPort);
            bg(() -> { PosApp.saveLocalRunConfig(m, ip, Integer.parseInt(port)); toast("已保存，重启应用后生效"); });
        });

        label(c, "云端接入");
        // These three keys register the fields in cfgFields, so loadConfig fills them with the
        // current server values.
        EditText saas = field(c, "SAAS 地址", "cloud_saas_url");
        EditText host = field(c, "中转地址", "cloud_relay_host");
        EditText relayPort = field(c, "中转端口", "cloud_relay_port");
        button(c, "保存云端地址", v -> postForm("/api/settings/cloud",
                new String[]{"saasUrl", "relayHost", "relayPort"}, saas, host, relayPort));

        label(c, "授权服务器");
        EditText etLicense = field(c, "授权服务器地址", null);
        // The licence URL comes from licenseRepo and not from the config request, so it is loaded
        // separately here.
        bg(() -> { String url = licenseRepo.status().serverUrl; runOnUiThread(() -> etLicense.setText(url)); });
        button(c, "保存授权服务器", v -> {
            String url = text(etLicense);
            bg(() -> { licenseRepo.setServerUrl(url); toast("已保存"); });
        });
    }

    private void buildPay() {
        LinearLayout c = card("支付方式");
        payList = new LinearLayout(this);
        payList.setOrientation(LinearLayout.VERTICAL);
        c.addView(payList);
        EditText etName = field(c, "新支付方式名称", null);
        button(c, "添加支付方式", v -> {
            PayMethodRepository.PayMethod p = new PayMethodRepository.PayMethod();
            p.name = text(etName);
            p.enabled = 1;
            // Sort order is one past the rows currently shown; for example, three listed methods
            // give the new one sort 4.
            p.sort = payList.getChildCount() + 1;
            // After the save, the input is cleared on the UI thread and the list is reloaded so
            // the new entry appears.
            bg(() -> { payRepo.save(p); runOnUiThread(() -> etName.setText("")); loadPay(); });
        });
        // Fills payList when the section is first shown.
        loadPay();

        // The YeePay card is built only when PosApp.SHOW_YEEPAY is set; otherwise its fields are
        // never registered for echo.
        if (PosApp.SHOW_YEEPAY) {
            LinearLayout y = card("易宝支付");
            // Key fields created with a null config key are never echoed back. They stay blank,
            // and postForm leaves them out unless something is typed.
            EditText mch = field(y, "商户号", "yb_mch_no"), url = field(y, "接口地址", "yb_url"),
                    appKey = field(y, "AppKey", "yb_app_key"), pk = field(y, "私钥（留空不改）", null),
                    key = field(y, "密钥（留空不改）", null);
            button(y, "保存易宝参数", v -> postForm("/api/settings/pay",
                    new String[]{"mchNo", "url", "appKey", "privateKey", "key"}, mch, url, appKey, pk, key));
        }

        LinearLayout l = card("拉卡拉");
        EditText mch = field(l, "商户号", "lk_mch_no"), term = field(l, "终端号", "lk_term_no"),
                url = field(l, "接口地址", "lk_url"), appId = field(l, "AppId（留空不改）", null),
                serial = field(l, "证书序列号（留空不改）", null), pk = field(l, "私钥（留空不改）", null);
        // The key array and the field list are paired by position, so their order must stay
        // aligned.
        button(l, "保存拉卡拉参数", v -> postForm("/api/settings/lakala",
                new String[]{"mchNo", "termNo", "url", "appId", "serialNo", "privateKey"}, mch, term, url, appId, serial, pk));
    }

    private void loadPay() {
        bg(() -> {
            List<PayMethodRepository.PayMethod> list = payRepo.list();
            runOnUiThread(() -> {
                // Old rows are removed before rebuilding, so repeated reloads replace the list
                // instead of appending duplicates.
                payList.removeAllViews();
                for (PayMethodRepository.PayMethod p : list) {
                    LinearLayout row = row(payList);
                    // The label takes weight 1 so the two buttons stay at the right edge of the
                    // row.
                    TextView tv = label(row, p.name + (p.enabled == 1 ? "" : "（已停用）"));
                    tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    button(row, p.enabled == 1 ? "停用" : "启用", v -> {
                        // Flips the flag between 1 and 0 on the listed object itself, which is
                        // then saved whole.
                        p.enabled = 1 - p.enabled;
                        bg(() -> { payRepo.save(p); loadPay(); });
                    });
                    // Deletion by id asks for confirmation first, naming the method in the
                    // message.
                    button(row, "删除", v -> new AlertDialog.Builder(this)
                            .setMessage("删除支付方式「" + p.name + "」？")
                            .setPositiveButton("删除", (d, w) -> bg(() -> { payRepo.delete(p.id); loadPay(); }))
                            .setNegativeButton("取消", null).show());
                }
            });
        });
    }

    private void buildChannel() {
        LinearLayout c = card("更新通道");
        // Kept in a field so loadConfig can set the saved channel once the config arrives.
        spChannel = spinner(c, new String[]{"正式通道", "测试通道"});
        button(c, "保存更新通道", v -> {
            JsonObject b = new JsonObject();
            // The selected position maps through CHANNELS; for example, "测试通道" at position 1 sends
            // "test".
            b.addProperty("channel", CHANNELS[spChannel.getSelectedItemPosition()]);
            bg(() -> { PosApp.api().post("/api/settings/upgrade-channel", b); toast("已保存"); });
        });
        label(c, "升级设置");
        EditText pw = field(c, "测试通道口令（留空不改）", null);
        // Masks the test-channel password. With no config key it is never echoed, so a blank entry
        // leaves the stored password as it is.
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText testLatest = field(c, "测试通道最新版本号", "upgrade_test_latest"),
                prodLatest = field(c, "正式通道最新版本号", "upgrade_prod_latest"),
                testForce = field(c, "测试通道强制升级版本号", "upgrade_test_force"),
                prodForce = field(c, "正式通道强制升级版本号", "upgrade_prod_force"),
                testUrl = field(c, "测试通道下载地址", "upgrade_test_url"),
                prodUrl = field(c, "正式通道下载地址", "upgrade_prod_url");
        // Seven keys pair with seven fields by position; postForm sends only those that are filled
        // in.
        button(c, "保存升级设置", v -> postForm("/api/settings/upgrade",
                new String[]{"testPassword", "testLatest", "prodLatest", "testForce", "prodForce", "testUrl", "prodUrl"},
                pw, testLatest, prodLatest, testForce, prodForce, testUrl, prodUrl));
    }

    private void buildBackup() {
        LinearLayout c = card("数据备份");
        button(c, "导出备份", v -> askExportPassword());
        // Import overwrites all business data, so the picker opens only after the user confirms.
        button(c, "导入备份", v -> new AlertDialog.Builder(this)
                .setMessage("导入将用备份文件覆盖全部业务数据，继续？")
                .setPositiveButton("选择文件", (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is accepted; the content is checked only when it is parsed as
                    // JSON after reading.
                    i.setType("*/*");
                    startActivityForResult(i, REQ_IMPORT);
                })
                .setNegativeButton("取消", null).show());
        // The directory list and the latest backup are read on the UI thread when the card is
        // built and are not refreshed afterwards.
        File[] dirs = UsbBackup.candidateDirs(this);
        StringBuilder sb = new StringBuilder("自动备份目录：");
        for (File d : dirs) sb.append("\n").append(UsbBackup.labelOf(this, d)).append("：").append(d.getAbsolutePath());
        File latest = AutoBackup.latestBackup(dirs);
        // Shows "无" when AutoBackup.latestBackup finds nothing in those directories.
        sb.append("\n最近备份：").append(latest == null ? "无" : latest.getName());
        label(c, sb.toString());
        // Created empty and filled by showStorage so the cleanup button can refresh it later.
        tvStorage = label(c, "");
        showStorage();
        button(c, "清理缓存与过期文件", v -> bg(() -> {
            // Cleanup runs in the background with the current time; it returns the number of items
            // removed, which the toast reports.
            int n = StorageGuardAndroid.cleanup(this, System.currentTimeMillis());
            toast("已清理 " + n + " 项");
            // Storage figures are re-read on the UI thread after cleanup so the freed space shows.
            runOnUiThread(this::showStorage);
        }));
        button(c, "操作日志", v -> startActivity(new Intent(this, OperationLogActivity.class)));
    }

    /**
     * Formats usable and total bytes of app storage through StorageGuard.human.
     */
    private void showStorage() {
        tvStorage.setText("存储空间：可用 " + StorageGuard.human(StorageGuardAndroid.usableBytes(this))
                + " / 共 " + StorageGuard.human(StorageGuardAndroid.totalBytes(this)));
    }

    // ───────────── 回显 ─────────────

    private void loadConfig() {
        bg(() -> {
            // getAsJsonObject throws if the response is not an object; bg then shows the failure
            // and leaves every field blank.
            JsonObject o = PosApp.api().get("/api/settings/config", null).getAsJsonObject();
            runOnUiThread(() -> {
                for (Map.Entry<String, EditText> e : cfgFields.entrySet()) {
                    // Only keys present in the response overwrite a field. A field whose key is
                    // missing keeps whatever it already shows.
                    if (o.has(e.getKey())) e.getValue().setText(o.get(e.getKey()).getAsString());
                }
                if (spChannel != null && o.has("upgrade_channel")) {
                    // A stored channel that is not in CHANNELS maps to index -1, which is clamped
                    // to 0 (prod).
                    spChannel.setSelection(Math.max(0, Arrays.asList(CHANNELS).indexOf(o.get("upgrade_channel").getAsString())));
                }
            });
        });
    }

    // ───────────── 备份导出 / 导入 ─────────────

    /** 导出需重新输入登录密码（服务端 requireSensitive）；校验通过后再选保存位置。 */
    private void askExportPassword() {
        // Uses the shared prompt layout and replaces its title, message and input type for this
        // dialog.
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_input_confirm, null);
        ((TextView) box.findViewById(R.id.tvPromptTitle)).setText("导出备份");
        ((TextView) box.findViewById(R.id.tvPromptMsg)).setText("导出全部业务数据，请输入当前登录密码");
        EditText et = box.findViewById(R.id.etPromptInput);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(box).create();
        box.findViewById(R.id.btnPromptCancel).setOnClickListener(v -> dlg.dismiss());
        // The dialog stays open while the request runs. It is dismissed only on success, so a
        // wrong password shows a toast and the user can retry.
        box.findViewById(R.id.btnPromptOk).setOnClickListener(v -> {
            // The password travels as the currentPassword query parameter of the export request.
            Map<String, String> q = Collections.singletonMap("currentPassword", et.getText().toString());
            bg(() -> {
                // Only the response's "data" member is kept. If it is absent, data.toString()
                // throws and bg reports the failure.
                JsonElement data = PosApp.api().get("/api/backup/export", q).getAsJsonObject().get("data");
                // Stored before the picker is launched, so onActivityResult can write it after the
                // user chooses a location.
                exportJson = data.toString();
                runOnUiThread(() -> {
                    dlg.dismiss();
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/json");
                    // The suggested name is the manual-backup prefix plus local time in
                    // yyyyMMdd_HHmmss form; Locale.US keeps the digits ASCII.
                    i.putExtra(Intent.EXTRA_TITLE, AutoBackup.MANUAL_PREFIX
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date()) + ".json");
                    startActivityForResult(i, REQ_EXPORT);
                });
            });
        });
        dlg.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Backup text goes to a static field and not into the Bundle. onCreate reads it back only
        // when recreated.
        pendingExportJson = exportJson;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no URI, ends here with nothing written or
        // imported.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_EXPORT) {
            // Copied to a local before the background job. If exportJson is null at this point,
            // getBytes throws and bg shows the failure.
            String json = exportJson;
            bg(() -> {
                // try-with-resources closes the stream even when the write fails. A null stream is
                // turned into an exception with a readable message.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (out == null) throw new Exception("无法创建文件");
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                toast("备份已导出");
            });
        } else if (requestCode == REQ_IMPORT) {
            bg(() -> {
                // The whole file is buffered in memory before parsing.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new Exception("无法打开文件");
                    // Reads in 8 KB chunks until read returns a count of zero or less.
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                }
                JsonObject b = new JsonObject();
                // The file text is parsed as JSON and sent under "data", the same member the
                // export took from its response. Malformed JSON throws, and nothing is posted.
                b.add("data", JsonParser.parseString(new String(bos.toByteArray(), StandardCharsets.UTF_8)));
                PosApp.api().post("/api/backup/import", b);
                toast("备份已导入");
            });
        }
    }

    // ───────────── 控件 ─────────────

    private LinearLayout card(String title) {
        // Each card is appended to body at call time with a bold title label first. Callers add
        // their controls below it.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_card);
        c.setElevation(dp(3));
        c.setPadding(dp(16), dp(12), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        body.addView(c, lp);
        TextView t = label(c, title);
        t.setTextSize(16); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(getColor(R.color.text_primary));
        return c;
    }

    /**
     * Keeps LinearLayout's default horizontal orientation, so children sit side by side.
     */
    private LinearLayout row(LinearLayout parent) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(r);
        return r;
    }

    /**
     * Returns the view so callers can restyle it or update its text later.
     */
    private TextView label(LinearLayout parent, String text) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(14);
        t.setTextColor(getColor(R.color.text_secondary));
        t.setPadding(0, dp(8), 0, dp(4));
        parent.addView(t);
        return t;
    }

    /**
     * A non-null cfgKey registers the field for loadConfig. Reusing a key replaces the earlier
     * entry, so only the last field with that key is filled.
     */
    private EditText field(LinearLayout parent, String hint, String cfgKey) {
        EditText et = new EditText(this);
        et.setHint(hint); et.setTextSize(14); et.setSingleLine(true);
        et.setBackgroundResource(R.drawable.bg_input);
        et.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        lp.setMargins(0, dp(6), 0, 0);
        parent.addView(et, lp);
        if (cfgKey != null) cfgFields.put(cfgKey, et);
        return et;
    }

    /**
     * Spinner position equals the index in items, which the MODES and CHANNELS lookups rely on.
     */
    private Spinner spinner(LinearLayout parent, String[] items) {
        Spinner sp = new Spinner(this);
        ArrayAdapter<String> a = new ArrayAdapter<>(this, R.layout.spinner_item_qd, items);
        a.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        sp.setAdapter(a);
        parent.addView(sp);
        return sp;
    }

    /**
     * Each button gets a right margin so sibling buttons in a row are spaced apart.
     */
    private Button button(LinearLayout parent, String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false); b.setTextSize(14);
        b.setBackgroundResource(R.drawable.btn_primary);
        b.setTextColor(getColor(R.color.text_on_brand));
        b.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38));
        lp.setMargins(0, dp(8), dp(8), 0);
        b.setOnClickListener(l);
        parent.addView(b, lp);
        return b;
    }

    // ───────────── 后台 ─────────────

    /** 只提交已填写的字段：留空的不改。 */
    private void postForm(String path, String[] keys, EditText... fields) {
        // Iterates over keys.length, pairing keys[i] with fields[i]. Trimmed empty values are
        // omitted; if every field is blank, an empty object is posted.
        JsonObject b = new JsonObject();
        for (int i = 0; i < keys.length; i++) {
            String v = text(fields[i]);
            if (!v.isEmpty()) b.addProperty(keys[i], v);
        }
        bg(() -> { PosApp.api().post(path, b); toast("已保存"); });
    }

    /**
     * Unlike Runnable, a job may throw checked exceptions, and bg catches them.
     */
    private interface Job { void run() throws Exception; }

    private void bg(Job job) {
        PosApp.exec(() -> {
            // Any Exception ends the job with a toast showing its message; steps after the throw,
            // such as a success toast, do not run.
            try { job.run(); } catch (Exception e) { toast("操作失败: " + e.getMessage()); }
        });
    }

    /**
     * Trimming means whitespace-only input counts as empty for postForm.
     */
    private static String text(EditText et) { return et.getText().toString().trim(); }

    private void toast(String msg) {
        // Posting to the UI thread lets background jobs call toast directly.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}

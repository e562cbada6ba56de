/*
 * Runs the home menu screen shown after login. onCreate sends a user who is not logged in to the
 * login screen; otherwise it fills the header texts and builds a grid of menu cards filtered by
 * permission. Each onResume starts three independent checks. The first reads license status on a
 * background thread and may log out, or it looks up unread feedback for the feedback card badge.
 * The second is an update check that shows a blinking new-version badge, and the third is a daily
 * storage alert. Worker threads hand results back through runOnUiThread, and the last update
 * result is kept in fields for the confirm and install dialogs.
 */
package com.pos.standalone;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.business.UpgradeHelper;
import com.pos.standalone.common.StorageGuard;
import com.pos.standalone.common.StorageGuardAndroid;
import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.repository.AuthRepository;
import com.pos.standalone.data.repository.LicenseRepository;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 工作台主菜单：问候/日期、版本徽标、修改密码、宫格菜单。
 */
public class MainActivity extends BaseActivity {

    /**
     * checkingUpdate is set and cleared only by manual checks, so it blocks a second manual check
     * until a result or error arrives; silent checks ignore it.
     */
    private boolean hasNewVersion, checkingUpdate;
    /**
     * Filled from the most recent update check result; doInstall passes latestManifest as-is, so
     * it depends on a check having returned first.
     */
    private int latestVersion;
    private String latestName = "", changelog = "";
    private JsonObject latestManifest;
    /**
     * Both badges are looked up once in onCreate and used later from callbacks; tvFbBadge is
     * null-checked before use.
     */
    private TextView tvNewBadge, tvFbBadge;
    /** 上次存储不足告警的日期与等级（同一天同一等级不重复弹）。 */
    private static final AtomicReference<String> LAST_STORAGE_ALERT = new AtomicReference<>("");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The login check runs before any view is filled, and return stops onCreate after finish()
        // so nothing below runs for a logged-out user.
        if (!PermissionManager.get().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        PermissionManager pm = PermissionManager.get();
        ((TextView) findViewById(R.id.tvUser)).setText(pm.username() + "（" + pm.role() + "）");
        ((TextView) findViewById(R.id.tvApiStatus)).setText(PosApp.statusText());
        ((TextView) findViewById(R.id.tvVersion)).setText("v" + UpgradeHelper.versionText(this));
        bindGreeting();
        // Must be assigned in onCreate because the update callbacks, first triggered from
        // onResume, use tvNewBadge without a null check.
        tvNewBadge = (TextView) findViewById(R.id.tvNewBadge);

        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PosApp.logout();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
        findViewById(R.id.btnChangePwd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showChangePasswordDialog(); }
        });
        findViewById(R.id.btnCheckUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkUpdate(false); }
        });

        // Cards appear in the order of these calls; addMenu skips a card whose permission the user
        // lacks, so later cards move up with no gap.
        GridLayout grid = (GridLayout) findViewById(R.id.gridMenu);
        addMenu(grid, "收银开单", "扫码收银 · 快速结算", "POS_OPEN", PosActivity.class, R.drawable.ic_menu_pos, R.color.menu_pos);
        addMenu(grid, "销售流水", "订单查询 · 退货", "POS_FLOW_QUERY", SaleFlowActivity.class, R.drawable.ic_menu_flow, R.color.menu_flow);
        addMenu(grid, "商品档案", "商品信息 · 导入导出", "BACK_GOODS", GoodsManageActivity.class, R.drawable.ic_menu_goods, R.color.menu_goods);
        addMenu(grid, "进销存", "智能入库 · 盘点 · 流水", "BACK_STOCK_IN", StockActivity.class, R.drawable.ic_menu_stock, R.color.menu_stock);
        addMenu(grid, "会员管理", "会员档案 · 储值", "BACK_MEMBER", MemberActivity.class, R.drawable.ic_menu_member, R.color.menu_member);
        addMenu(grid, "报表中心", "日结 · 汇总报表", "BACK_REPORT", ReportActivity.class, R.drawable.ic_menu_report, R.color.menu_report);
        // Settings has no single permission code, so it is shown when any one of six
        // settings-related codes is held, and null is passed to skip addMenu's own check.
        if (pm.has("BACK_SETTING_DEVICE") || pm.has("BACK_SETTING_MODE") || pm.has("BACK_SETTING_PAY")
                || pm.has("BACK_SETTING_CHANNEL") || pm.has("BACK_SETTING_BACKUP") || pm.has("BACK_ROLE")) {
            addMenu(grid, "系统设置", "设备 · 打印 · 升级", null, SettingsActivity.class, R.drawable.ic_menu_setting, R.color.menu_setting);
        }
        // The feedback card passes a null permission, so addMenu returns a card here and fbCard is
        // never null.
        View fbCard = addMenu(grid, "问题反馈", "意见建议 · 故障报修", null, FeedbackActivity.class, R.drawable.ic_menu_feedback, R.color.menu_feedback);
        tvFbBadge = (TextView) fbCard.findViewById(R.id.tvMenuBadge);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These checks run on every resume, so coming back from another screen re-reads the
        // license, update and storage state.
        refreshLicense();
        checkUpdate(true);   // 静默检测升级，有新版显示"新"标
        checkStorageWarning();  // 存储不足提醒（分级、按日各提醒一次）
    }

    /** 存储空间检查：低于阈值弹窗分级提醒；同一天同一等级不重复弹。 */
    private void checkStorageWarning() {
        // Level 0 means there is enough space and nothing is shown; level 2 is treated below as
        // the severe case with a stronger title and hint.
        int level = StorageGuard.level(StorageGuardAndroid.usableBytes(this));
        if (level == 0) return;
        String today = StorageGuard.dayKey(System.currentTimeMillis());
        String prev = LAST_STORAGE_ALERT.get();
        if (!StorageGuard.shouldAlert(prev, today, level)) return;            // 今日本等级已提醒过
        // The stored key is today's key plus "|" plus the level, so level 1 then level 2 on one
        // day alert twice; since the field is static and shared, compareAndSet lets only one
        // resuming caller that read prev show the dialog.
        if (!LAST_STORAGE_ALERT.compareAndSet(prev, today + "|" + level)) return;
        String msg = "存储空间不足，请及时清理，否则可能影响收银正常使用";
        if (level == 2) msg += "\n\n建议：进入「系统设置」清理缓存与过期文件。";
        new AlertDialog.Builder(this)
                .setTitle(level == 2 ? "存储空间严重不足" : "存储空间不足")
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    // ---- 修改密码 ----
    private void showChangePasswordDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Side padding is 18 dp converted to pixels; the top gets half of it and the bottom none.
        int pad = dip(18);
        box.setPadding(pad, pad / 2, pad, 0);
        final EditText etOld = pwdInput("原密码");
        final EditText etNew = pwdInput("新密码（至少 6 位）");
        final EditText etConfirm = pwdInput("确认新密码");
        box.addView(etOld); box.addView(etNew); box.addView(etConfirm);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("修改密码（" + PermissionManager.get().username() + "）")
                .setView(box)
                .setPositiveButton("确认修改", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        // The real handler is set on the button after show() because getButton needs a shown
        // dialog, and because the dialog's own handler would dismiss it; this way it stays open
        // when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View btn) {
                final String oldPwd = etOld.getText().toString();
                final String newPwd = etNew.getText().toString();
                // Checks run in order: empty old password, new password under 6 characters, then
                // mismatch with the confirmation. The first failure shows a toast and stops.
                if (oldPwd.isEmpty()) { Toast.makeText(MainActivity.this, "请输入原密码", Toast.LENGTH_SHORT).show(); return; }
                if (newPwd.length() < 6) { Toast.makeText(MainActivity.this, "新密码至少 6 位", Toast.LENGTH_SHORT).show(); return; }
                if (!newPwd.equals(etConfirm.getText().toString())) { Toast.makeText(MainActivity.this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show(); return; }
                // Disabling the button blocks repeat submits while the request runs; it is enabled
                // again only after an ApiException, since success dismisses the dialog.
                btn.setEnabled(false);
                PosApp.exec(new Runnable() { public void run() {
                    try {
                        // The request blocks, so it runs on the PosApp.exec worker and every UI
                        // change goes through runOnUiThread.
                        new AuthRepository(PosApp.api()).changePassword(oldPwd, newPwd);
                        runOnUiThread(new Runnable() { public void run() {
                            dialog.dismiss();
                            new AlertDialog.Builder(MainActivity.this).setTitle("修改密码")
                                    .setMessage("密码修改成功，下次登录请使用新密码。")
                                    .setPositiveButton("知道了", null).show();
                        }});
                    } catch (final ApiException e) {
                        runOnUiThread(new Runnable() { public void run() {
                            btn.setEnabled(true);
                            new AlertDialog.Builder(MainActivity.this).setTitle("修改密码失败")
                                    .setMessage(e.getMessage()).setPositiveButton("关闭", null).show();
                        }});
                    }
                }});
            }
        });
    }

    private EditText pwdInput(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setInputType(0x00000081);
        return et;
    }

    // ---- 授权状态 ----
    private void refreshLicense() {
        final LicenseRepository repo = new LicenseRepository(PosApp.api());
        PosApp.exec(new Runnable() { public void run() {
            try {
                // status() blocks on the worker; any exception here, including one from the badge
                // refresh, is swallowed and the old license text stays.
                final LicenseInfo info = repo.status();
                runOnUiThread(new Runnable() { public void run() {
                    ((TextView) findViewById(R.id.tvLicenseInfo)).setText(info.message);
                    // An unusable license logs out, opens TrialExpiredActivity with the message
                    // under the extra "reason", and closes this screen.
                    if (!info.usable) {
                        PosApp.logout();
                        Intent i = new Intent(MainActivity.this, TrialExpiredActivity.class);
                        i.putExtra("reason", info.message);
                        startActivity(i);
                        finish();
                    }
                }});
                // Runs on the worker right after the UI update is posted, not after it has run;
                // the method itself returns early when the license is unusable.
                refreshFeedbackBadge(info);   // 反馈卡片角标（可用态才查询）
            } catch (Exception ignored) {}
        }});
    }

    /** 问题反馈卡片角标：有未读反馈时显示。 */
    private void refreshFeedbackBadge(LicenseInfo info) {
        if (tvFbBadge == null || info == null || !info.usable) return;
        // A null or blank server URL falls back to the fixed default written here; a non-blank one
        // is trimmed.
        String sUrl = (info.serverUrl != null && !info.serverUrl.trim().isEmpty())
                ? info.serverUrl.trim() : "http://server.example";
        final String serverUrl = sUrl;
        final String machineCode = info.machineCode == null ? "" : info.machineCode.trim();
        if (machineCode.isEmpty()) return;   // 没有机器码就不查
        PosApp.exec(new Runnable() { public void run() {
            try {
                Iterator<LicenseRepository.FeedbackItem> fbs = new LicenseRepository(PosApp.api())
                        .myFeedback(serverUrl, machineCode).iterator();
                boolean unread = false;
                // Stops at the first unread item; an empty list leaves show false and hides the
                // badge.
                while (fbs.hasNext()) { if (fbs.next().unread) { unread = true; break; } }
                final boolean show = unread;
                runOnUiThread(new Runnable() { public void run() {
                    tvFbBadge.setVisibility(show ? View.VISIBLE : View.GONE);
                }});
            } catch (Exception ignored) {}
        }});
    }

    // ---- 检测升级 ----
    private void checkUpdate(final boolean silent) {
        // A manual check is dropped while another manual one is pending, but a silent check always
        // goes ahead.
        if (checkingUpdate && !silent) return;
        if (!silent) checkingUpdate = true;
        UpgradeHelper.frontCheck(UpgradeHelper.currentVersionCode(this), new UpgradeHelper.CheckCallback() {
            public void onResult(JsonObject r) {
                // Missing keys default to false, 0 or an empty string; latestName and changelog
                // also treat JSON null as empty.
                hasNewVersion = r.has("needUpdate") && r.get("needUpdate").getAsBoolean();
                latestVersion = r.has("latest") ? r.get("latest").getAsInt() : 0;
                latestName = r.has("latestName") && !r.get("latestName").isJsonNull() ? r.get("latestName").getAsString() : "";
                changelog = r.has("changelog") && !r.get("changelog").isJsonNull() ? r.get("changelog").getAsString().trim() : "";
                latestManifest = r;
                tvNewBadge.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
                // startBadgeBlink does nothing if the badge is already animating, so repeated
                // silent checks keep one blink.
                if (hasNewVersion) startBadgeBlink(); else tvNewBadge.clearAnimation();
                if (!silent) {
                    checkingUpdate = false;
                    if (hasNewVersion) {
                        // Only a manual check reports its outcome in a dialog; confirmUpgrade
                        // reads the fields just set above.
                        confirmUpgrade();
                    } else if (r.has("checked") && !r.get("checked").getAsBoolean()) {
                        // 未能连上升级服务器时提示暂不可用
                        new AlertDialog.Builder(MainActivity.this).setTitle("检测升级")
                                .setMessage("暂时连不上升级服务器，请检查网络后重试。")
                                .setPositiveButton("关闭", null).show();
                    } else {
                        // Reached when no update is needed and "checked" is either true or absent.
                        new AlertDialog.Builder(MainActivity.this).setTitle("检测升级")
                                .setMessage("当前已是最新版本 " + UpgradeHelper.versionText(MainActivity.this))
                                .setPositiveButton("关闭", null).show();
                    }
                }
            }
            public void onError(String message) {
                // Any error hides the badge and clears hasNewVersion, so a badge left from an
                // earlier check does not remain.
                tvNewBadge.setVisibility(View.GONE);
                tvNewBadge.clearAnimation();
                hasNewVersion = false;
                if (!silent) {
                    checkingUpdate = false;
                    new AlertDialog.Builder(MainActivity.this).setTitle("检测升级").setMessage(message)
                            .setPositiveButton("关闭", null).show();
                }
            }
        });
    }
    private void startBadgeBlink() {
        if (tvNewBadge.getAnimation() != null) return;
        AlphaAnimation a = new AlphaAnimation(1f, 0.25f);
        // Fades between full and 25% opacity, 600 ms each way, and repeats until clearAnimation is
        // called.
        a.setDuration(600); a.setRepeatMode(Animation.REVERSE); a.setRepeatCount(Animation.INFINITE);
        tvNewBadge.startAnimation(a);
    }
    private void confirmUpgrade() {
        String msg = "发现新版本 " + UpgradeHelper.versionLabel(latestName, latestVersion)
                + "（当前 " + UpgradeHelper.versionText(this) + "）\n可直接下载并覆盖安装，安装后保留全部数据。";
        // The changelog section is added only when the trimmed changelog is non-empty.
        if (!changelog.isEmpty()) msg += "\n\n本次更新：\n" + changelog;
        new AlertDialog.Builder(this).setTitle("发现新版本").setMessage(msg)
                .setPositiveButton("下载并安装", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { doInstall(); }
                }).setNegativeButton("稍后", null).show();
    }
    private void doInstall() {
        // Uses the manifest and version stored by the last update check.
        UpgradeHelper.showDownloadDialog(this, latestManifest, latestVersion, "下载升级 " + UpgradeHelper.versionLabel(latestName, latestVersion));
    }

    // ---- 问候 + 日期 ----
    private void bindGreeting() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        String greet;
        // Hour bands are 0–5, 6–11, 12–13, 14–17 and 18–23; for example 13:30 gives h = 13, which
        // falls in the noon band.
        if (h < 6) greet = "夜深了"; else if (h < 12) greet = "上午好"; else if (h < 14) greet = "中午好";
        else if (h < 18) greet = "下午好"; else greet = "晚上好";
        PermissionManager pm = PermissionManager.get();
        ((TextView) findViewById(R.id.tvGreet)).setText(greet + "，" + pm.username());
        String[] weeks = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // MONTH is zero-based, hence the +1. DAY_OF_WEEK runs from 1 for Sunday to 7, so minus 1
        // indexes weeks; for example, Monday is 2 and maps to index 1.
        String date = (c.get(java.util.Calendar.MONTH) + 1) + "月" + c.get(java.util.Calendar.DAY_OF_MONTH) + "日  "
                + weeks[c.get(java.util.Calendar.DAY_OF_WEEK) - 1];
        ((TextView) findViewById(R.id.tvDate)).setText(date);
    }

    /** 动态宫格菜单：item_menu_card 卡片，title/sub 由代码填充，图标按颜色着色；无权限时返回 null。 */
    private View addMenu(GridLayout grid, final String title, String sub, String perm, final Class<?> target, int icon, int colorRes) {
        // A null permission means the card is always added.
        if (perm != null && !PermissionManager.get().has(perm)) return null;
        View card = LayoutInflater.from(this).inflate(R.layout.item_menu_card, grid, false);
        int color = ContextCompat.getColor(this, colorRes);
        // 图标圆角浅色底 + 品牌色图标
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.RECTANGLE);
        iconBg.setCornerRadius(dip(16));
        // Keeps the RGB bits and replaces the alpha with 0x1F; for example, 0xFF3366CC becomes
        // 0x1F3366CC.
        iconBg.setColor((color & 0x00FFFFFF) | 0x1F000000);   // 12% 透明度着色
        card.findViewById(R.id.flIconBg).setBackground(iconBg);
        ImageView iv = (ImageView) card.findViewById(R.id.ivIcon);
        iv.setImageResource(icon);
        iv.setColorFilter(color);
        ((TextView) card.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) card.findViewById(R.id.tvSub)).setText(sub);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // A width of 0 with column weight 1 makes the cards split the available row width equally.
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
        lp.width = 0;
        // Margins are raw pixels, unlike the corner radius, which goes through dip.
        lp.setMargins(6, 6, 6, 6);
        card.setLayoutParams(lp);
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // With a null target the card only shows a toast; every current call passes a class.
            if (target != null) { startActivity(new Intent(MainActivity.this, target)); }
            else Toast.makeText(MainActivity.this, title + "：模块开发中", Toast.LENGTH_SHORT).show();
        }});
        grid.addView(card);
        return card;   // 供调用方绑定卡片内控件（如问题反馈角标）
    }

    private int dip(int dp) {
        // Scales dp by screen density and rounds; for example, 18 dp at density 2.0 is 36 px, and
        // 16 dp at 1.5 is 24 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}

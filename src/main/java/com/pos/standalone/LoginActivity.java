/*
 * Login screen that also decides where the app goes at launch. onCreate wires the buttons and
 * starts a silent update check. If PermissionManager already holds a session, it re-fetches
 * permissions from the server and then checks license state; otherwise the form stays on screen.
 * Each onResume re-reads license status and sends the user to the locked screen when the license
 * is not usable. Network and license work runs in PosApp.exec tasks, and their results reach the
 * views through runOnUiThread. Login checks the license first, then authenticates, stores the
 * session in PermissionManager, PosApp and UserSessionCache, and opens MainActivity.
 */
package com.pos.standalone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.LicenseSync;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.business.UpgradeHelper;
import com.pos.standalone.business.UserSessionCache;
import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.repository.AuthRepository;
import com.pos.standalone.data.repository.LicenseRepository;

import java.util.Set;

/**
 * 登录页 + 应用入口决策。启动时若已保存会话则校验后直接进入，
 * 否则展示登录表单；登录成功后把权限装载进权限管理器并跳转。
 *
 * 授权状态：登录前校验本地授权状态，不可用则跳转锁定页。
 */
public class LoginActivity extends BaseActivity {

    private EditText etUsername;
    private EditText etPassword;
    private TextView tvError;
    private TextView tvTrialInfo;
    private Button btnLogin;
    /**
     * Created once in onCreate and shared by every license read and sync in this screen.
     */
    private LicenseRepository licenseRepo;

    // ===== 版本升级：登录页“检测升级”入口 + 先弹后下 =====
    private Button btnCheckUpdate;
    /** 检测到新版（角标是否显示的依据） */
    private boolean hasNewVersion;
    /** 检查结果的版本号/清单/更新说明（供下载时引用） */
    private int latestVersion;
    private String latestName = "";
    private String changelog = "";
    /**
     * Holds the whole response of the last update check, so the download dialog can read from it.
     */
    private JsonObject latestManifest;
    /** 防重入：同一时刻只跑一次手动检查 */
    private boolean checkingUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        tvError = findViewById(R.id.tvError);
        tvTrialInfo = findViewById(R.id.tvTrialInfo);
        btnLogin = findViewById(R.id.btnLogin);
        ((TextView) findViewById(R.id.tvApiStatus)).setText(PosApp.statusText());
        ((TextView) findViewById(R.id.tvVersion)).setText("版本 " + UpgradeHelper.versionText(this));

        licenseRepo = new LicenseRepository(PosApp.api());
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doLogin(); }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.btnForgot).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        // —— 版本升级 ——
        // 进页面即静默检查最新版本，有新版显示闪烁的“NEW”角标；
        // 点击“检测升级”手动检查，有新版再确认下载。
        tvNewBadge = findViewById(R.id.tvNewBadge);
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkUpdate(false); }
        });
        // The silent check runs on every onCreate and never shows a dialog; it only shows or hides
        // the badge.
        checkUpdate(true);

        // The session check starts only after all listeners are set. It runs in the background, so
        // the form stays usable while the server answers.
        if (PermissionManager.get().isLoggedIn()) {
            verifySessionAndGo();
        }
    }

    @Override
    protected void onResume() {
        // On a first start with a saved session, this license read runs alongside the one started
        // by verifySessionAndGo, and either one may open the locked screen.
        super.onResume();
        // 每次回到登录页都重查授权状态；不可用则跳转锁定页
        loadLicense(true);
    }

    // 以服务器为准校验已保存会话；token 失效则清除并停留登录页
    private void verifySessionAndGo() {
        // Captured as final so the background Runnable can use the same manager instance.
        final PermissionManager pm = PermissionManager.get();
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    // The server returns the current permission set for the saved token. It
                    // replaces the cached permissions, and the cache is rewritten with the
                    // unchanged token, username and role.
                    Set<String> perms = new AuthRepository(PosApp.api()).myPermissions();
                    pm.updatePermissions(perms);
                    UserSessionCache.save(getApplicationContext(),
                            pm.token(), pm.username(), pm.role(), perms);
                    checkLicenseAndGo(true);
                } catch (ApiException e) {
                    // Only HTTP 401 ends the session and keeps the user on the form; any other API
                    // status still goes on to the license check.
                    if (e.status == 401) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                PosApp.logout();
                                tvError.setText("登录已过期，请重新登录");
                                tvError.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // 其他错误不阻塞进入
                        checkLicenseAndGo(true);
                    }
                } catch (Exception e) {
                    // Non-API failures, such as parse or I/O errors, also fall through to the
                    // license check instead of blocking entry.
                    checkLicenseAndGo(true);
                }
            }
        });
    }

    /** 校验状态；可用则按需进主界面，否则跳锁定页。读取失败时留在本页。 */
    private void checkLicenseAndGo(boolean goMain) {
        // Every call shown here passes true, so a usable license always leads to MainActivity.
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final LicenseInfo info = localStatusWithSync();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // An unusable license redirects to the locked screen whatever goMain
                            // is.
                            if (!info.usable) {
                                toLocked(info.message);
                            } else if (goMain) {
                                goMain();
                            }
                        }
                    });
                }
                catch (Exception ignored) {
                    // 读取失败：不做跳转
                }
            }
        });
    }

    /**
     * Reads local status and syncs only when it is not usable. If syncOnce returns true, status is
     * read a second time. For example, an expired trial plus a successful sync gives the fresh
     * status; a sync that returns false gives the original result. Exceptions from either read
     * reach the caller.
     */
    private LicenseInfo localStatusWithSync() throws Exception {
        LicenseInfo info = licenseRepo.status();
        if (!info.usable && LicenseSync.syncOnce(licenseRepo, info)) {
            info = licenseRepo.status();
        }
        return info;
    }

    /** 读授权信息；redirectWhenLocked=true 时不可用直接进锁定页 */
    private void loadLicense(final boolean redirectWhenLocked) {
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final LicenseInfo info = localStatusWithSync();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            applyLicense(info, redirectWhenLocked);
                        }
                    });

                    // Because localStatusWithSync already synced the unusable case, this extra
                    // sync only runs for a usable license. It refreshes the message, and the UI is
                    // updated a second time if the sync reports a change.
                    if (info.usable && LicenseSync.syncOnce(licenseRepo, info)) {
                        final LicenseInfo after = licenseRepo.status();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                applyLicense(after, redirectWhenLocked);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // A read failure only shows the error text and never redirects, so the form
                    // stays usable.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tvTrialInfo.setText("授权状态读取失败：" + LicenseRepository.friendlyError(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * The message is always shown; the redirect happens only when the caller asked for it.
     */
    private void applyLicense(LicenseInfo info, boolean redirectWhenLocked) {
        tvTrialInfo.setText(info.message);
        if (redirectWhenLocked && !info.usable) toLocked(info.message);
    }

    private void toLocked(String reason) {
        Intent it = new Intent(this, TrialExpiredActivity.class);
        // TrialExpiredActivity receives the status message under the "reason" extra.
        it.putExtra("reason", reason);
        startActivity(it);
        // finish removes the login screen from the back stack, so Back cannot return past the
        // lock.
        finish();
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish also drops the login screen here, so Back from the main screen leaves the app
        // instead of showing the form.
        finish();
    }

    // ========== 版本升级 ==========

    /** 新版角标；进页即静默检查，有新版时显示并闪烁。 */
    private TextView tvNewBadge;

    /**
     * 检查新版本。silent=true 为进页静默检查（仅显隐角标，不提示）；
     * silent=false 为“检测升级”手动检查（有新版→确认下载，无新版/失败→对应提示）。
     */
    private void checkUpdate(final boolean silent) {
        // The guard applies only to manual checks. Silent checks neither read nor set
        // checkingUpdate, so they never block a button press.
        if (!silent && checkingUpdate) return;      // 已在检查中，忽略重复点按
        if (!silent) checkingUpdate = true;
        UpgradeHelper.loginCheck(UpgradeHelper.currentVersionCode(this),
                new UpgradeHelper.CheckCallback() {
                    @Override public void onResult(JsonObject r) {
                        // A missing needUpdate counts as no update, and a missing latest becomes
                        // 0.
                        hasNewVersion = r.has("needUpdate") && r.get("needUpdate").getAsBoolean();
                        latestVersion = r.has("latest") ? r.get("latest").getAsInt() : 0;
                        // Both isJsonNull checks matter: getAsString on a JSON null would throw,
                        // so null falls back to an empty string.
                        latestName = (r.has("latestName") && !r.get("latestName").isJsonNull())
                                ? r.get("latestName").getAsString() : "";
                        // 本次更新详情（可为空）
                        changelog = (r.has("changelog") && !r.get("changelog").isJsonNull())
                                ? r.get("changelog").getAsString().trim() : "";
                        latestManifest = r;
                        if (hasNewVersion) {
                            tvNewBadge.setVisibility(View.VISIBLE);
                            startBadgeBlink();
                        } else {
                            tvNewBadge.setVisibility(View.GONE);
                            tvNewBadge.clearAnimation();
                        }
                        // A silent check returns before resetting checkingUpdate, which is correct
                        // because it never set the flag.
                        if (silent) return;             // 静默检查不提示
                        checkingUpdate = false;
                        // There are three outcomes. A new version leads to the confirm dialog. An
                        // explicit checked=false gives the network message. Otherwise the user is
                        // told the app is current, and a missing "checked" key counts as a
                        // completed check.
                        if (hasNewVersion) {
                            confirmUpgrade();                       // 有新版：确认后下载
                        } else if (r.has("checked") && !r.get("checked").getAsBoolean()) {
                            // 未完成本次升级检测（非成功完成），不能给误导结论
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("检测升级")
                                    .setMessage("暂时连不上升级服务器，请检查网络后重试。")
                                    .setPositiveButton("关闭", null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("检测升级")
                                    .setMessage("当前已是最新版本 " + UpgradeHelper.versionText(LoginActivity.this))
                                    .setPositiveButton("关闭", null)
                                    .show();
                        }
                    }
                    // Any error hides the badge and clears hasNewVersion, so a stale "NEW" is not
                    // left showing.
                    @Override public void onError(String msg) {
                        // 出错即收起角标
                        hasNewVersion = false;
                        // The null check keeps this callback from failing if it runs while
                        // tvNewBadge is still unset.
                        if (tvNewBadge != null) { tvNewBadge.setVisibility(View.GONE); tvNewBadge.clearAnimation(); }
                        if (silent) return;             // 静默检查失败不打扰
                        checkingUpdate = false;
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("检测升级").setMessage(msg)
                                .setPositiveButton("关闭", null).show();
                    }
                });
    }

    /** 角标闪烁（600ms 往返，无限循环） */
    private void startBadgeBlink() {
        // A running animation is left alone, so repeated results do not restart the blink.
        // clearAnimation in the other branches resets this, and a later result with a new version
        // starts it again.
        if (tvNewBadge.getAnimation() != null) return;      // 已在闪烁
        // Alpha runs 1 → 0.25 in 600 ms and then reverses, so one full dim-and-back cycle takes
        // 1200 ms.
        AlphaAnimation blink = new AlphaAnimation(1f, 0.25f);
        blink.setDuration(600);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        tvNewBadge.startAnimation(blink);
    }

    /** 弹窗：是否升级；确认后打开下载对话框。 */
    private void confirmUpgrade() {
        String msg = "发现新版本 " + UpgradeHelper.versionLabel(latestName, latestVersion)
                + "（当前 " + UpgradeHelper.versionText(this)
                + "）\n可直接下载并覆盖安装，安装后保留全部数据。";
        // The changelog was trimmed on read, so whitespace-only notes count as empty and are left
        // out.
        if (!changelog.isEmpty()) msg += "\n\n本次更新：\n" + changelog;
        new AlertDialog.Builder(this)
                .setTitle("发现新版本").setMessage(msg)
                .setPositiveButton("下载并安装", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Uses the fields saved by the most recent check, so the dialog reflects
                        // that check's response.
                        UpgradeHelper.showDownloadDialog(LoginActivity.this, latestManifest, latestVersion,
                                "下载升级 " + UpgradeHelper.versionLabel(latestName, latestVersion));
                    }
                })
                .setNegativeButton("稍后", null).show();
    }

    private void doLogin() {
        // The username is trimmed before the empty check and the login call, but the password is
        // sent exactly as typed.
        final String username = etUsername.getText().toString().trim();
        final String password = etPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showError("用户名和密码不能为空");
            return;
        }
        // The button stays disabled until showError re-enables it. The success and locked paths
        // both finish the activity instead.
        btnLogin.setEnabled(false);
        tvError.setVisibility(View.GONE);

        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    // The license is checked before credentials are sent, so no login request is
                    // made while the license is not usable.
                    LicenseInfo lic = localStatusWithSync();
                    if (!lic.usable) {
                        final LicenseInfo lockInfo = lic;
                        runOnUiThread(new Runnable() {
                            @Override public void run() { toLocked(lockInfo.message); }
                        });
                        return;
                    }

                    AuthRepository.LoginResult r =
                            new AuthRepository(PosApp.api()).login(username, password);
                    // The session goes first to PermissionManager, then its token to PosApp for
                    // later API calls, then to UserSessionCache so the next launch can skip the
                    // form.
                    PermissionManager.get().setSession(r.token, r.username, r.role, r.permissions);
                    PosApp.useUserToken(r.token);
                    // 持久化会话，下次启动直接进入
                    UserSessionCache.save(getApplicationContext(),
                            r.token, r.username, r.role, r.permissions);
                    runOnUiThread(new Runnable() {
                        @Override public void run() { goMain(); }
                    });
                } catch (ApiException e) {
                    // ApiException messages are shown as they are, while other failures get a
                    // "登录失败" prefix.
                    showError(e.getMessage());
                } catch (Exception e) {
                    showError("登录失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Called from background tasks, so it posts to the UI thread. It also re-enables the login
     * button disabled in doLogin.
     */
    private void showError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                btnLogin.setEnabled(true);
                tvError.setText(msg);
                tvError.setVisibility(View.VISIBLE);
            }
        });
    }
}

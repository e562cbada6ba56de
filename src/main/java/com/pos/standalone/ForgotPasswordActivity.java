/*
 * Lets a user who has lost the admin password ask the server for a remote reset, then waits for
 * the result and applies it. On create it loads the device's license info (machine code, shop
 * name, phone and an optional server URL) on a background executor, then copies it into fields on
 * the UI thread. Submitting sends those values to the server and starts polling. Each poll runs on
 * a main-thread Handler and queries the reset status in the background, and the query's finally
 * block schedules the next poll. When the status is ready, applyReset uses the returned reset code
 * to set the local admin password to a fixed value, tells the server, and shows a dialog that
 * closes the page. The submitted, polling and resetting flags, all touched only on the main
 * thread, decide which of these steps may run.
 */
package com.pos.standalone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.repository.LicenseRepository;

/**
 * 忘记密码页。
 *
 * 读取本机激活时登记的「门店名称 + 手机号」与机器码，点「提交」即可发起远程重置申请；本机随后每 5 秒自动轮询处理结果，
 * 服务商处理后下发重置码，即自动改本机管理员密码为 123456，并通知服务器已重置，再提示用 123456 登录。
 */
public class ForgotPasswordActivity extends BaseActivity {

    /** 固定临时密码。 */
    private static final String DEFAULT_PASSWORD = "123456";
    /**
     * Delay between the end of one status query and the next poll run.
     */
    private static final long POLL_MS = 5000L;
    /**
     * With pollCount going 1..120 each run queries once, and run 121 gives up, so polling lasts at
     * least about ten minutes, and longer because each delay starts only after the previous query
     * finishes.
     */
    private static final int POLL_MAX = 120;

    private TextView tvShopName, tvPhone, tvMachineCode, tvRequestState;
    private Button btnSubmitRequest, btnQueryReset;

    private LicenseRepository repo;
    private String shopName = "", phone = "", machineCode = "";
    /**
     * Default used until loadStatus finds a non-blank server URL in the license info.
     */
    private String serverUrl = "http://pos-server.example";

    private boolean submitted = false;     // 是否已提交过申请（控制轮询与手动查询）
    private boolean polling = false;       // 是否正在轮询
    private boolean resetting = false;     // 是否正在应用重置（防重入）
    /**
     * Number of poll runs since the last startPolling, which resets it to zero.
     */
    private int pollCount = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread during activity construction, so pollTask and its flag checks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Does not reschedule itself; the next run is posted from the finally block of queryStatus
     * once the background query is done.
     */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!polling) return;
            pollCount++;
            if (pollCount > POLL_MAX) {
                stopPolling();
                tvRequestState.setText("仍未处理完成，可稍后重新进入本页查询。");
                tvRequestState.setVisibility(View.VISIBLE);
                return;
            }
            queryStatus(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        repo = new LicenseRepository(PosApp.api());

        tvShopName = findViewById(R.id.tvShopName);
        tvPhone = findViewById(R.id.tvPhone);
        tvMachineCode = findViewById(R.id.tvMachineCode);
        btnSubmitRequest = findViewById(R.id.btnSubmitRequest);
        btnQueryReset = findViewById(R.id.btnQueryReset);
        tvRequestState = findViewById(R.id.tvRequestState);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        btnSubmitRequest.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitRequest(); }
        });
        btnQueryReset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { manualQuery(); }
        });

        // Loading is asynchronous, so until it completes the fields stay empty and both submitting
        // and querying refuse to proceed.
        loadStatus();
    }

    /**
     * Coming back to the page restarts polling with a fresh budget of 120 runs, because
     * startPolling sets pollCount back to zero.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 已提交申请但还没处理完：保持/恢复轮询（如用户切出去后返回）
        if (submitted && !resetting) startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No queries run while the page is in the background; onResume resumes them if a request
        // is pending.
        stopPolling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending pollTask so the handler does not fire it after the activity is gone.
        stopPolling();
    }

    // ============================== 读取本机信息 ==============================

    /** 读取本机状态：机器码 + 门店名称 + 手机号（即激活时的登记信息）。 */
    private void loadStatus() {
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    // Runs on PosApp's executor; the result is applied to fields and views only
                    // inside runOnUiThread.
                    final LicenseInfo info = repo.status();
                    runOnUiThread(new Runnable() { @Override public void run() {
                        machineCode = info.machineCode;
                        tvMachineCode.setText("本机机器码：" + info.machineCode);
                        // A null or blank URL keeps the current value, so a missing entry falls
                        // back to the default.
                        if (info.serverUrl != null && !info.serverUrl.trim().isEmpty()) {
                            serverUrl = info.serverUrl.trim();
                        }
                        shopName = info.shopName == null ? "" : info.shopName.trim();
                        phone = info.phone == null ? "" : info.phone.trim();
                        tvShopName.setText(shopName.isEmpty() ? "未登记" : shopName);
                        tvPhone.setText(phone.isEmpty() ? "未登记" : phone);
                    }});
                } catch (Exception e) {
                    toastOnUi(LicenseRepository.friendlyError(e));
                }
            }
        });
    }

    // ============================== 提交重置申请 ==============================

    private void submitRequest() {
        // Both registration values must be non-empty after trimming; an unregistered device cannot
        // submit at all.
        if (shopName.isEmpty() || phone.isEmpty()) {
            toast("未读取到门店登记信息，请先在登录页「注册/激活」填写门店名称与手机号");
            return;
        }
        if (machineCode.isEmpty()) {
            // Starts a reload but does not retry the submit; the user has to tap again once the
            // machine code has arrived.
            loadStatus();
            toast("正在读取本机机器码，请稍候重试");
            return;
        }
        // Disabled while the request is in flight so repeated taps cannot send duplicates; both
        // the success path and the failure path enable it again.
        btnSubmitRequest.setEnabled(false);
        final String shop = shopName;
        final String tel = phone;
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final String requestId = repo.resetRequest(serverUrl, shop, tel, machineCode);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        btnSubmitRequest.setEnabled(true);
                        submitted = true;
                        // An empty request id drops the parenthesised part, giving
                        // "重置申请已提交。服务商处理后…" instead of "重置申请已提交（申请编号 42）。…".
                        tvRequestState.setText("重置申请已提交"
                                + (requestId.isEmpty() ? "" : "（申请编号 " + requestId + "）")
                                + "。服务商处理后，本页会自动把登录密码恢复为 " + DEFAULT_PASSWORD + "，请稍候…");
                        tvRequestState.setVisibility(View.VISIBLE);
                        // 1) 明确告知联系服务商重置密码（门店名称 + 手机号）
                        showContactVendor(requestId);
                        // 2) 同时启动自动轮询，服务商处理即自动恢复密码
                        startPolling();
                    }});
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        btnSubmitRequest.setEnabled(true);
                        toast(LicenseRepository.friendlyError(e));
                    }});
                }
            }
        });
    }

    /** 提交成功后的联系引导：请用户把门店名称 + 手机号告知软件服务商，处理后密码会自动恢复。 */
    private void showContactVendor(String requestId) {
        StringBuilder msg = new StringBuilder();
        msg.append("重置申请已提交")
                .append(requestId.isEmpty() ? "" : "（申请编号 " + requestId + "）")
                .append("。\n")
                .append("请告知软件服务商您的门店名称与手机号，供应商处理完成后，本机登录密码会自动恢复为 ")
                .append(DEFAULT_PASSWORD).append("，届时用该密码登录即可。");
        // Not cancelable, so only the button closes it; a null listener simply dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("请联系软件供应商重置密码")
                .setMessage(msg.toString())
                .setCancelable(false)
                .setPositiveButton("知道了", null)
                .show();
    }

    // ============================== 轮询 ==============================

    /** 手动点「查询处理结果」：立即查一次。 */
    private void manualQuery() {
        // Manual queries are allowed only after a successful submit in this activity instance.
        if (!submitted) { toast("请先提交重置申请"); return; }
        queryStatus(true);
    }

    private void startPolling() {
        // Guards against posting a second pollTask; the first run comes POLL_MS after this call,
        // not at once.
        if (polling) return;
        polling = true;
        pollCount = 0;
        handler.postDelayed(pollTask, POLL_MS);
    }

    private void stopPolling() {
        polling = false;
        handler.removeCallbacks(pollTask);
    }

    /** 查询一次状态；ready 则应用重置，否则提示继续等待。manual=true 为手动查询（提示更详细）。 */
    private void queryStatus(final boolean manual) {
        // A manual query shows a toast here, while an automatic run returns silently.
        if (machineCode.isEmpty()) {
            if (manual) toast("正在读取本机机器码，请稍候重试");
            return;
        }
        if (manual) {
            tvRequestState.setText("正在查询处理结果…");
            tvRequestState.setVisibility(View.VISIBLE);
        }
        // Snapshots the values on the UI thread so the background query sees one consistent URL
        // and machine code.
        final String url = serverUrl;
        final String mc = machineCode;
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final LicenseRepository.ResetStatus st = repo.resetStatus(url, mc);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // The resetting check keeps a manual query and a polling query that both
                        // come back ready from applying the reset twice.
                        if (st.ready() && !resetting) {
                            applyReset(st.resetCode);
                        } else if (manual) {
                            // Falls back to a generic waiting message when the server gives no
                            // message text.
                            tvRequestState.setText(st.message.isEmpty() ? "服务商尚未处理，请稍候再试（本页会自动查询）。" : st.message);
                            tvRequestState.setVisibility(View.VISIBLE);
                        }
                    }});
                } catch (final Exception e) {
                    if (manual) {
                        runOnUiThread(new Runnable() { @Override public void run() {
                            tvRequestState.setText("查询失败：" + LicenseRepository.friendlyError(e));
                            tvRequestState.setVisibility(View.VISIBLE);
                        }});
                    }
                    // 自动轮询下静默失败，下一轮继续
                } finally {
                    // Only automatic runs schedule the next poll, whether the query succeeded or
                    // failed. The polling and resetting checks stop this once applyReset or
                    // onPause has ended polling. Removing callbacks before posting leaves at most
                    // one pending pollTask, even if startPolling posted one meanwhile.
                    if (!manual) {
                        runOnUiThread(new Runnable() { @Override public void run() {
                            if (polling && !resetting) {
                                handler.removeCallbacks(pollTask);
                                handler.postDelayed(pollTask, POLL_MS);
                            }
                        }});
                    }
                }
            }
        });
    }

    /** 用重置码把本机管理员密码改为 123456，并通知服务器已重置；成功后引导用 123456 登录。 */
    private void applyReset(final String resetCode) {
        // Returns at once if a reset is already running, so the password change and server
        // confirmation happen once per reset.
        if (resetting) return;
        resetting = true;
        // Stops polling before the network work so no further status query can start a second
        // reset.
        stopPolling();
        tvRequestState.setText("服务商已处理，正在恢复密码…");
        tvRequestState.setVisibility(View.VISIBLE);

        final String url = serverUrl;
        final String mc = machineCode;
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    // Changes the password of the "admin" account, authorised by the server-issued
                    // reset code; if this throws, the catch below runs and no confirmation is
                    // sent.
                    repo.forceResetPassword("admin", resetCode, DEFAULT_PASSWORD);
                    // 通知服务器已重置（失败不影响本地，已改完密码）
                    try { repo.resetConfirm(url, mc, resetCode); } catch (Exception ignore) { }
                    // Reached whether or not the confirmation succeeded, because its failure is
                    // ignored once the local password has been changed.
                    runOnUiThread(new Runnable() { @Override public void run() { showResetDone(); }});
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // Clearing resetting allows a retry, and polling resumes if a request was
                        // submitted, so a later ready status tries again.
                        resetting = false;
                        tvRequestState.setText("恢复失败：" + LicenseRepository.friendlyError(e)
                                + "，可点击「查询处理结果」重试。");
                        tvRequestState.setVisibility(View.VISIBLE);
                        if (submitted) startPolling();
                    }});
                }
            }
        });
    }

    /** 重置成功提示 + 返回登录页。 */
    private void showResetDone() {
        // Makes sure no poll is still pending before the final dialog is shown.
        stopPolling();
        resetting = false;
        tvRequestState.setText("本机登录密码已恢复为 " + DEFAULT_PASSWORD + "，请返回登录页用该密码登录。");
        tvRequestState.setVisibility(View.VISIBLE);
        new AlertDialog.Builder(this)
                .setTitle("密码已重置")
                .setMessage("本机登录密码已恢复为 " + DEFAULT_PASSWORD + "。\n"
                        + "请返回登录页用该密码登录，登录后建议在「角色权限」里修改为自己的密码。")
                .setCancelable(false)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    // Closing the page is the only way out of this non-cancelable dialog.
                    @Override public void onClick(DialogInterface d, int w) { finish(); }
                })
                .show();
    }

    /**
     * Can be called from any thread, because it always posts the Toast through runOnUiThread.
     */
    private void toast(final String msg) { runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show(); }}); }
    /**
     * Posts to the UI thread and then calls toast, which posts once more before showing the
     * message.
     */
    private void toastOnUi(final String msg) { runOnUiThread(new Runnable() { @Override public void run() { toast(msg); }}); }
}

/*
 * Licence registration screen for this device. It shows the machine code, takes a shop name and
 * phone number, and sends register, renew or phone-change requests. It then follows the provider's
 * answer until the licence is switched on with a code from the server, revoked or expired, so the
 * user never types a code. The local snapshot in info, shared with the applied flag, feeds bind.
 * bind, afterApply, handlePolled and showRemotePending start or stop a handler poll. The poll only
 * runs while the activity is resumed, and each network call runs on PosApp.exec with its results
 * posted back to the UI thread.
 */
package com.pos.standalone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pos.standalone.business.LicenseSync;
import com.pos.standalone.business.UpgradeHelper;
import com.pos.standalone.common.PhoneUtil;
import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.model.RemoteLicenseInfo;
import com.pos.standalone.data.repository.LicenseRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 注册（授权）页：机器码、店铺名称、手机号、版本号、申请按钮、状态。
 *
 * <p>自动开通：申请提交后本地<b>无需输入注册码</b>。每次进入/唤醒都会联网从服务商拉取
 * 授权状态并自动生效；服务商撤销授权时本地状态同步更新。联网失败时保留本地状态，不卡住使用。
 * 联网数据由 {@link LicenseSync} 统一同步判定。</p>
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Delay between the end of one poll round and the start of the next.
     */
    private static final long POLL_MS = 5000L;          // 轮询间隔
    private static final int POLL_MAX = 1440;           // 最多轮询约 2 小时
    /**
     * Set in onResume and cleared in onPause. startPolling refuses to start while it is false, so
     * a paused screen never polls.
     */
    private boolean resumed;

    private EditText etShopName, etPhone;
    private TextView tvPhoneError, tvApplyState, tvMachineCode, tvStatusHint, tvVersion;
    private Button btnApply;

    private LicenseRepository repo;
    /** 当前本地授权快照（申请/状态要用机器码、服务器地址）。 */
    private LicenseInfo info;
    /** 本机是否已提交过注册申请（控制是否轮询）。 */
    private boolean applied;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity. That is
     * why pollTask and removeCallbacks act on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean polling;
    private int pollCount;
    /**
     * One poll round runs the network call in the background and schedules the next round only in
     * its finally block. Rounds therefore never overlap, and the real spacing is the call time
     * plus POLL_MS.
     */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            // A round already queued when stopPolling ran still fires once, and this check drops
            // it.
            if (!polling) return;
            pollCount++;
            // Failed rounds count too, because pollCount rises before the call. After POLL_MAX
            // rounds the poll gives up even if every request failed.
            if (pollCount > POLL_MAX) {
                stopPolling();
                tvApplyState.setText("仍未收到服务商的处理结果，可稍后重新进入本页自动检查");
                return;
            }
            // Both values are read here on the UI thread, before the background hop, because the
            // text view must not be touched off the main thread.
            final String serverUrl = resolveServerUrl();
            final String machineCode = tvMachineCode.getText().toString().trim();
            com.pos.standalone.PosApp.exec(() -> {
                try {
                    final RemoteLicenseInfo r = repo.remoteStatus(serverUrl, machineCode);
                    runOnUiThread(() -> handlePolled(r));
                } catch (Exception ignored) {
                    // 轮询出错（网断等），保持轮询，下一轮重试
                } finally {
                    // Rescheduling happens in finally, so an exception from remoteStatus keeps the
                    // poll alive. Only stopPolling, which clears polling, ends the chain.
                    if (polling) handler.postDelayed(pollTask, POLL_MS);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        repo = new LicenseRepository(com.pos.standalone.PosApp.api());

        etShopName = findViewById(R.id.etShopName);
        etPhone = findViewById(R.id.etPhone);
        tvPhoneError = findViewById(R.id.tvPhoneError);
        btnApply = findViewById(R.id.btnApply);
        tvApplyState = findViewById(R.id.tvApplyState);
        tvMachineCode = findViewById(R.id.tvMachineCode);
        tvStatusHint = findViewById(R.id.tvStatusHint);
        tvVersion = findViewById(R.id.tvVersion);

        tvVersion.setText("当前版本 " + UpgradeHelper.versionText(this));

        // 手机号实时校验提示
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int after) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // An empty field hides the error, so the hint only appears for non-empty text that
            // PhoneUtil rejects.
            @Override public void afterTextChanged(Editable s) {
                String p = s.toString().trim();
                tvPhoneError.setVisibility(p.isEmpty() || PhoneUtil.isMobile(p) ? View.GONE : View.VISIBLE);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnCopyMc).setOnClickListener(v -> copyMachineCode());
        btnApply.setOnClickListener(v -> apply());

        // Loads local state in the background. info stays null until bind runs, so onResume skips
        // the remote refresh the first time.
        loadStatus();
    }

    /**
     * Every return to the screen re-checks the provider. refreshRemote decides whether to poll or
     * sync, since onPause stopped any poll.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // 每次进入/唤醒：先刷远端；再按状态处理轮询
        if (info != null) refreshRemote();
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        stopPolling(); // 离开页面停轮询；唤醒由 onResume 触发刷远端、再启动轮询
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        stopPolling();
    }

    /** 进入页：本地状态 → 绑定 →（联网时）同步一次远端，离线不卡死。 */
    private void loadStatus() {
        com.pos.standalone.PosApp.exec(() -> {
            // If reading local state fails, the user only sees a toast and neither bind nor the
            // online sync runs.
            final LicenseInfo local;
            try {
                local = repo.status();
            } catch (Exception e) {
                toastOnUi(LicenseRepository.friendlyError(e));
                return;
            }
            // The local state is shown first, then the sync continues on this same background
            // thread. An offline device still gets a filled-in screen.
            runOnUiThread(() -> bind(local));
            onlineSync(local);
        });
    }

    /** 联网同步一次授权状态，有变化则刷新页面；已授权时再查远端申请状态。 */
    private void onlineSync(LicenseInfo local) {
        // Runs on a background thread. A sync or re-read failure returns quietly and leaves the
        // page as bind drew it.
        LicenseInfo after;
        final boolean changed;
        try {
            changed = LicenseSync.syncOnce(repo, local);
            after = changed ? repo.status() : local;
        } catch (Exception e) {
            return; // 联网失败：保留本地状态，不卡住使用
        }
        if (changed) {
            // String.valueOf turns a null expireAt into "null" on both sides, so two null dates
            // count as equal. Only a change in perpetual or in the expiry text means the term
            // changed.
            final boolean termChanged = local.perpetual != after.perpetual
                    || !String.valueOf(local.expireAt).equals(String.valueOf(after.expireAt));
            // The toast text is picked by priority: a revocation shows the server message, a term
            // change reads as automatic activation, and any other change is taken to be a phone
            // sync.
            final String tip = "REVOKED".equals(after.status) ? after.message
                    : (termChanged ? "已自动开通：" + after.message : "手机号已同步为 " + after.phone);
            final LicenseInfo snap = after;
            runOnUiThread(() -> {
                bind(snap);
                toast(tip);
            });
        }
        // 未授权时由 bind 处理；已授权才需再拉远端看申请状态
        if (!after.licensed()) return;
        // Only a licensed device gets here, and the extra remote query just feeds the renew and
        // phone-change hints in showRemotePending.
        final RemoteLicenseInfo r;
        try {
            r = repo.remoteStatus(LicenseSync.resolveServerUrl(after), after.machineCode);
        } catch (Exception e) {
            return; // 远端查询失败：保留本地状态不卡死
        }
        runOnUiThread(() -> showRemotePending(r));
    }

    /**
     * Shows a snapshot and picks the mode. Licensed stops polling, expired and applied-but-pending
     * start it, and revoked offers a new request. A device that is not applied, licensed, expired
     * or revoked leaves tvApplyState as it was.
     */
    private void bind(LicenseInfo i) {
        info = i;
        tvMachineCode.setText(i.machineCode);
        // Blank stored values do not clear what the user has typed.
        if (i.shopName != null && !i.shopName.isEmpty()) etShopName.setText(i.shopName);
        if (i.phone != null && !i.phone.isEmpty()) etPhone.setText(i.phone);
        applied = i.applied();

        tvStatusHint.setText("当前状态：" + i.message);
        if (i.licensed()) {
            stopPolling();
            tvApplyState.setText("已授权：" + i.message);
            tvApplyState.setVisibility(View.VISIBLE);
            btnApply.setText("续期 / 修改手机号");
            btnApply.setEnabled(true);
        } else if ("LICENSED_EXPIRED".equals(i.status)) {
            // 到期：无需用户输入注册码，等待服务商续期，轮询到后自动开通
            showPending(i.message + "；等待服务商续期后本机自动开通");
            startPolling();
        } else if ("REVOKED".equals(i.status)) {
            tvApplyState.setText(i.message);
            tvApplyState.setVisibility(View.VISIBLE);
            btnApply.setText("重新申请注册");
            btnApply.setEnabled(true);
        } else if (applied) {
            // 已提交过申请：用户无需再操作，等待处理，成功后本机自动开通（无需输入注册码）
            showPending("注册申请已提交，正在等待服务商设定使用期限…（本机自动开通，无需输入注册码）");
            startPolling();
        }
    }

    /** 提交注册 / 续期 / 换号申请。 */
    private void apply() {
        // Trimmed input is checked before any network work. An empty shop name or a phone number
        // PhoneUtil rejects stops here with the button still enabled.
        final String shopName = etShopName.getText().toString().trim();
        final String phone = etPhone.getText().toString().trim();
        if (shopName.isEmpty()) { toast("请填写店铺名称"); return; }
        if (!PhoneUtil.isMobile(phone)) {
            tvPhoneError.setVisibility(View.VISIBLE);
            toast("手机号格式不正确，请填写 11 位手机号");
            return;
        }
        tvPhoneError.setVisibility(View.GONE);

        final String serverUrl = resolveServerUrl();
        final LicenseInfo snap = info;
        // 已授权/已到期：按续期/换号处理，不改写本地店铺信息
        final boolean siteLocked = (snap != null && (snap.licensed() || "LICENSED_EXPIRED".equals(snap.status)));

        // The button stays disabled until the request succeeds or fails, which blocks double
        // submission. Both outcomes enable it again on the UI thread.
        btnApply.setEnabled(false);
        com.pos.standalone.PosApp.exec(() -> {
            try {
                // 续期/换号沿用本地快照；其余先保存店铺信息
                LicenseInfo s = siteLocked ? snap : repo.saveShopInfo(shopName, phone);
                // For licensed or expired devices the machine code comes from the snapshot taken
                // on the UI thread, and shop data is not saved locally. Otherwise saveShopInfo
                // stores the input first and its result supplies the machine code.
                final RemoteLicenseInfo r = repo.apply(serverUrl, shopName, phone,
                        s.machineCode, Build.MANUFACTURER + " " + Build.MODEL,
                        UpgradeHelper.currentVersionName(RegisterActivity.this));
                runOnUiThread(() -> {
                    btnApply.setEnabled(true);
                    applied = true;
                    afterApply(r);
                });
            } catch (final Exception e) {
                runOnUiThread(() -> {
                    btnApply.setEnabled(true);
                    toast(LicenseRepository.friendlyError(e));
                });
            }
        });
    }

    /** 申请提交成功后按返回结果处理：撤销/自动开通/换号撤回/换号/续期/普通申请。 */
    private void afterApply(RemoteLicenseInfo r) {
        // The branches run in order: revoke, then activate, then a cancelled phone change, a
        // pending phone change, renewal, and last a first registration. An activation whose remote
        // date has already passed falls through to the later branches.
        String action = LicenseSync.decide(info, r);
        if ("REVOKE".equals(action)) { syncRevoke(r.message); return; }
        if ("ACTIVATE".equals(action) && !expired(r)) { activateCode(r.licenseCode); return; }
        // 换号申请已撤销：停轮询，手机号保持不变
        if (r.changeCancelled) {
            // A cancelled phone change needs no follow-up, so the poll stops and the button goes
            // back to the licensed wording.
            stopPolling();
            toast("换号申请已撤销（本机手机号保持 " + phoneOf(info) + "）");
            tvApplyState.setText("换号申请已撤销，手机号保持 " + phoneOf(info)
                    + "；如需续期或再次换号，修改信息后可重新提交");
            tvApplyState.setVisibility(View.VISIBLE);
            btnApply.setText("续期 / 修改手机号");
            btnApply.setEnabled(true);
            return;
        }
        // 换号申请待处理：明确提示旧手机号即将下线 + 允许改错重提，并继续轮询直到服务商确认
        if (!r.pendingPhone.isEmpty()) {
            // phoneOf gives an empty string for a missing snapshot or phone, so the message never
            // shows null.
            toast("换号申请已提交：" + phoneOf(info) + " → " + r.pendingPhone + "，等待服务商确认");
            showPending("换号申请已提交：" + phoneOf(info) + " → " + r.pendingPhone
                    + "，等待服务商确认后自动生效（本机手机号自动更新，原手机号的网页版登录将被踢下线）；号码填错可修改后重新提交");
            startPolling();
            return;
        }
        // 续期申请待处理 → 开始轮询，服务商处理后自动生效
        if (wasLicensed()) {
            // The wording depends on expired(r). An expired dated licence waits for an extension,
            // and any other case waits for the renewal to be processed.
            toast("续期申请已提交，等待服务商处理");
            showPending(expired(r)
                    ? "续期申请已提交，等待服务商延长使用期限后自动开通（无需操作）"
                    : "续期申请已提交，正在等待服务商处理…（处理完成后本机自动续期）");
            startPolling();
            return;
        }
        // The fallback covers a device that was neither licensed nor expired, meaning a first
        // registration.
        toast("注册申请已提交，等待服务商审核");
        showPending("注册申请已提交，正在等待服务商设定使用期限…（本机自动开通，无需输入注册码）");
        startPolling();
    }

    /** 当前是否已是「已授权/已到期」态（决定申请是续期还是首次注册）。 */
    private boolean wasLicensed() {
        // An expired licence still counts, so its request is treated as a renewal rather than a
        // new registration.
        return info != null && (info.licensed() || "LICENSED_EXPIRED".equals(info.status));
    }

    private void showPending(String text) {
        tvApplyState.setText(text);
        tvApplyState.setVisibility(View.VISIBLE);
        btnApply.setText("修改信息后重新提交");
        btnApply.setEnabled(true);
    }

    private void startPolling() {
        // Calling it twice keeps a single chain, and the counter resets only when a new chain
        // starts.
        if (polling || !resumed) return;
        polling = true;
        pollCount = 0;
        handler.postDelayed(pollTask, POLL_MS);
    }

    private void stopPolling() {
        // Clearing the flag stops a round whose network call is still running from rescheduling in
        // its finally block.
        polling = false;
        handler.removeCallbacks(pollTask);
    }

    /**
     * 轮询返回处理：先按 {@link LicenseSync#decide} 判定撤销/开通，再据远端申请状态反馈。
     */
    private void handlePolled(RemoteLicenseInfo r) {
        // A null result is skipped. The poll chain goes on regardless, because rescheduling lives
        // in pollTask.
        if (r == null) return;
        String action = LicenseSync.decide(info, r);
        if ("REVOKE".equals(action)) { syncRevoke(r.message); return; }
        if ("ACTIVATE".equals(action)) {
            // 已到期：提示等待续期并继续轮询；授权期内才自动开通本地（无需输入注册码）
            if (expired(r)) {
                // Expired but approved keeps polling without activating, so a later extension from
                // the provider is picked up automatically.
                tvApplyState.setText("当前授权期限（至 " + r.expireAt + "）已到期，等待服务商续期后自动开通（无需操作）");
                tvApplyState.setVisibility(View.VISIBLE);
                return;
            }
            // activateCode stops polling itself, so no second activation is queued while this one
            // runs.
            activateCode(r.licenseCode);
            return;
        }
        // 远端手机号已变更而本地尚未同步：停轮询并重载本地授权
        if (remotePhoneChanged(r)) { stopPolling(); reload(); return; }
        // 换号申请待处理：手机号未生效，提示 + 允许改错重提 + 持续轮询直到服务商确认
        if (!r.pendingPhone.isEmpty()) {
            // The checks run in a fixed order, so a pending phone change hides a pending renewal
            // in the same reply.
            tvApplyState.setText("换号申请已提交（" + phoneOf(info) + " → " + r.pendingPhone
                    + "），等待服务商确认后自动生效；号码填错可修改后重新提交");
            tvApplyState.setVisibility(View.VISIBLE);
            return;
        }
        if (!r.renewAt.isEmpty()) {
            tvApplyState.setText("续期申请已提交，等待服务商延长使用期限后自动开通");
            tvApplyState.setVisibility(View.VISIBLE);
            return;
        }
        // 非等待状态且无换号/续期申请：按服务商反馈文案提示
        if (!r.pending() && !r.message.isEmpty()) {
            // Generic server text is shown only once the request is no longer pending.
            tvApplyState.setText(r.message);
            tvApplyState.setVisibility(View.VISIBLE);
        }
    }

    /** 远端返回的手机号是否与本地不同（需重载以同步）。 */
    private boolean remotePhoneChanged(RemoteLicenseInfo r) {
        // Comparison uses digits only, so spacing or punctuation differences do not count as a
        // change. An empty remote phone is ignored.
        return info != null && info.licensed() && r.approvedWithCode()
                && !digits(r.phone).isEmpty() && !digits(r.phone).equals(digits(info.phone));
    }

    private static String phoneOf(LicenseInfo i) {
        // Returns a trimmed phone or an empty string for display, never null.
        return i == null || i.phone == null ? "" : i.phone.trim();
    }

    /** 静默用远端注册码自动开通。 */
    private void activateCode(final String code) {
        stopPolling();
        com.pos.standalone.PosApp.exec(() -> {
            try {
                // After activation one sync runs at once. If it reports a change, local state is
                // re-read so bind shows the final state, not the pre-sync one.
                LicenseInfo after = repo.activate(code);
                // 激活后立刻联网同步一次，有变化则重新读取本地状态
                final LicenseInfo snap = LicenseSync.syncOnce(repo, after) ? repo.status() : after;
                runOnUiThread(() -> {
                    bind(snap);
                    if (snap.licensed()) toast("注册成功，" + snap.message);
                });
            } catch (final Exception e) {
                runOnUiThread(() -> {
                    String msg = LicenseRepository.friendlyError(e);
                    // A failure message mentioning expiry tells the user to wait for renewal. Any
                    // other error is shown as activation still in progress. Either way polling
                    // restarts if the screen is resumed.
                    if (msg.contains("到期")) {
                        tvApplyState.setText(msg + "（等待服务商续期后本机自动开通，无需操作）");
                    } else {
                        tvApplyState.setText("已收到服务商授权，正在自动开通…（" + msg + "）");
                    }
                    tvApplyState.setVisibility(View.VISIBLE);
                    // 开通失败：继续轮询重试
                    if (!polling) startPolling();
                });
            }
        });
    }

    /** 服务商撤销授权：反馈原因并同步本地。 */
    private void syncRevoke(final String reason) {
        stopPolling();
        // Read on the UI thread before the background call, like the values in pollTask.
        final String machineCode = tvMachineCode.getText().toString().trim();
        com.pos.standalone.PosApp.exec(() -> {
            try {
                // A failed local revoke is ignored, and the page still reports that the licence
                // was ended.
                repo.remoteRevoke(machineCode, reason);
            } catch (Exception ignored) { }
            runOnUiThread(() -> {
                tvApplyState.setText("授权已被服务商终止：" + reason);
                tvApplyState.setVisibility(View.VISIBLE);
                btnApply.setEnabled(true);
                btnApply.setText("重新申请注册");
            });
        });
    }

    /** 重载本地授权并同步页面。 */
    private void reload() {
        // The current snapshot is kept so the phone after sync can be compared with it. A null
        // snapshot always counts as a phone change.
        final LicenseInfo cur = info;
        com.pos.standalone.PosApp.exec(() -> {
            LicenseInfo after;
            try {
                // Any failure here leaves the page unchanged, with polling already stopped by the
                // caller.
                LicenseInfo local = repo.status();
                boolean changed = LicenseSync.syncOnce(repo, local);
                after = changed ? repo.status() : local;
            } catch (Exception e) {
                return;
            }
            final LicenseInfo snap = after;
            final boolean changedPhone = cur == null || !digits(cur.phone).equals(digits(snap.phone));
            runOnUiThread(() -> {
                bind(snap);
                if (changedPhone) toast("手机号已更新为 " + snap.phone);
            });
        });
    }

    /** 进入页时刷新：未授权且已申请则轮询，已授权则联网同步。 */
    private void refreshRemote() {
        // A device that is not licensed only polls when a request was already sent. A licensed one
        // does a background sync, which may restart polling through showRemotePending.
        final LicenseInfo cur = info;
        if (cur == null) return;
        if (!cur.licensed()) {
            if (applied) startPolling(); // 待审批：进入页即开始轮询
            return;
        }
        com.pos.standalone.PosApp.exec(() -> onlineSync(cur));
    }

    /** 远端状态反馈：仅对续期/换号有提示。 */
    private void showRemotePending(RemoteLicenseInfo r) {
        // Only a licensed device with a code-approved reply gets hints. A pending phone change
        // takes priority over a pending renewal, and either one restarts polling.
        if (r == null || info == null || !info.licensed()) return;
        if (r.approvedWithCode()) {
            // 换号申请待处理：持续告知 + 允许改错重提
            if (!r.pendingPhone.isEmpty()) {
                tvApplyState.setText("换号申请已提交：" + phoneOf(info) + " → " + r.pendingPhone
                        + "，等待服务商确认后自动生效（确认后本机手机号自动更新）；号码填错可修改后重新提交");
                tvApplyState.setVisibility(View.VISIBLE);
                startPolling();
                return;
            }
            if (!r.renewAt.isEmpty()) {
                tvApplyState.setText("续期申请已提交，等待服务商延长使用期限后自动开通");
                tvApplyState.setVisibility(View.VISIBLE);
                startPolling();
            }
        }
    }

    /** 远端到期日早于今天 = 授权已到期。 */
    private static boolean expired(RemoteLicenseInfo r) {
        // Only dated licences can expire. Because the date is zero-padded year-month-day, a string
        // compare matches date order, and a date equal to today is not yet expired.
        if (r == null || !"DATED".equals(r.kind)) return false;
        final String exp = r.expireAt == null ? "" : r.expireAt.trim();
        return !exp.isEmpty() && exp.compareTo(today()) < 0;
    }

    private static String today() {
        // Locale.US keeps the digits ASCII so the text compare in expired works. The device's
        // default time zone decides what today is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Strips every non-digit character. A null phone becomes an empty string.
     */
    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    /** 服务器地址委托 {@link LicenseSync#resolveServerUrl}。 */
    private String resolveServerUrl() {
        return LicenseSync.resolveServerUrl(info);
    }

    private void copyMachineCode() {
        String mc = tvMachineCode.getText().toString().trim();
        // An empty machine code is not copied and gives no toast. A missing clipboard service is
        // skipped quietly too.
        if (mc.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("机器码", mc)); toast("机器码已复制"); }
    }

    private void toast(final String msg) {
        // This can be called from background threads, because it always posts through
        // runOnUiThread.
        runOnUiThread(() -> Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show());
    }

    private void toastOnUi(final String msg) {
        // Goes through runOnUiThread once more before calling toast, which posts again itself.
        runOnUiThread(new Runnable() { @Override public void run() { toast(msg); } });
    }
}

/*
 * Shows the licence-blocked screen with the machine code, current licence status and buttons to
 * copy the code, recheck and register. Status is loaded on a background task through PosApp.exec,
 * optionally synced once, then applied on the UI thread. Once the loaded status is usable, the
 * screen opens the login screen and closes itself. Automatic loads stay silent on failure, while a
 * manual recheck reports errors and the still-unlicensed state.
 */
package com.pos.standalone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pos.standalone.business.LicenseSync;
import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.repository.LicenseRepository;

public class TrialExpiredActivity extends BaseActivity {

    /**
     * Intent extra key; a non-blank value replaces the layout's default message text.
     */
    public static final String EXTRA_REASON = "reason";
    private LicenseRepository repo;
    private TextView tvTitle, tvMessage, tvMachineCode, tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_expired);
        repo = new LicenseRepository(PosApp.api());
        tvTitle = findViewById(R.id.tvTitle);
        tvMessage = findViewById(R.id.tvMessage);
        tvMachineCode = findViewById(R.id.tvMachineCode);
        tvStatus = findViewById(R.id.tvStatus);
        String reason = getIntent().getStringExtra(EXTRA_REASON);
        // A null or whitespace-only reason keeps the message text from the layout.
        if (reason != null && !reason.trim().isEmpty()) {
            tvMessage.setText(reason);
        }
        findViewById(R.id.btnCopyMc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyMachineCode();
            }
        });
        findViewById(R.id.btnRecheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStatus(true);
            }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TrialExpiredActivity.this, RegisterActivity.class));
            }
        });
        // The first load runs with manual false, so a failure at startup shows no toast.
        loadStatus(false);
    }

    /**
     * Fetches status, and if LicenseSync.syncOnce reports true, fetches it again so the screen
     * shows the state after syncing rather than before. Any exception skips show entirely, leaving
     * earlier text in place, and is toasted only when manual is true.
     */
    private void loadStatus(final boolean manual) {
        PosApp.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    LicenseInfo info = repo.status();
                    if (LicenseSync.syncOnce(repo, info)) {
                        info = repo.status();
                    }
                    // A final copy is needed because info may be reassigned and the inner Runnable
                    // can capture only effectively final locals.
                    final LicenseInfo loaded = info;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(loaded, manual);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (manual) toast(LicenseRepository.friendlyError(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Only REVOKED and LICENSED_EXPIRED change the title; any other status keeps the current title
     * text.
     */
    private void show(LicenseInfo info, boolean manual) {
        tvMachineCode.setText(info.machineCode);
        tvStatus.setText("当前状态：" + info.message);
        if ("REVOKED".equals(info.status)) {
            tvTitle.setText("授权已终止");
        } else if ("LICENSED_EXPIRED".equals(info.status)) {
            tvTitle.setText("授权已到期");
        }
        if (info.usable) {
            toast("授权已恢复，" + info.message);
            // finish removes this screen from the back stack, so going back from login does not
            // return here.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (manual) {
            toast("暂未收到服务商的授权，请联系服务商设定使用期限");
        }
    }

    private void copyMachineCode() {
        String mc = tvMachineCode.getText().toString().trim();
        // Nothing is copied while the machine code is still empty, for example before the first
        // status load completes.
        if (mc.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("机器码", mc));
            toast("机器码已复制");
        }
    }

    /**
     * Posting through runOnUiThread lets this be called from the background task as well as from
     * click handlers.
     */
    private void toast(final String msg) {
        runOnUiThread(() -> Toast.makeText(TrialExpiredActivity.this, msg, Toast.LENGTH_SHORT).show());
    }
}

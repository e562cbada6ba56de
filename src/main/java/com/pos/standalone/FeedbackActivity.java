/*
 * Lets the shop send problem reports to the service provider and shows the earlier reports
 * together with the provider's replies. Each resume starts a background read of the local license
 * status (unless a submission is running). That read fills in the shop name, phone, machine code
 * and server URL on the UI thread and then fetches this machine's feedback list, which is rendered
 * as cards with nested reply blocks. Submitting needs non-empty text and a known machine code,
 * runs on a background thread and refreshes the list when it succeeds. The shared fields are
 * written only on the UI thread, and background tasks work on final copies taken before they
 * start.
 */
package com.pos.standalone;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.repository.LicenseRepository;

import java.util.List;

/**
 * 给服务商反馈问题：提交到云端，并能查看服务商的回复。
 */
public class FeedbackActivity extends BaseActivity {

    private LinearLayout llFeedbackList;
    private TextView tvFeedbackEmpty, tvFbShopInfo, tvSubmitState;
    private EditText etFbText;
    private Button btnSubmitFeedback, btnRefreshFeedback;

    /**
     * These stay empty until status() succeeds; while machineCode is empty, loadMine does nothing
     * and submit refuses to send.
     */
    private String machineCode = "", shopName = "", phone = "";
    /**
     * Used until status() returns a non-blank server URL, which then replaces it.
     */
    private String serverUrl = "http://pos-server.example";
    /**
     * True from the start of a submission until its result reaches the UI thread; it blocks double
     * submits and the refresh in onResume.
     */
    private boolean submitting;
    /**
     * Keeps a second list fetch from starting while one is still running, whether it was started
     * by resume, the refresh button or a successful submit.
     */
    private boolean loading;
    private LicenseRepository repo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        repo = new LicenseRepository(PosApp.api());

        llFeedbackList = findViewById(R.id.llFeedbackList);
        tvFeedbackEmpty = findViewById(R.id.tvFeedbackEmpty);
        tvFbShopInfo = findViewById(R.id.tvFbShopInfo);
        tvSubmitState = findViewById(R.id.tvSubmitState);
        etFbText = findViewById(R.id.etFbText);
        btnSubmitFeedback = findViewById(R.id.btnSubmitFeedback);
        btnRefreshFeedback = findViewById(R.id.btnRefreshFeedback);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        btnSubmitFeedback.setOnClickListener(v -> submit());
        btnRefreshFeedback.setOnClickListener(v -> loadStatusAndList(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到本页都刷一次，顺便把新出现的服务商回复显示出来
        if (!submitting) loadStatusAndList(false);
    }

    /** 后台读本机状态（补齐店铺/机器码），完成后加载反馈列表 */
    private void loadStatusAndList(boolean manual) {
        PosApp.exec(() -> {
            try {
                LicenseInfo info = repo.status();
                runOnUiThread(() -> {
                    machineCode = info.machineCode == null ? "" : info.machineCode;
                    // A blank URL from status keeps the address already in use instead of clearing
                    // it.
                    if (info.serverUrl != null && !info.serverUrl.trim().isEmpty()) {
                        serverUrl = info.serverUrl.trim();
                    }
                    shopName = info.shopName == null ? "" : info.shopName.trim();
                    phone = info.phone == null ? "" : info.phone.trim();
                    tvFbShopInfo.setText("当前门店：" + (shopName.isEmpty() ? "未登记" : shopName)
                            + "　手机号：" + (phone.isEmpty() ? "未登记" : phone)
                            + "\n机器码：" + machineCode);
                    // The fetch is chained here so it runs only after machineCode has been set; if
                    // status returned no machine code, the fetch silently does nothing.
                    loadMine(manual);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    tvFbShopInfo.setText("本机信息读取失败：" + LicenseRepository.friendlyError(e));
                    // Automatic reloads fail quietly in the header line; only a manual refresh
                    // also shows a toast.
                    if (manual) toast(LicenseRepository.friendlyError(e));
                });
            }
        });
    }

    /** 拉取本机提交过的反馈列表（含服务商回复） */
    private void loadMine(boolean manual) {
        if (loading || machineCode.isEmpty()) return;
        loading = true;
        if (manual) {
            btnRefreshFeedback.setEnabled(false);
            btnRefreshFeedback.setText("刷新中…");
        }
        // The values are copied so the background thread never reads fields that the UI thread may
        // change while the request is running.
        final String url = serverUrl, mc = machineCode;
        PosApp.exec(() -> {
            List<LicenseRepository.FeedbackItem> list = null;
            String err = "";
            try {
                // The fetched list is kept even if marking it seen throws, because that exception
                // is swallowed.
                list = repo.myFeedback(url, mc);
                // 只有拉取成功才标记已读
                try { repo.feedbackSeen(url, mc); } catch (Exception ignored) {}
            } catch (Exception e) {
                err = LicenseRepository.friendlyError(e);
            }
            final List<LicenseRepository.FeedbackItem> finalList = list;
            final String finalErr = err;
            runOnUiThread(() -> {
                loading = false;
                if (manual) {
                    btnRefreshFeedback.setEnabled(true);
                    btnRefreshFeedback.setText("刷新");
                }
                // A null list means myFeedback threw, so renderList is skipped and any cards drawn
                // earlier stay on screen under the retry hint.
                if (finalList == null) {
                    tvFeedbackEmpty.setText("暂时读取不到，请点「刷新」重试");
                    tvFeedbackEmpty.setVisibility(View.VISIBLE);
                    if (manual) toast("加载失败：" + finalErr);
                    return;
                }
                renderList(finalList);
            });
        });
    }

    private void renderList(List<LicenseRepository.FeedbackItem> list) {
        // Clearing first stops repeated refreshes from stacking duplicate cards.
        llFeedbackList.removeAllViews();
        boolean empty = list.isEmpty();
        // The empty text is reset here because the failure path leaves a different message in the
        // same view.
        tvFeedbackEmpty.setText("暂无反馈记录，提交后服务商的回复会显示在这里");
        tvFeedbackEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);

        LayoutInflater inf = LayoutInflater.from(this);
        for (LicenseRepository.FeedbackItem it : list) {
            View card = inf.inflate(R.layout.item_feedback, llFeedbackList, false);

            TextView tvFbTime = card.findViewById(R.id.tvFbTime);
            // The date/time separator 'T' is replaced with a space for display.
            tvFbTime.setText("提交于 " + it.time.replace('T', ' '));

            TextView tvFbState = card.findViewById(R.id.tvFbState);
            if (it.resolved) {
                tvFbState.setText("已解决");
                tvFbState.setBackgroundResource(R.drawable.bg_tag_success);
                tvFbState.setTextColor(getColor(R.color.success));
            } else {
                tvFbState.setText("处理中");
                tvFbState.setBackgroundResource(R.drawable.bg_tag_warning);
                tvFbState.setTextColor(getColor(R.color.warning));
            }
            ((TextView) card.findViewById(R.id.tvFbText)).setText(it.text);

            LinearLayout llFbReplies = card.findViewById(R.id.llFbReplies);
            // The replies are appended in the order the repository returns them, one boxed block
            // each.
            for (LicenseRepository.FeedbackItem.Reply r : it.replies) {
                llFbReplies.addView(replyView(r));
            }
            llFeedbackList.addView(card);
        }
    }

    /** 服务商回复内容块 */
    private View replyView(LicenseRepository.FeedbackItem.Reply r) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_reply);
        int p = dip(10);
        box.setPadding(p, p, p, p);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the content.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dip(6);
        box.setLayoutParams(lp);

        TextView who = new TextView(this);
        // The time in brackets is added only when the reply has a non-blank time.
        who.setText("服务商回复" + ((r.time == null || r.time.trim().isEmpty()) ? "" : "（" + r.time + "）"));
        // getDimension already returns pixels, so the size is set in PX to avoid scaling it twice.
        who.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs_caption));
        who.setTextColor(getColor(R.color.brand));
        box.addView(who);

        TextView t = new TextView(this);
        t.setText(r.text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs_body));
        t.setTextColor(getColor(R.color.text_primary));
        LinearLayout.LayoutParams tlp =
                new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = dip(2);
        t.setLayoutParams(tlp);
        box.addView(t);
        return box;
    }

    private void submit() {
        if (submitting) return;
        String text = etFbText.getText().toString().trim();
        // Blank or whitespace-only text is rejected before any state changes.
        if (text.isEmpty()) { toast("请先填写问题描述"); return; }
        // Without a machine code the report can't be tied to this device, so this starts a status
        // reload and asks the user to try again; nothing is queued.
        if (machineCode.isEmpty()) {
            loadStatusAndList(false);
            toast("正在读取本机信息，请稍候重试");
            return;
        }
        submitting = true;
        btnSubmitFeedback.setEnabled(false);
        hideKeyboard();
        final String url = serverUrl, mc = machineCode;
        final String shop = shopName, tel = phone;
        PosApp.exec(() -> {
            try {
                // An empty id only drops the number from the success message.
                final String id = repo.submitFeedback(url, shop, tel, mc, text);
                runOnUiThread(() -> {
                    submitting = false;
                    btnSubmitFeedback.setEnabled(true);
                    etFbText.setText("");
                    tvSubmitState.setText("提交成功"
                            + (id.isEmpty() ? "" : "（编号 " + id + "）")
                            + "。服务商处理后会在这里回复，可稍后进入本页查看。");
                    tvSubmitState.setVisibility(View.VISIBLE);
                    // This silent refresh is skipped if another list load is still running.
                    loadMine(false);  // 提交后立即刷新列表
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    submitting = false;
                    btnSubmitFeedback.setEnabled(true);
                    toast("提交失败：" + LicenseRepository.friendlyError(e));
                });
            }
        });
    }

    private void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Passing 0 as the flags hides the keyboard without special conditions.
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private int dip(int dp) {
        // Converts dp to pixels, rounded to the nearest whole pixel; for example, 6 dp at density
        // 1.5 gives 9 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}

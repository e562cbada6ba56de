/*
 * Back-office member management: it searches and lists members, opens new cards, edits a member's
 * name and category, recharges or refunds balance, shows recharge and points history, and
 * maintains member categories and the points and recharge rules. Every repository call runs on
 * PosApp.exec away from the UI thread, and results come back through runOnUiThread, while
 * ApiException messages go to showError. After each save the matching view is rebuilt from fresh
 * server data through loadList, showCategoriesDialog or showRulesDialog. The categoriesDialog and
 * rulesDialog fields hold the list dialog that is open, so a rebuild dismisses the old one before
 * showing the new one. Dismissing a dialog calls tapGuard.lock(), and row handlers check
 * tapGuard.blocked() before they open another dialog.
 */
package com.pos.standalone;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.DatePickDialog;
import com.pos.standalone.common.DateText;
import com.pos.standalone.common.InputTaps;
import com.pos.standalone.common.TapGuard;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.model.Member;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.MemberRepository;
import com.pos.standalone.data.repository.SaleRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 会员管理：开卡、列表查询、充值/退款、流水、会员类别与规则。
 */
public class MemberActivity extends BaseActivity {

    /**
     * One repository per backend area, all built over the shared PosApp.api() client in onCreate;
     * they stay null if the permission check there ends the activity first.
     */
    private MemberRepository repo;
    private GoodsRepository goodsRepo;
    private SaleRepository saleRepo;
    /**
     * Shared by every dialog in this screen: dismissal handlers call lock(), and the member,
     * category and rule row handlers return early while blocked() reports true.
     */
    private final TapGuard tapGuard = new TapGuard();
    /**
     * Backs the member RecyclerView; loadList replaces its whole content through setData.
     */
    private MemberAdapter adapter;
    private EditText etKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        // Without BACK_MEMBER the activity finishes and returns before any repository, adapter or
        // listener is set up.
        if (!PermissionManager.get().has("BACK_MEMBER")) {
            Toast.makeText(this, "无权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        repo = new MemberRepository(PosApp.api());
        goodsRepo = new GoodsRepository(PosApp.api());
        saleRepo = new SaleRepository(PosApp.api());
        adapter = new MemberAdapter();
        etKeyword = findViewById(R.id.etKeyword);
        RecyclerView rv = findViewById(R.id.rvMembers);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSearch).setOnClickListener(v -> loadList());
        findViewById(R.id.btnAdd).setOnClickListener(v -> showRegisterDialog());
        findViewById(R.id.btnCategories).setOnClickListener(v -> showCategoriesDialog());
        // 规则入口按权限展示
        boolean canRules = PermissionManager.get().has("BACK_MEMBER_RULES");
        findViewById(R.id.btnRules).setVisibility(canRules ? View.VISIBLE : View.GONE);
        if (canRules) findViewById(R.id.btnRules).setOnClickListener(v -> showRulesDialog());
        // First load uses whatever the keyword field holds at creation, which the search button
        // then refines.
        loadList();
    }

    private void loadList() {
        // The keyword is read on the UI thread before the task is queued, because the worker
        // lambda must not touch views.
        final String keyword = etKeyword.getText().toString().trim();
        PosApp.exec(() -> {
            try {
                List<Member> list = repo.list(keyword);
                runOnUiThread(() -> {
                    adapter.setData(list);
                    // The empty placeholder follows the size of the returned list, so a keyword
                    // with no matches shows it as well.
                    findViewById(R.id.tvEmpty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (ApiException e) {
                // showError does its own runOnUiThread, so it can be called directly from the
                // worker thread here and in the other background tasks.
                showError(e.getMessage());
            }
        });
    }

    /** 开卡（手机号[必填] + 姓名[选填] + 类别[可选]）。 */
    private void showRegisterDialog() {
        // Categories are fetched before the form is inflated so the spinner can be filled in one
        // pass.
        PosApp.exec(() -> {
            List<MemberRepository.Category> cats;
            // Any failure while loading categories falls back to an empty list, so the form still
            // opens and offers only the no-category entry.
            try { cats = repo.categories(); } catch (Exception e) { cats = new ArrayList<>(); }
            final List<MemberRepository.Category> fc = cats;
            runOnUiThread(() -> showRegisterForm(fc));
        });
    }

    private void showRegisterForm(List<MemberRepository.Category> cats) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_form, null);
        EditText etPhone = v.findViewById(R.id.etPhone);
        EditText etName = v.findViewById(R.id.etName);
        Spinner spCategory = v.findViewById(R.id.spCategory);
        TextView tvBenefit = v.findViewById(R.id.tvBenefit);
        // Spinner position 0 is the no-category entry, so position i refers to cats.get(i - 1);
        // the same offset is used on submit and in updateBenefit.
        setupCategorySpinner(spCategory, cats, null);
        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View vw, int pos, long id) {
                updateBenefit(tvBenefit, cats, pos);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // The helper shows the dialog and wires Cancel; the submit listener is attached afterwards
        // because it needs the returned dialog to dismiss it.
        AlertDialog dlg = showMemberFormDialog(v, "新增会员（开卡）", "开卡");
        v.findViewById(R.id.btnFormSubmit).setOnClickListener(x -> onRegisterSubmit(etPhone, etName, spCategory, cats, dlg, x));
    }

    private void onRegisterSubmit(EditText etPhone, EditText etName, Spinner spCategory,
                                  List<MemberRepository.Category> cats, AlertDialog dlg, View x) {
        final String phone = etPhone.getText().toString().trim();
        final String name = etName.getText().toString().trim();
        final int pos = spCategory.getSelectedItemPosition();
        // Maps the spinner position back to a category name, e.g. position 2 gives
        // cats.get(1).name, while position 0 (or -1 with no selection) sends a null category.
        final String category = (pos <= 0) ? null : cats.get(pos - 1).name;
        // The form closes before the request starts; on an ApiException only the error dialog
        // appears and the typed input is not kept.
        dlg.dismiss();
        PosApp.exec(() -> {
            try {
                Member m = repo.register(phone, name, category, "后台", false, 0.0, null);
                runOnUiThread(() -> {
                    Toast.makeText(this, "开卡成功：" + m.phone, Toast.LENGTH_SHORT).show();
                    // Reloads with the current keyword so the new card shows up in the list.
                    loadList();
                });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /** 类别下拉：首项「无类别（原价）」+ 各类别（标出会员价或折扣）。 */
    private void setupCategorySpinner(Spinner sp, List<MemberRepository.Category> cats, String preselect) {
        // The label list is always one longer than cats because of the leading no-category entry.
        List<String> labels = new ArrayList<>();
        labels.add("无类别（原价）");
        int sel = 0;
        for (int i = 0; i < cats.size(); i++) {
            labels.add(categoryLabel(cats.get(i)));
            // Matching is by exact name and the offset is +1, e.g. cats [A, B] with preselect "B"
            // gives sel = 2; a null or unmatched preselect leaves sel at 0.
            if (preselect != null && preselect.equals(cats.get(i).name)) sel = i + 1;
        }
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, R.layout.spinner_item_qd, labels);
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        sp.setAdapter(ad);
        // Only a real match is applied, so an unmatched preselect leaves the spinner on its first
        // item, which is the no-category entry.
        if (sel > 0) sp.setSelection(sel);
    }

    /** 权益提示：会员价 → 商品会员价；折扣 1~99 → 折扣优惠；其余 → 按原价。 */
    private void updateBenefit(TextView tv, List<MemberRepository.Category> cats, int pos) {
        // The bounds check covers position 0 (no category) and any position past the list, both of
        // which fall through to the original-price text.
        if (pos > 0 && pos <= cats.size()) {
            MemberRepository.Category c = cats.get(pos - 1);
            // Member price is checked first, so a category that has both a member price flag and a
            // discount shows only the member-price text.
            if (c.useMemberPrice) {
                tv.setText("结算享受商品会员价（优先于折扣）");
                tv.setTextColor(getColor(R.color.brand));
                return;
            }
            // The discount is a "折" value where only 1 to 99 counts as a reduction, e.g. 95 prints
            // "95 折" through fmt; 0, 100 and anything larger fall through to the original-price
            // text.
            if (c.discount > 0 && c.discount < 100) {
                tv.setText("结算享受 " + fmt(c.discount) + " 折优惠");
                tv.setTextColor(getColor(R.color.brand));
                return;
            }
        }
        tv.setText("结算按原价，不打折");
        tv.setTextColor(getColor(R.color.text_secondary));
    }

    /** 点开会员行 → 「会员档案」表单（改资料 + 充值/退款 + 流水）。 */
    private void showMemberProfile(final Member m) {
        PosApp.exec(() -> {
            List<MemberRepository.Category> cats;
            // The categories are copied into a local list so the entry inserted below does not
            // alter the list the repository returned.
            try { cats = new ArrayList<>(repo.categories()); } catch (Exception e) { cats = new ArrayList<>(); }
            // 当前类别不在列表中时补为首项，避免丢值
            if (m.category != null && !m.category.isEmpty()) {
                boolean hit = false;
                for (MemberRepository.Category c : cats) if (m.category.equals(c.name)) { hit = true; break; }
                if (!hit) { MemberRepository.Category cur = new MemberRepository.Category(); cur.name = m.category; cats.add(0, cur); }
            }
            final List<MemberRepository.Category> fc = cats;
            runOnUiThread(() -> showMemberProfileForm(m, fc));
        });
    }

    private void showMemberProfileForm(final Member m, final List<MemberRepository.Category> cats) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_actions, null);
        ((TextView) v.findViewById(R.id.tvMaTitle)).setText(
                m.name != null && !m.name.isEmpty() ? m.name : m.phone);
        ((TextView) v.findViewById(R.id.tvMaSub)).setText(m.phone + " · " + memberCategoryText(m));
        ((TextView) v.findViewById(R.id.tvMaBalance)).setText("¥" + fmt(m.balance));
        ((TextView) v.findViewById(R.id.tvMaPoints)).setText(fmt(m.points));
        ((TextView) v.findViewById(R.id.tvMaReg)).setText("注册 "
                + (m.createTime == null ? "-" : shortTime(m.createTime)) + " · "
                + (m.regSource != null ? m.regSource : "-"));

        // The name field is prefilled with an empty string when the member has no name, so saving
        // sends "" rather than null.
        EditText etName = v.findViewById(R.id.etMaName);
        etName.setText(m.name == null ? "" : m.name);
        final Spinner spCategory = v.findViewById(R.id.spMaCategory);
        final TextView tvBenefit = v.findViewById(R.id.tvMaBenefit);
        // Preselects the member's category by name; the entry added in showMemberProfile
        // guarantees a match for any non-empty category.
        setupCategorySpinner(spCategory, cats, m.category);
        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View vw, int pos, long id) {
                updateBenefit(tvBenefit, cats, pos);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // Sets the benefit text for the initial selection directly instead of waiting for a
        // selection callback.
        updateBenefit(tvBenefit, cats, spCategory.getSelectedItemPosition());

        final AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        // 充值/退款后刷新弹窗内的余额与积分
        final Member[] curRef = {m};
        // Refetches the member by phone after a recharge or refund and redraws only the balance
        // and points on this card.
        final Runnable refreshCard = () -> PosApp.exec(() -> {
            try {
                Member latest = repo.getByPhone(m.phone);
                if (latest != null) runOnUiThread(() -> {
                    // Skipped once the profile dialog has closed, so late results do not touch a
                    // dismissed view.
                    if (dlg.isShowing()) {
                        curRef[0] = latest;
                        ((TextView) v.findViewById(R.id.tvMaBalance)).setText("¥" + fmt(latest.balance));
                        ((TextView) v.findViewById(R.id.tvMaPoints)).setText(fmt(latest.points));
                    }
                });
            } catch (Exception ignore) {}
        });
        v.findViewById(R.id.btnMaCharge).setOnClickListener(x -> showChargeDialog(curRef[0], refreshCard));
        // The flow dialog gets the original member object; it uses only its phone and name, which
        // recharges do not change.
        v.findViewById(R.id.btnMaFlow).setOnClickListener(x -> showFlowDialog(m));
        v.findViewById(R.id.btnMaCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnMaSave).setOnClickListener(x -> {
            String name = etName.getText().toString().trim();
            int pos = spCategory.getSelectedItemPosition();
            // Same position-to-name mapping as registration: position 0 clears the category by
            // sending null.
            String category = (pos <= 0) ? null : cats.get(pos - 1).name;
            dlg.dismiss();
            PosApp.exec(() -> {
                try {
                    // The update is keyed by phone and sends only name and category; balance and
                    // points are not part of it.
                    repo.update(m.phone, name, category);
                    runOnUiThread(() -> { Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show(); loadList(); });
                } catch (ApiException e) { showError(e.getMessage()); }
            });
        });
        dlg.setOnDismissListener(d -> tapGuard.lock());
        dlg.show();
        // Height capping runs after show() so the ScrollView is attached and can be measured in
        // its posted callback.
        applyProfileMaxHeight(v);
    }

    /** 会员类别文案（含会员价/折扣标识）。 */
    private static String memberCategoryText(Member m) {
        // Builds the text from the member's own category fields, not from the category list, so it
        // matches what the member record itself holds.
        if (m.category == null || m.category.isEmpty()) return "无类别（原价）";
        if (m.categoryUseMemberPrice) return m.category + "（会员价）";
        // Same 1-to-99 rule as updateBenefit, e.g. a categoryDiscount of 88 gives "name（88折）"; 100
        // gives "name（原价）".
        if (m.categoryDiscount > 0 && m.categoryDiscount < 100) return m.category + "（" + fmt(m.categoryDiscount) + "折）";
        return m.category + "（原价）";
    }

    // ========== 会员表单共用样式：标题 + 输入框 + 左取消/右提交 ==========

    /** 显示样式统一的会员表单：按 title/submitText 设置，绑定取消，套弹窗层样式。 */
    private AlertDialog showMemberFormDialog(View v, String title, String submitText) {
        ((TextView) v.findViewById(R.id.tvFormTitle)).setText(title);
        ((Button) v.findViewById(R.id.btnFormSubmit)).setText(submitText);
        // Builds the dialog from the shared form layout; callers set their own submit listener on
        // the returned dialog's view.
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btnFormCancel).setOnClickListener(x -> dlg.dismiss());
        dlg.setOnDismissListener(d -> tapGuard.lock());
        dlg.show();
        // Runs after show() because the posted height check needs the view laid out.
        applyFormMaxHeight(v);
        return dlg;
    }

    /** 会员表单：表单区域自适应内容，超出屏高 65% 即裁剪高度，内容过多滚动。 */
    private void applyFormMaxHeight(View root) {
        final View sv = root.findViewById(R.id.svForm);
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        // Resets to WRAP_CONTENT first so the measured height reflects the content and not an
        // earlier cap.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sv.setLayoutParams(lp);
        // post() defers the check until after layout, when getHeight() holds the real content
        // height.
        sv.post(() -> {
            // The cap is 65% of the screen height, e.g. 1920 px tall gives max 1248 px; shorter
            // content keeps its natural height.
            int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.65f);
            if (sv.getHeight() > max) {
                ViewGroup.LayoutParams lp2 = sv.getLayoutParams();
                lp2.height = max;
                sv.setLayoutParams(lp2);
            }
        });
    }

    /** 会员档案弹窗：表单高度自适应，超过屏高 50% 即裁剪 + 内部滚动（避免按钮区/标题被挤出）。 */
    private void applyProfileMaxHeight(View root) {
        final View sv = root.findViewById(R.id.svMaForm);
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sv.setLayoutParams(lp);
        sv.post(() -> {
            // Same approach with a 50% cap, e.g. a 1000 px screen gives 500 px.
            int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.5f);
            if (sv.getHeight() > max) {
                ViewGroup.LayoutParams lp2 = sv.getLayoutParams();
                // The 120 px floor only matters on very short screens, where half the height would
                // be smaller than that.
                lp2.height = Math.max(max, 120);
                sv.setLayoutParams(lp2);
            }
        });
    }

    /** 充值/退款：充值按赠送规则自动赠送余额，成功后可打印小票；退款需二次确认，无赠送。 */
    private void showChargeDialog(final Member m, final Runnable onBalanceChanged) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_charge, null);
        TextView tvInfo = v.findViewById(R.id.tvChargeInfo);
        // The header shows the balance from the member passed in, which is curRef[0] at the time
        // the charge button was tapped.
        tvInfo.setText(m.phone + (m.name != null && !m.name.isEmpty() ? " " + m.name : "")
                + String.format("\n当前余额：%.2f 元", m.balance));

        final RadioGroup rgType = v.findViewById(R.id.rgChargeType);
        final RadioButton rbRefund = v.findViewById(R.id.rbRefund);
        final RadioButton rbYee = v.findViewById(R.id.rbChargeYee);
        // With this entry hidden, payMethod below resolves to "现金" unless the layout leaves rbYee
        // checked.
        rbYee.setVisibility(View.GONE); // 易宝入口隐藏，仅保留现金
        final EditText etAmount = v.findViewById(R.id.etChargeAmount);
        final TextView tvHint = v.findViewById(R.id.tvChargeHint);
        // Selects the whole amount on tap so a new value replaces the old one instead of being
        // appended.
        InputTaps.selectAllOnTap(etAmount);

        // Switching the type only relabels the hint texts; the amount field keeps its content.
        rgType.setOnCheckedChangeListener((g, id) -> {
            boolean refund = (id == R.id.rbRefund);
            etAmount.setHint(refund ? "退款金额（元，不超过余额）" : "充值金额（元）");
            // The refund hint quotes the balance snapshot taken when this dialog opened, not a
            // live value.
            tvHint.setText(refund
                    ? String.format("退款将从余额中扣减（当前余额 %.2f 元）", m.balance)
                    : "按充值赠送规则自动赠送余额");
        });

        final AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btnChargeCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnChargeOk).setOnClickListener(btn -> {
            double amount;
            try {
                // Parse failures fall back to 0 so that they are rejected by the check below, e.g.
                // "abc" gives 0 and "-5" gives -5.
                amount = Double.parseDouble(etAmount.getText().toString().trim());
            } catch (Exception e) { amount = 0; }
            // Errors keep the charge dialog open, since only the error dialog is shown and the
            // method returns.
            if (amount <= 0) { showError("金额应为大于 0 的数字"); return; }
            final double fAmount = amount;
            final String payMethod = rbYee.isChecked() ? "易宝" : "现金";

            // Refund goes through a confirmation dialog first; the charge dialog stays open until
            // the user confirms.
            if (rbRefund.isChecked()) {
                // 退款：二次确认（避免误点）
                View cv = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
                ((TextView) cv.findViewById(R.id.tvConfirmTitle)).setText("退款确认");
                ((TextView) cv.findViewById(R.id.tvConfirmMsg)).setText(
                        String.format("向 %s 退款 %.2f 元（%s）？\n退款后余额：%.2f 元",
                                m.phone, fAmount, payMethod, m.balance - fAmount));
                ((Button) cv.findViewById(R.id.btnConfirmOk)).setText("确认退款");
                // The preview subtracts from the snapshot balance, e.g. balance 50.00 and a refund
                // of 20 shows 30.00 afterwards.
                AlertDialog cdlg = new AlertDialog.Builder(this).setView(cv).create();
                cv.findViewById(R.id.btnConfirmCancel).setOnClickListener(x2 -> cdlg.dismiss());
                cv.findViewById(R.id.btnConfirmOk).setOnClickListener(x2 -> {
                    // Both dialogs are closed before the refund request so a second tap cannot
                    // resend it from them.
                    cdlg.dismiss();
                    dlg.dismiss();
                    doRefund(m.phone, fAmount, payMethod, onBalanceChanged);
                });
                cdlg.show();
                // Returns so the recharge path below does not run for a refund.
                return;
            }

            dlg.dismiss();
            PosApp.exec(() -> {
                try {
                    // The result carries the bonus granted by the recharge rules and the new
                    // balance, both shown in the done dialog.
                    MemberRepository.RechargeResult r = repo.recharge(m.phone, fAmount, payMethod);
                    runOnUiThread(() -> {
                        // Order on success: reload the list, refresh the open profile card, then
                        // show the receipt prompt over them.
                        loadList();
                        if (onBalanceChanged != null) onBalanceChanged.run();
                        showRechargeDoneDialog(m.phone, fAmount, r, payMethod);
                    });
                } catch (ApiException e) { showError(e.getMessage()); }
            });
        });
        dlg.show();
    }

    /** 退款：从余额扣减。 */
    private void doRefund(String phone, double amount, String payMethod, Runnable onBalanceChanged) {
        PosApp.exec(() -> {
            try {
                // Refund reuses RechargeResult; only its balance is read here for the toast.
                MemberRepository.RechargeResult r = repo.refund(phone, amount, payMethod);
                runOnUiThread(() -> {
                    Toast.makeText(this, String.format("退款成功，余额 %.2f", r.balance), Toast.LENGTH_SHORT).show();
                    loadList();
                    // A null callback is allowed, in which case only the list is reloaded.
                    if (onBalanceChanged != null) onBalanceChanged.run();
                });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /** 充值成功提示：展示充值/赠送/支付方式/余额，提供「打印小票」按钮。 */
    private void showRechargeDoneDialog(final String phone, final double amount,
                                        final MemberRepository.RechargeResult r, final String payMethod) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        ((TextView) v.findViewById(R.id.tvConfirmTitle)).setText("充值成功");
        ((TextView) v.findViewById(R.id.tvConfirmMsg)).setText(String.format(
                "手机号：%s\n充值金额：%.2f 元\n赠送金额：%.2f 元\n支付方式：%s\n当前余额：%.2f 元",
                phone, amount, r.bonus, payMethod, r.balance));
        ((Button) v.findViewById(R.id.btnConfirmCancel)).setText("不打印");
        ((Button) v.findViewById(R.id.btnConfirmOk)).setText("打印小票");
        // The confirm layout is reused, with Cancel relabelled as "do not print" and OK as "print
        // slip".
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btnConfirmCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnConfirmOk).setOnClickListener(x -> {
            dlg.dismiss();
            PosApp.exec(() -> {
                try {
                    // The slip is printed from the values shown in this dialog, including the
                    // bonus returned by the recharge.
                    repo.printRechargeSlip(phone, amount, r.bonus, payMethod);
                    runOnUiThread(() -> Toast.makeText(this, "小票已发送打印", Toast.LENGTH_SHORT).show());
                } catch (ApiException e) {
                    // Print errors get their own prefix so they read differently from recharge
                    // errors; the recharge itself is already done.
                    showError("打印失败：" + e.getMessage());
                }
            });
        });
        dlg.show();
    }

    /** 会员流水：充值流水 + 积分变动，可按日期筛选；积分行可点开看明细。 */
    private void showFlowDialog(final Member m) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_flow, null);
        ((TextView) v.findViewById(R.id.tvFlowMember)).setText(
                m.phone + (m.name != null && !m.name.isEmpty() ? "  " + m.name : ""));
        final EditText etFrom = v.findViewById(R.id.etFlowFrom);
        final EditText etTo = v.findViewById(R.id.etFlowTo);
        // Picking a date writes it into the field and reloads immediately, so no separate query
        // tap is needed.
        etFrom.setOnClickListener(x -> DatePickDialog.show(this, etFrom.getText().toString(), true,
                d -> { etFrom.setText(d); loadFlow(v, m, etFrom, etTo); }));
        etTo.setOnClickListener(x -> DatePickDialog.show(this, etTo.getText().toString(), true,
                d -> { etTo.setText(d); loadFlow(v, m, etFrom, etTo); }));
        final AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btnFlowClose).setOnClickListener(x -> dlg.dismiss());
        // 6 days back plus today covers seven days; 29 back on the next button covers thirty.
        v.findViewById(R.id.btnFlow7d).setOnClickListener(x -> { applyFlowDays(etFrom, etTo, 6); loadFlow(v, m, etFrom, etTo); });
        v.findViewById(R.id.btnFlow30d).setOnClickListener(x -> { applyFlowDays(etFrom, etTo, 29); loadFlow(v, m, etFrom, etTo); });
        // Clearing both fields makes the next query unbounded on both ends.
        v.findViewById(R.id.btnFlowClear).setOnClickListener(x -> { etFrom.setText(""); etTo.setText(""); loadFlow(v, m, etFrom, etTo); });
        v.findViewById(R.id.btnFlowQuery).setOnClickListener(x -> loadFlow(v, m, etFrom, etTo));
        dlg.show();
        // The body cap runs after show() so the posted height check sees a laid-out view.
        applyHalfScreenCap(v.findViewById(R.id.svFlowBody));
        // The first load runs with both date fields empty, so it is unfiltered.
        loadFlow(v, m, etFrom, etTo);
    }

    /** 快捷选近 N 天（终止=今天，起始=今天-daysBack，含首尾）。 */
    private void applyFlowDays(EditText etFrom, EditText etTo, int daysBack) {
        // A new formatter is created on each call, so no shared SimpleDateFormat instance is used
        // across threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        etTo.setText(df.format(c.getTime()));
        // Calendar.add rolls across month and year boundaries, e.g. day 3 of a month minus 6 days
        // lands in the previous month.
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        etFrom.setText(df.format(c.getTime()));
    }

    /** 按起止日期查询流水（未填则不限）。 */
    private void loadFlow(View root, final Member m, EditText etFrom, EditText etTo) {
        // Each value is "" when the field is empty, null when it is invalid, else the normalized
        // date.
        String from = normFlowDate(etFrom);
        String to = normFlowDate(etTo);
        // A single invalid field blocks the query even when the other is valid.
        if (from == null || to == null) {
            Toast.makeText(this, "日期格式应为 yyyy-MM-dd（如 2026-9-2）", Toast.LENGTH_SHORT).show();
            return;
        }
        // The check is a string comparison, which matches date order for zero-padded yyyy-MM-dd
        // text; it is skipped when either end is open.
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0) {
            Toast.makeText(this, "起始日期不能晚于终止日期", Toast.LENGTH_SHORT).show();
            return;
        }
        PosApp.exec(() -> {
            try {
                MemberRepository.MemberFlow flow = repo.flowQuery(m.phone, from, to);
                // The filtered flag is true when either bound is set and only selects the wording
                // of the empty-state text.
                runOnUiThread(() -> renderFlow(root, flow, !from.isEmpty() || !to.isEmpty()));
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /** 规范化流水日期输入（yyyy-MM-dd）：未填返回空串；非法返回 null。 */
    private static String normFlowDate(EditText et) {
        // Surrounding spaces are trimmed, so a field holding only spaces counts as not filled.
        String raw = et.getText().toString().trim();
        if (raw.isEmpty()) return "";
        // Non-empty input is delegated to DateText.normalize, whose null result marks the input as
        // invalid.
        return DateText.normalize(raw);
    }

    /** 每类流水最多显示的行数。 */
    private static final int FLOW_MAX_ROWS = 100;

    /** 渲染充值流水行 + 积分变动行（带计数，超出显示行数时显示提示）。 */
    private void renderFlow(View root, MemberRepository.MemberFlow flow, boolean filtered) {
        LinearLayout llRc = root.findViewById(R.id.llRcList);
        LinearLayout llPt = root.findViewById(R.id.llPtList);
        // Both containers are cleared because every reload renders into the same views.
        llRc.removeAllViews();
        llPt.removeAllViews();
        boolean overflow = false;

        for (MemberRepository.RechargeFlow r : flow.recharges) {
            // The limit is counted per list from rows already added; overflow on either list shows
            // the shared tip.
            if (llRc.getChildCount() >= FLOW_MAX_ROWS) { overflow = true; break; }
            // Only "refund" gets a minus sign and the danger colour; "sale_refund" is titled
            // differently but is shown as a plus in the success colour, and any other type is
            // labelled recharge.
            boolean refund = "refund".equals(r.type);
            String title = refund ? "退款"
                    : "sale_refund".equals(r.type) ? "退货退回" : "充值";
            StringBuilder sub = new StringBuilder(shortTime(r.createTime));
            // The pay method is appended only when it differs from the title, which avoids
            // repeating the same word twice on one row.
            if (r.payMethod != null && !r.payMethod.isEmpty() && !r.payMethod.equals(title)) {
                sub.append(" · ").append(r.payMethod);
            }
            if (r.operator != null && !r.operator.isEmpty()) sub.append(" · ").append(r.operator);
            // Bonus is shown only when positive, e.g. a 100 recharge with a bonus of 10 adds " · 赠
            // 10".
            if (r.bonus > 0) sub.append(" · 赠 ").append(fmt(r.bonus));
            addFlowRow(llRc, title, sub.toString(),
                    (refund ? "-" : "+") + fmt(r.amount),
                    getColor(refund ? R.color.danger : R.color.success),
                    null, null);
        }

        // The permission is read once per render and decides whether sale-linked points rows are
        // clickable.
        boolean canSaleDetail = PermissionManager.get().has("POS_FLOW_QUERY");
        for (MemberRepository.PointsFlow p : flow.pointsFlows) {
            if (llPt.getChildCount() >= FLOW_MAX_ROWS) { overflow = true; break; }
            StringBuilder sub = new StringBuilder(shortTime(p.createTime));
            if (p.operator != null && !p.operator.isEmpty()) sub.append(" · ").append(p.operator);
            final MemberRepository.PointsFlow fp = p;
            // 可查看明细：积分兑换（按商品）/ 消费获得（按小票）
            String hint = null;
            View.OnClickListener click = null;
            // Exchange rows are always clickable because their detail comes from the flow record
            // itself; sale rows also need POS_FLOW_QUERY and a bizNo to fetch the sale.
            if ("积分兑换".equals(p.reason)) {
                if (p.goodsName != null && !p.goodsName.isEmpty()) sub.append(" · ").append(p.goodsName);
                hint = "查看明细 ›";
                click = x -> showExchangeDetailDialog(fp);
            } else if ("消费获得".equals(p.reason) && canSaleDetail && p.bizNo != null && !p.bizNo.isEmpty()) {
                hint = "查看明细 ›";
                click = x -> showSaleDetailDialog(fp);
            }
            addFlowRow(llPt, p.reason != null && !p.reason.isEmpty() ? p.reason : "积分变动",
                    sub.toString(),
                    (p.chg > 0 ? "+" : "") + fmt(p.chg) + " 分",
                    getColor(p.chg >= 0 ? R.color.success : R.color.danger),
                    hint, click);
        }

        TextView tvRcEmpty = root.findViewById(R.id.tvRcEmpty);
        tvRcEmpty.setText(filtered ? "所选时段暂无充值流水" : "暂无充值流水");
        // Counts use the full list size, not the rows drawn, e.g. 150 recharges print "150 笔" with
        // 100 rows and the overflow tip visible.
        tvRcEmpty.setVisibility(flow.recharges.isEmpty() ? View.VISIBLE : View.GONE);
        ((TextView) root.findViewById(R.id.tvRcCount)).setText(
                flow.recharges.isEmpty() ? "" : flow.recharges.size() + " 笔");
        TextView tvPtEmpty = root.findViewById(R.id.tvPtEmpty);
        tvPtEmpty.setText(filtered ? "所选时段暂无积分变动" : "暂无积分变动");
        tvPtEmpty.setVisibility(flow.pointsFlows.isEmpty() ? View.VISIBLE : View.GONE);
        ((TextView) root.findViewById(R.id.tvPtCount)).setText(
                flow.pointsFlows.isEmpty() ? "" : flow.pointsFlows.size() + " 笔");
        root.findViewById(R.id.tvFlowTip).setVisibility(overflow ? View.VISIBLE : View.GONE);
    }

    /** 添加一行流水（复用 item_member_flow 样式）；hint/onClick 非空则为可查看明细的行。 */
    private void addFlowRow(LinearLayout box, String title, String sub, String amount, int color,
                            String hint, View.OnClickListener onClick) {
        // Inflated with the parent for layout params but not attached, because addView below does
        // the attaching.
        View row = LayoutInflater.from(this).inflate(R.layout.item_member_flow, box, false);
        ((TextView) row.findViewById(R.id.tvRowTitle)).setText(title);
        ((TextView) row.findViewById(R.id.tvRowSub)).setText(sub);
        TextView tvAmount = row.findViewById(R.id.tvRowAmount);
        tvAmount.setText(amount);
        tvAmount.setTextColor(color);
        // The hint view is only touched when a hint is passed, so rows without one keep the
        // layout's own visibility for it.
        if (hint != null) {
            TextView tvHint = row.findViewById(R.id.tvRowHint);
            tvHint.setText(hint);
            tvHint.setVisibility(View.VISIBLE);
        }
        // Rows without a listener stay non-clickable, which separates plain rows from detail rows.
        if (onClick != null) row.setOnClickListener(onClick);
        box.addView(row);
    }

    /** 明细 ScrollView：内容短时自适应高度；超上限（半屏）裁剪并内部滚动。 */
    private void applyHalfScreenCap(View sv) {
        // Same cap as the profile form: wrap content first, then cut to half the screen, with a
        // 120 px floor.
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sv.setLayoutParams(lp);
        sv.post(() -> {
            int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.5f);
            if (sv.getHeight() > max) {
                ViewGroup.LayoutParams lp2 = sv.getLayoutParams();
                lp2.height = Math.max(max, 120);
                sv.setLayoutParams(lp2);
            }
        });
    }

    /** 消费获得积分 → 拉该小票，展示「单号/时间/收银员/商品/合计/优惠/实付」+ 本笔积分。 */
    private void showSaleDetailDialog(final MemberRepository.PointsFlow p) {
        PosApp.exec(() -> {
            try {
                // The sale is fetched by the points record's bizNo; renderFlow only makes the row
                // clickable when that is non-empty.
                SaleRepository.Sale s = saleRepo.detail(p.bizNo);
                runOnUiThread(() -> {
                    // The result may arrive after the activity started finishing, so no dialog is
                    // built in that case.
                    if (isFinishing()) return;
                    View v = LayoutInflater.from(this).inflate(R.layout.dialog_flow_detail, null);
                    ((TextView) v.findViewById(R.id.tvDetailTitle)).setText("消费明细");
                    ((TextView) v.findViewById(R.id.tvDetailSub)).setText("单号 " + s.orderNo);
                    LinearLayout info = v.findViewById(R.id.llDetailInfo);
                    addDetailRow(info, "时间", shortTime(s.createTime));
                    addDetailRow(info, "收银员", s.operator);
                    addDetailRow(info, "支付方式", s.payMethod);
                    // Any status other than "已退货" is shown as completed.
                    addDetailRow(info, "状态", "已退货".equals(s.status) ? "已退货" : "已完成");
                    addDetailRow(info, "本笔获得积分", "+" + fmt(p.chg) + " 分", getColor(R.color.success), true);
                    // The item header and count appear only when the sale has items; otherwise
                    // that section stays as laid out.
                    if (!s.items.isEmpty()) {
                        v.findViewById(R.id.llDetailItemsHead).setVisibility(View.VISIBLE);
                        ((TextView) v.findViewById(R.id.tvDetailItemsCount)).setText(s.items.size() + " 项");
                        LinearLayout items = v.findViewById(R.id.llDetailItems);
                        for (SaleRepository.SaleItem it : s.items) {
                            // Each item line reads quantity × unit price, e.g. 2 × 3.5, with the
                            // refunded quantity appended when it is above zero.
                            StringBuilder sub = new StringBuilder(fmt(it.qty) + " × " + fmt(it.price));
                            if (it.refundedQty > 0) sub.append(" · 已退 ").append(fmt(it.refundedQty));
                            addFlowRow(items, it.name, sub.toString(), fmt(it.subtotal),
                                    getColor(R.color.text_primary), null, null);
                        }
                    }
                    LinearLayout sum = v.findViewById(R.id.llDetailSum);
                    sum.setVisibility(View.VISIBLE);
                    addDetailRow(sum, "合计", "¥" + fmt(s.total));
                    // The discount row is added only for a positive discount, while total and
                    // payable are always shown.
                    if (s.discount > 0) addDetailRow(sum, "优惠", "-¥" + fmt(s.discount));
                    addDetailRow(sum, "实付", "¥" + fmt(s.payable), getColor(R.color.brand), true);
                    if (s.refundedAmount > 0) addDetailRow(sum, "整单已退", "¥" + fmt(s.refundedAmount), getColor(R.color.danger), false);
                    showDetailDialog(v);
                });
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    /** 积分兑换 → 直接用流水中的商品信息展示（无需请求）：兑换商品/条码/消耗积分/时间/操作员。 */
    private void showExchangeDetailDialog(final MemberRepository.PointsFlow p) {
        // Built entirely from the points record, so no network call is made for exchange details.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_flow_detail, null);
        ((TextView) v.findViewById(R.id.tvDetailTitle)).setText("兑换明细");
        ((TextView) v.findViewById(R.id.tvDetailSub)).setText(
                (p.bizNo != null && !p.bizNo.isEmpty()) ? "单号 " + p.bizNo : "");
        LinearLayout info = v.findViewById(R.id.llDetailInfo);
        addDetailRow(info, "兑换商品", (p.goodsName != null && !p.goodsName.isEmpty())
                ? p.goodsName : "（商品已删除）");
        if (p.goodsBarcode != null && !p.goodsBarcode.isEmpty()) addDetailRow(info, "商品条码", p.goodsBarcode);
        // The points change is printed with its own sign as stored in the record.
        addDetailRow(info, "消耗积分", fmt(p.chg) + " 分", getColor(R.color.danger), true);
        addDetailRow(info, "时间", shortTime(p.createTime));
        if (p.operator != null && !p.operator.isEmpty()) addDetailRow(info, "操作员", p.operator);
        showDetailDialog(v);
    }

    private void showDetailDialog(View v) {
        // Guards against building a dialog on an activity that is finishing.
        if (isFinishing()) return;
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btnDetailClose).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
        applyHalfScreenCap(v.findViewById(R.id.svDetailBody));
    }

    /** 明细行：左标签 + 右值。 */
    private void addDetailRow(LinearLayout box, String label, String value) {
        addDetailRow(box, label, value, getColor(R.color.text_primary), false);
    }

    private void addDetailRow(LinearLayout box, String label, String value, int color, boolean bold) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_flow_detail_row, box, false);
        ((TextView) row.findViewById(R.id.tvDetailLabel)).setText(label);
        TextView tv = row.findViewById(R.id.tvDetailValue);
        // Null or empty values show "-", so callers can pass optional fields such as the cashier
        // directly.
        tv.setText((value == null || value.isEmpty()) ? "-" : value);
        tv.setTextColor(color);
        // Passing null as the typeface keeps the current font family and only applies bold.
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD);
        box.addView(row);
    }

    private void showCategoriesDialog() {
        PosApp.exec(() -> {
            try {
                // Unlike the registration path, a failure here shows an error and no dialog
                // instead of an empty list.
                List<MemberRepository.Category> cats = repo.categories();
                runOnUiThread(() -> renderCategories(cats));
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    private void renderCategories(List<MemberRepository.Category> cats) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_categories, null);
        final TextView tvEmpty = v.findViewById(R.id.tvCatEmpty);
        final LinearLayout list = v.findViewById(R.id.llCatList);
        // The empty text is shown only for a list with no categories; rows are added below either
        // way.
        tvEmpty.setVisibility(cats.isEmpty() ? View.VISIBLE : View.GONE);

        for (MemberRepository.Category c : cats) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_member_category, list, false);
            ((TextView) row.findViewById(R.id.tvCatName)).setText(c.name);
            TextView tvBenefit = row.findViewById(R.id.tvCatBenefit);
            // Same order as categoryLabel: member price first, then a 1-to-99 discount; otherwise
            // the benefit text is hidden.
            if (c.useMemberPrice) tvBenefit.setText("会员价");
            else if (c.discount > 0 && c.discount < 100) tvBenefit.setText(fmt(c.discount) + " 折");
            else tvBenefit.setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.tvCatCount)).setText(c.memberCount + " 位会员");
            row.setOnClickListener(x -> {
                // Tap opens the editor with this category, and long press asks to delete it; both
                // are ignored while the guard is blocked.
                if (tapGuard.blocked()) return;
                showCategoryEditDialog(c);
            });
            row.setOnLongClickListener(x -> {
                if (tapGuard.blocked()) return true;
                confirmDeleteCategory(c);
                // Returning true consumes the long press so it does not also fire the row's click.
                return true;
            });
            list.addView(row);
        }

        v.findViewById(R.id.btnAddCategory).setOnClickListener(x -> showCategoryEditDialog(null));
        // A refresh after saving or deleting replaces the open list dialog; the old one is
        // dismissed first so two are never stacked.
        if (categoriesDialog != null && categoriesDialog.isShowing()) categoriesDialog.dismiss();
        categoriesDialog = new AlertDialog.Builder(this)
                .setTitle("会员类别（折扣 / 会员价）").setView(v).setPositiveButton("完成", null).show();
        // The dismiss listener is set on the dialog returned by show(), so it also covers closing
        // through the "完成" button.
        categoriesDialog.setOnDismissListener(d -> tapGuard.lock());
    }

    private AlertDialog categoriesDialog;
    private AlertDialog rulesDialog;

    /** 类别显示文案：会员价 / 折扣展示 / 无折扣。 */
    private static String categoryLabel(MemberRepository.Category c) {
        // Member price takes priority over the discount in the label, matching updateBenefit.
        if (c.useMemberPrice) return c.name + "（会员价）";
        if (c.discount > 0 && c.discount < 100) return c.name + "（" + fmt(c.discount) + "折）";
        return c.name;
    }

    /** 类别编辑：名称 + 折扣(1~100，100=不打折) + 会员价标记。editing==null 为新增。 */
    private void showCategoryEditDialog(final MemberRepository.Category editing) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_category_edit, null);
        final EditText etName = v.findViewById(R.id.etCatName);
        final EditText etDiscount = v.findViewById(R.id.etCatDiscount);
        InputTaps.selectAllOnTap(etDiscount);
        final CheckBox cbUseMemberPrice = v.findViewById(R.id.cbCatMemberPrice);
        // New categories default to 100, which means no discount.
        etDiscount.setText("100");
        if (editing != null) {
            etName.setText(editing.name);
            // fmt drops a trailing ".0", so a stored 95.0 is shown as "95".
            etDiscount.setText(fmt(editing.discount));
            cbUseMemberPrice.setChecked(editing.useMemberPrice);
        }
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(editing == null ? "新增类别" : "编辑类别").setView(v)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        dlg.setOnDismissListener(d -> tapGuard.lock());
        dlg.show();
        // The positive button's listener is replaced after show(), so the dialog stays open when
        // validation fails instead of closing automatically.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            String name = etName.getText().toString().trim();
            if (name.isEmpty()) { Toast.makeText(this, "请输入类别名称", Toast.LENGTH_SHORT).show(); return; }
            double discount;
            try { discount = Double.parseDouble(etDiscount.getText().toString().trim()); }
            catch (Exception e) { discount = 100; }
            // Accepts values greater than 0 up to 100, e.g. 0 and 120 are rejected while 95 and
            // 100 pass.
            if (discount <= 0 || discount > 100) {
                Toast.makeText(this, "折扣需在 1~100 之间（95 = 95折，100 = 不打折）", Toast.LENGTH_SHORT).show();
                return;
            }
            // When editing, the list's own category object is updated in place before the request
            // is sent.
            final MemberRepository.Category c = (editing != null) ? editing : new MemberRepository.Category();
            c.name = name;
            c.discount = discount;
            c.useMemberPrice = cbUseMemberPrice.isChecked();
            dlg.dismiss();
            PosApp.exec(() -> {
                try {
                    repo.saveCategory(c);
                    runOnUiThread(() -> {
                        Toast.makeText(this, "类别已保存：" + c.name, Toast.LENGTH_SHORT).show();
                        // Reopening the categories dialog reloads from the server and replaces the
                        // one still open.
                        showCategoriesDialog();
                    });
                } catch (ApiException e) { showError(e.getMessage()); }
            });
        });
    }

    private void confirmDeleteCategory(final MemberRepository.Category c) {
        // When members still use the category the warning is added to the message, but the delete
        // button stays available and the result depends on repo.deleteCategory.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("删除类别")
                .setMessage("确定删除类别【" + c.name + "】？" +
                        (c.memberCount > 0 ? "\n当前有 " + c.memberCount + " 位会员使用该类别，需先改到其他类别" : ""))
                .setPositiveButton("删除", (d, w) -> PosApp.exec(() -> {
                    try {
                        repo.deleteCategory(c.id);
                        runOnUiThread(() -> {
                            Toast.makeText(this, "已删除类别：" + c.name, Toast.LENGTH_SHORT).show();
                            showCategoriesDialog();
                        });
                    } catch (ApiException e) { showError(e.getMessage()); }
                }))
                .setNegativeButton("取消", null).show();
        dlg.setOnDismissListener(d -> tapGuard.lock());
    }

    // ========== 会员积分 / 充值回馈规则 ==========

    private static final String[] RULE_TYPES = {"recharge_bonus", "open_gift", "points_exchange", "points_rate"};
    /**
     * These two arrays and the rule spinner use the same index order: 0 recharge bonus, 1 opening
     * gift, 2 points exchange, 3 points rate; showRuleEditDialog relies on it.
     */
    private static final String[] RULE_TYPE_NAMES = {
            "充值赠送（充 X 元送 Y 元）",
            "开卡赠送（送积分 / 送金额）",
            "积分兑换（商品换购所需积分）",
            "消费积分（每消费 X 元送 Y 分）"};

    private void showRulesDialog() {
        PosApp.exec(() -> {
            try {
                // A failure shows the error and no dialog, so an already open rules dialog keeps
                // its old content.
                List<MemberRepository.Rule> rules = repo.rules();
                runOnUiThread(() -> renderRules(rules));
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    private void renderRules(List<MemberRepository.Rule> rules) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_rules, null);
        final TextView tvEmpty = v.findViewById(R.id.tvRulesEmpty);
        final LinearLayout list = v.findViewById(R.id.llRuleList);
        tvEmpty.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);

        for (MemberRepository.Rule r : rules) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_member_rule, list, false);
            ((TextView) row.findViewById(R.id.tvRuleTag)).setText(ruleTag(r));
            ((TextView) row.findViewById(R.id.tvRuleTitle)).setText(ruleTitle(r));
            ((TextView) row.findViewById(R.id.tvRuleDesc)).setText(describeRule(r));
            // Edit and delete each check the tap guard so a tap that arrives as a dialog closes
            // does not open another one.
            row.findViewById(R.id.btnRuleEdit).setOnClickListener(x -> {
                if (tapGuard.blocked()) return;
                showRuleEditDialog(r);
            });
            row.findViewById(R.id.btnRuleDelete).setOnClickListener(x -> {
                if (tapGuard.blocked()) return;
                confirmDeleteRule(r);
            });
            list.addView(row);
        }

        v.findViewById(R.id.btnAddRule).setOnClickListener(x -> showRuleEditDialog(null));
        // The done button closes the dialog through the field, which always holds the dialog
        // currently shown.
        v.findViewById(R.id.btnRulesDone).setOnClickListener(x -> { if (rulesDialog != null) rulesDialog.dismiss(); });
        if (rulesDialog != null && rulesDialog.isShowing()) rulesDialog.dismiss();
        rulesDialog = new AlertDialog.Builder(this).setView(v).create();
        rulesDialog.setOnDismissListener(d -> tapGuard.lock());
        rulesDialog.show();
        // Applied after show() with a 55% cap on the list area.
        applyScrollMaxHeight(v, R.id.svRuleList, 0.55f);
    }

    // ----- 滚动区：内容短时自适应，超出上限后截断滚动（规则列表/规则编辑） -----

    /** 把指定 ScrollView 的可见高度裁到屏高 × ratio（内容短时自适应）。 */
    private void applyScrollMaxHeight(View root, int scrollId, float ratio) {
        final View sv = root.findViewById(scrollId);
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sv.setLayoutParams(lp);
        sv.post(() -> {
            // The cap scales with the ratio, e.g. 0.55 on a 2000 px screen gives 1100 px.
            int max = (int) (getResources().getDisplayMetrics().heightPixels * ratio);
            if (sv.getHeight() > max) {
                ViewGroup.LayoutParams lp2 = sv.getLayoutParams();
                lp2.height = Math.max(max, 120);
                sv.setLayoutParams(lp2);
            }
        });
    }

    private static String ruleTag(MemberRepository.Rule r) {
        // Unknown rule types fall through to the exchange tag, as they do in ruleTitle and
        // describeRule.
        if ("recharge_bonus".equals(r.ruleType)) return "充值";
        if ("open_gift".equals(r.ruleType)) return "开卡";
        if ("points_rate".equals(r.ruleType)) return "积分";
        return "兑换";
    }

    private static String ruleTitle(MemberRepository.Rule r) {
        if ("recharge_bonus".equals(r.ruleType)) return "充值赠送";
        if ("open_gift".equals(r.ruleType)) return "开卡赠送";
        if ("points_rate".equals(r.ruleType)) return "消费积分";
        return "积分兑换";
    }

    private static String describeRule(MemberRepository.Rule r) {
        // Parameters are stored as strings and printed unchanged, e.g. 100 and 10 read "充 100 元送
        // 10 元".
        if ("recharge_bonus".equals(r.ruleType)) return "充 " + r.param1 + " 元送 " + r.param2 + " 元";
        if ("open_gift".equals(r.ruleType))
            return "开卡送 " + ("points".equals(r.param1) ? r.param2 + " 积分" : r.param2 + " 元");
        if ("points_rate".equals(r.ruleType)) return "每消费 " + r.param1 + " 元送 " + r.param2 + " 分";
        return "商品 " + r.param1 + " · 每件 " + r.param2 + " 积分";
    }

    /** 新增（editing==null）/编辑规则弹窗。按类型动态切换下方参数。 */
    private void showRuleEditDialog(final MemberRepository.Rule editing) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_rule_edit, null);
        ((TextView) v.findViewById(R.id.tvRuleTitle)).setText(editing == null ? "新增规则" : "编辑规则");
        final Spinner spType = v.findViewById(R.id.spRuleType);
        final Spinner spGift = v.findViewById(R.id.spRuleGift);
        final TextView tvP1Label = v.findViewById(R.id.tvRuleP1Label);
        final View llP1Row = v.findViewById(R.id.llRuleP1Row);
        final TextView tvGiftLabel = v.findViewById(R.id.tvRuleGiftLabel);
        final TextView tvP2Label = v.findViewById(R.id.tvRuleP2Label);
        final EditText etP1 = v.findViewById(R.id.etRuleP1);
        final EditText etP2 = v.findViewById(R.id.etRuleP2);
        InputTaps.selectAllOnTap(etP1);
        InputTaps.selectAllOnTap(etP2);
        final Button btnQuery = v.findViewById(R.id.btnRuleQuery);
        final View llGoods = v.findViewById(R.id.llRuleGoods);
        final TextView tvGoodsName = v.findViewById(R.id.tvRuleGoodsName);
        final TextView tvGoodsMeta = v.findViewById(R.id.tvRuleGoodsMeta);
        final TextView tvHint = v.findViewById(R.id.tvRuleHint);

        // The type spinner lists RULE_TYPE_NAMES, so its position indexes RULE_TYPES directly on
        // save.
        ArrayAdapter<String> typeAd = new ArrayAdapter<>(this, R.layout.spinner_item_qd, RULE_TYPE_NAMES);
        typeAd.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        spType.setAdapter(typeAd);
        ArrayAdapter<String> giftAd = new ArrayAdapter<>(this, R.layout.spinner_item_qd, new String[]{"送积分", "送金额"});
        giftAd.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        spGift.setAdapter(giftAd);

        // 积分兑换：记录最近一次查询命中的输入条码；保存前判断输入条码是否已查询且查到
        final String[] checkedCode = {null};
        // 积分兑换：查询命中商品的主条码
        final String[] checkedMain = {null};
        // querySeq numbers each barcode lookup; only the latest result is applied, and checkedCode
        // and checkedMain above hold the last barcode that found a product and its main barcode.
        final int[] querySeq = {0}; // 异步查询序号，丢弃过期结果

        final Runnable[] applyType = new Runnable[1];
        // Runs on every type change: it clears the previous lookup and preview, then shows the
        // fields and labels for the chosen type.
        applyType[0] = () -> {
            int idx = spType.getSelectedItemPosition();
            // Clearing here means a barcode confirmed under the exchange type must be looked up
            // again after switching back to it.
            checkedCode[0] = null; checkedMain[0] = null;
            llGoods.setVisibility(View.GONE);
            // The opening gift has no first parameter field, so its row is replaced by the
            // points-or-money spinner.
            boolean gift = (idx == 1), exchange = (idx == 2);
            tvP1Label.setVisibility(gift ? View.GONE : View.VISIBLE);
            llP1Row.setVisibility(gift ? View.GONE : View.VISIBLE);
            tvGiftLabel.setVisibility(gift ? View.VISIBLE : View.GONE);
            spGift.setVisibility(gift ? View.VISIBLE : View.GONE);
            btnQuery.setVisibility(exchange ? View.VISIBLE : View.GONE);
            // The first parameter takes a decimal number for recharge and points rate, and plain
            // text for barcodes.
            if (idx == 0) {              // 充值赠送：param1=充值金额，param2=赠送金额
                tvP1Label.setText("充值金额（元）"); etP1.setHint("如 100");
                etP1.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                tvP2Label.setText("赠送金额（元）"); etP2.setHint("如 10");
                tvHint.setText("会员单笔充值满该金额时，余额自动多送对应金额。");
            } else if (idx == 1) {       // 开卡赠送：选择赠送类型 → 填数值
                tvP2Label.setText("赠送数值"); etP2.setHint("积分填数字，如 100");
                tvHint.setText("会员开卡成功即自动赠送，赠送类型在上方选择。");
            } else if (idx == 2) {       // 积分兑换：param1=商品条码 param2=所需积分，下方查询商品
                tvP1Label.setText("商品条码（扫码枪扫描自动查询）"); etP1.setHint("扫码或输入条码后按回车");
                etP1.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                tvP2Label.setText("所需积分"); etP2.setHint("如 50");
                tvHint.setText("前台会员兑换时按此积分扣减；保存前需查询确认商品存在。");
            } else {                     // 消费积分：每消费 param1 元，赠送 param2 分
                tvP1Label.setText("每消费金额（元）"); etP1.setHint("如 10");
                etP1.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                tvP2Label.setText("赠送积分（分）"); etP2.setHint("如 5");
                tvHint.setText("配置后会员每笔消费按该比例累计积分；未配置时消费不送积分。");
            }
        };
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View vw, int pos, long id) { applyType[0].run(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });

        // 按条码查询商品：命中展示，未命中提示不存在
        final Runnable doQuery = () -> {
            // A lookup needs a non-empty code; otherwise only the toast is shown and the state is
            // left as it was.
            final String code = etP1.getText().toString().trim();
            if (code.isEmpty()) { Toast.makeText(this, "请扫码或输入商品条码", Toast.LENGTH_SHORT).show(); return; }
            // Cleared before the request, so a save tapped while the lookup is in progress goes
            // through verifyGoodsAndSave.
            checkedCode[0] = null;
            // Each lookup takes a new number; the UI callback drops any result whose number is no
            // longer the latest.
            final int seq = ++querySeq[0];
            llGoods.setVisibility(View.VISIBLE);
            tvGoodsName.setTextColor(getColor(R.color.text_secondary));
            tvGoodsName.setText("查询中…");
            tvGoodsMeta.setText(code);
            PosApp.exec(() -> {
                Goods g = null; String err = null; int multi = 0;
                try {
                    GoodsRepository.LookupResult lk = goodsRepo.lookup(code);
                    // The main product is preferred, else the first match; the match count feeds
                    // the multi-product note.
                    if (lk.exists) { g = (lk.main != null) ? lk.main : lk.goods.get(0); multi = lk.goods.size(); }
                } catch (ApiException e) { err = e.getMessage(); }
                final Goods fg = g; final String fe = err; final int fmulti = multi;
                runOnUiThread(() -> {
                    // Example: lookup A gets 1 and lookup B gets 2; if A finishes last, 1 ≠ 2 and
                    // its result is dropped.
                    if (seq != querySeq[0]) return; // 已被新一次查询覆盖
                    llGoods.setVisibility(View.VISIBLE);
                    if (fg != null) {
                        checkedCode[0] = code;
                        // The main barcode is what gets saved, even when the lookup used an
                        // additional code.
                        checkedMain[0] = fg.barcode; // 入库用主条码
                        tvGoodsName.setTextColor(getColor(fg.disabled ? R.color.danger : R.color.brand));
                        tvGoodsName.setText(fg.displayName() + (fg.disabled ? "（已停用）" : ""));
                        String codeLine = "条码 " + fg.barcode;
                        // A differing barcode means the scanned code is an additional code, so
                        // both codes are shown.
                        if (!fg.barcode.equals(code)) codeLine = "条码 " + code
                                + "（附加码 → 主条码 " + fg.barcode + "）";
                        if (fmulti > 1) codeLine += "（该码对应 " + fmulti + " 个商品，已取主商品）";
                        tvGoodsMeta.setText("售价 ¥" + fmt(fg.salePrice)
                                + (fg.manageStock ? " · 库存 " + fmt(fg.stockQty) : " · 不管理库存")
                                + "\n" + codeLine);
                    } else {
                        tvGoodsName.setTextColor(getColor(R.color.danger));
                        tvGoodsName.setText("未找到该商品");
                        // A null error means no product was found; otherwise the request failed
                        // and its message is shown.
                        tvGoodsMeta.setText(fe == null ? "条码 " + code + " 无档案，请核对后重试"
                                : "查询失败：" + fe);
                    }
                });
            });
        };
        btnQuery.setOnClickListener(x -> doQuery.run());
        etP1.setOnEditorActionListener((tv, actionId, event) -> {
            // Enter or the scanner's suffix triggers a lookup only in exchange mode; returning
            // true consumes the action.
            if (spType.getSelectedItemPosition() == 2) { doQuery.run(); return true; } // 扫码枪回车
            return false;
        });

        // 预填（编辑）
        if (editing != null) {
            // An unknown stored type leaves idx at 0, so the editor opens as a recharge bonus
            // rule.
            int idx = 0;
            for (int i = 0; i < RULE_TYPES.length; i++) if (RULE_TYPES[i].equals(editing.ruleType)) { idx = i; break; }
            spType.setSelection(idx);
            if ("open_gift".equals(editing.ruleType)) {
                // Only "money" selects the second gift option; any other stored value shows
                // points.
                spGift.setSelection("money".equals(editing.param1) ? 1 : 0);
                etP2.setText(editing.param2);
            } else {
                etP1.setText(editing.param1);
                etP2.setText(editing.param2);
            }
            // Called directly so the labels match the prefilled type at once; the spinner's
            // selection callback may run it again, which again clears the lookup state.
            applyType[0].run();
        } else {
            applyType[0].run();
        }

        final AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        dlg.setOnDismissListener(d -> tapGuard.lock());
        v.findViewById(R.id.btnRuleCancel).setOnClickListener(x -> dlg.dismiss());
        // Each branch validates its own fields and returns early on errors, which keeps the dialog
        // open.
        v.findViewById(R.id.btnRuleSave).setOnClickListener(x -> {
            int idx = spType.getSelectedItemPosition();
            String p1, p2;
            if (idx == 1) {
                // The gift spinner position maps to "money" for 1 and "points" for 0.
                p1 = (spGift.getSelectedItemPosition() == 1) ? "money" : "points";
                p2 = etP2.getText().toString().trim();
                if (!isPositiveNum(p2)) { Toast.makeText(this, "赠送数值应为大于 0 的数字", Toast.LENGTH_SHORT).show(); return; }
            } else if (idx == 2) {   // 积分兑换：param1=商品条码，param2=所需积分；保存前须已查询且查到商品
                String code = etP1.getText().toString().trim();
                p2 = etP2.getText().toString().trim();
                if (code.isEmpty()) { Toast.makeText(this, "请扫码或输入商品条码", Toast.LENGTH_SHORT).show(); return; }
                if (!isPositiveNum(p2)) { Toast.makeText(this, "所需积分应为大于 0 的数字", Toast.LENGTH_SHORT).show(); return; }
                // A code not yet confirmed by a lookup is checked asynchronously, and that path
                // saves or rejects on its own.
                if (!code.equals(checkedCode[0])) { verifyGoodsAndSave(code, p2, editing, dlg); return; }
                // After a successful lookup the main barcode is saved in place of the typed code.
                p1 = (checkedMain[0] != null) ? checkedMain[0] : code;   // 入库存主条码
            } else {
                p1 = etP1.getText().toString().trim();
                p2 = etP2.getText().toString().trim();
                // Both values must parse as numbers above zero; the message depends on whether the
                // type is recharge or points rate.
                if (!isPositiveNum(p1) || !isPositiveNum(p2)) {
                    Toast.makeText(this, idx == 0 ? "充值金额/赠送金额应为大于 0 的数字" : "每消费金额/赠送积分应为大于 0 的数字", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            dlg.dismiss();
            // The type string comes from RULE_TYPES at the spinner's index.
            submitRule(editing, RULE_TYPES[idx], p1, p2);
        });
        dlg.show();
        // Capped at 55% so the save and cancel buttons stay visible with long parameter forms.
        applyScrollMaxHeight(v, R.id.svRuleBody, 0.55f);

        // 编辑「积分兑换」时自动查询一次，预览当前绑定的商品
        if (editing != null && "points_exchange".equals(editing.ruleType)) {
            // The 150 ms delay lets the dialog settle before the preview lookup; nothing runs if
            // it was already closed.
            v.postDelayed(() -> { if (dlg.isShowing()) doQuery.run(); }, 150);
        }
    }

    /** 字符串是否为大于 0 的数字。 */
    private static boolean isPositiveNum(String s) {
        // null, empty or non-numeric text throws and counts as false; "0" is false and "0.5" is
        // true.
        try { return Double.parseDouble(s) > 0; }
        catch (Exception e) { return false; }
    }

    /** 积分兑换保存前校验：按条码查商品，存在才保存；不存在则不保存。 */
    private void verifyGoodsAndSave(final String barcode, final String points,
                                    final MemberRepository.Rule editing, final AlertDialog dlg) {
        PosApp.exec(() -> {
            Goods g = null;
            try {
                GoodsRepository.LookupResult lk = goodsRepo.lookup(barcode);
                // Picks the product the same way as the interactive lookup: main product first,
                // else the first match.
                if (lk.exists) g = (lk.main != null) ? lk.main : lk.goods.get(0);
            } catch (ApiException ignored) {}
            final Goods fg = g;
            runOnUiThread(() -> {
                // Skipped if the user closed the dialog or the activity is finishing while the
                // lookup ran.
                if (isFinishing() || !dlg.isShowing()) return;
                if (fg == null) {
                    Toast.makeText(this, "商品未找到，无法保存：" + barcode + "\n请核对条码后重新查询确认", Toast.LENGTH_LONG).show();
                    return;
                }
                dlg.dismiss();
                // Saves the product's main barcode, even when the entered code was an additional
                // one.
                submitRule(editing, RULE_TYPES[2], fg.barcode, points);   // 入库主条码
            });
        });
    }

    private void submitRule(MemberRepository.Rule editing, String ruleType, String p1, String p2) {
        // An edited rule object is updated in place before the save request is sent.
        final MemberRepository.Rule r = (editing != null) ? editing : new MemberRepository.Rule();
        r.ruleType = ruleType;
        r.param1 = p1;
        r.param2 = p2;
        PosApp.exec(() -> {
            try {
                repo.saveRule(r);
                // Reopens the rules dialog from fresh server data, which replaces the one still
                // open.
                runOnUiThread(() -> { Toast.makeText(this, "规则已保存", Toast.LENGTH_SHORT).show(); showRulesDialog(); });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    private void confirmDeleteRule(final MemberRepository.Rule r) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("删除规则")
                .setMessage("确定删除【" + describeRule(r) + "】？")
                .setPositiveButton("删除", (d, w) -> PosApp.exec(() -> {
                    try {
                        // Deletion is by id, and the rules dialog is reloaded on success.
                        repo.deleteRule(r.id);
                        runOnUiThread(() -> { Toast.makeText(this, "已删除规则", Toast.LENGTH_SHORT).show(); showRulesDialog(); });
                    } catch (ApiException e) { showError(e.getMessage()); }
                }))
                .setNegativeButton("取消", null).show();
        dlg.setOnDismissListener(d -> tapGuard.lock());
    }

    private static String fmt(double d) {
        // Whole values print without a decimal part, e.g. 95.0 gives "95" while 12.5 stays "12.5";
        // infinities skip the long cast.
        if (d == Math.floor(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        return String.valueOf(d);
    }

    /** 把 ISO 时间中的 T 换成空格并去掉小数秒部分。 */
    private static String shortTime(String iso) {
        // A null time gives an empty string, which keeps callers free of null checks.
        if (iso == null) return "";
        String t = iso.replace('T', ' ');
        int dot = t.indexOf('.');
        // Cuts at the first dot only when it is past index 0, e.g. "yyyy-MM-ddThh:mm:ss.SSS"
        // becomes "yyyy-MM-dd hh:mm:ss".
        return dot > 0 ? t.substring(0, dot) : t;
    }

    private void showError(final String msg) {
        runOnUiThread(() -> {
            // Nothing is shown once the activity is finishing; a null message becomes a generic
            // text.
            if (isFinishing()) return;
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle("操作失败").setMessage(msg == null ? "未知错误" : msg)
                    .setPositiveButton("确定", null).show();
            // Closing the error dialog also locks the tap guard, like the other dialogs.
            dlg.setOnDismissListener(d -> tapGuard.lock());
        });
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.VH> {
        private final List<Member> items = new ArrayList<>();
        /**
         * Copies into its own list and rebinds every row, so the caller's list is not kept.
         */
        void setData(List<Member> list) { items.clear(); items.addAll(list); notifyDataSetChanged(); }

        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_member, p, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int i) {
            final Member m = items.get(i);
            h.tvPhone.setText(m.phone);
            // The category text is shown only for members with a category, using the same wording
            // as the profile.
            h.tvName.setText((m.name != null && !m.name.isEmpty() ? m.name : "（未填姓名）") +
                    (m.category != null && !m.category.isEmpty() ? "  " + memberCategoryText(m) : ""));
            h.tvBalance.setText("余额 ¥" + fmt(m.balance));
            h.tvPoints.setText("积分 " + fmt(m.points));
            // Registration info is the source, with the shortened creation time on a second line
            // when present.
            h.tvRegInfo.setText((m.regSource == null ? "-" : m.regSource) +
                    (m.createTime != null ? "\n" + shortTime(m.createTime) : ""));
            // 点行 → 会员档案表单（含充值/退款）
            h.itemView.setOnClickListener(v -> {
                // Opening a profile is skipped while the guard is blocked, which keeps a tap as a
                // dialog closes from reopening one.
                if (tapGuard.blocked()) return;
                showMemberProfile(m);
            });
        }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Holds the row's text views found once in the constructor so onBindViewHolder does not
         * search for them again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvPhone, tvName, tvBalance, tvPoints, tvRegInfo;
            VH(View v) {
                super(v);
                tvPhone = v.findViewById(R.id.tvPhone);
                tvName = v.findViewById(R.id.tvName);
                tvBalance = v.findViewById(R.id.tvBalance);
                tvPoints = v.findViewById(R.id.tvPoints);
                tvRegInfo = v.findViewById(R.id.tvRegInfo);
            }
        }
    }
}

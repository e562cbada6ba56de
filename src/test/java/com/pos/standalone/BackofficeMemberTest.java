/*
 * Drives MemberActivity through its dialogs to check member handling end to end: phone validation
 * at registration, keyword and pinyin-initial search, profile edits, recharge and refund with a
 * bonus rule, the recharge flow list, categories, rules and a CSV import. Each test opens the
 * activity and fills dialogs that it finds by their visible text. It then checks either the screen
 * or a fresh MemberRepository built on admin(), so saved data is read back through the app's own
 * route. Toasts and list counts are awaited with waitFor rather than checked at once.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.pos.standalone.data.repository.MemberRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 会员管理：开卡、改资料、搜索（含拼音首字母）、充值退款与流水、类别、规则、CSV 导入。 */
public class BackofficeMemberTest extends BackofficeBase {

    private static void type(View v, int id, String s) { ((EditText) v.findViewById(id)).setText(s); }

    private static View dv(Dialog d) { return d.getWindow().getDecorView(); }

    /**
     * String.valueOf turns a missing toast into the text "null", so polling before any toast has
     * been shown just keeps waiting instead of throwing. A prefix match is used because the
     * success toasts carry trailing detail.
     */
    private static void toast(String text) { waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text)); }

    /**
     * Opens the registration dialog, types the phone and name, and submits. It does not wait for
     * the result, so the caller checks the outcome with a toast, an error dialog or the list
     * count.
     */
    private static void register(View root, String phone, String name) {
        later();
        click(root, R.id.btnAdd);
        View f = dv(dialogWith("新增会员（开卡）"));
        type(f, R.id.etPhone, phone);
        type(f, R.id.etName, name);
        click(f, R.id.btnFormSubmit);
    }

    /**
     * Only the row views currently attached to the RecyclerView are scanned, not every adapter
     * item, so the wanted row must already be laid out. The first child whose texts contain the
     * fragment is returned.
     */
    private static View row(RecyclerView rv, String text) {
        later();
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) return rv.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    @Test
    public void membersAreRegisteredEditedAndSearched() {
        MemberActivity a = open(MemberActivity.class);
        View root = a.getWindow().getDecorView();
        RecyclerView rv = a.findViewById(R.id.rvMembers);
        // The empty-state view is shown only while the list has no members, so this confirms that
        // the test starts with none.
        waitFor(() -> a.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        // A five-digit phone fails the format check, and the error dialog must be dismissed before
        // the next registration dialog can be found.
        register(root, "12345", "错号");
        dialogWith("手机号格式不正确").dismiss();
        register(root, "13800000001", "张三");
        toast("开卡成功：13800000001");
        register(root, "13900000002", "李四");
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        // The keyword holds pinyin initials rather than a phone fragment, and exactly one of the
        // two members is expected to match. The following row lookup shows that it is the first
        // registered member.
        type(root, R.id.etKeyword, "zs");
        click(root, R.id.btnSearch);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        row(rv, "13800000001").performClick();
        // The profile dialog title joins the phone with the member's category. A member created
        // without a category shows the no-category, original-price label.
        View p = dv(dialogWith("13800000001 · 无类别（原价）"));
        type(p, R.id.etMaName, "张三丰");
        click(p, R.id.btnMaSave);
        toast("已保存");
        // Reading the member back through a new repository shows that the edited name was stored,
        // not only changed on screen.
        assertEquals("张三丰", new MemberRepository(admin()).getByPhone("13800000001").name);
        type(root, R.id.etKeyword, "139");
        click(root, R.id.btnSearch);
        // later() runs inside the condition so the rows are refreshed on every poll. The following
        // count check shows that the phone prefix matches only the second member.
        waitFor(() -> { later(); return texts(rv).contains("李四"); });
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void balanceIsRechargedRefundedAndShownInTheFlow() {
        MemberRepository m = new MemberRepository(admin());
        // The member is created through the repository with a zero balance, so the first recharge
        // starts from 0.00.
        m.register("13800000001", "张三", "后台", false, 0, "现金");
        // A recharge_bonus rule with parameters 100 and 10 makes a recharge of 100 add a bonus of
        // 10.
        m.saveRule(new MemberRepository.Rule("recharge_bonus", "100", "10"));
        MemberActivity a = open(MemberActivity.class);
        RecyclerView rv = a.findViewById(R.id.rvMembers);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        row(rv, "13800000001").performClick();
        View p = dv(dialogWith("13800000001 · "));

        click(p, R.id.btnMaCharge);
        View c = dv(dialogWith("当前余额：0.00 元"));
        type(c, R.id.etChargeAmount, "100");
        click(c, R.id.btnChargeOk);
        View done = dv(dialogWith("充值成功"));
        // With the rule above, recharging 100 gives a bonus of 10.00, so the balance becomes 100 +
        // 10 = 110.
        assertTrue(text(done, R.id.tvConfirmMsg).contains("赠送金额：10.00 元"));
        click(done, R.id.btnConfirmCancel);
        // The balance label shows whole yuan with a ¥ sign, while the recharge dialog shows two
        // decimals and the 元 unit.
        waitFor(() -> text(p, R.id.tvMaBalance).equals("¥110"));

        click(p, R.id.btnMaCharge);
        c = dv(dialogWith("当前余额：110.00 元"));
        // Selecting the refund option reuses the same amount field. Unlike a recharge, it asks for
        // a confirmation dialog first.
        click(c, R.id.rbRefund);
        type(c, R.id.etChargeAmount, "30");
        click(c, R.id.btnChargeOk);
        click(dv(dialogWith("退款确认")), R.id.btnConfirmOk);
        // 110 − 30 = 80, and no bonus applies to a refund.
        toast("退款成功，余额 80.00");
        waitFor(() -> text(p, R.id.tvMaBalance).equals("¥80"));

        click(p, R.id.btnMaFlow);
        View f = dv(dialogWith("充值流水"));
        // The flow lists one entry for the recharge and one for the refund, so both the count
        // label and the child rows must equal 2.
        waitFor(() -> text(f, R.id.tvRcCount).equals("2 笔"));
        assertEquals(2, ((LinearLayout) f.findViewById(R.id.llRcList)).getChildCount());
    }

    @Test
    public void categoriesRulesAndACsvImport() {
        seedGoods();
        MemberActivity a = open(MemberActivity.class);
        View root = a.getWindow().getDecorView();
        click(root, R.id.btnCategories);
        click(dv(dialogWith("会员类别（折扣 / 会员价）")), R.id.btnAddCategory);
        Dialog e = dialogWith("新增类别");
        type(dv(e), R.id.etCatName, "金卡");
        // A discount of 0 is outside the accepted 1 to 100 range. The toast shows that the
        // rejection leaves the dialog open, so the same dialog is pressed again after the fix.
        type(dv(e), R.id.etCatDiscount, "0");
        press(e, DialogInterface.BUTTON_POSITIVE);
        toast("折扣需在 1~100 之间");
        type(dv(e), R.id.etCatDiscount, "95");
        press(e, DialogInterface.BUTTON_POSITIVE);
        // The category list then shows the saved discount of 95 as its 95 折 label.
        dialogWith("95 折").dismiss();

        later();
        click(root, R.id.btnRules);
        // The rule list starts empty, so its empty-state text is what locates the dialog.
        click(dv(dialogWith("暂无规则")), R.id.btnAddRule);
        View r = dv(dialogWith("新增规则"));
        // Using the spinner's default type, parameters 100 and 10 produce the recharge-bonus label
        // checked on the next line.
        type(r, R.id.etRuleP1, "100");
        type(r, R.id.etRuleP2, "10");
        click(r, R.id.btnRuleSave);
        click(dv(dialogWith("充 100 元送 10 元")), R.id.btnAddRule);
        View x = dv(dialogWith("新增规则"));
        ((Spinner) x.findViewById(R.id.spRuleType)).setSelection(2);
        later();
        type(x, R.id.etRuleP1, "G001");
        // The query needs G001 to exist, which is why the test begins with seedGoods().
        click(x, R.id.btnRuleQuery);
        waitFor(() -> text(x, R.id.tvRuleGoodsName).equals("可乐"));
        type(x, R.id.etRuleP2, "50");
        click(x, R.id.btnRuleSave);
        click(dv(dialogWith("商品 G001 · 每件 50 积分")), R.id.btnAddRule);
        View pr = dv(dialogWith("新增规则"));
        ((Spinner) pr.findViewById(R.id.spRuleType)).setSelection(3);
        later();
        type(pr, R.id.etRuleP1, "10");
        type(pr, R.id.etRuleP2, "1");
        click(pr, R.id.btnRuleSave);
        dialogWith("每消费 10 元送 1 分").dismiss();

        // No screen imports members: the CSV goes through the route, and the list shows the result.
        assertEquals(1, new MemberRepository(admin()).importCsv("手机号,姓名,类别,积分,余额\n13700000003,王五,金卡,10,20\n").success);
        later();
        // Searching with an empty keyword reloads the whole list, so the imported member appears
        // without reopening the activity.
        click(root, R.id.btnSearch);
        RecyclerView rv = a.findViewById(R.id.rvMembers);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(rv, "王五")).contains("余额 ¥20"));
    }
}

/*
 * Exercises the cashier screen end to end under Robolectric, checking both what the screen shows
 * and what the repositories hold afterwards. Each test first writes goods, members, rules or pay
 * methods through repositories built on the admin API client. It then reaches PosActivity through
 * openPos, which goes from login to the main menu card the way a user would. Barcodes enter
 * through scan, and every dialog is awaited through dialog(id). Amounts are compared as the
 * formatted strings the screen renders, such as "¥13.00".
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.MemberRepository;
import com.pos.standalone.data.repository.PayMethodRepository;
import com.pos.standalone.data.repository.RoleRepository;
import com.pos.standalone.data.repository.SaleRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 收银开单的各项作业：从登录页登录、主菜单进入收银，商品与会员经 API 建立。 */
public class PosActivityTest extends AppTestBase {

    @Test
    public void cashSaleOfTwoLinesDropsStockAndShowsInSaleFlow() {
        GoodsRepository goods = new GoodsRepository(admin());
        goods.save(goods("6900000000011", "可乐", 3.5, 10, null));
        goods.save(goods("6900000000028", "薯片", 6, 10, null));
        PosActivity pos = openPos();
        scan(pos, "6900000000011");
        scan(pos, "6900000000011");
        scan(pos, "6900000000028");
        // Two colas at 3.5 and one chips at 6 give 3.5 × 2 + 6 = 13, shown as "¥13.00". Waiting on
        // the total confirms that all three scans were applied before paying.
        waitFor(() -> text(pos, R.id.tvTotal).equals("¥13.00"));
        String orderNo = payWith(pos, "现金");
        // Both goods started with 10 in stock, so the sale leaves 10 − 2 = 8 colas and 10 − 1 = 9
        // chips. The 1e-9 delta allows for the double quantities.
        assertEquals(8, goods.getByBarcode("6900000000011").stockQty, 1e-9);
        assertEquals(9, goods.getByBarcode("6900000000028").stockQty, 1e-9);
        assertEquals("¥0.00", text(pos, R.id.tvTotal));

        // The orders button starts SaleFlowActivity, and the intent it sent is replayed to build
        // that screen. The single listed sale must carry the order number read from the success
        // dialog.
        pos.findViewById(R.id.btnOrders).performClick();
        Intent toFlow = shadowOf(pos).getNextStartedActivity();
        SaleFlowActivity flow = Robolectric.buildActivity(SaleFlowActivity.class, toFlow).setup().get();
        ListView lv = flow.findViewById(R.id.lvSales);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(orderNo, ((SaleRepository.Sale) lv.getAdapter().getItem(0)).orderNo);
    }

    @Test
    public void unknownBarcodeIsRefusedOrQuickAddedPerSetting() {
        PosActivity pos = openPos();
        // With the quick-add setting at its default, the unknown code is refused with a toast and
        // the cart title keeps a count of 0.
        scan(pos, "6911111111111");
        waitFor(() -> ("未找到商品：6911111111111").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("购物车（0）", text(pos, R.id.tvCartTitle));

        // allowPosQuickAdd is switched on through the role config, and a new PosActivity is built
        // from the same intent. The next scan is made on that new screen.
        RoleRepository roles = new RoleRepository(admin());
        RoleRepository.Config cfg = roles.getConfig();
        cfg.allowPosQuickAdd = 1;
        roles.saveConfig(cfg);
        PosActivity pos2 = Robolectric.buildActivity(PosActivity.class, pos.getIntent()).setup().get();
        scan(pos2, "6911111111111");
        // Quick add takes two steps: a confirm dialog, then a form where the name and sale price
        // are typed. Saving with price 5 puts one unit in the cart, so the total reads "¥5.00".
        dialog(R.id.btnQaCfmOk).findViewById(R.id.btnQaCfmOk).performClick();
        Dialog form = dialog(R.id.btnQaFormSave);
        ((EditText) form.findViewById(R.id.etQaName)).setText("新品");
        ((EditText) form.findViewById(R.id.etQaSale)).setText("5");
        form.findViewById(R.id.btnQaFormSave).performClick();
        waitFor(() -> text(pos2, R.id.tvTotal).equals("¥5.00"));
        // The new goods is stored under the scanned barcode, with the typed name and createSource
        // "前台".
        Goods g = new GoodsRepository(admin()).getByBarcode("6911111111111");
        assertEquals("新品", g.name);
        assertEquals("前台", g.createSource);
    }

    @Test
    public void splitPaymentAcrossTwoMethods() {
        // A second enabled pay method is saved so the checkout dialog shows two payment rows. Cash
        // is the first row, as the success text asserted below shows.
        PayMethodRepository.PayMethod wx = new PayMethodRepository.PayMethod();
        wx.name = "微信"; wx.sort = 2; wx.enabled = 1;
        ApiClient api = admin();
        new PayMethodRepository(api).save(wx);
        new GoodsRepository(api).save(goods("6900000000035", "牛奶", 10, 5, null));
        PosActivity pos = openPos();
        scan(pos, "6900000000035");
        waitFor(() -> text(pos, R.id.tvTotal).equals("¥10.00"));
        pos.findViewById(R.id.btnSubmit).performClick();
        Dialog d = dialog(R.id.boxCheckoutPays);
        ViewGroup rows = d.findViewById(R.id.boxCheckoutPays);
        ((EditText) rows.getChildAt(0).findViewById(R.id.etCheckoutPayAmount)).setText("4");
        // Of the 10.00 total, 4 is typed on the first row. The fill button on the second row then
        // fills in the rest, 10 − 4 = 6, shown as "6.00".
        rows.getChildAt(1).findViewById(R.id.btnCheckoutPayFill).performClick();
        assertEquals("6.00", ((EditText) rows.getChildAt(1).findViewById(R.id.etCheckoutPayAmount)).getText().toString());
        d.findViewById(R.id.btnCheckoutConfirm).performClick();
        Dialog ok = dialog(R.id.tvSuccessMethod);
        // The success dialog joins each method and its amount with " + ", in row order.
        assertEquals("现金 4.00 + 微信 6.00", ((TextView) ok.findViewById(R.id.tvSuccessMethod)).getText().toString());
    }

    @Test
    public void memberSaleGetsMemberPriceAndPoints() {
        ApiClient api = admin();
        MemberRepository members = new MemberRepository(api);
        // The rice has sale price 10 and member price 8.0, so the payable shown is ¥10.00 until a
        // member is bound.
        members.saveCategory(new MemberRepository.Category("金卡", 100, true));
        members.saveRule(new MemberRepository.Rule("points_rate", "1", "1"));
        members.register("13800000001", "张三", "金卡", "后台", false, 0, null);
        new GoodsRepository(api).save(goods("6900000000042", "大米", 10, 5, 8.0));
        PosActivity pos = openPos();
        scan(pos, "6900000000042");
        waitFor(() -> text(pos, R.id.tvPayable).equals("¥10.00"));

        pos.findViewById(R.id.btnMember).performClick();
        // Typing the phone number into the member dialog runs the search. The test waits for
        // exactly one match, clicks it to open the member info dialog, and binds that member.
        Dialog pick = dialog(R.id.lvMemberResult);
        ((EditText) pick.findViewById(R.id.etMemberKeyword)).setText("13800000001");
        ListView lv = pick.findViewById(R.id.lvMemberResult);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        dialog(R.id.btnMbiBind).findViewById(R.id.btnMbiBind).performClick();
        // Once the member is bound, the payable switches to the member price, 8.00.
        waitFor(() -> text(pos, R.id.tvPayable).equals("¥8.00"));

        payWith(pos, "现金");
        // Paying 8.00 under the "1","1" points rule earns 8 points. This shows both in the success
        // dialog text and on the stored member.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.tvSuccessMember).contains("积分 +8"));
        assertEquals(8, members.getByPhone("13800000001").points, 1e-9);
    }

    @Test
    public void hangThenTakeRestoresTheCart() {
        new GoodsRepository(admin()).save(goods("6900000000059", "面包", 4.5, 5, null));
        PosActivity pos = openPos();
        scan(pos, "6900000000059");
        scan(pos, "6900000000059");
        waitFor(() -> text(pos, R.id.tvTotal).equals("¥9.00"));
        // Hanging parks the cart, so the total drops to zero. Taking it back opens a list that
        // holds exactly that one parked order.
        pos.findViewById(R.id.btnHang).performClick();
        waitFor(() -> text(pos, R.id.tvTotal).equals("¥0.00"));

        pos.findViewById(R.id.btnTake).performClick();
        ViewGroup rows = dialog(R.id.llHangRows).findViewById(R.id.llHangRows);
        assertEquals(1, rows.getChildCount());
        // Clicking the row restores the cart at 4.5 × 2 = 9.00 and removes the parked order from
        // the repository.
        rows.getChildAt(0).performClick();
        waitFor(() -> text(pos, R.id.tvTotal).equals("¥9.00"));
        assertTrue(new SaleRepository(admin()).hangs().isEmpty());
    }

    @Test
    public void orderlessRefundRestocksAndClearsTheCart() {
        GoodsRepository goods = new GoodsRepository(admin());
        goods.save(goods("6900000000066", "酱油", 12, 5, null));
        PosActivity pos = openPos();
        scan(pos, "6900000000066");
        waitFor(() -> text(pos, R.id.tvTotal).equals("¥12.00"));
        pos.findViewById(R.id.btnRefund).performClick();
        Dialog d = dialog(R.id.glRefundMethods);
        // This refund starts from the cart with no original order, and the dialog offers exactly
        // one method. The reason field is filled in before confirming.
        assertEquals(1, ((GridLayout) d.findViewById(R.id.glRefundMethods)).getChildCount());
        ((EditText) d.findViewById(R.id.etRefundReason)).setText("顾客退回");
        d.findViewById(R.id.btnRefundConfirmOk).performClick();
        waitFor(() -> text(pos, R.id.tvTotal).equals("¥0.00"));
        // Stock began at 5, and refunding the one unit in the cart brings it to 5 + 1 = 6 while
        // the cart empties.
        assertEquals(6, goods.getByBarcode("6900000000066").stockQty, 1e-9);
    }

    @Test
    public void shiftCloseLogsOutToLogin() {
        PosActivity pos = openPos();
        // With no sales made, the shift summary starts with a count of zero. Confirming closes the
        // shift, finishes the screen, logs out and starts LoginActivity.
        pos.findViewById(R.id.btnShift).performClick();
        Dialog d = dialog(R.id.btnShiftConfirm);
        assertTrue(text(d, R.id.tvShiftSummary).startsWith("销售 0 笔"));
        d.findViewById(R.id.btnShiftConfirm).performClick();
        waitFor(pos::isFinishing);
        assertFalse(PermissionManager.get().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(pos).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 起步：登录页 → 主菜单 → 收银开单 ----

    private PosActivity openPos() {
        // Any session left by an earlier step is cleared, so the login below starts logged out.
        PermissionManager.get().clear();
        LoginActivity login = loginScreen("admin", "123456");
        // Waits until login has started its next activity, which must be MainActivity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent toMain = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Main is built from the login's intent. Its first menu card, the cashier card, is clicked
        // to get the intent for PosActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        ((GridLayout) main.findViewById(R.id.gridMenu)).getChildAt(0).performClick();   // 收银开单
        Intent toPos = shadowOf(main).getNextStartedActivity();
        assertEquals(PosActivity.class.getName(), toPos.getComponent().getClassName());
        PosActivity pos = Robolectric.buildActivity(PosActivity.class, toPos).setup().get();
        waitFor(() -> true);
        return pos;
    }

    private void scan(PosActivity pos, String code) {
        ((EditText) pos.findViewById(R.id.etBarcode)).setText(code);
        // The barcode is typed into the field and the query button is clicked, the way a scan is
        // submitted. Callers then wait on their own visible result.
        pos.findViewById(R.id.btnQuery).performClick();
        waitFor(() -> true);
    }

    /** 现金等单一方式一键收款，返回成功弹窗上的单号。 */
    private String payWith(PosActivity pos, String method) {
        // Payment starts from the submit button. Every child of the method list is cast to
        // TextView, and each one whose label equals method is clicked. If none matches, nothing is
        // picked, but confirm is still pressed.
        pos.findViewById(R.id.btnSubmit).performClick();
        ViewGroup methods = dialog(R.id.llPayMethods).findViewById(R.id.llPayMethods);
        for (int i = 0; i < methods.getChildCount(); i++)
            if (((TextView) methods.getChildAt(i)).getText().toString().equals(method)) methods.getChildAt(i).performClick();
        dialog(R.id.btnPayConfirmOk).findViewById(R.id.btnPayConfirmOk).performClick();
        // The order number is read from the success dialog once it shows.
        return text(dialog(R.id.tvSuccessOrder), R.id.tvSuccessOrder);
    }

    /** 等到最新弹出的对话框含有该控件。 */
    private static Dialog dialog(int id) {
        // The id is part of the wait, so a newest dialog of another kind keeps the wait going. The
        // dialog returned is whichever is latest once the condition holds.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Object host, int id) {
        // Any host that is not a Dialog is cast to PosActivity, so other activity types fail with
        // ClassCastException. The view found must be a TextView.
        View v = host instanceof Dialog ? ((Dialog) host).findViewById(id) : ((PosActivity) host).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static Goods goods(String barcode, String name, double price, double stock, Double memberPrice) {
        Goods g = new Goods();
        // Cost is set to half the sale price; for example, 3.5 gives 1.75. A null memberPrice
        // leaves the goods without a member price.
        g.barcode = barcode; g.name = name; g.salePrice = price; g.costPrice = price / 2;
        g.stockQty = stock; g.memberPrice = memberPrice;
        return g;
    }
}

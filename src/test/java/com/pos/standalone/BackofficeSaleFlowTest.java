/*
 * Checks SaleFlowActivity, which lists sales for a date range or order number and offers detail,
 * reprint and partial refund. seedSales writes goods, stock and two of today's checkouts straight
 * through the repositories, so the screen starts with two known orders. The tests then pick orders
 * from the ListView and read results from toasts, dialogs and SaleRepository.detail. An activity
 * opened with no logged-in user finishes and redirects to LoginActivity.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.repository.PurchaseRepository;
import com.pos.standalone.data.repository.SaleRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 销售流水：单据按日期范围列出，明细、重打、部分退货。 */
public class BackofficeSaleFlowTest extends BackofficeBase {

    /** Two sales today: 可乐×2 + 雪碧×1, then 可乐×1. Returns their order numbers. */
    private String[] seedSales() {
        seedGoods();
        ApiClient a = admin();
        // Stocks in 10 of G001 at 2 and 10 of G002 at 3 so that the later checkouts have goods to
        // sell. Supplier id 0 is used here.
        new PurchaseRepository(a).stockInBatch(0, "鲜达批发", "", "", Arrays.asList(
                new PurchaseRepository.BatchItem("G001", 10, 2), new PurchaseRepository.BatchItem("G002", 10, 3)));
        SaleRepository s = new SaleRepository(a);
        // Each CheckoutItem takes barcode, price and quantity. The first order comes to 5 × 2 + 6
        // × 1 = 16 and the second to 5 × 1 = 5. Index 0 of the returned array is the two-line
        // order.
        return new String[]{
                s.checkout(Arrays.asList(new SaleRepository.CheckoutItem("G001", 5, 2),
                        new SaleRepository.CheckoutItem("G002", 6, 1)), 0, "现金", null).orderNo,
                s.checkout(Collections.singletonList(new SaleRepository.CheckoutItem("G001", 5, 1)), 0, "现金", null).orderNo};
    }

    /**
     * Every adapter item is compared by order number and each match is clicked. Order numbers are
     * unique, so one row is selected.
     */
    private static void select(ListView lv, String orderNo) {
        for (int i = 0; i < lv.getCount(); i++)
            if (orderNo.equals(((SaleRepository.Sale) lv.getAdapter().getItem(i)).orderNo)) lv.performItemClick(null, i, i);
    }

    @Test
    public void ordersOfARangeOpenInDetailAndReprint() {
        // With no session, the activity finishes in setup and starts LoginActivity instead of
        // showing the list.
        PosApp.logout();
        SaleFlowActivity none = Robolectric.buildActivity(SaleFlowActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        String[] orders = seedSales();
        SaleFlowActivity a = open(SaleFlowActivity.class);
        View root = a.getWindow().getDecorView();
        ListView lv = a.findViewById(R.id.lvSales);
        // By default the list covers today, which holds both seeded sales.
        waitFor(() -> lv.getCount() == 2);
        ((EditText) a.findViewById(R.id.etOrderNo)).setText(orders[0]);
        click(root, R.id.btnQuery);
        waitFor(() -> lv.getCount() == 1);
        // Yesterday's range holds no seeded sales. The order-number filter is still set here, so
        // the list is empty and the empty view shows.
        click(root, R.id.btnYesterday);
        waitFor(() -> lv.getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
        ((EditText) a.findViewById(R.id.etOrderNo)).setText("");
        click(root, R.id.btnToday);
        waitFor(() -> lv.getCount() == 2);

        // The detail button acts only on a selected order and otherwise shows a toast.
        click(root, R.id.btnDetail);
        assertEquals("请先选中一条单据", ShadowToast.getTextOfLatestToast());
        select(lv, orders[0]);
        click(root, R.id.btnDetail);
        Dialog d = dialogWith("单号 " + orders[0]);
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.llDetailItems)).getChildCount());
        // The two lines of the first order sum to ¥16, from 5 × 2 + 6 × 1.
        assertTrue(texts(d.findViewById(R.id.llDetailSum)).contains("¥16"));
        d.dismiss();
        click(root, R.id.btnReprint);
        // The reprint preview marks the receipt text as a reprint.
        assertTrue(texts(dialogWith("小票预览").getWindow().getDecorView()).stream().anyMatch(t -> t.contains("（重打）")));
    }

    @Test
    public void partOfAnOrderIsRefunded() {
        String[] orders = seedSales();
        SaleFlowActivity a = open(SaleFlowActivity.class);
        ListView lv = a.findViewById(R.id.lvSales);
        waitFor(() -> lv.getCount() == 2);
        select(lv, orders[0]);

        // More than can be refunded is refused; the form closes and is opened again.
        a.findViewById(R.id.btnRefund).performClick();
        Dialog form = dialogWith("全选（整单退货）");
        all(form.getWindow().getDecorView(), CheckBox.class).get(1).setChecked(true);
        all(form.getWindow().getDecorView(), EditText.class).get(0).setText("3");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("「可乐」退货数量超过可退数量", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnRefund).performClick();
        form = dialogWith("全选（整单退货）");
        List<EditText> qty = all(form.getWindow().getDecorView(), EditText.class);
        all(form.getWindow().getDecorView(), CheckBox.class).get(1).setChecked(true);
        qty.get(0).setText("1");
        // The last EditText in the form is the refund reason. The earlier ones are line
        // quantities.
        qty.get(qty.size() - 1).setText("破损");
        press(form, DialogInterface.BUTTON_POSITIVE);
        // Refunding 1 of G001 at price 5 gives an expected refund of ¥5.
        press(dialogWith("本次退货 1 项，预计退款 ¥5"), DialogInterface.BUTTON_POSITIVE);
        dialogWith("退款金额：¥5");
        SaleRepository.Sale s = new SaleRepository(admin()).detail(orders[0]);
        // refundedQty is compared as a double with zero tolerance. Only the first line records the
        // returned unit.
        assertEquals(1, s.items.get(0).refundedQty, 0);
        assertEquals(0, s.items.get(1).refundedQty, 0);
    }
}

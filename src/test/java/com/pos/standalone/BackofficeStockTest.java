/*
 * Exercises StockActivity's tabs: stock-in with a required supplier, reuse of past stock-in
 * orders, partial purchase returns, supplier records and payments, stock checks and their log,
 * low-stock warnings, the stock flow list and the camera path to recognition. seedOrder creates
 * one supplier and one two-line stock-in through the repositories, and most tests build on it.
 * Pickers are dialogs holding a result ListView that fill in the background. Effects are confirmed
 * through GoodsRepository and SupplierRepository, using stock quantities and the supplier's
 * payable, the amount still owed to it. The payable rises with stock-in and falls with returns and
 * payments.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.PurchaseRepository;
import com.pos.standalone.data.repository.SupplierRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** 进销存：带供货商的多行入库、入库单与退货、盘点与记录、告警、流水、供货商档案。 */
public class BackofficeStockTest extends BackofficeBase {

    private static void type(View v, int id, String s) { ((EditText) v.findViewById(id)).setText(s); }

    private static View dv(Dialog d) { return d.getWindow().getDecorView(); }

    /**
     * rv is a view id, not a view. The count comes from the adapter, so it includes rows that are
     * not laid out.
     */
    private static int count(View root, int rv) { return ((RecyclerView) root.findViewById(rv)).getAdapter().getItemCount(); }

    /** Picks row 0 of a dialog_search_list picker once it has {@code n} rows. */
    private static void pickFirst(String title, int n) {
        // The picker list fills after the dialog opens, so the test waits for the expected row
        // count before clicking. Clicking with a null view still reaches the item click listener.
        ListView lv = dialogWith(title).findViewById(R.id.lvPickResult);
        waitFor(() -> lv.getCount() == n);
        lv.performItemClick(null, 0, 0);
    }

    /** Supplier 鲜达批发 and one stock-in from it: 可乐 10 × 2 + 雪碧 10 × 3 = ¥50. */
    private String seedOrder() {
        seedGoods();
        ApiClient a = admin();
        // Saving with id 0 creates a new supplier. Its new id links the stock-in so the supplier's
        // payable grows by the order total.
        long id = new SupplierRepository(a).save(0, "鲜达批发", "", "", "").id;
        return new PurchaseRepository(a).stockInBatch(id, "鲜达批发", "手工选品", "", Arrays.asList(
                new PurchaseRepository.BatchItem("G001", 10, 2), new PurchaseRepository.BatchItem("G002", 10, 3))).orderNo;
    }

    @Test
    public void severalLinesAreStockedInFromASupplier() {
        seedGoods();
        new SupplierRepository(admin()).save(0, "鲜达批发", "", "", "");
        StockActivity a = open(StockActivity.class);
        View root = a.getWindow().getDecorView();
        click(root, R.id.btnBatchPick);
        Dialog b = dialogWith("批量选品（勾选后加入明细）");
        // Both seeded goods must be listed before select-all is clicked. Otherwise the selection
        // would cover fewer rows.
        waitFor(() -> ((ListView) b.findViewById(R.id.lvBatchGoods)).getCount() == 2);
        click(dv(b), R.id.btnBatchSelectAll);
        click(dv(b), R.id.btnBatchAdd);
        LinearLayout lines = a.findViewById(R.id.boxLines);
        waitFor(() -> lines.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            type(lines.getChildAt(i), R.id.etLineQty, "10");
            type(lines.getChildAt(i), R.id.etLinePrice, String.valueOf(i + 2));
        }
        click(root, R.id.btnSubmit);
        // Submitting before a supplier is chosen is refused, and the entered lines stay in place
        // for the retry.
        assertEquals("请先选择供应商（必填）", ShadowToast.getTextOfLatestToast());
        pickFirst("选择供货商（选中后应付款自动挂账）", 1);
        assertEquals("鲜达批发", ((EditText) a.findViewById(R.id.etSupplier)).getText().toString());
        click(root, R.id.btnSubmit);
        assertTrue(texts(dv(dialogWith("入库成功"))).stream().anyMatch(t -> t.contains("共 2 项 / 20 / 金额 ¥50.00")));
        // G002 starts with no stock in this test, so after stocking in 10 its quantity is exactly
        // 10.
        assertEquals(10, new GoodsRepository(admin()).getByBarcode("G002").stockQty, 0);
        // The stock-in amount of 50 is booked as payable against the chosen supplier.
        assertEquals(50, new SupplierRepository(admin()).list("").get(0).payable, 0);
    }

    @Test
    public void purchaseOrdersShowTheirDetailAndArePartlyRefunded() {
        String orderNo = seedOrder();
        StockActivity a = open(StockActivity.class);
        View root = a.getWindow().getDecorView();
        // 历史入库单：选单即载入其明细
        click(root, R.id.btnHistory);
        // Choosing a past order loads its lines into the form as the start of a new order. The old
        // order is not modified.
        pickFirst("选择历史入库单（复用生成新单，老单不动）", 1);
        LinearLayout lines = a.findViewById(R.id.boxLines);
        waitFor(() -> lines.getChildCount() == 2);
        assertEquals("10", ((EditText) lines.getChildAt(0).findViewById(R.id.etLineQty)).getText().toString());

        click(root, R.id.tabRefund);
        click(root, R.id.btnRefundPickOrder);
        pickFirst("选择原入库单（载入可退明细）", 1);
        LinearLayout refund = a.findViewById(R.id.boxRefundLines);
        // The refund lines and the order header load on their own, so both are awaited together.
        waitFor(() -> refund.getChildCount() == 2 && text(root, R.id.tvRefundOrderInfo).contains(orderNo));
        type(refund.getChildAt(0), R.id.etRefundQty, "11");
        click(root, R.id.btnRefundSubmit);
        // The original line received 10, so 11 is over the refundable amount. The error names the
        // row number and its limit.
        assertEquals("第 1 行超过可退数量（10）", ShadowToast.getTextOfLatestToast());
        type(refund.getChildAt(0), R.id.etRefundQty, "4");
        click(root, R.id.btnRefundSubmit);
        // 返回键关掉结果框也清空退货明细，再提交不会重复退货
        dialogWith("退货成功").cancel();
        // After the result dialog is cancelled, the refund box falls back to one child and the
        // header no longer names the order.
        waitFor(() -> refund.getChildCount() == 1 && !text(root, R.id.tvRefundOrderInfo).contains(orderNo));
        // G001 had 10 in stock, and returning 4 leaves 6.
        assertEquals(6, new GoodsRepository(admin()).getByBarcode("G001").stockQty, 0);
        // The payable drops by the returned value, 4 × 2 = 8, so 50 becomes 42.
        assertEquals(42, new SupplierRepository(admin()).list("").get(0).payable, 0);
    }

    @Test
    public void suppliersAreAddedEditedPaidAndShownInDetail() {
        StockActivity a = open(StockActivity.class);
        View root = a.getWindow().getDecorView();
        click(root, R.id.tabSuppliers);
        waitFor(() -> a.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        click(root, R.id.btnAdd);
        Dialog e = dialogWith("新建供货商");
        // Saving with an empty name shows a toast and keeps the dialog open, so the same dialog
        // takes the name next.
        press(e, DialogInterface.BUTTON_POSITIVE);
        assertEquals("供货商名称不能为空", ShadowToast.getTextOfLatestToast());
        type(dv(e), R.id.etSupName, "鲜达批发");
        press(e, DialogInterface.BUTTON_POSITIVE);
        LinearLayout list = a.findViewById(R.id.boxList);
        waitFor(() -> list.getChildCount() == 1);

        long id = new SupplierRepository(admin()).list("").get(0).id;
        seedGoods();
        // A stock-in of 10 × 5 = 50 from the new supplier. The search click then reloads the list
        // so the payable appears.
        new PurchaseRepository(admin()).stockInBatch(id, "鲜达批发", "手工选品", "", Arrays.asList(
                new PurchaseRepository.BatchItem("G001", 10, 5)));
        click(root, R.id.btnSearch);
        waitFor(() -> texts(list).contains("¥50.00"));
        click(list.getChildAt(0), R.id.btnSupPay);
        Dialog p = dialogWith("付款登记");
        // The payment field is prefilled with the full amount owed.
        assertEquals("50.00", ((EditText) p.findViewById(R.id.etPayAmount)).getText().toString());
        type(dv(p), R.id.etPayAmount, "20");
        press(p, DialogInterface.BUTTON_POSITIVE);
        // Paying 20 of the 50 owed leaves 30.
        waitFor(() -> texts(list).contains("¥30.00"));

        click(list.getChildAt(0), R.id.btnSupDetail);
        // The detail title sums the supplier's history: purchases 50, payments 20, and payable 50
        // − 20 = 30.
        Dialog d = dialogWith("累计进货 ¥50.00 · 累计付款 ¥20.00 · 应付 ¥30.00");
        assertEquals(1, ((LinearLayout) d.findViewById(R.id.linDetOrders)).getChildCount());
        // The neutral button of the detail dialog opens the edit form for the same supplier.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        Dialog ed = dialogWith("编辑供货商");
        type(dv(ed), R.id.etSupContact, "王经理");
        press(ed, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(list).contains("王经理"));
    }

    @Test
    public void aStockCheckIsLoggedAndWarningsAndFlowsAreListed() {
        seedOrder();
        GoodsRepository goods = new GoodsRepository(admin());
        Goods g = goods.getByBarcode("G002");
        // A warning level of 20 puts G002's stock of 10 under it, which gives the one warning row
        // checked below.
        g.warnQty = 20;
        goods.save(g);
        StockActivity a = open(StockActivity.class);
        View root = a.getWindow().getDecorView();
        click(root, R.id.tabCheck);
        type(root, R.id.etCheckBarcode, "G001");
        click(root, R.id.btnCheckAdd);
        Dialog q = dialogWith("录入实盘数量");
        // An empty quantity is refused. The hint says that 0 is an accepted count.
        press(q, DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入实盘数量（可为 0）", ShadowToast.getTextOfLatestToast());
        type(dv(q), R.id.etCheckDlgQty, "8");
        press(q, DialogInterface.BUTTON_POSITIVE);
        click(root, R.id.btnCheckSubmit);
        dialogWith("盘点完成：共 1 项，调整 1 项").dismiss();
        // The count of 8 replaces the stock of 10, so one line is adjusted.
        assertEquals(8, goods.getByBarcode("G001").stockQty, 0);

        click(root, R.id.tabCheckLog);
        waitFor(() -> count(root, R.id.rvCheckOrders) == 1);
        // The log row must be laid out before its view can be clicked, since getChildAt reads
        // attached views only.
        later();
        ((RecyclerView) a.findViewById(R.id.rvCheckOrders)).getChildAt(0).performClick();
        ListView detail = dialogWith("盘点明细").findViewById(R.id.lvCheckDetail);
        assertEquals(1, detail.getCount());

        click(root, R.id.tabWarning);
        waitFor(() -> count(root, R.id.rvWarning) == 1);
        click(root, R.id.tabFlow);
        // Three flow entries are expected: the two stock-in lines plus the stock check adjustment.
        // Filtering by G001 leaves its stock-in and its adjustment.
        waitFor(() -> count(root, R.id.rvFlow) == 3);
        type(root, R.id.etFlowBarcode, "G001");
        click(root, R.id.btnFlowQuery);
        waitFor(() -> count(root, R.id.rvFlow) == 2);
    }

    @Test
    public void aPhotoOfAPurchaseSheetGoesThroughTheOcrEngine() throws Exception {
        StockActivity a = open(StockActivity.class);
        a.findViewById(R.id.btnCapture).performClick();
        // The capture button launches the image-capture intent for a result, and the test answers
        // it itself below.
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // The camera writes its photo to EXTRA_OUTPUT, the file under cache/capture/.
        File photo = new File(a.getCacheDir(), "capture").listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 40 × 20 PNG is a valid image that holds no text to recognise.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        // The stand-in recogniser reads no text from it.
        waitFor(() -> "未从照片中识别到商品明细，可重拍或改用首字母补录".equals(ShadowToast.getTextOfLatestToast()));
    }
}

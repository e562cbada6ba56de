/*
 * Checks ReportActivity against one fixed data set, which seed writes through the repositories
 * before the screen opens. A test logs in with appLogin, builds the activity from a plain intent,
 * and switches report types by clicking the type bar. pick waits for the new header before any
 * rows are read. Rows and the totals line are read as the string arrays and cell texts the screen
 * renders, while export and the login and permission gates are checked through started intents and
 * the content resolver.
 */
package com.pos.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.MemberRepository;
import com.pos.standalone.data.repository.PurchaseRepository;
import com.pos.standalone.data.repository.RoleRepository;
import com.pos.standalone.data.repository.SaleRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 报表中心：Login 的登录代码 → 按 Main 的方式打开 ReportActivity，数据先经 API 造好。 */
public class ReportActivityTest extends AppTestBase {

    /** 两件商品入库，会员开卡充值 100，两笔销售（一笔挂会员且薯片 8→7 改价），再兑换 1 件薯片（5 分）。 */
    private void seed() {
        // Stock-in adds 10 colas at cost 2 and 5 chips at cost 3. The first sale sells 2 colas at
        // 5 and one chips at 7 with the member attached. The second sells one cola at 5 with no
        // member. The member then exchanges one chips under the points_exchange rule of 5.
        ApiClient a = admin();
        GoodsRepository goods = new GoodsRepository(a);
        goods.save(goods("G001", "可乐", 2, 5));
        goods.save(goods("G002", "薯片", 3, 8));
        new PurchaseRepository(a).stockInBatch(0, "鲜达批发", "", "", Arrays.asList(
                new PurchaseRepository.BatchItem("G001", 10, 2), new PurchaseRepository.BatchItem("G002", 5, 3)));
        MemberRepository m = new MemberRepository(a);
        m.saveRule(new MemberRepository.Rule("points_rate", "1", "1"));
        m.saveRule(new MemberRepository.Rule("points_exchange", "G002", "5"));
        m.register("13800000001", "张三", "后台", false, 0, "现金");
        m.recharge("13800000001", 100, "现金");
        SaleRepository s = new SaleRepository(a);
        s.checkout(Arrays.asList(new SaleRepository.CheckoutItem("G001", 5, 2),
                new SaleRepository.CheckoutItem("G002", 7, 1)), 0, "现金", "13800000001");
        s.checkout(Collections.singletonList(new SaleRepository.CheckoutItem("G001", 5, 1)), 0, "现金", null);
        m.exchange("13800000001", "G002");
    }

    /**
     * Here the third argument is cost and the fourth is sale price, so G001 costs 2 and sells at
     * 5.
     */
    private static Goods goods(String barcode, String name, double cost, double sale) {
        Goods g = new Goods();
        g.barcode = barcode; g.name = name; g.category = "零食"; g.unit = "个";
        g.costPrice = cost; g.salePrice = sale;
        return g;
    }

    private ReportActivity open() {
        return Robolectric.buildActivity(ReportActivity.class, new Intent(app(), ReportActivity.class)).setup().get();
    }

    private static ListView rows(Activity a) { return a.findViewById(R.id.lvRows); }

    private static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /** 选类型并等到本类型的表头到位（每个类型的表头不同）。 */
    private static void pick(Activity a, int type) {
        LinearLayout head = a.findViewById(R.id.tbHeader);
        // The header text is captured before the click, so the wait ends only when that text
        // changes. Two types with equal headers would never end the wait in a change.
        String before = String.join(",", texts(head));
        ((ViewGroup) a.findViewById(R.id.typeBar)).getChildAt(type).performClick();
        waitFor(() -> !String.join(",", texts(head)).equals(before));
    }


    @Test
    public void eachReportShowsRowsAndTotalsForTheRange() {
        seed();
        appLogin("admin", "123456");
        ReportActivity a = open();
        // Each row of totals is the expected totals line for the type at that index in the type
        // bar, paired with rowCounts at the same index. For type 0 the seed gives 2 + 1 + 1 = 4
        // units, a list value of 5 × 3 + 8 = 23, 1 off from the 8 → 7 price change, and 22 paid.
        String[][] totals = {
                {"合计", "", "4", "23", "1", "22"},
                {"合计", "", "", "", "4", "", "23", "1", "22", ""},
                {"合计", "", "", "", "", "", "-1", ""},
                {"合计", "", "", "", "100", "0", "", ""},
                {"合计", "", "", "+12", "", "", "", "", ""},
                {"合计", "", "1", "17", "0", "17"},
                {"合计", "", "", "", "17", "", "17", "0", ""},
                {"合计", "", "", "", "", "5", "", ""},
                {"合计", "", "", "0", "0", "15", "", "35", "5", "", "12", "10", "", "23"},
                {"合计", "", "", "0", "15", "5", "10"},
                {"合计", "", "", "", "10", "", "23", "", "", ""},
                {"合计", "", "", "10", "", "", "23", "", ""}};
        int[] rowCounts = {2, 3, 1, 1, 2, 1, 1, 1, 2, 2, 6, 2};
        // Type 0 shows when the screen opens, so the first pass skips pick. Every pass waits for
        // its expected row count before it reads the totals.
        waitFor(() -> rows(a).getCount() == 2);
        for (int t = 0; t < totals.length; t++) {
            if (t > 0) pick(a, t);
            final int n = rowCounts[t];
            waitFor(() -> rows(a).getCount() == n);
            assertArrayEquals("type " + t, totals[t], texts(a.findViewById(R.id.tbTotal)).toArray());
            // For type 3, the first row's fourth column reads "充值", the member's recharge of 100
            // that also appears in that type's totals.
            if (t == 3) assertEquals("充值", ((String[]) rows(a).getAdapter().getItem(0))[3]);
        }
        // 昨天的范围里没有单据：空表、合计为 0
        pick(a, 0);
        // Yesterday's range holds none of the seeded documents, so the list is empty, the empty
        // view shows, and the quantity total reads "0".
        click(a, R.id.btnYesterday);
        waitFor(() -> rows(a).getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals("0", texts(a.findViewById(R.id.tbTotal)).get(2));
    }

    @Test
    public void goodsAndMemberKeywordsNarrowTheReport() {
        seed();
        appLogin("admin", "123456");
        ReportActivity a = open();
        // The goods keyword "可乐" narrows type 0 to the one row whose first column is G001.
        waitFor(() -> rows(a).getCount() == 2);
        ((EditText) a.findViewById(R.id.etFilter)).setText("可乐");
        click(a, R.id.btnQuery);
        waitFor(() -> rows(a).getCount() == 1);
        assertEquals("G001", ((String[]) rows(a).getAdapter().getItem(0))[0]);
        // 换到会员类报表：商品关键字清空，标签换成会员，会员关键字按手机号/姓名筛
        pick(a, 4);
        // After switching to type 4, the filter label reads "会员" and two rows come back. A name
        // that matches no seeded member then gives zero rows.
        assertEquals("会员", ((TextView) a.findViewById(R.id.tvFilterLabel)).getText().toString());
        waitFor(() -> rows(a).getCount() == 2);
        ((EditText) a.findViewById(R.id.etFilter)).setText("李四");
        click(a, R.id.btnQuery);
        waitFor(() -> rows(a).getCount() == 0);
    }

    @Test
    public void rowsDrillDownToTheGoodsFlows() {
        seed();
        appLogin("admin", "123456");
        ReportActivity a = open();
        waitFor(() -> rows(a).getCount() == 2);
        // Row order is not assumed: the cola row is found by its barcode before clicking. The
        // click opens that goods' sales flow dialog, titled with its name.
        int cola = "G001".equals(((String[]) rows(a).getAdapter().getItem(0))[0]) ? 0 : 1;
        rows(a).performItemClick(null, cola, cola);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> sales = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(sales.contains("单品销售流水 · 可乐"));
        // The dialog is dismissed so the next wait sees the one opened from type 8.
        ShadowDialog.getLatestDialog().dismiss();

        // Type 8 rows open the cost flow. The first row's dialog names the cola and lists a "销售出库"
        // entry from the seeded sales.
        pick(a, 8);
        rows(a).performItemClick(null, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> cost = texts(d.getWindow().getDecorView());
        assertTrue(cost.contains("单品成本流水 · 可乐"));
        assertTrue(cost.contains("销售出库"));
    }

    @Test
    public void exportWritesTheCsvWithABom() {
        seed();
        appLogin("admin", "123456");
        ReportActivity a = open();
        // Export first asks for a target through ACTION_CREATE_DOCUMENT. The test registers a
        // stream for a content URI and returns it as the picker's result, and the screen writes
        // into that stream.
        click(a, R.id.btnExport);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri uri = Uri.parse("content://test/report.csv");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> out.size() > 0);
        byte[] b = out.toByteArray();
        // The first three bytes are checked and then skipped, and the rest is decoded as UTF-8.
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(b, 3));
        String csv = new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        assertTrue(csv.startsWith("日期,单号,条码,名称"));
        // The file has five lines in all. It ends with a totals line whose 23, 1 and 22 match the
        // on-screen type 0 totals.
        assertEquals(5, csv.split("\n").length);
        assertTrue(csv.endsWith("合计,,,,,,23,1,22,9\n"));
    }

    @Test
    public void loginAndExportPermissionGateTheScreen() {
        // With no session, the screen finishes at once and starts LoginActivity.
        PosApp.logout();
        ReportActivity none = open();
        assertTrue(none.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        RoleRepository roles = new RoleRepository(admin());
        // A role holding only BACK_REPORT is created, along with a user for it. Logged in as that
        // user, the export button is gone, while the type 0 header still fills its six cells.
        roles.create("报表员", Collections.singletonList("BACK_REPORT"));
        roles.createUser("rep01", "123456", "报表员");
        appLogin("rep01", "123456");
        ReportActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.btnExport).getVisibility());
        waitFor(() -> texts(a.findViewById(R.id.tbHeader)).size() == 6);
    }
}

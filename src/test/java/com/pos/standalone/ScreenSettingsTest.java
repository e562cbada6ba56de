package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.MemberRepository;
import com.pos.standalone.stubs.UsbPrinterStandin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** OperationLog and ReceiptSettings (with the stand-in USB printer), opened with an admin session as Settings opens them. */
@Config(shadows = UsbPrinterStandin.Connection.class)
public class ScreenSettingsTest extends AppTestBase {

    @Test public void operationLogListsAndFiltersByActionAndDate() {
        ApiClient a = admin();
        Goods g = new Goods();
        g.barcode = "6901"; g.name = "可乐"; g.category = "饮料"; g.unit = "瓶"; g.salePrice = 3;
        new GoodsRepository(a).save(g);
        new MemberRepository(a).register("13800000001", "张三", "后台", false, 0, "现金");
        appLogin("admin", "123456");
        OperationLogActivity log = Robolectric.buildActivity(OperationLogActivity.class).setup().get();
        View root = log.findViewById(android.R.id.content);
        RecyclerView rows = all(root, RecyclerView.class).get(0);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);

        all(root, Spinner.class).get(0).setSelection(1);          // 商品
        Button query = all(root, Button.class).get(1);
        assertEquals("查询", query.getText().toString());
        query.performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);

        all(root, Spinner.class).get(0).setSelection(0);
        all(root, EditText.class).get(0).setText("20000101");
        query.performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        TextView empty = all(root, TextView.class).stream()
                .filter(t -> "暂无日志".contentEquals(t.getText())).findFirst().get();
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test public void receiptSettingsPickTheUsbPrinterAndTestPrint() {
        UsbPrinterStandin.attach(app());
        int before = UsbPrinterStandin.printed().length;
        appLogin("admin", "123456");
        ReceiptSettingsActivity s = Robolectric.buildActivity(ReceiptSettingsActivity.class).setup().get();
        TextView state = s.findViewById(R.id.tvPrinterState);
        waitFor(() -> state.getText().toString().startsWith("打印机：未配置"));
        s.findViewById(R.id.btnTestPrint).performClick();
        waitFor(() -> "请先点「选择 USB 打印机」接入打印机".equals(ShadowToast.getTextOfLatestToast()));

        s.findViewById(R.id.btnPickPrinter).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 0, 0);
        waitFor(() -> state.getText().toString().endsWith("[0FE6:811E] · 已连接（选择未保存）"));

        // An unsaved pick is saved first, with the shop name and charset typed in, then the test
        // page goes out to the printer in that charset and is cut (GS V).
        ((EditText) s.findViewById(R.id.etShopName)).setText("青蝶便利店");
        ((Spinner) s.findViewById(R.id.spCharset)).setSelection(1);   // UTF-8
        s.findViewById(R.id.btnTestPrint).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("测试打印成功"));
        String page = new String(UsbPrinterStandin.printed(), StandardCharsets.ISO_8859_1).substring(before);
        assertTrue(page.contains(new String("青蝶便利店".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
        assertTrue(page.endsWith("\u001dVB\u0000"));

        // 打开钱箱: the drawer pulse (ESC p) goes out through the printer.
        s.findViewById(R.id.btnOpenDrawer).performClick();
        waitFor(() -> new String(UsbPrinterStandin.printed(), StandardCharsets.ISO_8859_1).endsWith("\u001bp\u0000\u0019x"));
        JsonObject cfg = admin().get("/api/settings/receipt", null).getAsJsonObject();
        assertEquals(String.valueOf(UsbPrinterStandin.VID), cfg.get("printerVid").getAsString());
        assertTrue(state.getText().toString().endsWith("· 已连接"));
    }
}

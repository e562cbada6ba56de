/*
 * Drives GoodsManageActivity through Robolectric as a user would and checks each step against the
 * running local API through GoodsRepository. Each test seeds two goods, opens the screen, waits
 * for the list, and then acts through rows and dialogs. later() and settle() let queued
 * main-looper and background work finish between steps.
 */
package com.pos.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pos.standalone.data.repository.GoodsRepository;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** 商品档案：增删改查、附加条码、CSV 导出再导入、服务端改动后列表刷新。 */
public class BackofficeGoodsTest extends BackofficeBase {

    /**
     * later() first lets pending taps and delays pass. The method then returns the row with a text
     * starting with name, and a missing row fails the test.
     */
    private static View row(RecyclerView rv, String name) {
        later();
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).stream().anyMatch(t -> t.startsWith(name))) return rv.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static void type(Dialog d, int id, String s) { ((EditText) d.findViewById(id)).setText(s); }

    @Test
    public void goodsAreAddedEditedSearchedAndDeleted() {
        seedGoods();
        GoodsManageActivity a = open(GoodsManageActivity.class);
        View root = a.getWindow().getDecorView();
        RecyclerView rv = a.findViewById(R.id.rvGoods);
        // The list loads in the background, so rows are touched only once both seeded goods are
        // shown.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        // A failed save that is then cancelled leaves the item as it was saved.
        later();
        row(rv, "可乐").performClick();
        Dialog d = dialogWith("编辑商品");
        type(d, R.id.etName, "");
        type(d, R.id.etSale, "9");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // With the name emptied, pressing save shows an error dialog instead of saving. Cancelling
        // afterwards must leave the stored sale price at 5, not the typed 9.
        dialogWith("名称不能为空").dismiss();
        d.cancel();
        later();
        row(rv, "可乐").performClick();
        d = dialogWith("编辑商品");
        assertEquals("5", text(d.getWindow().getDecorView(), R.id.etSale));
        d.cancel();

        later();
        click(root, R.id.btnAdd);
        d = dialogWith("新增商品");
        type(d, R.id.etBarcode, "G003");
        type(d, R.id.etSale, "2");
        press(d, DialogInterface.BUTTON_POSITIVE);
        dialogWith("名称不能为空").dismiss();
        // The add dialog stays open after a validation error, so the test fixes the name and saves
        // again from the same dialog.
        assertTrue(d.isShowing());
        type(d, R.id.etName, "矿泉水");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        GoodsRepository repo = new GoodsRepository(admin());
        assertEquals("KQS", repo.getByBarcode("G003").shortName);

        later();
        row(rv, "矿泉水").performClick();
        d = dialogWith("编辑商品");
        type(d, R.id.etSale, "2.5");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The edit is saved in the background, so the test polls the repository until the new
        // price appears.
        waitFor(() -> repo.getByBarcode("G003").salePrice == 2.5);

        ((EditText) a.findViewById(R.id.etKeyword)).setText("kqs");
        click(root, R.id.btnSearch);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        later();
        row(rv, "矿泉水").findViewById(R.id.btnDelete).performClick();
        press(dialogWith("确定删除商品【矿泉水】"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        // With the last item deleted, the empty-state view must become visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void aliasesAndACsvExportedThenImported() {
        seedGoods();
        GoodsManageActivity a = open(GoodsManageActivity.class);
        RecyclerView rv = a.findViewById(R.id.rvGoods);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        row(rv, "可乐").performClick();
        Dialog d = dialogWith("编辑商品");
        // The test waits until the add-alias button is enabled before typing an alias.
        waitFor(() -> d.findViewById(R.id.btnAddAlias).isEnabled());
        type(d, R.id.etAliasBarcode, "A001");
        click(d.getWindow().getDecorView(), R.id.btnAddAlias);
        waitFor(() -> ((LinearLayout) d.findViewById(R.id.llAliases)).getChildCount() == 1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        GoodsRepository repo = new GoodsRepository(admin());
        waitFor(() -> repo.lookup("A001").exists);
        // The alias barcode A001 must resolve to G001, the item it was added to.
        assertEquals("G001", repo.lookup("A001").goods.get(0).barcode);

        a.findViewById(R.id.btnExport).performClick();
        // Export asks for a target file. The test answers that request with a content URI backed
        // by an in-memory stream.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = Uri.parse("content://test/goods.csv");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(out, bytes);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(out));
        waitFor(() -> bytes.size() > 0);
        byte[] b = bytes.toByteArray();
        // The export must begin with the UTF-8 byte order mark EF BB BF, which is skipped before
        // reading the text.
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(b, 3));
        String csv = new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        assertTrue(csv.contains("G001,可乐"));

        a.findViewById(R.id.btnImport).performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri in = Uri.parse("content://test/in.csv");
        // The edited file renames G001, adds G009, repeats G009, and gives G010 an x in its sixth
        // field. The result dialog must report five rows, three succeeding and two failing, and
        // three goods must then be listed.
        String edited = csv.replace("G001,可乐", "G001,可口可乐") + "G009,橙汁\nG009,重复\nG010,苹果,,,,x\n";
        shadowOf(a.getContentResolver()).registerInputStream(in, new ByteArrayInputStream(edited.getBytes(StandardCharsets.UTF_8)));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(in));
        dialogWith("共 5 行：成功 3，失败 2");
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("可口可乐", repo.getByBarcode("G001").name);
    }

    @Test
    public void theListFollowsChangesMadeOnTheServer() {
        seedGoods();
        GoodsManageActivity a = open(GoodsManageActivity.class);
        RecyclerView rv = a.findViewById(R.id.rvGoods);
        settle();
        // Goods saved through the API, not through the screen, must still appear in the list.
        new GoodsRepository(admin()).save(goods("G004", "红茶", 2, 4));
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        settle();
        new GoodsRepository(admin()).delete("G004");
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
    }

    /** Lets the screen's queued loads (first list, change baseline, spinner reloads) finish first. */
    private static void settle() {
        // Flushes delayed main-thread work first.
        later();
        boolean[] done = {false};
        // Then queues a marker task through PosApp.exec and runs the main looper until that task
        // has run.
        PosApp.exec(() -> done[0] = true);
        waitFor(() -> done[0]);
    }
}

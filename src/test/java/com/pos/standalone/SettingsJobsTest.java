/*
 * Drives settings jobs the way the screens run them. The admin logs in, Main is built, and the
 * settings card is followed to SettingsActivity; role management is followed from there in turn.
 * Controls are mostly found by their visible text or hint through withText and field, and dialogs
 * and document pickers are awaited through dialog and picker. Backend effects are checked through
 * repositories or through sales made with PosApp.api(), the client of the logged-in session.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.PurchaseRepository;
import com.pos.standalone.data.repository.SaleRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/** Login → Main → 系统设置 (and 角色权限), each job as the screens run it. */
public class SettingsJobsTest extends AppTestBase {

    @Before public void noLicenceServer() { closedLicenceServer(); }

    /**
     * Logs in through the login screen and waits for it to finish. Main is then built with no
     * intent and relies on the session the login created.
     */
    private static MainActivity main(String user, String password) {
        waitFor(loginScreen(user, password)::isFinishing);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the activity the clicked view asks for, with the intent it sent. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from, View click) {
        // The activity class is loaded by name from the started intent. A missing class becomes an
        // AssertionError, so the test fails instead of throwing a checked exception.
        click.performClick();
        Intent i = shadowOf(from).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    private SettingsActivity settings() {
        MainActivity m = main("admin", "123456");
        GridLayout grid = m.findViewById(R.id.gridMenu);
        return follow(m, grid.getChildAt(cardTitles(m).indexOf("系统设置")));
    }

    private static TextView withText(View root, String text) {
        // EditTexts are skipped so typed text never matches a label. Null is returned when no view
        // shows exactly the text, and the waits below rely on that.
        for (TextView t : all(root, TextView.class)) if (!(t instanceof EditText) && text.contentEquals(t.getText())) return t;
        return null;
    }

    private static View root(Activity a) { return a.findViewById(android.R.id.content); }

    private static EditText field(Activity a, String hint) {
        // Fields are matched by hint. A missing hint fails with the hint as the message.
        for (EditText e : all(root(a), EditText.class)) if (hint.contentEquals(e.getHint())) return e;
        throw new AssertionError(hint);
    }

    private static void toast(String text) { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    private static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The next document picker the screen opened (earlier plain starts are passed over). */
    private static ShadowActivity.IntentForResult picker(Activity a, String action) {
        // A one-slot array holds the match because the lambda cannot assign a local variable. Each
        // poll pops the next for-result start, so any start whose action differs is dropped and
        // the wait goes on.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null && action.equals(r[0].intent.getAction()));
        return r[0];
    }

    private static void sell(String payMethod) {
        // Sells one G001 at 5 with the given pay method and no member, through the current
        // session. A refused method surfaces as ApiException.
        new SaleRepository(PosApp.api()).checkout(
                Collections.singletonList(new SaleRepository.CheckoutItem("G001", 5, 1)), 0, payMethod, null);
    }

    @Test public void addedPayMethodSellsUntilDisabled() {
        Goods g = new Goods();
        g.barcode = "G001"; g.name = "可乐"; g.category = "饮料"; g.unit = "瓶"; g.costPrice = 2; g.salePrice = 5;
        new GoodsRepository(admin()).save(g);
        // Ten units are stocked in at cost 2 before any sale.
        new PurchaseRepository(admin()).stockInBatch(0, "鲜达批发", "", "", Collections.singletonList(
                new PurchaseRepository.BatchItem("G001", 10, 2)));
        SettingsActivity s = settings();
        // The new pay method is typed into the field with that hint and added. Once its row shows,
        // a sale with it succeeds.
        field(s, "新支付方式名称").setText("购物卡");
        withText(root(s), "添加支付方式").performClick();
        waitFor(() -> withText(root(s), "购物卡") != null);
        sell("购物卡");

        // The stop button sits in the same row as the method's label. Once the method is disabled,
        // the label gains "（已停用）" and a sale with it is refused with a message starting "不支持的支付方式:
        // 购物卡".
        ViewGroup row = (ViewGroup) withText(root(s), "购物卡").getParent();
        withText(row, "停用").performClick();
        waitFor(() -> withText(root(s), "购物卡（已停用）") != null);
        try { sell("购物卡"); fail(); }
        catch (ApiException e) { assertTrue(e.getMessage().startsWith("不支持的支付方式: 购物卡")); }
    }

    @Test public void newRoleUserSeesOnlyItsCardsAndTakesAResetPassword() {
        SettingsActivity s = settings();
        RoleActivity r = follow(s, withText(root(s), "角色权限"));
        ViewGroup roles = r.findViewById(R.id.rvRoles);
        // Two built-in roles are listed at first, and the first one has its delete button hidden.
        waitFor(() -> roles.getChildCount() == 2);
        // Built-in roles are locked: no delete button.
        assertEquals(View.GONE, roles.getChildAt(0).findViewById(R.id.btnRoleDelete).getVisibility());

        r.findViewById(R.id.btnAddRole).performClick();
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.etRoleName)).setText("店长");
        // Clear unchecks everything, then only POS_FLOW_QUERY and BACK_MEMBER are checked, so the
        // counter reads 2 of 24.
        edit.findViewById(R.id.btnPermClear).performClick();
        for (CheckBox cb : all(edit.findViewById(R.id.llRolePerms), CheckBox.class))
            cb.setChecked(cb.getText().toString().matches("POS_FLOW_QUERY|BACK_MEMBER"));
        assertEquals("已选 2 / 24", ((TextView) edit.findViewById(R.id.tvPermCount)).getText().toString());
        edit.findViewById(R.id.btnRoleEditSave).performClick();
        // Saving adds a third role to the list.
        waitFor(() -> roles.getChildCount() == 3);

        r.findViewById(R.id.btnUsers).performClick();
        Dialog users = dialog();
        users.findViewById(R.id.btnAddUser).performClick();
        Dialog create = dialog();
        ((EditText) create.findViewById(R.id.etNewUserName)).setText("zhang");
        ((EditText) create.findViewById(R.id.etNewUserPwd)).setText("111111");
        Spinner sp = create.findViewById(R.id.spNewUserRole);
        // The role spinner is set to the new role by matching the item text.
        for (int i = 0; i < sp.getCount(); i++) if ("店长".equals(sp.getItemAtPosition(i))) sp.setSelection(i);
        create.findViewById(R.id.btnCreateOk).performClick();
        LinearLayout list = users.findViewById(R.id.llUserList);
        // The user's name label sits two levels below the clickable row, so its grandparent is
        // clicked to open that user's actions.
        waitFor(() -> withText(list, "zhang") != null);

        ((View) withText(list, "zhang").getParent().getParent()).performClick();
        Dialog act = dialog();
        ((EditText) act.findViewById(R.id.etUserNewPwd)).setText("222222");
        // Resetting the password to 222222 shows a toast. After logout, the old password is
        // refused and the new one logs in to just three cards.
        act.findViewById(R.id.btnUserResetPwd).performClick();
        toast("密码已重置");

        PosApp.logout();
        LoginActivity old = loginScreen("zhang", "111111");
        waitFor(() -> old.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(View.VISIBLE, old.findViewById(R.id.tvError).getVisibility());
        assertEquals(List.of("销售流水", "会员管理", "问题反馈"), cardTitles(main("zhang", "222222")));
    }

    @Test public void masterModeShowsInTheStatusLineAfterARestart() throws Exception {
        SettingsActivity s = settings();
        // Selection 1 of the first spinner is saved as the run mode. The toast says it takes
        // effect after a restart, so the server is stopped and the app's onCreate is run again.
        all(root(s), Spinner.class).get(0).setSelection(1);
        withText(root(s), "保存运行模式").performClick();
        toast("已保存，重启应用后生效");
        stopServer();
        app().onCreate();
        // The status line then names API port 18080 and master mode, and the API answers again.
        assertTrue(PosApp.statusText().startsWith("API 服务运行中:0.0.0.0:18080 模式:主机"));
        assertNotNull(admin().get("/api/license/status", null));
    }

    @Test public void backupExportAsksThePasswordAndImportRestoresIt() {
        GoodsRepository goods = new GoodsRepository(admin());
        Goods g = new Goods();
        g.barcode = "G001"; g.name = "可乐"; g.category = "饮料"; g.unit = "瓶"; g.salePrice = 5;
        goods.save(g);
        SettingsActivity s = settings();
        withText(root(s), "导出备份").performClick();
        // Exporting a backup asks for the login password. 000000 is refused with a toast, and
        // 123456 opens the create-document picker.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etPromptInput)).setText("000000");
        d.findViewById(R.id.btnPromptOk).performClick();
        toast("操作失败: 敏感操作需要重新验证登录密码");
        ((EditText) d.findViewById(R.id.etPromptInput)).setText("123456");
        d.findViewById(R.id.btnPromptOk).performClick();
        ShadowActivity.IntentForResult save = picker(s, Intent.ACTION_CREATE_DOCUMENT);
        Uri out = Uri.parse("content://test/backup.json");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(s.getContentResolver()).registerOutputStream(out, bytes);
        // The registered stream is handed back as the picked document, and the export is written
        // into it.
        shadowOf(s).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(out));
        toast("备份已导出");

        // g is changed to G002 and saved after the export, so the live data now differs from the
        // backup.
        g.barcode = "G002"; g.name = "雪碧";
        goods.save(g);
        // Import asks for confirmation first, then opens the open-document picker. The picker is
        // answered with the exported bytes.
        withText(root(s), "导入备份").performClick();
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult open = picker(s, Intent.ACTION_OPEN_DOCUMENT);
        Uri in = Uri.parse("content://test/in.json");
        shadowOf(s.getContentResolver()).registerInputStream(in, new ByteArrayInputStream(bytes.toByteArray()));
        shadowOf(s).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(in));
        toast("备份已导入");
        // After the import, G001 from the backup is present and G002, saved after the export, is
        // gone.
        assertNotNull(goods.getByBarcode("G001"));
        assertNull(goods.getByBarcode("G002"));
    }
}

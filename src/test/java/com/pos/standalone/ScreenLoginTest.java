/*
 * Starts LoginActivity, MainActivity and TrialExpiredActivity the way the app does, then checks
 * what each shows and which activity it starts next. closedLicenceServer runs before every test.
 * Most tests log in through loginScreen and wait for that screen to finish before building Main.
 * next pops the next started intent, so each check after an action reads the start that action
 * caused.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.data.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Login, Main and TrialExpired, started as the app starts them. */
public class ScreenLoginTest extends AppTestBase {

    @Before public void noLicenceServer() { closedLicenceServer(); }

    private static <T extends Activity> T open(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started, so an assertion on it fails as a mismatch rather
        // than as a NullPointerException.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void loginRefusesEmptyAndWrongInputThenOpensMain() {
        // An empty password is refused at once with the message, and the trial info shows 30 days
        // left.
        LoginActivity a = loginScreen("admin", "");
        assertEquals("用户名和密码不能为空", text(a, R.id.tvError));
        waitFor(() -> text(a, R.id.tvTrialInfo).equals("试用期剩余 30 天"));

        ((EditText) a.findViewById(R.id.etPassword)).setText("654321");
        // A wrong password re-enables the login button when its attempt ends. The error stays
        // visible and no session is created.
        a.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> a.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvError).getVisibility());
        assertFalse(PermissionManager.get().isLoggedIn());

        // The register and forgot-password buttons each start their own screen.
        a.findViewById(R.id.btnRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), next(a));
        a.findViewById(R.id.btnForgot).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), next(a));

        ((EditText) a.findViewById(R.id.etPassword)).setText("123456");
        // The right password finishes Login and starts Main.
        a.findViewById(R.id.btnLogin).performClick();
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), next(a));
    }

    @Test public void mainShowsEveryCardToAdminOpensThemAndLogsOut() {
        waitFor(loginScreen("admin", "123456")::isFinishing);
        // An admin sees all eight cards in this order. Index 6, the settings card, opens
        // SettingsActivity, and logout ends the session, starts Login and finishes Main.
        MainActivity m = open(MainActivity.class);
        assertEquals(List.of("收银开单", "销售流水", "商品档案", "进销存", "会员管理", "报表中心", "系统设置", "问题反馈"),
                cardTitles(m));
        ((ViewGroup) m.findViewById(R.id.gridMenu)).getChildAt(6).performClick();
        assertEquals(SettingsActivity.class.getName(), next(m));
        m.findViewById(R.id.btnLogout).performClick();
        assertFalse(PermissionManager.get().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), next(m));
        assertTrue(m.isFinishing());
    }

    @Test public void changePasswordRefusesAMismatchThenTakesTheNewOne() {
        waitFor(loginScreen("admin", "123456")::isFinishing);
        MainActivity m = open(MainActivity.class);
        m.findViewById(R.id.btnChangePwd).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The change-password dialog's three fields are taken in layout order: current, new and
        // confirm.
        List<EditText> f = all(d.getWindow().getDecorView(), EditText.class);
        f.get(0).setText("123456"); f.get(1).setText("abcdef"); f.get(2).setText("abcdeg");
        // Mismatched new and confirm values give a toast and leave the dialog open. Once they
        // match, the dialog closes, and after logout only the new password logs in.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        f.get(2).setText("abcdef");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing());
        PosApp.logout();
        waitFor(loginScreen("admin", "abcdef")::isFinishing);
        assertEquals("admin", PermissionManager.get().username());
    }

    @Test public void aRevokedLicenceLocksMainAndTrialExpiredRechecks() {
        waitFor(loginScreen("admin", "123456")::isFinishing);
        ApiClient a = admin();
        // The machine code is read from the licence status and then revoked remotely with a
        // reason.
        String mc = a.get("/api/license/status", null).getAsJsonObject().get("machineCode").getAsString();
        JsonObject b = new JsonObject();
        b.addProperty("machineCode", mc);
        b.addProperty("reason", "服务商终止");
        a.post("/api/license/remote-revoke", b);
        // Main, opened after the revoke, logs out, finishes and starts TrialExpiredActivity. That
        // screen shows the reason extra from its intent, the machine code and the title "授权已终止".
        MainActivity m = open(MainActivity.class);
        waitFor(m::isFinishing);
        assertFalse(PermissionManager.get().isLoggedIn());
        Intent locked = shadowOf(m).getNextStartedActivity();
        assertEquals(TrialExpiredActivity.class.getName(), locked.getComponent().getClassName());

        TrialExpiredActivity t = Robolectric.buildActivity(TrialExpiredActivity.class, locked).setup().get();
        assertEquals(locked.getStringExtra("reason"), text(t, R.id.tvMessage));
        waitFor(() -> text(t, R.id.tvMachineCode).equals(mc));
        assertEquals("授权已终止", text(t, R.id.tvTitle));
        // With no grant to pick up, rechecking shows a toast and keeps the screen open.
        t.findViewById(R.id.btnRecheck).performClick();
        waitFor(() -> "暂未收到服务商的授权，请联系服务商设定使用期限".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(t.isFinishing());
        t.findViewById(R.id.btnRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), next(t));
        // Login sends a locked device to the same screen.
        LoginActivity l = open(LoginActivity.class);
        // A fresh Login on the locked device also finishes at once and starts
        // TrialExpiredActivity.
        waitFor(l::isFinishing);
        assertEquals(TrialExpiredActivity.class.getName(), next(l));
    }
}

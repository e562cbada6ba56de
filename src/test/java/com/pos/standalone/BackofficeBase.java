package com.pos.standalone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.AuthRepository;
import com.pos.standalone.data.repository.GoodsRepository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the Backoffice*Test classes (issue 6): log in as LoginActivity does, open a screen as Main does. */
abstract class BackofficeBase extends AppTestBase {

    /** LoginActivity.doLogin's steps after the licence check. */
    static void appLogin(String user, String password) {
        AuthRepository.LoginResult r = new AuthRepository(PosApp.api()).login(user, password);
        PermissionManager.get().setSession(r.token, r.username, r.role, r.permissions);
        PosApp.useUserToken(r.token);
    }

    /** Main starts each card with a plain Intent. */
    <T extends Activity> T open(Class<T> c) {
        appLogin("admin", "123456");
        return Robolectric.buildActivity(c, new Intent(app(), c)).setup().get();
    }

    static Goods goods(String barcode, String name, double cost, double sale) {
        Goods g = new Goods();
        g.barcode = barcode; g.name = name; g.category = "饮料"; g.unit = "瓶";
        g.costPrice = cost; g.salePrice = sale;
        return g;
    }

    void seedGoods() {
        GoodsRepository r = new GoodsRepository(admin());
        r.save(goods("G001", "可乐", 2, 5));
        r.save(goods("G002", "雪碧", 3, 6));
    }

    /** Lets TapGuard's 600 ms lock and the screens' short delays pass. */
    static void later() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /** Waits for the newest dialog to show a text. */
    static Dialog dialogWith(String text) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of either AlertDialog kind (GoodsManage and Member use the framework's). */
    static void press(Dialog d, int which) {
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        later();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (View x : all(v, View.class)) if (x instanceof TextView) out.add(((TextView) x).getText().toString());
        return out;
    }

    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static void click(View root, int id) { root.findViewById(id).performClick(); }
}

package com.pos.standalone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Shared steps of the Backoffice*Test classes: open a screen as Main does, work its dialogs. */
abstract class BackofficeBase extends AppTestBase {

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

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static void click(View root, int id) { root.findViewById(id).performClick(); }
}

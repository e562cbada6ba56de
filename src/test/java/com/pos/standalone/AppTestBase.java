package com.pos.standalone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.repository.AuthRepository;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app as Robolectric starts it: PosApp is created from the
 * manifest (fresh database, API server on 127.0.0.1:18080). Each test stops that server afterwards,
 * because the next test's PosApp binds the same port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String BASE = "http://127.0.0.1:18080";

    protected PosApp app() { return (PosApp) RuntimeEnvironment.getApplication(); }

    /** A client of the running API, with no token. */
    protected ApiClient client() { app(); return new ApiClient(BASE); }

    /** A client logged in with the given user (the seeded admin is admin/123456). */
    protected ApiClient login(String user, String password) {
        ApiClient c = client();
        JsonObject b = new JsonObject();
        b.addProperty("username", user);
        b.addProperty("password", password);
        JsonElement r = c.post("/api/auth/login", b);
        c.setToken(r.getAsJsonObject().get("token").getAsString());
        return c;
    }

    protected ApiClient admin() { return login("admin", "123456"); }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the licence server at a closed local port, so each background sync fails at once. */
    protected void closedLicenceServer() {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        b.addProperty("serverUrl", "http://127.0.0.1:9");
        admin().post("/api/license/server-url", b);
        PosApp.logout();
    }

    /** Types into LoginActivity as a user would and presses 登录. */
    protected static LoginActivity loginScreen(String user, String password) {
        LoginActivity a = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) a.findViewById(R.id.etUsername)).setText(user);
        ((android.widget.EditText) a.findViewById(R.id.etPassword)).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    /** LoginActivity.doLogin's steps after the licence check. */
    protected static void appLogin(String user, String password) {
        AuthRepository.LoginResult r = new AuthRepository(PosApp.api()).login(user, password);
        PermissionManager.get().setSession(r.token, r.username, r.role, r.permissions);
        PosApp.useUserToken(r.token);
    }

    /** The views of a type under v, v included, in layout order. */
    protected static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** The titles of Main's cards, in order. */
    protected static List<String> cardTitles(MainActivity m) {
        GridLayout grid = m.findViewById(R.id.gridMenu);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        return out;
    }

    /** The texts of the TextViews under v, in layout order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(v, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    @After
    public void stopServer() throws Exception {
        java.lang.reflect.Field f = PosApp.class.getDeclaredField("apiServer");
        f.setAccessible(true);
        Object server = f.get(app());
        if (server != null) ((fi.iki.elonen.NanoHTTPD) server).stop();
        // Process-wide state that outlives a Robolectric test: the session and FileProvider's roots.
        PermissionManager.get().clear();
        // FileProvider caches its roots per authority for the process; each test has new dirs.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}

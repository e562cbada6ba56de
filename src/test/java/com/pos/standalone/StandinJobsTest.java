package com.pos.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.data.repository.PurchaseRepository;
import com.pos.standalone.data.repository.SaleRepository;
import com.pos.standalone.stubs.LicenceServerStandin;
import com.pos.standalone.stubs.Standins;
import com.pos.standalone.stubs.UsbPrinterStandin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** The app's jobs against the stand-ins of stubs/, pointed at through the app's settings routes. */
@Config(shadows = UsbPrinterStandin.Connection.class)
public class StandinJobsTest extends BackofficeBase {

    /**
     * Each test gets its own folder, removed after the test, so upgrade files written by one test
     * never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Standins standins;

    @Before public void startStandins() throws Exception {
        standins = new Standins(tmp.newFolder("upgrade"));
        standins.pointApp(admin());
    }

    /**
     * Closing here stops each test's servers, so the next test starts with new ones.
     */
    @After public void stopStandins() { standins.close(); }

    /**
     * The view must be an EditText, or the cast throws ClassCastException.
     */
    private static void typeIn(android.app.Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    @Test public void registerAndForgotPasswordShowTheLicenceServersRefusal() {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        typeIn(r, R.id.etShopName, "街角小店");
        typeIn(r, R.id.etPhone, "13800138000");
        click(r.getWindow().getDecorView(), R.id.btnApply);
        // The toast must equal LicenceServerStandin.REFUSAL exactly, not merely contain it.
        waitFor(() -> LicenceServerStandin.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));

        // Without this reset, the wait below would pass at once on the registration's refusal
        // toast.
        ShadowToast.reset();
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // The shop name typed on the register page must show here even though the licence server
        // refused the registration.
        waitFor(() -> text(f.getWindow().getDecorView(), R.id.tvShopName).equals("街角小店"));
        click(f.getWindow().getDecorView(), R.id.btnSubmitRequest);
        waitFor(() -> LicenceServerStandin.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void feedbackIsSubmittedAndListedWithTheVendorsReply() {
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        waitFor(() -> text(f.getWindow().getDecorView(), R.id.tvFbShopInfo).contains("机器码"));
        typeIn(f, R.id.etFbText, "小票打印太淡");
        click(f.getWindow().getDecorView(), R.id.btnSubmitFeedback);
        // The first feedback is numbered 1, and the reply below addresses it by that "1".
        waitFor(() -> text(f.getWindow().getDecorView(), R.id.tvSubmitState).startsWith("提交成功（编号 1）"));
        waitFor(() -> texts(f.findViewById(R.id.llFeedbackList)).contains("小票打印太淡"));

        // The vendor's reply shows only after the refresh button reloads the list.
        standins.licence.reply("1", "已调浓，请重试");
        click(f.getWindow().getDecorView(), R.id.btnRefreshFeedback);
        waitFor(() -> texts(f.findViewById(R.id.llFeedbackList)).contains("已调浓，请重试"));
    }

    @Test public void relayTunnelConnectsAndARelayedRequestIsAnsweredByTheApp() throws Exception {
        // request() throws "no tunnel registered" until the app's tunnel has registered, so the
        // test waits for the connected status first.
        waitFor(() -> PosApp.statusText().contains("中转:已连接"));
        // The wait is 10 seconds; with no answer r is null and the next line throws.
        JsonObject r = standins.cloud.request("GET", "/api/merchant-info", "", 10000);
        assertEquals(200, r.get("statusCode").getAsInt());
        // The app's response body arrives as a JSON string, so it is parsed a second time to reach
        // "data".
        JsonObject data = JsonParser.parseString(r.get("body").getAsString()).getAsJsonObject().getAsJsonObject("data");
        // The customerId the tunnel registered with must match the app's merchant info, which
        // shows that this app answered the request.
        assertEquals(standins.cloud.customerId(), data.get("customerId").getAsString());
    }

    @Test public void checkoutPrintsAReceiptHoldingTheOrderNumber() {
        ApiClient a = admin();
        // The printer is attached before checkout, so the receipt's bytes reach UsbPrinterStandin.
        Standins.attachPrinter(app(), a);
        seedGoods();
        new PurchaseRepository(a).stockInBatch(0, "鲜达批发", "", "",
                Collections.singletonList(new PurchaseRepository.BatchItem("G001", 10, 2)));
        String orderNo = new SaleRepository(a).checkout(Collections.singletonList(
                new SaleRepository.CheckoutItem("G001", 5, 1)), 0, "现金", null).orderNo;
        // ISO-8859-1 maps every byte to one char, so the order number is found whatever encoding
        // the receipt's other text uses.
        waitFor(() -> new String(UsbPrinterStandin.printed(), StandardCharsets.ISO_8859_1).contains(orderNo));
    }

    @Test public void lakalaAuthCodePaymentIsAnsweredUnpaid() {
        JsonObject b = new JsonObject();
        b.addProperty("amount", 12.5);
        b.addProperty("authCode", "134567890123456789");
        JsonObject r = admin().post("/api/pay/lakala/authcode", b).getAsJsonObject();
        // The auth-code payment is answered PROCESSING, not as paid.
        assertEquals("PROCESSING", r.get("status").getAsString());
    }

    private static LoginActivity login() { return Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    private static boolean badgeShown(android.app.Activity a) { return a.findViewById(R.id.tvNewBadge).getVisibility() == View.VISIBLE; }

    // ---- UpgradeHelper's check and download (the app is version 1.0, code 1) ----

    private void offer(int versionCode, String versionName) throws Exception {
        LicenceServerStandin.offer(standins.upgradeDir, "prod", versionCode, versionName);
    }

    @Test public void loginAndMainBadgesShowTheOfferedVersionAndHideWhenNoneIsNewer() throws Exception {
        offer(2, "1.1");
        LoginActivity a = login();
        waitFor(() -> badgeShown(a));
        MainActivity m = open(MainActivity.class);
        waitFor(() -> badgeShown(m));

        // Version code 1 is the app's own, so the manual check finds nothing newer and must hide
        // the badge shown before.
        offer(1, "1.0");
        click(a.getWindow().getDecorView(), R.id.btnCheckUpdate);
        dialogWith("当前已是最新版本 1.0");
        assertEquals(View.GONE, a.findViewById(R.id.tvNewBadge).getVisibility());
    }

    /** 检测升级 → 下载并安装, as on the login page. */
    private LoginActivity download() {
        LoginActivity a = login();
        click(a.getWindow().getDecorView(), R.id.btnCheckUpdate);
        // The positive button is the dialog's download-and-install choice.
        press(dialogWith("发现新版本 1.1（当前 1.0）"), DialogInterface.BUTTON_POSITIVE);
        return a;
    }

    @Test public void offeredApkIsVerifiedAndHandedToTheInstaller() throws Exception {
        offer(2, "1.1");
        LoginActivity a = download();
        // The download runs asynchronously, so the test waits until an intent has been started.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The cached file's name carries the offered version code, 2.
        assertEquals("content://com.pos.standalone.fileprovider/upgrade/app-2.apk", i.getData().toString());
        assertArrayEquals(Files.readAllBytes(new File(standins.upgradeDir, "prod/app.apk").toPath()),
                Files.readAllBytes(new File(a.getCacheDir(), "upgrade/app-2.apk").toPath()));
    }

    @Test public void corruptDownloadIsRefusedWithItsReason() throws Exception {
        offer(2, "1.1");
        // These six bytes replace the offered package, so the download completes but the app must
        // reject the file.
        Files.write(new File(standins.upgradeDir, "prod/app.apk").toPath(), new byte[]{'P', 'K', 3, 4, 0, 0});
        LoginActivity a = download();
        dialogWith("升级失败：下载到的文件不是有效的升级包");
        // A rejected file starts no installer intent.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}

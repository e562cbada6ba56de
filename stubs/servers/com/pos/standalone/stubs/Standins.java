// Starts every stand-in server on loopback and points the app at them through the app's own
// settings routes (as an admin would), shared by the start class and the tests. The payment
// signing key is made here at run time; none is committed.
package com.pos.standalone.stubs;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.Base64;

public final class Standins implements AutoCloseable {

    public final File upgradeDir;
    public final LicenceServerStandin licence;
    public final CloudStandin cloud;
    public final PayGatewayStandin pay;

    public Standins(File upgradeDir) throws Exception {
        this.upgradeDir = upgradeDir;
        licence = new LicenceServerStandin(upgradeDir);
        cloud = new CloudStandin();
        pay = new PayGatewayStandin();
    }

    /** Points the app's licence/upgrade, cloud and payment settings at the stand-ins. */
    public void pointApp(ApiClient admin) throws Exception {
        admin.post("/api/license/server-url", body("serverUrl", licence.base()));
        admin.post("/api/settings/cloud", body("saasUrl", cloud.saasUrl(), "relayHost", "127.0.0.1",
                "relayPort", String.valueOf(cloud.relayPort())));
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        String key = Base64.getEncoder().encodeToString(g.generateKeyPair().getPrivate().getEncoded());
        admin.post("/api/settings/pay", body("mchNo", "10000000001", "url", pay.base(),
                "appKey", "app_10000000001", "privateKey", key));
        admin.post("/api/settings/lakala", body("mchNo", "822000000000001", "termNo", "T0000001",
                "url", pay.base(), "appId", "OP00000001", "serialNo", "0000000001", "privateKey", key));
    }

    /** Plugs the USB printer in and saves it as the receipt printer through the app's route. */
    public static void attachPrinter(Context ctx, ApiClient admin) {
        UsbPrinterStandin.attach(ctx);
        admin.post("/api/settings/receipt", body("width", "58", "printerVid", String.valueOf(UsbPrinterStandin.VID),
                "printerPid", String.valueOf(UsbPrinterStandin.PID)));
    }

    private static JsonObject body(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    @Override
    public void close() {
        licence.stop();
        cloud.stop();
        pay.stop();
    }
}

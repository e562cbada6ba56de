package com.pos.standalone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.pos.standalone.data.ApiClient;
import com.pos.standalone.stubs.LicenceServerStandin;
import com.pos.standalone.stubs.Standins;
import com.pos.standalone.stubs.UsbPrinterStandin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The start (not a test; surefire does not pick it up): runs the app under Robolectric with the
 * stand-ins of stubs/ and keeps the API serving and the main looper running until Ctrl-C.
 * <pre>mvn -q test-compile exec:java -Drobolectric.usePreinstrumentedJars=false -Dexec.mainClass=org.junit.runner.JUnitCore -Dexec.args=com.pos.standalone.Start -Dexec.classpathScope=test</pre>
 * Each line typed in, "METHOD /path [body]", is handed to the app through the relay stand-in and
 * the answer is printed; an empty line prints the status again.
 */
@Config(shadows = UsbPrinterStandin.Connection.class)
public class Start extends AppTestBase {

    @Test public void run() throws Exception {
        File upgrade = Files.createTempDirectory("pos-upgrade").toFile();
        LicenceServerStandin.offer(upgrade, "prod", 2, "1.1");
        final Standins standins = new Standins(upgrade);
        ApiClient admin = admin();
        standins.pointApp(admin);
        Standins.attachPrinter(app(), admin);
        Robolectric.buildActivity(LoginActivity.class).setup();
        long until = System.currentTimeMillis() + 20000;
        while (!PosApp.statusText().contains("中转:已连接") && System.currentTimeMillis() < until) idle();
        System.out.println(PosApp.statusText());
        System.out.println("licence/upgrade " + standins.licence.base() + "  SaaS " + standins.cloud.saasUrl()
                + "  relay 127.0.0.1:" + standins.cloud.relayPort() + "  pay " + standins.pay.base()
                + "  printer " + UsbPrinterStandin.VID + ":" + UsbPrinterStandin.PID);
        Thread console = new Thread(() -> relayConsole(standins), "relay-console");
        console.setDaemon(true);
        console.start();
        while (true) idle();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static void relayConsole(Standins standins) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] p = line.trim().split(" ", 3);
                if (p.length < 2) {
                    System.out.println(PosApp.statusText());
                    continue;
                }
                JsonObject r = standins.cloud.request(p[0].toUpperCase(), p[1], p.length > 2 ? p[2] : "", 20000);
                System.out.println(r == null ? "(no answer)" : r.get("statusCode") + " " + r.get("body").getAsString());
            }
        } catch (Exception e) {
            System.out.println("relay console: " + e);
        }
    }
}

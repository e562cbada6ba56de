/*
 * Runs shared helper jobs through the app's routes and repositories: member CSV import with row
 * errors, goods CSV import with pinyin-initial search, a machine code that stays the same after a
 * restart with a changed device id, and relay requests signed with an HMAC. machineCode() reads
 * the code from the licence status route. signed() builds the timestamp and signature headers over
 * the method, path, timestamp and body.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.pos.standalone.cloud.HttpLocalApi;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.model.MemberImportResult;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.MemberRepository;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The jobs of the shared helpers, run through the app's own routes and repositories. */
public class HelperJobsTest extends AppTestBase {

    /**
     * The CSV starts with a byte-order mark, uses CRLF line ends, quotes a name that contains a
     * comma and leaves one category empty. This covers the parser's edge cases in one input.
     */
    private static final String GOODS_CSV = "\uFEFF条码,名称,分类,售价\r\n6901,\"可口可乐,330ml\",饮料,3.5\r\n6902,雪碧,,2\r\n";

    @Test public void memberImportReportsTheBadRow() {
        MemberImportResult r = new MemberRepository(admin()).importCsv(
                "手机号,姓名,类别,积分,余额\n13800138000,张三,,10,0\n12345,李四,,0,0\n");
        assertEquals(1, r.success);
        assertEquals(1, r.fail);
        assertEquals(3, r.errors.get(0).line);
    }

    @Test public void goodsSearchFindsGoodsByPinyinInitials() {
        GoodsRepository repo = new GoodsRepository(admin());
        repo.importCsv(GOODS_CSV);
        // The initials match the first goods row, whose quoted name keeps its comma. 20 caps the
        // number of hits.
        List<Goods> hits = repo.search("kkkl", 20);
        assertEquals("6901", hits.get(0).barcode);
    }

    @Test public void machineCodeIsStableAcrossStarts() throws Exception {
        String first = machineCode();
        // The code is four groups of four uppercase hex digits joined by dashes.
        assertTrue(first.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
        stopServer();
        // Same database, other device parts: the code stays pinned to the first start.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "another-id");
        app().onCreate();
        assertEquals(first, machineCode());
    }

    @Test public void relaySignedStoreProfileIsAcceptedUnsignedOrStaleRefused() throws Exception {
        String mc = machineCode();
        HttpLocalApi relay = new HttpLocalApi(BASE);
        String path = "/api/system/store-profile";
        String body = "{\"storeName\":\"测试店\",\"phone\":\"13800138000\"}";
        long now = System.currentTimeMillis();
        // A correct signature made with the machine code is accepted, and the profile change is
        // visible through the admin route.
        assertEquals(200, relay.exchange("POST", path, body, signed(mc, path, body, now)).status);
        assertEquals("测试店", admin().get("/api/merchant-info", null).getAsJsonObject().get("storeName").getAsString());
        assertEquals(401, relay.exchange("POST", path, body, null).status);
        // A timestamp ten minutes old is refused even though the signature matches it.
        assertEquals(401, relay.exchange("POST", path, body, signed(mc, path, body, now - 10 * 60_000L)).status);
        // The body is changed after signing, so the signature no longer matches.
        assertEquals(401, relay.exchange("POST", path, body.replace("测试店", "别的店"), signed(mc, path, body, now)).status);
    }

    private String machineCode() {
        return client().get("/api/license/status", null).getAsJsonObject().get("machineCode").getAsString();
    }

    /** Signs as the relay does (see RelayInternalAuth): HMAC-SHA256 keyed with the customer id. */
    private static Map<String, String> signed(String key, String path, String body, long ts) throws Exception {
        // The key is whatever the caller passes. The tests pass the machine code.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // The signed text is POST, path, timestamp and body joined by newlines. b & 0xFF keeps
        // negative bytes as two lowercase hex digits.
        for (byte b : mac.doFinal(("POST\n" + path + "\n" + ts + "\n" + body).getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xFF));
        Map<String, String> h = new HashMap<>();
        h.put("x-timestamp", String.valueOf(ts));
        h.put("x-internal-auth", hex.toString());
        return h;
    }
}

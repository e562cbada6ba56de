package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.api.core.ApiRequest;
import com.pos.standalone.api.db.DbManager;
import com.pos.standalone.api.db.OperationLog;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Rows;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.api.db.SqlDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 请求体读取、行取值、种子数据与操作日志查询的规则。 */
public class CoreRulesTest extends AppTestBase {

    private SqlDatabase db() throws Exception {
        java.lang.reflect.Field f = PosApp.class.getDeclaredField("dbManager");
        f.setAccessible(true);
        return ((DbManager) f.get(app())).db();
    }

    private static void expectBadRequest(Runnable r) {
        try {
            r.run();
            fail("expected 400");
        } catch (ApiException e) {
            assertEquals(400, e.status);
        }
    }

    private static void expectIllegal(Runnable r) {
        try {
            r.run();
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // 由 OperationLogListHandler 转成 400
        }
    }

    @Test
    public void requestBodyReaders() {
        JsonObject body = JsonParser.parseString(
                "{\"s\":\" 80\",\"n\":null,\"num\":5,\"obj\":{\"k\":1},\"flag\":true,\"bad\":\"x\"}").getAsJsonObject();
        Map<String, String> headers = Collections.singletonMap("x-device-mc", "MC1");
        ApiRequest r = new ApiRequest("POST", "/p", new HashMap<>(), body, null, "127.0.0.1", headers);
        assertEquals(" 80", r.bodyString("s"));
        assertNull(r.bodyString("n"));
        assertNull(r.bodyString("absent"));
        assertEquals("d", r.bodyString("n", "d"));
        assertEquals("5", r.bodyString("num"));
        assertEquals("{\"k\":1}", r.bodyString("obj"));
        assertEquals(7, r.bodyDouble("absent", 7), 0);
        assertEquals(5, r.bodyDouble("num", 0), 0);
        expectBadRequest(() -> r.bodyDouble("bad", 0));
        assertTrue(r.bodyBool("flag", false));
        assertTrue(r.bodyBool("n", true));
        assertEquals("MC1", r.header("X-Device-MC"));
        assertNull(r.pathParam("id"));
    }

    @Test
    public void rowConversions() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", 3L);
        m.put("price", 2.5);
        m.put("mp", null);
        m.put("enabled", 1L);
        Row row = new Row(m);
        assertEquals(Arrays.asList("t", "price", "mp", "enabled"), new ArrayList<>(row.columns()));
        assertEquals(3.0, row.getDouble("T"), 0);
        assertEquals("3", row.getString("t"));
        assertEquals(2, row.getLong("price"));
        assertEquals(0, row.getInt("mp"));
        assertNull(row.getString("mp"));
        assertTrue(row.isNull("mp") && row.isNull("absent"));
        assertTrue(row.getBoolean("enabled"));
        assertFalse(row.getBoolean("mp"));
        assertNull(new Rows(new ArrayList<>()).first());
    }

    @Test
    public void seedIsIdempotentAndKeepsEdits() throws Exception {
        SqlDatabase db = db();
        assertEquals("8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92", Seeder.sha256("123456"));
        assertTrue(Seeder.now().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?"));
        String counts = "SELECT (SELECT COUNT(*) FROM users) || '/' || (SELECT COUNT(*) FROM roles) || '/'"
                + " || (SELECT COUNT(*) FROM role_permissions) || '/' || (SELECT COUNT(*) FROM pay_methods)"
                + " || '/' || (SELECT COUNT(*) FROM config)";
        assertTrue(db.scalar(counts).toString().startsWith("1/2/32/1/"));
        db.exec("UPDATE users SET password = ? WHERE username = 'admin'", Seeder.sha256("654321"));
        db.exec("UPDATE config SET value = ? WHERE key = 'price_change_limit'", "5");
        String before = db.scalar(counts).toString();
        Seeder.seed(db);
        assertEquals(before, db.scalar(counts).toString());
        assertEquals(Seeder.sha256("654321"), db.scalar("SELECT password FROM users WHERE username = 'admin'"));
        assertEquals("5", db.scalar("SELECT value FROM config WHERE key = 'price_change_limit'"));
    }

    @Test
    public void operationLogFiltersAndBadInput() throws Exception {
        SqlDatabase db = db();
        db.exec("INSERT INTO operation_log(operator, action, create_time) VALUES(?, ?, ?)",
                "admin", "goods.save", "2025-01-02T10:00:00");
        OperationLog.log(db, "admin", "goods.delete", "G1", null);
        OperationLog.log(db, "cashier", "goodsx.save", null, null);
        OperationLog.log(db, "系统", "member.recharge", "138", "100");
        List<String> actions = new ArrayList<>();
        for (Row r : OperationLog.list(db, null, null, "goods", 0)) actions.add(r.getString("action"));
        assertEquals(Arrays.asList("goods.delete", "goods.save"), actions);
        assertEquals(1, OperationLog.list(db, "20250102", null, null, 0).size());
        assertEquals(1, OperationLog.list(db, "2025-01-02", "admin", "goods", 0).size());
        assertEquals(0, OperationLog.list(db, "2025-01-03", null, null, 0).size());
        assertEquals("member.recharge", OperationLog.list(db, "", "", "", 1).first().getString("action"));
        assertEquals(1, OperationLog.list(db, null, "cashier", null, 0).size());
        expectIllegal(() -> OperationLog.list(db, "2025/01/02", null, null, 0));
        expectIllegal(() -> OperationLog.list(db, null, null, null, -1));
        expectBadRequest(() -> admin().get("/api/operationlog/list", Collections.singletonMap("date", "yesterday")));
    }

    @Test
    public void lastInsertIdOutsideTransaction() throws Exception {
        SqlDatabase db = db();
        db.exec("INSERT INTO rules(rule_type, param1, param2) VALUES(?, ?, ?)", "points_rate", "1", "1");
        db.exec("INSERT INTO rules(rule_type, param1, param2) VALUES(?, ?, ?)", "points_rate", "2", "1");
        assertEquals(((Number) db.scalar("SELECT MAX(id) FROM rules")).longValue(), db.lastInsertId());
    }
}

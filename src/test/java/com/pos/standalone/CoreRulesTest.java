/*
 * Checks rules below the API: the Seeder's hash and timestamp formats, that seeding again changes
 * nothing, OperationLog argument checks both directly and through the route, and lastInsertId
 * after plain inserts. db() reaches the live SqlDatabase by reading PosApp's private dbManager
 * field through reflection. Both expect helpers catch only their one exception type, so an
 * AssertionError from fail() passes through them.
 */
package com.pos.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.api.db.DbManager;
import com.pos.standalone.api.db.OperationLog;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.api.db.SqlDatabase;

import org.junit.Test;

import java.util.Collections;

/** 种子数据、操作日志查询与插入编号的规则。 */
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
    public void seedIsIdempotentAndKeepsEdits() throws Exception {
        SqlDatabase db = db();
        assertEquals("8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92", Seeder.sha256("123456"));
        // The timestamp is a local date-time with no zone, with optional fractional seconds.
        assertTrue(Seeder.now().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?"));
        String counts = "SELECT (SELECT COUNT(*) FROM users) || '/' || (SELECT COUNT(*) FROM roles) || '/'"
                + " || (SELECT COUNT(*) FROM role_permissions) || '/' || (SELECT COUNT(*) FROM pay_methods)"
                + " || '/' || (SELECT COUNT(*) FROM config)";
        // The prefix pins the counts of users, roles, role permissions and pay methods. The config
        // count after the last slash is not pinned.
        assertTrue(db.scalar(counts).toString().startsWith("1/2/32/1/"));
        // Changing the admin password and a config value first means a second seed must keep
        // edits, not only avoid duplicates.
        db.exec("UPDATE users SET password = ? WHERE username = 'admin'", Seeder.sha256("654321"));
        db.exec("UPDATE config SET value = ? WHERE key = 'price_change_limit'", "5");
        String before = db.scalar(counts).toString();
        Seeder.seed(db);
        assertEquals(before, db.scalar(counts).toString());
        assertEquals(Seeder.sha256("654321"), db.scalar("SELECT password FROM users WHERE username = 'admin'"));
        assertEquals("5", db.scalar("SELECT value FROM config WHERE key = 'price_change_limit'"));
    }

    @Test
    public void operationLogRejectsBadInput() throws Exception {
        SqlDatabase db = db();
        // A date with slashes and a negative last argument are both refused with
        // IllegalArgumentException.
        expectIllegal(() -> OperationLog.list(db, "2025/01/02", null, null, 0));
        expectIllegal(() -> OperationLog.list(db, null, null, null, -1));
        // Through the route, an unparseable date turns into a 400 response instead of an
        // exception.
        expectBadRequest(() -> admin().get("/api/operationlog/list", Collections.singletonMap("date", "yesterday")));
    }

    @Test
    public void lastInsertIdOutsideTransaction() throws Exception {
        SqlDatabase db = db();
        // last_insert_rowid() is per connection: let the worker's queued inserts finish first.
        boolean[] idle = {false};
        // The flag is set by a task queued on PosApp's worker after any earlier work. Once it
        // flips, no queued insert can run between the two inserts below.
        PosApp.exec(() -> idle[0] = true);
        waitFor(() -> idle[0]);
        db.exec("INSERT INTO rules(rule_type, param1, param2) VALUES(?, ?, ?)", "points_rate", "1", "1");
        db.exec("INSERT INTO rules(rule_type, param1, param2) VALUES(?, ?, ?)", "points_rate", "2", "1");
        // The second insert has the highest id, so lastInsertId must return MAX(id).
        assertEquals(((Number) db.scalar("SELECT MAX(id) FROM rules")).longValue(), db.lastInsertId());
    }
}

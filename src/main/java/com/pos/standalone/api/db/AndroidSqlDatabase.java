/*
 * Wraps an Android SQLiteDatabase behind SqlDatabase. query copies a cursor into an in-memory list
 * of Row maps, and scalar takes the first value of that result. exec compiles a statement, binds
 * typed arguments and picks the execute call from the SQL's leading keyword. exec, inTransaction
 * and lastInsertId all hold one writeLock, so writes and transactions from different threads run
 * one at a time; query does not take the lock.
 */
package com.pos.standalone.api.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android SQLite adapter for the {@link SqlDatabase} interface.
 */
public class AndroidSqlDatabase implements SqlDatabase {

    private final SQLiteDatabase db;
    /**
     * Shared monitor for exec and inTransaction; Java monitors are reentrant, so an exec called
     * from inside an inTransaction body on the same thread does not deadlock.
     */
    private final Object writeLock = new Object();

    public AndroidSqlDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public Rows query(String sql, Object... args) {
        // Query arguments are bound as text through asStrings, unlike exec, which binds by type;
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor c = db.rawQuery(sql, asStrings(args))) {
            List<Row> list = new ArrayList<>();
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    // Keys are lower-cased, so a column named "Id" is stored as "id"; two columns
                    // that differ only in case collapse to one key, with the later value replacing
                    // the earlier one.
                    row.put(names[i].toLowerCase(), cursorValue(c, i));
                }
                list.add(new Row(row));
            }
            return new Rows(list);
        }
    }

    private static Object cursorValue(Cursor c, int i) {
        // SQL NULL becomes Java null; otherwise this row's storage type picks the Java type:
        // INTEGER gives Long, FLOAT gives Double, BLOB gives byte[], and text falls through to
        // String.
        if (c.isNull(i)) return null;
        switch (c.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return c.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return c.getDouble(i);
            case Cursor.FIELD_TYPE_BLOB:
                return c.getBlob(i);
            default:
                return c.getString(i);
        }
    }

    @Override
    public Object scalar(String sql, Object... args) {
        Rows rows = query(sql, args);
        // Returns null for no rows or a row with no columns; a NULL first value also yields null,
        // so callers cannot tell these cases apart.
        if (rows.isEmpty() || rows.get(0).columns().isEmpty()) return null;
        return rows.get(0).get(rows.get(0).columns().iterator().next());
    }

    @Override
    public int exec(String sql, Object... args) {
        synchronized (writeLock) {
            // Only the first six characters of the trimmed, upper-cased SQL are looked at, e.g. "
            // insert into t ..." gives "INSERT"; statements starting with WITH or REPLACE take the
            // generic branch and return 0.
            String head = sql.trim().substring(0, Math.min(6, sql.trim().length())).toUpperCase();
            SQLiteStatement st = db.compileStatement(sql);
            try {
                bindAll(st, args);
                if (head.startsWith("INSERT")) {
                    st.executeInsert();
                    // Counts one row per INSERT call; the rowid from executeInsert is dropped, and
                    // lastInsertId reads it back separately.
                    return 1;
                }
                if (head.startsWith("UPDATE") || head.startsWith("DELETE")) {
                    return st.executeUpdateDelete();
                }
                st.execute();
                return 0;
            } finally {
                st.close();
            }
        }
    }

    @Override
    public long lastInsertId() {
        // Under WAL a plain read may run on another pooled connection; a transaction holds the
        // primary (writing) connection, whose last_insert_rowid() is the one wanted.
        final long[] id = new long[1];
        // The one-element array lets the lambda hand its result out, because a lambda cannot
        // assign a local variable.
        inTransaction(() -> id[0] = query("SELECT last_insert_rowid() AS id").get(0).getLong("id"));
        return id[0];
    }

    @Override
    public void inTransaction(Runnable body) {
        synchronized (writeLock) {
            // setTransactionSuccessful is reached only if body returns normally; if body throws,
            // endTransaction rolls back and the exception propagates to the caller.
            db.beginTransaction();
            try {
                body.run();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void close() {
        db.close();
    }

    private static void bindAll(SQLiteStatement st, Object... args) {
        // SQLite parameters are 1-based, hence i + 1.
        for (int i = 0; i < args.length; i++) bind(st, i + 1, args[i]);
    }

    private static void bind(SQLiteStatement st, int index, Object v) {
        if (v == null) {
            st.bindNull(index);
        } else if (v instanceof String) {
            st.bindString(index, (String) v);
        } else if (v instanceof Boolean) {
            // Booleans are stored as 1 or 0. Float and Double are bound as REAL, and other Number
            // types are truncated to long. Any other object is bound as its toString().
            st.bindLong(index, ((Boolean) v) ? 1 : 0);
        } else if (v instanceof Double || v instanceof Float) {
            st.bindDouble(index, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            st.bindLong(index, ((Number) v).longValue());
        } else if (v instanceof byte[]) {
            st.bindBlob(index, (byte[]) v);
        } else {
            st.bindString(index, v.toString());
        }
    }

    private static String[] asStrings(Object... args) {
        if (args == null || args.length == 0) return new String[0];
        String[] out = new String[args.length];
        // A null argument stays null in the array rather than becoming the text "null".
        for (int i = 0; i < args.length; i++) out[i] = args[i] == null ? null : args[i].toString();
        return out;
    }
}

/*
 * Implements the licence key-value store on the config table of whichever database DbManager
 * currently supplies.
 */
package com.pos.standalone.api.core;

import com.pos.standalone.api.db.DbManager;
import com.pos.standalone.license.KvStore;

/** 授权 KV 适配器：持久化到当前库的 config 表。 */
public class DbKvStore implements KvStore {

    private final DbManager db;

    public DbKvStore(DbManager db) {
        this.db = db;
    }

    @Override
    public String get(String key) {
        // db.db() is called on each access rather than cached, so reads follow the current
        // database; a missing key returns null.
        Object v = db.db().scalar("SELECT value FROM config WHERE key = ?", key);
        return v == null ? null : v.toString();
    }

    @Override
    public void put(String key, String value) {
        // INSERT OR REPLACE writes new keys and overwrites existing ones in one statement.
        db.db().exec("INSERT OR REPLACE INTO config(key, value) VALUES(?, ?)", key, value);
    }
}

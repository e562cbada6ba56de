/*
 * Bundles the database manager, token store and run configuration that request handlers receive,
 * plus replaceable device slots.
 */
package com.pos.standalone.api.core;

import com.pos.standalone.api.db.DbManager;

/**
 * 请求处理上下文：数据库管理器 + token 存取 + 配置。
 */
public class ApiContext {
    public final DbManager db;
    public final TokenStore tokens;
    public final RunConfigHolder config;
    // 设备位，默认全新实例，可在运行中替换
    public volatile DeviceSlots deviceSlots = new DeviceSlots();

    /**
     * deviceSlots is not taken here; it starts as a new instance, and being volatile, a
     * replacement made while running is seen by other threads.
     */
    public ApiContext(DbManager db, TokenStore tokens, RunConfigHolder config) {
        this.db = db;
        this.tokens = tokens;
        this.config = config;
    }
}

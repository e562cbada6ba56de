package com.pos.standalone.api.db;

/** 业务层使用的最小 SQL 接口。 */
public interface SqlDatabase {

    /** 查询；无结果时为空 Rows，从不为 null。 */
    Rows query(String sql, Object... args);

    /** 首行首列；无行时为 null。 */
    Object scalar(String sql, Object... args);

    /** 执行写语句或 DDL。 */
    int exec(String sql, Object... args);

    /** 最近一次 INSERT 的 rowid。 */
    long lastInsertId();

    /** 在一个事务里执行 body；body 抛出的 RuntimeException 回滚事务并原样抛出。 */
    void inTransaction(Runnable body);

    void close();
}

/*
 * A list of Row whose first() returns null on an empty result instead of throwing.
 */
package com.pos.standalone.api.db;

import java.util.ArrayList;
import java.util.List;

/** 查询结果行列表。 */
public class Rows extends ArrayList<Row> {

    public Rows(List<Row> rows) {
        super(rows);
    }

    /** 第一行；没有结果时为 null。 */
    public Row first() {
        return isEmpty() ? null : get(0);
    }
}

package com.pos.standalone.api.db;

/**
 * Ensures the schema exists, runs migrations and seeds defaults. Owns the
 * {@link SqlDatabase} handle.
 */
public class DbManager implements AutoCloseable {

    private final SqlDatabase db;

    public DbManager(SqlDatabase db) {
        this.db = db;
    }

    /** Underlying database adapter. */
    public SqlDatabase db() {
        return db;
    }

    /** Create tables, run non-destructive migrations, and seed default data. */
    public void init() {
        // Schema statements run before migrate, which queries and alters these existing tables.
        for (String sql : Schema.STATEMENTS) {
            db.exec(sql);
        }
        migrate(db);
        Seeder.seed(db);
    }

    private void migrate(SqlDatabase db) {
        // Each check-then-add pair makes its step repeatable: SQLite rejects ADD COLUMN for a name
        // that already exists, so the check is what lets init run again.
        if (!hasColumn(db, "goods", "unit")) {
            db.exec("ALTER TABLE goods ADD COLUMN unit TEXT");
        }
        if (!hasColumn(db, "goods", "manage_stock")) {
            // Adding a NOT NULL column requires a default, and that default also fills every
            // existing row: 1 here, and 0 for disabled.
            db.exec("ALTER TABLE goods ADD COLUMN manage_stock INTEGER NOT NULL DEFAULT 1");
        }
        if (!hasColumn(db, "goods", "disabled")) {
            db.exec("ALTER TABLE goods ADD COLUMN disabled INTEGER NOT NULL DEFAULT 0");
        }
        if (!hasColumn(db, "goods", "short_name")) {
            db.exec("ALTER TABLE goods ADD COLUMN short_name TEXT");
        }
        if (!hasColumn(db, "goods", "member_price")) {
            db.exec("ALTER TABLE goods ADD COLUMN member_price REAL NOT NULL DEFAULT 0");
            // The backfill runs only in the step that adds the column, so it happens once: rows
            // that just received the default 0 are set to sale_price. Zero member prices stored
            // later are left alone.
            db.exec("UPDATE goods SET member_price = sale_price WHERE member_price = 0");
        }
        if (!hasColumn(db, "members", "category")) {
            db.exec("ALTER TABLE members ADD COLUMN category TEXT");
        }
        if (!hasColumn(db, "purchase_orders", "supplier_id")) {
            db.exec("ALTER TABLE purchase_orders ADD COLUMN supplier_id INTEGER");
        }
        if (!hasColumn(db, "sales", "pay_breakdown")) {
            db.exec("ALTER TABLE sales ADD COLUMN pay_breakdown TEXT");
        }
        if (!hasColumn(db, "recharges", "type")) {
            db.exec("ALTER TABLE recharges ADD COLUMN type TEXT NOT NULL DEFAULT 'recharge'");
            // Existing rows first take the default 'recharge'; rows with one particular pay_method
            // value are then relabelled, and only during this upgrade step.
            db.exec("UPDATE recharges SET type = 'sale_refund' WHERE pay_method = '退货退回'");
        }
        if (!hasColumn(db, "points_flow", "goods_barcode")) {
            db.exec("ALTER TABLE points_flow ADD COLUMN goods_barcode TEXT");
            // A correlated subquery copies the barcode from the first matching stock_flow row with
            // the same biz_no and biz type; rows with no match stay NULL.
            db.exec("UPDATE points_flow SET goods_barcode = (SELECT sf.barcode FROM stock_flow sf"
                    + " WHERE sf.biz_no = points_flow.biz_no AND sf.biz_type = '积分兑换' LIMIT 1)"
                    + " WHERE reason = '积分兑换' AND goods_barcode IS NULL");
        }
        if (!hasColumn(db, "refunds", "pay_method")) {
            db.exec("ALTER TABLE refunds ADD COLUMN pay_method TEXT");
        }
        // IF NOT EXISTS lets these run on every init. They come after the column steps, so
        // supplier_id exists before the purchase_orders index uses it.
        db.exec("CREATE INDEX IF NOT EXISTS idx_sales_create_time ON sales(create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_sale_items_order_no ON sale_items(order_no)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_sale_items_barcode ON sale_items(barcode)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_stock_flow_barcode_time ON stock_flow(barcode, create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_stock_flow_create_time ON stock_flow(create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_price_change_flow_create_time ON price_change_flow(create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_price_change_flow_barcode ON price_change_flow(barcode)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_recharges_create_time ON recharges(create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_recharges_phone ON recharges(phone)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_points_flow_create_time ON points_flow(create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_points_flow_phone ON points_flow(phone)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_operation_log_create_time ON operation_log(create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_refunds_order_no ON refunds(order_no)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_refund_items_order_no_barcode ON refund_items(order_no, barcode)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_purchase_items_order_no ON purchase_items(order_no)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_purchase_items_barcode ON purchase_items(barcode)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_purchase_orders_supplier ON purchase_orders(supplier_id)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_supplier_payments_supplier ON supplier_payments(supplier_id)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_check_items_check_no ON check_items(check_no)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_check_orders_create_time ON check_orders(create_time)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_purchase_refund_items_refund_no ON purchase_refund_items(refund_no)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_purchase_refunds_supplier ON purchase_refunds(supplier_id)");
        db.exec("CREATE INDEX IF NOT EXISTS idx_goods_barcodes_goods ON goods_barcodes(goods_barcode)");
    }

    private boolean hasColumn(SqlDatabase db, String table, String column) {
        Rows info = db.query("PRAGMA table_info(" + table + ")");
        for (Row row : info) {
            if (column.equals(row.getString("name"))) return true;
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        db.close();
    }
}

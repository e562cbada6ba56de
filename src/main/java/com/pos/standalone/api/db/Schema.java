/*
 * Holds the CREATE TABLE statements, one per array entry, which run on every start. Because each
 * uses IF NOT EXISTS, editing a column here changes only new databases, and an existing table
 * keeps its old shape. No FOREIGN KEY clauses are declared. Item tables such as sale_items,
 * refund_items, purchase_items and check_items are linked to their header rows only by shared
 * order_no, refund_no or check_no text, which the writing code must keep consistent. create_time
 * columns are TEXT, so date filters compare strings.
 */
package com.pos.standalone.api.db;

/**
 * 建表语句：每条一句、幂等（IF NOT EXISTS）、无参数，每次启动都会执行。
 * 条码、手机号、编码、名称一律 TEXT（保留前导 0）；金额与数量 REAL；标志、计数与 id INTEGER。
 * 迁移列已直接写入，新库上 DbManager.migrate 无事可做；索引由 migrate 建。
 */
public final class Schema {

    /**
     * Holder for constants only, so it cannot be instantiated.
     */
    private Schema() {}

    /**
     * Several keys carry rules that other code relies on. config.key and users.username are
     * primary keys, which lets Seeder's INSERT OR IGNORE skip existing rows. role_permissions has
     * no key at all, so duplicates are prevented only by the NOT EXISTS guard in Seeder.
     * goods_barcodes keys on the pair, so one extra barcode may map to several goods. pay_methods,
     * suppliers and member_categories have a UNIQUE name. AUTOINCREMENT ids let operation_log sort
     * newest first by id. members.points and members.balance are NOT NULL with a default of 0.
     */
    public static final String[] STATEMENTS = {
            "CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS users (username TEXT PRIMARY KEY, password TEXT NOT NULL,"
                    + " role TEXT NOT NULL, status INTEGER NOT NULL DEFAULT 1, fail_count INTEGER NOT NULL DEFAULT 0,"
                    + " lock_until TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS roles (name TEXT PRIMARY KEY, built_in INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS role_permissions (role TEXT NOT NULL, perm TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS goods (barcode TEXT PRIMARY KEY, name TEXT NOT NULL, category TEXT,"
                    + " unit TEXT, short_name TEXT, cost_price REAL DEFAULT 0, sale_price REAL DEFAULT 0,"
                    + " member_price REAL NOT NULL DEFAULT 0, stock_qty REAL DEFAULT 0, warn_qty REAL DEFAULT 0,"
                    + " is_weight_goods INTEGER DEFAULT 0, scale_plu TEXT, manage_stock INTEGER NOT NULL DEFAULT 1,"
                    + " disabled INTEGER NOT NULL DEFAULT 0, create_source TEXT, create_operator TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS goods_barcodes (barcode TEXT NOT NULL, goods_barcode TEXT NOT NULL,"
                    + " create_time TEXT, PRIMARY KEY (barcode, goods_barcode))",
            "CREATE TABLE IF NOT EXISTS members (phone TEXT PRIMARY KEY, name TEXT, category TEXT,"
                    + " points REAL NOT NULL DEFAULT 0, balance REAL NOT NULL DEFAULT 0, reg_source TEXT,"
                    + " reg_operator TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS member_categories (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT NOT NULL UNIQUE, discount REAL DEFAULT 100, use_member_price INTEGER DEFAULT 0,"
                    + " create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS sales (order_no TEXT PRIMARY KEY, total REAL, discount REAL, payable REAL,"
                    + " pay_method TEXT, member_phone TEXT, points_earned REAL DEFAULT 0, points_paid REAL DEFAULT 0,"
                    + " operator TEXT, status TEXT, create_time TEXT, pay_breakdown TEXT)",
            "CREATE TABLE IF NOT EXISTS sale_items (id INTEGER PRIMARY KEY AUTOINCREMENT, order_no TEXT NOT NULL,"
                    + " barcode TEXT, name TEXT, price REAL, orig_price REAL, qty REAL, is_weight INTEGER DEFAULT 0,"
                    + " subtotal REAL, cost_price REAL)",
            "CREATE TABLE IF NOT EXISTS refunds (refund_no TEXT PRIMARY KEY, order_no TEXT, amount REAL,"
                    + " reason TEXT, pay_method TEXT, operator TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS refund_items (id INTEGER PRIMARY KEY AUTOINCREMENT, refund_no TEXT NOT NULL,"
                    + " order_no TEXT, barcode TEXT, name TEXT, price REAL, qty REAL, subtotal REAL)",
            "CREATE TABLE IF NOT EXISTS price_change_flow (id INTEGER PRIMARY KEY AUTOINCREMENT, order_no TEXT,"
                    + " barcode TEXT, orig_price REAL, new_price REAL, operator TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS stock_flow (id INTEGER PRIMARY KEY AUTOINCREMENT, barcode TEXT NOT NULL,"
                    + " biz_type TEXT, biz_no TEXT, qty REAL, in_price REAL, cost_price REAL, amount REAL,"
                    + " balance_qty REAL, operator TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS hang_orders (id INTEGER PRIMARY KEY AUTOINCREMENT, cart_json TEXT NOT NULL,"
                    + " member_phone TEXT, operator TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS recharges (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL,"
                    + " amount REAL, bonus REAL DEFAULT 0, pay_method TEXT, operator TEXT, create_time TEXT,"
                    + " type TEXT NOT NULL DEFAULT 'recharge')",
            "CREATE TABLE IF NOT EXISTS points_flow (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL,"
                    + " chg REAL, reason TEXT, biz_no TEXT, operator TEXT, create_time TEXT, goods_barcode TEXT)",
            "CREATE TABLE IF NOT EXISTS rules (id INTEGER PRIMARY KEY AUTOINCREMENT, rule_type TEXT NOT NULL,"
                    + " param1 TEXT, param2 TEXT, enabled INTEGER DEFAULT 1)",
            "CREATE TABLE IF NOT EXISTS pay_methods (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE,"
                    + " sort INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1, built_in INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS purchase_orders (order_no TEXT PRIMARY KEY, supplier TEXT, supplier_id INTEGER,"
                    + " source TEXT, item_count INTEGER, total_qty REAL, total_amount REAL, operator TEXT,"
                    + " remark TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS purchase_items (id INTEGER PRIMARY KEY AUTOINCREMENT, order_no TEXT NOT NULL,"
                    + " barcode TEXT, name TEXT, qty REAL, in_price REAL, amount REAL)",
            "CREATE TABLE IF NOT EXISTS suppliers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE,"
                    + " contact TEXT, phone TEXT, remark TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS supplier_payments (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " supplier_id INTEGER NOT NULL, supplier_name TEXT, amount REAL, remark TEXT, operator TEXT,"
                    + " create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS check_orders (check_no TEXT PRIMARY KEY, item_count INTEGER,"
                    + " adjusted_count INTEGER DEFAULT 0, operator TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS check_items (id INTEGER PRIMARY KEY AUTOINCREMENT, check_no TEXT NOT NULL,"
                    + " barcode TEXT, name TEXT, book_qty REAL, actual_qty REAL, diff REAL)",
            "CREATE TABLE IF NOT EXISTS purchase_refunds (refund_no TEXT PRIMARY KEY, order_no TEXT, supplier_id INTEGER,"
                    + " supplier TEXT, item_count INTEGER, total_qty REAL, total_amount REAL, operator TEXT,"
                    + " remark TEXT, create_time TEXT)",
            "CREATE TABLE IF NOT EXISTS purchase_refund_items (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " refund_no TEXT NOT NULL, barcode TEXT, name TEXT, qty REAL, in_price REAL, amount REAL)",
            "CREATE TABLE IF NOT EXISTS operation_log (id INTEGER PRIMARY KEY AUTOINCREMENT, operator TEXT,"
                    + " action TEXT NOT NULL, target TEXT, detail TEXT, create_time TEXT)",
    };
}

/*
 * Defines the fixed role names and the string codes for every permission point, grouped into
 * checkout (POS) and back-office (BACK) points, plus two read-only lists: every point, and the
 * points a cashier has by default.
 */
package com.pos.standalone.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 功能点权限清单。
 */
public final class PermissionPoints {
    /**
     * A private constructor prevents instances; everything here is static.
     */
    private PermissionPoints() {}

    // ---- 固定角色 ----
    public static final String ROLE_ADMIN = "管理员";
    /**
     * Role names are display text and are not part of either permission list below.
     */
    public static final String ROLE_CASHIER = "收银员";

    // ---- 收银台（POS）----
    public static final String POS_OPEN = "POS_OPEN";
    /**
     * Each point's value equals its constant name, so the stored string and the identifier match.
     */
    public static final String POS_HANG = "POS_HANG";
    public static final String POS_PRICE_CHANGE = "POS_PRICE_CHANGE";
    public static final String POS_MEMBER_QUERY = "POS_MEMBER_QUERY";
    public static final String POS_MEMBER_RECHARGE = "POS_MEMBER_RECHARGE";
    public static final String POS_POINTS_EXCHANGE = "POS_POINTS_EXCHANGE";
    public static final String POS_MEMBER_ADD = "POS_MEMBER_ADD";
    public static final String POS_FLOW_QUERY = "POS_FLOW_QUERY";
    public static final String POS_REPRINT = "POS_REPRINT";
    /**
     * POS_PRICE_CHANGE and POS_REFUND are the only checkout points left out of the cashier default
     * list below.
     */
    public static final String POS_REFUND = "POS_REFUND";

    // ---- 后台 ----
    public static final String BACK_GOODS = "BACK_GOODS";
    /**
     * No back-office point appears in the cashier default list, so a cashier starts with checkout
     * points only.
     */
    public static final String BACK_GOODS_IMPORT = "BACK_GOODS_IMPORT";
    public static final String BACK_STOCK_IN = "BACK_STOCK_IN";
    public static final String BACK_STOCK_CHECK = "BACK_STOCK_CHECK";
    public static final String BACK_MEMBER = "BACK_MEMBER";
    public static final String BACK_MEMBER_RULES = "BACK_MEMBER_RULES";
    public static final String BACK_ROLE = "BACK_ROLE";
    public static final String BACK_REPORT = "BACK_REPORT";
    public static final String BACK_REPORT_EXPORT = "BACK_REPORT_EXPORT";
    public static final String BACK_SETTING_DEVICE = "BACK_SETTING_DEVICE";
    public static final String BACK_SETTING_MODE = "BACK_SETTING_MODE";
    public static final String BACK_SETTING_PAY = "BACK_SETTING_PAY";
    public static final String BACK_SETTING_CHANNEL = "BACK_SETTING_CHANNEL";
    /**
     * ALL holds all 24 point constants exactly once, so a new point needs both a constant and an
     * entry there; both lists are unmodifiable, so add or remove calls throw
     * UnsupportedOperationException.
     */
    public static final String BACK_SETTING_BACKUP = "BACK_SETTING_BACKUP";

    // 全部功能点
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            POS_OPEN, POS_HANG, POS_PRICE_CHANGE, POS_MEMBER_QUERY, POS_MEMBER_RECHARGE,
            POS_POINTS_EXCHANGE, POS_MEMBER_ADD, POS_FLOW_QUERY, POS_REPRINT, POS_REFUND,
            BACK_GOODS, BACK_GOODS_IMPORT, BACK_STOCK_IN, BACK_STOCK_CHECK,
            BACK_MEMBER, BACK_MEMBER_RULES, BACK_ROLE, BACK_REPORT, BACK_REPORT_EXPORT,
            BACK_SETTING_DEVICE, BACK_SETTING_MODE, BACK_SETTING_PAY,
            BACK_SETTING_CHANNEL, BACK_SETTING_BACKUP));

    // 收银员默认拥有的点位
    public static final List<String> CASHIER_DEFAULT = Collections.unmodifiableList(Arrays.asList(
            POS_OPEN, POS_HANG, POS_MEMBER_QUERY, POS_MEMBER_RECHARGE, POS_POINTS_EXCHANGE,
            POS_MEMBER_ADD, POS_FLOW_QUERY, POS_REPRINT));
}

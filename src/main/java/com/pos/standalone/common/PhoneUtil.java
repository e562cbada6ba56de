/*
 * Checks and strips phone-number text with regular expressions applied to the whole string.
 */
package com.pos.standalone.common;

/** 手机号：大陆手机号为 1 开头的 11 位数字。 */
public final class PhoneUtil {

    private PhoneUtil() {}

    /** 是否手机号；允许首尾及中间的空格、短横线，null 为 false。 */
    public static boolean isMobile(String s) {
        // Whitespace and hyphens are removed before matching, and any other character, such as +,
        // makes the check fail.
        return s != null && s.replaceAll("[\\s-]", "").matches("1\\d{10}");
    }

    /** 只保留数字。 */
    public static String normalize(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }
}

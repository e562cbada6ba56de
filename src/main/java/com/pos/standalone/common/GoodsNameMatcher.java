/*
 * Rates how closely a recognised goods name matches a catalogue name. It tries tests from
 * strongest to weakest and returns at the first one that applies. The initials test reuses
 * GoodsInitialSearch.initials, and the last test falls back to shared two-character fragments.
 */
package com.pos.standalone.common;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 进货单识别名与商品档案名的模糊匹配。得分 0 = 不算匹配（调用方把任何正分都当命中）。
 * 先规范化（全角转半角、小写、去空格与标点），再按：完全相同 100 ＞ 互相包含 50~90 ＞
 * 助记码等于识别名首字母 40 ＞ 相邻二字组重合度（Dice ≥ 0.5）25~49。
 */
public final class GoodsNameMatcher {

    private GoodsNameMatcher() {}

    public static int score(String ocrName, String candidate) {
        String a = norm(ocrName), b = norm(candidate);
        if (a.isEmpty() || b.isEmpty()) return 0;
        if (a.equals(b)) return 100;
        int shorter = Math.min(a.length(), b.length()), longer = Math.max(a.length(), b.length());
        // Containment scores by length ratio, using integer division after the multiply. For
        // example, 可乐 inside 可口可乐 gives 50 + 40*2/4 = 70.
        if (shorter >= 2 && (a.contains(b) || b.contains(a))) return 50 + 40 * shorter / longer;
        // Only the candidate is compared with the recognised name's initials, so kl against 可乐
        // gives 40.
        if (b.length() >= 2 && b.equalsIgnoreCase(GoodsInitialSearch.initials(a))) return 40;
        Set<String> x = bigrams(a), y = bigrams(b);
        if (x.isEmpty() || y.isEmpty()) return 0;
        int common = 0;
        for (String g : x) if (y.contains(g)) common++;
        // For example, abcd vs abce gives bigrams {ab, bc, cd} and {ab, bc, ce}, with 2 in common.
        // Dice is 4/6 ≈ 0.67, and the cast truncates 33.3 to 33.
        double dice = 2.0 * common / (x.size() + y.size());
        return dice >= 0.5 ? (int) (dice * 50) : 0;
    }

    private static String norm(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Fullwidth ASCII forms map to halfwidth by subtracting 0xFEE0, so U+FF21 becomes A
            // (U+0041).
            if (c >= '\uFF01' && c <= '\uFF5E') c = (char) (c - 0xFEE0);
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static Set<String> bigrams(String s) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i + 1 < s.length(); i++) out.add(s.substring(i, i + 2));
        return out;
    }
}

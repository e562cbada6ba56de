/*
 * Scores how well a typed query matches a text by pinyin, after both are reduced to lowercase
 * letters, digits and Han characters. readings builds a per-character table of candidate
 * syllables, and score, fullPinyinScore and initials all work from it. A match of the whole text
 * scores 100, one from the first character 80, and one starting later 60.
 */
package com.pos.standalone.common;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;

/**
 * 拼音检索（拼音取自 pinyin4j）：首字母 {@link #score}、全拼 {@link #fullPinyinScore}、助记码 {@link #initials}。
 * 得分 0 = 不命中；完全相同 100 ＞ 前缀 80 ＞ 包含 60。
 * 文字中的字母、数字按原样（不分大小写）比对，汉字取其各读音；空格与标点不计。
 */
public final class GoodsInitialSearch {

    /**
     * This shared format gives lowercase readings with no tone marks and ü written as v, so
     * readings compare directly with plain ASCII queries.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private GoodsInitialSearch() {}

    /** 首字母匹配：查询的每个字符对上文字中连续的字（该字本身或其任一读音的首字母）。 */
    public static int score(String query, String text) {
        String q = clean(query);
        String t = clean(text);
        // Each query character consumes exactly one text character, so a query longer than the
        // cleaned text can never line up.
        if (q.isEmpty() || q.length() > t.length()) return 0;
        String[][] reads = readings(t);
        for (int start = 0; start + q.length() <= t.length(); start++) {
            int i = 0;
            while (i < q.length() && matches(q.charAt(i), t.charAt(start + i), reads[start + i])) i++;
            // The first matching window wins. For example, zs against 张三 matches at 0 with equal
            // lengths and scores 100, and against 张三丰 it scores 80.
            if (i == q.length()) return start > 0 ? 60 : q.length() == t.length() ? 100 : 80;
        }
        return 0;
    }

    /** 全拼匹配（张三 → zhangsan）：从某个字的开头起按前缀比对，汉字取首个读音。 */
    public static int fullPinyinScore(String query, String text) {
        String q = clean(query);
        String t = clean(text);
        if (q.isEmpty() || t.isEmpty()) return 0;
        String[][] reads = readings(t);
        StringBuilder tail = new StringBuilder();
        int best = 0;
        // Built from the last character backwards, so tail is always the pinyin from index i on.
        for (int i = t.length() - 1; i >= 0; i--) {
            // Han characters contribute only their first reading. A character with no reading
            // contributes itself.
            tail.insert(0, reads[i].length > 0 ? reads[i][0] : String.valueOf(t.charAt(i)));
            // best is set only on a match, and smaller i come later. For example, san against 张三
            // sets 60 at i=1, then at i=0 the tail zhangsan does not start with san, so the result
            // stays 60. zhang against 张三 gives 80.
            if (tail.indexOf(q) == 0) best = i > 0 ? 60 : q.length() == tail.length() ? 100 : 80;
        }
        return best;
    }

    /** 名称的首字母助记码（大写）；null 或空名称返回空串。 */
    public static String initials(String name) {
        String t = clean(name);
        String[][] reads = readings(t);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            // ASCII letters and digits are kept as they are. A Han character adds the first letter
            // of its first reading, and a character with no readings is dropped.
            if (t.charAt(i) < 128) sb.append(t.charAt(i));
            else if (reads[i].length > 0) sb.append(reads[i][0].charAt(0));
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    private static boolean matches(char q, char c, String[] reads) {
        if (q == c) return true;
        // Empty readings are skipped so that charAt(0) cannot fail.
        for (String r : reads) if (!r.isEmpty() && r.charAt(0) == q) return true;
        return false;
    }

    /** 小写，只留字母、数字与汉字。 */
    private static String clean(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isLetterOrDigit accepts Han characters, so they survive cleaning and later get
            // pinyin readings.
            if (Character.isLetterOrDigit(c)) sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** 每个字的读音：字母、数字即其本身，汉字为其拼音，其余为空数组。 */
    private static String[][] readings(String t) {
        String[][] out = new String[t.length()][];
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            String[] r = null;
            // Every character here has passed clean, so an ASCII character is a letter or digit
            // and serves as its own reading.
            if (c < 128) r = new String[] { String.valueOf(c) };
            else {
                try { r = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT); }
                catch (BadHanyuPinyinOutputFormatCombination ignored) { }
            }
            // A null result becomes an empty array, so callers iterate without null checks.
            out[i] = r == null ? new String[0] : r;
        }
        return out;
    }
}

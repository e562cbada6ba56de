/*
 * Checks, in plain JUnit, the helper rules for CSV writing and reading, number formatting, date
 * and phone normalising, pinyin and name scoring, and machine-code comparison. Each test feeds
 * edge cases such as null, empty, padded, full-width or invalid input and asserts the exact result
 * or a score ordering.
 */
package com.pos.standalone.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pos.standalone.license.MachineCode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The parsing and scoring rules the helper jobs rest on (plain JUnit). */
public class HelperRulesTest {

    @Test public void csvQuotingLineEndsBomAndNumbers() {
        List<String> cells = Arrays.asList("a,b", "say \"hi\"", "l1\nl2", null, "x");
        String line = CsvUtil.join(cells);
        // join quotes cells holding a comma, a quote or a newline, doubles inner quotes and writes
        // null as an empty cell.
        assertEquals("\"a,b\",\"say \"\"hi\"\"\",\"l1\nl2\",,x", line);
        // The input starts with a BOM and mixes CRLF and LF; the BOM is dropped, the blank line
        // gives one empty cell, ",," gives three, and the quoted newline stays inside its cell.
        List<List<String>> rows = CsvUtil.parse("\uFEFF条码,名称\r\n" + line + "\r\n\r\n,,\n");
        assertEquals(Arrays.asList("条码", "名称"), rows.get(0));
        assertEquals(Arrays.asList("a,b", "say \"hi\"", "l1\nl2", "", "x"), rows.get(1));
        assertEquals(Collections.singletonList(""), rows.get(2));
        assertEquals(Arrays.asList("", "", ""), rows.get(3));
        assertEquals(4, rows.size());
        assertEquals("3", CsvUtil.fmt(3.0));
        assertEquals("12.5", CsvUtil.fmt(12.50));
        // Trailing zeros are dropped, and 0.1 + 0.2, which is 0.30000000000000004 as a double,
        // prints as "0.3".
        assertEquals("0.3", CsvUtil.fmt(0.1 + 0.2));
        assertEquals("12345678.5", CsvUtil.fmt(12345678.5));
        // Large values print without an exponent, and ReportSums.fmt gives the same text as
        // CsvUtil.fmt.
        assertEquals("12345678.5", ReportSums.fmt(12345678.5));
    }

    @Test public void datesAcceptUnpaddedAndRejectInvalid() {
        // Surrounding spaces are trimmed and a one-digit month or day is padded; 2024-02-29 passes
        // as a leap day, and 2026-02-30 does not exist, so it gives null.
        assertEquals("2026-09-02", DateText.normalize(" 2026-9-2 "));
        assertEquals("2024-02-29", DateText.normalize("2024-02-29"));
        assertNull(DateText.normalize("2026-02-30"));
        assertNull(DateText.normalize("2026-13-01"));
        assertNull(DateText.parse(""));
        assertNull(DateText.parse(null));
    }

    @Test public void phones() {
        // Spaces and dashes are ignored, but a number that does not start with 1 or that holds a
        // letter is rejected.
        assertTrue(PhoneUtil.isMobile(" 138 0013-8000 "));
        assertFalse(PhoneUtil.isMobile(""));
        assertFalse(PhoneUtil.isMobile(null));
        assertFalse(PhoneUtil.isMobile("23800138000"));
        assertFalse(PhoneUtil.isMobile("a13800138000"));
        assertEquals("13800138000", PhoneUtil.normalize("138-0013 8000"));
    }

    @Test public void pinyinScoresOrderExactPrefixContained() {
        assertEquals("KKKL", GoodsInitialSearch.initials("可口可乐"));
        assertEquals("", GoodsInitialSearch.initials(null));
        int exact = GoodsInitialSearch.score("KKKL", "可口可乐");
        int prefix = GoodsInitialSearch.score("kkkl", "可口可乐330ml");
        int contained = GoodsInitialSearch.score("kl", "百事可乐");
        // Scores rank an exact match above a prefix match above a contained match, and the query's
        // case does not matter ("kkkl" against "KKKL").
        assertTrue(exact > prefix && prefix > contained && contained > 0);
        assertEquals(0, GoodsInitialSearch.score("xb", "可口可乐"));
        assertEquals(0, GoodsInitialSearch.score("kkkl", null));
        assertTrue(GoodsInitialSearch.fullPinyinScore("zhangsan", "张三") > GoodsInitialSearch.fullPinyinScore("zhang", "张三"));
        assertTrue(GoodsInitialSearch.fullPinyinScore("san", "张三") > 0);
        // "angs" crosses the boundary between the two syllables, so it scores 0, while a whole
        // syllable such as "san" matches.
        assertEquals(0, GoodsInitialSearch.fullPinyinScore("angs", "张三"));
    }

    @Test public void nameMatcherKeepsStrongMatchesOnly() {
        // Spaces are ignored, so the two names count as equal and score 100.
        assertEquals(100, GoodsNameMatcher.score("康师傅 红烧牛肉面", "康师傅红烧牛肉面"));
        int contained = GoodsNameMatcher.score("康师傅红烧牛肉面桶装", "康师傅红烧牛肉面");
        int similar = GoodsNameMatcher.score("康师傅红烧牛肉麵", "康师傅红烧牛肉面");
        assertTrue(100 > contained && contained > similar && similar > 0);
        assertTrue(GoodsNameMatcher.score("可口可乐", "KKKL") > 0);
        // Full-width letters and digits are folded to half-width lower case before comparing.
        assertEquals(100, GoodsNameMatcher.score("ＡＢＣ１２", "abc12"));
        assertEquals(0, GoodsNameMatcher.score("农夫山泉", "可口可乐"));
        // A single character contained in the other name still scores 0.
        assertEquals(0, GoodsNameMatcher.score("水", "矿泉水"));
        assertEquals(0, GoodsNameMatcher.score(null, "可口可乐"));
    }

    @Test public void machineCodeComparison() {
        String mc = MachineCode.of(Collections.singletonList("m|p|b|id"));
        assertEquals(mc, MachineCode.of(Collections.singletonList("m|p|b|id")));
        // Comparison ignores case, dashes and surrounding spaces, and null never equals null.
        assertTrue(MachineCode.same(mc, " " + mc.toLowerCase().replace("-", "") + " "));
        assertFalse(MachineCode.same(mc, MachineCode.of(Collections.singletonList(null))));
        assertFalse(MachineCode.same(null, null));
    }
}

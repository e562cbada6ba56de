/*
 * Turns OCR text of a paper purchase sheet into item rows. parse splits the text into lines, maps
 * full-width characters to ASCII, drops blank, keyword-prefixed and header lines, and splits the
 * rest on whitespace. parseLine peels numeric tokens off the end of each line, and consumeInto
 * assigns them to quantity, unit price and amount; the remaining text becomes the name. A line
 * with a name but no numbers is held as pending and completed by a following all-numeric line, or
 * emitted without numbers when any other line or the end of text comes next.
 */
package com.pos.standalone.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 拍照进货单解析内核 —— 从 OCR 输出的整段文本中分行解析出进货明细。
 *
 * <p>可单元测试，不依赖 Android 组件（仅用到纯文本处理）。
 *
 * <p>每行从尾部收集数字 token 分配为数量/单价/金额，其余部分作为品名；
 * 只有品名、没有数字的行会与下一行的纯数字行合并（OCR 折行）。
 */
public final class PurchaseSheetParser {

    private PurchaseSheetParser() {}

    /**
     * Integer with an optional one- or two-digit fraction; '1.5' matches, while '1.555' and '.5'
     * do not and so stay in the name.
     */
    private static final String NUM = "\\d+(?:\\.\\d{1,2})?";

    /**
     * A number with a counting or weight unit attached, such as '3件' or '2.5kg'; only the number
     * is kept.
     */
    private static final Pattern P_NUM_UNIT = Pattern.compile(
            "^(" + NUM + ")(件|包|箱|袋|瓶|个|只|条|盒|支|组|桶|提|斤|公斤|kg|KG|Kg|g|G)?$"
    );
    /**
     * Multiplier-style quantity such as 'x3' or '×3'.
     */
    private static final Pattern P_X_PREFIX = Pattern.compile(
            "^[xX×*](" + NUM + ")$"
    );
    /**
     * Written correction in 'old改new' or arrow form; group 2 is the value that is kept.
     */
    private static final Pattern P_CORRECTION = Pattern.compile(
            "^(" + NUM + ")(?:改|→|->)(" + NUM + ")$"
    );
    /**
     * Parenthesised correction such as '13(5)'; normalize has already turned full-width
     * parentheses into ASCII ones.
     */
    private static final Pattern P_PAREN_CORRECTION = Pattern.compile(
            "^(" + NUM + ")\\((" + NUM + ")\\)$"
    );

    /* 跳过行：合计、日期、签收、收货等关键字开头 */
    private static final List<String> SKIP_PREFIXES = Arrays.asList(
            "合计", "总计", "金额合计", "合计金额", "大写", "备注",
            "供应商", "供货商", "日期", "单号", "收货", "采购",
            "电话", "地址", "签收", "制单", "编号"
    );

    /* 表头行：包含多个表头字段名且没有数字 */
    private static final List<String> HEADER_KEYS = Arrays.asList(
            "名称", "品名", "商品", "数量", "单价", "金额", "条码", "规格", "单位", "应收", "应付"
    );

    /* 纯货币单位 token */
    private static final List<String> CURRENCY_TOKENS = Arrays.asList(
            "元", "￥", "¥", "$"
    );

    /**
     * 把 OCR 文本解析成进货明细。
     *
     * @param ocrText OCR 识别出的整段文本
     * @return 解析出的明细列表（可能为空，但不会 null）
     */
    public static List<ParsedItem> parse(String ocrText) {
        List<ParsedItem> out = new ArrayList<>();
        if (ocrText == null || ocrText.trim().isEmpty()) return out;
        // Accepts both \n and \r\n line endings.
        String[] lines = ocrText.split("\\r?\\n");
        // Name-only item waiting for numbers from the next line; there is at most one at a time.
        ParsedItem pending = null;
        for (String rawLine : lines) {
            String line = normalize(rawLine);
            if (line.isEmpty()) continue;
            if (isSkipLine(line)) continue;
            List<String> tokens = splitTokens(line);
            if (tokens.isEmpty()) continue;

            // 折行：本行只有数字、上一行有未收尾的明细 → 收集
            if (isAllNumeric(tokens)) {
                // An all-numeric line with no pending name is dropped entirely.
                if (pending != null) {
                    List<NumToken> digits = collectDigits(tokens);
                    // Every number on the line is used, and the same one/two/three-number rules
                    // apply; the returned count of unused leading numbers is ignored here because
                    // the name is already fixed.
                    consumeInto(pending, digits);
                    out.add(pending);
                    pending = null;
                }
                // 没有 pending 就跳过
                continue;
            }

            // 上一行是孤立品名 → 强制收尾
            if (pending != null) {
                // The pending name is followed by a line with text, so it is emitted as is, with
                // qty 0.
                out.add(pending);
                pending = null;
            }
            ParsedItem it = parseLine(line, rawLine, tokens);
            if (it == null) continue;
            // No price, no amount and qty 0 means the line gave no usable numbers (or a literal
            // 0), so the next line may still supply them.
            if (it.qty <= 0 && it.unitPrice == null && it.amount == null) {
                // 全走折行通道
                pending = it;
            } else {
                out.add(it);
            }
        }
        // Emit a trailing name-only line so it is not lost at the end of the text.
        if (pending != null) out.add(pending);
        return out;
    }

    private static ParsedItem parseLine(String line, String rawLine, List<String> tokens) {
        ParsedItem it = new ParsedItem();
        it.raw = rawLine == null ? "" : rawLine.trim();

        // 从尾部剥货币单位
        int end = tokens.size() - 1;
        while (end >= 0 && CURRENCY_TOKENS.contains(tokens.get(end))) end--;

        // 从尾部往回收集数字
        List<NumToken> digits = new ArrayList<>();
        // Scan backwards while tokens parse as numbers; the first non-numeric token stops it, so
        // numbers inside a name stay there. '可乐 500ml 3 2.5 7.5' gives digits [3, 2.5, 7.5] and
        // name tokens [可乐, 500ml], since ml is not a listed unit.
        int start = end;
        while (start >= 0) {
            NumToken t = tryParseNumToken(tokens.get(start));
            if (t == null) break;
            // Inserting at index 0 keeps the digits in left-to-right order.
            digits.add(0, t);
            start--;
        }

        // start+1 之前是品名 token 区
        List<String> nameTokens = new ArrayList<>(tokens.subList(0, start + 1));

        // 序号去除：起头刚好一个 1-3 位纯数字
        if (!digits.isEmpty() && nameTokens.size() >= 2 && nameTokens.get(0).matches("\\d{1,3}")) {
            // In '1 可乐 3 2.5 7.5' the leading '1' is taken as a row number. It is dropped only
            // when numbers follow and at least one name token remains.
            nameTokens.remove(0);
        }

        // With digits [2, 3, 2.5, 7.5], 3 × 2.5 = 7.5 matches, so the return is 1 and the leading
        // '2' goes back to the name.
        int back = consumeInto(it, digits);
        // 前 back 个未分配的数字退回品名末尾
        for (int i = 0; i < back; i++) {
            // Returned numbers are rebuilt from their values, so '3件' comes back as '3' and a
            // correction as its later value.
            nameTokens.add(numText(digits.get(i).value));
        }

        it.name = cleanName(join(nameTokens));
        // A line made only of currency tokens gives neither a name nor digits.
        if (it.name.isEmpty() && digits.isEmpty()) return null;
        // Text-only lines made purely of punctuation are dropped.
        if (digits.isEmpty() && !hasWordChar(it.name)) return null;
        return it;
    }

    /** 从尾部数字 token 中分配 qty/unitPrice/amount；返回开头未分配、要退回品名的数字个数 */
    private static int consumeInto(ParsedItem it, List<NumToken> digits) {
        int n = digits.size();
        if (n == 0) return 0;
        // A lone number is taken as the quantity.
        if (n == 1) {
            it.qty = digits.get(0).value;
            applyNotes(it, digits, 0, n);
            return 0;
        }
        if (n == 2) {
            applyPair(it, digits.get(0), digits.get(1));
            applyNotes(it, digits, 0, n);
            return 0;
        }
        // n >= 3：取尾部三个
        NumToken a = digits.get(n - 3);
        NumToken b = digits.get(n - 2);
        NumToken c = digits.get(n - 1);
        // A tolerance of 0.011 allows a one-cent difference: 3 × 2.5 = 7.5 against 7.5 passes.
        double expected = a.value * b.value;
        if (Math.abs(expected - c.value) < 0.011) {
            it.qty = a.value;
            it.unitPrice = b.value;
            it.amount = c.value;
            applyNotes(it, digits, n - 3, n);
            return n - 3;
        }
        // 相对偏差不超过 100%：仍按数量/单价/金额分配，但提示核对
        if (Math.abs(expected - c.value) / Math.max(c.value, 0.01) <= 1.0) {
            it.qty = a.value;
            it.unitPrice = b.value;
            it.amount = c.value;
            it.notes.add("金额与数量×单价不符，请核对");
            applyNotes(it, digits, n - 3, n);
            return n - 3;
        }
        // 都不像：尾部两个按双组合分配，其余退回品名
        applyPair(it, b, c);
        applyNotes(it, digits, n - 2, n);
        return n - 2;
    }

    /** 双组合：前者带小数、后者不带时视为「单价 数量」并算出金额，否则视为「数量 金额」 */
    private static void applyPair(ParsedItem it, NumToken a, NumToken b) {
        // '2.5 4' gives price 2.5, qty 4 and amount 10.0. Both '4 10' and '4 2.5' give qty 4 and
        // that amount, with no unit price.
        if (a.hasDecimal && !b.hasDecimal) {
            it.unitPrice = a.value;
            it.qty = b.value;
            it.amount = round2(a.value * b.value);
        } else {
            it.qty = a.value;
            it.amount = b.value;
        }
    }

    /**
     * Only notes from the assigned range are copied, so corrections that are returned to the name
     * leave no note.
     */
    private static void applyNotes(ParsedItem it, List<NumToken> digits, int from, int to) {
        for (int i = from; i < to; i++) {
            if (digits.get(i).note != null) it.notes.add(digits.get(i).note);
        }
    }

    /**
     * Unlike parseLine's tail scan, this keeps every numeric token. isAllNumeric has already
     * checked that each non-currency token parses.
     */
    private static List<NumToken> collectDigits(List<String> tokens) {
        List<NumToken> digits = new ArrayList<>();
        for (String t : tokens) {
            if (isCurrency(t)) continue;
            NumToken n = tryParseNumToken(t);
            if (n != null) digits.add(n);
        }
        return digits;
    }

    /** 把单 token（数字 / "3件" / "x3" / "13改5" / "13(5)"）解析成 NumToken；非数字返回 null */
    private static NumToken tryParseNumToken(String t) {
        if (t == null || t.isEmpty()) return null;
        // For corrections, both the value and hasDecimal come from the later number, so '2.5改3'
        // counts as a whole number in applyPair.
        Matcher m = P_CORRECTION.matcher(t);
        if (m.matches()) {
            NumToken n = new NumToken();
            n.value = Double.parseDouble(m.group(2));
            n.hasDecimal = m.group(2).contains(".");
            n.note = "涂改取后值(" + m.group(1) + "→" + m.group(2) + ")";
            return n;
        }
        m = P_PAREN_CORRECTION.matcher(t);
        if (m.matches()) {
            NumToken n = new NumToken();
            n.value = Double.parseDouble(m.group(2));
            n.hasDecimal = m.group(2).contains(".");
            n.note = "括注取后值(" + m.group(1) + "→" + m.group(2) + ")";
            return n;
        }
        m = P_X_PREFIX.matcher(t);
        if (m.matches()) {
            return numToken(m.group(1));
        }
        m = P_NUM_UNIT.matcher(t);
        if (m.matches()) {
            return numToken(m.group(1));
        }
        return null;
    }

    private static NumToken numToken(String num) {
        NumToken n = new NumToken();
        n.value = Double.parseDouble(num);
        // '3.0' counts as decimal even though its value is whole.
        n.hasDecimal = num.contains(".");
        return n;
    }

    private static boolean isAllNumeric(List<String> tokens) {
        boolean hasNum = false;
        for (String t : tokens) {
            if (isCurrency(t)) continue;
            if (tryParseNumToken(t) == null) return false;
            hasNum = true;
        }
        // A line of only currency tokens returns false, because hasNum stays false.
        return hasNum;
    }

    private static boolean isCurrency(String t) {
        return CURRENCY_TOKENS.contains(t);
    }

    private static boolean isSkipLine(String line) {
        for (String p : SKIP_PREFIXES) {
            // Only prefixes are matched, so a keyword later in the line does not cause a skip.
            if (line.startsWith(p)) return true;
        }
        if (!line.matches(".*\\d.*")) {
            int hits = 0;
            for (String k : HEADER_KEYS) if (line.contains(k)) hits++;
            // A digit-free line with two or more header words, such as '品名 数量 单价', counts as a
            // table header; a single keyword is kept as a possible name.
            return hits >= 2;
        }
        return false;
    }

    private static List<String> splitTokens(String line) {
        // normalize has already trimmed the line, so the split yields no leading empty token.
        return Arrays.asList(line.split("\\s+"));
    }

    private static String normalize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Full-width digits are contiguous, so subtracting '０' maps them directly; '３．５'
            // becomes '3.5'.
            if (c >= '０' && c <= '９') c = (char) (c - '０' + '0');
            else if (c == '．') c = '.';
            else if (c == '　') c = ' ';
            else if (c == '：') c = ':';
            else if (c == '（') c = '(';
            else if (c == '）') c = ')';
            else if (c == '＊') c = '*';
            else if (c == '\t') c = ' ';
            sb.append(c);
        }
        return sb.toString().trim();
    }

    private static String join(List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (String t : tokens) {
            if (t.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(t);
        }
        return sb.toString();
    }

    private static String cleanName(String name) {
        String s = name.trim();
        // '- 可乐 ,' becomes '可乐'.
        s = s.replaceAll("^[\\s,，.。:：;；·\\-—\\[\\]()/／|]+", "");
        s = s.replaceAll("[\\s,，.。:：;；·\\-—|]+$", "");
        return s.trim();
    }

    private static boolean hasWordChar(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // CJK ideographs count as letters here, so Chinese names pass.
            if (Character.isLetterOrDigit(c)) return true;
        }
        return false;
    }

    private static String numText(double v) {
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            // Whole values print without '.0', so 3.0 becomes '3'.
            return String.valueOf((long) v);
        }
        return String.valueOf(v);
    }

    private static double round2(double v) {
        // 0.333 × 3 = 0.999 → 99.9 → 100 → 1.0.
        return Math.round(v * 100) / 100.0;
    }

    /* ===== 内部类型 ===== */

    /** 单 token 的数字语义 */
    private static class NumToken {
        /**
         * Value left after any unit, prefix or correction is removed.
         */
        double value;
        /**
         * Whether the kept text contained a dot; applyPair uses this to tell a price from a
         * quantity.
         */
        boolean hasDecimal;
        /** 涂改/括注时附加的备注，如 "涂改取后值(13→5)" */
        String note;
    }

    /** 解析后的进货明细条目 */
    public static class ParsedItem {
        /** 原始行文本 */
        public String raw = "";
        /** 品名（候选，用于商品匹配） */
        public String name = "";
        /** 数量（0 表示未识别） */
        public double qty = 0;
        /** 单价（可空） */
        public Double unitPrice = null;
        /** 金额（可空） */
        public Double amount = null;
        /** 解析过程备注，如涂改/括注提示、金额校验提示 */
        public final List<String> notes = new ArrayList<>();
    }
}

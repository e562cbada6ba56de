/*
 * Builds raw ESC/POS byte streams for three printed slips, a sales receipt, a shift handover and a
 * recharge slip, from JsonObject data. Each public builder calls a private *Parts method that
 * appends chunks in print order: init, header, body lines, separators, optional footer and shop
 * lines, then feed and cut. concat then joins the chunks into one array. The line width W is 48
 * columns when width is "80" and 32 otherwise, and every alignment helper counts wide characters
 * as two columns. Missing or null fields read as empty or zero through str, num and toInt, while
 * show treats missing flags as true.
 */
package com.pos.standalone.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * ESC/POS 小票指令构造器。
 * 等宽按「1 个中文 = 2 个 ASCII 宽」计算，保证中英混排列对齐。
 */
public final class EscPos {

    /**
     * Only static builders exist; the private constructor prevents instances.
     */
    private EscPos() {
    }

    /** ESC/POS 初始化指令。 */
    public static byte[] init() {
        return new byte[]{0x1B, 0x40};
    }

    /** 文字 + 换行（UTF-8 编码）。 */
    public static byte[] text(String s) {
        // Each call prints exactly one line; a string that already ends in a newline prints an
        // extra blank line.
        return (s + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** 走纸 n 行。 */
    public static byte[] feed(int n) {
        // n is cast to a single byte, so values above 255 wrap around (256 becomes 0).
        return new byte[]{0x1B, 0x64, (byte) n};
    }

    /** 切纸：GS V 66 0（走纸到切刀位置后半切）。 */
    public static byte[] cut() {
        return new byte[]{0x1D, 0x56, 0x42, 0x00};
    }

    /** 弹钱箱：ESC p 0 t1 t2（经打印机 RJ11 口向 2 号针脚发 50 ms 脉冲；各字节低于 0x80，按 GBK 重编码不变）。 */
    public static byte[] drawer() {
        return new byte[]{0x1B, 0x70, 0x00, 0x19, 0x78};
    }

    /**
     * write(byte[]) declares IOException even on this in-memory stream, so it is rethrown
     * unchecked. Zero-length parts add no bytes, so the *Parts methods can leave empty arrays in
     * the list without affecting the output.
     */
    public static byte[] concat(byte[]... parts) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] p : parts) out.write(p);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ============ 店内小票（收据） ============

    /** 把小票数据对象构造成 ESC/POS 字节流。 */
    public static byte[] receipt(JsonObject d) {
        return concat(receiptParts(d));
    }

    /** 把小票字节流按 UTF-8 还原成字符串。 */
    static String receiptText(JsonObject d) {
        // Decodes the whole stream, so the init, feed and cut bytes show up as control characters
        // alongside the text.
        return new String(receipt(d), StandardCharsets.UTF_8);
    }

    // ============ 交班单 ============

    /** 交班单 ESC/POS 字节流。 */
    public static byte[] shift(JsonObject d) {
        return concat(shiftParts(d));
    }

    static String shiftText(JsonObject d) {
        return new String(shift(d), StandardCharsets.UTF_8);
    }

    // ============ 充值单 ============

    /** 充值单 ESC/POS 字节流。 */
    public static byte[] recharge(JsonObject d) {
        return concat(rechargeParts(d));
    }

    static String rechargeText(JsonObject d) {
        return new String(recharge(d), StandardCharsets.UTF_8);
    }

    /** 充值单的指令块（店名、时间、操作员、会员/充值/支付/余额、页脚/门店信息）。 */
    private static byte[][] rechargeParts(JsonObject d) {
        // width "80" gives 48 columns; any other value, including a missing field, gives 32.
        int W = "80".equals(str(d, "width")) ? 48 : 32;
        String shopName = nonEmpty(str(d, "shopName"), "");
        List<byte[]> parts = new ArrayList<>();

        parts.add(init());
        parts.add(new byte[]{});
        parts.add(new byte[]{});
        parts.add(text(shopName));
        parts.add(new byte[]{});
        parts.add(text(""));
        parts.add(new byte[]{});

        String printTime = str(d, "printTime");
        // The print-time line is skipped when the field is empty, but the operator line is always
        // printed, even when it is blank.
        if (!printTime.isEmpty()) parts.add(text("" + printTime));
        parts.add(text("" + str(d, "operator")));

        parts.add(text(repeat('-', W)));
        String mp = str(d, "memberPhone"), mn = str(d, "memberName");
        // The member name is added after a space only when present; the phone part is printed even
        // when empty.
        parts.add(text("" + mp + (mn.isEmpty() ? "" : " " + mn)));
        parts.add(text("" + CsvUtil.fmt(num(d, "amount")) + ""));
        // The bonus line appears only for a positive bonus; zero or a missing value omits it.
        if (num(d, "bonus") > 0) parts.add(text("" + CsvUtil.fmt(num(d, "bonus")) + ""));
        String payMethod = str(d, "payMethod");
        if (!payMethod.isEmpty()) parts.add(text("" + payMethod));
        parts.add(text("" + CsvUtil.fmt(num(d, "balance")) + ""));
        parts.add(text(repeat('-', W)));

        String footerText = str(d, "footerText");
        // Each footer and shop line is centred to W and skipped when its field is empty.
        if (!footerText.isEmpty()) parts.add(text(center(footerText, W)));
        String shopAddress = str(d, "shopAddress");
        if (!shopAddress.isEmpty()) parts.add(text(center(shopAddress, W)));
        String shopPhone = str(d, "shopPhone");
        if (!shopPhone.isEmpty()) parts.add(text(center("" + shopPhone, W)));

        // Every slip ends with three lines of feed followed by the cut.
        parts.add(feed(3));
        parts.add(cut());
        return parts.toArray(new byte[0][]);
    }

    /** 交班单的指令块（营业状况 + 收款/退款/充值/退款/消耗余额）。 */
    private static byte[][] shiftParts(JsonObject d) {
        int W = "80".equals(str(d, "width")) ? 48 : 32;
        String shopName = nonEmpty(str(d, "shopName"), "");
        List<byte[]> parts = new ArrayList<>();

        parts.add(init());
        parts.add(new byte[]{});
        parts.add(new byte[]{});
        parts.add(text(shopName));
        parts.add(new byte[]{});
        parts.add(text(""));
        parts.add(new byte[]{});

        parts.add(text("" + str(d, "operator")));
        parts.add(text("" + str(d, "date")));
        String printTime = str(d, "printTime");
        if (!printTime.isEmpty()) parts.add(text("" + printTime));

        parts.add(text(repeat('-', W)));
        parts.add(text("" + toInt(d, "saleCount") + ""));
        parts.add(text("" + CsvUtil.fmt(num(d, "saleTotal")) + ""));
        parts.add(text("" + CsvUtil.fmt(num(d, "salePayable")) + ""));

        parts.add(text(""));
        // When payRows is missing or empty, a single placeholder line is printed instead of
        // per-method rows. If present, the field must be an array of objects.
        JsonArray sal = d.has("payRows") ? d.getAsJsonArray("payRows") : null;
        if (sal == null || sal.size() == 0) {
            parts.add(text(""));
        } else {
            for (JsonElement e : sal) {
                JsonObject x = e.getAsJsonObject();
                parts.add(text(str(x, "method") + ": " + CsvUtil.fmt(num(x, "amount")) + ""));
            }
        }

        parts.add(text(""));
        parts.add(text("" + toInt(d, "refundCount") + "" + CsvUtil.fmt(num(d, "refundAmount")) + ""));
        // Unlike payRows, a missing or empty refundRows prints nothing; each row is indented two
        // spaces under the refund totals.
        JsonArray ref = d.has("refundRows") ? d.getAsJsonArray("refundRows") : null;
        if (ref != null) {
            for (JsonElement e : ref) {
                JsonObject x = e.getAsJsonObject();
                parts.add(text("  " + str(x, "method") + ": " + toInt(x, "count") + ""
                        + CsvUtil.fmt(num(x, "amount")) + ""));
            }
        }

        parts.add(text("" + toInt(d, "rechargeCount") + ""
                + CsvUtil.fmt(num(d, "rechargeAmount")) + ""));
        // Printed only when the recharge-refund count or amount is positive.
        if (toInt(d, "rechargeRefundCount") > 0 || num(d, "rechargeRefundAmount") > 0) {
            parts.add(text("" + toInt(d, "rechargeRefundCount") + ""
                    + CsvUtil.fmt(num(d, "rechargeRefundAmount")) + ""));
        }
        if (num(d, "saleRefundBalance") > 0) {
            parts.add(text("" + CsvUtil.fmt(num(d, "saleRefundBalance")) + ""));
        }
        parts.add(text(repeat('-', W)));

        String footerText = str(d, "footerText");
        if (!footerText.isEmpty()) parts.add(text(center(footerText, W)));
        String shopAddress = str(d, "shopAddress");
        if (!shopAddress.isEmpty()) parts.add(text(center(shopAddress, W)));
        String shopPhone = str(d, "shopPhone");
        if (!shopPhone.isEmpty()) parts.add(text(center("" + shopPhone, W)));

        parts.add(feed(3));
        parts.add(cut());
        return parts.toArray(new byte[0][]);
    }

    private static byte[][] receiptParts(JsonObject d) {
        int W = "80".equals(str(d, "width")) ? 48 : 32;
        // A missing or blank shop name falls back to the built-in default title.
        String shopName = nonEmpty(str(d, "shopName"), "示例收银小票");
        List<byte[]> parts = new ArrayList<>();

        // 初始化 + 抬头
        parts.add(init());
        parts.add(new byte[]{});
        parts.add(new byte[]{});
        parts.add(text(shopName));
        parts.add(new byte[]{});
        parts.add(new byte[]{});

        // 订单编号 / 时间 / 操作员 / 会员
        parts.add(text("" + str(d, "orderNo")));
        // Time, operator and member lines appear unless their flag is explicitly false; the member
        // line also needs a non-empty phone.
        if (show(d, "showTime")) parts.add(text("" + str(d, "createTime")));
        if (show(d, "showOperator")) parts.add(text("" + str(d, "operator")));
        String member = str(d, "memberPhone");
        if (show(d, "showMember") && !member.isEmpty()) parts.add(text("" + member));

        parts.add(text(repeat('-', W)));

        // 商品明细：名称 / 数量 / 单价 / 总价
        if (d.has("items")) {
            int qtyW = 4;
            int priceW = W == 48 ? 8 : 7;
            int amtW = W == 48 ? 9 : 8;
            // The name column gets what remains after the numeric columns and one separator space.
            // At W=48 that is 48-4-8-9-1 = 26; at W=32 it is 32-4-7-8-1 = 12. Each row is
            // therefore exactly W columns while the numbers fit.
            int nameW = W - qtyW - priceW - amtW - 1;
            // 表头
            String hName = padRightDisplay("", nameW);
            parts.add(text(hName + " " + padLeft("", qtyW) + padLeft("", priceW) + padLeft("", amtW)));
            for (JsonElement e : d.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                // A missing or null isWeight counts as false; qty, price and subtotal must be
                // present on every item.
                boolean isWeight = it.has("isWeight") && !it.get("isWeight").isJsonNull()
                        && it.get("isWeight").getAsBoolean();
                String qty = CsvUtil.fmt(it.get("qty").getAsDouble()) + (isWeight ? "" : "");
                // Names are cut at nameW display columns. Numbers wider than their column are not
                // truncated and push the row past W.
                String line = padRightDisplay(str(it, "name"), nameW) + " "
                        + padLeft(qty, qtyW)
                        + padLeft(CsvUtil.fmt(it.get("price").getAsDouble()), priceW)
                        + padLeft(CsvUtil.fmt(it.get("subtotal").getAsDouble()), amtW);
                parts.add(text(line));
            }
        }

        parts.add(text(repeat('-', W)));

        // 金额汇总（两列网格）：原价 / 优惠 / 实付 / 支付方式
        List<String> grid = new ArrayList<>();
        // total and payable must be present; discount is read only when showDiscount allows it.
        grid.add("" + CsvUtil.fmt(d.get("total").getAsDouble()));
        if (show(d, "showDiscount")) {
            grid.add("" + CsvUtil.fmt(d.get("discount").getAsDouble()));
        }
        grid.add("" + CsvUtil.fmt(d.get("payable").getAsDouble()));
        if (show(d, "showPayMethod")) {
            grid.add("" + str(d, "payMethod"));
        }
        // Entries go two per line, the left one padded to W/2 (24 or 16) and the right one
        // appended as is. With three entries the third prints alone on a second line.
        int colW = W / 2;
        for (int i = 0; i < grid.size(); i += 2) {
            String left = grid.get(i);
            if (i + 1 < grid.size()) {
                parts.add(text(padCell(left, colW) + grid.get(i + 1)));
            } else {
                parts.add(text(left));
            }
        }

        // 页脚 / 门店信息
        String footerText = str(d, "footerText");
        if (!footerText.isEmpty()) parts.add(text(center(footerText, W)));
        String shopAddress = str(d, "shopAddress");
        if (!shopAddress.isEmpty()) parts.add(text(center(shopAddress, W)));
        String shopPhone = str(d, "shopPhone");
        if (!shopPhone.isEmpty()) parts.add(text(center("" + shopPhone, W)));

        parts.add(feed(3));
        parts.add(cut());
        return parts.toArray(new byte[0][]);
    }

    // ============ 等宽排版辅助（中文计 2 宽） ============

    private static String center(String s, int width) {
        // Integer halving leaves the odd column on the right: width 32 and text width 7 give a pad
        // of 12. Text wider than the line is returned without padding or truncation.
        int pad = (width - displayWidth(s)) / 2;
        return pad > 0 ? repeat(' ', pad) + s : s;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    /** 按显示宽度左对齐填充（中文占 2 格），不足补空格，超出部分截断。 */
    private static String padRightDisplay(String s, int width) {
        StringBuilder sb = new StringBuilder();
        int w = 0;
        // Into width 6, three ASCII letters and two wide characters give 3 columns, then 5 after
        // the first wide one. The second wide one would reach 7, so it is dropped and one space
        // pads the result to 6.
        for (int i = 0; i < s.length() && w < width; i++) {
            char c = s.charAt(i);
            int cw = wide(c) ? 2 : 1;
            if (w + cw > width) break;
            sb.append(c);
            w += cw;
        }
        while (w < width) {
            sb.append(' ');
            w++;
        }
        return sb.toString();
    }

    private static String padLeft(String s, int width) {
        int w = displayWidth(s);
        // Never truncates; a value wider than the column is returned as is and shifts the columns
        // after it.
        return w >= width ? s : repeat(' ', width - w) + s;
    }

    /** 按显示宽度右补空白到固定列宽（用于两列网格）。 */
    private static String padCell(String s, int width) {
        int w = displayWidth(s);
        return w >= width ? s : s + repeat(' ', width - w);
    }

    private static boolean wide(char c) {
        // Works per UTF-16 char, so a character outside the basic plane counts as two narrow
        // columns, one for each surrogate.
        return (c >= 0x2E80 && c <= 0xA4CF)
                || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6);
    }

    private static int displayWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += wide(s.charAt(i)) ? 2 : 1;
        return w;
    }

    private static String nonEmpty(String v, String fallback) {
        // Whitespace-only values count as missing, but a non-blank value is returned untrimmed.
        return v == null || v.trim().isEmpty() ? fallback : v;
    }

    // ============ JsonObject 取值辅助 ============

    private static String str(JsonObject o, String k) {
        // Numbers and booleans come back as their text; getAsString throws when the value is an
        // object or array.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static double num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

    private static int toInt(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    private static boolean show(JsonObject o, String k) {
        // A missing or null flag means show; only an explicit false hides the line.
        return !o.has(k) || o.get(k).isJsonNull() || o.get(k).getAsBoolean();
    }
}

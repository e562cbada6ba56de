/*
 * Builds the total row for each report table. Every method sums chosen numeric fields over the row
 * list and returns a String array with the label 合计 first, totals at fixed indices and empty
 * strings elsewhere. Array length and cell order are set per method, so they line up only with a
 * table whose columns follow the same order. An empty list gives totals of '0'. Sums are plain
 * double additions, and fmt rounds them to four decimals before printing.
 */
package com.pos.standalone.common;

import com.pos.standalone.data.repository.ReportRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 报表“合计”行的纯计算 —— 各报表把当表数据的列求和，生成合计行。
 *
 * <p>不参与求和的列填空串，首列为“合计”文字。
 * 数值统一经 {@link #fmt} 格式化，去尾零，避免浮点累加误差。
 */
public final class ReportSums {

    private ReportSums() {}

    /** 数值格式化：保留 4 位精度并去尾零（12.50→12.5、3.00→3）。 */
    public static String fmt(double d) {
        // Rounding to four places removes accumulation noise: 0.1 + 0.2 = 0.30000000000000004
        // becomes 0.3.
        double v = BigDecimal.valueOf(d).setScale(4, RoundingMode.HALF_UP).doubleValue();
        // Whole values print as a long, so 3.0 becomes '3' and -0.0 becomes '0'.
        if (v == Math.floor(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        // toPlainString avoids exponent form: 0.00005 rounds to 0.0001 and prints as '0.0001', not
        // '1E-4'.
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /** 正数带 + 前缀的格式化（积分变动等）。 */
    private static String signed(double d) {
        // 5 → '+5'; -3 → '-3' from fmt; 0 → '0' with no sign.
        return (d > 0 ? "+" : "") + fmt(d);
    }

    // ===== 销售类 =====
    /** 销售商品汇总合计：数量、销售额、优惠额、折后额 */
    public static String[] salesGoods(List<ReportRepository.SalesGoodsRow> rows) {
        double q = 0, a = 0, dxe = 0, hk = 0;
        for (ReportRepository.SalesGoodsRow r : rows) {
            q += r.qty; a += r.amount; dxe += r.discount; hk += r.paid;
        }
        // Six cells: the label, one empty cell, then the quantity, sales, discount and paid
        // totals.
        return new String[]{"合计", "", fmt(q), fmt(a), fmt(dxe), fmt(hk)};
    }

    /** 销售明细合计：数量、小计、优惠、折后 */
    public static String[] salesDetail(List<ReportRepository.SalesDetailRow> rows) {
        double q = 0, sub = 0, dxHj = 0, hk = 0;
        for (ReportRepository.SalesDetailRow r : rows) {
            q += r.qty; sub += r.subtotal; dxHj += r.discount; hk += r.paid;
        }
        // Ten cells, with totals at indices 4, 6, 7 and 8.
        return new String[]{"合计", "", "", "", fmt(q), "", fmt(sub), fmt(dxHj), fmt(hk), ""};
    }

    /** 销售调价合计：差额 */
    public static String[] priceChange(List<ReportRepository.PriceChangeRow> rows) {
        double diff = 0;
        for (ReportRepository.PriceChangeRow r : rows) diff += r.diff;
        // Eight cells, with the difference total at index 6.
        return new String[]{"合计", "", "", "", "", "", fmt(diff), ""};
    }

    // ===== 会员类 =====
    /** 会员充值合计：充值金额、赠送金额 */
    public static String[] recharge(List<ReportRepository.RechargeRow> rows) {
        double amt = 0, bon = 0;
        for (ReportRepository.RechargeRow r : rows) { amt += r.amount; bon += r.bonus; }
        // Eight cells, with the recharge and bonus totals at indices 4 and 5.
        return new String[]{"合计", "", "", "", fmt(amt), fmt(bon), "", ""};
    }

    /** 会员积分合计：±积分变动 */
    public static String[] points(List<ReportRepository.PointsRow> rows) {
        double chg = 0;
        for (ReportRepository.PointsRow r : rows) chg += r.chg;
        // Uses signed, so a net gain shows as '+'.
        return new String[]{"合计", "", "", signed(chg), "", "", "", "", ""};
    }

    // ===== 库存/成本类 =====
    /** 成本明细合计：期初{量,金额}、入库{量,金额}、出库{量,金额}、期末{量,金额} */
    public static String[] costDetail(List<ReportRepository.CostRow> rows) {
        double bq = 0, ba = 0, iq = 0, ia = 0, oq = 0, oa = 0, eq = 0, ea = 0;
        for (ReportRepository.CostRow r : rows) {
            // Opening, inbound and outbound quantities come from the Qty2 fields; the closing
            // quantity comes from endQty.
            bq += r.beginQty2; ba += r.beginAmount;
            iq += r.inQty2; ia += r.inAmount;
            oq += r.outQty2; oa += r.outAmount;
            eq += r.endQty; ea += r.endAmount;
        }
        // Fourteen cells. Indices 6, 9 and 12 stay empty between the inbound, outbound and closing
        // quantity and amount cells.
        return new String[]{"合计", "", "", fmt(bq), fmt(ba), fmt(iq), "", fmt(ia),
                fmt(oq), "", fmt(oa), fmt(eq), "", fmt(ea)};
    }

    /** 库存统计合计：期初、入库、出库、期末 */
    public static String[] stockDetail(List<ReportRepository.StockRow> rows) {
        double b = 0, i = 0, o = 0, e = 0;
        for (ReportRepository.StockRow r : rows) {
            b += r.beginQty; i += r.inQty; o += r.outQty; e += r.endQty;
        }
        // Seven cells: opening, in, out and closing totals at indices 3 to 6.
        return new String[]{"合计", "", "", fmt(b), fmt(i), fmt(o), fmt(e)};
    }

    /** 库存流水合计：数量、金额 */
    public static String[] stockFlow(List<ReportRepository.StockFlowRow> rows) {
        double q = 0, a = 0;
        for (ReportRepository.StockFlowRow r : rows) { q += r.qty; a += r.amount; }
        // Ten cells, with quantity at index 4 and amount at index 6.
        return new String[]{"合计", "", "", "", fmt(q), "", fmt(a), "", "", ""};
    }

    /** 当前库存合计：数量、金额 */
    public static String[] inventory(List<ReportRepository.InventoryRow> rows) {
        double q = 0, a = 0;
        for (ReportRepository.InventoryRow r : rows) { q += r.stockQty; a += r.stockAmount; }
        // Nine cells, with quantity at index 3 and amount at index 6.
        return new String[]{"合计", "", "", fmt(q), "", "", fmt(a), "", ""};
    }

    // ===== 会员消费汇总 =====
    /** 会员消费(汇总)合计：消费次数、消费总额、积分抵扣、获得积分 */
    public static String[] memberConsume(List<ReportRepository.MemberConsumeRow> rows) {
        long ord = 0;
        double amt = 0, pd = 0, pe = 0;
        for (ReportRepository.MemberConsumeRow r : rows) {
            ord += r.orders; amt += r.amount; pd += r.pointsPaid; pe += r.pointsEarned;
        }
        // The order count is summed as a long and printed with String.valueOf, so it skips fmt's
        // rounding.
        return new String[]{"合计", "", String.valueOf(ord), fmt(amt), fmt(pd), fmt(pe)};
    }

    /** 会员消费明细合计：应付、获得积分、积分抵扣 */
    public static String[] memberConsumeDetail(List<ReportRepository.MemberConsumeDetailRow> rows) {
        double pay = 0, pe = 0, pd = 0;
        for (ReportRepository.MemberConsumeDetailRow r : rows) {
            pay += r.payable; pe += r.pointsEarned; pd += r.pointsPaid;
        }
        // Earned points come before points paid here, the reverse of memberConsume.
        return new String[]{"合计", "", "", "", fmt(pay), "", fmt(pe), fmt(pd), ""};
    }
}

/*
 * Holds the current cart as an ordered list of rows. Repeated scans of ordinary goods are merged
 * by barcode, and each scale barcode becomes its own weighed row with a fixed quantity. Every
 * row's current price comes from the member settings unless the row was priced by hand.
 * setMemberPricing reprices existing rows, and new rows are priced as they are added. Totals are
 * built from each row's rounded subtotal. toJson and parseItems round-trip rows with their
 * computed prices. restoreJson swaps in the restored rows without repricing them.
 */
package com.pos.standalone.business;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pos.standalone.common.ScaleBarcodeParser;
import com.pos.standalone.data.model.Goods;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 购物车业务核心：
 * 合并去重、称重行（原子一行）、PLU 解析、会员改价。
 */
public class CartService {

    /** 行；isWeight/isScaleRow 区分普通称重商品与 PLU 称重行（后者数量不可改、原子） */
    public static class CartItem {
        /**
         * barcode is the merge key addGoods uses to find an existing row.
         */
        public final String barcode, name;
        /**
         * A value of 0 means the goods have no member price.
         */
        public final double origPrice, memberPrice;
        /** 该行现价：按会员规则计算；手工改价时为改后价 */
        public double unitPrice;
        /**
         * For scale rows this is kilograms taken or derived from the barcode.
         */
        public double qty;
        /**
         * When true, applyPricing leaves unitPrice and priceLabel untouched.
         */
        public boolean priceEdited;
        /** 改价徽标：会员价/会员N折 */
        public String priceLabel;
        public final boolean isWeight;
        public final boolean isScaleRow;

        /**
         * unitPrice starts at the sale price, and every caller in this class runs applyPricing or
         * overwrites it straight after.
         */
        CartItem(Goods g, double qty, boolean isScaleRow) {
            this.barcode = g.barcode;
            this.name = g.name;
            this.origPrice = g.salePrice;
            this.memberPrice = g.memberPrice == null ? 0 : g.memberPrice;
            this.unitPrice = g.salePrice;
            this.qty = qty;
            this.isWeight = g.isWeightGoods;
            this.isScaleRow = isScaleRow;
        }

        /**
         * The subtotal is rounded to cents, e.g. 12.99 × 0.335 = 4.35165 → 4.35.
         */
        public double subtotal() { return round2(unitPrice * qty); }
    }

    public static class CartException extends RuntimeException {
        public CartException(String m) { super(m); }
    }

    /**
     * List order is display order, and every index argument below refers to a position in this
     * list.
     */
    private final List<CartItem> items = new ArrayList<>();
    private boolean hasMember;
    /**
     * A value of 100 means no discount, e.g. 85 gives 85% of the original price.
     */
    private double memberDiscount = 100; // 0-100
    /**
     * When this is set together with hasMember it takes precedence over memberDiscount.
     */
    private boolean memberUsePrice;

    /**
     * Returns the live list itself, so callers' changes affect the cart.
     */
    public List<CartItem> items() { return items; }
    public int size() { return items.size(); }

    // ============ 会员 ============

    public void setMemberPricing(boolean hasMember, double discount, boolean memberUsePrice) {
        this.hasMember = hasMember;
        this.memberDiscount = discount;
        this.memberUsePrice = memberUsePrice;
        // 批量重算所有未手改价格的行
        for (CartItem it : items) applyPricing(it);
    }

    /** 按当前会员设置重算单行现价 */
    private void applyPricing(CartItem it) {
        if (it.priceEdited) return; // 手工改价不被覆盖
        // Example: original 10 with member price 8 gives 8 and a label. A member price of 0 falls
        // back to 10 with no label, and a member price equal to the original gives no label.
        if (hasMember && memberUsePrice) {
            boolean hasMemberPrice = it.memberPrice > 0;
            it.unitPrice = hasMemberPrice ? it.memberPrice : it.origPrice;
            it.priceLabel = hasMemberPrice && Math.abs(it.memberPrice - it.origPrice) > 1e-9 ? "会员价" : null;
        } else if (hasMember && memberDiscount > 0 && memberDiscount < 100) {
            it.unitPrice = round2(it.origPrice * memberDiscount / 100);
            it.priceLabel = "会员" + fmtNum(memberDiscount) + "折";
        } else {
            it.unitPrice = it.origPrice;
            it.priceLabel = null;
        }
    }

    /**
     * 加商品：同条码已在则 +1；称重商品须扫秤条码。
     * @return 受影响的行
     */
    public CartItem addGoods(Goods g) {
        // Weighed goods have no quantity of their own here, so they can only enter through
        // addScaleCode.
        if (g.isWeightGoods) throw new CartException("称重商品请扫秤条码（" + g.name + "）");
        // The first row with the same barcode gets one more unit and keeps its current price,
        // including a price edited by hand.
        for (CartItem it : items) {
            if (it.barcode.equals(g.barcode)) {
                it.qty += 1;
                return it;
            }
        }
        CartItem it = new CartItem(g, 1, false);
        applyPricing(it);
        items.add(it);
        return it;
    }

    /**
     * 称重码：解析后查 PLU 进购物车（原子一行，数量不可改）。
     * @param pluResolver 输入 PLU 返回商品
     */
    public CartItem addScaleCode(String code, ScaleBarcodeParser.Format format,
                                 Function<String, Goods> pluResolver) {
        ScaleBarcodeParser.Result r;
        // Parser errors are rethrown as CartException, so callers deal with one exception type.
        try { r = ScaleBarcodeParser.parse(code, format); }
        catch (ScaleBarcodeParser.ScaleBarcodeException e) {
            throw new CartException("无效称重码: " + e.getMessage());
        }
        // A missing resolver is treated the same as an unknown PLU.
        Goods g = pluResolver == null ? null : pluResolver.apply(r.plu);
        if (g == null) throw new CartException("未找到该 PLU 对应的商品: " + r.plu);
        double kg;
        // An amount code gives weight as amount ÷ sale price, rounded to 4 decimals, e.g. 7.50 at
        // 12.00 → 0.625 kg.
        if (r.weightKg != null) {
            kg = r.weightKg;
        } else {
            if (g.salePrice <= 0) throw new CartException("商品售价为0，无法按金额码解析重量");
            kg = round4(r.amountYuan / g.salePrice);
        }
        if (kg <= 0) throw new CartException("无效称重码: 数量为0");
        // Scale rows are never merged, so two codes for the same PLU give two rows.
        CartItem it = new CartItem(g, kg, true);
        // Member pricing applies to the derived weight, so with a member price the row subtotal
        // can differ from the amount printed on the barcode.
        applyPricing(it);
        items.add(it);
        return it;
    }

    /**
     * Fractional quantities are accepted, and the price is not recomputed.
     */
    public void changeQty(int index, double qty) {
        CartItem it = get(index);
        if (it.isScaleRow) throw new CartException("称重商品数量不可修改，请删除后重扫秤条码");
        if (qty <= 0) throw new CartException("数量必须大于0");
        it.qty = qty;
    }

    /**
     * The row is always marked as edited, even if the price is unchanged, so later member
     * repricing skips it.
     */
    public void changePrice(int index, double newPrice) {
        CartItem it = get(index);
        if (newPrice < 0) throw new CartException("价格不能为负数");
        it.unitPrice = newPrice;
        it.priceEdited = true;
        it.priceLabel = null;
    }

    /** 统一改行：称重行数量不可改，但单价/总价可改；byTotal 时按总价反算单价。 */
    public void editLine(int index, double qty, double price, boolean byTotal) {
        CartItem it = get(index);
        // For scale rows the qty argument is ignored.
        if (!it.isScaleRow) {
            if (qty <= 0) throw new CartException("数量必须大于0");
            it.qty = qty;
        }
        if (price < 0) throw new CartException(byTotal ? "总价不能为负数" : "价格不能为负数");
        // Example: a total of 10 over quantity 3 gives 3.3333, and the subtotal is round2(9.9999)
        // = 10.0.
        double newUnit = byTotal ? round4(price / it.qty) : price;
        // The row is only marked as edited when the price really changes, so saving an unchanged
        // line keeps member pricing active for it.
        if (Math.abs(newUnit - it.unitPrice) > 1e-9) {
            it.unitPrice = newUnit;
            it.priceEdited = true;
            it.priceLabel = null;
        }
    }

    public void removeRow(int index) {
        if (index < 0 || index >= items.size()) throw new CartException("行不存在");
        items.remove(index);
    }

    /**
     * Member settings are kept across clear.
     */
    public void clear() { items.clear(); }

    // ============ 金额 ============

    public double total() {
        // Adds the already-rounded subtotals, then rounds again to drop floating-point drift.
        double t = 0;
        for (CartItem it : items) t += it.subtotal();
        return round2(t);
    }

    /** @throws CartException 优惠为负或大于合计 */
    public double payable(double discount) {
        // A discount equal to the total is allowed and gives a payable amount of 0.
        if (discount < 0) throw new CartException("优惠不能为负数");
        double total = total();
        if (discount > total) throw new CartException("优惠不能大于合计");
        return round2(total - discount);
    }

    // ============ 序列化 ============

    public static String toJson(List<CartItem> items) {
        // The computed unitPrice and label are stored too, so a restore needs no repricing.
        JsonArray arr = new JsonArray();
        for (CartItem it : items) {
            JsonObject o = new JsonObject();
            o.addProperty("barcode", it.barcode);
            o.addProperty("name", it.name);
            o.addProperty("origPrice", it.origPrice);
            o.addProperty("memberPrice", it.memberPrice);
            o.addProperty("unitPrice", it.unitPrice);
            o.addProperty("priceEdited", it.priceEdited);
            o.addProperty("priceLabel", it.priceLabel);
            o.addProperty("qty", it.qty);
            o.addProperty("isWeight", it.isWeight);
            o.addProperty("isScaleRow", it.isScaleRow);
            arr.add(o);
        }
        return arr.toString();
    }

    /** 从 JSON 还原购物车行 */
    public static List<CartItem> parseItems(String json) {
        List<CartItem> out = new ArrayList<>();
        // Null or blank input gives an empty list, but any non-array JSON makes Gson throw.
        if (json == null || json.trim().isEmpty()) return out;
        JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            Goods g = fakeGoods(o);
            // barcode, name, origPrice, isWeight, qty, isScaleRow and unitPrice are required,
            // because get returns null for a missing key and the read then fails.
            CartItem it = new CartItem(g, o.get("qty").getAsDouble(), o.get("isScaleRow").getAsBoolean());
            it.unitPrice = o.get("unitPrice").getAsDouble();
            // Older data without priceEdited is treated as edited whenever unitPrice differs from
            // origPrice.
            it.priceEdited = o.has("priceEdited") && !o.get("priceEdited").isJsonNull()
                    ? o.get("priceEdited").getAsBoolean() : Math.abs(it.unitPrice - it.origPrice) > 1e-9;
            it.priceLabel = o.has("priceLabel") && !o.get("priceLabel").isJsonNull() ? o.get("priceLabel").getAsString() : null;
            out.add(it);
        }
        return out;
    }

    public void restoreJson(String json) {
        // The rows are replaced as stored, and the current member settings are not reapplied until
        // setMemberPricing runs.
        items.clear();
        items.addAll(parseItems(json));
    }

    /**
     * Builds a Goods only so the CartItem constructor can be reused, and that constructor turns a
     * null member price into 0.
     */
    private static Goods fakeGoods(JsonObject o) {
        Goods g = new Goods();
        g.barcode = o.get("barcode").getAsString();
        g.name = o.get("name").getAsString();
        g.salePrice = o.get("origPrice").getAsDouble();
        g.memberPrice = o.has("memberPrice") && !o.get("memberPrice").isJsonNull() ? o.get("memberPrice").getAsDouble() : null;
        g.isWeightGoods = o.get("isWeight").getAsBoolean();
        return g;
    }

    private CartItem get(int index) {
        if (index < 0 || index >= items.size()) throw new CartException("行不存在");
        return items.get(index);
    }

    /**
     * Math.round rounds half up, e.g. 3.14159 → 314.159 → 314 → 3.14.
     */
    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    private static double round4(double v) { return Math.round(v * 10000) / 10000.0; }

    /**
     * Whole numbers print without ".0", e.g. 85.0 → "85", while 8.5 stays "8.5".
     */
    private static String fmtNum(double d) {
        return d == Math.floor(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}

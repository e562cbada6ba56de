package com.pos.standalone.data.model;

/**
 * 商品（对应 /api/goods 的响应体）。
 */
public class Goods {

    /** 条码。 */
    public String barcode;
    /** 商品名称。 */
    public String name;
    /** 分类名。 */
    public String category;
    /** 单位。 */
    public String unit;
    /** 简称。 */
    public String shortName;
    /** 进货价。 */
    public double costPrice;
    /** 售价。 */
    public double salePrice;
    /** 会员价；null/0 = 未设置。 */
    public Double memberPrice;
    /** 库存数量。 */
    public double stockQty;
    /** 库存预警线。 */
    public double warnQty;
    /** 是否称重商品。 */
    public boolean isWeightGoods;
    /** 秤键 PLU 码；未设为空。 */
    public String scalePlu;
    /**
     * 是否纳入进货管理（库存）。默认 true。
     */
    public boolean manageStock = true;
    /** 是否停用。 */
    public boolean disabled;
    /**
     * 创建来源；null 表示没传。
     */
    public String createSource;
    /** 创建操作人。 */
    public String createOperator;
    /** 创建时间。 */
    public String createTime;

    /** 最近进货价；-1 = 未知。 */
    public double lastInPrice = -1;

    /**
     * 服务端返回的 created 标记；用包装类型让 null（=未返回）可区分。
     */
    public Boolean created;

    /** 显示名（带简称时拼「名称（简称）」）。 */
    public String displayName() {
        // A null or empty shortName yields the bare name; otherwise full-width parentheses wrap
        // it. For example, name "Cola" with shortName "CK" gives "Cola（CK）".
        return (shortName != null && !shortName.isEmpty()) ? name + "（" + shortName + "）" : name;
    }
}

/*
 * Builds the unit and category choice lists from existing goods. Null and blank values are
 * skipped, values are trimmed, and the result is distinct and sorted.
 */
package com.pos.standalone.business;

import com.pos.standalone.data.model.Goods;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/** 商品编辑框的单位/分类候选：取自现有商品，去空白、去重、升序。 */
public final class GoodsOptions {

    private GoodsOptions() {}

    public static List<String> units(List<Goods> all) { return distinct(all, g -> g.unit); }

    public static List<String> categories(List<Goods> all) { return distinct(all, g -> g.category); }

    private static List<String> distinct(List<Goods> all, Function<Goods, String> field) {
        // TreeSet removes duplicates after trimming, so " kg" and "kg" merge. It sorts in
        // case-sensitive String order.
        TreeSet<String> out = new TreeSet<>();
        for (Goods g : all) {
            String v = field.apply(g);
            if (v != null && !v.trim().isEmpty()) out.add(v.trim());
        }
        return new ArrayList<>(out);
    }
}

/*
 * Stores a chosen text-size level in private shared preferences and turns it into a multiplier,
 * which wrap() applies on top of the system font scale. The result is a context whose
 * configuration enlarges sp text. A saved level only takes effect in contexts wrapped after the
 * save.
 */
package com.pos.standalone.common;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 全局字体等级：通过动态缩放 Configuration.fontScale 实现。
 *
 * 用法：
 *   Activity#attachBaseContext → super.attachBaseContext(FontScale.wrap(newBase));
 *   等级改变后重建：recreate()
 *
 * 仅缩放 sp 文本；dp 尺寸不变。
 */
public final class FontScale {

    private FontScale() {
    }

    private static final String KEY_LEVEL = "font_scale_level";
    public static final String LEVEL_SMALL = "small";
    public static final String LEVEL_MEDIUM = "medium";
    public static final String LEVEL_LARGE = "large";
    private static final String SP_NAME = "pos_display_prefs";

    /**
     * Any value other than the large and medium constants, including null, maps to 1.0, so an
     * unknown stored value falls back to normal size.
     */
    public static float factorOf(String level) {
        if (LEVEL_LARGE.equals(level)) return 1.25f;
        if (LEVEL_MEDIUM.equals(level)) return 1.12f;
        return 1.0f;  // small / unknown
    }

    public static String labelOf(String level) {
        if (LEVEL_LARGE.equals(level)) return "大";
        if (LEVEL_MEDIUM.equals(level)) return "中";
        return "小";
    }

    /**
     * Returns the small level when nothing has been saved yet.
     */
    public static String level(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LEVEL, LEVEL_SMALL);
    }

    public static void save(Context context, String level) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LEVEL, level).apply();
    }

    public static float factor(Context context) {
        return factorOf(level(context));
    }

    /**
     * 在 attachBaseContext 中调用，给后续所有 sp 测量应用字体缩放。
     */
    public static Context wrap(Context base) {
        // A non-positive system scale is treated as 1.0 so the product below can't collapse text
        // to zero; e.g. medium with a system scale of 1.15 gives 1.12 × 1.15 ≈ 1.288.
        float systemScale = base.getResources().getConfiguration().fontScale;
        if (systemScale <= 0f) systemScale = 1.0f;
        // Works on a copy so the base context's configuration object is left unchanged.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = factorOf(level(base)) * systemScale;
        return base.createConfigurationContext(config);
    }
}

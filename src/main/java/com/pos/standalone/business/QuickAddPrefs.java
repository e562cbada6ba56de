package com.pos.standalone.business;

import android.content.Context;

/**
 * Remembers unit / category between quick-add submits.
 * Android SharedPreferences backend; the pure decision is testable via nextMemory.
 */
public final class QuickAddPrefs {

    private static final String SP_NAME = "pos_quick_add_prefs";
    private static final String KEY_UNIT = "last_unit";
    private static final String KEY_CATEGORY = "last_category";

    private QuickAddPrefs() {}

    /** a non-blank submitted value overrides the old one, trimmed; else keep old; else null. */
    public static String nextMemory(String oldValue, String newValue) {
        if (newValue != null && !newValue.trim().isEmpty()) return newValue.trim();
        if (oldValue == null) return null;
        String o = oldValue.trim();
        return o.isEmpty() ? null : o;
    }

    public static String lastUnit(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_UNIT, null);
    }

    public static String lastCategory(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_CATEGORY, null);
    }

    public static void remember(Context context, String unit, String category) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_UNIT, nextMemory(lastUnit(context), unit))
                .putString(KEY_CATEGORY, nextMemory(lastCategory(context), category))
                .apply();
    }
}

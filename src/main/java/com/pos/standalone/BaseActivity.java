/*
 * Applies the global font scale to every activity that extends this class when its base context is
 * attached, and recreates the activity on resume if the scale has changed since then.
 */
package com.pos.standalone;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.pos.standalone.common.FontScale;

/** 所有页面的基类：在 attachBaseContext 里应用全局字体缩放；界面显示时检测缩放是否变化，变化就重建当前页面立即生效。 */
public abstract class BaseActivity extends AppCompatActivity {

    private float appliedFactor = -1f;

    @Override
    protected void attachBaseContext(Context newBase) {
        appliedFactor = FontScale.factor(newBase);
        super.attachBaseContext(FontScale.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The -1 start value skips the check if no factor was recorded, and the 0.001 tolerance
        // keeps float rounding from triggering a rebuild.
        if (appliedFactor > 0 && Math.abs(FontScale.factor(this) - appliedFactor) > 0.001f) {
            onFontScaleChanged();
        }
    }

    /** 字体缩放变化时调用；默认重建当前 Activity 立即生效。 */
    protected void onFontScaleChanged() {
        recreate();
    }
}

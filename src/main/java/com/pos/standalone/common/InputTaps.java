/*
 * Makes an edit field select all of its text on focus and on every finger lift, so typing replaces
 * the old value.
 */
package com.pos.standalone.common;

import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 文本输入框交互小工具。
 *
 * selectAllOnTap：点击输入框时全选现有内容，方便直接覆盖输入。
 *
 * setSelectAllOnFocus(true) 负责获焦时全选，
 * 这里再补一道 TouchListener 处理“已获焦再次点击”的情况。
 */
public final class InputTaps {
    private InputTaps() {
    }

    public static void selectAllOnTap(EditText et) {
        et.setSelectAllOnFocus(true);
        et.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Posted so it runs after the field's own touch handling, which would otherwise
                // reposition the cursor; returning false lets that handling run.
                v.post(et::selectAll);
            }
            return false;
        });
    }
}

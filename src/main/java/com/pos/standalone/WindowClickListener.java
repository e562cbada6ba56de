/*
 * Click handler that captures two views, a Window, a text field and a Runnable along with the
 * activity. On click it forwards them and the clicked view to PosActivity.toggleMemberKeypad.
 */
package com.pos.standalone;

import android.view.View;
import android.view.Window;
import android.widget.EditText;

public final class WindowClickListener implements View.OnClickListener {
    public final PosActivity activity;
    /**
     * The anchor and target fields share the View type, so the constructor's argument order
     * decides which view reaches which parameter.
     */
    public final View anchor;
    public final View target;
    public final Window window;
    public final EditText field;
    public final Runnable runnable;

    public /* synthetic */ WindowClickListener(PosActivity posActivity, View view, View view2, Window window, EditText editText, Runnable runnable) {
        this.activity = posActivity;
        this.anchor = view;
        this.target = view2;
        this.window = window;
        this.field = editText;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.toggleMemberKeypad(this.activity, this.anchor, this.target, this.window, this.field, this.runnable, view);
    }
}

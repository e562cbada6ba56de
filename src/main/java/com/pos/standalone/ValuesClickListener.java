/*
 * Click handler that binds a dialog, an amount, a String array and an input field to the activity.
 * Each click passes them, with the clicked view, to PosActivity.applyPayableEdit.
 */
package com.pos.standalone;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class ValuesClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final AlertDialog dialog;
    public final double amount;
    /**
     * The array is kept by reference, like the field below, and this listener reads neither; it
     * only hands them on.
     */
    public final String[] values;
    public final EditText input;

    public /* synthetic */ ValuesClickListener(PosActivity posActivity, AlertDialog alertDialog, double d, String[] strArr, EditText editText) {
        this.activity = posActivity;
        this.dialog = alertDialog;
        this.amount = d;
        this.values = strArr;
        this.input = editText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.applyPayableEdit(this.activity, this.dialog, this.amount, this.values, this.input, view);
    }
}

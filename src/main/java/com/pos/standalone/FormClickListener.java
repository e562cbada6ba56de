/*
 * Click handler for a form that fixes a flag, a code string, the form's widgets, a list, a dialog
 * and a Runnable when it is built. Each click forwards all twelve stored values, in constructor
 * order, plus the clicked view to PosActivity.submitRegisterForm.
 */
package com.pos.standalone;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public final class FormClickListener implements View.OnClickListener {
    public final PosActivity activity;
    /**
     * The flag is captured once as a primitive, so the value seen on click is the one given at
     * construction.
     */
    public final boolean enabled;
    public final String code;
    public final EditText firstField;
    public final EditText secondField;
    public final Spinner spinner;
    /**
     * This is a raw List held by reference, not copied, so changes made to that list after
     * construction are visible when the click is forwarded.
     */
    public final List items;
    public final CheckBox checkBox;
    public final EditText amountField;
    public final RadioButton radioButton;
    public final AlertDialog dialog;
    public final Runnable runnable;

    public /* synthetic */ FormClickListener(PosActivity posActivity, boolean z, String str, EditText editText, EditText editText2, Spinner spinner, List list, CheckBox checkBox, EditText editText3, RadioButton radioButton, AlertDialog alertDialog, Runnable runnable) {
        this.activity = posActivity;
        this.enabled = z;
        this.code = str;
        this.firstField = editText;
        this.secondField = editText2;
        this.spinner = spinner;
        this.items = list;
        this.checkBox = checkBox;
        this.amountField = editText3;
        this.radioButton = radioButton;
        this.dialog = alertDialog;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order here must match submitRegisterForm's parameters, and three arguments
        // share the EditText type, so a swap would still compile.
        PosActivity.submitRegisterForm(this.activity, this.enabled, this.code, this.firstField, this.secondField, this.spinner, this.items, this.checkBox, this.amountField, this.radioButton, this.dialog, this.runnable, view);
    }
}

/*
 * Show handler for a dialog that stores the activity, a view, the dialog, three text fields, two
 * option spinners and a string. Android calls onShow when the dialog this listener is attached to
 * is shown. onShow then forwards everything it stored, together with the DialogInterface it
 * receives, to PosActivity.onQuickAddDialogShown.
 */
package com.pos.standalone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.common.OptionSpinner;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final PosActivity activity;
    public final View view;
    /**
     * The target gets two handles to the dialog as separate arguments: the stored AlertDialog and
     * the DialogInterface that Android supplies.
     */
    public final AlertDialog dialog;
    /**
     * These fields hold the widgets themselves, not their text, so the target method sees each
     * widget as it is when onShow runs.
     */
    public final EditText firstField;
    public final EditText secondField;
    public final EditText thirdField;
    public final OptionSpinner firstSpinner;
    public final OptionSpinner secondSpinner;
    public final String text;

    public /* synthetic */ DialogShowListener(PosActivity posActivity, View view, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, OptionSpinner optionSpinner, OptionSpinner optionSpinner2, String str) {
        this.activity = posActivity;
        this.view = view;
        this.dialog = alertDialog;
        this.firstField = editText;
        this.secondField = editText2;
        this.thirdField = editText3;
        this.firstSpinner = optionSpinner;
        this.secondSpinner = optionSpinner2;
        this.text = str;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        PosActivity.onQuickAddDialogShown(this.activity, this.view, this.dialog, this.firstField, this.secondField, this.thirdField, this.firstSpinner, this.secondSpinner, this.text, dialogInterface);
    }
}

/*
 * Click handler that captures an input field, two radio buttons, a member, a dialog and a Runnable
 * along with the activity. On every click it forwards them and the clicked view to
 * PosActivity.submitCharge.
 */
package com.pos.standalone;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.model.Member;

public final class RadioChoiceClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final EditText input;
    /**
     * The two buttons reach submitCharge in the order given to the constructor, so swapping them
     * at the call site would compile but hand them over reversed.
     */
    public final RadioButton firstButton;
    public final RadioButton secondButton;
    public final Member member;
    public final AlertDialog dialog;
    public final Runnable runnable;

    public /* synthetic */ RadioChoiceClickListener(PosActivity posActivity, EditText editText, RadioButton radioButton, RadioButton radioButton2, Member member, AlertDialog alertDialog, Runnable runnable) {
        this.activity = posActivity;
        this.input = editText;
        this.firstButton = radioButton;
        this.secondButton = radioButton2;
        this.member = member;
        this.dialog = alertDialog;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.submitCharge(this.activity, this.input, this.firstButton, this.secondButton, this.member, this.dialog, this.runnable, view);
    }
}

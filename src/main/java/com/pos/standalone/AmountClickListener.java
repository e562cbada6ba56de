/*
 * Click handler that captures an activity, two dialogs, a member, an amount and a text when it is
 * built. On each click it passes all of them, plus the clicked view, to
 * PosActivity.confirmMemberRefund.
 */
package com.pos.standalone;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.model.Member;

public final class AmountClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final AlertDialog dialog;
    public final AlertDialog secondDialog;
    public final Member member;
    /**
     * The amount is a primitive copied at construction, so the value passed on each click stays
     * fixed even if the caller's variable changes later.
     */
    public final double amount;
    public final String text;

    public /* synthetic */ AmountClickListener(PosActivity posActivity, AlertDialog alertDialog, AlertDialog alertDialog2, Member member, double d, String str) {
        this.activity = posActivity;
        this.dialog = alertDialog;
        this.secondDialog = alertDialog2;
        this.member = member;
        this.amount = d;
        this.text = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.confirmMemberRefund(this.activity, this.dialog, this.secondDialog, this.member, this.amount, this.text, view);
    }
}

/*
 * Click handler that holds an activity, a dialog, a Runnable, a label, an amount, a
 * MemberRepository.RechargeResult and a note. On click it passes them, with the clicked view, to
 * PosActivity.printRechargeReceipt.
 */
package com.pos.standalone;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.repository.MemberRepository;

public final class RechargeResultClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final AlertDialog dialog;
    public final Runnable runnable;
    public final String label;
    public final double amount;
    /**
     * This holds the RechargeResult reference taken at construction; the object is shared with
     * whoever created it, not copied.
     */
    public final MemberRepository.RechargeResult result;
    public final String note;

    public /* synthetic */ RechargeResultClickListener(PosActivity posActivity, AlertDialog alertDialog, Runnable runnable, String str, double d, MemberRepository.RechargeResult rechargeResult, String str2) {
        this.activity = posActivity;
        this.dialog = alertDialog;
        this.runnable = runnable;
        this.label = str;
        this.amount = d;
        this.result = rechargeResult;
        this.note = str2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.printRechargeReceipt(this.activity, this.dialog, this.runnable, this.label, this.amount, this.result, this.note, view);
    }
}

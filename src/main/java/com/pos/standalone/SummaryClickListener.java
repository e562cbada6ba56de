/*
 * Click handler that freezes a label and two double values together with an activity and a dialog.
 * On click it sends them and the clicked view to PosActivity.confirmPayment.
 */
package com.pos.standalone;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class SummaryClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final AlertDialog dialog;
    public final String label;
    /**
     * The two doubles sit next to each other and have the same type, so their order must match
     * confirmPayment's parameters.
     */
    public final double amount;
    public final double total;

    public /* synthetic */ SummaryClickListener(PosActivity posActivity, AlertDialog alertDialog, String str, double d, double d2) {
        this.activity = posActivity;
        this.dialog = alertDialog;
        this.label = str;
        this.amount = d;
        this.total = d2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.confirmPayment(this.activity, this.dialog, this.label, this.amount, this.total, view);
    }
}

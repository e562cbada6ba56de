/*
 * Click handler that stores an array of amounts, a total and two lists along with the activity and
 * dialog. When clicked it forwards them, plus the clicked view, to
 * PosActivity.confirmSplitPayment.
 */
package com.pos.standalone;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public final class TotalsClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final AlertDialog dialog;
    /**
     * This is an array reference, not a copy, so writes into the caller's array after construction
     * are seen when the click is forwarded.
     */
    public final double[] amounts;
    public final double total;
    public final List firstList;
    public final List secondList;

    public /* synthetic */ TotalsClickListener(PosActivity posActivity, AlertDialog alertDialog, double[] dArr, double d, List list, List list2) {
        this.activity = posActivity;
        this.dialog = alertDialog;
        this.amounts = dArr;
        this.total = d;
        this.firstList = list;
        this.secondList = list2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.confirmSplitPayment(this.activity, this.dialog, this.amounts, this.total, this.firstList, this.secondList, view);
    }
}

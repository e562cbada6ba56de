/*
 * Click handler that binds an activity, its ExchangeAdapter, a member, a dialog and a Runnable. On
 * each click it passes them, with the clicked view, to PosActivity.submitExchange.
 */
package com.pos.standalone;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.model.Member;

public final class ExchangeClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final PosActivity.ExchangeAdapter adapter;
    public final Member member;
    public final AlertDialog dialog;
    /**
     * This class never runs the Runnable itself; it only passes it through unchanged to
     * submitExchange.
     */
    public final Runnable runnable;

    public /* synthetic */ ExchangeClickListener(PosActivity posActivity, PosActivity.ExchangeAdapter exchangeAdapter, Member member, AlertDialog alertDialog, Runnable runnable) {
        this.activity = posActivity;
        this.adapter = exchangeAdapter;
        this.member = member;
        this.dialog = alertDialog;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.submitExchange(this.activity, this.adapter, this.member, this.dialog, this.runnable, view);
    }
}

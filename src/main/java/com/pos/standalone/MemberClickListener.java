/*
 * Click handler that holds an activity, a dialog, a boolean flag, a member and a Runnable. Each
 * click passes them, with the clicked view, to PosActivity.toggleMemberBinding.
 */
package com.pos.standalone;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.data.model.Member;

public final class MemberClickListener implements View.OnClickListener {
    public final PosActivity activity;
    public final AlertDialog dialog;
    /**
     * The field is final, so a different flag value needs a new listener instance.
     */
    public final boolean enabled;
    public final Member member;
    public final Runnable runnable;

    public /* synthetic */ MemberClickListener(PosActivity posActivity, AlertDialog alertDialog, boolean z, Member member, Runnable runnable) {
        this.activity = posActivity;
        this.dialog = alertDialog;
        this.enabled = z;
        this.member = member;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PosActivity.toggleMemberBinding(this.activity, this.dialog, this.enabled, this.member, this.runnable, view);
    }
}

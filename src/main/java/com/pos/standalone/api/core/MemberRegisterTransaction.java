/*
 * Holds a member registration so that MemberRegisterHandler.registerMember can be executed later
 * through run, for instance inside SqlDatabase.inTransaction, where a RuntimeException from the
 * handler rolls the work back. run forwards the ten fields in constructor order and catches
 * nothing.
 */
package com.pos.standalone.api.core;

/**
 * Runnable that passes its ten constructor values, in order, to
 * MemberRegisterHandler.registerMember.
 */
public final /* synthetic */ class MemberRegisterTransaction implements Runnable {
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ String phone;
    public final /* synthetic */ String name;
    public final /* synthetic */ String category;
    public final /* synthetic */ String source;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;
    public final /* synthetic */ boolean sync;
    public final /* synthetic */ double amount;
    public final /* synthetic */ String payMethod;

    /**
     * Six of the ten parameters are Strings, so a call site that swaps phone, name, category or
     * source still compiles. The order here must stay matched to the callers.
     */
    public /* synthetic */ MemberRegisterTransaction(ApiContext apiContext, String str, String str2, String str3, String str4, TokenStore.Session session, String str5, boolean z, double d, String str6) {
        this.ctx = apiContext;
        this.phone = str;
        this.name = str2;
        this.category = str3;
        this.source = str4;
        this.session = session;
        this.now = str5;
        this.sync = z;
        this.amount = d;
        this.payMethod = str6;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberRegisterHandler.registerMember(this.ctx, this.phone, this.name, this.category, this.source, this.session, this.now, this.sync, this.amount, this.payMethod);
    }
}

/*
 * Packs the values for inserting one imported member so that
 * MemberImportHandler.insertImportedMember can run as a Runnable. run forwards the eight fields in
 * constructor order and returns nothing.
 */
package com.pos.standalone.api.core;

/**
 * Runnable that passes its eight constructor values, in order, to
 * MemberImportHandler.insertImportedMember.
 */
public final /* synthetic */ class MemberImportTransaction implements Runnable {
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ String phone;
    public final /* synthetic */ String name;
    public final /* synthetic */ String category;
    public final /* synthetic */ double points;
    public final /* synthetic */ double balance;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;

    /**
     * points and balance are both doubles, and several parameters are Strings. A call site that
     * swaps two of them still compiles and would, for instance, store the points value as the
     * balance, so caller order must match this signature.
     */
    public /* synthetic */ MemberImportTransaction(ApiContext apiContext, String str, String str2, String str3, double d, double d2, TokenStore.Session session, String str4) {
        this.ctx = apiContext;
        this.phone = str;
        this.name = str2;
        this.category = str3;
        this.points = d;
        this.balance = d2;
        this.session = session;
        this.now = str4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberImportHandler.insertImportedMember(this.ctx, this.phone, this.name, this.category, this.points, this.balance, this.session, this.now);
    }
}

/*
 * Carries a balance recharge for MemberRechargeHandler.rechargeBalance as a Runnable. run passes
 * the seven fields in constructor order, lets exceptions propagate, and returns nothing.
 */
package com.pos.standalone.api.core;

/**
 * Runnable that passes its seven constructor values, in order, to
 * MemberRechargeHandler.rechargeBalance.
 */
public final /* synthetic */ class MemberRechargeTransaction implements Runnable {
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ String phone;
    /**
     * bonusBox is an array held by reference, and it is the only field through which the handler
     * could hand a value back to whoever built this object.
     */
    public final /* synthetic */ double[] bonusBox;
    public final /* synthetic */ double amount;
    public final /* synthetic */ String payMethod;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;

    public /* synthetic */ MemberRechargeTransaction(ApiContext apiContext, String str, double[] dArr, double d, String str2, TokenStore.Session session, String str3) {
        this.ctx = apiContext;
        this.phone = str;
        this.bonusBox = dArr;
        this.amount = d;
        this.payMethod = str2;
        this.session = session;
        this.now = str3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberRechargeHandler.rechargeBalance(this.ctx, this.phone, this.bonusBox, this.amount, this.payMethod, this.session, this.now);
    }
}

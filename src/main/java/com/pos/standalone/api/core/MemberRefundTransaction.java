package com.pos.standalone.api.core;

/**
 * Runnable that passes its six constructor values, in order, to
 * MemberRefundHandler.refundBalance.
 */
public final /* synthetic */ class MemberRefundTransaction implements Runnable {
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ String phone;
    public final /* synthetic */ double amount;
    public final /* synthetic */ String payMethod;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;

    public /* synthetic */ MemberRefundTransaction(ApiContext apiContext, String str, double d, String str2, TokenStore.Session session, String str3) {
        this.ctx = apiContext;
        this.phone = str;
        this.amount = d;
        this.payMethod = str2;
        this.session = session;
        this.now = str3;
    }

    /**
     * All values are fixed at construction, so running this twice repeats the same call.
     */
    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberRefundHandler.refundBalance(this.ctx, this.phone, this.amount, this.payMethod, this.session, this.now);
    }
}

package com.pos.standalone.api.core;

/**
 * Runnable that passes its six constructor values, in order, to
 * MemberRefundHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$MemberRefundHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ApiContext f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ double f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ TokenStore.Session f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ ApiServer$MemberRefundHandler$$ExternalSyntheticLambda0(ApiContext apiContext, String str, double d, String str2, TokenStore.Session session, String str3) {
        this.f$0 = apiContext;
        this.f$1 = str;
        this.f$2 = d;
        this.f$3 = str2;
        this.f$4 = session;
        this.f$5 = str3;
    }

    /**
     * All values are fixed at construction, so running this twice repeats the same call.
     */
    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberRefundHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}

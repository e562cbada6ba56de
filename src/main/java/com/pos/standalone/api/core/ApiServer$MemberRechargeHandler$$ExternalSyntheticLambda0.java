package com.pos.standalone.api.core;

/**
 * Runnable that passes its seven constructor values, in order, to
 * MemberRechargeHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$MemberRechargeHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ApiContext f$0;
    public final /* synthetic */ String f$1;
    /**
     * This array is a shared reference, so a value written into it by the called method is visible
     * to the creator.
     */
    public final /* synthetic */ double[] f$2;
    public final /* synthetic */ double f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ TokenStore.Session f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ ApiServer$MemberRechargeHandler$$ExternalSyntheticLambda0(ApiContext apiContext, String str, double[] dArr, double d, String str2, TokenStore.Session session, String str3) {
        this.f$0 = apiContext;
        this.f$1 = str;
        this.f$2 = dArr;
        this.f$3 = d;
        this.f$4 = str2;
        this.f$5 = session;
        this.f$6 = str3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberRechargeHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}

package com.pos.standalone.api.core;

/**
 * Runnable that passes its eleven constructor values, in order, to
 * MemberExchangeHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$MemberExchangeHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ApiContext f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    /**
     * The String and double arrays are shared references, so writes made by the called method
     * reach the creator of this object.
     */
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ TokenStore.Session f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ double[] f$8;
    public final /* synthetic */ String[] f$9;
    public final /* synthetic */ double[] f$10;

    public /* synthetic */ ApiServer$MemberExchangeHandler$$ExternalSyntheticLambda0(ApiContext apiContext, String str, String str2, String[] strArr, boolean z, String str3, TokenStore.Session session, String str4, double[] dArr, String[] strArr2, double[] dArr2) {
        this.f$0 = apiContext;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = strArr;
        this.f$4 = z;
        this.f$5 = str3;
        this.f$6 = session;
        this.f$7 = str4;
        this.f$8 = dArr;
        this.f$9 = strArr2;
        this.f$10 = dArr2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberExchangeHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}

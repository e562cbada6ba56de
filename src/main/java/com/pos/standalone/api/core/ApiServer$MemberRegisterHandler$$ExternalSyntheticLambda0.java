package com.pos.standalone.api.core;

/**
 * Runnable that passes its ten constructor values, in order, to
 * MemberRegisterHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$MemberRegisterHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ApiContext f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ TokenStore.Session f$5;
    public final /* synthetic */ String f$6;
    /**
     * The boolean and the double are copied when this object is built and cannot change
     * afterwards.
     */
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ double f$8;
    public final /* synthetic */ String f$9;

    public /* synthetic */ ApiServer$MemberRegisterHandler$$ExternalSyntheticLambda0(ApiContext apiContext, String str, String str2, String str3, String str4, TokenStore.Session session, String str5, boolean z, double d, String str6) {
        this.f$0 = apiContext;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = session;
        this.f$6 = str5;
        this.f$7 = z;
        this.f$8 = d;
        this.f$9 = str6;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberRegisterHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}

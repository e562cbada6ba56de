package com.pos.standalone.api.core;

/**
 * Runnable that passes its eight constructor values, in order, to
 * MemberImportHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$MemberImportHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ApiContext f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    /**
     * Both doubles are copied at construction; later changes to their sources are not seen when
     * this runs.
     */
    public final /* synthetic */ double f$4;
    public final /* synthetic */ double f$5;
    public final /* synthetic */ TokenStore.Session f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ ApiServer$MemberImportHandler$$ExternalSyntheticLambda0(ApiContext apiContext, String str, String str2, String str3, double d, double d2, TokenStore.Session session, String str4) {
        this.f$0 = apiContext;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = d;
        this.f$5 = d2;
        this.f$6 = session;
        this.f$7 = str4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberImportHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}

package com.pos.standalone.api.core;

import java.util.List;

/**
 * Runnable that passes its seventeen constructor values, in order, to
 * SaleRefundHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$SaleRefundHandler$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Both lists are shared references, so changes made by either side are visible to the other.
     */
    public final /* synthetic */ List f$0;
    public final /* synthetic */ ApiContext f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ TokenStore.Session f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ double f$8;
    public final /* synthetic */ double f$9;
    public final /* synthetic */ double f$10;
    public final /* synthetic */ double f$11;
    /**
     * The double arrays and the boolean array are shared references. Values written into them by
     * the called method can be read by the creator after run returns.
     */
    public final /* synthetic */ double[] f$12;
    public final /* synthetic */ double f$13;
    public final /* synthetic */ double[] f$14;
    public final /* synthetic */ String f$15;
    /**
     * Keep the order of the many double parameters aligned with the target, since a swap would
     * compile unnoticed.
     */
    public final /* synthetic */ boolean[] f$16;

    public /* synthetic */ ApiServer$SaleRefundHandler$$ExternalSyntheticLambda0(List list, ApiContext apiContext, List list2, String str, TokenStore.Session session, String str2, String str3, String str4, double d, double d2, double d3, double d4, double[] dArr, double d5, double[] dArr2, String str5, boolean[] zArr) {
        this.f$0 = list;
        this.f$1 = apiContext;
        this.f$2 = list2;
        this.f$3 = str;
        this.f$4 = session;
        this.f$5 = str2;
        this.f$6 = str3;
        this.f$7 = str4;
        this.f$8 = d;
        this.f$9 = d2;
        this.f$10 = d3;
        this.f$11 = d4;
        this.f$12 = dArr;
        this.f$13 = d5;
        this.f$14 = dArr2;
        this.f$15 = str5;
        this.f$16 = zArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.SaleRefundHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16);
    }
}

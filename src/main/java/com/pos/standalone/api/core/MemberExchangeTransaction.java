/*
 * Defers one single-item goods exchange. The constructor keeps eleven values, and run hands them
 * in the same order to MemberExchangeHandler.exchangeGoods, letting any exception it throws pass
 * through uncaught. Nothing is returned, so any result can only come back through the array
 * fields.
 */
package com.pos.standalone.api.core;

/**
 * Runnable that passes its eleven constructor values, in order, to
 * MemberExchangeHandler.exchangeGoods.
 */
public final /* synthetic */ class MemberExchangeTransaction implements Runnable {
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ String phone;
    public final /* synthetic */ String barcode;
    /**
     * mainBarcode, leftPoints, goodsName and needPoints are arrays kept by reference. A value the
     * handler stores in one of them is visible to the creator after run returns.
     */
    public final /* synthetic */ String[] mainBarcode;
    public final /* synthetic */ boolean allowNegative;
    public final /* synthetic */ String bizNo;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;
    public final /* synthetic */ double[] leftPoints;
    public final /* synthetic */ String[] goodsName;
    public final /* synthetic */ double[] needPoints;

    public /* synthetic */ MemberExchangeTransaction(ApiContext apiContext, String str, String str2, String[] strArr, boolean z, String str3, TokenStore.Session session, String str4, double[] dArr, String[] strArr2, double[] dArr2) {
        this.ctx = apiContext;
        this.phone = str;
        this.barcode = str2;
        this.mainBarcode = strArr;
        this.allowNegative = z;
        this.bizNo = str3;
        this.session = session;
        this.now = str4;
        this.leftPoints = dArr;
        this.goodsName = strArr2;
        this.needPoints = dArr2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberExchangeHandler.exchangeGoods(this.ctx, this.phone, this.barcode, this.mainBarcode, this.allowNegative, this.bizNo, this.session, this.now, this.leftPoints, this.goodsName, this.needPoints);
    }
}

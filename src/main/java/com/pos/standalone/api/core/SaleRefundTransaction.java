/*
 * Gathers everything SaleRefundHandler.writeRefund needs for one sale refund into a Runnable, so
 * the whole write can run as one unit, for example as the body passed to
 * SqlDatabase.inTransaction. The constructor stores the seventeen values unchanged, and run
 * forwards them in the same order. Because run returns void, figures can only flow back through
 * the mutable List and array fields.
 */
package com.pos.standalone.api.core;

import java.util.List;

/**
 * Runnable that passes its seventeen constructor values, in order, to
 * SaleRefundHandler.writeRefund.
 */
public final /* synthetic */ class SaleRefundTransaction implements Runnable {
    public final /* synthetic */ List lines;
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ List restockSkipped;
    public final /* synthetic */ String refundNo;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;
    public final /* synthetic */ String memberPhone;
    public final /* synthetic */ String orderNo;
    public final /* synthetic */ double salePayable;
    public final /* synthetic */ double salePointsEarned;
    public final /* synthetic */ double alreadyRefunded;
    public final /* synthetic */ double refundAmount;
    /**
     * pointsDeducted, balanceRefunded and allRefunded are arrays held by reference, so a value the
     * handler writes into one of them can be read by the creator after run returns.
     */
    public final /* synthetic */ double[] pointsDeducted;
    public final /* synthetic */ double balanceRatio;
    public final /* synthetic */ double[] balanceRefunded;
    public final /* synthetic */ String reason;
    public final /* synthetic */ boolean[] allRefunded;

    public /* synthetic */ SaleRefundTransaction(List list, ApiContext apiContext, List list2, String str, TokenStore.Session session, String str2, String str3, String str4, double d, double d2, double d3, double d4, double[] dArr, double d5, double[] dArr2, String str5, boolean[] zArr) {
        this.lines = list;
        this.ctx = apiContext;
        this.restockSkipped = list2;
        this.refundNo = str;
        this.session = session;
        this.now = str2;
        this.memberPhone = str3;
        this.orderNo = str4;
        // salePayable, salePointsEarned, alreadyRefunded and refundAmount are four plain doubles
        // in a row, so a swapped argument at the call site compiles silently.
        this.salePayable = d;
        this.salePointsEarned = d2;
        this.alreadyRefunded = d3;
        this.refundAmount = d4;
        this.pointsDeducted = dArr;
        this.balanceRatio = d5;
        this.balanceRefunded = dArr2;
        this.reason = str5;
        this.allRefunded = zArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.SaleRefundHandler.writeRefund(this.lines, this.ctx, this.restockSkipped, this.refundNo, this.session, this.now, this.memberPhone, this.orderNo, this.salePayable, this.salePointsEarned, this.alreadyRefunded, this.refundAmount, this.pointsDeducted, this.balanceRatio, this.balanceRefunded, this.reason, this.allRefunded);
    }
}

/*
 * Bundles the ten arguments of a batch goods exchange so that
 * MemberExchangeBatchHandler.exchangeGoodsBatch can run later as a Runnable, for example as the
 * body given to SqlDatabase.inTransaction. The constructor only stores the references it receives,
 * and run forwards them in the same order. Because run returns nothing, any outcome can only come
 * back through the mutable objects that are shared with the caller.
 */
package com.pos.standalone.api.core;

import com.google.gson.JsonArray;

import java.util.LinkedHashMap;

/**
 * Runnable that passes its ten constructor values, in order, to
 * MemberExchangeBatchHandler.exchangeGoodsBatch.
 */
public final /* synthetic */ class MemberExchangeBatchTransaction implements Runnable {
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ String phone;
    public final /* synthetic */ LinkedHashMap merged;
    public final /* synthetic */ boolean allowNegative;
    public final /* synthetic */ String bizNo;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;
    /**
     * remain, need and result are stored by reference without copying, so anything the handler
     * writes into them is seen by the code that built this object once run returns.
     */
    public final /* synthetic */ double[] remain;
    public final /* synthetic */ double[] need;
    public final /* synthetic */ JsonArray result;

    public /* synthetic */ MemberExchangeBatchTransaction(ApiContext apiContext, String str, LinkedHashMap linkedHashMap, boolean z, String str2, TokenStore.Session session, String str3, double[] dArr, double[] dArr2, JsonArray jsonArray) {
        this.ctx = apiContext;
        this.phone = str;
        this.merged = linkedHashMap;
        this.allowNegative = z;
        this.bizNo = str2;
        this.session = session;
        this.now = str3;
        this.remain = dArr;
        this.need = dArr2;
        this.result = jsonArray;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberExchangeBatchHandler.exchangeGoodsBatch(this.ctx, this.phone, this.merged, this.allowNegative, this.bizNo, this.session, this.now, this.remain, this.need, this.result);
    }
}

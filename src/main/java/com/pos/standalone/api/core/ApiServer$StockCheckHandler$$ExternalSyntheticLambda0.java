package com.pos.standalone.api.core;

import com.google.gson.JsonArray;

import java.util.List;

/**
 * Runnable that passes its seven constructor values, in order, to
 * StockCheckHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$StockCheckHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ApiContext f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ JsonArray f$2;
    public final /* synthetic */ TokenStore.Session f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ List f$5;
    /**
     * The arrays, list and JsonArray are shared references, so writes made during run are visible
     * to the creator.
     */
    public final /* synthetic */ int[] f$6;

    public /* synthetic */ ApiServer$StockCheckHandler$$ExternalSyntheticLambda0(ApiContext apiContext, String[] strArr, JsonArray jsonArray, TokenStore.Session session, String str, List list, int[] iArr) {
        this.f$0 = apiContext;
        this.f$1 = strArr;
        this.f$2 = jsonArray;
        this.f$3 = session;
        this.f$4 = str;
        this.f$5 = list;
        this.f$6 = iArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.StockCheckHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}

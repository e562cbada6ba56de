package com.pos.standalone.api.core;

import com.google.gson.JsonArray;

import java.util.LinkedHashMap;

/**
 * Runnable that passes its ten constructor values, in order, to
 * MemberExchangeBatchHandler._lambda$handle$0.
 */
public final /* synthetic */ class ApiServer$MemberExchangeBatchHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ApiContext f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ LinkedHashMap f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ TokenStore.Session f$5;
    public final /* synthetic */ String f$6;
    /**
     * The map and the double arrays are shared references, so anything the called method writes
     * into them is visible to whoever created this object.
     */
    public final /* synthetic */ double[] f$7;
    public final /* synthetic */ double[] f$8;
    public final /* synthetic */ JsonArray f$9;

    public /* synthetic */ ApiServer$MemberExchangeBatchHandler$$ExternalSyntheticLambda0(ApiContext apiContext, String str, LinkedHashMap linkedHashMap, boolean z, String str2, TokenStore.Session session, String str3, double[] dArr, double[] dArr2, JsonArray jsonArray) {
        this.f$0 = apiContext;
        this.f$1 = str;
        this.f$2 = linkedHashMap;
        this.f$3 = z;
        this.f$4 = str2;
        this.f$5 = session;
        this.f$6 = str3;
        this.f$7 = dArr;
        this.f$8 = dArr2;
        this.f$9 = jsonArray;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.MemberExchangeBatchHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}

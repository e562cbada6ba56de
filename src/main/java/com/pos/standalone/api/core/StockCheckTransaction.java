/*
 * Wraps a stock-check apply call so that StockCheckHandler.applyStockCheck can run as a Runnable.
 * run passes the seven fields in constructor order and lets exceptions from the handler propagate.
 */
package com.pos.standalone.api.core;

import com.google.gson.JsonArray;

import java.util.List;

/**
 * Runnable that passes its seven constructor values, in order, to
 * StockCheckHandler.applyStockCheck.
 */
public final /* synthetic */ class StockCheckTransaction implements Runnable {
    public final /* synthetic */ ApiContext ctx;
    /**
     * bizNoHolder, results and adjusted are mutable and held by reference. Since run returns
     * nothing, they are the only way values set by the handler can reach the creator.
     */
    public final /* synthetic */ String[] bizNoHolder;
    public final /* synthetic */ JsonArray items;
    public final /* synthetic */ TokenStore.Session session;
    public final /* synthetic */ String now;
    public final /* synthetic */ List results;
    public final /* synthetic */ int[] adjusted;

    public /* synthetic */ StockCheckTransaction(ApiContext apiContext, String[] strArr, JsonArray jsonArray, TokenStore.Session session, String str, List list, int[] iArr) {
        this.ctx = apiContext;
        this.bizNoHolder = strArr;
        this.items = jsonArray;
        this.session = session;
        this.now = str;
        this.results = list;
        this.adjusted = iArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.StockCheckHandler.applyStockCheck(this.ctx, this.bizNoHolder, this.items, this.session, this.now, this.results, this.adjusted);
    }
}

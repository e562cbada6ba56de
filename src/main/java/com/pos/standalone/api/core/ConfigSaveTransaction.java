package com.pos.standalone.api.core;

/**
 * Runnable that passes its seven constructor values, unchanged and in order, to
 * ConfigSaveHandler.updateConfig when run.
 */
public final /* synthetic */ class ConfigSaveTransaction implements Runnable {
    public final /* synthetic */ boolean hasQuickAdd;
    public final /* synthetic */ ApiContext ctx;
    public final /* synthetic */ int quickAdd;
    public final /* synthetic */ boolean hasLimit;
    public final /* synthetic */ int limit;
    public final /* synthetic */ boolean hasNegative;
    public final /* synthetic */ int negative;

    public /* synthetic */ ConfigSaveTransaction(boolean z, ApiContext apiContext, int i, boolean z2, int i2, boolean z3, int i3) {
        this.hasQuickAdd = z;
        this.ctx = apiContext;
        this.quickAdd = i;
        this.hasLimit = z2;
        this.limit = i2;
        this.hasNegative = z3;
        this.negative = i3;
    }

    /**
     * The parameters alternate boolean and int. Swapping two of the same type would compile and
     * pass wrong values.
     */
    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.ConfigSaveHandler.updateConfig(this.hasQuickAdd, this.ctx, this.quickAdd, this.hasLimit, this.limit, this.hasNegative, this.negative);
    }
}

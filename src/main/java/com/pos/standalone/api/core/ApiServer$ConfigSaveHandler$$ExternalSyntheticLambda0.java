package com.pos.standalone.api.core;

/**
 * Runnable that passes its seven constructor values, unchanged and in order, to
 * ConfigSaveHandler._lambda$handle$0 when run.
 */
public final /* synthetic */ class ApiServer$ConfigSaveHandler$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ boolean f$0;
    public final /* synthetic */ ApiContext f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ int f$6;

    public /* synthetic */ ApiServer$ConfigSaveHandler$$ExternalSyntheticLambda0(boolean z, ApiContext apiContext, int i, boolean z2, int i2, boolean z3, int i3) {
        this.f$0 = z;
        this.f$1 = apiContext;
        this.f$2 = i;
        this.f$3 = z2;
        this.f$4 = i2;
        this.f$5 = z3;
        this.f$6 = i3;
    }

    /**
     * The parameters alternate boolean and int. Swapping two of the same type would compile and
     * pass wrong values.
     */
    @Override // java.lang.Runnable
    public final void run() {
        ApiServer.ConfigSaveHandler._lambda$handle$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}

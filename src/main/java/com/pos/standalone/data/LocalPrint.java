/*
 * Runs local printing after a sale, recharge or shift-change document. Each document's boolean
 * flags decide whether ESC/POS bytes built by EscPos are sent to DeviceStub and, for sales,
 * whether the cash drawer opens.
 */
package com.pos.standalone.data;

import com.google.gson.JsonObject;
import com.pos.standalone.PosApp;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.common.EscPos;

/**
 * 本机打印：按单据中的 clientPrint / clientOpenDrawer 标记，
 * 在本地生成 ESC/POS 字节并经 DeviceStub 发出或开钱箱。
 */
public final class LocalPrint {

    private LocalPrint() {}

    /**
     * 从机模式下给单据 body 打上 selfPrint=true 标记。
     */
    public static void markSelf(JsonObject body) {
        // Outside slave mode the body is left unchanged.
        if (PosApp.isSlaveMode()) body.addProperty("selfPrint", true);
    }

    /** 销售单：打印 + 开钱箱。开钱箱独立于打印。 */
    public static void afterSale(JsonObject receipt) {
        if (flag(receipt, "clientPrint")) DeviceStub.print(EscPos.receipt(receipt));
        if (flag(receipt, "clientOpenDrawer")) DeviceStub.openDrawer();
    }

    /** 充值单。 */
    public static void afterRecharge(JsonObject slip) {
        if (flag(slip, "clientPrint")) DeviceStub.print(EscPos.recharge(slip));
    }

    /** 交班小票。 */
    public static void afterShift(JsonObject slip) {
        if (flag(slip, "clientPrint")) DeviceStub.print(EscPos.shift(slip));
    }

    private static boolean flag(JsonObject o, String key) {
        // A missing key or null object counts as false, so no flags means no printing and no
        // drawer.
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }
}

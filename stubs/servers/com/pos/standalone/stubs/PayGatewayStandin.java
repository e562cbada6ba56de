// Stand-in for the payment gateways (Yeepay `yb_url`, Lakala `lk_url`), written from the app's
// clients (common/YeepayClient, common/LakalaClient). It moves no money: every order is answered
// unpaid (waiting for the payer); no call can change that.
package com.pos.standalone.stubs;

import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

public final class PayGatewayStandin extends NanoHTTPD {

    public PayGatewayStandin() throws IOException {
        super("127.0.0.1", 0);
        start(5000, true);
    }

    public String base() { return "http://127.0.0.1:" + getListeningPort(); }

    @Override
    public Response serve(IHTTPSession s) {
        String uri = s.getUri();
        try {
            if (s.getMethod() == Method.POST) LicenceServerStandin.body(s);   // drained for keep-alive
        } catch (IOException ignored) { }
        JsonObject o = new JsonObject();
        if (uri.endsWith("/aggpay/pre-pay")) {            // Yeepay: the payer scans a code
            o.addProperty("code", "00000");
            o.addProperty("prePayTn", "standin://pay/" + System.nanoTime());
        } else if (uri.endsWith("/aggpay/pay") || uri.endsWith("/trade/order/query")) {
            o.addProperty("code", "00000");
            o.addProperty("status", "PROCESSING");
        } else if (uri.endsWith("/labs/trans/micropay")) { // Lakala: the shop scans the payer's code
            JsonObject d = new JsonObject();
            d.addProperty("trade_no", "LKT" + System.nanoTime());
            d.addProperty("account_type", "WECHAT");
            d.addProperty("need_query", "1");
            o.addProperty("code", "BBS10000");
            o.addProperty("msg", "等待用户付款");
            o.add("resp_data", d);
        } else if (uri.endsWith("/labs/query/tradequery")) {
            JsonObject d = new JsonObject();
            d.addProperty("trade_state", "INIT");
            o.addProperty("code", "000000");
            o.addProperty("msg", "成功");
            o.add("resp_data", d);
        } else {
            o.addProperty("code", "NOT_FOUND");
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", o.toString());
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", o.toString());
    }
}

/*
 * Simulates a payment without any network call: it rejects a blank order number or a non-positive
 * amount with a message, and otherwise returns success with a generated trade number.
 */
package com.pos.standalone.common;

/**
 * 易宝支付「模拟」实现（Mock）：不发请求、不连网，只按入参给出成功/失败结果。
 */
public final class YeePayStub {

    private YeePayStub() {
    }

    /** 模拟支付结果。 */
    public static class PayResult {
        /** 是否支付成功。 */
        public final boolean success;
        /** 模拟流水号（成功时返回，失败为 null）。 */
        public final String tradeNo;
        /** 提示信息。 */
        public final String message;

        private PayResult(boolean success, String tradeNo, String message) {
            this.success = success;
            this.tradeNo = tradeNo;
            this.message = message;
        }
    }

    /**
     * 模拟支付：只校验「单号非空 + 金额 > 0」，返回「成功 + 模拟流水号」。
     * 纯函数，可单测。
     *
     * @param orderNo 业务单号
     * @param amount  支付金额（元，仅用于校验）
     */
    public static PayResult pay(String orderNo, double amount) {
        if (orderNo == null || orderNo.trim().isEmpty()) {
            return new PayResult(false, null, "业务单号不能为空");
        }
        if (amount <= 0) {
            return new PayResult(false, null, "支付金额必须大于0");
        }
        // The trade number joins "YB", the current milliseconds and a random 0–999 without
        // padding, so its length varies; milliseconds 1000 with random 7 give "YB10007".
        String tradeNo = "YB" + System.currentTimeMillis() + (long) (Math.random() * 1000);
        return new PayResult(true, tradeNo, "支付成功");
    }
}

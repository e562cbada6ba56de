package com.pos.standalone.cloud;

/**
 * 云中转白名单：判定经隧道转发到本机接口的 method+path 是否放行。
 * DELETE 一律排除。
 */
public final class RelayAccess {

    private RelayAccess() {}

    /** @param path 可带 query，判定前会去掉 query 部分。 */
    public static boolean allowed(String method, String path) {
        if (method == null || path == null) return false;
        // Method is trimmed and case-insensitive. The path is compared exactly, with no trimming
        // or normalising.
        final String m = method.trim().toUpperCase();
        String p = path;
        int q = p.indexOf('?');
        // The query is stripped, so "/api/health?x=1" matches "/api/health".
        if (q >= 0) p = p.substring(0, q);
        // Paths containing "." or ".." segments are refused outright, also with the dots written
        // as %2e or backslashes between segments, which the HTTP client resolves the same way.
        for (String seg : p.split("[/\\\\]", -1)) {
            seg = seg.toLowerCase().replace("%2e", ".");
            if (".".equals(seg) || "..".equals(seg)) return false;
        }

        // —— WebApp 静态资源（只 GET）——
        if ("GET".equals(m) && ("/web".equals(p) || p.startsWith("/web/"))) return true;

        // —— 硬排除：破坏性 ——
        if ("DELETE".equals(m)) return false;

        // —— 健康探测 ——
        if ("GET".equals(m) && "/api/health".equals(p)) return true;
        // —— 授权刷新 ——
        if ("GET".equals(m) && "/api/license/refresh".equals(p)) return true;
        // —— 商家信息 ——
        if ("GET".equals(m) && "/api/merchant-info".equals(p)) return true;

        // —— 门店资料 ——
        if ("POST".equals(m) && "/api/system/store-profile".equals(p)) return true;

        // —— 登录 / 权限 / 改密 ——
        if ("POST".equals(m) && "/api/auth/login".equals(p)) return true;
        if ("GET".equals(m) && "/api/auth/permissions".equals(p)) return true;
        if ("POST".equals(m) && "/api/auth/change-password".equals(p)) return true;

        // —— 商品（读写）——
        if (p.startsWith("/api/goods") && ("GET".equals(m) || "POST".equals(m))) return true;

        // —— 库存（只读）——
        if (p.startsWith("/api/stock") && "GET".equals(m)) return true;

        // —— 销售流水/详情 ——
        if ("GET".equals(m) && ("/api/sale/flow".equals(p) || "/api/sale/detail".equals(p))) return true;

        // —— 会员（读写，充值/退款/兑换除外）——
        if (p.startsWith("/api/member") && ("GET".equals(m) || "POST".equals(m))) {
            // These exact paths are refused even though their prefix is allowed. Other methods on
            // /api/member fall through to the final false.
            if ("/api/member/recharge".equals(p) || "/api/member/refund".equals(p)
                    || "/api/member/exchange".equals(p)) return false;
            return true;
        }
        // —— 报表（只读）——
        if (p.startsWith("/api/report") && "GET".equals(m)) return true;

        // —— 供应商（只读）——
        if (p.startsWith("/api/supplier") && "GET".equals(m)) return true;

        // —— 支付方式列表 ——
        if ("GET".equals(m) && "/api/paymethod/list".equals(p)) return true;

        // Default deny: PUT, PATCH and every path not listed above are refused.
        return false;
    }
}

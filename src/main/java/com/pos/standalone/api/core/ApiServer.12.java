package com.pos.standalone.api.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.db.Row;
import com.pos.standalone.api.db.Seeder;
import com.pos.standalone.api.device.DeviceStub;
import com.pos.standalone.common.CsvUtil;

import fi.iki.elonen.NanoHTTPD;

public class ApiServer extends NanoHTTPD {
    private final ApiContext ctx;

    private static class CheckoutLine {
        String barcode;
        String name;
        double price;
        double qty;
        double origPrice;
        boolean isWeight;
        double cost;
        double memberPrice;
    }

    private static class SaleCheckoutHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            TokenStore.Session s = requirePerm(req, ctx, "POS_OPEN");
            if (!(req.body.has("items") && req.body.get("items").isJsonArray() && req.body.getAsJsonArray("items").size() > 0))
                throw ApiException.badRequest("结算明细不能为空");
            double discount = req.bodyDouble("discount", 0);
            if (discount < 0) throw ApiException.badRequest("优惠不能为负数");
            // 支付明细：优先 payments[]（组合支付），否则取单方式 payMethod
            java.util.List<String> payMethods = new java.util.ArrayList<>();
            java.util.List<Double> payAmounts = new java.util.ArrayList<>();
            boolean comboPay = req.body.has("payments") && req.body.get("payments").isJsonArray()
                    && req.body.getAsJsonArray("payments").size() > 0;
            if (comboPay) {
                for (JsonElement pe : req.body.getAsJsonArray("payments")) {
                    if (!pe.isJsonObject()) throw ApiException.badRequest("支付明细格式错误");
                    JsonObject pj = pe.getAsJsonObject();
                    String pm = pj.has("method") && !pj.get("method").isJsonNull()
                            ? pj.get("method").getAsString().trim() : "";
                    if (pm.isEmpty()) throw ApiException.badRequest("支付方式不能为空");
                    double amt = pj.has("amount") && !pj.get("amount").isJsonNull() ? pj.get("amount").getAsDouble() : 0;
                    if (amt <= 0) throw ApiException.badRequest("支付金额必须大于 0: " + pm);
                    // Points redemption and balance are internal methods and skip the pay_methods
                    // lookup; every other name must be an enabled row.
                    if (!"积分兑换".equals(pm) && !"余额".equals(pm)) {
                        Row pmRow = ctx.db.db().query(
                                "SELECT * FROM pay_methods WHERE name = ? AND enabled = 1", pm).first();
                        if (pmRow == null)
                            throw ApiException.badRequest("不支持的支付方式: " + pm + "（请在「系统设置 → 支付方式」里添加或启用）");
                    }
                    payMethods.add(pm);
                    payAmounts.add(round2(amt));
                }
            } else {
                String payMethod = req.bodyString("payMethod");
                if (payMethod == null || payMethod.trim().isEmpty()) throw ApiException.badRequest("支付方式不能为空");
                payMethod = payMethod.trim();
                if (!"积分兑换".equals(payMethod) && !"余额".equals(payMethod)) {
                    Row pmRow = ctx.db.db().query(
                            "SELECT * FROM pay_methods WHERE name = ? AND enabled = 1", payMethod).first();
                    if (pmRow == null)
                        throw ApiException.badRequest("不支持的支付方式: " + payMethod + "（请在「系统设置 → 支付方式」里添加或启用）");
                }
                payMethods.add(payMethod);
                payAmounts.add(0.0);
            }
            String memberPhone = req.bodyString("memberPhone");
            if (memberPhone != null && memberPhone.trim().isEmpty()) memberPhone = null;

            // 会员价：预先解析（若传入会员手机号）
            final boolean[] useMemberPrice = {false};
            // Category discount is a percentage where 100 means none. For example, 88 on a 50.00
            // sale price gives a member price of 44.00.
            final double[] catDiscount = {100.0};
            if (memberPhone != null) {
                Row mem = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", memberPhone).first();
                if (mem == null) throw ApiException.notFound("未找到会员: " + memberPhone);
                String cat = mem.getString("category");
                if (cat != null && !cat.trim().isEmpty()) {
                    Row c = ctx.db.db().query("SELECT * FROM member_categories WHERE name = ?", cat).first();
                    // An unknown category leaves the defaults, so no member price applies.
                    if (c != null) { useMemberPrice[0] = c.getBoolean("use_member_price"); catDiscount[0] = c.getDouble("discount"); }
                }
            }
            final java.util.List<CheckoutLine> lines = new java.util.ArrayList<>();
            for (JsonElement ie : req.body.getAsJsonArray("items")) {
                if (!ie.isJsonObject()) throw ApiException.badRequest("结算明细格式错误");
                JsonObject it = ie.getAsJsonObject();
                CheckoutLine ln = new CheckoutLine();
                ln.barcode = it.has("barcode") && !it.get("barcode").isJsonNull() ? it.get("barcode").getAsString().trim() : "";
                // A missing price defaults to 0 and is accepted. A missing qty defaults to 0 and
                // is rejected below.
                ln.price = it.has("price") && !it.get("price").isJsonNull() ? it.get("price").getAsDouble() : 0;
                ln.qty = it.has("qty") && !it.get("qty").isJsonNull() ? it.get("qty").getAsDouble() : 0;
                if (ln.barcode.isEmpty()) throw ApiException.badRequest("结算明细条码不能为空");
                if (ln.price < 0) throw ApiException.badRequest("成交价不能为负数: " + ln.barcode);
                if (ln.qty <= 0) throw ApiException.badRequest("数量必须大于0: " + ln.barcode);
                // This read only validates and fills name and prices. Stock is checked again
                // inside the transaction.
                Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", ln.barcode).first();
                if (g == null) throw ApiException.notFound("未找到商品: " + ln.barcode);
                if (g.getBoolean("disabled")) throw ApiException.badRequest("商品已停用: " + g.getString("name"));
                ln.name = g.getString("name");
                ln.origPrice = g.getDouble("sale_price");
                ln.isWeight = g.getBoolean("is_weight_goods");
                if (memberPhone != null) {
                    // A member_price of 0 or less falls back to the normal sale price.
                    if (useMemberPrice[0]) ln.memberPrice = g.getDouble("member_price") > 0 ? g.getDouble("member_price") : ln.origPrice;
                    else if (catDiscount[0] > 0 && catDiscount[0] < 100) ln.memberPrice = round2(ln.origPrice * catDiscount[0] / 100.0);
                }
                lines.add(ln);
            }

            // 是否改价
            boolean anyChange = false;
            for (CheckoutLine line : lines) if (priceChanged(line)) { anyChange = true; break; }
            if (anyChange) {
                // 改价权限
                for (CheckoutLine line : lines) if (priceChanged(line) && !s.permissions.contains("POS_PRICE_CHANGE")) throw ApiException.noPermission();
                // 改价幅度上限
                double limit = configDouble(ctx, "price_change_limit", 0);
                // A limit of 0, or no config value, turns the cap off.
                if (limit > 0) {
                    for (CheckoutLine line : lines) {
                        if (!priceChanged(line)) continue;
                        // A zero or negative original price makes any change exceed every positive
                        // limit. For example, orig 10.00 to 8.00 is 20%, which a 15% limit
                        // rejects.
                        double pct = line.origPrice <= 0 ? Double.MAX_VALUE : Math.abs(line.price - line.origPrice) / line.origPrice * 100.0;
                        if (pct > limit) throw ApiException.badRequest(String.format("改价幅度 %.2f%% 超过上限 %.2f%%: %s", pct, limit, line.name));
                    }
                }
            }

            double total = 0;
            // Each line is rounded before summing, matching the subtotal stored in sale_items. For
            // example, 0.333 × 12.99 = 4.32567, which becomes 4.33.
            for (CheckoutLine line : lines) total += round2(line.price * line.qty);
            total = round2(total);
            // The discount may equal the total, making payable 0.
            if (discount > total + 1e-9) throw ApiException.badRequest("优惠不能大于合计");
            double payable = round2(total - discount);

            if (comboPay) {
                double paySum = 0;
                for (double a : payAmounts) paySum += a;
                // Each combo amount was already rounded to 2 decimals. For example, payable 30.00
                // needs cash 10.00 + balance 20.00; 29.99 is rejected.
                if (Math.abs(round2(paySum) - payable) > 1e-6)
                    throw ApiException.badRequest("支付明细合计 " + CsvUtil.fmt(round2(paySum)) + " 与实付金额 " + CsvUtil.fmt(payable) + " 不一致");
            } else {
                // A single payment carries a placeholder 0 until payable is known; here it becomes
                // the whole payable.
                payAmounts.set(0, payable);
            }
            // 余额支付必须有会员（按所有余额支付明细累加）
            double balancePartRaw = 0;
            for (int i = 0; i < payMethods.size(); i++) if ("余额".equals(payMethods.get(i))) balancePartRaw += payAmounts.get(i);
            double balancePart = round2(balancePartRaw);
            // Above 0.005 means at least one cent after rounding. Balance needs a member to debit.
            if (balancePart > 0.005 && memberPhone == null) throw ApiException.badRequest("余额支付必须录入会员");

            final StringBuilder mbb = new StringBuilder();
            for (int i = 0; i < payMethods.size(); i++) {
                if (i > 0) mbb.append(" + ");
                mbb.append(payMethods.get(i));
                // Combo labels include amounts, as in "现金 10.00 + 余额 20.00". A single payment
                // stores only the method name, and its pay_breakdown is null.
                if (comboPay) mbb.append(" ").append(String.format(java.util.Locale.CHINA, "%.2f", payAmounts.get(i)));
            }
            final String breakdownJson;
            if (comboPay) {
                JsonArray ba = new JsonArray();
                for (int i = 0; i < payMethods.size(); i++) {
                    JsonObject pj = new JsonObject(); pj.addProperty("method", payMethods.get(i)); pj.addProperty("amount", payAmounts.get(i)); ba.add(pj);
                }
                breakdownJson = ba.toString();
            } else {
                breakdownJson = null;
            }
            final String nowStr = Seeder.now();
            final String fPayMethod = mbb.toString();
            final String fPayBreakdown = breakdownJson;
            final boolean allowNegFinal = negativeStockAllowed(ctx);
            final String fMemberPhone = memberPhone;
            final double fTotal = total;
            final double[] earned = {0};
            // One-element arrays carry results out of the transaction lambda, whose captured
            // locals must be effectively final.
            final String[] orderNoHolder = new String[1];

            // All writes below share one transaction, so a stock, balance or member failure on any
            // line throws and leaves no partial sale, stock flow or points record.
            ctx.db.db().inTransaction(() -> {
                String orderNo = nextSaleOrderNo(ctx);
                orderNoHolder[0] = orderNo;
                // 库存扣减与库存流水（记录当时成本价）
                for (CheckoutLine line : lines) {
                    // Goods are re-read inside the transaction so the stock check and cost use
                    // current values, not the rows read during validation.
                    Row g = ctx.db.db().query("SELECT * FROM goods WHERE barcode = ?", line.barcode).first();
                    if (g == null) throw ApiException.notFound("未找到商品: " + line.barcode);
                    double inStock = g.getDouble("stock_qty");
                    double costMoment = g.getDouble("cost_price");
                    // Cost is captured before the manage_stock skip, so sale_items records cost
                    // even for goods without stock tracking.
                    line.cost = costMoment;
                    if (!g.getBoolean("manage_stock")) continue;
                    // The 1e-9 tolerance lets fractional weight quantities equal to the remaining
                    // stock pass despite floating-point error.
                    if (line.qty > inStock + 1e-9 && !allowNegFinal)
                        throw ApiException.conflict("库存不足: " + line.name + "（剩余 " + CsvUtil.fmt(inStock) + "）");
                    // Stock is kept to 4 decimals so weighed quantities like 0.3335 survive
                    // repeated deductions without drift.
                    double newStock = round4(inStock - line.qty);
                    ctx.db.db().exec("UPDATE goods SET stock_qty = ? WHERE barcode = ?", newStock, line.barcode);
                    ctx.db.db().exec("INSERT INTO stock_flow(barcode, biz_type, biz_no, qty, in_price, cost_price, amount, balance_qty, operator, create_time) VALUES(?,?,?,?,?,?,?,?,?,?)",
                            line.barcode, "销售出库", orderNo, -line.qty, null, costMoment, round2(-line.qty * costMoment), newStock, s.username, nowStr);
                }
                // 改价留痕
                for (CheckoutLine line : lines)
                    if (priceChanged(line))
                        ctx.db.db().exec("INSERT INTO price_change_flow(order_no, barcode, orig_price, new_price, operator, create_time) VALUES(?,?,?,?,?,?)",
                                orderNo, line.barcode, line.origPrice, line.price, s.username, nowStr);
                // 会员运营：余额扣款 / 积分累计
                if (fMemberPhone != null) {
                    Row m = ctx.db.db().query("SELECT * FROM members WHERE phone = ?", fMemberPhone).first();
                    if (m == null) throw ApiException.notFound("未找到会员: " + fMemberPhone);
                    // Balance is re-checked against the member row read inside the transaction;
                    // balancePart itself was fixed before it.
                    if (balancePart > 0.005) {
                        double bal = m.getDouble("balance");
                        if (bal < balancePart - 1e-9)
                            throw ApiException.conflict("余额不足（余额 " + CsvUtil.fmt(bal) + "，需支付 " + CsvUtil.fmt(balancePart) + "）");
                        ctx.db.db().exec("UPDATE members SET balance = balance - ? WHERE phone = ?", balancePart, fMemberPhone);
                    }
                    // Points are based on the full payable, including any part paid from balance.
                    double pts = pointsByRule(ctx, payable);
                    if (pts > 0) {
                        ctx.db.db().exec("UPDATE members SET points = points + ? WHERE phone = ?", pts, fMemberPhone);
                        ctx.db.db().exec("INSERT INTO points_flow(phone, chg, reason, biz_no, operator, create_time) VALUES(?,?,?,?,?,?)",
                                fMemberPhone, pts, "消费获得", orderNo, s.username, nowStr);
                    }
                    earned[0] = pts;
                }
                // points_paid is always 0 on this path.
                ctx.db.db().exec("INSERT INTO sales(order_no, total, discount, payable, pay_method, member_phone, points_earned, points_paid, operator, status, create_time, pay_breakdown) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                        orderNo, fTotal, discount, payable, fPayMethod, fMemberPhone, earned[0], 0, s.username, "完成", nowStr, fPayBreakdown);
                for (CheckoutLine line : lines)
                    ctx.db.db().exec("INSERT INTO sale_items(order_no, barcode, name, price, orig_price, qty, is_weight, subtotal, cost_price) VALUES(?,?,?,?,?,?,?,?,?)",
                            orderNo, line.barcode, line.name, line.price, line.origPrice, line.qty, line.isWeight ? 1 : 0,
                            round2(line.price * line.qty), line.cost);
            });

            // The receipt is built from the stored rows after the transaction completes.
            JsonObject receipt = saleReceiptJson(ctx.db.db(), orderNoHolder[0]);
            boolean selfPrint = req.bodyBool("selfPrint", false);
            boolean hasCashPay = false;
            for (String pm0 : payMethods) if ("现金".equals(pm0)) { hasCashPay = true; break; }
            // With selfPrint the client is told to print and open the drawer. Otherwise the server
            // drives the devices. The drawer opens only when a cash payment is present.
            if (selfPrint) {
                if (DeviceStub.autoPrint()) receipt.addProperty("clientPrint", true);
                if (hasCashPay) receipt.addProperty("clientOpenDrawer", true);
            } else {
                if (DeviceStub.autoPrint()) DeviceStub.print(com.pos.standalone.common.EscPos.receipt(receipt));
                if (hasCashPay) DeviceStub.openDrawer();
            }
            return ApiResponse.ok(receipt);
        }
    }

    private static class RoleUpdateHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            String name = req.bodyString("name") == null ? "" : req.bodyString("name").trim();
            java.util.List<String> perms = jsonStringArray(req.body, "perms");
            validatePerms(perms);
            if (ctx.db.db().query("SELECT name FROM roles WHERE name = ?", name).isEmpty()) throw ApiException.notFound("角色不存在");
            // Built-in roles are rejected only after the existence check, so an unknown name
            // reports not found.
            if (isBuiltInRole(ctx, name)) throw ApiException.badRequest("内置角色不可修改");
            // Permissions are replaced wholesale. An empty perms list leaves the role with none,
            // and the delete and inserts succeed or fail together.
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("DELETE FROM role_permissions WHERE role = ?", name);
                for (String p : perms) ctx.db.db().exec("INSERT INTO role_permissions(role, perm) VALUES(?,?)", name, p);
            });
            audit(ctx, operatorOf(req, ctx), "role.update", name, "权限 " + perms.size() + " 项");
            return ApiResponse.ok(new JsonObject());
        }
    }

    private static class RoleSaveHandler implements ApiHandler {
        @Override public ApiResponse handle(ApiRequest req, ApiContext ctx) {
            requirePerm(req, ctx, "BACK_ROLE");
            String name = req.bodyString("name") == null ? "" : req.bodyString("name").trim();
            if (name.isEmpty()) throw ApiException.badRequest("角色名不能为空");
            java.util.List<String> perms = jsonStringArray(req.body, "perms");
            validatePerms(perms);
            // Duplicate names conflict. New roles are always stored as not built in.
            if (!ctx.db.db().query("SELECT name FROM roles WHERE name = ?", name).isEmpty()) throw ApiException.conflict("角色已存在: " + name);
            ctx.db.db().inTransaction(() -> {
                ctx.db.db().exec("INSERT INTO roles(name, built_in) VALUES(?,0)", name);
                for (String p : perms) ctx.db.db().exec("INSERT INTO role_permissions(role, perm) VALUES(?,?)", name, p);
            });
            audit(ctx, operatorOf(req, ctx), "role.save", name, "权限 " + perms.size() + " 项");
            return ApiResponse.ok(new JsonObject());
        }
    }
}

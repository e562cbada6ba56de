/*
 * Runs an Android cashier screen. Codes typed on the on-screen keypad or scanned become cart lines
 * through CartService, and cart changes end in refreshCart, which redraws the total, the payable
 * amount and the member banner. Server calls run on PosApp.exec background work and come back
 * through runOnUiThread. Dialogs built by dialog() lock tapGuard on dismiss, and bindCartLine
 * checks that guard before opening the row editor. The shared state is the cart, the bound member
 * and the whole-order discount, and payable() is derived from the cart and the discount. Checkout,
 * hang and no-receipt refund read that state, then resetSale clears it. Static helpers that take
 * the activity plus dialog widgets hold the work of several confirm buttons.
 */
package com.pos.standalone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.CartService;
import com.pos.standalone.business.GoodsOptions;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.business.QuickAddPrefs;
import com.pos.standalone.common.CsvUtil;
import com.pos.standalone.common.InputTaps;
import com.pos.standalone.common.OptionSpinner;
import com.pos.standalone.common.ScaleBarcodeParser;
import com.pos.standalone.common.TapGuard;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.model.Member;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.LicenseRepository;
import com.pos.standalone.data.repository.MemberRepository;
import com.pos.standalone.data.repository.PayMethodRepository;
import com.pos.standalone.data.repository.ReportRepository;
import com.pos.standalone.data.repository.RoleRepository;
import com.pos.standalone.data.repository.SaleRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 收银开单：扫码/输码加购、改行、整单应收、会员（查询/绑定/开卡/充值/兑换）、
 * 单一或组合支付结算、挂单取单、无单退货、交班。
 */
public class PosActivity extends BaseActivity {

    /**
     * Digits 0–9 and letters A–Z on the two on-screen keypads; bindKeypad appends each button's
     * own text, so the label a button shows is exactly what it types.
     */
    private static final int[] KEYS = {R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
            R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9,
            R.id.btnAlphaA, R.id.btnAlphaB, R.id.btnAlphaC, R.id.btnAlphaD, R.id.btnAlphaE, R.id.btnAlphaF,
            R.id.btnAlphaG, R.id.btnAlphaH, R.id.btnAlphaI, R.id.btnAlphaJ, R.id.btnAlphaK, R.id.btnAlphaL,
            R.id.btnAlphaM, R.id.btnAlphaN, R.id.btnAlphaO, R.id.btnAlphaP, R.id.btnAlphaQ, R.id.btnAlphaR,
            R.id.btnAlphaS, R.id.btnAlphaT, R.id.btnAlphaU, R.id.btnAlphaV, R.id.btnAlphaW, R.id.btnAlphaX,
            R.id.btnAlphaY, R.id.btnAlphaZ};

    /**
     * The repositories are created in onCreate only after the login and permission checks pass, so
     * they stay null if the activity finishes early.
     */
    private GoodsRepository goodsRepo;
    private MemberRepository memberRepo;
    private SaleRepository saleRepo;
    private final CartService cart = new CartService();
    /** Dialogs lock it on dismiss; cart-row taps are ignored while it is blocked. */
    private final TapGuard tapGuard = new TapGuard();
    /**
     * Starts as a default Config and is replaced once the runtime config arrives from the
     * background load in onCreate. If that load fails, the defaults stay for the life of the
     * screen.
     */
    private RoleRepository.Config cfg = new RoleRepository.Config();
    /** 绑定本单的会员（null = 散客）。 */
    private Member member;
    /** 整单优惠 = 合计 − 应收。 */
    private double discount;
    /**
     * Shared counter for the goods picker and member search: each keystroke takes a new number,
     * and a reply whose number is no longer current is dropped, so a slow older request cannot
     * overwrite newer results.
     */
    private int searchSeq;

    private EditText etBarcode;
    private TextView tvTotal, tvPayable, tvMember, tvCartTitle;
    private BaseAdapter cartAdapter, goodsAdapter;
    /**
     * Backing list of the goods grid; loadGoods replaces its contents in place so the adapter
     * built over it keeps working.
     */
    private final List<Goods> gridGoods = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos);
        // The login check comes before the permission check, so a logged-out user is sent to login
        // rather than shown the no-permission toast.
        if (!PermissionManager.get().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if (!has("POS_OPEN")) {
            Toast.makeText(this, "无权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // All three repositories share the client from PosApp.api().
        goodsRepo = new GoodsRepository(PosApp.api());
        memberRepo = new MemberRepository(PosApp.api());
        saleRepo = new SaleRepository(PosApp.api());
        tvTotal = findViewById(R.id.tvTotal);
        tvPayable = findViewById(R.id.tvPayable);
        tvMember = findViewById(R.id.tvMember);
        tvCartTitle = findViewById(R.id.tvCartTitle);

        etBarcode = findViewById(R.id.etBarcode);
        // Keeps the system keyboard from popping up on focus, because input comes from a scanner
        // or the on-screen keypads.
        etBarcode.setShowSoftInputOnFocus(false);   // 扫码枪 / 屏幕键盘输入
        etBarcode.setOnEditorActionListener((t, a, e) -> { submitInput(); return true; });
        findViewById(R.id.btnQuery).setOnClickListener(x -> submitInput());
        // Binds the keys of both keypads in the activity layout to the barcode field; the member
        // picker binds its own copy to its own field.
        bindKeypad(getWindow().getDecorView(), etBarcode);
        View kpNum = findViewById(R.id.keypadNumeric), kpAlpha = findViewById(R.id.keypadAlpha);
        // The trailing lambda updates the hint after a keypad switch, by reading which keypad is
        // now visible.
        findViewById(R.id.btnKeyboard).setOnClickListener(new WindowClickListener(this, kpNum, kpAlpha, getWindow(), etBarcode,
                () -> etBarcode.setHint(kpAlpha.getVisibility() == View.VISIBLE ? "输入商品首字母查找" : "扫码或输入条码")));

        ListView lvCart = findViewById(R.id.lvCart);
        // The adapter reads cart.items() directly, so every refreshCart must call
        // notifyDataSetChanged after a cart change.
        cartAdapter = new RowAdapter(cart.items(), R.layout.item_cart_line, this::bindCartLine);
        lvCart.setAdapter(cartAdapter);
        GridView lvGoods = findViewById(R.id.lvGoods);
        goodsAdapter = new RowAdapter(gridGoods, R.layout.item_goods_grid, (v, i) -> bindGoods(v, gridGoods.get(i)));
        lvGoods.setAdapter(goodsAdapter);
        // Grid taps add one unit through cartOp, which shows any CartException as a toast and
        // refreshes the cart either way.
        lvGoods.setOnItemClickListener((p, v, i, id) -> cartOp(() -> cart.addGoods(gridGoods.get(i))));

        findViewById(R.id.btnBack).setOnClickListener(x -> finish());
        tvPayable.setOnClickListener(x -> showPayableEdit());
        findViewById(R.id.btnClear).setOnClickListener(x -> confirmClear());
        findViewById(R.id.btnSubmit).setOnClickListener(x -> showCheckout());
        findViewById(R.id.btnMember).setOnClickListener(x -> showMemberPick(null));
        findViewById(R.id.btnUnbindMember).setOnClickListener(x -> bindMember(null));
        findViewById(R.id.btnHang).setOnClickListener(x -> hang());
        findViewById(R.id.btnTake).setOnClickListener(x -> loadHangs());
        findViewById(R.id.btnRefund).setOnClickListener(x -> withPayMethods(this::showRefundConfirm));
        findViewById(R.id.btnShift).setOnClickListener(x -> loadShift());
        findViewById(R.id.btnOrders).setOnClickListener(x -> startActivity(new Intent(this, SaleFlowActivity.class)));
        showIf(R.id.btnMember, "POS_MEMBER_QUERY");
        showIf(R.id.btnHang, "POS_HANG");
        showIf(R.id.btnTake, "POS_HANG");
        showIf(R.id.btnRefund, "POS_REFUND");
        showIf(R.id.btnOrders, "POS_FLOW_QUERY");

        // Loads the runtime config off the UI thread and assigns cfg on the UI thread. A failure
        // is ignored and the default Config stays.
        PosApp.exec(() -> {
            try {
                RoleRepository.Config c = new RoleRepository(PosApp.api()).getRuntimeConfig();
                runOnUiThread(() -> cfg = c);
            } catch (ApiException ignored) {}
        });
        loadCategories();
        refreshCart();
    }

    /** 收银页常驻：每次回到前台都复查授权（同主菜单），不可用即退出登录。 */
    @Override
    protected void onResume() {
        // Each return to the foreground re-checks the license. Any exception, network errors
        // included, is swallowed, so the screen stays usable when the check cannot run.
        super.onResume();
        PosApp.exec(() -> {
            try {
                final LicenseInfo info = new LicenseRepository(PosApp.api()).status();
                runOnUiThread(() -> {
                    // An unusable license logs out and opens the expired screen, passing the
                    // server's message as the reason extra.
                    if (!info.usable) {
                        PosApp.logout();
                        Intent i = new Intent(this, TrialExpiredActivity.class);
                        i.putExtra("reason", info.message);
                        startActivity(i);
                        finish();
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    // ==================== 扫码 / 加购 ====================

    /** 全字母 → 按首字母查商品；否则按条码（秤码走 PLU）。 */
    private void submitInput() {
        // Blank input does nothing. The field is cleared before dispatch so the next scan starts
        // empty.
        String code = etBarcode.getText().toString().trim();
        if (code.isEmpty()) return;
        etBarcode.setText("");
        // Only an all-letter code such as "ABC" opens the picker. A mixed code like "A12" goes to
        // scan as a barcode.
        if (code.matches("[A-Za-z]+")) showGoodsPicker(code);
        else scan(code);
    }

    private void scan(String code) {
        PosApp.exec(() -> {
            try {
                // 秤码：前缀 20-29、13 位（双五）
                if (code.matches("2\\d{12}")) {
                    Goods g = pluGoods(code);
                    runOnUiThread(() -> cartOp(() -> cart.addScaleCode(code, ScaleBarcodeParser.Format.SHUANG_WU, plu -> g)));
                    return;
                }
                // Ordinary codes: several matches open a chooser, and that check comes before
                // exists, so a code with many goods never auto-adds the first one.
                GoodsRepository.LookupResult lk = goodsRepo.lookup(code);
                runOnUiThread(() -> {
                    // When nothing matches, a quick-add offer appears only if the runtime config
                    // sets allowPosQuickAdd to 1; otherwise the user gets a not-found toast.
                    if (lk.goods.size() > 1) showGoodsPick(code, lk.goods);
                    else if (lk.exists) cartOp(() -> cart.addGoods(lk.goods.get(0)));
                    else if (cfg.allowPosQuickAdd == 1) confirmQuickAdd(code);
                    else toast("未找到商品：" + code);
                });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /** 秤码 PLU 对应的称重商品；码无效或无此 PLU 时为 null（由 addScaleCode 报错）。 */
    private Goods pluGoods(String code) {
        // A parse failure becomes null, and so does a 404 from the PLU lookup. Any other
        // ApiException is rethrown to scan, which reports it through showError.
        try {
            return goodsRepo.getByPlu(ScaleBarcodeParser.parse(code, ScaleBarcodeParser.Format.SHUANG_WU).plu);
        } catch (ScaleBarcodeParser.ScaleBarcodeException e) {
            return null;
        } catch (ApiException e) {
            if (e.status == 404) return null;
            throw e;
        }
    }

    /**
     * refreshCart runs even after a CartException, so the screen always matches the cart's real
     * state after the attempt.
     */
    private void cartOp(Runnable op) {
        try { op.run(); } catch (CartService.CartException e) { toast(e.getMessage()); }
        refreshCart();
    }

    /** 一码多品：选其一加购。 */
    private void showGoodsPick(String code, List<Goods> list) {
        // Each matched goods gets its own clickable row. Tapping a row closes the chooser and adds
        // that exact goods.
        View v = inflate(R.layout.dialog_pos_goods_pick);
        ((TextView) v.findViewById(R.id.tvPickTitle)).setText("条码 " + code + " 对应 " + list.size() + " 个商品");
        AlertDialog dlg = dialog(v);
        LinearLayout rows = v.findViewById(R.id.llGoodsPickRows);
        for (Goods g : list) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_goods_grid, rows, false);
            bindGoods(row, g);
            row.setOnClickListener(x -> { dlg.dismiss(); cartOp(() -> cart.addGoods(g)); });
            rows.addView(row);
        }
        v.findViewById(R.id.btnGoodsPickCancel).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
    }

    /** 按名称/首字母查商品，点选加购。 */
    private void showGoodsPicker(String keyword) {
        View v = inflate(R.layout.dialog_goods_picker);
        EditText et = v.findViewById(R.id.etPickerKeyword);
        TextView tvEmpty = v.findViewById(R.id.tvPickerEmpty);
        List<Goods> found = new ArrayList<>();
        // found is the adapter's backing list; search replies replace its contents in place.
        BaseAdapter ad = new RowAdapter(found, R.layout.item_goods_grid, (row, i) -> bindGoods(row, found.get(i)));
        ListView lv = v.findViewById(R.id.lvPickerGoods);
        lv.setAdapter(ad);
        AlertDialog dlg = dialog(v);
        lv.setOnItemClickListener((p, row, i, id) -> { dlg.dismiss(); cartOp(() -> cart.addGoods(found.get(i))); });
        et.addTextChangedListener(watcher(() -> {
            String kw = et.getText().toString().trim();
            // Each text change takes a new sequence number, and replies or errors carrying an
            // older number are ignored.
            int seq = ++searchSeq;
            PosApp.exec(() -> {
                List<Goods> list;
                try { list = goodsRepo.search(kw, 50); } catch (ApiException e) {
                    runOnUiThread(() -> { if (seq == searchSeq) showError(e.getMessage()); });
                    return;
                }
                List<Goods> fl = list;
                runOnUiThread(() -> {
                    // Drops results from a search that a later keystroke has already superseded.
                    if (seq != searchSeq) return;
                    found.clear(); found.addAll(fl); ad.notifyDataSetChanged();
                    tvEmpty.setVisibility(fl.isEmpty() ? View.VISIBLE : View.GONE);
                });
            });
        }));
        // Setting the text after the watcher is attached fires the first search with the initial
        // letters.
        et.setText(keyword);
        dlg.show();
    }

    /** 商品分类条 + 商品宫格。 */
    private void loadCategories() {
        // Categories are fetched in the background; the "all" button and the first goods load
        // follow from this one call.
        PosApp.exec(() -> {
            try {
                List<String> cats = goodsRepo.categories();
                runOnUiThread(() -> {
                    LinearLayout ll = findViewById(R.id.llCategories);
                    // A null at the front stands for "all". loadGoods(null) then asks the
                    // repository for goods without a category filter.
                    cats.add(0, null);
                    for (String c : cats) {
                        Button b = new Button(this);
                        b.setText(c == null ? "全部" : c);
                        b.setOnClickListener(x -> loadGoods(c));
                        ll.addView(b);
                    }
                });
                // Called on the background thread, before the buttons are added on the UI thread;
                // loadGoods schedules its own background task.
                loadGoods(null);
            } catch (ApiException ignored) {}
        });
    }

    /**
     * Results replace gridGoods in place and toggle the empty-state label. Load failures are
     * ignored, so the previous grid stays.
     */
    private void loadGoods(String category) {
        PosApp.exec(() -> {
            try {
                List<Goods> list = goodsRepo.list(null, category);
                runOnUiThread(() -> {
                    gridGoods.clear(); gridGoods.addAll(list); goodsAdapter.notifyDataSetChanged();
                    findViewById(R.id.tvGoodsEmpty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (ApiException ignored) {}
        });
    }

    /**
     * Shared by the grid, the code chooser and the name picker, so all three show prices the same
     * way.
     */
    private void bindGoods(View v, Goods g) {
        ((TextView) v.findViewById(R.id.tvName)).setText(g.displayName());
        ((TextView) v.findViewById(R.id.tvPrice)).setText("¥" + money(g.salePrice));
        TextView tvMp = v.findViewById(R.id.tvMemberPrice);
        // A member price is shown only when it is set, positive and differs from the sale price by
        // more than 1e-9, which keeps an equal member price from appearing twice.
        boolean mp = g.memberPrice != null && g.memberPrice > 0 && Math.abs(g.memberPrice - g.salePrice) > 1e-9;
        tvMp.setVisibility(mp ? View.VISIBLE : View.GONE);
        if (mp) tvMp.setText("会员 ¥" + money(g.memberPrice));
    }

    // ==================== 快速建档（未知条码） ====================

    private void confirmQuickAdd(String code) {
        // Confirmation step before the quick-add form, which opens only after OK.
        View v = inflate(R.layout.dialog_pos_quick_add_confirm);
        ((TextView) v.findViewById(R.id.tvQaCfmBarcode)).setText(code);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnQaCfmCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnQaCfmOk).setOnClickListener(x -> { dlg.dismiss(); showQuickAdd(code); });
        dlg.show();
    }

    /**
     * Creates a goods record for an unknown code from the counter, then adds it to the cart.
     */
    private void showQuickAdd(String code) {
        View v = inflate(R.layout.dialog_pos_quick_add);
        ((TextView) v.findViewById(R.id.tvQaBarcode)).setText(code);
        EditText etSale = v.findViewById(R.id.etQaSale), etCost = v.findViewById(R.id.etQaCost);
        InputTaps.selectAllOnTap(etSale);
        InputTaps.selectAllOnTap(etCost);
        OptionSpinner spUnit = new OptionSpinner(v.findViewById(R.id.spQaUnit));
        OptionSpinner spCat = new OptionSpinner(v.findViewById(R.id.spQaCategory));
        // 单位 / 类别：带出上次提交的值
        String lastUnit = QuickAddPrefs.lastUnit(this), lastCat = QuickAddPrefs.lastCategory(this);
        // The spinners first hold just the last used values, so they have a selection at once.
        // They are refilled once all goods load, and a load failure leaves only those values.
        spUnit.set(new ArrayList<>(), lastUnit);
        spCat.set(new ArrayList<>(), lastCat);
        PosApp.exec(() -> {
            try {
                List<Goods> all = goodsRepo.list(null, null);
                List<String> units = GoodsOptions.units(all), cats = GoodsOptions.categories(all);
                runOnUiThread(() -> { spUnit.set(units, lastUnit); spCat.set(cats, lastCat); });
            } catch (ApiException ignored) {}
        });
        AlertDialog dlg = dialog(v);
        // The form's buttons are wired when the dialog is shown, through onQuickAddDialogShown.
        dlg.setOnShowListener(new DialogShowListener(this, v, dlg, v.findViewById(R.id.etQaName), etSale, etCost, spUnit, spCat, code));
        dlg.show();
    }

    /**
     * Wires the quick-add buttons after the dialog is shown. Save builds a Goods from the form,
     * checks it, and saves it as a new record off the UI thread.
     */
    static void onQuickAddDialogShown(PosActivity a, View v, AlertDialog dlg, EditText etName, EditText etSale,
                                      EditText etCost, OptionSpinner spUnit, OptionSpinner spCat, String code,
                                      DialogInterface di) {
        a.bindAddOption(v, R.id.btnQaAddUnit, R.id.etQaNewUnit, spUnit);
        a.bindAddOption(v, R.id.btnQaAddCategory, R.id.etQaNewCategory, spCat);
        v.findViewById(R.id.btnQaFormCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnQaFormSave).setOnClickListener(btn -> {
            Goods g = new Goods();
            g.barcode = code;
            g.name = etName.getText().toString().trim();
            g.salePrice = num(etSale);
            // num returns -1 for a blank or invalid field, so a missing cost becomes 0 here. A
            // missing sale price stays -1 and fails the check below.
            g.costPrice = Math.max(0, num(etCost));
            g.unit = spUnit.selected();
            g.category = spCat.selected();
            g.createSource = "前台";
            // Name and sale price are checked before the button is disabled, so a rejected entry
            // can be corrected and saved again.
            if (g.name.isEmpty()) { a.toast("请输入商品名称"); return; }
            if (g.salePrice < 0) { a.toast("请输入正确的售价"); return; }
            // Disabling Save blocks a double submit while the request is running. The error path
            // turns it back on.
            btn.setEnabled(false);
            PosApp.exec(() -> {
                try {
                    GoodsRepository.SaveOptions opts = new GoodsRepository.SaveOptions();
                    opts.expectNew = true;
                    Goods saved = a.goodsRepo.save(g, opts);
                    a.runOnUiThread(() -> {
                        // The unit and category are remembered only after a successful save, so a
                        // failed attempt does not change the next form's defaults.
                        QuickAddPrefs.remember(a, g.unit, g.category);
                        dlg.dismiss();
                        a.cartOp(() -> a.cart.addGoods(saved));
                    });
                } catch (ApiException e) {
                    // On failure the dialog stays open with its input, so the user can retry.
                    a.runOnUiThread(() -> btn.setEnabled(true));
                    a.showError(e.getMessage());
                }
            });
        });
    }

    /**
     * Adds a typed option to the spinner, or selects it if it is already there; blank input is
     * ignored. The toast tells which happened from addOrSelect's result, and the field is cleared
     * either way.
     */
    private void bindAddOption(View v, int btnId, int etId, OptionSpinner sp) {
        EditText et = v.findViewById(etId);
        v.findViewById(btnId).setOnClickListener(x -> {
            String s = et.getText().toString().trim();
            if (s.isEmpty()) return;
            toast(sp.addOrSelect(s) ? "已新增并选中" : "已存在，已直接选中");
            et.setText("");
        });
    }

    // ==================== 购物车 ====================

    private void bindCartLine(View v, int i) {
        // Binds by position against the live cart list, so the delete and edit handlers act on row
        // i as it is when tapped.
        CartService.CartItem it = cart.items().get(i);
        ((TextView) v.findViewById(R.id.tvCartLineName)).setText(it.name);
        ((TextView) v.findViewById(R.id.tvCartLinePrice)).setText("¥" + money(it.unitPrice) + " × " + CsvUtil.fmt(it.qty)
                + (it.priceLabel != null ? "  " + it.priceLabel : ""));
        ((TextView) v.findViewById(R.id.tvCartLineSubtotal)).setText("¥" + money(it.subtotal()));
        // Deletion goes through cartOp, which refreshes the list and shifts the later rows.
        v.findViewById(R.id.btnCartLineDel).setOnClickListener(x -> cartOp(() -> cart.removeRow(i)));
        // Row taps are ignored while tapGuard is blocked, which dialog and error dismissals set.
        v.setOnClickListener(x -> { if (!tapGuard.blocked()) showCartEdit(i); });
    }

    /**
     * Recomputes the displayed totals from the cart, the discount and the member after each
     * change.
     */
    private void refreshCart() {
        double total = cart.total();
        // The discount is dropped when the cart shrinks below it. Example: a discount of 10 with a
        // total that falls to 8 resets to 0, so payable returns to 8.
        if (discount > total) discount = 0;
        cartAdapter.notifyDataSetChanged();
        tvCartTitle.setText("购物车（" + cart.size() + "）");
        tvTotal.setText("¥" + money(total));
        tvPayable.setText("¥" + money(payable()));
        tvMember.setText(member == null ? "散客（未绑定会员）" : memberLabel(member)
                + "  余额 ¥" + money(member.balance) + "  积分 " + CsvUtil.fmt(member.points));
        findViewById(R.id.btnUnbindMember).setVisibility(member == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The payable amount comes from CartService with the current whole-order discount.
     */
    private double payable() { return cart.payable(discount); }

    /** 改行：数量（称重行不可改）、单价或总价（需改价权限，受改价上限约束）。 */
    private void showCartEdit(int i) {
        // Editing is based on the row's current values. price0 and total0 hold the text as first
        // shown, and OK compares against them to tell which field the user changed.
        CartService.CartItem it = cart.items().get(i);
        View v = inflate(R.layout.dialog_cart_edit);
        ((TextView) v.findViewById(R.id.tvCartEditGoods)).setText(it.name + "  原价 ¥" + money(it.origPrice));
        EditText etQty = v.findViewById(R.id.etCartEditQty);
        EditText etPrice = v.findViewById(R.id.etCartEditPrice);
        EditText etTotal = v.findViewById(R.id.etCartEditTotal);
        String price0 = money(it.unitPrice), total0 = money(it.subtotal());
        etQty.setText(CsvUtil.fmt(it.qty));
        etPrice.setText(price0);
        etTotal.setText(total0);
        // Scale rows keep their weighed quantity; only price edits apply to them.
        etQty.setEnabled(!it.isScaleRow);
        boolean canPrice = has("POS_PRICE_CHANGE");
        etPrice.setEnabled(canPrice);
        etTotal.setEnabled(canPrice);
        ((TextView) v.findViewById(R.id.tvCartEditHint)).setText(!canPrice ? "无改价权限，仅可改数量"
                : cfg.priceChangeLimit > 0 ? "改价幅度不超过原价的 " + cfg.priceChangeLimit + "%" : "可改单价或总价");
        InputTaps.selectAllOnTap(etQty);
        InputTaps.selectAllOnTap(etPrice);
        InputTaps.selectAllOnTap(etTotal);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnCartEditCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnCartEditOk).setOnClickListener(x -> {
            // A blank or invalid quantity field reads as -1 through num and is passed on to
            // editLine as it stands.
            double qty = it.isScaleRow ? it.qty : num(etQty);
            // 只改了总价 → 按总价反算单价
            boolean byTotal = etPrice.getText().toString().trim().equals(price0)
                    && !etTotal.getText().toString().trim().equals(total0);
            double price = byTotal ? num(etTotal) : num(etPrice);
            // When only the total changed, the unit price is total ÷ quantity. Example: quantity
            // 3, old price 2.00 and total 6.00; the user types 5.40 in the total, so unit = 5.40 /
            // 3 = 1.80. If qty is not positive, the typed figure is used as is.
            double unit = byTotal && qty > 0 ? price / qty : price;
            // The limit is checked only when the unit price moves by more than half a cent, a
            // limit is set and the original price is positive. Example: original 2.00, limit 10%:
            // 1.80 gives 10%, which is allowed, while 1.70 gives 15% and is rejected.
            if (Math.abs(unit - it.unitPrice) > 0.005 && cfg.priceChangeLimit > 0 && it.origPrice > 0
                    && Math.abs(unit - it.origPrice) / it.origPrice * 100 > cfg.priceChangeLimit) {
                toast("改价幅度超过上限 " + cfg.priceChangeLimit + "%");
                return;
            }
            try {
                // byTotal tells editLine whether price carries a line total or a unit price. A
                // CartException keeps the dialog open with its message.
                cart.editLine(i, qty, price, byTotal);
            } catch (CartService.CartException e) { toast(e.getMessage()); return; }
            dlg.dismiss();
            refreshCart();
        });
        dlg.show();
    }

    /**
     * An empty cart needs no confirmation, so the button does nothing.
     */
    private void confirmClear() {
        if (cart.size() == 0) return;
        new AlertDialog.Builder(this).setTitle("清空购物车").setMessage("确定清空当前购物车？")
                .setPositiveButton("清空", (d, w) -> resetSale())
                .setNegativeButton("取消", null).show();
    }

    /** 结束一单：清空购物车、优惠与会员。 */
    private void resetSale() {
        // bindMember(null) also resets member pricing and calls refreshCart, so the screen redraws
        // once.
        cart.clear();
        discount = 0;
        bindMember(null);
    }

    /** 整单应收：输入应收，差额计为优惠。 */
    private void showPayableEdit() {
        // With an empty cart there is nothing to discount, so the dialog does not open.
        if (cart.size() == 0) return;
        double total = cart.total();
        View v = inflate(R.layout.dialog_payable_edit);
        ((TextView) v.findViewById(R.id.tvPayableEditTotal)).setText("¥" + money(total));
        TextView tvDelta = v.findViewById(R.id.tvPayableEditDelta), tvHint = v.findViewById(R.id.tvPayableEditHint);
        EditText et = v.findViewById(R.id.etPayableEdit);
        et.setText(money(payable()));
        tvDelta.setText("¥" + money(discount));
        InputTaps.selectAllOnTap(et);
        String[] error = {null};
        // Validates on every keystroke and leaves the result in error[0], so OK can refuse without
        // recomputing. Calling cart.payable(d) throws the same CartException that a real discount
        // of d would.
        et.addTextChangedListener(watcher(() -> {
            // The discount is total minus the entered figure, rounded to cents. Example: total
            // 100.00 and entry 95 give a discount of 5.00, while a blank entry reads as -1 and
            // fails the p < 0 check.
            double p = num(et), d = round2(total - p);
            String err = null;
            if (p < 0) err = "请输入正确的应收金额";
            else try { cart.payable(d); } catch (CartService.CartException e) { err = e.getMessage(); }
            error[0] = err;
            tvDelta.setText(err == null ? "¥" + money(d) : "-");
            tvHint.setText(err == null ? "" : err);
        }));
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnPayableEditCancel).setOnClickListener(x -> dlg.dismiss());
        // The listener gets the error holder and total captured here, so OK uses the same total
        // that the watcher validated against.
        v.findViewById(R.id.btnPayableEditOk).setOnClickListener(new ValuesClickListener(this, dlg, total, error, et));
        dlg.show();
    }

    /**
     * Applies the whole-order payable edit unless the watcher left an error; the discount is
     * recomputed from the field's current text.
     */
    static void applyPayableEdit(PosActivity a, AlertDialog dlg, double total, String[] error,
                                 EditText et, View v) {
        // error[0] is still null if nothing was typed, because the initial setText runs before the
        // watcher is attached. OK then just reapplies the current payable.
        if (error[0] != null) { a.toast(error[0]); return; }
        a.discount = round2(total - num(et));
        dlg.dismiss();
        a.refreshCart();
    }

    // ==================== 屏幕键盘 ====================

    private void bindKeypad(View root, EditText et) {
        // The same binding serves the main barcode field and the member search field. Each key
        // appends its own label text.
        for (int id : KEYS) root.findViewById(id).setOnClickListener(k -> et.append(((Button) k).getText()));
        // Backspace deletes one character from the end and does nothing on an empty field.
        View.OnClickListener back = k -> {
            Editable e = et.getText();
            if (e.length() > 0) e.delete(e.length() - 1, e.length());
        };
        View.OnClickListener clear = k -> et.setText("");
        root.findViewById(R.id.btnKeyBack).setOnClickListener(back);
        root.findViewById(R.id.btnAlphaBack).setOnClickListener(back);
        root.findViewById(R.id.btnKeyClear).setOnClickListener(clear);
        root.findViewById(R.id.btnAlphaClear).setOnClickListener(clear);
    }

    /** 数字 ↔ 字母键盘切换；屏幕键盘输入时收起系统软键盘。 */
    static void toggleMemberKeypad(PosActivity a, View numeric, View alpha, Window w, EditText et,
                                   Runnable after, View v) {
        // Shows whichever keypad was hidden, hides the other, and keeps the system keyboard
        // closed. The after callback then updates the hint for the new mode.
        boolean toAlpha = alpha.getVisibility() != View.VISIBLE;
        alpha.setVisibility(toAlpha ? View.VISIBLE : View.GONE);
        numeric.setVisibility(toAlpha ? View.GONE : View.VISIBLE);
        // The window is forced to keep the soft keyboard hidden, and the field no longer opens it
        // on focus, because the member picker's IME button may have turned both on.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        et.setShowSoftInputOnFocus(false);
        ((InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);
        et.requestFocus();
        after.run();
    }

    // ==================== 会员 ====================

    /** 查会员（手机号 / 姓名首字母）；afterBind 在绑定后继续（如回到结算）。 */
    private void showMemberPick(Runnable afterBind) {
        // Member search dialog with its own keypads, its own results list and the shared searchSeq
        // guard.
        View v = inflate(R.layout.dialog_member_pick);
        EditText et = v.findViewById(R.id.etMemberKeyword);
        TextView tvEmpty = v.findViewById(R.id.tvMemberEmpty), tvHint = v.findViewById(R.id.tvMemberSearchHint);
        View kpNum = v.findViewById(R.id.keypadNumeric), kpAlpha = v.findViewById(R.id.keypadAlpha);
        et.setShowSoftInputOnFocus(false);
        bindKeypad(v, et);
        List<Member> found = new ArrayList<>();
        BaseAdapter ad = new RowAdapter(found, R.layout.item_member_pick, (row, i) -> {
            Member m = found.get(i);
            ((TextView) row.findViewById(R.id.tvPickName)).setText(nameOf(m));
            ((TextView) row.findViewById(R.id.tvPickPhone)).setText(m.phone);
            ((TextView) row.findViewById(R.id.tvPickCategory)).setText(categoryText(m));
            ((TextView) row.findViewById(R.id.tvPickBalance)).setText("余额 ¥" + money(m.balance));
            ((TextView) row.findViewById(R.id.tvPickPoints)).setText("积分 " + CsvUtil.fmt(m.points));
        });
        ListView lv = v.findViewById(R.id.lvMemberResult);
        lv.setAdapter(ad);
        AlertDialog dlg = dialog(v);
        lv.setOnItemClickListener((p, row, i, id) -> { dlg.dismiss(); showMemberInfo(found.get(i), afterBind); });
        // 收银员（无会员档案权限）只能按完整手机号精确查询
        boolean all = has("BACK_MEMBER");
        // Users with BACK_MEMBER search the full list by keyword, even a blank one. Others get at
        // most the one member whose phone matches exactly, and a blank keyword yields an empty
        // list.
        Runnable search = () -> {
            String kw = et.getText().toString().trim();
            int seq = ++searchSeq;
            PosApp.exec(() -> {
                List<Member> list = new ArrayList<>();
                try {
                    // For restricted users a null from getByPhone just means no row. The result
                    // list stays empty and the empty label shows.
                    if (all) list = memberRepo.list(kw);
                    else if (!kw.isEmpty()) { Member m = memberRepo.getByPhone(kw); if (m != null) list.add(m); }
                } catch (ApiException e) {
                    runOnUiThread(() -> { if (seq == searchSeq) showError(e.getMessage()); });
                    return;
                }
                List<Member> fl = list;
                runOnUiThread(() -> {
                    if (seq != searchSeq) return;
                    found.clear(); found.addAll(fl); ad.notifyDataSetChanged();
                    tvEmpty.setVisibility(fl.isEmpty() ? View.VISIBLE : View.GONE);
                });
            });
        };
        // Each edit reruns the search. Results from earlier keystrokes are dropped by the sequence
        // check.
        et.addTextChangedListener(watcher(search));
        Window w = dlg.getWindow();
        v.findViewById(R.id.btnMemberAlpha).setOnClickListener(new WindowClickListener(this, kpNum, kpAlpha, w, et,
                () -> tvHint.setText(kpAlpha.getVisibility() == View.VISIBLE ? "输入姓名首字母" : "输入手机号")));
        // Switches to the system keyboard: both keypads hide, the window no longer forces the
        // keyboard hidden, and it is shown implicitly on the field.
        v.findViewById(R.id.btnMemberIme).setOnClickListener(x -> {
            kpNum.setVisibility(View.GONE);
            kpAlpha.setVisibility(View.GONE);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            et.setShowSoftInputOnFocus(true);
            et.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        });
        // Opening a card from this dialog needs POS_MEMBER_ADD.
        View btnAdd = v.findViewById(R.id.btnMemberQuickAdd);
        btnAdd.setVisibility(has("POS_MEMBER_ADD") ? View.VISIBLE : View.GONE);
        // A keyword of 1 followed by ten digits, 11 digits in all, is passed on as a fixed phone
        // number; any other keyword opens the form with an editable phone field.
        btnAdd.setOnClickListener(x -> {
            String kw = et.getText().toString().trim();
            dlg.dismiss();
            // 已输入完整手机号：带入开卡，号码不可改
            showRegister(kw.matches("1\\d{10}") ? kw : null, afterBind);
        });
        v.findViewById(R.id.btnMemberClose).setOnClickListener(x -> dlg.dismiss());
        // getWindow may be null before the dialog is shown, so the soft input mode is set only
        // when a window exists.
        if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dlg.show();
        // Runs the first search right away, so users with BACK_MEMBER see the list before typing.
        search.run();
    }

    /**
     * Member card with bind/unbind, recharge and points exchange. Recharge and exchange close this
     * dialog and reload the bound member when they finish.
     */
    private void showMemberInfo(Member m, Runnable afterBind) {
        View v = inflate(R.layout.dialog_member_info);
        ((TextView) v.findViewById(R.id.tvMbiName)).setText(nameOf(m));
        ((TextView) v.findViewById(R.id.tvMbiPhone)).setText(m.phone);
        ((TextView) v.findViewById(R.id.tvMbiCategory)).setText(categoryText(m));
        ((TextView) v.findViewById(R.id.tvMbiBalance)).setText("¥" + money(m.balance));
        ((TextView) v.findViewById(R.id.tvMbiPoints)).setText(CsvUtil.fmt(m.points));
        ((TextView) v.findViewById(R.id.tvMbiReg)).setText("注册 " + (m.createTime == null ? "-" : shortTime(m.createTime))
                + " · " + (m.regSource != null ? m.regSource : "-"));
        // Members are compared by phone, so a newer copy of the bound member still counts as
        // bound.
        boolean bound = member != null && member.phone.equals(m.phone);
        v.findViewById(R.id.tvMbiBound).setVisibility(bound ? View.VISIBLE : View.GONE);
        Button btnBind = v.findViewById(R.id.btnMbiBind);
        btnBind.setText(bound ? "解除绑定" : "绑定本单");
        AlertDialog dlg = dialog(v);
        // The refresh reloads by phone and replaces the bound member only if it is still that
        // member.
        Runnable refresh = () -> reloadMember(m.phone);
        btnBind.setOnClickListener(new MemberClickListener(this, dlg, bound, m, afterBind));
        View btnCharge = v.findViewById(R.id.btnMbiCharge), btnExchange = v.findViewById(R.id.btnMbiExchange);
        btnCharge.setVisibility(has("POS_MEMBER_RECHARGE") ? View.VISIBLE : View.GONE);
        btnExchange.setVisibility(has("POS_POINTS_EXCHANGE") ? View.VISIBLE : View.GONE);
        btnCharge.setOnClickListener(x -> { dlg.dismiss(); showCharge(m, refresh); });
        btnExchange.setOnClickListener(x -> { dlg.dismiss(); showExchange(m, refresh); });
        v.findViewById(R.id.btnMbiCancel).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
    }

    /**
     * Handles the bind button: it unbinds when the member is already bound and binds otherwise.
     * afterBind, such as returning to checkout, runs only after a new binding.
     */
    static void toggleMemberBinding(PosActivity a, AlertDialog dlg, boolean bound, Member m,
                                    Runnable afterBind, View v) {
        dlg.dismiss();
        a.bindMember(bound ? null : m);
        if (!bound && afterBind != null) afterBind.run();
    }

    /** 绑定 / 解绑会员：按会员类别重算未手改价的行。 */
    private void bindMember(Member m) {
        // The member is set first so that refreshCart, called at the end, shows the new banner.
        member = m;
        // Without a member, pricing is switched off with a discount of 100 and no member price;
        // categoryText also treats 100 as original price.
        cart.setMemberPricing(m != null, m != null ? m.categoryDiscount : 100, m != null && m.categoryUseMemberPrice);
        refreshCart();
    }

    /** 余额/积分变动后刷新已绑定会员的显示。 */
    private void reloadMember(String phone) {
        // Refreshes the balance and points after a recharge, refund or exchange. Lookup failures
        // are ignored.
        PosApp.exec(() -> {
            try {
                Member latest = memberRepo.getByPhone(phone);
                runOnUiThread(() -> {
                    // The check covers the case where the cashier unbound or switched members
                    // while the lookup was running.
                    if (latest != null && member != null && member.phone.equals(phone)) { member = latest; refreshCart(); }
                });
            } catch (ApiException ignored) {}
        });
    }

    /** 充值 / 退款（同会员管理）：充值可打印小票，退款需二次确认。 */
    private void showCharge(Member m, Runnable refresh) {
        // One dialog serves both recharge and balance refund. The radio group only changes the
        // hint texts, and the OK listener reads which button is checked.
        View v = inflate(R.layout.dialog_member_charge);
        ((TextView) v.findViewById(R.id.tvChargeInfo)).setText(m.phone + (m.name != null && !m.name.isEmpty() ? " " + m.name : "")
                + String.format(Locale.CHINA, "\n当前余额：%.2f 元", m.balance));
        RadioButton rbRefund = v.findViewById(R.id.rbRefund), rbYee = v.findViewById(R.id.rbChargeYee);
        rbYee.setVisibility(PosApp.SHOW_YEEPAY ? View.VISIBLE : View.GONE);
        EditText etAmount = v.findViewById(R.id.etChargeAmount);
        TextView tvHint = v.findViewById(R.id.tvChargeHint);
        InputTaps.selectAllOnTap(etAmount);
        ((RadioGroup) v.findViewById(R.id.rgChargeType)).setOnCheckedChangeListener((g, id) -> {
            // Refund mode describes a deduction from the balance shown at the time the dialog was
            // opened.
            boolean refund = id == R.id.rbRefund;
            etAmount.setHint(refund ? "退款金额（元，不超过余额）" : "充值金额（元）");
            tvHint.setText(refund ? String.format(Locale.CHINA, "退款将从余额中扣减（当前余额 %.2f 元）", m.balance)
                    : "按充值赠送规则自动赠送余额");
        });
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnChargeCancel).setOnClickListener(x -> dlg.dismiss());
        // rbYee stays in the group even when hidden; submitCharge maps it to the 易宝 pay method and
        // everything else to cash.
        v.findViewById(R.id.btnChargeOk).setOnClickListener(new RadioChoiceClickListener(this, etAmount, rbRefund, rbYee, m, dlg, refresh));
        dlg.show();
    }

    /**
     * Handles charge OK: checks the amount, then either opens a refund confirmation or sends the
     * recharge at once.
     */
    static void submitCharge(PosActivity a, EditText etAmount, RadioButton rbRefund,
                             RadioButton rbYee, Member m, AlertDialog dlg, Runnable refresh, View v) {
        // num gives -1 for a blank or invalid field, so both cases fail the positive-amount check
        // below.
        double amount = num(etAmount);
        if (amount <= 0) { a.showError("金额应为大于 0 的数字"); return; }
        String payMethod = rbYee.isChecked() ? "易宝" : "现金";
        // Refunds take a second confirmation that shows the projected balance, balance − amount.
        // Example: balance 50.00 and refund 20 show 30.00.
        if (rbRefund.isChecked()) {
            View cv = a.inflate(R.layout.dialog_confirm);
            ((TextView) cv.findViewById(R.id.tvConfirmTitle)).setText("退款确认");
            ((TextView) cv.findViewById(R.id.tvConfirmMsg)).setText(String.format(Locale.CHINA,
                    "向 %s 退款 %.2f 元（%s）？\n退款后余额：%.2f 元", m.phone, amount, payMethod, m.balance - amount));
            ((Button) cv.findViewById(R.id.btnConfirmOk)).setText("确认退款");
            AlertDialog cdlg = a.dialog(cv);
            cv.findViewById(R.id.btnConfirmCancel).setOnClickListener(x -> cdlg.dismiss());
            cv.findViewById(R.id.btnConfirmOk).setOnClickListener(new AmountClickListener(a, cdlg, dlg, m, amount, payMethod));
            cdlg.show();
            return;
        }
        // The charge dialog closes before the request. Success opens the receipt prompt; failure
        // shows an error dialog.
        dlg.dismiss();
        PosApp.exec(() -> {
            try {
                MemberRepository.RechargeResult r = a.memberRepo.recharge(m.phone, amount, payMethod);
                a.runOnUiThread(() -> a.showRechargeDone(m.phone, amount, r, payMethod, refresh));
            } catch (ApiException e) { a.showError(e.getMessage()); }
        });
    }

    /**
     * After the user confirms a balance refund, both dialogs close, the refund is sent, and on
     * success the new balance is toasted and the bound member is reloaded.
     */
    static void confirmMemberRefund(PosActivity a, AlertDialog confirm, AlertDialog charge, Member m,
                                    double amount, String payMethod, View v) {
        confirm.dismiss();
        charge.dismiss();
        PosApp.exec(() -> {
            try {
                MemberRepository.RechargeResult r = a.memberRepo.refund(m.phone, amount, payMethod);
                a.runOnUiThread(() -> {
                    a.toast(String.format(Locale.CHINA, "退款成功，余额 %.2f", r.balance));
                    a.reloadMember(m.phone);
                });
            } catch (ApiException e) { a.showError(e.getMessage()); }
        });
    }

    /**
     * After a recharge, shows the amounts the server returned, including the bonus and new
     * balance, and offers a receipt print.
     */
    private void showRechargeDone(String phone, double amount, MemberRepository.RechargeResult r, String payMethod,
                                  Runnable refresh) {
        View v = inflate(R.layout.dialog_confirm);
        ((TextView) v.findViewById(R.id.tvConfirmTitle)).setText("充值成功");
        ((TextView) v.findViewById(R.id.tvConfirmMsg)).setText(String.format(Locale.CHINA,
                "手机号：%s\n充值金额：%.2f 元\n赠送金额：%.2f 元\n支付方式：%s\n当前余额：%.2f 元",
                phone, amount, r.bonus, payMethod, r.balance));
        ((Button) v.findViewById(R.id.btnConfirmCancel)).setText("不打印");
        ((Button) v.findViewById(R.id.btnConfirmOk)).setText("打印小票");
        AlertDialog dlg = dialog(v);
        // Both buttons run refresh, so the bound member's balance updates whether or not a receipt
        // is printed.
        v.findViewById(R.id.btnConfirmCancel).setOnClickListener(x -> { dlg.dismiss(); refresh.run(); });
        v.findViewById(R.id.btnConfirmOk).setOnClickListener(new RechargeResultClickListener(this, dlg, refresh, phone, amount, r, payMethod));
        dlg.show();
    }

    /**
     * Closes the prompt and refreshes the member before printing, so a print failure does not hold
     * up the balance update.
     */
    static void printRechargeReceipt(PosActivity a, AlertDialog dlg, Runnable refresh, String phone,
                                     double amount, MemberRepository.RechargeResult r, String payMethod, View v) {
        dlg.dismiss();
        refresh.run();
        PosApp.exec(() -> {
            try {
                a.memberRepo.printRechargeSlip(phone, amount, r.bonus, payMethod);
                a.runOnUiThread(() -> a.toast("小票已发送打印"));
            } catch (ApiException e) { a.showError("打印失败：" + e.getMessage()); }
        });
    }

    /** 积分兑换：可兑商品逐项加减数量，一次提交。 */
    private void showExchange(Member m, Runnable refresh) {
        // Points exchange with an item list loaded in the background.
        View v = inflate(R.layout.dialog_exchange);
        ((TextView) v.findViewById(R.id.tvExchangeSub)).setText(memberLabel(m) + " · 可用积分 " + CsvUtil.fmt(m.points));
        TextView tvSum = v.findViewById(R.id.tvExchangeSum);
        ListView lv = v.findViewById(R.id.lvExchangeItem);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnExchangeCancel).setOnClickListener(x -> dlg.dismiss());
        // The confirm button gets its listener only after the list loads. On a load failure the
        // dialog stays open and its OK has no handler here.
        PosApp.exec(() -> {
            try {
                List<MemberRepository.ExchangeGoods> list = memberRepo.exchangeList();
                runOnUiThread(() -> {
                    ExchangeAdapter ad = new ExchangeAdapter(list, tvSum);
                    lv.setAdapter(ad);
                    ad.updateSum();
                    v.findViewById(R.id.btnExchangeOk).setOnClickListener(new ExchangeClickListener(this, ad, m, dlg, refresh));
                });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
        dlg.show();
    }

    /**
     * Sends every item with a quantity above zero in one batch; with none chosen the dialog stays
     * open.
     */
    static void submitExchange(PosActivity a, ExchangeAdapter ad, Member m, AlertDialog dlg,
                               Runnable refresh, View v) {
        // Items with zero quantity are left out by ad.items().
        List<MemberRepository.ExchangeBatchItem> items = ad.items();
        if (items.isEmpty()) { a.toast("请选择兑换商品"); return; }
        dlg.dismiss();
        PosApp.exec(() -> {
            try {
                MemberRepository.ExchangeBatchResult r = a.memberRepo.exchangeBatch(m.phone, items);
                a.runOnUiThread(() -> {
                    a.toast("兑换成功，扣 " + CsvUtil.fmt(r.totalPoints) + " 积分，剩余 " + CsvUtil.fmt(r.memberPoints));
                    refresh.run();
                });
            } catch (ApiException e) { a.showError(e.getMessage()); }
        });
    }

    /** 兑换商品列表：每行 ± 数量，底部合计积分。 */
    class ExchangeAdapter extends BaseAdapter {
        /**
         * An inner class so that getView can inflate rows from PosActivity.this.
         */
        private final List<MemberRepository.ExchangeGoods> goods;
        /**
         * Quantity per row, parallel to goods by index and starting at 0 for every item.
         */
        private final double[] qty;
        private final TextView tvSum;

        ExchangeAdapter(List<MemberRepository.ExchangeGoods> goods, TextView tvSum) {
            this.goods = goods;
            this.qty = new double[goods.size()];
            this.tvSum = tvSum;
        }

        /**
         * Turns non-zero quantities into batch lines keyed by barcode, in list order.
         */
        List<MemberRepository.ExchangeBatchItem> items() {
            List<MemberRepository.ExchangeBatchItem> out = new ArrayList<>();
            for (int i = 0; i < qty.length; i++)
                if (qty[i] > 0) out.add(new MemberRepository.ExchangeBatchItem(goods.get(i).barcode, qty[i]));
            return out;
        }

        /**
         * Total points = Σ quantity × points. Example: 2 of a 100-point item plus 1 of a 50-point
         * item gives 250.
         */
        void updateSum() {
            double sum = 0;
            for (int i = 0; i < qty.length; i++) sum += qty[i] * goods.get(i).points;
            tvSum.setText("合计 " + CsvUtil.fmt(sum) + " 积分");
        }

        @Override public int getCount() { return goods.size(); }
        @Override public Object getItem(int i) { return goods.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * Handlers are rebound on each getView, so a recycled row always acts on its current index
         * i.
         */
        @Override public View getView(int i, View cv, ViewGroup p) {
            View v = cv != null ? cv : LayoutInflater.from(PosActivity.this).inflate(R.layout.item_exchange_goods, p, false);
            MemberRepository.ExchangeGoods g = goods.get(i);
            ((TextView) v.findViewById(R.id.tvExName)).setText(g.name == null ? g.barcode : g.name);
            ((TextView) v.findViewById(R.id.tvExMeta)).setText(g.barcode + " · 库存 " + CsvUtil.fmt(g.stockQty));
            ((TextView) v.findViewById(R.id.tvExPoints)).setText(CsvUtil.fmt(g.points) + " 积分");
            ((TextView) v.findViewById(R.id.tvExQty)).setText(CsvUtil.fmt(qty[i]));
            // Minus stops at zero. Each change redraws the rows and the points total.
            v.findViewById(R.id.btnExMinus).setOnClickListener(x -> { if (qty[i] > 0) { qty[i]--; changed(); } });
            v.findViewById(R.id.btnExPlus).setOnClickListener(x -> { qty[i]++; changed(); });
            return v;
        }

        private void changed() { notifyDataSetChanged(); updateSum(); }
    }

    /** 前台开卡（可同步充值）；phone 非空时号码已定、不可改。 */
    private void showRegister(String phone, Runnable afterBind) {
        // Fetches member categories before building the form. Any exception gives an empty list,
        // leaving only the no-category option.
        PosApp.exec(() -> {
            List<MemberRepository.Category> cats;
            try { cats = memberRepo.categories(); } catch (Exception e) { cats = new ArrayList<>(); }
            List<MemberRepository.Category> fc = cats;
            runOnUiThread(() -> showRegisterForm(phone, fc, afterBind));
        });
    }

    /**
     * Member card form: a fixed phone hides the editable field and shows it read-only, tagged as
     * unregistered.
     */
    private void showRegisterForm(String phone, List<MemberRepository.Category> cats, Runnable afterBind) {
        View v = inflate(R.layout.dialog_member_form);
        ((TextView) v.findViewById(R.id.tvFormTitle)).setText("会员开卡");
        ((Button) v.findViewById(R.id.btnFormSubmit)).setText("开卡");
        // fixed is true only when showMemberPick passed an 11-digit number.
        boolean fixed = phone != null;
        EditText etPhone = v.findViewById(R.id.etPhone);
        if (fixed) {
            etPhone.setVisibility(View.GONE);
            v.findViewById(R.id.tvPhoneLabel).setVisibility(View.VISIBLE);
            v.findViewById(R.id.llPhoneReadonly).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tvPhoneReadonly)).setText(phone);
            ((TextView) v.findViewById(R.id.tvPhoneTag)).setText("未注册");
        }
        // Spinner position 0 is the no-category entry, so position p maps to cats.get(p − 1).
        List<String> labels = new ArrayList<>();
        labels.add("无类别（原价）");
        for (MemberRepository.Category c : cats) labels.add(c.name);
        Spinner sp = v.findViewById(R.id.spCategory);
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, R.layout.spinner_item_qd, labels);
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        sp.setAdapter(ad);
        CheckBox cbSync = v.findViewById(R.id.cbSync);
        View llRecharge = v.findViewById(R.id.llRecharge);
        cbSync.setVisibility(View.VISIBLE);
        // The recharge section shows only while the sync box is ticked; submit reads the amount
        // only in that case.
        cbSync.setOnCheckedChangeListener((b, c) -> llRecharge.setVisibility(c ? View.VISIBLE : View.GONE));
        RadioButton rbYee = v.findViewById(R.id.rbRechargeYee);
        rbYee.setVisibility(PosApp.SHOW_YEEPAY ? View.VISIBLE : View.GONE);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnFormCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnFormSubmit).setOnClickListener(new FormClickListener(this, fixed, phone, etPhone,
                v.findViewById(R.id.etName), sp, cats, cbSync, v.findViewById(R.id.etRechargeAmount), rbYee, dlg, afterBind));
        dlg.show();
    }

    /**
     * Reads the card form and registers the member off the UI thread. On success the new member is
     * bound to this order.
     */
    static void submitRegisterForm(PosActivity a, boolean fixed, String code, EditText etPhone,
                                   EditText etName, Spinner sp, List<MemberRepository.Category> cats,
                                   CheckBox cbSync, EditText etAmount, RadioButton rbYee,
                                   AlertDialog dlg, Runnable afterBind, View v) {
        // With a fixed number the phone comes from code, the value passed in, not from the hidden
        // field.
        String phone = fixed ? code : etPhone.getText().toString().trim();
        String name = etName.getText().toString().trim();
        int pos = sp.getSelectedItemPosition();
        // Position 0, or -1 when nothing is selected, means no category. Example: position 2 gives
        // cats[1].
        String category = pos <= 0 ? null : cats.get(pos - 1).name;
        boolean sync = cbSync.isChecked();
        double amount = sync ? num(etAmount) : 0;
        // A ticked recharge box needs a positive amount; a blank or invalid field reads as -1 and
        // is rejected before the dialog closes.
        if (sync && amount <= 0) { a.toast("充值金额应为大于 0 的数字"); return; }
        String payMethod = rbYee.isChecked() ? "易宝" : "现金";
        dlg.dismiss();
        PosApp.exec(() -> {
            try {
                // Registration and the optional first recharge go in one call, using the recharge
                // amount, the chosen pay method and the 前台 source tag.
                Member m = a.memberRepo.register(phone, name, category, "前台", sync, amount, payMethod);
                a.runOnUiThread(() -> {
                    a.toast("开卡成功：" + m.phone);
                    a.bindMember(m);
                    if (afterBind != null) afterBind.run();
                });
            } catch (ApiException e) { a.showError(e.getMessage()); }
        });
    }

    // ==================== 结算 ====================

    /** 启用的支付方式（易宝扫码未开放时不列出）；绑定会员时加「余额」。 */
    private void withPayMethods(Consumer<List<String>> then) {
        // Shared by checkout and no-receipt refund. An empty cart stops both before any request is
        // made.
        if (cart.size() == 0) { toast("购物车为空"); return; }
        PosApp.exec(() -> {
            try {
                List<String> names = new ArrayList<>();
                // Only methods with enabled == 1 are kept, and 易宝 is dropped unless SHOW_YEEPAY is
                // on.
                for (PayMethodRepository.PayMethod p : new PayMethodRepository(PosApp.api()).list())
                    if (p.enabled == 1 && (PosApp.SHOW_YEEPAY || !"易宝".equals(p.name))) names.add(p.name);
                runOnUiThread(() -> {
                    // The balance option is added on the UI thread, where member is read, and only
                    // when a member is bound.
                    if (member != null) names.add("余额");
                    then.accept(names);
                });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /**
     * Checkout first loads the pay methods, then opens the dialog with them.
     */
    private void showCheckout() { withPayMethods(this::showCheckoutDialog); }

    /** 结算：点支付方式一键收款；或在下方各方式填金额组合支付。 */
    private void showCheckoutDialog(List<String> methods) {
        // Total and payable are fixed when the dialog opens. Single-method payment and the split
        // check both use these captured values.
        double total = cart.total(), payable = payable();
        View v = inflate(R.layout.dialog_checkout);
        ((TextView) v.findViewById(R.id.tvCheckoutPayable)).setText("¥" + money(payable));
        ((TextView) v.findViewById(R.id.tvCheckoutMember)).setText(member == null ? "散客（未绑定会员）" : memberLabel(member));
        TextView tvRemain = v.findViewById(R.id.tvCheckoutRemain);
        tvRemain.setText("待分配 ¥" + money(payable));
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnCheckoutMember).setOnClickListener(x -> { dlg.dismiss(); showMemberPick(this::showCheckout); });
        LinearLayout llMethods = v.findViewById(R.id.llPayMethods), box = v.findViewById(R.id.boxCheckoutPays);
        // amounts[i] holds the figure typed for methods.get(i). Negative or invalid entries count
        // as 0.
        double[] amounts = new double[methods.size()];
        for (int i = 0; i < methods.size(); i++) {
            String name = methods.get(i);
            Button b = new Button(this);
            b.setText(name);
            // Tapping a method button pays the whole payable with that one method after a confirm
            // step.
            b.setOnClickListener(x -> { dlg.dismiss(); showPayConfirm(name, payable, total); });
            llMethods.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            View row = LayoutInflater.from(this).inflate(R.layout.item_checkout_pay, box, false);
            ((TextView) row.findViewById(R.id.tvCheckoutPayName)).setText(name);
            EditText et = row.findViewById(R.id.etCheckoutPayAmount);
            int idx = i;
            // The remaining figure is payable minus the sum of all typed amounts and can go
            // negative when the total is overpaid.
            et.addTextChangedListener(watcher(() -> {
                amounts[idx] = Math.max(0, num(et));
                tvRemain.setText("待分配 ¥" + money(payable - sum(amounts)));
            }));
            // Fill puts the rest of the payable into this row. Example: payable 100 with 30 typed
            // in another row gives 70 here; with 120 already typed elsewhere it gives 0.
            row.findViewById(R.id.btnCheckoutPayFill).setOnClickListener(x ->
                    et.setText(money(Math.max(0, payable - (sum(amounts) - amounts[idx])))));
            box.addView(row);
        }
        v.findViewById(R.id.btnCheckoutCancel).setOnClickListener(x -> dlg.dismiss());
        // The checkout lines are built now, from the cart as it is when the dialog opens.
        v.findViewById(R.id.btnCheckoutConfirm).setOnClickListener(new TotalsClickListener(this, dlg, amounts, payable, methods, checkoutItems()));
        dlg.show();
    }

    /**
     * Checks the split payment and sends it. Rows that round to zero are skipped, and the label
     * joins the rest, as in "A 30.00 + B 70.00".
     */
    static void confirmSplitPayment(PosActivity a, AlertDialog dlg, double[] amounts, double payable,
                                    List<String> methods, List<SaleRepository.CheckoutItem> items, View v) {
        List<SaleRepository.PaySplit> pays = new ArrayList<>();
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            // Each amount is rounded to cents before it is checked and sent, so a row of 0.004
            // counts as empty.
            if (round2(amounts[i]) <= 0) continue;
            pays.add(new SaleRepository.PaySplit(methods.get(i), round2(amounts[i])));
            label.append(label.length() > 0 ? " + " : "").append(methods.get(i)).append(" ").append(money(amounts[i]));
        }
        if (pays.isEmpty()) { a.toast("请填写各支付方式的金额"); return; }
        // The rounded sum must equal payable within 0.001. Example: 30 + 69.99 against 100.00 is
        // rejected with both figures in the toast.
        if (Math.abs(round2(sum(amounts)) - payable) > 0.001) {
            a.toast("支付合计 ¥" + money(sum(amounts)) + " 与应收 ¥" + money(payable) + " 不一致");
            return;
        }
        dlg.dismiss();
        // Split checkout sends the activity's current whole-order discount and the bound phone,
        // read when the confirm button is pressed.
        double disc = a.discount;
        String phone = a.memberPhone();
        a.pay(label.toString(), payable, () -> a.saleRepo.checkoutSplit(items, disc, pays, phone));
    }

    /**
     * Single-method confirmation. For the balance option the hint shows the bound member's current
     * balance.
     */
    private void showPayConfirm(String method, double payable, double total) {
        View v = inflate(R.layout.dialog_pay_confirm);
        ((TextView) v.findViewById(R.id.tvPayConfirmMethod)).setText(method);
        ((TextView) v.findViewById(R.id.tvPayConfirmAmount)).setText("¥" + money(payable));
        ((TextView) v.findViewById(R.id.tvPayConfirmHint)).setText("余额".equals(method)
                ? "从会员余额扣款（余额 ¥" + money(member.balance) + "）" : "请确认已收款");
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnPayConfirmCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnPayConfirmOk).setOnClickListener(new SummaryClickListener(this, dlg, method, payable, total));
        dlg.show();
    }

    /**
     * Confirms a single-method payment. Lines are rebuilt from the cart now, and the discount is
     * derived from the amounts captured when the dialog opened.
     */
    static void confirmPayment(PosActivity a, AlertDialog dlg, String method, double payable,
                               double total, View v) {
        dlg.dismiss();
        List<SaleRepository.CheckoutItem> items = a.checkoutItems();
        // Example: total 105.00 and payable 100.00 send a discount of 5.00.
        double disc = round2(total - payable);
        String phone = a.memberPhone();
        a.pay(method, payable, () -> a.saleRepo.checkout(items, disc, method, phone));
    }

    /** 提交结算（小票打印由仓库层按本机设置处理），成功清单，失败保留购物车。 */
    private void pay(String method, double payable, Supplier<SaleRepository.Sale> call) {
        // The status dialog cannot be cancelled, so the cashier cannot act on the cart while the
        // sale is being sent.
        View v = inflate(R.layout.dialog_pay_status);
        ((TextView) v.findViewById(R.id.tvScanPayAmount)).setText("¥" + money(payable));
        ((TextView) v.findViewById(R.id.tvScanPayHint)).setText(method);
        AlertDialog st = new AlertDialog.Builder(this).setView(v).setCancelable(false).create();
        st.show();
        PosApp.exec(() -> {
            try {
                // The call runs on the background thread. Only ApiException is turned into the
                // failure dialog.
                SaleRepository.Sale s = call.get();
                runOnUiThread(() -> { st.dismiss(); showCheckoutSuccess(s); });
            } catch (ApiException e) {
                // On failure the cart, discount and member are kept, so the sale can be retried or
                // changed.
                runOnUiThread(() -> { st.dismiss(); showCheckoutFail(e.getMessage()); });
            }
        });
    }

    /**
     * The sale has gone through: the order is reset at once, then the success dialog shows the
     * server's order number, amount, method and points earned.
     */
    private void showCheckoutSuccess(SaleRepository.Sale s) {
        resetSale();
        View v = inflate(R.layout.dialog_checkout_success);
        ((TextView) v.findViewById(R.id.tvSuccessOrder)).setText(s.orderNo);
        ((TextView) v.findViewById(R.id.tvSuccessAmount)).setText("¥" + money(s.payable));
        ((TextView) v.findViewById(R.id.tvSuccessMethod)).setText(s.payMethod);
        ((TextView) v.findViewById(R.id.tvSuccessMember)).setText(s.memberPhone == null ? "散客"
                : s.memberPhone + (s.pointsEarned > 0 ? " · 积分 +" + CsvUtil.fmt(s.pointsEarned) : ""));
        TextView tvCd = v.findViewById(R.id.tvSuccessCountdown);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnSuccessOk).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
        // 5 秒后自动关闭
        int[] left = {5};
        // The countdown shows 5, 4, 3, 2, 1 a second apart, then closes the dialog on the sixth
        // tick. It stops early if the dialog was already closed.
        tvCd.post(new Runnable() { public void run() {
            if (!dlg.isShowing()) return;
            if (left[0] == 0) { dlg.dismiss(); return; }
            tvCd.setText(left[0]-- + " 秒后自动关闭");
            tvCd.postDelayed(this, 1000);
        }});
    }

    /**
     * A null reason is shown as an unknown error. The cart is untouched.
     */
    private void showCheckoutFail(String reason) {
        View v = inflate(R.layout.dialog_pos_checkout_fail);
        ((TextView) v.findViewById(R.id.tvFailReason)).setText(reason == null ? "未知错误" : reason);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnFailOk).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
    }

    /**
     * Each cart line becomes barcode, unit price and quantity; names and price labels are not
     * sent.
     */
    private List<SaleRepository.CheckoutItem> checkoutItems() {
        List<SaleRepository.CheckoutItem> out = new ArrayList<>();
        for (CartService.CartItem it : cart.items()) out.add(new SaleRepository.CheckoutItem(it.barcode, it.unitPrice, it.qty));
        return out;
    }

    /**
     * Null means a walk-in sale with no member bound.
     */
    private String memberPhone() { return member == null ? null : member.phone; }

    // ==================== 挂单 / 取单 ====================

    private void hang() {
        // Parks the cart as JSON together with the bound member's phone; the whole-order discount
        // is not part of it.
        if (cart.size() == 0) { toast("购物车为空"); return; }
        // The JSON and phone are taken on the UI thread before the background call, so later cart
        // changes do not reach the request.
        String json = CartService.toJson(cart.items()), phone = memberPhone();
        PosApp.exec(() -> {
            try {
                long id = saleRepo.hang(json, phone);
                runOnUiThread(() -> { resetSale(); toast("已挂单 #" + id); });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /**
     * Taking back a parked order is refused while the cart has lines, so a restore cannot silently
     * replace an open order.
     */
    private void loadHangs() {
        if (cart.size() > 0) { toast("请先结算或挂起当前购物车"); return; }
        PosApp.exec(() -> {
            try {
                List<SaleRepository.HangOrder> hangs = saleRepo.hangs();
                runOnUiThread(() -> showHangPick(hangs));
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /**
     * Lists parked orders with line count, time, operator and an optional member hint.
     */
    private void showHangPick(List<SaleRepository.HangOrder> hangs) {
        if (hangs.isEmpty()) { toast("没有挂单"); return; }
        View v = inflate(R.layout.dialog_pos_hang_pick);
        LinearLayout rows = v.findViewById(R.id.llHangRows);
        AlertDialog dlg = dialog(v);
        for (SaleRepository.HangOrder h : hangs) {
            // The amount shown is the sum of line subtotals parsed from the stored JSON, without
            // any discount.
            double sum = 0;
            List<CartService.CartItem> items = CartService.parseItems(h.cartJson);
            for (CartService.CartItem it : items) sum += it.subtotal();
            View row = LayoutInflater.from(this).inflate(R.layout.item_member_flow, rows, false);
            ((TextView) row.findViewById(R.id.tvRowTitle)).setText("挂单 #" + h.id + " · " + items.size() + " 行");
            ((TextView) row.findViewById(R.id.tvRowSub)).setText(shortTime(h.createTime) + " · " + h.operator);
            ((TextView) row.findViewById(R.id.tvRowAmount)).setText("¥" + money(sum));
            if (h.memberPhone != null) {
                TextView hint = row.findViewById(R.id.tvRowHint);
                hint.setText("会员 " + h.memberPhone);
                hint.setVisibility(View.VISIBLE);
            }
            row.setOnClickListener(x -> { dlg.dismiss(); takeHang(h); });
            rows.addView(row);
        }
        v.findViewById(R.id.btnHangPickCancel).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
    }

    /**
     * Restores a parked order; the member is looked up fresh so the balance and pricing are
     * current.
     */
    private void takeHang(SaleRepository.HangOrder h) {
        PosApp.exec(() -> {
            try {
                // The member lookup comes before the delete, so a failed lookup leaves the parked
                // order on the server.
                Member m = h.memberPhone == null ? null : memberRepo.getByPhone(h.memberPhone);
                // The parked order is deleted on the server before the cart is restored. If the
                // delete fails, the cart stays empty.
                saleRepo.deleteHang(h.id);
                runOnUiThread(() -> {
                    // The discount resets to 0 because parked orders carry none. bindMember then
                    // reprices the lines for the member and refreshes the screen.
                    cart.restoreJson(h.cartJson);
                    discount = 0;
                    bindMember(m);
                    toast("已取回挂单 #" + h.id);
                });
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    // ==================== 无单退货 ====================

    /** 购物车内商品按应收金额退货退款（不关联原单）。 */
    private void showRefundConfirm(List<String> methods) {
        // The refund amount is the payable shown at the time the dialog opens, discount included.
        double amount = payable();
        View v = inflate(R.layout.dialog_refund_confirm);
        ((TextView) v.findViewById(R.id.tvRefundConfirmCount)).setText(cart.size() + " 行");
        ((TextView) v.findViewById(R.id.tvRefundConfirmTotal)).setText("¥" + money(cart.total()));
        ((TextView) v.findViewById(R.id.tvRefundConfirmAmount)).setText("¥" + money(amount));
        ((TextView) v.findViewById(R.id.tvRefundConfirmMember)).setText(member == null ? "散客" : memberLabel(member));
        GridLayout gl = v.findViewById(R.id.glRefundMethods);
        // The first method is selected by default; chosen[0] stays null if there are no methods.
        String[] chosen = {methods.isEmpty() ? null : methods.get(0)};
        List<RadioButton> rbs = new ArrayList<>();
        for (String name : methods) {
            RadioButton rb = new RadioButton(this);
            rb.setText(name);
            rb.setChecked(name.equals(chosen[0]));
            // The buttons sit in a GridLayout rather than a RadioGroup, so the click handler
            // unchecks the others itself.
            rb.setOnClickListener(x -> { chosen[0] = name; for (RadioButton o : rbs) o.setChecked(o == rb); });
            rbs.add(rb);
            gl.addView(rb);
        }
        EditText etReason = v.findViewById(R.id.etRefundReason);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnRefundConfirmCancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btnRefundConfirmOk).setOnClickListener(x -> {
            // 同一商品多行（如称重）合并为一行
            Map<String, Double> qty = new LinkedHashMap<>();
            // Quantities are summed per barcode in first-seen order. Example: two scale rows of
            // 0.5 and 0.3 for one barcode become a single line of 0.8.
            for (CartService.CartItem it : cart.items()) qty.merge(it.barcode, it.qty, Double::sum);
            List<SaleRepository.RefundLine> lines = new ArrayList<>();
            for (Map.Entry<String, Double> e : qty.entrySet()) lines.add(new SaleRepository.RefundLine(e.getKey(), e.getValue()));
            String reason = etReason.getText().toString().trim(), phone = memberPhone();
            dlg.dismiss();
            PosApp.exec(() -> {
                try {
                    // On success the cart is reset and the toast shows the amount and method the
                    // server returned.
                    SaleRepository.RefundResult r = saleRepo.orderlessRefund(lines, amount, phone, chosen[0], reason);
                    runOnUiThread(() -> { resetSale(); toast("退货成功，退款 ¥" + money(r.amount) + "（" + r.payMethod + "）"); });
                } catch (ApiException e) { showError(e.getMessage()); }
            });
        });
        dlg.show();
    }

    // ==================== 交班 ====================

    private void loadShift() {
        // The shift date is today on the device clock, formatted year-month-day, and the same
        // string is used for both the report request and the close.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        PosApp.exec(() -> {
            try {
                ReportRepository.ShiftReport r = new ReportRepository(PosApp.api()).shift(date);
                runOnUiThread(() -> showShift(date, r));
            } catch (ApiException e) { showError(e.getMessage()); }
        });
    }

    /** 交班：本班汇总，确认后提交（按设置打印交班单）并退出登录。 */
    private void showShift(String date, ReportRepository.ShiftReport r) {
        // Builds the shift summary as plain text. The same text is shown in the dialog and sent
        // when the shift is closed.
        StringBuilder sb = new StringBuilder();
        sb.append("销售 ").append(r.saleCount).append(" 笔，合计 ¥").append(money(r.saleTotal))
                .append("，实收 ¥").append(money(r.salePayable));
        for (ReportRepository.ShiftPayRow p : r.payRows) sb.append("\n  ").append(p.method).append(" ¥").append(money(p.amount));
        sb.append("\n退货 ").append(r.refundCount).append(" 笔，¥").append(money(r.refundAmount));
        for (ReportRepository.ShiftRefundRow p : r.refundRows)
            sb.append("\n  ").append(p.method).append(" ").append(p.count).append(" 笔 ¥").append(money(p.amount));
        sb.append("\n会员充值 ").append(r.rechargeCount).append(" 笔，¥").append(money(r.rechargeAmount));
        sb.append("\n会员退款 ").append(r.rechargeRefundCount).append(" 笔，¥").append(money(r.rechargeRefundAmount));
        String summary = sb.toString();
        View v = inflate(R.layout.dialog_shift);
        ((TextView) v.findViewById(R.id.tvShiftHead)).setText(r.operator + " · " + r.date);
        ((TextView) v.findViewById(R.id.tvShiftSummary)).setText(summary);
        AlertDialog dlg = dialog(v);
        v.findViewById(R.id.btnShiftView).setOnClickListener(x -> dlg.dismiss());
        // Confirming closes the shift on the server. Only after that succeeds does it log out and
        // return to the login screen.
        v.findViewById(R.id.btnShiftConfirm).setOnClickListener(x -> {
            dlg.dismiss();
            PosApp.exec(() -> {
                try {
                    // The summary sent is the exact text the cashier saw.
                    new ReportRepository(PosApp.api()).shiftClose(date, summary);
                    runOnUiThread(() -> {
                        toast("交班完成");
                        // Logout happens only on success; on failure the cashier stays logged in
                        // and sees an error.
                        PosApp.logout();
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    });
                } catch (ApiException e) { showError(e.getMessage()); }
            });
        });
        dlg.show();
    }

    // ==================== 工具 ====================

    /** 列表行：布局 + 按位置绑定。 */
    private class RowAdapter extends BaseAdapter {
        /**
         * Holds a live reference to the caller's list, so callers change that list and then call
         * notifyDataSetChanged.
         */
        private final List<?> rows;
        private final int layout;
        private final BiConsumer<View, Integer> bind;

        RowAdapter(List<?> rows, int layout, BiConsumer<View, Integer> bind) {
            this.rows = rows; this.layout = layout; this.bind = bind;
        }

        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int i) { return rows.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * Recycles convertView when there is one and rebinds it each time, so bind must set every
         * field and handler of the row.
         */
        @Override public View getView(int i, View cv, ViewGroup p) {
            View v = cv != null ? cv : LayoutInflater.from(PosActivity.this).inflate(layout, p, false);
            bind.accept(v, i);
            return v;
        }
    }

    /**
     * Inflated without a parent, because the view becomes a dialog's content.
     */
    private View inflate(int layout) { return LayoutInflater.from(this).inflate(layout, null); }

    /**
     * Every dialog built here locks tapGuard when it is dismissed.
     */
    private AlertDialog dialog(View v) {
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        // Dismissing a dialog locks the guard, so the tap that closed it does not also land on a
        // cart row and open the editor.
        dlg.setOnDismissListener(d -> tapGuard.lock());
        return dlg;
    }

    /**
     * Only afterTextChanged runs the callback, once per edit, after the text has been updated.
     */
    private static TextWatcher watcher(Runnable r) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { r.run(); }
        };
    }

    /**
     * All permission checks go through the PermissionManager singleton.
     */
    private boolean has(String perm) { return PermissionManager.get().has(perm); }

    private void showIf(int id, String perm) { findViewById(id).setVisibility(has(perm) ? View.VISIBLE : View.GONE); }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /**
     * Safe to call from background threads because it posts to the UI thread. It is skipped once
     * the activity is finishing.
     */
    private void showError(final String msg) {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle("操作失败").setMessage(msg == null ? "未知错误" : msg)
                    .setPositiveButton("确定", null).show();
            // Error dialogs lock tapGuard on dismiss just like those built by dialog().
            dlg.setOnDismissListener(d -> tapGuard.lock());
        });
    }

    /**
     * Falls back to a placeholder when the name is null or empty.
     */
    private static String nameOf(Member m) { return m.name != null && !m.name.isEmpty() ? m.name : "（未填姓名）"; }

    private static String memberLabel(Member m) { return (m.name != null && !m.name.isEmpty() ? m.name + " " : "") + m.phone; }

    /**
     * The order of checks matters: no category comes first, then member price, then a discount
     * strictly between 0 and 100. Anything else, including 100, shows as original price.
     */
    private static String categoryText(Member m) {
        if (m.category == null || m.category.isEmpty()) return "无类别（原价）";
        if (m.categoryUseMemberPrice) return m.category + "（会员价）";
        if (m.categoryDiscount > 0 && m.categoryDiscount < 100) return m.category + "（" + CsvUtil.fmt(m.categoryDiscount) + "折）";
        return m.category + "（原价）";
    }

    /** 输入框数字；空或非法为 -1。 */
    private static double num(EditText et) {
        // Any parse failure, blank text included, gives -1, so callers treat negative values as
        // invalid input.
        try { return Double.parseDouble(et.getText().toString().trim()); } catch (Exception e) { return -1; }
    }

    /**
     * Plain sum with no rounding; callers round with round2 where cents matter.
     */
    private static double sum(double[] a) {
        double s = 0;
        for (double d : a) s += d;
        return s;
    }

    /**
     * Rounds half up to cents through Math.round. Example: 3.456 → 345.6 → 346 → 3.46.
     */
    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /**
     * Always two decimals, formatted with Locale.CHINA.
     */
    private static String money(double d) { return String.format(Locale.CHINA, "%.2f", d); }

    /**
     * Turns an ISO timestamp into "date time" by replacing 'T' with a space and cutting off any
     * fraction after the first '.'; null gives an empty string.
     */
    private static String shortTime(String iso) {
        if (iso == null) return "";
        String t = iso.replace('T', ' ');
        int dot = t.indexOf('.');
        return dot > 0 ? t.substring(0, dot) : t;
    }
}

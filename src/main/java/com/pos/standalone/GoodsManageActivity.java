/*
 * Goods management screen: it lists goods filtered by keyword, category and status, and lets the
 * user add, edit and delete goods, including extra barcodes. It also imports and exports goods as
 * CSV. Repository calls are handed to PosApp.exec, and their results come back to the UI through
 * runOnUiThread. onCreate runs the first loadCategories, loadList and prefetchOptions. Each later
 * onResume repeats them, then registers a change listener and starts a 30-second poll, and onPause
 * removes both. The edit dialog keeps its own mutable state in one-element arrays that its
 * listeners share, and it builds a fresh Goods plus SaveOptions only when Save is pressed.
 */
package com.pos.standalone;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.GoodsOptions;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.GoodsChangeNotifier;
import com.pos.standalone.common.GoodsInitialSearch;
import com.pos.standalone.common.InputTaps;
import com.pos.standalone.common.OptionSpinner;
import com.pos.standalone.common.TapGuard;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.model.GoodsImportResult;
import com.pos.standalone.data.repository.GoodsRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 商品管理 */
public class GoodsManageActivity extends BaseActivity {

    /**
     * Created in onCreate only after the BACK_GOODS permission check passes; every list, lookup,
     * save, delete and CSV call goes through it.
     */
    private GoodsRepository repo;
    private GoodsAdapter adapter;
    private EditText etKeyword;
    private Spinner spCategory, spStatus;
    private RecyclerView rvGoods;
    /**
     * Backing list of the category filter spinner. Index 0 is the "全部分类" placeholder, which
     * selectedCategory turns into an empty string. loadCategories mutates this list in place and
     * then notifies catAdapter.
     */
    private final List<String> catOptions = new ArrayList<>();
    private ArrayAdapter<String> catAdapter;
    /**
     * Unit and category options prefetched on the UI thread by prefetchOptions; showEditDialog
     * falls back to them when its own fetch fails. They stay null until the first prefetch
     * succeeds.
     */
    private List<String> snapUnits, snapCats;
    /**
     * Last fingerprint of the full goods list, in the form "count:hash". It is null until the
     * first refreshGoodsIfChanged round records a baseline.
     */
    private String goodsFingerprint;
    /**
     * Request codes that onActivityResult uses to tell the open-document result (import) from the
     * create-document result (export).
     */
    private static final int REQ_IMPORT = 101, REQ_EXPORT = 102;

    // 首次 onCreate 已统一 loadCategories+loadList+prefetchOptions，首个 onResume 只注册轮询不重复拉取
    private boolean firstResume = true;
    /** 对话框/删除按钮防连点 */
    private final TapGuard tapGuard = new TapGuard();

    /** 商品数据变更监听：收到通知时检查并刷新 */
    private final GoodsChangeNotifier.Listener goodsChangeListener = this::refreshGoodsIfChanged;
    /** 前台低频兜底轮询：最坏 ~30 秒也能感知变更 */
    private static final long GOODS_POLL_MS = 30_000;
    /**
     * Self-rescheduling poll. Each run checks for changes and then posts itself again on rvGoods,
     * so one post in onResume starts a chain that only removeCallbacks in onPause stops.
     */
    private final Runnable goodsPollRunnable = new Runnable() {
        @Override public void run() {
            refreshGoodsIfChanged();
            // Reposting after the check keeps the 30 000 ms gap measured from the end of each run,
            // not from a fixed schedule.
            rvGoods.postDelayed(this, GOODS_POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the permission check, so the screen is inflated even when the
        // activity finishes right away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_manage);
        if (!PermissionManager.get().has("BACK_GOODS")) {
            Toast.makeText(this, "无权限", Toast.LENGTH_SHORT).show();
            // Returning after finish skips all remaining setup, including repo creation and the
            // first data loads.
            finish(); return;
        }
        repo = new GoodsRepository(PosApp.api());

        adapter = new GoodsAdapter();
        etKeyword = findViewById(R.id.etKeyword);
        spCategory = findViewById(R.id.spCategory);
        spStatus = findViewById(R.id.spStatus);
        // The order of these three labels must match STATUS_VALUES, because loadList maps the
        // selected position straight into that array.
        ArrayAdapter<String> sa = new ArrayAdapter<>(this, R.layout.spinner_item_qd,
                new java.util.ArrayList<>(Arrays.asList("全部", "正常", "停用")));
        sa.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        spStatus.setAdapter(sa);
        spStatus.setSelection(0);
        // Any status selection change reloads the list with the current keyword and category.
        spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { loadList(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // Placeholder for "all categories" at index 0. loadCategories re-adds it first after every
        // clear, so index 0 keeps this meaning.
        catOptions.add("全部分类");
        // The adapter wraps catOptions itself rather than a copy, so the clear and addAll in
        // loadCategories show up after notifyDataSetChanged.
        catAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_qd, catOptions);
        catAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        spCategory.setAdapter(catAdapter);
        spCategory.setSelection(0);
        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { loadList(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        rvGoods = findViewById(R.id.rvGoods);
        rvGoods.setLayoutManager(new LinearLayoutManager(this));
        rvGoods.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSearch).setOnClickListener(v -> loadList());

        // CSV import and export share one permission. Without it, both buttons are hidden and get
        // no click listeners.
        boolean canCsv = PermissionManager.get().has("BACK_GOODS_IMPORT");
        findViewById(R.id.btnImport).setVisibility(canCsv ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnExport).setVisibility(canCsv ? View.VISIBLE : View.GONE);
        if (canCsv) {
            findViewById(R.id.btnImport).setOnClickListener(v -> pickImportFile());
            findViewById(R.id.btnExport).setOnClickListener(v -> pickExportFile());
        }
        findViewById(R.id.btnAdd).setOnClickListener(v -> showEditDialog(null));

        // First load of filter categories, list and dialog options; firstResume stops the first
        // onResume from repeating these requests.
        loadCategories();
        loadList();
        prefetchOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes straight after onCreate, which has already loaded. Later resumes
        // reload because other screens may have changed goods or categories.
        if (firstResume) {
            // 首次 onCreate 已拉过请求；这里跳过重复请求
            firstResume = false;
        } else {
            // 从其它页面返回时刷新（其它页面可能改过分类/商品）
            loadCategories();
            loadList();
            prefetchOptions();
        }
        // 注册变更监听，并启动低频兜底轮询
        GoodsChangeNotifier.register(goodsChangeListener);
        // An immediate check on each resume. On the very first one goodsFingerprint is null, so
        // this only records the baseline and does not reload.
        refreshGoodsIfChanged();
        rvGoods.postDelayed(goodsPollRunnable, GOODS_POLL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll chain and the listener while paused, so no refresh work is queued for a
        // screen the user cannot see.
        rvGoods.removeCallbacks(goodsPollRunnable);
        GoodsChangeNotifier.unregister(goodsChangeListener);
    }

    /** 按 搜索词 + 分类 + 状态 过滤加载列表 */
    private void loadList() {
        // All three filter values are read here, before the hand-off, because the views are only
        // read from this thread; the lambda works on the captured copies.
        final String kw = etKeyword.getText().toString().trim();
        final String cat = selectedCategory();
        // getSelectedItemPosition can return -1 when nothing is selected. Math.max turns that into
        // 0, which maps to "all".
        final String statusKey = STATUS_VALUES[Math.max(0, spStatus.getSelectedItemPosition())];
        PosApp.exec(() -> {
            try {
                // Filtered fetch. On ApiException the list is left as it was and an error dialog
                // is shown through showError.
                List<Goods> list = repo.list(kw, cat, statusKey);
                runOnUiThread(() -> {
                    adapter.setData(list);
                    // The empty-state text is shown only when the filtered result has no rows.
                    findViewById(R.id.tvEmpty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (com.pos.standalone.api.core.ApiException e) { showError(e.getMessage()); }
        });
    }

    /** 数据变更检测：用全量商品的轻量指纹（count + 字段哈希）比对，变化才 loadList 重拉当前筛选。 */
    private void refreshGoodsIfChanged() {
        // Fetches every goods row, with no filter, and reduces it to one fingerprint string.
        // loadList runs only when the fingerprint differs from the stored one.
        PosApp.exec(() -> {
            List<Goods> all;
            // Any failure quietly skips this round. The stored fingerprint is kept, and the next
            // poll or notification tries again.
            try { all = repo.list(null, null); } catch (Exception e) { return; }
            // The seed depends on the row count, so adding or removing a row changes h even if the
            // per-row terms cancel out. Example: 2 rows start h at 2 × 1000003 = 2000006.
            long h = all.size() * 1000003L;
            for (Goods g : all) {
                // Each row adds barcode hash × 31, name hash, prices in cents and the disabled
                // flag. Example: salePrice 12.5 adds 1250, a null memberPrice adds 0, and a
                // disabled row adds 1. Because the terms are summed, a change in any of these
                // fields usually changes h.
                h += (g.barcode == null ? 0 : g.barcode.hashCode()) * 31L
                        + (g.name == null ? 0 : g.name.hashCode())
                        + Math.round(g.salePrice * 100)
                        + (g.memberPrice == null ? 0 : Math.round(g.memberPrice * 100))
                        + (g.disabled ? 1 : 0);
            }
            // Joining the count and hash into one string lets a single equals call compare both.
            String fp = all.size() + ":" + h;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // The first fingerprint only sets the baseline; the list just loaded in onCreate
                // or onResume is taken as current.
                if (goodsFingerprint == null) { goodsFingerprint = fp; return; }
                // On a change, loadList re-runs with whatever filters are selected now, not the
                // ones in use when the poll started.
                if (!goodsFingerprint.equals(fp)) {
                    goodsFingerprint = fp;
                    loadList();
                }
            });
        });
    }

    /** 状态下拉 索引 →  value：0全部/1正常/2停用 */
    private static final String[] STATUS_VALUES = {"all", "normal", "disabled"};

    /**
     * Maps the spinner position to a category filter. Position 0 (the placeholder), -1, or a
     * position past the end of catOptions all return "", which loadList sends as "no category
     * filter".
     */
    private String selectedCategory() {
        int i = spCategory.getSelectedItemPosition();
        return (i <= 0 || i >= catOptions.size()) ? "" : catOptions.get(i);
    }

    /**
     * Rebuilds the category filter options from repo.categories() and tries to keep the current
     * choice by name. A fetch failure leaves the old options in place.
     */
    private void loadCategories() {
        PosApp.exec(() -> {
            List<String> cats;
            try { cats = repo.categories(); } catch (Exception e) { return; }
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // The current selection is read before catOptions is cleared; after the clear, its
                // index no longer points at the same name.
                String cur = selectedCategory();
                catOptions.clear();
                catOptions.add("全部分类");
                catOptions.addAll(cats);
                catAdapter.notifyDataSetChanged();
                // Restores the previous category by name. If it no longer exists, indexOf gives -1
                // and Math.max falls back to 0, the placeholder. Example: "饮料" removed → selection
                // 0 → unfiltered list.
                spCategory.setSelection(cur.isEmpty() ? 0 : Math.max(0, catOptions.indexOf(cur)));
            });
        });
    }

    /**
     * 预热编辑对话框的单位/分类选项：提前拉一份静默缓存。
     * 编辑对话框打开时可直接用缓存预填；预取失败不影响正常流程。
     */
    private void prefetchOptions() {
        // Builds the unit and category option lists from the full goods list, using GoodsOptions,
        // so an edit dialog opened later has something to show if its own fetch fails.
        PosApp.exec(() -> {
            try {
                List<Goods> all = repo.list(null, null);
                List<String> units = GoodsOptions.units(all);
                List<String> cats = GoodsOptions.categories(all);
                // The snapshots are assigned on the UI thread, where showEditDialog reads them.
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    snapUnits = units;
                    snapCats = cats;
                });
            } catch (ApiException e) { /* 预热失败不影响正常流程 */ }
        });
    }

    // ==================== 编辑弹窗 ====================

    private void showEditDialog(Goods editing) {
        // Shared add/edit dialog. A null argument means add mode; otherwise the fields are filled
        // from the given row. The fields stay unbound until Save, which builds a new Goods from
        // them, and SaveOptions carry the extra-barcode and shared-barcode choices.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_goods_edit, null);
        EditText etBarcode = v.findViewById(R.id.etBarcode);
        EditText etName = v.findViewById(R.id.etName);
        EditText etShortName = v.findViewById(R.id.etShortName);
        OptionSpinner spUnit = new OptionSpinner(v.findViewById(R.id.spUnit));
        EditText etNewUnit = v.findViewById(R.id.etNewUnit);
        OptionSpinner spCategory = new OptionSpinner(v.findViewById(R.id.spCategory));
        EditText etNewCategory = v.findViewById(R.id.etNewCategory);
        EditText etCost = v.findViewById(R.id.etCost);
        EditText etSale = v.findViewById(R.id.etSale);
        EditText etMemberPrice = v.findViewById(R.id.etMemberPrice);
        EditText etWarn = v.findViewById(R.id.etWarn);
        EditText etPlu = v.findViewById(R.id.etPlu);
        CheckBox cbWeight = v.findViewById(R.id.cbWeight);
        CheckBox cbManageStock = v.findViewById(R.id.cbManageStock);
        CheckBox cbDisabled = v.findViewById(R.id.cbDisabled);
        TextView tvTitle = v.findViewById(R.id.tvTitle);

        TextView tvBarcodeStatus = v.findViewById(R.id.tvBarcodeStatus);
        Button btnSharedNew = v.findViewById(R.id.btnSharedNew);
        EditText etAliasBarcode = v.findViewById(R.id.etAliasBarcode);
        Button btnAddAlias = v.findViewById(R.id.btnAddAlias);
        LinearLayout llAliases = v.findViewById(R.id.llAliases);
        TextView tvAliasHint = v.findViewById(R.id.tvAliasHint);

        // 用数组在异步回调/监听器间共享可变状态
        final boolean[] sharedNew = {false};
        // Extra barcodes being edited. In add mode they start empty and stay local; in edit mode
        // they are filled from the repository, and Save copies them into SaveOptions.
        final List<GoodsRepository.BarcodeItem> aliases = new ArrayList<>();
        final boolean[] aliasLoaded = {false};

        // 先以空列表 + 当前值预填（编辑：存档值；新增：空）
        String curUnit = editing != null && editing.unit != null ? editing.unit : "";
        String curCat = editing != null && editing.category != null ? editing.category : "";
        // The spinners start with an empty option list plus the stored value, and are filled again
        // once the option fetch below returns.
        spUnit.set(new ArrayList<>(), curUnit);
        spCategory.set(new ArrayList<>(), curCat);

        // 新增模式
        final boolean isNew = editing == null;

        // Edit mode: every field is filled from the existing row before the listeners below are
        // attached, so these setText calls do not trigger them.
        if (editing != null) {
            tvTitle.setText("编辑商品");
            etBarcode.setText(editing.barcode);
            // The barcode identifies the row for getAliases and delete, so it cannot be edited.
            etBarcode.setEnabled(false);
            etName.setText(editing.name);
            etShortName.setText(editing.shortName == null ? "" : editing.shortName);
            etCost.setText(fmt(editing.costPrice));
            etSale.setText(fmt(editing.salePrice));
            // A member price of 0 or null is shown as an empty field. Saving an empty field then
            // falls back to the sale price.
            double mp = editing.memberPrice == null ? 0 : editing.memberPrice;
            if (mp > 0) etMemberPrice.setText(fmt(mp));
            etWarn.setText(fmt(editing.warnQty));
            cbWeight.setChecked(editing.isWeightGoods);
            etPlu.setText(editing.scalePlu == null ? "" : editing.scalePlu);
            // The PLU field is usable only for weighed goods; Save sends a null PLU when it is
            // disabled.
            etPlu.setEnabled(editing.isWeightGoods);
            cbManageStock.setChecked(editing.manageStock);
            etWarn.setEnabled(editing.manageStock);
            cbDisabled.setChecked(editing.disabled);
        }

        // 助记码：默认跟随名称实时生成，分两路说清——
        //  • 用户在助记码框亲手打字 → 手改锁停自动同步
        //  • 程序往助记码框填值（自动同步）→ 不误标手改
        // 编辑时已存有异于名称首字母的助记码 → 视为用户曾自定义，当手改，不覆盖
        final boolean[] shortNameManual = new boolean[1];
        // Starts in manual mode only when the stored short name is non-blank and differs, ignoring
        // case, from the initials generated from the name. A blank stored value, or one equal to
        // the generated initials, keeps auto-sync on.
        shortNameManual[0] = editing != null && editing.shortName != null && !editing.shortName.trim().isEmpty()
                && !editing.shortName.trim().equalsIgnoreCase(GoodsInitialSearch.initials(editing.name));
        // Set around programmatic writes to the short-name field, so the watcher below does not
        // count them as manual typing.
        final boolean[] byCode = {false};
        etShortName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (byCode[0]) return;
                // Typing anything turns manual mode on. Clearing the field to empty turns it off,
                // so the next name change fills it again.
                shortNameManual[0] = s.length() > 0;
            }
        });
        etName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // In auto mode each name change regenerates the initials. The equality check
                // avoids a setText that would only move the cursor.
                if (shortNameManual[0]) return;
                String gen = GoodsInitialSearch.initials(etName.getText().toString().trim());
                if (gen.contentEquals(etShortName.getText())) return;
                // byCode must be true before setText and reset afterwards; otherwise the
                // short-name watcher would see this write as typing and lock auto-sync.
                byCode[0] = true;
                etShortName.setText(gen);
                // Puts the cursor at the end of the generated text.
                etShortName.setSelection(gen.length());
                byCode[0] = false;
            }
        });

        cbWeight.setOnCheckedChangeListener((b, c) -> etPlu.setEnabled(c));
        cbManageStock.setOnCheckedChangeListener((b, c) -> {
            etWarn.setEnabled(c);
            // Turning stock management off also zeroes the warning quantity. Save sends 0 anyway
            // whenever etWarn is disabled.
            if (!c) etWarn.setText("0");
        });
        // 数字输入框：点击全选
        InputTaps.selectAllOnTap(etCost);
        InputTaps.selectAllOnTap(etSale);
        InputTaps.selectAllOnTap(etMemberPrice);
        InputTaps.selectAllOnTap(etWarn);

        // 拉最新一份单位/分类补全选项；失败时退回预取的缓存，都没有则保留初值
        PosApp.exec(() -> {
            List<String> units = null, cats = null;
            try {
                List<Goods> all = repo.list(null, null);
                units = GoodsOptions.units(all);
                cats = GoodsOptions.categories(all);
            } catch (com.pos.standalone.api.core.ApiException e) { /* 静默失败，保留初值/预填 */ }
            List<String> fu = units, fc = cats;
            runOnUiThread(() -> {
                // The dialog's activity may have been closed while the fetch ran; in that case the
                // spinners are not touched.
                if (isFinishing()) return;
                List<String> useUnits = fu != null ? fu : snapUnits;
                List<String> useCats = fc != null ? fc : snapCats;
                // Each spinner is refilled while keeping the stored value chosen earlier as its
                // selection.
                if (useUnits != null) spUnit.set(useUnits, curUnit);
                if (useCats != null) spCategory.set(useCats, curCat);
            });
        });

        // 新增单位/类别：填好名称 → 点增加，写入下拉并直接选中；已存在则直接选中
        View btnAddUnit = v.findViewById(R.id.btnAddUnit);
        // Adds the typed unit to the unit spinner, or selects it if it is already there.
        // addOrSelect reports which case happened for the toast. An empty entry only shows a
        // prompt.
        btnAddUnit.setOnClickListener(view -> {
            String u = etNewUnit.getText().toString().trim();
            if (u.isEmpty()) { Toast.makeText(this, "请输入要新增的单位", Toast.LENGTH_SHORT).show(); return; }
            boolean added = spUnit.addOrSelect(u);
            Toast.makeText(this, added ? "已新增并选中" : "已存在，已直接选中", Toast.LENGTH_SHORT).show();
            etNewUnit.setText("");
        });
        View btnAddCategory = v.findViewById(R.id.btnAddCategory);
        // Same flow as the unit button, for the category spinner.
        btnAddCategory.setOnClickListener(view -> {
            String c = etNewCategory.getText().toString().trim();
            if (c.isEmpty()) { Toast.makeText(this, "请输入要新增的类别", Toast.LENGTH_SHORT).show(); return; }
            boolean added = spCategory.addOrSelect(c);
            Toast.makeText(this, added ? "已新增并选中" : "已存在，已直接选中", Toast.LENGTH_SHORT).show();
            etNewCategory.setText("");
        });

        // The Save button gets a null listener here and its real one in the show listener. That
        // way an invalid member price returns without closing the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setPositiveButton("保存", null)  // null 占位，显示后再接管，点击不自动关
                .setNeutralButton("取消", null)
                .create();

        // 条码框默认屏蔽软键盘，扫码枪 ENTER 跳到名称
        etBarcode.setShowSoftInputOnFocus(false);
        etBarcode.setNextFocusForwardId(R.id.etName);
        View btnBarcodeKb = v.findViewById(R.id.btnBarcodeKeyboard);
        // Making the keyboard button non-focusable keeps scanner-driven focus moves from landing
        // on it.
        btnBarcodeKb.setFocusable(false);
        if (editing != null) {
            btnBarcodeKb.setVisibility(View.GONE);   // 编辑时条码不可改，无需键盘入口
        } else {
            btnBarcodeKb.setOnClickListener(v2 -> toggleBarcodeKeyboard(etBarcode, dialog));
        }
        // 记录扫码 ENTER 时刻；300ms 内尾随的按键/焦点跳转拉回名称
        final long[] barcodeEnterAt = {0};
        final boolean[] shortRedirected = {false}; // 300ms 窗口内助记码只重定向一次焦点
        // Scanners end a code with ENTER. Its time is recorded, the one-time redirect flag is
        // reset, and focus moves to the name field, so the 300 ms guards below can catch any key
        // that follows.
        etBarcode.setOnKeyListener((v2, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                barcodeEnterAt[0] = SystemClock.uptimeMillis();
                shortRedirected[0] = false;
                etName.requestFocus();
                return true;
            }
            return false;
        });
        // Swallows a TAB that reaches the name field within 300 ms of the barcode ENTER. Example:
        // ENTER at t=1000 and TAB at t=1050 gives 50 < 300, so it is consumed and focus stays on
        // the name; a TAB at t=1400 passes through.
        etName.setOnKeyListener((v2, keyCode, event) ->
                keyCode == KeyEvent.KEYCODE_TAB
                        && android.os.SystemClock.uptimeMillis() - barcodeEnterAt[0] < 300);
        // 扫码 ENTER 后 300ms 内尾随的 TAB 落到助记码时吃掉，焦点回到名称
        etShortName.setOnKeyListener((v2, keyCode, event) -> {
            // If a trailing TAB has already moved focus to the short-name field within the window,
            // it is consumed and focus goes back to the name.
            if (keyCode == KeyEvent.KEYCODE_TAB
                    && android.os.SystemClock.uptimeMillis() - barcodeEnterAt[0] < 300) {
                etName.requestFocus();
                return true;
            }
            return false;
        });
        // An IME action on the barcode field also moves on to the name field and consumes the
        // action.
        etBarcode.setOnEditorActionListener((v2, a, e) -> { etName.requestFocus(); return true; });
        // 焦点门控兜底：与 onKey 共用同一 300ms 窗口，窗口内只重定向一次
        etShortName.setOnFocusChangeListener((v2, has) -> {
            if (has && android.os.SystemClock.uptimeMillis() - barcodeEnterAt[0] < 300
                    && !shortRedirected[0]) {
                shortRedirected[0] = true;
                etName.requestFocus();
            }
        });
        // Guards the keyboard button the same way, in case a trailing TAB or ENTER reaches it.
        btnBarcodeKb.setOnKeyListener((v2, keyCode, e) -> {
            if ((keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)
                    && android.os.SystemClock.uptimeMillis() - barcodeEnterAt[0] < 300) {
                etName.requestFocus();
                return true;
            }
            return false;
        });

        // The activity's own content view, not the dialog's. The same view is passed to
        // isImeVisible in toggleBarcodeKeyboard.
        View imeRoot = findViewById(android.R.id.content);
        // 跟踪键盘显隐：键盘收起后恢复条码框的软键盘屏蔽
        final ViewTreeObserver.OnGlobalLayoutListener imeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean imeWasVisible;
            @Override public void onGlobalLayout() {
                boolean visible = isImeVisible(imeRoot);
                // Acts only on the visible-to-hidden change. After the keyboard button has opened
                // the keyboard, closing it turns the barcode field back to no-soft-keyboard mode.
                if (imeWasVisible && !visible) etBarcode.setShowSoftInputOnFocus(false); // 键盘收起即恢复屏蔽
                imeWasVisible = visible;
            }
        };
        imeRoot.getViewTreeObserver().addOnGlobalLayoutListener(imeListener);
        // 关弹窗时移除键盘监听，防止监听泄漏
        dialog.setOnDismissListener(di -> {
            imeRoot.getViewTreeObserver().removeOnGlobalLayoutListener(imeListener);
            tapGuard.lock();
        });

        // The debounce runs on the main looper, so pending checks can be cancelled from the text
        // watcher on the same thread.
        final Handler checkHandler = new Handler(Looper.getMainLooper());
        final Runnable[] checkTask = {null};
        // 扫码即查：新增时条码输入/扫码后 350ms 自动检查，绿勾=可用，红字=已存在
        if (isNew) {
            etBarcode.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    if (sharedNew[0]) return; // 已选共享新建：不再查存在性
                    // Each keystroke cancels the pending check. Only text left unchanged for 350
                    // ms is looked up; for example, a scanned 13-digit code triggers one lookup,
                    // not 13.
                    if (checkTask[0] != null) checkHandler.removeCallbacks(checkTask[0]);
                    final String code = s.toString().trim();
                    // An empty field hides both the status text and the shared-create button
                    // without a lookup.
                    if (code.isEmpty()) { tvBarcodeStatus.setVisibility(View.GONE); btnSharedNew.setVisibility(View.GONE); return; }
                    checkTask[0] = () -> checkBarcodeForNew(code, etBarcode, tvBarcodeStatus, btnSharedNew);
                    checkHandler.postDelayed(checkTask[0], 350);
                }
            });
            btnSharedNew.setOnClickListener(v2 -> {
                // Shared-create locks the barcode field and stops further existence checks. Save
                // then asks for an internal barcode and attaches this one as a shared extra
                // barcode.
                sharedNew[0] = true;
                etBarcode.setEnabled(false);
                tvBarcodeStatus.setText("已启用共享新建：新商品使用内部条码，与本条码共用（一码多品）");
                tvBarcodeStatus.setTextColor(getColor(R.color.success));
                tvBarcodeStatus.setVisibility(View.VISIBLE);
                btnSharedNew.setVisibility(View.GONE);
            });
        }

        // 附加条码：列表 + 输入框（编辑加载已有列表，新增先本地）
        btnAddAlias.setEnabled(editing == null); // 编辑时列表加载完成前先禁用
        if (editing != null) {
            PosApp.exec(() -> {
                List<GoodsRepository.BarcodeItem> loaded = null;
                // Extra barcodes are fetched using the main barcode of the row being edited.
                try { loaded = repo.getAliases(editing.barcode); } catch (ApiException e) { /* 列表加载失败 */ }
                List<GoodsRepository.BarcodeItem> fl = loaded;
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    // On a load failure aliasLoaded stays false. Save then sends no extraBarcodes,
                    // which leaves the stored list as it is, and the hint text says so.
                    if (fl == null) { tvAliasHint.setText("其他条码加载失败，本次保存不会修改其他条码"); return; }
                    aliases.clear(); aliases.addAll(fl);
                    aliasLoaded[0] = true;
                    btnAddAlias.setEnabled(true);
                    renderAliases(llAliases, aliases);
                });
            });
        }
        // In add mode the main barcode is read from the field at click time, so one typed after
        // the dialog opened still counts.
        btnAddAlias.setOnClickListener(v2 -> addAliasFromInput(etAliasBarcode, aliases,
                editing != null ? editing.barcode : etBarcode.getText().toString().trim(), llAliases));

        dialog.setOnShowListener(dlg -> {
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setOnClickListener(view -> {
                // The dialog fills a new object, so a failed save leaves the listed item as saved.
                // Stock is the one field that is sent but not edited here.
                Goods g = new Goods();
                // Stock quantity is copied from the existing row; a new row keeps the Goods
                // default.
                if (editing != null) g.stockQty = editing.stockQty;
                g.barcode = etBarcode.getText().toString().trim();
                g.name = etName.getText().toString().trim();
                g.shortName = etShortName.getText().toString().trim();
                // The spinners' current choices, including values added with the add buttons,
                // become the saved category and unit.
                g.category = spCategory.selected();
                g.unit = spUnit.selected();
                // parseNum turns blank or invalid prices into 0 without a message.
                g.costPrice = parseNum(etCost);
                g.salePrice = parseNum(etSale);
                // 会员价留空自动设为零售价；不可为负。
                String mpText = etMemberPrice.getText().toString().trim();
                // Example: sale 12.5 with an empty member price saves a member price of 12.5. A
                // negative or non-numeric value shows a toast and returns, leaving the dialog
                // open.
                if (mpText.isEmpty()) {
                    g.memberPrice = g.salePrice;
                } else {
                    try {
                        double mp = Double.parseDouble(mpText);
                        if (mp < 0) { Toast.makeText(this, "会员价不能为负数", Toast.LENGTH_SHORT).show(); return; }
                        g.memberPrice = mp;
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "会员价格式不正确", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                g.isWeightGoods = cbWeight.isChecked();
                // PLU is sent only while its field is enabled, that is while the weighed-goods box
                // is checked; otherwise it is null.
                g.scalePlu = etPlu.isEnabled() ? etPlu.getText().toString().trim() : null;
                g.manageStock = cbManageStock.isChecked();
                g.disabled = cbDisabled.isChecked();
                // etWarn is disabled exactly when stock management is off, so unmanaged goods
                // always save a warning quantity of 0.
                g.warnQty = etWarn.isEnabled() ? parseNum(etWarn) : 0;
                // The creation source is set only for new goods; edits send null.
                g.createSource = editing == null ? "后台" : null;

                GoodsRepository.SaveOptions opts = new GoodsRepository.SaveOptions();
                if (editing == null) {
                    // Shared create: autoNewBarcode asks for a generated main barcode. The typed
                    // barcode goes first in extraBarcodes as a shared item, followed by any local
                    // extra barcodes.
                    if (sharedNew[0]) {
                        // 共享新建：新商品用内部条码，原条码作为共享附加条码
                        opts.autoNewBarcode = true;
                        opts.extraBarcodes = new ArrayList<>();
                        opts.extraBarcodes.add(new GoodsRepository.BarcodeItem(g.barcode, true));
                        opts.extraBarcodes.addAll(aliases);
                    } else {
                        // 要求为新商品
                        opts.expectNew = true;
                        if (!aliases.isEmpty()) opts.extraBarcodes = new ArrayList<>(aliases);
                    }
                } else if (aliasLoaded[0]) {
                    opts.extraBarcodes = new ArrayList<>(aliases); // 附加条码列表已加载才提交
                }
                // The last argument is true only for a new item created in shared mode; saveGoods
                // then shows the generated main barcode in its toast.
                saveGoods(g, dialog, opts, isNew && sharedNew[0]);
            });
        });
        dialog.show();

        // 弹窗默认隐藏软键盘
        Window win = dialog.getWindow();
        // The window is created by show(), so the soft-input mode can only be set after it.
        // toggleBarcodeKeyboard changes this mode back when the keyboard is requested.
        if (win != null) win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Add mode starts with focus on the barcode field, ready for a scan; edit mode leaves
        // focus where it falls.
        if (editing == null) etBarcode.requestFocus();
    }

    /** 新增时预检条码存在性，显示绿色可用 / 红色已存在 */
    private void checkBarcodeForNew(String code, EditText etBarcode, TextView status, Button btnSharedNew) {
        // Looks up the debounced barcode. A lookup failure leaves the status line unchanged.
        PosApp.exec(() -> {
            GoodsRepository.LookupResult r;
            try { r = repo.lookup(code); } catch (ApiException e) { return; }
            runOnUiThread(() -> {
                // The result is dropped if the field no longer holds the code that was looked up,
                // so a slow reply for an old code cannot overwrite the status of a newer one.
                if (isFinishing() || !code.equals(etBarcode.getText().toString().trim())) return;
                if (!r.exists) {
                    status.setText("✓ 条码可用");
                    status.setTextColor(getColor(R.color.success));
                    btnSharedNew.setVisibility(View.GONE);
                } else {
                    StringBuilder names = new StringBuilder();
                    // At most three owner names are listed. Example: 5 matches → three names
                    // followed by " 等".
                    int show = Math.min(r.goods.size(), 3);
                    for (int i = 0; i < show; i++) {
                        if (i > 0) names.append("、");
                        names.append("「").append(r.goods.get(i).name).append("」");
                    }
                    status.setText("条码已存在：" + names + (r.goods.size() > show ? " 等" : "")
                            + " 已使用该条码，不允许重复");
                    status.setTextColor(getColor(R.color.danger));
                    // The shared-create button is offered only when the barcode is already taken.
                    btnSharedNew.setVisibility(View.VISIBLE);
                }
                status.setVisibility(View.VISIBLE);
            });
        });
    }

    /** 附加条码输入框录入校验：不空、不重、非本商品主条码 → 本地先去重，再查占用 */
    private void addAliasFromInput(EditText input, List<GoodsRepository.BarcodeItem> items, String mainBarcode, LinearLayout container) {
        // Checks run in order: main barcode present, input non-empty, not equal to the main
        // barcode, not already in the list. Only then is the code looked up remotely.
        String code = input.getText().toString().trim();
        if (mainBarcode.isEmpty()) { Toast.makeText(this, "请先填写主条码", Toast.LENGTH_SHORT).show(); return; }
        if (code.isEmpty()) { Toast.makeText(this, "请扫码或输入附加条码", Toast.LENGTH_SHORT).show(); return; }
        if (code.equals(mainBarcode)) { Toast.makeText(this, "附加条码不能与主条码相同", Toast.LENGTH_SHORT).show(); return; }
        for (GoodsRepository.BarcodeItem it : items) {
            if (code.equals(it.code)) { Toast.makeText(this, "该条码已在列表中", Toast.LENGTH_SHORT).show(); return; }
        }
        PosApp.exec(() -> {
            GoodsRepository.LookupResult r;
            // A lookup failure quietly drops the attempt; the input keeps its text so it can be
            // retried.
            try { r = repo.lookup(code); } catch (ApiException e) { return; }
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // A barcode used by no goods is added as a normal, non-shared extra barcode.
                if (!r.exists) {
                    items.add(new GoodsRepository.BarcodeItem(code, false));
                    input.setText("");
                    input.requestFocus(); // 焦点留在输入框，便于连续录入
                    renderAliases(container, items);
                    return;
                }
                // The confirmation names r.main when present, otherwise the first matching goods.
                Goods owner = r.main != null ? r.main : r.goods.get(0);
                new AlertDialog.Builder(this)
                        .setTitle("条码已被占用")
                        .setMessage("条码 " + code + " 已被商品「" + owner.name + "」使用。\n"
                                + "确认共享（一码多品）？共享后扫码将弹出商品选择。")
                        .setPositiveButton("确认共享", (d, w) -> {
                            // Confirming adds the code as a shared barcode, so one code maps to
                            // several goods.
                            items.add(new GoodsRepository.BarcodeItem(code, true));
                            input.setText("");
                            input.requestFocus();
                            renderAliases(container, items);
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });
    }

    /** 渲染附加条码列表（共享条码带共享标签） */
    private void renderAliases(LinearLayout container, List<GoodsRepository.BarcodeItem> items) {
        // The whole list is rebuilt from items on every change; no row views are reused.
        container.removeAllViews();
        // 6 dp in pixels. Example: density 2.0 → 12 px, and the remove label's left padding is
        // twice that, 24 px.
        final int pad = (int) (6 * getResources().getDisplayMetrics().density);
        for (GoodsRepository.BarcodeItem it : items) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView tv = new TextView(this);
            StringBuilder sb = new StringBuilder(it.code);
            if (it.share) {
                sb.append("（共享");
                // Shared entries name the first other owner and add " 等" when there are more.
                if (!it.others.isEmpty()) {
                    sb.append("：").append(it.others.get(0).name);
                    if (it.others.size() > 1) sb.append(" 等");
                }
                sb.append("）");
            }
            tv.setText(sb.toString());
            tv.setTextColor(getColor(it.share ? R.color.brand : R.color.text_primary));
            tv.setPadding(0, pad, 0, pad);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView del = new TextView(this);
            del.setText("移除");
            del.setTextColor(getColor(R.color.danger));
            del.setPadding(pad * 2, pad, pad, pad);
            // Each remove link holds its own item, removes it by identity from the shared list and
            // re-renders. Save reads the same list.
            del.setOnClickListener(v -> { items.remove(it); renderAliases(container, items); });
            row.addView(tv);
            row.addView(del);
            container.addView(row);
        }
    }

    /** 条码框软键盘开关：键盘可见则收起，否则临时允许并弹出软键盘 */
    private void toggleBarcodeKeyboard(EditText etBarcode, AlertDialog dialog) {
        // Toggles the soft keyboard for the barcode field. With no InputMethodManager it does
        // nothing.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Visibility is judged on the activity content view, the same one the dialog's layout
        // listener watches.
        if (isImeVisible(findViewById(android.R.id.content))) {
            // 收起键盘
            imm.hideSoftInputFromWindow(etBarcode.getWindowToken(), 0);
            return;
        }
        // 允许软键盘并弹出
        Window win = dialog.getWindow();
        // The dialog started with ALWAYS_HIDDEN, which would keep the keyboard down. It is relaxed
        // before asking for the keyboard, and the field is allowed to show soft input until the
        // layout listener sees the keyboard close.
        if (win != null) win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        etBarcode.setShowSoftInputOnFocus(true);
        etBarcode.requestFocus();
        imm.showSoftInput(etBarcode, InputMethodManager.SHOW_IMPLICIT);
    }

    /** 键盘是否可见：用根内容的可视区高度对比判断 */
    private boolean isImeVisible(View content) {
        // Compares the visible frame of the window with the root view's height.
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int screenH = content.getRootView().getHeight();
        // 可视区比全屏矮超过 1/4 即视为键盘可见
        return screenH - r.bottom > screenH / 4;
    }

    // ---------- 保存/删除 ----------

    /** 保存中锁定保存/取消按钮并显示"保存中…"，失败时恢复。 */
    private void saveGoods(Goods g, AlertDialog dialog, GoodsRepository.SaveOptions opts, boolean sharedNew) {
        // The dialog's own buttons are used as the in-flight marker. A disabled Save means a save
        // is already running, and the extra tap is ignored.
        Button saveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (saveBtn != null) {
            if (!saveBtn.isEnabled()) return; // 保存已在途，防连点
            saveBtn.setEnabled(false);
            saveBtn.setText("保存中…");
            // Cancel is locked as well, so the dialog cannot be closed while the request is in
            // flight.
            if (cancelBtn != null) cancelBtn.setEnabled(false); // 保存中取消也锁住
        }
        PosApp.exec(() -> {
            try {
                // Returns the stored goods. For shared create, its barcode is the generated main
                // barcode shown in the toast.
                Goods saved = repo.save(g, opts);
                runOnUiThread(() -> {
                    // Dismissal also runs the dialog's dismiss listener, which removes the
                    // keyboard listener and calls tapGuard.lock().
                    dialog.dismiss();
                    if (sharedNew && saved != null && saved.barcode != null) {
                        Toast.makeText(this, "已共享条码新建，主条码：" + saved.barcode,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
                    }
                    // Categories, list and dialog options are all reloaded, because the save may
                    // have added a new category or unit.
                    loadCategories(); loadList(); prefetchOptions();
                });
            } catch (com.pos.standalone.api.core.ApiException e) {
                // 失败：恢复按钮
                runOnUiThread(() -> {
                    // On failure both buttons and the Save label are restored, so the user can
                    // correct the input and retry; the dialog stays open.
                    if (saveBtn != null) { saveBtn.setEnabled(true); saveBtn.setText("保存"); }
                    if (cancelBtn != null) cancelBtn.setEnabled(true);
                });
                // showError posts itself to the UI thread, so it is called straight from the
                // worker here.
                showError(e.getMessage());
            }
        });
    }

    private void confirmDelete(Goods g) {
        // Asks for confirmation, then deletes by main barcode and reloads the list. The message
        // notes that goods with business records can only be disabled.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("确认删除")
                .setMessage("确定删除商品【" + g.name + "】？\n有业务记录的商品无法删除，建议停用。")
                .setPositiveButton("删除", (d, w) -> PosApp.exec(() -> {
                    try {
                        // A failure shows the repository's message through showError, and the list
                        // is not reloaded.
                        repo.delete(g.barcode);
                        runOnUiThread(() -> { Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show(); loadList(); });
                    } catch (com.pos.standalone.api.core.ApiException e) { showError(e.getMessage()); }
                }))
                .setNegativeButton("取消", null).show();
        // Dismissal calls tapGuard.lock(), as every dialog in this class does; the adapter checks
        // tapGuard.blocked() before opening the next one.
        dlg.setOnDismissListener(di -> tapGuard.lock());
    }

    // ---------- CSV ----------

    private void pickImportFile() {
        // Opens the system document picker for a text file; the chosen Uri returns in
        // onActivityResult with REQ_IMPORT.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/*");
        startActivityForResult(Intent.createChooser(i, "选择商品 CSV 文件"), REQ_IMPORT);
    }

    private void pickExportFile() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/csv");
        // The suggested file name contains the current epoch milliseconds, so repeated exports get
        // different default names.
        i.putExtra(Intent.EXTRA_TITLE, "goods_" + System.currentTimeMillis() + ".csv");
        startActivityForResult(i, REQ_EXPORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result with no Uri, is ignored for both request codes.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();

        if (requestCode == REQ_IMPORT) {
            PosApp.exec(() -> {
                try {
                    // The whole file is read before importCsv is called, so a read failure is
                    // reported as a file error without reaching the repository.
                    String csv = readText(uri);
                    GoodsImportResult r = repo.importCsv(csv);
                    runOnUiThread(() -> showImportResult(r));
                } catch (com.pos.standalone.api.core.ApiException e) {
                    showError(e.getMessage());
                } catch (Exception e) {
                    showError("读取文件失败: " + e.getMessage());
                }
            });
        } else if (requestCode == REQ_EXPORT) {
            PosApp.exec(() -> {
                try {
                    // The CSV comes from the repository first, so an ApiException means no file is
                    // written.
                    String csv = repo.exportCsv();
                    writeText(uri, csv);
                    runOnUiThread(() -> Toast.makeText(this, "导出成功", Toast.LENGTH_SHORT).show());
                } catch (com.pos.standalone.api.core.ApiException e) {
                    showError(e.getMessage());
                } catch (Exception e) {
                    showError("写入文件失败: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Summarises an import: totals, then up to eight row errors.
     */
    private void showImportResult(GoodsImportResult r) {
        StringBuilder sb = new StringBuilder();
        sb.append("共 ").append(r.total).append(" 行：成功 ").append(r.success).append("，失败 ").append(r.fail);
        // shown is tested before it is incremented, so eight errors are listed. Example: 10 errors
        // → eight lines, then one line giving the total failure count.
        int shown = 0;
        for (GoodsImportResult.RowError e : r.errors) {
            if (shown++ >= 8) { sb.append("\n… 等共 ").append(r.fail).append(" 条失败"); break; }
            sb.append("\n第 ").append(e.line).append(" 行：").append(e.message);
        }
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("CSV 导入结果")
                .setMessage(sb.toString())
                .setPositiveButton("确定", null).show();
        dlg.setOnDismissListener(di -> tapGuard.lock());
        // The list is reloaded right away, while the result dialog is still showing.
        loadList();
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8.
     */
    private String readText(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("无法打开文件");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally {
            // The stream is closed in finally, so it is released even if a read throws.
            in.close();
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private void writeText(Uri uri, String text) throws Exception {
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) throw new Exception("无法创建文件");
        try {
            // 写入 UTF-8 BOM，便于 Excel 打开显示中文
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            // The body follows the three-byte prefix written just above, in the same encoding.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    // ---------- 工具 ----------

    private static double parseNum(EditText et) {
        // Blank or non-numeric text gives 0 with no message.
        try { return Double.parseDouble(et.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    private static String fmt(double d) {
        // Whole numbers are printed without a decimal part. Example: 3.0 → "3", 2.5 → "2.5".
        // Infinity fails the check and keeps its String.valueOf form.
        return d == Math.floor(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private void showError(String msg) {
        // Can be called from any thread. Nothing is shown once the activity is finishing, and a
        // null message becomes "未知错误".
        runOnUiThread(() -> { if (!isFinishing()) {
            AlertDialog dlg = new AlertDialog.Builder(this).setTitle("操作失败").setMessage(msg == null ? "未知错误" : msg)
                    .setPositiveButton("确定", null).show();
            dlg.setOnDismissListener(d -> tapGuard.lock());
        } });
    }

    // ---------- 商品列表适配器 ----------

    private class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.VH> {
        /**
         * The adapter keeps its own list: setData copies the given rows in, so later changes to
         * the caller's list do not affect it.
         */
        private final List<Goods> items = new ArrayList<>();
        void setData(List<Goods> list) { items.clear(); items.addAll(list); notifyDataSetChanged(); }
        @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int position) {
            Goods g = items.get(position);
            // The barcode line adds the unit only when non-empty and the PLU whenever it is
            // non-null.
            h.tvName.setText(g.displayName());
            h.tvBarcode.setText("条码:" + g.barcode + (g.unit != null && !g.unit.isEmpty() ? " · " + g.unit : "")
                    + (g.scalePlu != null ? "  PLU:" + g.scalePlu : ""));
            h.tvCategory.setText(g.category != null && !g.category.isEmpty() ? g.category : "-");
            h.tvCost.setText("¥" + fmt(g.costPrice));
            h.tvPrice.setText("¥" + fmt(g.salePrice));
            // Stock is shown only for goods whose stock is managed; the rest show a dash.
            h.tvStock.setText(g.manageStock ? "库存 " + fmt(g.stockQty) : "—");
            h.tvWeightTag.setVisibility(g.isWeightGoods ? View.VISIBLE : View.GONE);
            h.tvDisabledTag.setVisibility(g.disabled ? View.VISIBLE : View.GONE);

            // Listeners are rebound on every bind, so each one captures the Goods now in this row
            // rather than one from a recycled view.
            h.btnDelete.setOnClickListener(v -> {   // 门控：避免删除确认框被连触发
                if (tapGuard.blocked()) return;
                confirmDelete(g);
            });
            // Tapping a row opens the edit dialog for that row, guarded by the same tapGuard check
            // as delete.
            h.itemView.setOnClickListener(v -> {    // 门控：避免编辑对话框被连触发
                if (tapGuard.blocked()) return;
                showEditDialog(g);
            });
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvBarcode, tvCategory, tvCost, tvPrice, tvStock, tvWeightTag, tvDisabledTag;
            Button btnDelete;
            /**
             * All row views are looked up once per holder, then reused on every bind.
             */
            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvName);
                tvBarcode = v.findViewById(R.id.tvBarcode);
                tvCategory = v.findViewById(R.id.tvCategory);
                tvCost = v.findViewById(R.id.tvCost);
                tvPrice = v.findViewById(R.id.tvPrice);
                tvStock = v.findViewById(R.id.tvStock);
                tvWeightTag = v.findViewById(R.id.tvWeightTag);
                tvDisabledTag = v.findViewById(R.id.tvDisabledTag);
                btnDelete = v.findViewById(R.id.btnDelete);
            }
        }
    }
}

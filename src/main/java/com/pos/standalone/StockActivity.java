/*
 * Runs a stock back-office screen whose seven panels (purchase entry, stock check, check history,
 * supplier returns, low-stock warnings, stock flow, supplier records) are shown one at a time by
 * switchTab, each gated by a permission. Purchase lines sit in the in-memory lines list. They are
 * filled by quick search, batch pick, camera OCR or a reused old order, written to a JSON draft
 * file on a 500 ms debounce, and sent in one batch by submit. Repository calls run on a worker
 * through PosApp.exec, and their results are posted back with runOnUiThread. The debounce Handler
 * carries the quick search, picker search and draft save tasks, and onDestroy empties it. Camera
 * state is saved across recreation and checked again in onResume, and each return line carries a
 * cap taken from the original order or from stock.
 */
package com.pos.standalone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.DatePickDialog;
import com.pos.standalone.common.GoodsNameMatcher;
import com.pos.standalone.common.InputTaps;
import com.pos.standalone.common.PurchaseDraft;
import com.pos.standalone.common.PurchaseSheetParser;
import com.pos.standalone.data.model.Goods;
import com.pos.standalone.data.repository.GoodsRepository;
import com.pos.standalone.data.repository.PurchaseRepository;
import com.pos.standalone.data.repository.RoleRepository;
import com.pos.standalone.data.repository.StockRepository;
import com.pos.standalone.data.repository.SupplierRepository;
import com.pos.standalone.ocr.MlKitOcrEngine;
import com.pos.standalone.ocr.OcrEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 进货/退货 + 库存盘点 + 盘点记录 + 库存告警 + 库存流水 + 供货商档案 主页。
 * 设计：标签分区；进货：首字母选品→数量/进价→提交入库；退货：按原入库单拉取明细带出可退量，
 * 或直接添加单品退货；盘点：条码查商品→填写实盘数量→提交盘点；
 * 告警：加载预警商品；流水：按日期范围与条码查询。
 */
public class StockActivity extends BaseActivity {

    /**
     * Draft file name under getFilesDir; saveDraftNow writes it through a sibling file with a
     * ".tmp" suffix, and clearDraft removes both.
     */
    private static final String DRAFT_FILE = "purchase_draft.json";
    /** 拍照状态在 Activity 重建时的保存键。 */
    private static final String KEY_CAPTURE_PENDING = "capture_pending";
    /**
     * Bundle key for captureDone, so a recreated activity knows whether the last photo was already
     * handled.
     */
    private static final String KEY_CAPTURE_DONE = "capture_done";
    /**
     * Bundle key for the absolute path of captureFile, letting a recreated activity find the photo
     * the camera wrote.
     */
    private static final String KEY_CAPTURE_PATH = "capture_file_path";
    /**
     * Request code for the camera intent; onActivityResult ignores any other code.
     */
    private static final int REQ_CAPTURE = 2001;

    /**
     * Repositories are built in onCreate from PosApp.api(), and every call on them in this class
     * is made inside PosApp.exec, off the main thread.
     */
    private StockRepository stockRepo;
    private GoodsRepository goodsRepo;
    private PurchaseRepository purchaseRepo;
    private SupplierRepository supplierRepo;

    // 进货
    private LinearLayout boxLines;
    /**
     * Container rebuilt from pendingCheck by renderCheckItems.
     */
    private LinearLayout boxCheckItems;
    /**
     * Container rebuilt from refundLines by renderRefundLines.
     */
    private LinearLayout boxRefundLines;
    /**
     * Summary text written by updateTotals whenever a line's quantity or price changes.
     */
    private TextView tvTotals;
    private TextView tvQuickHint;
    /**
     * Hint line that restoreDraft and confirmClearDraft overwrite to tell the user about the draft
     * state.
     */
    private TextView tvTips;
    private EditText etSupplier;
    private EditText etRemark;
    private EditText etQuickInput;
    /** 批量提交按钮（防重复点击） */
    private Button btnSubmit;
    /** 拍照（系统相机）+ 端侧 ML Kit 识别 */
    private OcrEngine ocrEngine;
    /** 系统相机拍照结果文件（返回后解码 OCR）。 */
    private File captureFile;
    /** 已发起相机拍照、等待识别/取消（用于生命周期恢复与重复防护）。 */
    private boolean capturePending = false;
    /** true=当前 capturePending 对应的拍照已处理完毕（识别/失败/取消），不再重复。 */
    private boolean captureDone = true;
    /** 快速选品结果（首字母匹配档案，点选填数量加单） */
    private final List<Goods> quickHits = new ArrayList<>();
    /**
     * Labels are added at the same indices as quickHits, so a clicked list position maps straight
     * back to its Goods.
     */
    private ArrayAdapter<String> quickAdapter;
    /** 标记：程序自身清空快速选品框，跳过本轮搜索 */
    private boolean quickClearGuard = false;
    /** 退货：当前关联的原入库单（单据退货=该单号；单品进入=null） */
    private String refundOrderNo = null;
    /**
     * Supplier id copied from the loaded original order and passed to refundBatch; 0 for
     * single-goods returns or after clearRefundState.
     */
    private long refundSupplierId = 0L;
    private String refundSupplier = null;
    /**
     * Lines of the current return; each holds its own refundable cap, and submitRefund sends only
     * those with qty above 0.
     */
    private final List<RefundLine> refundLines = new ArrayList<>();
    /** 进货明细草稿 debounce 自动保存任务 */
    private Runnable draftSaveTask;
    /** 当前已选入库供应商 id（0 表示未选/手动输入）。 */
    private long selectedSupplierId = 0L;
    /**
     * Name that matched selectedSupplierId when it was chosen; the etSupplier watcher compares the
     * field text with it and drops the id once they differ.
     */
    private String selectedSupplierName = null;
    // 供应商管理
    private EditText supEtSearch;
    /**
     * Views of the supplier panel, filled by supRenderList.
     */
    private LinearLayout supBoxList;
    private TextView supTvEmpty;
    private TextView supTvSummary;
    /** 各搜索选择弹窗共用的防抖搜索任务。 */
    private Runnable pickSearchTask;
    /**
     * Purchase lines in display order; submit builds its BatchItems in this order and numbers rows
     * in its messages as index + 1.
     */
    private final List<EditLine> lines = new ArrayList<>();
    /**
     * Goods loaded by loadCatalog with the "normal" filter; bestMatch scores against it and the
     * batch picker copies it as its source, refilling it when it is empty.
     */
    private final List<Goods> catalog = new ArrayList<>();
    /** 防抖搜索任务与运行期 Handler */
    private final Handler debounce = new Handler(Looper.getMainLooper());
    /**
     * Last scheduled quick search, kept so the next keystroke can cancel it before it runs.
     */
    private Runnable quickSearchTask;
    /** 当前来源：手工选品/OCR识别/批量选品/历史复用 */
    private String lastSource = "手工选品";
    /** 界面初始化完成前不触发草稿保存 */
    private boolean uiReady = false;

    // 盘点
    private final List<StockRepository.CheckItem> pendingCheck = new ArrayList<>();
    /** 盘点加单查询中守卫，防快速重复触发产生重复弹窗 */
    private volatile boolean checkAddBusy = false;
    /** 当前数量录入弹窗引用（单例弹窗 + 出现幂等） */
    private AlertDialog checkQtyDlg;
    /**
     * Assigned later in onCreate than the global layout listener that reads it, which is why that
     * listener checks it for null.
     */
    private EditText etCheckBarcode;
    // 盘点记录
    private EditText etCheckDateFrom, etCheckDateTo;
    /**
     * Shown when the check history query returns no rows.
     */
    private TextView tvCheckLogEmpty;
    /**
     * Adapter for the check history list; loadCheckOrders replaces its data.
     */
    private final CheckLogAdapter checkLogAdapter = new CheckLogAdapter();

    // 告警 / 流水
    private EditText etFlowDateFrom, etFlowDateTo;
    /** 负库存放行开关（1=放行，运行期配置异步读取，volatile 供线程间可见） */
    private volatile int allowNegativeStock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);

        // The activity closes at once unless the user holds at least one of the two permissions;
        // the tabs of each group are then hidden separately by their own permission further down.
        PermissionManager pm = PermissionManager.get();
        if (!pm.has("BACK_STOCK_IN") && !pm.has("BACK_STOCK_CHECK")) {
            Toast.makeText(this, "无权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // All four repositories share the same API client from PosApp.api().
        stockRepo = new StockRepository(PosApp.api());
        goodsRepo = new GoodsRepository(PosApp.api());
        purchaseRepo = new PurchaseRepository(PosApp.api());
        supplierRepo = new SupplierRepository(PosApp.api());
        ocrEngine = new MlKitOcrEngine();

        // 异步拉取运行期配置中的负库存放行开关
        RoleRepository roleRepo = new RoleRepository(PosApp.api());
        // Until this background read finishes, allowNegativeStock stays 0, so addRefundGoods caps
        // single-goods returns at stock in the meantime.
        PosApp.exec(() -> {
            try {
                allowNegativeStock = roleRepo.getRuntimeConfig().allowNegativeStock;
            } catch (Exception e) {
                // 配置读取失败时安全降级为不放行负库存，避免越权
                allowNegativeStock = 0;
            }
        });

        // Views of the purchase panel; the later listeners and render methods read these fields.
        boxLines = findViewById(R.id.boxLines);
        boxCheckItems = findViewById(R.id.boxCheckItems);
        boxRefundLines = findViewById(R.id.boxRefundLines);
        tvTotals = findViewById(R.id.tvTotals);
        tvQuickHint = findViewById(R.id.tvQuickHint);
        tvTips = findViewById(R.id.tvTips);
        etSupplier = findViewById(R.id.etSupplier);
        etRemark = findViewById(R.id.etRemark);
        etQuickInput = findViewById(R.id.etQuickInput);
        btnSubmit = findViewById(R.id.btnSubmit);
        // 商品多选入单（勾选多品后加入明细，避免逐个弹窗）
        findViewById(R.id.btnBatchPick).setOnClickListener(v -> showBatchPickDialog());
        findViewById(R.id.btnCapture).setOnClickListener(v -> startCapture());
        findViewById(R.id.btnHistory).setOnClickListener(v -> showHistoryPicker());
        // 默认抑制快速选品框软键盘（扫码输入）；键盘按钮可按需呼出
        etQuickInput.setShowSoftInputOnFocus(false);
        findViewById(R.id.btnQuickKeyboard).setOnClickListener(v -> toggleKeyboard(etQuickInput));
        // 软键盘收起后恢复本页扫码输入框的软键盘抑制
        android.view.View stockContentRoot = findViewById(android.R.id.content);
        stockContentRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    // Keyboard visibility seen on the previous layout pass, so that only a
                    // visible-to-hidden change switches the scan fields back to suppressing the
                    // keyboard.
                    private boolean imeWasVisible;
                    @Override
                    public void onGlobalLayout() {
                        // Global layout passes fire often; the check only acts on the edge where
                        // the keyboard has just closed.
                        boolean visible = isImeVisible(stockContentRoot);
                        if (imeWasVisible && !visible) {
                            // 键盘刚从可见切到隐藏：恢复抑制，下次按键盘按钮才能弹出
                            etQuickInput.setShowSoftInputOnFocus(false);
                            if (etCheckBarcode != null) {
                                etCheckBarcode.setShowSoftInputOnFocus(false);
                            }
                        }
                        imeWasVisible = visible;
                    }
                });
        // 拍照恢复：onSaveInstanceState 已保存文件路径与 pending 标记，放这里再还原
        String capPath = savedInstanceState == null ? null : savedInstanceState.getString(KEY_CAPTURE_PATH);
        // Only the path is restored here; the two flags come from the same bundle just below.
        if (capPath != null) captureFile = new File(capPath);
        if (savedInstanceState != null) {
            // The defaults false and true mean "no capture in progress" when the keys are missing,
            // so onResume does nothing.
            capturePending = savedInstanceState.getBoolean(KEY_CAPTURE_PENDING, false);
            captureDone = savedInstanceState.getBoolean(KEY_CAPTURE_DONE, true);
        }
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // 标签
        findViewById(R.id.tabIn).setOnClickListener(v -> switchTab(R.id.panelIn));
        findViewById(R.id.tabCheck).setOnClickListener(v -> switchTab(R.id.panelCheck));
        // The history, warning, flow and supplier tabs reload their data each time they are
        // opened; the entry, check and return tabs keep what is on screen.
        findViewById(R.id.tabCheckLog).setOnClickListener(v -> {
            switchTab(R.id.panelCheckLog);
            loadCheckOrders();
        });
        findViewById(R.id.tabRefund).setOnClickListener(v -> switchTab(R.id.panelRefund));
        findViewById(R.id.tabWarning).setOnClickListener(v -> {
            switchTab(R.id.panelWarning);
            loadWarning();
        });
        findViewById(R.id.tabFlow).setOnClickListener(v -> {
            switchTab(R.id.panelFlow);
            loadFlow();
        });
        // 供应商档案：进货主业务（选供应商/应付挂账），进货权限可用
        findViewById(R.id.tabSuppliers).setOnClickListener(v -> {
            switchTab(R.id.panelSuppliers);
            supLoadList();
        });

        // 进货权限：进货 / 退货 / 供应商档案；盘点独立权限
        boolean canIn = pm.has("BACK_STOCK_IN");
        // Returns and supplier records share the purchase permission, while the check tabs use
        // their own.
        findViewById(R.id.tabIn).setVisibility(canIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.tabRefund).setVisibility(canIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.tabSuppliers).setVisibility(canIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnClearDraft).setOnClickListener(v -> confirmClearDraft());
        // Submission runs through submit, which disables this button until the server answers.
        btnSubmit.setOnClickListener(v -> submit());

        // 进货单头：供应商通过选择弹窗填写（档案选择或手动输入）
        etSupplier.setFocusable(false);
        // The supplier field is not focusable, so the only way to change it is the picker, or
        // setText calls from code.
        etSupplier.setOnClickListener(v -> showSupplierPicker());
        // Any change to the supplier text that no longer equals the picked name clears the linked
        // supplier id, then schedules a draft save.
        etSupplier.addTextChangedListener(simpleWatcher(s -> {
            // 文本被人为改动（如草稿恢复/外部赋值）导致与已选档案名不一致时，作废档案 id，避免回写到错误商家
            if (selectedSupplierId > 0 && !s.equals(selectedSupplierName)) {
                selectedSupplierId = 0; selectedSupplierName = null;
            }
            scheduleDraftSave();
        }));
        // Remark edits only trigger the debounced draft save.
        etRemark.addTextChangedListener(simpleWatcher(s -> scheduleDraftSave()));

        // 快速选品：首字母匹配档案，点选出数量/进价入单
        ListView lvQuick = findViewById(R.id.lvQuickResult);
        quickAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvQuick.setAdapter(quickAdapter);
        // A click on a search result asks for quantity and price, then appends a new line; it does
        // not merge with an existing line for the same goods.
        lvQuick.setOnItemClickListener((p, vv, pos, id) -> {
            if (pos < 0 || pos >= quickHits.size()) return;
            Goods g = quickHits.get(pos);
            // The dialog opens with quantity 1 and the price from lastOrCost.
            askQtyPrice(g, 1, lastOrCost(g), (qty, price) -> {
                EditLine it = new EditLine();
                it.barcode = g.barcode; it.name = g.name;
                it.qty = qty; it.price = price;
                lines.add(it);
                // The source label becomes manual only when this is the first line, so a list
                // started by OCR or history keeps its earlier label.
                lastSource = lines.size() == 1 ? "手工选品" : lastSource;
                renderLines();
                scheduleDraftSave();
                toast("已加入：" + g.name + " × " + trimNum(qty));
                // 加入后清空快速选品框，便于继续扫/搜下一品
                quickClearGuard = true;
                etQuickInput.setText("");
                quickClearGuard = false;
                // Results are cleared by hand because the guarded setText did not run
                // doQuickSearch.
                quickHits.clear(); quickAdapter.clear();
                tvQuickHint.setText("已加入 " + g.name + " × " + trimNum(qty) + "，继续输入首字母选品");
                etQuickInput.requestFocus();
            });
        });

        // Debounced search: each keystroke cancels the pending task and posts a new one 250 ms
        // later, so typing "a" then "ab" within 250 ms sends one search, for "ab".
        etQuickInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Text set by the code itself under quickClearGuard does not start a search.
                if (quickClearGuard) return;
                if (quickSearchTask != null) debounce.removeCallbacks(quickSearchTask);
                // The text is captured now, so the delayed task searches the value as it was at
                // this keystroke.
                final String q = s == null ? "" : s.toString();
                quickSearchTask = () -> doQuickSearch(q);
                debounce.postDelayed(quickSearchTask, 250);
            }
        });

        // restoreDraft runs while uiReady is still false, so its setText calls on the supplier and
        // remark fields do not schedule a save; renderLines then draws the restored lines.
        restoreDraft();
        loadCatalog();
        renderLines();
        renderRefundLines();
        // From here on, text changes and onStop write the draft.
        uiReady = true;

        // 盘点权限
        boolean canCheck = pm.has("BACK_STOCK_CHECK");
        findViewById(R.id.tabCheck).setVisibility(canCheck ? View.VISIBLE : View.GONE);
        findViewById(R.id.tabCheckLog).setVisibility(canCheck ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnCheckAdd).setOnClickListener(v -> addCheckItem());
        findViewById(R.id.btnCheckSubmit).setOnClickListener(v -> submitCheck());
        etCheckBarcode = findViewById(R.id.etCheckBarcode);
        // The check barcode field also starts with the soft keyboard suppressed, for scanner
        // input; its keyboard button lifts that.
        etCheckBarcode.setShowSoftInputOnFocus(false);
        findViewById(R.id.btnCheckKeyboard).setOnClickListener(v -> toggleKeyboard(etCheckBarcode));
        // Any editor action, such as the Enter a scanner sends, adds the scanned code, and
        // returning true consumes the event.
        etCheckBarcode.setOnEditorActionListener((v, actionId, event) -> { addCheckItem(); return true; });
        // 盘点记录：日期（默认今日）+ 查询 + 列表
        etCheckDateFrom = findViewById(R.id.etCheckDateFrom);
        etCheckDateTo = findViewById(R.id.etCheckDateTo);
        // Picking either date sets that field and queries right away; loadCheckOrders rejects a
        // start date later than the end date.
        etCheckDateFrom.setOnClickListener(v -> DatePickDialog.show(this, etCheckDateFrom.getText().toString(), true, d -> { etCheckDateFrom.setText(d); loadCheckOrders(); }));
        etCheckDateTo.setOnClickListener(v -> DatePickDialog.show(this, etCheckDateTo.getText().toString(), true, d -> { etCheckDateTo.setText(d); loadCheckOrders(); }));
        tvCheckLogEmpty = findViewById(R.id.tvCheckLogEmpty);
        androidx.recyclerview.widget.RecyclerView rvCheckOrders = findViewById(R.id.rvCheckOrders);
        rvCheckOrders.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        rvCheckOrders.setAdapter(checkLogAdapter);
        applyCheckDateRange(0); // 默认今日
        findViewById(R.id.btnCheckLogQuery).setOnClickListener(v -> loadCheckOrders());
        findViewById(R.id.btnCheckLogToday).setOnClickListener(v -> { applyCheckDateRange(0); loadCheckOrders(); });
        findViewById(R.id.btnCheckLogYesterday).setOnClickListener(v -> { applyCheckDateRange(-1); loadCheckOrders(); });

        // 退货：选原单 / 添加单品 / 清空 / 提交
        findViewById(R.id.btnRefundPickOrder).setOnClickListener(v -> showRefundOrderPicker());
        findViewById(R.id.btnRefundAddGoods).setOnClickListener(v -> showRefundGoodsPicker());
        findViewById(R.id.btnRefundClear).setOnClickListener(v -> clearRefund());
        findViewById(R.id.btnRefundSubmit).setOnClickListener(v -> submitRefund());

        // 供应商管理：搜索 / 新建；点标签才加载
        supEtSearch = findViewById(R.id.etSearch);
        supBoxList = findViewById(R.id.boxList);
        supTvEmpty = findViewById(R.id.tvEmpty);
        supTvSummary = findViewById(R.id.tvSummary);
        findViewById(R.id.btnAdd).setOnClickListener(v -> supShowEditDialog(null));
        findViewById(R.id.btnSearch).setOnClickListener(v -> supLoadList());
        findViewById(R.id.btnReset).setOnClickListener(v -> {
            supEtSearch.setText("");
            supLoadList();
        });

        // 告警 / 流水
        RecyclerView rvWarning = findViewById(R.id.rvWarning);
        rvWarning.setLayoutManager(new LinearLayoutManager(this));
        rvWarning.setAdapter(new WarnAdapter());
        // 流水：按日期范围（默认今日）+ 可选条码查询
        etFlowDateFrom = findViewById(R.id.etFlowDateFrom);
        etFlowDateTo = findViewById(R.id.etFlowDateTo);
        // Both flow dates start at today, the same default the check history uses.
        applyFlowDateRange(0); // 默认今日
        etFlowDateFrom.setOnClickListener(v -> DatePickDialog.show(this, etFlowDateFrom.getText().toString(), true, d -> { etFlowDateFrom.setText(d); loadFlow(); }));
        etFlowDateTo.setOnClickListener(v -> DatePickDialog.show(this, etFlowDateTo.getText().toString(), true, d -> { etFlowDateTo.setText(d); loadFlow(); }));
        findViewById(R.id.btnFlowQuery).setOnClickListener(v -> loadFlow());
        findViewById(R.id.btnFlowToday).setOnClickListener(v -> { applyFlowDateRange(0); loadFlow(); });
        findViewById(R.id.btnFlowYesterday).setOnClickListener(v -> { applyFlowDateRange(-1); loadFlow(); });
        RecyclerView rvFlow = findViewById(R.id.rvFlow);
        rvFlow.setLayoutManager(new LinearLayoutManager(this));
        rvFlow.setAdapter(new FlowAdapter());

        // 默认打开第一个可用标签
        switchTab(canIn ? R.id.panelIn : R.id.panelCheck);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is saved only when a capture file exists; the two flags are always saved.
        if (captureFile != null) outState.putString(KEY_CAPTURE_PATH, captureFile.getAbsolutePath());
        outState.putBoolean(KEY_CAPTURE_PENDING, capturePending);
        outState.putBoolean(KEY_CAPTURE_DONE, captureDone);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 拍照结果回调可能缺失（Activity 重建），按照片文件兜底处理
        if (capturePending && !captureDone) handleCaptureResult(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping writes the draft at once rather than waiting for the debounce; the uiReady
        // check skips this when onCreate finished early for lack of permission.
        if (uiReady) saveDraftNow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending task on the shared Handler, including a debounced draft save;
        // onStop has already written the draft before this.
        debounce.removeCallbacksAndMessages(null);
        // Releases the OCR engine created in onCreate; the null check covers the early finish for
        // missing permission.
        if (ocrEngine != null) ocrEngine.close();
    }

    /**
     * panels and tabs are paired by index, so both arrays must list the same sections in the same
     * order.
     */
    private void switchTab(int panelId) {
        int[] panels = {R.id.panelIn, R.id.panelCheck, R.id.panelCheckLog, R.id.panelRefund, R.id.panelWarning, R.id.panelFlow, R.id.panelSuppliers};
        int[] tabs = {R.id.tabIn, R.id.tabCheck, R.id.tabCheckLog, R.id.tabRefund, R.id.tabWarning, R.id.tabFlow, R.id.tabSuppliers};
        for (int i = 0; i < panels.length; i++) {
            // Every panel is either shown or set to GONE, and every tab is restyled, so exactly
            // the requested panel stays visible.
            boolean active = panels[i] == panelId;
            findViewById(panels[i]).setVisibility(active ? View.VISIBLE : View.GONE);
            Button tab = findViewById(tabs[i]);
            // The active tab uses the inverse style and the brand-dark text colour; the others use
            // the on-brand style.
            tab.setBackgroundResource(active ? R.drawable.btn_inverse : R.drawable.btn_on_brand);
            tab.setTextColor(getColor(active ? R.color.brand_dark : R.color.text_on_brand));
        }
        // 切到扫码面板即抢焦，扫码输入不落空
        if (panelId == R.id.panelCheck) {
            focusScanInput(etCheckBarcode);
        } else if (panelId == R.id.panelIn) {
            focusScanInput(etQuickInput);
        }
    }

    /**
     * 扫码枪只往当前焦点输入框注入按键：切换后主动抢焦并 post 复核。
     */
    private void focusScanInput(EditText et) {
        // Called before etCheckBarcode exists only if switchTab runs early, so a null field is
        // skipped.
        if (et == null) return;
        // Focus is requested at once and checked again one frame later, because a panel made
        // visible in this same pass may not yet accept focus.
        et.requestFocus();
        // post：焦点可能晚一帧才生效，复核后确保扫码目标稳定持焦
        et.post(() -> {
            if (et.isShown() && !et.hasFocus()) et.requestFocus();
        });
    }

    /** 切换指定输入框的软键盘：已可见则收起，否则放开抑制并呼出。 */
    private void toggleKeyboard(EditText target) {
        // Keyboard state is measured with isImeVisible on the content view, not taken from the
        // target field.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // A visible keyboard is hidden; the GlobalLayoutListener in onCreate then restores
        // suppression once it has really closed.
        if (isImeVisible(findViewById(android.R.id.content))) {
            // 已可见 → 收起。不在这里恢复下次抑制，交给上方 GlobalLayoutListener 在键盘真正收起后恢复
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        } else {
            // 不可见 → 放开抑制并呼出
            target.setShowSoftInputOnFocus(true);
            // Suppression is lifted first so requestFocus and showSoftInput are allowed to open
            // the keyboard.
            target.requestFocus();
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Treats the keyboard as shown when the strip below the visible frame exceeds a quarter of the
     * root height: with a 2000 px root, a visible bottom of 1200 leaves 800 > 500, so shown; a
     * bottom of 1900 leaves 100, so hidden.
     */
    private boolean isImeVisible(View content) {
        android.graphics.Rect r = new android.graphics.Rect();
        content.getWindowVisibleDisplayFrame(r);
        int screenH = content.getRootView().getHeight();
        return screenH - r.bottom > screenH / 4;
    }

    // ---------------- 进货 · 快速选品（首字母匹配档案） ----------------

    private void doQuickSearch(String q) {
        // A blank query clears results and resets the hint without a network call.
        q = q == null ? "" : q.trim();
        if (q.isEmpty()) {
            quickHits.clear();
            quickAdapter.clear();
            tvQuickHint.setText("输入首字母自动匹配档案，点结果填写数量加入明细");
            return;
        }
        // A final copy of the trimmed query for use inside the worker lambda.
        final String fq = q;
        PosApp.exec(() -> {
            try {
                // The server search returns at most 20 goods for the quick list.
                List<Goods> hits = goodsRepo.search(fq, 20);
                // quickHits and the adapter are refilled together on the UI thread so click
                // positions stay aligned.
                runOnUiThread(() -> {
                    quickHits.clear();
                    quickHits.addAll(hits);
                    quickAdapter.clear();
                    for (Goods g : hits) {
                        quickAdapter.add(g.displayName() + "  " + g.barcode
                                + "   成本 ¥" + money(g.costPrice)
                                + "   库存 " + trimNum(g.stockQty));
                    }
                    tvQuickHint.setText(hits.isEmpty()
                            ? "无匹配商品：可换关键字，或到「商品档案」先建档"
                            : "匹配 " + hits.size() + " 项，点选后填写数量加入明细");
                });
            } catch (ApiException e) {
                // A failed search leaves the previous results in place and only changes the hint.
                runOnUiThread(() -> tvQuickHint.setText("搜索失败：" + e.getMessage()));
            }
        });
    }

    // ---------------- 进货 · 拍照识别入单（系统相机 + ML Kit 识别） ----------------

    private void startCapture() {
        try {
            // Photos go to a "capture" folder in the app cache; a folder that is missing and
            // cannot be created stops the capture.
            File dir = new File(getCacheDir(), "capture");
            if (!dir.exists() && !dir.mkdirs()) {
                toast("无法创建拍照缓存目录");
                return;
            }
            // createTempFile gives each shot a unique name, so a new capture never overwrites a
            // photo still being read.
            captureFile = File.createTempFile("sheet", ".jpg", dir);
            // The content URI comes from a FileProvider whose authority is the package name plus
            // ".fileprovider"; if getUriForFile fails, the catch below shows the error.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", captureFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The camera app needs write permission on the URI to save the photo into captureFile.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The flags are set before launching, so a recreation while the camera is open still
            // knows a photo is expected.
            capturePending = true;
            captureDone = false;
            startActivityForResult(intent, REQ_CAPTURE);
        } catch (Exception e) {
            toast("无法启动相机：" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored here.
        if (requestCode != REQ_CAPTURE) return;
        handleCaptureResult(resultCode);
    }

    /** resultCode 为 null 表示由 onResume 兜底触发（无相机结果码）。 */
    private void handleCaptureResult(Integer resultCode) {
        // captureDone makes each capture handled once, even though onResume and onActivityResult
        // can both arrive for the same photo.
        if (captureDone) return;
        // The fallback call from onResume does nothing when no capture was started.
        if (resultCode == null && !capturePending) return;
        // A photo counts only when the file exists and is non-empty; a cancelled camera can leave
        // the temp file at zero bytes.
        boolean hasPhoto = captureFile != null && captureFile.exists() && captureFile.length() > 0;
        if (!hasPhoto) {
            // 兜底触发且还没有照片：等待相机结果回调
            if (resultCode == null) return;
            // With a real result code and no photo, the capture ends; the user is told only when
            // the camera reported OK, and a cancel stays silent.
            captureDone = true;
            capturePending = false;
            if (resultCode == RESULT_OK) {
                toast("相机未返回照片，请重拍或改用首字母补录");
            }
            return;
        }
        // Flags are cleared before decoding, so a later onResume cannot decode the same photo
        // again.
        captureDone = true;
        capturePending = false;
        // The photo is decoded at reduced size by decodeScaled; null covers an unreadable file or
        // out-of-memory.
        Bitmap bitmap = decodeScaled(captureFile.getAbsolutePath());
        if (bitmap == null) {
            toast("读取照片失败，请重试");
            return;
        }
        toast("正在离线识别…");
        // The engine's callbacks are handled as if they may arrive off the main thread: the bitmap
        // is recycled in both paths, and all UI work is posted back.
        ocrEngine.recognize(bitmap, new OcrEngine.Callback() {
            @Override
            public void onSuccess(String text) {
                recycleQuietly(bitmap);
                runOnUiThread(() -> applyOcrText(text));
            }

            @Override
            public void onFailure(Exception e) {
                recycleQuietly(bitmap);
                runOnUiThread(() -> toast("识别失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Static helper that skips null and already recycled bitmaps, so both callback paths can call
     * it without checks.
     */
    private static void recycleQuietly(Bitmap b) {
        if (b != null && !b.isRecycled()) b.recycle();
    }

    /** 解析识别文本为明细行，并按名称自动匹配档案。 */
    private void applyOcrText(String text) {
        // Parsed items are appended to the existing lines rather than replacing them.
        List<PurchaseSheetParser.ParsedItem> parsed = PurchaseSheetParser.parse(text);
        if (parsed.isEmpty()) {
            toast("未从照片中识别到商品明细，可重拍或改用首字母补录");
            return;
        }
        int matched = 0;
        for (PurchaseSheetParser.ParsedItem p : parsed) {
            EditLine it = new EditLine();
            it.raw = p.raw;
            it.notes = p.notes;
            it.name = p.name;
            it.qty = p.qty;
            // A missing unit price becomes 0, which is replaced below by the last or cost price
            // when a goods match is found.
            it.price = p.unitPrice != null ? p.unitPrice.doubleValue() : 0;
            // Matching runs against the in-memory catalog, so nothing is matched if loadCatalog
            // has not finished or failed.
            Goods g = bestMatch(p.name);
            if (g != null) {
                it.barcode = g.barcode;
                it.name = g.name;
                matched++;
                // A price read from the sheet is kept; only a price of 0 or less is filled from
                // the matched goods.
                if (it.price <= 0) it.price = lastOrCost(g);
            }
            lines.add(it);
        }
        // The source label is set for the whole list even when lines from other sources are
        // already present.
        lastSource = "OCR识别";
        renderLines();
        scheduleDraftSave();
        toast("识别 " + parsed.size() + " 行，自动匹配 " + matched + " 项；未匹配行请点「匹配」选择商品");
    }

    /** 在已加载档案中按名称/简称取得分最高者（得分为 0 视为无匹配）。 */
    private Goods bestMatch(String ocrName) {
        // Each goods item scores the higher of its name and short-name scores; the strict > keeps
        // the first catalog item on ties, and a best score of 0 returns null.
        Goods best = null;
        int bestScore = 0;
        for (Goods g : catalog) {
            int s = Math.max(GoodsNameMatcher.score(ocrName, g.name), GoodsNameMatcher.score(ocrName, g.shortName));
            if (s > bestScore) {
                bestScore = s;
                best = g;
            }
        }
        return best;
    }

    private void loadCatalog() {
        PosApp.exec(() -> {
            try {
                // Only goods with the "normal" filter are loaded for matching; the null arguments
                // leave keyword and category unset.
                List<Goods> all = goodsRepo.list(null, null, "normal");
                // The catalog is replaced on the UI thread because bestMatch and the batch picker
                // read it there.
                runOnUiThread(() -> {
                    catalog.clear();
                    catalog.addAll(all);
                });
            } catch (ApiException ignored) {
                // 加载失败时仅无法自动匹配，不打断录入
            }
        });
    }

    /** 按 2 的幂缩小采样，长边不超过 2000 像素；内存不足返回 null。 */
    private Bitmap decodeScaled(String path) {
        // The first decode reads only the image size; a non-positive width or height means the
        // file is not an image, so null is returned.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        int sample = 1;
        int maxSide = Math.max(opts.outWidth, opts.outHeight);
        while (maxSide / sample > 2000) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    // ---------------- 进货 · 复用历史入库单（选历史单据重新进货） ----------------

    private void showHistoryPicker() {
        // Dialog listing past purchase orders; choosing one loads its lines through
        // loadOrderIntoLines.
        View v = getLayoutInflater().inflate(R.layout.dialog_search_list, null);
        EditText etSearch = v.findViewById(R.id.etPickSearch);
        etSearch.setHint("输入单号 / 供应商过滤");
        ListView lv = v.findViewById(R.id.lvPickResult);
        TextView tvEmpty = v.findViewById(R.id.tvPickEmpty);
        List<PurchaseRepository.OrderSummary> hits = new ArrayList<>();
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv.setAdapter(ad);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("选择历史入库单（复用生成新单，老单不动）")
                .setView(v)
                .setNegativeButton("取消", null)
                .create();
        // A one-element array lets the watcher and the final initial call share the reload lambda.
        final Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            String kw = etSearch.getText().toString().trim();
            PosApp.exec(() -> {
                try {
                    // Up to 100 orders, filtered by the keyword on the server.
                    List<PurchaseRepository.OrderSummary> list = purchaseRepo.orders(100, kw);
                    runOnUiThread(() -> {
                        hits.clear();
                        hits.addAll(list);
                        ad.clear();
                        for (PurchaseRepository.OrderSummary s : list) {
                            ad.add(s.orderNo + "   " + (s.supplier == null ? "" : s.supplier)
                                    + "   " + s.itemCount + " 项 ¥" + money(s.totalAmount)
                                    + "   " + shortTime(s.createTime));
                        }
                        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        // The empty message differs between no orders at all and no orders
                        // matching the keyword.
                        tvEmpty.setText(kw.isEmpty() ? "暂无历史入库单" : "无匹配单据");
                    });
                } catch (ApiException e) {
                    runOnUiThread(() -> toast("读取历史单失败：" + e.getMessage()));
                }
            });
        };
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // pickSearchTask is one field shared by every picker dialog, so typing in one
                // cancels a search still pending from another.
                if (pickSearchTask != null) debounce.removeCallbacks(pickSearchTask);
                pickSearchTask = reload[0];
                debounce.postDelayed(pickSearchTask, 250);
            }
        });
        lv.setOnItemClickListener((p, vv, pos, id) -> {
            if (pos < 0 || pos >= hits.size()) return;
            // The dialog closes before the detail loads; a failure is reported by toast.
            dlg.dismiss();
            loadOrderIntoLines(hits.get(pos).orderNo);
        });
        dlg.show();
        // The first load uses the empty keyword, listing recent orders as soon as the dialog
        // opens.
        reload[0].run();
    }

    /** 用历史单明细替换当前明细（提交后生成新单）。 */
    private void loadOrderIntoLines(String orderNo) {
        // The empty-items check runs on the worker, so nothing on screen changes for an order
        // without lines.
        PosApp.exec(() -> {
            try {
                PurchaseRepository.OrderDetail d = purchaseRepo.orderDetail(orderNo);
                if (d.items.isEmpty()) {
                    runOnUiThread(() -> toast("该单据没有明细，无法复用"));
                    return;
                }
                runOnUiThread(() -> {
                    // The current lines are replaced entirely, not merged.
                    lines.clear();
                    for (PurchaseRepository.OrderItem oi : d.items) {
                        EditLine it = new EditLine();
                        it.barcode = oi.barcode;
                        it.name = oi.name;
                        it.qty = oi.qty;
                        it.price = oi.inPrice;
                        // raw records the source order, and addLineView shows it as a note because
                        // it differs from the goods name.
                        it.raw = "来自历史单 " + orderNo;
                        lines.add(it);
                    }
                    lastSource = "历史复用";
                    // Links the order's supplier id and name; a null supplier is passed as "",
                    // which leaves selectedSupplierName null, so the field watcher then clears the
                    // id as well.
                    applySupplierPick(d.supplierId, d.supplier == null ? "" : d.supplier);
                    // The remark is overwritten with a note naming the source order.
                    etRemark.setText("基于 " + orderNo + " 调量");
                    renderLines();
                    scheduleDraftSave();
                    toast("已载入 " + d.items.size() + " 行，修改数量后提交生成新单");
                });
            } catch (ApiException e) {
                runOnUiThread(() -> toast("载入单据失败：" + e.getMessage()));
            }
        });
    }

    // ---------------- 进货 · 明细 ----------------

    private void renderLines() {
        // Rows are rebuilt from scratch, so the watchers added by addLineView never outlive their
        // row.
        boxLines.removeAllViews();
        if (lines.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setPadding(24, 40, 24, 40);
            tv.setTextColor(getColor(R.color.text_hint));
            tv.setTextSize(14);
            tv.setText("暂无明细：右侧输入商品首字母选品，填写数量与采购价后加入明细");
            boxLines.addView(tv);
        } else {
            for (EditLine it : lines) addLineView(it);
        }
        // Totals are refreshed after every rebuild, including the empty case.
        updateTotals();
    }

    /**
     * One editable row bound to one EditLine: its watchers write straight into that object, so
     * lines always holds what is on screen.
     */
    private void addLineView(EditLine it) {
        View row = getLayoutInflater().inflate(R.layout.item_purchase_line, boxLines, false);
        EditText etName = row.findViewById(R.id.etLineName);
        EditText etQty = row.findViewById(R.id.etLineQty);
        EditText etPrice = row.findViewById(R.id.etLinePrice);
        TextView tvAmount = row.findViewById(R.id.tvLineAmount);
        TextView tvState = row.findViewById(R.id.tvLineState);
        TextView tvNotes = row.findViewById(R.id.tvLineNotes);

        etName.setText(it.name == null ? "" : it.name);
        // Zero or negative quantities and prices show as empty fields instead of "0".
        etQty.setText(it.qty > 0 ? trimNum(it.qty) : "");
        etPrice.setText(it.price > 0 ? trimNum(it.price) : "");
        InputTaps.selectAllOnTap(etQty);
        InputTaps.selectAllOnTap(etPrice);

        // Name edits change the line only; the barcode stays, so a renamed line keeps its goods
        // match.
        etName.addTextChangedListener(simpleWatcher(s -> { it.name = s; scheduleDraftSave(); }));
        etQty.addTextChangedListener(simpleWatcher(s -> {
            // parseNum returns 0 for blank or invalid text, so clearing the field sets qty to 0
            // and drops the line from the totals.
            it.qty = parseNum(s);
            // Only this row's amount text is updated; the list is not rebuilt, so the field being
            // typed in keeps focus.
            tvAmount.setText(money(it.qty * it.price));
            updateTotals();
            scheduleDraftSave();
        }));
        etPrice.addTextChangedListener(simpleWatcher(s -> {
            it.price = parseNum(s);
            tvAmount.setText(money(it.qty * it.price));
            updateTotals();
            scheduleDraftSave();
        }));

        // The match button opens the search picker with the line's current name as the initial
        // query.
        row.findViewById(R.id.btnLinePick).setOnClickListener(v ->
                showGoodsPicker(it.name, g -> {
                    it.barcode = g.barcode;
                    it.name = g.name;
                    // A price already entered is kept; only a price of 0 or less is filled from
                    // the picked goods.
                    if (it.price <= 0) it.price = lastOrCost(g);
                    // A full rebuild is needed here because the state colour and notes depend on
                    // the new barcode.
                    renderLines();
                    scheduleDraftSave();
                }));
        // EditLine does not override equals, so remove takes out this exact object even when
        // another line has the same content.
        row.findViewById(R.id.btnLineDel).setOnClickListener(v -> {
            lines.remove(it);
            renderLines();
            scheduleDraftSave();
        });

        // Green when the line is matched to goods, red while barcode is null.
        tvState.setTextColor(getColor(it.barcode != null ? R.color.success : R.color.danger));
        tvAmount.setText(money(it.qty * it.price));
        // Notes join the unmatched warning, the parser notes and the original text, with
        // separators only between present parts.
        StringBuilder tip = new StringBuilder();
        if (it.barcode == null) tip.append("未匹配档案，点「匹配」选择商品");
        if (it.notes != null && !it.notes.isEmpty()) {
            if (tip.length() > 0) tip.append("；");
            tip.append(TextUtils.join("；", it.notes));
        }
        // The original text is shown only when it differs from the current name, so a line whose
        // name was never changed hides it.
        if (it.raw != null && !it.raw.isEmpty() && !it.raw.equals(it.name)) {
            if (tip.length() > 0) tip.append("　");
            tip.append("原文：").append(it.raw);
        }
        tvNotes.setText(tip.toString());
        tvNotes.setVisibility(tip.length() == 0 ? View.GONE : View.VISIBLE);

        boxLines.addView(row);
    }

    /**
     * Adapts a one-method sink to a TextWatcher that fires only after the change and passes "" for
     * a null Editable.
     */
    private static android.text.TextWatcher simpleWatcher(TextSink sink) {
        return new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { sink.accept(s == null ? "" : s.toString()); }
        };
    }

    private interface TextSink { void accept(String s); }

    /**
     * Counts and sums only lines with qty above 0: lines of 2 × 3.5 and 0 × 9 give 1 item,
     * quantity 2, amount 7.00.
     */
    private void updateTotals() {
        int n = 0;
        double q = 0, amt = 0;
        for (EditLine it : lines) {
            if (it.qty > 0) {
                n++;
                q += it.qty;
                amt += it.qty * it.price;
            }
        }
        tvTotals.setText("合计 " + n + " 项 / " + trimNum(q) + " / ¥" + money(amt));
    }

    /** 从命中列表中选一个（条码多命中时消歧）。 */
    private void showGoodsPicker(List<Goods> hits, java.util.function.Consumer<Goods> onPick) {
        // Overload for a fixed list of matches, used when a barcode lookup returns more than one
        // goods item; it shows the sale price, not the cost.
        String[] labels = new String[hits.size()];
        for (int i = 0; i < hits.size(); i++) {
            Goods g = hits.get(i);
            // The price is formatted with the default locale, unlike money, which fixes the locale
            // to CHINA.
            labels[i] = g.displayName() + "  " + g.barcode + "  ¥" + String.format("%.2f", g.salePrice);
        }
        new AlertDialog.Builder(this)
                .setTitle("选择商品")
                .setItems(labels, (d, w) -> onPick.accept(hits.get(w)))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 搜索选品弹窗（明细行「匹配」用）；有初始关键字时立即搜索。 */
    private void showGoodsPicker(String initialQ, Consumer<Goods> onPick) {
        // Search overload; the initial text is set before the watcher is added, so no debounced
        // search starts, and the explicit run at the end searches once.
        View v = getLayoutInflater().inflate(R.layout.dialog_search_list, null);
        EditText etSearch = v.findViewById(R.id.etPickSearch);
        etSearch.setHint("商品名 / 首字母 / 条码");
        if (initialQ != null && !initialQ.trim().isEmpty()) etSearch.setText(initialQ.trim());
        ListView lv = v.findViewById(R.id.lvPickResult);
        TextView tvEmpty = v.findViewById(R.id.tvPickEmpty);
        List<Goods> hits = new ArrayList<>();
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv.setAdapter(ad);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("选择商品")
                .setView(v)
                .setNegativeButton("取消", null)
                .create();
        final Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            String q = etSearch.getText().toString().trim();
            // An empty query clears results without calling the server.
            if (q.isEmpty()) {
                hits.clear();
                ad.clear();
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("输入关键字开始搜索");
                return;
            }
            PosApp.exec(() -> {
                try {
                    // Up to 30 matches for this picker.
                    List<Goods> list = goodsRepo.search(q, 30);
                    runOnUiThread(() -> {
                        hits.clear();
                        hits.addAll(list);
                        ad.clear();
                        for (Goods g : list) {
                            ad.add(g.displayName() + "  " + g.barcode
                                    + "   成本 ¥" + money(g.costPrice)
                                    + "   库存 " + trimNum(g.stockQty));
                        }
                        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        // The text is always set, but it is visible only when the list is empty.
                        tvEmpty.setText("无匹配商品");
                    });
                } catch (ApiException e) {
                    runOnUiThread(() -> toast("搜索失败：" + e.getMessage()));
                }
            });
        };
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (pickSearchTask != null) debounce.removeCallbacks(pickSearchTask);
                pickSearchTask = reload[0];
                debounce.postDelayed(pickSearchTask, 250);
            }
        });
        lv.setOnItemClickListener((p, vv, pos, id) -> {
            if (pos < 0 || pos >= hits.size()) return;
            // The callback runs before the dialog closes, so a failure inside it still leaves the
            // dialog open to retry.
            onPick.accept(hits.get(pos));
            dlg.dismiss();
        });
        dlg.show();
        // The initial search runs only when a non-blank initial query was given; otherwise the
        // list waits for input.
        if (initialQ != null && !initialQ.trim().isEmpty()) reload[0].run();
    }

    /**
     * 商品多选弹窗（dialog_batch_pick）：分类切换 + 每行复选，勾选的商品批量加入入库明细。
     */
    private void showBatchPickDialog() {
        // Ticks are kept by barcode in a set that lives only as long as the dialog; the category
        // chips and the list rebuild from the same source list.
        View v = getLayoutInflater().inflate(R.layout.dialog_batch_pick, null);
        LinearLayout boxCats = v.findViewById(R.id.llBatchCats);
        ListView lv = v.findViewById(R.id.lvBatchGoods);
        TextView tvEmpty = v.findViewById(R.id.tvBatchEmpty);
        Button btnAdd = v.findViewById(R.id.btnBatchAdd);
        Button btnSelAll = v.findViewById(R.id.btnBatchSelectAll);
        Button btnClear = v.findViewById(R.id.btnBatchClear);

        // Snapshot of the catalog taken when the dialog opens; if it is empty, the load at the end
        // fills both it and catalog.
        final List<Goods> source = new ArrayList<>(catalog);
        final List<Goods> shown = new ArrayList<>();
        final java.util.Set<String> checked = new java.util.HashSet<>();
        // Barcodes already in the purchase lines when the dialog opened; those rows are greyed and
        // cannot be ticked.
        final java.util.Set<String> inLines = new java.util.HashSet<>();
        for (EditLine it : lines) if (it.barcode != null) inLines.add(it.barcode);
        // Selected category in a one-element array so lambdas can change it; null means all
        // categories.
        final String[] category = {null}; // null=全部
        BatchPickAdapter ad = new BatchPickAdapter(shown, checked, inLines);
        lv.setAdapter(ad);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("批量选品（勾选后加入明细）")
                .setView(v)
                .setNegativeButton("关闭", null)
                .create();

        // Keeps the add button's count equal to the number of ticked barcodes.
        final Runnable refreshCount = () -> btnAdd.setText("加入明细（" + checked.size() + "）");
        final Runnable[] applyFilter = new Runnable[1];
        final Runnable[] renderCats = new Runnable[1];

        // 分类与列表互相引用，先声明数组持有者再赋值
        applyFilter[0] = () -> {
            // Rebuilds the visible list from source, keeping only goods whose category equals the
            // selection, or all when nothing is selected.
            shown.clear();
            for (Goods g : source) {
                if (category[0] != null && !category[0].equals(g.category)) continue;
                shown.add(g);
            }
            ad.notifyDataSetChanged();
            tvEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
            // The empty text tells an unloaded catalog apart from an empty category.
            tvEmpty.setText(source.isEmpty() ? "商品档案加载中…" : "该分类下暂无商品");
        };
        renderCats[0] = () -> {
            // Chips are rebuilt on every selection, so the highlighted chip always matches
            // category[0].
            boxCats.removeAllViews();
            java.util.List<String> all = new ArrayList<>();
            all.add("全部");
            for (Goods g : source) {
                String c = g.category;
                // Categories appear in first-seen catalog order, without duplicates; null or blank
                // categories get no chip.
                if (c != null && !c.trim().isEmpty() && !all.contains(c)) all.add(c);
            }
            int padH = (int) getResources().getDimension(R.dimen.sp_md);
            int minH = (int) getResources().getDimension(R.dimen.h_btn_sm);
            int gap = (int) getResources().getDimension(R.dimen.sp_xs);
            for (String label : all) {
                // The all-categories chip maps to null, so selecting it clears the filter.
                final String value = "全部".equals(label) ? null : label;
                // A chip is highlighted when its value equals the current selection, with null
                // matching the all-categories chip.
                boolean on = (value == null) ? (category[0] == null) : value.equals(category[0]);
                TextView chip = new TextView(this);
                chip.setText(label);
                chip.setTextSize(14);
                chip.setGravity(android.view.Gravity.CENTER);
                chip.setMinHeight(minH);
                chip.setPadding(padH, 0, padH, 0);
                chip.setBackgroundResource(on ? R.drawable.btn_primary : R.drawable.btn_neutral);
                chip.setTextColor(getColor(on ? R.color.text_on_brand : R.color.text_secondary));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, gap, 0);
                chip.setLayoutParams(lp);
                chip.setOnClickListener(x -> {
                    category[0] = value;
                    renderCats[0].run();
                    applyFilter[0].run();
                });
                boxCats.addView(chip);
            }
        };
        // 行点击：勾选 / 取消（已在明细的禁用 → 提示）
        lv.setOnItemClickListener((p, vv, pos, id) -> {
            // Positions index into shown, the filtered list, not into source.
            if (pos < 0 || pos >= shown.size()) return;
            Goods g = shown.get(pos);
            // Rows already in the lines only give a toast and cannot be ticked.
            if (inLines.contains(g.barcode)) {
                toast("「" + g.displayName() + "」已在明细中");
                return;
            }
            // Toggles the barcode in or out of the ticked set.
            if (checked.contains(g.barcode)) checked.remove(g.barcode);
            else checked.add(g.barcode);
            ad.notifyDataSetChanged();
            refreshCount.run();
        });
        // Select-all ticks only the goods visible under the current category and skips those
        // already in the lines.
        btnSelAll.setOnClickListener(x -> {
            for (Goods g : shown) {
                if (!inLines.contains(g.barcode)) checked.add(g.barcode);
            }
            ad.notifyDataSetChanged();
            refreshCount.run();
        });
        btnClear.setOnClickListener(x -> {
            checked.clear();
            ad.notifyDataSetChanged();
            refreshCount.run();
        });
        // Adds in catalog order, not tick order; ticked goods hidden by the current category
        // filter are still added.
        btnAdd.setOnClickListener(x -> {
            int added = 0, skipped = 0;
            for (Goods g : source) {
                if (!checked.contains(g.barcode)) continue;
                boolean dup = false;
                for (EditLine it : lines) {
                    // Checks the live lines again, since a line may have gained this barcode after
                    // the dialog opened.
                    if (g.barcode.equals(it.barcode)) { dup = true; break; }
                }
                if (dup) { skipped++; continue; }
                EditLine it = new EditLine();
                it.barcode = g.barcode;
                it.name = g.name;
                // Each added line starts at quantity 1 with the lastOrCost price.
                it.qty = 1;
                it.price = lastOrCost(g);
                lines.add(it);
                added++;
            }
            // The dialog stays open when nothing was added, so the user can change the selection.
            if (added > 0) {
                lastSource = "批量选品";
                renderLines();
                scheduleDraftSave();
                dlg.dismiss();
            }
            toast(added > 0 ? "已加入 " + added + " 项"
                    + (skipped > 0 ? "，跳过已在明细 " + skipped + " 项" : "")
                    : (skipped > 0 ? "所勾选商品均已在明细中" : "请先勾选商品"));
        });

        // The dialog is shown before the first render so the chips and list fill a visible view.
        dlg.show();
        renderCats[0].run();
        applyFilter[0].run();
        refreshCount.run();
        // An empty catalog is loaded here; the result refreshes both the shared catalog and this
        // dialog's source.
        if (source.isEmpty()) {
            PosApp.exec(() -> {
                try {
                    List<Goods> all = goodsRepo.list(null, null, "normal");
                    runOnUiThread(() -> {
                        catalog.clear();
                        catalog.addAll(all);
                        source.clear();
                        source.addAll(all);
                        renderCats[0].run();
                        applyFilter[0].run();
                    });
                } catch (ApiException e) {
                    runOnUiThread(() -> tvEmpty.setText("商品档案加载失败：" + e.getMessage()));
                }
            });
        }
    }

    /** 批量选品复选行适配器：已在明细中的行置灰。 */
    private class BatchPickAdapter extends android.widget.BaseAdapter {
        /**
         * The list, the ticked set and the in-lines set are the dialog's own objects, so changes
         * made there show after notifyDataSetChanged.
         */
        private final java.util.List<Goods> data;
        private final java.util.Set<String> checked;
        private final java.util.Set<String> inLines;
        BatchPickAdapter(java.util.List<Goods> data, java.util.Set<String> checked, java.util.Set<String> inLines) {
            this.data = data; this.checked = checked; this.inLines = inLines;
        }
        @Override public int getCount() { return data.size(); }
        @Override public Object getItem(int p) { return data.get(p); }
        @Override public long getItemId(int p) { return p; }
        /**
         * Recycled views are refilled completely, so alpha, tick and texts are all reset for the
         * new row.
         */
        @Override public View getView(int p, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_batch_pick, parent, false);
            }
            Goods g = data.get(p);
            boolean already = inLines.contains(g.barcode);
            // Goods already in the lines are drawn at 45% opacity.
            convertView.setAlpha(already ? 0.45f : 1.0f);
            android.widget.CheckBox cb = convertView.findViewById(R.id.cbBatch);
            // A row already in the lines always shows unticked, even if its barcode is in the
            // ticked set.
            cb.setChecked(!already && checked.contains(g.barcode));
            ((TextView) convertView.findViewById(R.id.tvBatchName)).setText(g.displayName());
            ((TextView) convertView.findViewById(R.id.tvBatchMeta)).setText(
                    g.barcode + " · 库存 " + trimNum(g.stockQty)
                            + " · 成本 ¥" + money(g.costPrice)
                            + (already ? " · 已在明细" : ""));
            return convertView;
        }
    }

    /**
     * A lastInPrice of 0 or more is used as-is, including 0; otherwise cost is used, clamped to 0.
     * lastInPrice −1 with cost 4.2 gives 4.2.
     */
    private static double lastOrCost(Goods g) {
        return g.lastInPrice >= 0 ? g.lastInPrice : Math.max(0, g.costPrice);
    }

    /** 数量与单价确认回调。 */
    private interface QtyPriceCallback { void onOk(double qty, double price); }

    /**
     * Purchase version with the default title and button text; the return flow calls the full form
     * with its own labels.
     */
    private void askQtyPrice(Goods g, double defQty, double defPrice, QtyPriceCallback cb) {
        askQtyPrice("数量与采购价", "加入明细", g, defQty, defPrice, cb);
    }

    /** 弹窗收集数量与进价（预填，可修改）；标题/确认按钮可自定义（退货复用）。 */
    private void askQtyPrice(String title, String positiveText,
                             Goods g, double defQty, double defPrice, QtyPriceCallback cb) {
        // Prefills both fields and selects the quantity text, so typing replaces the default
        // straight away.
        View v = getLayoutInflater().inflate(R.layout.dialog_qty_price, null);
        ((TextView) v.findViewById(R.id.tvDlgName)).setText(g.displayName() + "  " + g.barcode);
        EditText etQty = v.findViewById(R.id.etDlgQty);
        EditText etPrice = v.findViewById(R.id.etDlgPrice);
        etQty.setText(trimNum(defQty));
        etPrice.setText(trimNum(defPrice));
        InputTaps.selectAllOnTap(etQty);
        InputTaps.selectAllOnTap(etPrice);
        // The positive button gets a null listener here and the real one in onShow, so a failed
        // check does not close the dialog.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(v)
                .setPositiveButton(positiveText, null)
                .setNegativeButton("取消", null)
                .create();
        dlg.setOnShowListener(d -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
                double qty = parseNum(etQty.getText().toString());
                double price = parseNum(etPrice.getText().toString());
                // A quantity of 0, blank or invalid text keeps the dialog open with a message.
                if (qty <= 0) { toast("数量必须大于 0"); return; }
                // A negative price is raised to 0 rather than rejected.
                if (price < 0) price = 0;
                // The dialog closes before the callback, so the callback can open another dialog.
                dlg.dismiss();
                cb.onOk(qty, price);
            });
            // Focus and selection are set in onShow, when the view is attached and can take focus.
            etQty.requestFocus();
            etQty.setSelection(0, etQty.getText().length());
        });
        dlg.show();
    }

    // ---------------- 进货 · 供应商选择（档案选择或手动输入） ----------------

    private void showSupplierPicker() {
        // Dialog for choosing the purchase supplier; its three buttons switch to manual input,
        // clear the choice, or cancel.
        View v = getLayoutInflater().inflate(R.layout.dialog_search_list, null);
        EditText etSearch = v.findViewById(R.id.etPickSearch);
        etSearch.setHint("供货商名称 / 联系人 / 电话");
        ListView lv = v.findViewById(R.id.lvPickResult);
        TextView tvEmpty = v.findViewById(R.id.tvPickEmpty);
        List<SupplierRepository.Supplier> hits = new ArrayList<>();
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv.setAdapter(ad);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("选择供货商（选中后应付款自动挂账）")
                .setView(v)
                .setPositiveButton("手动输入", (d, w) -> showManualSupplierInput())
                .setNeutralButton("清除", (d, w) -> applySupplierPick(0, ""))
                .setNegativeButton("取消", null)
                .create();
        // Shares the reload array pattern and the shared pickSearchTask with the other pickers.
        final Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            String kw = etSearch.getText().toString().trim();
            PosApp.exec(() -> {
                try {
                    // The supplier list call receives the keyword as typed, including "" on first
                    // open.
                    List<SupplierRepository.Supplier> list = supplierRepo.list(kw);
                    runOnUiThread(() -> {
                        hits.clear();
                        hits.addAll(list);
                        ad.clear();
                        for (SupplierRepository.Supplier s : list) {
                            // A payable is shown only above 0.005, so half-cent leftovers and
                            // prepaid balances are hidden.
                            ad.add(s.name
                                    + (s.contact != null && !s.contact.trim().isEmpty() ? "   " + s.contact.trim() : "")
                                    + (s.payable > 0.005 ? "   应付 ¥" + money(s.payable) : ""));
                        }
                        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        tvEmpty.setText(kw.isEmpty() ? "暂无供货商档案，可点「手动输入」或到主菜单「供货商」建档" : "无匹配供货商");
                    });
                } catch (ApiException e) {
                    runOnUiThread(() -> toast("读取供货商失败：" + e.getMessage()));
                }
            });
        };
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (pickSearchTask != null) debounce.removeCallbacks(pickSearchTask);
                pickSearchTask = reload[0];
                debounce.postDelayed(pickSearchTask, 250);
            }
        });
        lv.setOnItemClickListener((p, vv, pos, id) -> {
            if (pos < 0 || pos >= hits.size()) return;
            SupplierRepository.Supplier s = hits.get(pos);
            // A pick from the list links the supplier id, which submit sends with the purchase.
            applySupplierPick(s.id, s.name);
            dlg.dismiss();
        });
        dlg.show();
        reload[0].run();
    }

    /** 手动输入供应商（不建档，仅本单记录）。 */
    private void showManualSupplierInput() {
        // Free-text supplier name with id 0, so the purchase is not linked to a supplier record.
        android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("供货商名称（不建档，仅本单记录）");
        // Prefilled with the current supplier text so it can be edited rather than retyped.
        et.setText(etSupplier.getText().toString().trim());
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("手动输入供货商")
                .setView(et)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        dlg.setOnShowListener(w -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            // A blank entry is accepted and clears the supplier field.
            applySupplierPick(0, et.getText().toString().trim());
            dlg.dismiss();
        }));
        dlg.show();
        et.requestFocus();
        et.setSelection(et.getText().length());
    }

    /** 选中/清除供应商：写入单头 + 当前选中 id 供提交回写。 */
    private void applySupplierPick(long id, String name) {
        // The id and name are stored before setText, because the supplier watcher compares the
        // text with selectedSupplierName; an empty name is stored as null, so the watcher then
        // resets the id to 0.
        selectedSupplierId = id;
        selectedSupplierName = (name == null || name.isEmpty()) ? null : name;
        etSupplier.setText(name == null ? "" : name);
        scheduleDraftSave();
    }

    private void submit() {
        // Lines are checked first; with no lines nothing else is validated.
        if (lines.isEmpty()) {
            toast("请先添加明细：右侧输入商品首字母选品");
            return;
        }
        String supplier = etSupplier.getText().toString().trim();
        // 供应商必填：为空则引导选择
        if (supplier.isEmpty()) {
            // An empty supplier opens the picker straight away.
            toast("请先选择供应商（必填）");
            showSupplierPicker();
            return;
        }
        List<PurchaseRepository.BatchItem> items = new ArrayList<>();
        // Tracks barcodes already accepted, to reject a second line for the same goods.
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            EditLine it = lines.get(i);
            int row = i + 1;
            // Rows are validated in order and the first failure stops submission with that row's
            // number.
            if (it.barcode == null || it.barcode.trim().isEmpty()) {
                toast("第 " + row + " 行未匹配商品，请点「匹配」选择档案");
                return;
            }
            // Quantity must be above 0, so an untouched row with an empty quantity blocks
            // submission.
            if (it.qty <= 0) {
                toast("第 " + row + " 行数量未填（需大于 0）");
                return;
            }
            if (it.price < 0) {
                toast("第 " + row + " 行进价不能为负");
                return;
            }
            // 同一商品不允许分行重复提交
            if (!seen.add(it.barcode)) {
                // Duplicate lines are not merged automatically; the user must combine them.
                toast("第 " + row + " 行商品与前面重复，请合并数量后提交");
                return;
            }
            items.add(new PurchaseRepository.BatchItem(it.barcode, it.qty, it.price));
        }
        // Remark, source and supplier id are copied on the UI thread before the worker starts, so
        // later edits do not change the request.
        String remark = etRemark.getText().toString().trim();
        String source = lastSource;
        long supplierId = selectedSupplierId;
        // The button stays disabled until the server answers, which blocks a second submission of
        // the same lines.
        btnSubmit.setEnabled(false);
        PosApp.exec(() -> {
            try {
                PurchaseRepository.BatchResult r =
                        purchaseRepo.stockInBatch(supplierId, supplier, source, remark, items);
                runOnUiThread(() -> {
                    // Re-enabled before the result dialog, so the button works again whichever
                    // choice is made.
                    btnSubmit.setEnabled(true);
                    toast("入库成功：" + r.orderNo);
                    new AlertDialog.Builder(this)
                            .setTitle("入库成功")
                            .setMessage("单号：" + r.orderNo
                                    + "\n共 " + r.itemCount + " 项 / " + trimNum(r.totalQty)
                                    + " / 金额 ¥" + money(r.totalAmount)
                                    + "\n库存与成本已更新，可在「库存流水」核对")
                            .setPositiveButton("继续入库", (d, w) -> {
                                // Continuing clears the lines and remark but keeps the supplier
                                // for the next order.
                                lines.clear();
                                etRemark.setText("");
                                lastSource = "手工选品";
                                // clearDraft cancels any pending save and deletes the file, so the
                                // submitted lines do not come back on the next start.
                                clearDraft();
                                renderLines();
                                etQuickInput.requestFocus();
                                toast("明细已清空，可继续选品入库");
                            })
                            .setNegativeButton("返回", (d, w) -> {
                                // The back choice finishes the activity; since lines is already
                                // empty, the save in onStop finds an empty draft and deletes the
                                // file.
                                lines.clear();
                                clearDraft();
                                finish();
                            })
                            .show();
                });
            } catch (ApiException e) {
                // On failure the lines and draft stay untouched so the user can retry.
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    toast("入库失败：" + e.getMessage());
                });
            }
        });
    }

    // ---------------- 进货 · 明细临时保存（崩溃/停机丢失兜底） ----------------

    /** 500ms debounce 落盘（连续输入不放大 IO）。 */
    private void scheduleDraftSave() {
        // Nothing is scheduled before onCreate sets uiReady, so restoring fields does not write
        // the draft back.
        if (!uiReady) return;
        if (draftSaveTask != null) debounce.removeCallbacks(draftSaveTask);
        // Each call replaces the pending task, so only the last change within 500 ms triggers a
        // write.
        draftSaveTask = this::saveDraftNow;
        debounce.postDelayed(draftSaveTask, 500);
    }


    /** 原子落盘：写 .tmp 后 renameTo 覆盖正式文件，中途被杀不会留半截/空文件。 */
    private void saveDraftNow() {
        // Writes the current draft, or removes the stored file when there is nothing to keep.
        File f = new File(getFilesDir(), DRAFT_FILE);
        PurchaseDraft d = snapshotDraft();
        // An empty snapshot deletes the stored file instead of writing an empty draft.
        if (d.isEmpty()) { // 草稿为空：删除已存文件，不保存
            if (f.exists()) f.delete();
            return;
        }
        // The JSON goes to a temporary file first, so a process killed mid-write leaves the
        // previous draft intact.
        File tmp = new File(getFilesDir(), DRAFT_FILE + ".tmp");
        try (OutputStreamWriter w = new OutputStreamWriter(
                new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            // Written as UTF-8 so Chinese names read back the same in readDraftText.
            w.write(d.toJson());
        } catch (Exception ignored) {
            return; // 保存失败属容错，不打断业务
        }
        // If the rename fails, the old file is deleted and the rename retried; if that also fails,
        // the temp file is removed and no draft remains.
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) tmp.delete();
        }
    }

    private void clearDraft() {
        // A pending save is cancelled first, otherwise it could write the draft back after the
        // files are deleted.
        if (draftSaveTask != null) {
            debounce.removeCallbacks(draftSaveTask);
            draftSaveTask = null;
        }
        File f = new File(getFilesDir(), DRAFT_FILE);
        if (f.exists()) f.delete();
        File tmp = new File(getFilesDir(), DRAFT_FILE + ".tmp");
        if (tmp.exists()) tmp.delete();
    }

    /**
     * Copies the current lines and header fields into a PurchaseDraft; the savedAt text is the
     * local time without fractional seconds.
     */
    private PurchaseDraft snapshotDraft() {
        PurchaseDraft d = new PurchaseDraft();
        for (EditLine it : lines) {
            PurchaseDraft.Line l = new PurchaseDraft.Line();
            l.raw = it.raw;
            l.notes = it.notes;
            l.barcode = it.barcode;
            l.name = it.name;
            l.qty = it.qty;
            l.price = it.price;
            d.lines.add(l);
        }
        // Stores the trimmed supplier text together with the linked id, and restoreDraft only
        // re-links the id when the name is non-empty.
        d.supplier = etSupplier.getText().toString().trim();
        d.supplierId = selectedSupplierId;
        d.remark = etRemark.getText().toString().trim();
        d.source = lastSource;
        d.savedAt = java.time.LocalDateTime.now().withNano(0).toString();
        return d;
    }

    private void restoreDraft() {
        String json = readDraftText();
        // A missing or unreadable file gives null text, and a null or empty draft means nothing is
        // restored.
        PurchaseDraft d = PurchaseDraft.fromJson(json);
        if (d == null || d.isEmpty()) return;

        for (PurchaseDraft.Line l : d.lines) {
            EditLine it = new EditLine();
            it.raw = l.raw;
            it.notes = l.notes;
            it.barcode = l.barcode;
            it.name = l.name;
            it.qty = l.qty;
            it.price = l.price;
            lines.add(it);
        }
        // The supplier watcher fires here but does nothing, because the id is still 0 and uiReady
        // is false.
        etSupplier.setText(d.supplier);
        etRemark.setText(d.remark);
        // 恢复已选供应商档案 id
        if (d.supplierId > 0 && d.supplier != null && !d.supplier.trim().isEmpty()) {
            selectedSupplierId = d.supplierId;
            selectedSupplierName = d.supplier.trim();
        }
        // A saved source label is kept; a missing one leaves the manual default.
        if (d.source != null && !d.source.isEmpty()) lastSource = d.source;
        tvTips.setText("已恢复上次未提交的明细 " + d.lines.size()
                + " 项（提交成功后自动清空）");
    }

    /**
     * Reads the draft as UTF-8; readLine drops line breaks, so the lines are joined without them.
     */
    private String readDraftText() {
        File f = new File(getFilesDir(), DRAFT_FILE);
        if (!f.exists()) return null;
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String l;
            while ((l = r.readLine()) != null) sb.append(l);
            return sb.toString();
        } catch (Exception e) {
            // A read error is treated as having no draft.
            return null; // 容错：草稿损坏当作无，不打断用户
        }
    }

    private void confirmClearDraft() {
        // Nothing to clear when there are no lines and the supplier is blank; a remark alone does
        // not count.
        if (lines.isEmpty() && etSupplier.getText().toString().trim().isEmpty()) {
            toast("当前没有未提交的明细");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("清空本次明细？")
                .setMessage("将清除明细 " + lines.size() + " 项及已保存的草稿，不可恢复")
                .setPositiveButton("清空", (d, w) -> {
                    // Clears the lines, supplier link, remark and source, then deletes the draft
                    // files.
                    lines.clear();
                    etSupplier.setText("");
                    selectedSupplierId = 0; selectedSupplierName = null;
                    etRemark.setText("");
                    lastSource = "手工选品";
                    clearDraft();
                    renderLines();
                    tvTips.setText("右侧输入商品首字母选品入单，逐行核对数量与采购价");
                    toast("已清空");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ---------------- 盘点 ----------------

    private void addCheckItem() {
        // The barcode is read from the check field, trimmed; blank input only gives a toast.
        String barcode = text(R.id.etCheckBarcode);
        if (barcode.isEmpty()) {
            toast("请扫描或输入商品条码");
            return;
        }
        // 已有一个录入弹窗挂起或正在查询时，拒绝再触发，等待当前完成
        if (checkAddBusy || (checkQtyDlg != null && checkQtyDlg.isShowing())) return;
        // A barcode already in the pending check list is rejected before any lookup.
        for (StockRepository.CheckItem it : pendingCheck) {
            if (it.barcode.equals(barcode)) {
                toast("该条码已在盘点单中");
                return;
            }
        }
        // 异步查档，弹窗录入数量后才真正入盘；并发过程中防重复弹窗
        checkAddBusy = true;
        PosApp.exec(() -> {
            try {
                // The barcode lookup comes first; if it finds nothing, a "normal" goods list
                // search with the same text is tried.
                GoodsRepository.LookupResult lk = goodsRepo.lookup(barcode);
                if (lk.exists) {
                    List<Goods> matched = lk.goods;
                    runOnUiThread(() -> {
                        checkAddBusy = false;
                        // One match goes straight to the quantity dialog; several matches open a
                        // picker that leads to the same dialog.
                        if (matched.size() == 1) {
                            showCheckQtyDialog(matched.get(0));
                        } else {
                            showGoodsPicker(matched, this::showCheckQtyDialog);
                        }
                    });
                    return;
                }
                // This fallback search can return goods whose barcode only partly matches, hence
                // the picker when there are several.
                List<Goods> hit = goodsRepo.list(barcode, null, "normal");
                runOnUiThread(() -> {
                    checkAddBusy = false;
                    // Neither lookup found anything, so only a toast is shown.
                    if (hit.isEmpty()) {
                        toast("未找到该商品");
                    } else if (hit.size() == 1) {
                        showCheckQtyDialog(hit.get(0));
                    } else {
                        showGoodsPicker(hit, this::showCheckQtyDialog);
                    }
                });
            } catch (ApiException e) {
                // Reset on the worker thread; the field is volatile so the UI thread sees the new
                // value.
                checkAddBusy = false;
                showError(e.getMessage());
            }
        });
    }

    /** 单一弹窗实例录入实盘数量；弹出后主动拉起软键盘。 */
    private void showCheckQtyDialog(Goods g) {
        // 已有弹窗挂起（并发守卫兜底）：拒绝二次弹出，防止多个弹窗打架
        if (checkQtyDlg != null && checkQtyDlg.isShowing()) return;
        // One quantity dialog at a time: checkQtyDlg holds it while shown and is cleared on
        // dismiss.
        View v = getLayoutInflater().inflate(R.layout.dialog_check_qty, null);
        ((TextView) v.findViewById(R.id.tvCheckDlgName)).setText(g.displayName() + "  " + g.barcode);
        EditText etQty = v.findViewById(R.id.etCheckDlgQty);
        InputTaps.selectAllOnTap(etQty);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("录入实盘数量")
                .setView(v)
                .setPositiveButton("加入盘点单", null) // 手动绑定以便校验失败不关闭
                .setNegativeButton("取消", null)
                .create();
        // Stored before showing so addCheckItem and this method refuse a second dialog while this
        // one is up.
        checkQtyDlg = dlg;
        dlg.setOnShowListener(d -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
                // parseQty returns null for blank, negative or non-numeric text, and 0 is a valid
                // count.
                Double qty = parseQty(etQty.getText().toString());
                if (qty == null) { // 空或负数=非法；实盘 0 合法（盘清/盘亏走这里）
                    toast("请输入实盘数量（可为 0）");
                    return;
                }
                // appendCheckItem checks for duplicates again, since the list may have changed
                // while the dialog was open.
                appendCheckItem(g, qty);
                dlg.dismiss();
            });
            etQty.requestFocus();
            // The keyboard request is posted so it runs after the field has taken focus in the
            // shown dialog.
            etQty.post(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(etQty, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        // Runs on cancel and on confirm alike, clearing the reference and returning focus to the
        // scan field.
        dlg.setOnDismissListener(d -> {
            checkQtyDlg = null;
            // 回到扫码框持焦，便于手持扫描连续作业
            etCheckBarcode.requestFocus();
        });
        dlg.show();
    }

    /** 实盘数量解析：空/负数/非数字=null（非法）；0 合法（允许录 0 盘清）。 */
    private static Double parseQty(String s) {
        // "0" gives 0.0, "-1" gives null, "abc" gives null, and surrounding spaces are trimmed
        // first.
        if (s == null || s.trim().isEmpty()) return null;
        try {
            double v = Double.parseDouble(s.trim());
            return v < 0 ? null : v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Appends one counted item and clears the scan field for the next code.
     */
    private void appendCheckItem(Goods g, double qty) {
        // 入盘前复核，避免同一条码重复
        for (StockRepository.CheckItem it : pendingCheck) {
            if (it.barcode.equals(g.barcode)) {
                toast("该条码已在盘点单中");
                return;
            }
        }
        // The display name is stored with the item so the list can show it without another lookup.
        pendingCheck.add(new StockRepository.CheckItem(g.barcode, g.displayName(), qty));
        renderCheckItems();
        ((EditText) findViewById(R.id.etCheckBarcode)).setText("");
        etCheckBarcode.requestFocus();
    }

    /**
     * Rebuilds the pending check rows, or a hint row when the list is empty.
     */
    private void renderCheckItems() {
        boxCheckItems.removeAllViews();
        if (pendingCheck.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setPadding(24, 40, 24, 40);
            tv.setTextColor(getColor(R.color.text_hint));
            tv.setTextSize(14);
            tv.setText("扫描或输入条码与实盘数量，加入盘点单");
            boxCheckItems.addView(tv);
            return;
        }
        for (StockRepository.CheckItem it : pendingCheck) {
            View row = getLayoutInflater().inflate(R.layout.item_check_item, boxCheckItems, false);
            ((TextView) row.findViewById(R.id.tvCheckRowBarcode)).setText(it.barcode);
            ((TextView) row.findViewById(R.id.tvCheckRowName)).setText(it.name == null ? "" : it.name);
            ((TextView) row.findViewById(R.id.tvCheckRowQty)).setText(fmt(it.actualQty));
            boxCheckItems.addView(row);
        }
    }

    /**
     * Sends all pending counts in one call and shows the server's book-versus-actual result per
     * item.
     */
    private void submitCheck() {
        if (pendingCheck.isEmpty()) {
            toast("盘点单为空");
            return;
        }
        // A copy is sent, so the pending list can be changed during the request without changing
        // what was submitted.
        List<StockRepository.CheckItem> items = new ArrayList<>(pendingCheck);
        View btn = findViewById(R.id.btnCheckSubmit);
        // The button stays disabled until the server answers.
        btn.setEnabled(false);
        PosApp.exec(() -> {
            try {
                StockRepository.CheckResult r = stockRepo.stockCheck(items);
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    StringBuilder sb = new StringBuilder();
                    sb.append("盘点完成：共 ").append(r.checked).append(" 项，调整 ")
                            .append(r.adjusted).append(" 项\n");
                    for (StockRepository.CheckItemResult cr : r.results) {
                        sb.append(cr.name).append("：账面 ").append(fmt(cr.bookQty))
                                .append(" → 实盘 ").append(fmt(cr.actualQty));
                        // A positive diff is shown as a gain, a negative one as a loss with its
                        // absolute value, and 0 adds nothing.
                        if (cr.diff != 0) {
                            sb.append("（").append(cr.diff > 0 ? "盘盈 " : "盘亏 ")
                                    .append(fmt(Math.abs(cr.diff))).append("）");
                        }
                        sb.append('\n');
                    }
                    // The pending list is cleared only on success; after a failure the counts stay
                    // for a retry.
                    pendingCheck.clear();
                    renderCheckItems();
                    sb.append("\n可在「盘点记录」中查看历史盘点单");
                    new AlertDialog.Builder(this)
                            .setTitle("盘点结果")
                            .setMessage(sb.toString())
                            .setPositiveButton("确定", null)
                            .show();
                });
            } catch (ApiException e) {
                runOnUiThread(() -> btn.setEnabled(true));
                showError(e.getMessage());
            }
        });
    }

    // ---------------- 盘点记录 ----------------

    private void applyCheckDateRange(int dayOffset) {
        // Offset 0 gives today and −1 yesterday; both fields get the same date, so the query
        // covers one day.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, dayOffset);
        // Zero-padded year-month-day text, so loadCheckOrders can compare dates as strings.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(c.getTime());
        etCheckDateFrom.setText(day);
        etCheckDateTo.setText(day);
    }

    /** 按偏移天数把流水查询起止日期都设为同一天。 */
    private void applyFlowDateRange(int dayOffset) {
        // Same calculation as applyCheckDateRange, applied to the flow date fields.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, dayOffset);
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(c.getTime());
        etFlowDateFrom.setText(day);
        etFlowDateTo.setText(day);
    }

    private void loadCheckOrders() {
        String from = etCheckDateFrom.getText().toString().trim();
        String to = etCheckDateTo.getText().toString().trim();
        // Compared as text, which matches date order for zero-padded year-month-day values; the
        // check is skipped when either field is empty.
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0) {
            toast("起始日期不能晚于终止日期");
            return;
        }
        PosApp.exec(() -> {
            try {
                // At most 200 check orders are requested for the range.
                List<StockRepository.CheckOrderSummary> list = stockRepo.checks(from, to, 200);
                runOnUiThread(() -> {
                    checkLogAdapter.setData(list);
                    tvCheckLogEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    /**
     * Loads one check order and shows its lines in a dialog with a close button.
     */
    private void showCheckDetail(String checkNo) {
        PosApp.exec(() -> {
            try {
                StockRepository.CheckOrderDetail d = stockRepo.checkDetail(checkNo);
                runOnUiThread(() -> {
                    View v = getLayoutInflater().inflate(R.layout.dialog_check_detail, null);
                    ((TextView) v.findViewById(R.id.tvCheckDetailMeta)).setText(
                            d.checkNo + "   " + shortTime(d.createTime)
                                    + (d.operator == null || d.operator.isEmpty() ? "" : "   ·   操作:" + d.operator));
                    // With no lines, the empty text is shown and the list hidden; otherwise the
                    // list gets a CheckRecordAdapter over the items.
                    if (d.items.isEmpty()) {
                        v.findViewById(R.id.tvCheckDetailEmpty).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.lvCheckDetail).setVisibility(View.GONE);
                    } else {
                        ((ListView) v.findViewById(R.id.lvCheckDetail)).setAdapter(new CheckRecordAdapter(d.items));
                    }
                    ((TextView) v.findViewById(R.id.tvCheckDetailSummary)).setText(
                            "共 " + d.itemCount + " 条，调整 " + d.adjustedCount + " 条");
                    AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
                    v.findViewById(R.id.btnCheckDetailClose).setOnClickListener(x -> dlg.dismiss());
                    dlg.show();
                });
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    /**
     * 盘点记录明细行适配器（item_check_record）：账面 / 实盘 / 差异，差异按盘盈盘亏着色。
     */
    private class CheckRecordAdapter extends android.widget.BaseAdapter {
        /**
         * Adapter over the items of one check order, holding the list it was given.
         */
        private final java.util.List<StockRepository.CheckRecordItem> items;
        CheckRecordAdapter(java.util.List<StockRepository.CheckRecordItem> items) { this.items = items; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one, else inflates item_check_record.
            View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_check_record, parent, false);
            StockRepository.CheckRecordItem it = items.get(p);
            ((TextView) v.findViewById(R.id.tvRecName))
                    .setText(it.name == null || it.name.isEmpty() ? it.barcode : it.name);
            ((TextView) v.findViewById(R.id.tvRecBarcode)).setText(it.barcode);
            ((TextView) v.findViewById(R.id.tvRecBook)).setText(fmt(it.bookQty));
            ((TextView) v.findViewById(R.id.tvRecActual)).setText(fmt(it.actualQty));
            TextView tvDiff = v.findViewById(R.id.tvRecDiff);
            // A diff of 0 shows a dash in the secondary colour.
            if (it.diff == 0) {
                tvDiff.setText("—");
                tvDiff.setTextColor(getColor(R.color.text_secondary));
            } else {
                // Positive diffs get a "+" prefix and the success colour; negative ones keep fmt's
                // minus sign and get the danger colour.
                tvDiff.setText((it.diff > 0 ? "+" : "") + fmt(it.diff));
                tvDiff.setTextColor(getColor(it.diff > 0 ? R.color.success : R.color.danger));
            }
            return v;
        }
    }

    private class CheckLogAdapter extends RecyclerView.Adapter<CheckLogAdapter.VH> {
        private final java.util.List<StockRepository.CheckOrderSummary> items = new ArrayList<>();
        void setData(List<StockRepository.CheckOrderSummary> list) {
            // Replaces the rows and redraws everything; used by loadCheckOrders.
            items.clear(); items.addAll(list); notifyDataSetChanged();
        }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_check_order, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            StockRepository.CheckOrderSummary s = items.get(pos);
            h.tvCheckNo.setText(s.checkNo);
            h.tvCheckMeta.setText(shortTime(s.createTime)
                    + (s.operator == null || s.operator.isEmpty() ? "" : "   ·   操作:" + s.operator));
            h.tvCheckItems.setText(String.valueOf(s.itemCount));
            h.tvCheckAdjusted.setText(String.valueOf(s.adjustedCount));
            // A count of adjusted items above 0 is shown in the warning colour.
            h.tvCheckAdjusted.setTextColor(getColor(s.adjustedCount > 0 ? R.color.warning : R.color.text_secondary));
            // Tapping a row loads that check order's detail.
            h.itemView.setOnClickListener(v -> showCheckDetail(s.checkNo));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvCheckNo, tvCheckMeta, tvCheckItems, tvCheckAdjusted;
            VH(View v) {
                super(v);
                tvCheckNo = v.findViewById(R.id.tvCheckNo);
                tvCheckMeta = v.findViewById(R.id.tvCheckMeta);
                tvCheckItems = v.findViewById(R.id.tvCheckItems);
                tvCheckAdjusted = v.findViewById(R.id.tvCheckAdjusted);
            }
        }
    }

    // ---------------- 退货（单品退货） ----------------

    /** 单品退货：搜索商品（含已停用），弹窗收退货数量与单价。 */
    private void showRefundGoodsPicker() {
        // Picker for single-goods returns; it lists goods with the "all" filter, so disabled goods
        // can be returned too.
        View v = getLayoutInflater().inflate(R.layout.dialog_search_list, null);
        EditText etSearch = v.findViewById(R.id.etPickSearch);
        etSearch.setHint("商品名 / 首字母 / 条码（含已停用）");
        ListView lv = v.findViewById(R.id.lvPickResult);
        TextView tvEmpty = v.findViewById(R.id.tvPickEmpty);
        List<Goods> hits = new ArrayList<>();
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv.setAdapter(ad);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("添加退货商品（单品退货）")
                .setView(v)
                .setNegativeButton("取消", null)
                .create();
        final Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            String q = etSearch.getText().toString().trim();
            if (q.isEmpty()) {
                hits.clear();
                ad.clear();
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("输入关键字开始搜索");
                return;
            }
            PosApp.exec(() -> {
                try {
                    // The "all" filter includes disabled goods, which are marked in the label.
                    List<Goods> list = goodsRepo.list(q, null, "all");
                    runOnUiThread(() -> {
                        hits.clear();
                        hits.addAll(list);
                        ad.clear();
                        for (Goods g : list) {
                            ad.add(g.displayName() + "  " + g.barcode
                                    + (g.disabled ? "  [已停用]" : "")
                                    + "   库存 " + trimNum(g.stockQty));
                        }
                        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        tvEmpty.setText("无匹配商品");
                    });
                } catch (ApiException e) {
                    runOnUiThread(() -> toast("搜索失败：" + e.getMessage()));
                }
            });
        };
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (pickSearchTask != null) debounce.removeCallbacks(pickSearchTask);
                pickSearchTask = reload[0];
                debounce.postDelayed(pickSearchTask, 250);
            }
        });
        lv.setOnItemClickListener((p, vv, pos, id) -> {
            if (pos < 0 || pos >= hits.size()) return;
            Goods g = hits.get(pos);
            // The search dialog closes before the quantity dialog opens, so only one dialog is
            // shown.
            dlg.dismiss();
            // The default return price is lastOrCost, the same as for purchases.
            askQtyPrice("退货数量与单价", "加入退货明细", g, 1, lastOrCost(g),
                    (qty, price) -> addRefundGoods(g, qty, price));
        });
        dlg.show();
    }

    /** 加入单品退货行：已有同条码行则累加；管库存且不放行负库存时以库存封顶。 */
    private void addRefundGoods(Goods g, double qty, double price) {
        // With negative stock not allowed and stock tracked, the cap is stock floored at 0: stock
        // 12.5 gives 12.5, stock −3 gives 0. Otherwise the cap is 999999.
        double limit = (allowNegativeStock != 1 && g.manageStock) ? Math.max(0, g.stockQty) : 999999;
        // Falls back to the barcode when the display name is null or empty.
        String label = g.displayName() != null && !g.displayName().isEmpty() ? g.displayName() : g.barcode;
        for (RefundLine rl : refundLines) {
            // A line for the same barcode is merged even if it came from an original order, and is
            // checked against that line's own cap and label.
            if (rl.barcode.equals(g.barcode)) {
                double merged = rl.qty + qty;
                // With cap 10 and 6 already entered, adding 5 gives 11 > 10 and is refused; the
                // 1e-9 margin allows float noise such as 10.0000000001.
                if (merged > rl.refundable + 1e-9) {
                    toast("「" + label + "」累计退货数量超过" + rl.limitLabel
                            + "（" + trimNum(rl.refundable) + "）");
                    return;
                }
                rl.qty = merged;
                // The latest price replaces the line's earlier price.
                rl.price = price;
                renderRefundLines();
                return;
            }
        }
        // New lines are checked against the stock cap computed above.
        if (qty > limit + 1e-9) {
            toast("「" + label + "」退货数量超过库存（" + trimNum(limit) + "）");
            return;
        }
        RefundLine rl = new RefundLine();
        rl.barcode = g.barcode;
        rl.name = label;
        rl.refundable = limit;
        rl.qty = qty;
        rl.price = price;
        // Labels the cap as stock so messages and the row text name where the limit came from.
        rl.limitLabel = "库存";
        refundLines.add(rl);
        renderRefundLines();
    }

    // ---------------- 退货（按原入库单退货） ----------------

    /** 弹窗选原入库单，载入可退明细（原入库单不动）。 */
    private void showRefundOrderPicker() {
        // Dialog for picking the original purchase order to return against; choosing one loads it
        // through loadRefundOrder.
        View v = getLayoutInflater().inflate(R.layout.dialog_search_list, null);
        EditText etSearch = v.findViewById(R.id.etPickSearch);
        etSearch.setHint("输入单号 / 供应商过滤");
        ListView lv = v.findViewById(R.id.lvPickResult);
        TextView tvEmpty = v.findViewById(R.id.tvPickEmpty);
        List<PurchaseRepository.OrderSummary> hits = new ArrayList<>();
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv.setAdapter(ad);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("选择原入库单（载入可退明细）")
                .setView(v)
                .setNegativeButton("取消", null)
                .create();
        final Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            String kw = etSearch.getText().toString().trim();
            PosApp.exec(() -> {
                try {
                    List<PurchaseRepository.OrderSummary> list = purchaseRepo.orders(100, kw);
                    runOnUiThread(() -> {
                        hits.clear();
                        hits.addAll(list);
                        ad.clear();
                        for (PurchaseRepository.OrderSummary s : list) {
                            ad.add(s.orderNo + "   " + (s.supplier == null ? "" : s.supplier)
                                    + "   " + s.itemCount + " 项 ¥" + money(s.totalAmount)
                                    + "   " + shortTime(s.createTime));
                        }
                        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        tvEmpty.setText(kw.isEmpty() ? "暂无入库单" : "无匹配单据");
                    });
                } catch (ApiException e) {
                    runOnUiThread(() -> toast("读取入库单失败：" + e.getMessage()));
                }
            });
        };
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (pickSearchTask != null) debounce.removeCallbacks(pickSearchTask);
                pickSearchTask = reload[0];
                debounce.postDelayed(pickSearchTask, 250);
            }
        });
        lv.setOnItemClickListener((p, vv, pos, id) -> {
            if (pos < 0 || pos >= hits.size()) return;
            dlg.dismiss();
            // The dialog closes before the order loads, and errors are shown by toast.
            loadRefundOrder(hits.get(pos).orderNo);
        });
        dlg.show();
        reload[0].run();
    }

    /**
     * 载入原入库单明细作为退货行：可退量 = 原入库量 − 该单历史退货累计
     * （最多汇总 20 张关联退货单）。
     */
    private void loadRefundOrder(String orderNo) {
        // Builds return lines from one order, where each line's cap is its ordered quantity minus
        // everything already returned against that order.
        PosApp.exec(() -> {
            try {
                PurchaseRepository.OrderDetail d = purchaseRepo.orderDetail(orderNo);
                if (d.items.isEmpty()) {
                    runOnUiThread(() -> toast("该单据没有明细，无法退货"));
                    return;
                }
                // Quantity already returned per barcode, summed over earlier return documents for
                // this order.
                Map<String, Double> refunded = new HashMap<>();
                int scanned = 0;
                // Requests up to 200 returns filtered by order number, then keeps only those whose
                // order number matches exactly.
                for (PurchaseRepository.RefundSummary rs : purchaseRepo.refunds(200, orderNo)) {
                    if (rs.orderNo == null || !rs.orderNo.equals(orderNo)) continue;
                    // Post-increment lets 20 matching documents through and stops at the 21st, so
                    // older returns beyond that are not subtracted.
                    if (scanned++ >= 20) break;
                    // One detail request per return document; every line adds its quantity to its
                    // barcode's total.
                    for (PurchaseRepository.RefundLineItem li : purchaseRepo.refundDetail(rs.refundNo).items) {
                        Double cur = refunded.get(li.barcode);
                        refunded.put(li.barcode, (cur == null ? 0 : cur) + li.qty);
                    }
                }
                // The info text is built on the worker from the loaded detail and set on the UI
                // thread below.
                String infoText = "原单 " + orderNo + "   " + (d.supplier == null ? "" : d.supplier)
                        + "   共 " + d.items.size() + " 项，填写退货数量与单价后提交";
                runOnUiThread(() -> {
                    // The return header state is replaced on the UI thread, together with the
                    // lines.
                    refundOrderNo = orderNo;
                    refundSupplierId = d.supplierId;
                    refundSupplier = d.supplier;
                    // Any earlier return lines, including single-goods lines, are discarded.
                    refundLines.clear();
                    for (PurchaseRepository.OrderItem oi : d.items) {
                        RefundLine rl = new RefundLine();
                        rl.barcode = oi.barcode;
                        rl.name = oi.name;
                        Double done = refunded.get(oi.barcode);
                        // Ordered 10 with 3.3 and 2.2 returned gives 4.5 after round3; if more was
                        // returned than ordered, the cap is 0.
                        rl.refundable = Math.max(0, round3(oi.qty - (done == null ? 0 : done)));
                        // Price comes from the original order and qty starts at 0, so no line is
                        // sent until the user fills it in.
                        rl.price = oi.inPrice;
                        refundLines.add(rl);
                    }
                    ((TextView) findViewById(R.id.tvRefundOrderInfo)).setText(infoText);
                    renderRefundLines();
                    toast("已载入 " + d.items.size() + " 行，填写退货数量后提交");
                });
            } catch (ApiException e) {
                runOnUiThread(() -> toast("载入单据失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Rebuilds the return rows; each row's fields write straight into its RefundLine.
     */
    private void renderRefundLines() {
        boxRefundLines.removeAllViews();
        if (refundLines.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setPadding(24, 40, 24, 40);
            tv.setTextColor(getColor(R.color.text_hint));
            tv.setTextSize(14);
            tv.setText("点「选择原入库单」按单退货，或点「添加商品」直接退单品");
            boxRefundLines.addView(tv);
            updateRefundTotals();
            return;
        }
        for (RefundLine it : refundLines) {
            View row = getLayoutInflater().inflate(R.layout.item_refund_line, boxRefundLines, false);
            ((TextView) row.findViewById(R.id.tvRefundName))
                    .setText(it.name != null && !it.name.isEmpty() ? it.name : it.barcode);
            ((TextView) row.findViewById(R.id.tvRefundBarcode)).setText("货号 " + it.barcode);
            ((TextView) row.findViewById(R.id.tvRefundable)).setText(it.limitLabel + " " + trimNum(it.refundable));
            EditText etQty = row.findViewById(R.id.etRefundQty);
            EditText etPrice = row.findViewById(R.id.etRefundPrice);
            TextView tvAmount = row.findViewById(R.id.tvRefundAmount);
            etQty.setText(it.qty > 0 ? trimNum(it.qty) : "");
            etPrice.setText(trimNum(it.price));
            InputTaps.selectAllOnTap(etQty);
            InputTaps.selectAllOnTap(etPrice);
            // Both fields are re-read on every change, so editing either one recomputes quantity,
            // price and amount together.
            TextSink recalc = s -> {
                // Negative input is stored as 0, which makes that line count as not returned,
                // although the field still shows the typed text.
                it.qty = Math.max(0, parseNum(etQty.getText().toString()));
                it.price = Math.max(0, parseNum(etPrice.getText().toString()));
                tvAmount.setText("¥" + money(it.qty * it.price));
                updateRefundTotals();
            };
            // The same recalculation handles both fields.
            etQty.addTextChangedListener(simpleWatcher(recalc));
            etPrice.addTextChangedListener(simpleWatcher(recalc));
            tvAmount.setText("¥" + money(it.qty * it.price));
            boxRefundLines.addView(row);
        }
        updateRefundTotals();
    }

    /**
     * Counts and sums only lines with qty above 0, like updateTotals for purchases.
     */
    private void updateRefundTotals() {
        int n = 0;
        double amt = 0;
        for (RefundLine it : refundLines) {
            if (it.qty > 0) {
                n++;
                amt += it.qty * it.price;
            }
        }
        ((TextView) findViewById(R.id.tvRefundTotals)).setText("合计 " + n + " 项 / ¥" + money(amt));
    }

    /**
     * Sends the filled return lines as one return document, linked to the original order when one
     * was loaded.
     */
    private void submitRefund() {
        if (refundLines.isEmpty()) {
            toast("请先点「选择原入库单」或「添加商品」添加退货明细");
            return;
        }
        List<PurchaseRepository.RefundItem> items = new ArrayList<>();
        for (int i = 0; i < refundLines.size(); i++) {
            RefundLine it = refundLines.get(i);
            int row = i + 1;
            // Lines with no quantity are skipped rather than rejected, so an order can be returned
            // in part.
            if (it.qty <= 0) continue; // 未填数量的行不退
            // The first line over its cap stops submission, with its row number, cap name and cap
            // value.
            if (it.qty > it.refundable + 1e-9) {
                toast("第 " + row + " 行超过" + it.limitLabel + "数量（" + trimNum(it.refundable) + "）");
                return;
            }
            items.add(new PurchaseRepository.RefundItem(it.barcode, it.qty, it.price));
        }
        // All lines empty means nothing to send.
        if (items.isEmpty()) {
            toast("请至少填写一行退货数量");
            return;
        }
        // orderNo is null for single-goods returns, and the result message names the source from
        // it.
        String orderNo = refundOrderNo;
        long supplierId = refundSupplierId;
        String supplier = refundSupplier;
        String remark = ((EditText) findViewById(R.id.etRefundRemark)).getText().toString().trim();
        Button btn = findViewById(R.id.btnRefundSubmit);
        // The button is disabled until the server answers, which blocks a double return.
        btn.setEnabled(false);
        PosApp.exec(() -> {
            try {
                PurchaseRepository.RefundResult r =
                        purchaseRepo.refundBatch(supplierId, supplier, orderNo, remark, items);
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    toast("退货成功：" + r.refundNo);
                    // clearRefundState runs when the result dialog is dismissed in any way,
                    // including the back key.
                    new AlertDialog.Builder(this)
                            .setTitle("退货成功")
                            .setMessage("退货单号：" + r.refundNo
                                    + "\n来源：" + (orderNo == null ? "单品退货" : "原入库单 " + orderNo)
                                    + "\n共 " + r.itemCount + " 项 / " + trimNum(r.totalQty)
                                    + " / 金额 ¥" + money(r.totalAmount)
                                    + "\n库存已扣减，供货商应付款已冲减\n\n退货明细已清空，如需再退请重新添加")
                            .setPositiveButton("确定", null)
                            .setOnDismissListener(d -> clearRefundState())
                            .show();
                });
            } catch (ApiException e) {
                // On failure the lines stay so the user can correct them and retry.
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    showError(e.getMessage());
                });
            }
        });
    }

    /** 清空退货明细：已填数量时先确认。 */
    private void clearRefund() {
        // hasQty is computed before the empty check; with no lines, the toast below returns first.
        boolean hasQty = false;
        for (RefundLine it : refundLines) {
            if (it.qty > 0) { hasQty = true; break; }
        }
        if (refundLines.isEmpty()) {
            toast("当前没有待提交的退货明细");
            return;
        }
        // Lines with no quantity are cleared without asking, since nothing typed would be lost.
        if (!hasQty) {
            clearRefundState();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("清空退货明细？")
                .setMessage("将清除已填写的退货数量，不可恢复")
                .setPositiveButton("清空", (d, w) -> clearRefundState())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Resets the header state, lines, remark and info text, then redraws the empty list.
     */
    private void clearRefundState() {
        refundOrderNo = null;
        refundSupplierId = 0L;
        refundSupplier = null;
        refundLines.clear();
        ((EditText) findViewById(R.id.etRefundRemark)).setText("");
        ((TextView) findViewById(R.id.tvRefundOrderInfo))
                .setText("按原单退货或直接添加商品（单品可退），填写数量后提交");
        renderRefundLines();
    }

    // ---------------- 告警 ----------------

    private void loadWarning() {
        // Fetches goods flagged for low stock by the server and hands them to the warning adapter.
        PosApp.exec(() -> {
            try {
                List<Goods> list = stockRepo.warning();
                // The adapter is read back from the RecyclerView, relying on onCreate having set a
                // WarnAdapter there.
                runOnUiThread(() -> ((WarnAdapter) ((RecyclerView) findViewById(R.id.rvWarning)).getAdapter()).setData(list));
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    private class WarnAdapter extends RecyclerView.Adapter<WarnAdapter.VH> {
        private final List<Goods> items = new ArrayList<>();

        /**
         * Replaces all rows and redraws the whole list.
         */
        void setData(List<Goods> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            // Reuses the goods row layout: the category slot shows the warning level, the price
            // slot shows stock, and the extra tags and delete button are hidden.
            Goods g = items.get(pos);
            h.tvName.setText(g.displayName());
            h.tvBarcode.setText("条码:" + g.barcode);
            h.tvCategory.setText("预警线 " + fmt(g.warnQty));
            h.tvPrice.setText("库存 " + fmt(g.stockQty));
            h.tvStock.setText("");
            h.tvWeightTag.setVisibility(View.GONE);
            h.tvDisabledTag.setVisibility(View.GONE);
            h.btnDelete.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvBarcode, tvCategory, tvPrice, tvStock, tvWeightTag, tvDisabledTag;
            Button btnDelete;

            VH(View v) {
                super(v);
                tvName = v.findViewById(R.id.tvName);
                tvBarcode = v.findViewById(R.id.tvBarcode);
                tvCategory = v.findViewById(R.id.tvCategory);
                tvPrice = v.findViewById(R.id.tvPrice);
                tvStock = v.findViewById(R.id.tvStock);
                tvWeightTag = v.findViewById(R.id.tvWeightTag);
                tvDisabledTag = v.findViewById(R.id.tvDisabledTag);
                btnDelete = v.findViewById(R.id.btnDelete);
            }
        }
    }

    // ---------------- 流水 ----------------

    private void loadFlow() {
        // A blank barcode is passed as "" along with the date range, leaving the filter to the
        // server.
        String barcode = text(R.id.etFlowBarcode);
        String from = etFlowDateFrom.getText().toString().trim();
        String to = etFlowDateTo.getText().toString().trim();
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0) {
            toast("起始日期不能晚于终止日期");
            return;
        }
        PosApp.exec(() -> {
            try {
                // At most 200 flow records are requested.
                List<StockRepository.StockFlow> list = stockRepo.flowQuery(barcode, from, to, 200);
                runOnUiThread(() -> ((FlowAdapter) ((RecyclerView) findViewById(R.id.rvFlow)).getAdapter()).setData(list));
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    private class FlowAdapter extends RecyclerView.Adapter<FlowAdapter.VH> {
        private final List<StockRepository.StockFlow> items = new ArrayList<>();

        /**
         * Replaces all rows and redraws the whole list.
         */
        void setData(List<StockRepository.StockFlow> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stock_flow, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            StockRepository.StockFlow f = items.get(pos);
            h.tvBizNo.setText(f.bizNo == null || f.bizNo.isEmpty() ? "—" : f.bizNo);
            h.tvBarcode.setText("货号 " + f.barcode);
            // A flow record with no name is shown as having a deleted goods record.
            h.tvName.setText(f.name == null || f.name.isEmpty() ? "（档案已删）" : f.name);
            h.tvTime.setText(shortTime(f.createTime) + (f.operator == null ? "" : "  操作:" + f.operator));
            h.tvBizType.setText(f.bizType);
            // Positive quantities are green with a "+" prefix; zero and negative ones are red and
            // show fmt's own sign.
            boolean in = f.qty > 0;
            h.tvQty.setTextColor(in ? 0xFF52C41A : 0xFFE02020);
            h.tvQty.setText((in ? "+" : "") + fmt(f.qty));
            h.tvCost.setText("成本 " + fmt(f.costPrice));
            h.tvBalance.setText("结存 " + fmt(f.balanceQty));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView tvBizNo, tvBarcode, tvName, tvTime, tvBizType, tvQty, tvCost, tvBalance;

            VH(View v) {
                super(v);
                tvBizNo = v.findViewById(R.id.tvBizNo);
                tvBarcode = v.findViewById(R.id.tvBarcode);
                tvName = v.findViewById(R.id.tvName);
                tvTime = v.findViewById(R.id.tvTime);
                tvBizType = v.findViewById(R.id.tvBizType);
                tvQty = v.findViewById(R.id.tvQty);
                tvCost = v.findViewById(R.id.tvCost);
                tvBalance = v.findViewById(R.id.tvBalance);
            }
        }
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private double num(int id) {
        try {
            return Double.parseDouble(text(id));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Whole values print without decimals: 3.0 gives "3" and 2.5 gives "2.5"; NaN fails the floor
     * check and prints "NaN", and infinity is excluded explicitly.
     */
    private static String fmt(double d) {
        if (d == Math.floor(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        return String.valueOf(d);
    }

    /**
     * Always two decimals; the CHINA locale keeps "." as the decimal separator.
     */
    private static String money(double v) {
        return String.format(Locale.CHINA, "%.2f", v);
    }

    /** 自然展示：整数不带小数，最多 3 位小数。 */
    private static String trimNum(double v) {
        // Values within 1e-9 of a whole number print as that number, so 2.0000000001 gives "2".
        if (Math.abs(v - Math.rint(v)) < 1e-9) return String.valueOf((long) Math.rint(v));
        String s = String.format(Locale.CHINA, "%.3f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 四舍五入到 3 位小数，去掉可退量计算中的浮点尾差。 */
    private static double round3(double v) {
        // Rounds to three decimals, so 4.4999999999 becomes 4.5 before it is used as a cap.
        return Math.rint(v * 1000.0) / 1000.0;
    }

    /**
     * Blank or invalid text gives 0, so empty fields count as 0 in every calculation that uses
     * this.
     */
    private static double parseNum(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String shortTime(String iso) {
        // Replaces the "T" separator with a space and cuts at the first ".", dropping fractional
        // seconds; a value without a dot, or with one at index 0, is returned whole.
        if (iso == null) return "";
        String t = iso.replace('T', ' ');
        int dot = t.indexOf('.');
        return dot > 0 ? t.substring(0, dot) : t;
    }

    private void toast(String msg) {
        // Always posted to the UI thread, so worker code can call it directly.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    // ===== 供应商管理（档案 / 应付挂账 / 付款） =====

    private void supLoadList() {
        // Reads the search box on the UI thread, then loads the matching suppliers on a worker.
        String keyword = supEtSearch.getText().toString().trim();
        PosApp.exec(() -> {
            try {
                List<SupplierRepository.Supplier> list = supplierRepo.list(keyword);
                runOnUiThread(() -> supRenderList(list));
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    /**
     * Rebuilds the supplier rows and the summary line from one list.
     */
    private void supRenderList(List<SupplierRepository.Supplier> list) {
        supBoxList.removeAllViews();
        supTvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        double payableTotal = 0;
        LayoutInflater inf = LayoutInflater.from(this);
        for (SupplierRepository.Supplier s : list) {
            // The total adds only payables above 0.005; prepaid balances are not subtracted from
            // it.
            if (s.payable > 0.005) payableTotal += s.payable;
            View row = inf.inflate(R.layout.item_supplier, supBoxList, false);
            ((TextView) row.findViewById(R.id.tvSupName)).setText(s.name);
            String contact = s.contact == null ? "" : s.contact.trim();
            String phone = s.phone == null ? "" : s.phone.trim();
            String info;
            // Contact and phone are joined when both exist, either one is shown alone, and a
            // placeholder is used when both are blank.
            if (contact.isEmpty() && phone.isEmpty()) info = "未填联系人";
            else if (contact.isEmpty()) info = phone;
            else if (phone.isEmpty()) info = contact;
            else info = contact + " · " + phone;
            ((TextView) row.findViewById(R.id.tvSupContact)).setText(info);
            TextView tvPayable = row.findViewById(R.id.tvSupPayable);
            TextView tvTag = row.findViewById(R.id.tvSupPayableTag);
            // Three bands with a 0.005 margin: above it owed (danger colour), below −0.005 prepaid
            // (success colour, shown without sign), between them settled.
            if (s.payable > 0.005) {
                tvPayable.setText("¥" + money(s.payable));
                tvPayable.setTextColor(getColor(R.color.danger));
                tvTag.setText("应付");
            } else if (s.payable < -0.005) {
                tvPayable.setText("-¥" + money(-s.payable));
                tvPayable.setTextColor(getColor(R.color.success));
                tvTag.setText("预付结余");
            } else {
                tvPayable.setText("¥0.00");
                tvPayable.setTextColor(getColor(R.color.text_secondary));
                tvTag.setText("已结清");
            }
            // The pay button opens payment entry; the detail button and a tap on the row open the
            // detail.
            row.findViewById(R.id.btnSupPay).setOnClickListener(v -> supShowPayDialog(s));
            row.findViewById(R.id.btnSupDetail).setOnClickListener(v -> supShowDetailDialog(s));
            row.setOnClickListener(v -> supShowDetailDialog(s));
            supBoxList.addView(row);
        }
        supTvSummary.setText(String.format(Locale.CHINA, "共 %d 家供货商 · 应付款合计 ¥%s",
                list.size(), money(payableTotal)));
    }

    /** 供应商档案新建/编辑弹窗（editing == null 为新建）。 */
    private void supShowEditDialog(SupplierRepository.Supplier editing) {
        // One dialog for both create and edit; editing == null leaves the fields empty for a new
        // supplier.
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_supplier_edit, null);
        TextView tvTitle = box.findViewById(R.id.tvEditTitle);
        EditText etName = box.findViewById(R.id.etSupName);
        EditText etContact = box.findViewById(R.id.etSupContact);
        EditText etPhone = box.findViewById(R.id.etSupPhone);
        EditText etSupRemark = box.findViewById(R.id.etSupRemark);
        if (editing != null) {
            tvTitle.setText("编辑供货商");
            etName.setText(editing.name);
            etContact.setText(editing.contact == null ? "" : editing.contact);
            etPhone.setText(editing.phone == null ? "" : editing.phone);
            etSupRemark.setText(editing.remark == null ? "" : editing.remark);
        }
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(box)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        dlg.setOnShowListener(new SupplierDialogShowListener(this, dlg, etName, etContact, etPhone, etSupRemark, editing));
        dlg.show();
        // Focus goes to the name field, the only required input.
        etName.requestFocus();
    }

    static void onSupplierEditDialogShown(StockActivity a, AlertDialog dlg, EditText etName, EditText etContact,
                                          EditText etPhone, EditText etSupRemark, SupplierRepository.Supplier editing, android.content.DialogInterface w) {
        // The positive button is bound after the dialog is shown, so an empty name keeps it open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            if (name.isEmpty()) {
                a.toast("供货商名称不能为空");
                return;
            }
            String contact = etContact.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            String remark = etSupRemark.getText().toString().trim();
            // Id 0 asks save to create a new supplier, and any other id updates that one.
            long id = editing == null ? 0L : editing.id;
            PosApp.exec(() -> {
                try {
                    // The save runs on a worker; the dialog closes and the list reloads only after
                    // it succeeds.
                    a.supplierRepo.save(id, name, contact, phone, remark);
                    a.runOnUiThread(() -> {
                        dlg.dismiss();
                        a.toast(id > 0 ? "已保存修改" : "已建档：" + name);
                        a.supLoadList();
                    });
                } catch (ApiException e) {
                    // On failure the dialog stays open with its input, and an error dialog appears
                    // on top.
                    a.showError(e.getMessage());
                }
            });
        });
    }

    /** 付款登记：默认填入当前应付。 */
    private void supShowPayDialog(SupplierRepository.Supplier s) {
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_supplier_pay, null);
        ((TextView) box.findViewById(R.id.tvPaySupName)).setText(s.name);
        ((TextView) box.findViewById(R.id.tvPayCurrent)).setText("当前应付 ¥" + money(Math.max(0, s.payable)));
        EditText etAmount = box.findViewById(R.id.etPayAmount);
        EditText etPayRemark = box.findViewById(R.id.etPayRemark);
        // The amount is prefilled with the full payable only when something is owed.
        if (s.payable > 0.005) etAmount.setText(money(s.payable));
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("付款登记")
                .setView(box)
                .setPositiveButton("确认付款", null)
                .setNegativeButton("取消", null)
                .create();
        dlg.setOnShowListener(w -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double amount = 0;
            try {
                // Unparseable input leaves amount at 0, which the next check rejects.
                amount = Double.parseDouble(etAmount.getText().toString().trim());
            } catch (Exception ignored) {
                // 非数字按 0 处理，下面统一提示
            }
            if (amount <= 0) {
                toast("付款金额必须大于 0");
                return;
            }
            final double payAmount = amount;
            String remark = etPayRemark.getText().toString().trim();
            PosApp.exec(() -> {
                try {
                    // The server returns the supplier after payment, and its payable drives the
                    // message.
                    SupplierRepository.Supplier after = supplierRepo.pay(s.id, payAmount, remark);
                    runOnUiThread(() -> {
                        dlg.dismiss();
                        toast(String.format(Locale.CHINA, "付款成功，剩余应付 ¥%s",
                                money(Math.max(0, after.payable))));
                        supLoadList();
                    });
                } catch (ApiException e) {
                    showError(e.getMessage());
                }
            });
        }));
        dlg.show();
        InputTaps.selectAllOnTap(etAmount);
        etAmount.requestFocus();
    }

    /**
     * Loads the full detail on a worker, then builds the dialog on the UI thread.
     */
    private void supShowDetailDialog(SupplierRepository.Supplier s) {
        PosApp.exec(() -> {
            try {
                SupplierRepository.Detail d = supplierRepo.detail(s.id);
                runOnUiThread(() -> supRenderDetail(d));
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    /** 供应商档案详情：档案信息 + 进货记录 + 付款流水，支持付款 / 编辑 / 删除。 */
    private void supRenderDetail(SupplierRepository.Detail d) {
        // Builds the detail dialog from the server's detail: header, totals, orders and payments.
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_supplier_detail, null);
        ((TextView) box.findViewById(R.id.tvDetName)).setText(d.name);
        String contact = d.contact == null ? "" : d.contact.trim();
        String phone = d.phone == null ? "" : d.phone.trim();
        ((TextView) box.findViewById(R.id.tvDetContact)).setText(
                "联系人：" + (contact.isEmpty() ? "-" : contact) + "　电话：" + (phone.isEmpty() ? "-" : phone));
        String payableDesc;
        if (d.payable > 0.005) payableDesc = "应付 ¥" + money(d.payable);
        else if (d.payable < -0.005) payableDesc = "预付结余 ¥" + money(-d.payable);
        else payableDesc = "已结清";
        ((TextView) box.findViewById(R.id.tvDetSummary)).setText(String.format(Locale.CHINA,
                "累计进货 ¥%s · 累计付款 ¥%s · %s",
                money(d.purchaseTotal), money(d.paidTotal), payableDesc));
        TextView tvRemark = box.findViewById(R.id.tvDetRemark);
        // The remark line is made visible only when there is a non-blank remark.
        if (d.remark != null && !d.remark.trim().isEmpty()) {
            tvRemark.setVisibility(View.VISIBLE);
            tvRemark.setText("备注：" + d.remark.trim());
        }
        LinearLayout linOrders = box.findViewById(R.id.linDetOrders);
        // The empty hint for orders is shown exactly when the order list is empty.
        box.findViewById(R.id.tvDetOrdersEmpty).setVisibility(d.orders.isEmpty() ? View.VISIBLE : View.GONE);
        for (PurchaseRepository.OrderSummary o : d.orders) {
            TextView tv = new TextView(this);
            tv.setTextSize(13);
            tv.setPadding(0, 6, 0, 6);
            tv.setText((o.orderNo == null ? "" : o.orderNo)
                    + (o.createTime == null ? "" : "　" + shortTime(o.createTime)) + "\n"
                    + o.itemCount + " 项 / 数量 " + trimNum(o.totalQty)
                    + " / ¥" + money(o.totalAmount)
                    + (o.source != null && !o.source.isEmpty() ? "　" + o.source : ""));
            linOrders.addView(tv);
        }
        LinearLayout linPays = box.findViewById(R.id.linDetPayments);
        // The same empty-hint rule applies to the payment list.
        box.findViewById(R.id.tvDetPaymentsEmpty).setVisibility(d.payments.isEmpty() ? View.VISIBLE : View.GONE);
        for (SupplierRepository.Payment p : d.payments) {
            TextView tv = new TextView(this);
            tv.setTextSize(13);
            tv.setPadding(0, 6, 0, 6);
            tv.setText((p.createTime == null ? "" : shortTime(p.createTime) + "　")
                    + "付款 ¥" + money(p.amount)
                    + (p.remark != null && !p.remark.trim().isEmpty() ? "（" + p.remark.trim() + "）" : "")
                    + (p.operator != null && !p.operator.isEmpty() ? "　" + p.operator : ""));
            linPays.addView(tv);
        }
        // The pay, edit and delete buttons pass the Detail object where a Supplier is expected, so
        // the values shown are those just loaded.
        new AlertDialog.Builder(this)
                .setView(box)
                .setPositiveButton("付款登记", (a, b) -> supShowPayDialog(d))
                .setNeutralButton("编辑档案", (a, b) -> supShowEditDialog(d))
                .setNegativeButton("删除", (a, b) -> supConfirmDelete(d))
                .show();
    }

    /**
     * Deletion needs confirmation; on success the list reloads and failures show as an error
     * dialog.
     */
    private void supConfirmDelete(SupplierRepository.Supplier s) {
        new AlertDialog.Builder(this)
                .setTitle("删除供货商")
                .setMessage("确定删除【" + s.name
                        + "】档案？\n（尚有应付未结清时无法删除，进货历史与付款流水保留）")
                .setPositiveButton("删除", (d, w) -> PosApp.exec(() -> {
                    try {
                        // A failure from the server here surfaces through showError.
                        supplierRepo.delete(s.id);
                        runOnUiThread(() -> {
                            toast("已删除：" + s.name);
                            supLoadList();
                        });
                    } catch (ApiException e) {
                        showError(e.getMessage());
                    }
                }))
                .setNegativeButton("取消", null)
                .show();
    }

    private void showError(String msg) {
        // The dialog is skipped when the activity is finishing, and a null message is replaced
        // with a generic text.
        runOnUiThread(() -> {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle("操作失败")
                        .setMessage(msg == null ? "未知错误" : msg)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    /** 入库明细行。 */
    private static class EditLine {
        /**
         * Original OCR text or a source note; shown as a row note when it differs from the name.
         */
        String raw;
        /**
         * Null until the line is matched to goods; submit refuses any line without a barcode.
         */
        String barcode;
        String name;
        double qty;
        double price;
        /**
         * Notes from the sheet parser, joined into the row's note text.
         */
        List<String> notes;
    }

    /** 退货明细行：refundable 为可退上限（原单可退量或库存），limitLabel 为上限名称。 */
    private static class RefundLine {
        String barcode;
        String name;
        /**
         * Cap on qty, checked both when lines merge in addRefundGoods and in submitRefund.
         */
        double refundable;
        double qty;
        double price;
        /**
         * The default label is used for lines loaded from an order; addRefundGoods replaces it
         * with the stock label.
         */
        String limitLabel = "可退";
    }
}

/*
 * Shows one of twelve server reports as a scrollable table, after checking that the user is logged
 * in and holds the report permission. Choosing a type, changing a date or pressing a query button
 * calls load. load reads the dates and keyword from the views, then query runs through PosApp.exec
 * to build a Table, which is posted back with runOnUiThread. RowAdapter draws the data rows, and
 * fill draws the header and total rows. Tapping a row that has a code runs a second query and
 * shows that item's flow in a dialog. Export opens the system file picker, fetches the CSV from
 * the repository and writes it with a BOM.
 */
package com.pos.standalone;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.DatePickDialog;
import com.pos.standalone.common.ReportSums;
import com.pos.standalone.data.repository.ReportRepository;
import com.pos.standalone.data.repository.ReportRepository.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 报表中心（BACK_REPORT）：日期范围 + 报表类型 + 商品/会员关键字，表头、数据行与合计行。
 * 销售汇总、成本明细的行点击下钻单品流水；有 BACK_REPORT_EXPORT 时可导出 CSV。
 */
public class ReportActivity extends BaseActivity {

    /** 报表类型：服务端导出类型名、显示名、关键字种类（0 商品 kw，1 会员 mkw，2 无），按下标一一对应。 */
    private static final String[] TYPES = {"sales", "sales-detail", "price-change", "recharge", "points",
            "member-consume", "member-consume-detail", "points-exchange", "cost-detail", "stock-detail",
            "stock-flow", "inventory"};
    /**
     * Chips are built by index up to TYPES.length and read LABELS and KIND at that same index, so
     * a new report type needs an entry in all three arrays.
     */
    private static final String[] LABELS = {"销售汇总", "销售明细", "改价统计", "会员充值", "会员积分",
            "会员消费", "会员消费明细", "积分兑换", "成本明细", "库存统计", "库存明细", "当前库存"};
    /**
     * For kinds 0 and 1, query receives the filter text as kw. Only export splits it into a goods
     * keyword or a member keyword. Kind 2 appears only at the last index, the inventory report,
     * which hides the date bar and the filter bar.
     */
    private static final int[] KIND = {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 2};
    /**
     * Lets onActivityResult recognise the result of the export file picker.
     */
    private static final int REQ_EXPORT = 102;

    /**
     * Assigned only after both permission checks pass; the early finish paths return before this
     * point.
     */
    private ReportRepository repo;
    private EditText etFrom, etTo, etFilter;
    private TextView tvFilterLabel, tvEmpty;
    private LinearLayout typeBar, tbHeader, tbTotal;
    private View dateBar, filterBar;
    private final RowAdapter adapter = new RowAdapter();
    /**
     * -1 means no type has been chosen yet, so the first selectType skips the keyword clear. load
     * compares against this field to drop results for a type that is no longer selected.
     */
    private int type = -1;

    /** 一张表：表头、数据行、每行的下钻条码（无下钻为 null）、合计行。 */
    private static class Table {
        /**
         * query sets head and total. A Table built by drill leaves total null and type at 0, so it
         * is only handed to showFlow, which reads just head and rows.
         */
        String[] head, total;
        int type;
        /**
         * rows and codes are parallel lists: the list position of a row is also the index of its
         * drill code.
         */
        final List<String[]> rows = new ArrayList<>();
        final List<String> codes = new ArrayList<>();
        /**
         * Appends to both lists together, which keeps them the same length for drill's lookup by
         * position.
         */
        void add(String code, String... cells) { codes.add(code); rows.add(cells); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // The login check comes first. Each return after finish stops setup, so no view or repo is
        // used on an activity that is closing.
        if (!PermissionManager.get().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if (!PermissionManager.get().has("BACK_REPORT")) {
            Toast.makeText(this, "无权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        repo = new ReportRepository(PosApp.api());
        dateBar = findViewById(R.id.dateBar);
        etFrom = findViewById(R.id.etFrom);
        etTo = findViewById(R.id.etTo);
        typeBar = findViewById(R.id.typeBar);
        filterBar = findViewById(R.id.filterBar);
        tvFilterLabel = findViewById(R.id.tvFilterLabel);
        etFilter = findViewById(R.id.etFilter);
        tbHeader = findViewById(R.id.tbHeader);
        tbTotal = findViewById(R.id.tbTotal);
        tvEmpty = findViewById(R.id.tvEmpty);
        ListView lvRows = findViewById(R.id.lvRows);

        // Fills both date fields with today before any listener or query runs.
        applyDateRange(0);
        // The picker callback writes the chosen day and reloads at once, with no need to press
        // query.
        etFrom.setOnClickListener(v -> DatePickDialog.show(this, etFrom.getText().toString(), true,
                d -> { etFrom.setText(d); load(); }));
        etTo.setOnClickListener(v -> DatePickDialog.show(this, etTo.getText().toString(), true,
                d -> { etTo.setText(d); load(); }));
        // Chips are added in TYPES order, so child i of typeBar is type i; selectType relies on
        // this when it highlights.
        for (int i = 0; i < TYPES.length; i++) {
            final int t = i;
            Button chip = new Button(this);
            chip.setText(LABELS[i]);
            chip.setAllCaps(false);
            chip.setTextSize(14);
            chip.setOnClickListener(v -> selectType(t));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
            lp.setMargins(0, 0, dp(8), 0);
            typeBar.addView(chip, lp);
        }
        // The item click gives the adapter position, which drill uses as an index into the shown
        // Table.
        lvRows.setAdapter(adapter);
        lvRows.setOnItemClickListener((p, v, pos, id) -> drill(pos));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnQuery).setOnClickListener(v -> load());
        findViewById(R.id.btnToday).setOnClickListener(v -> { applyDateRange(0); load(); });
        findViewById(R.id.btnYesterday).setOnClickListener(v -> { applyDateRange(-1); load(); });
        View btnExport = findViewById(R.id.btnExport);
        // Without the export permission the button is hidden, so pickExportFile can only be
        // reached with it.
        if (PermissionManager.get().has("BACK_REPORT_EXPORT")) {
            btnExport.setOnClickListener(v -> pickExportFile());
        } else {
            btnExport.setVisibility(View.GONE);
        }
        // Sets the first type and triggers the first load. It runs last because load reads every
        // view assigned above.
        selectType(0);
    }

    /** 日期框填本地日期：offset=0 今天；-1 昨天 */
    private void applyDateRange(int offset) {
        // Calendar.add rolls across month and year ends, so offset -1 on the first day of a month
        // gives the last day of the month before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // The zero-padded yyyy-MM-dd format lets load compare dates as plain strings.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
        etFrom.setText(day);
        etTo.setText(day);
    }

    /** 切换报表类型：高亮当前类型，按类型显示日期栏和商品/会员关键字栏，再查询。 */
    private void selectType(int t) {
        // A keyword of the other kind (goods vs member) does not apply to the new type.
        if (type >= 0 && KIND[type] != KIND[t]) etFilter.setText("");
        // The new type is stored before the highlight loop and before load, which captures it.
        type = t;
        for (int i = 0; i < typeBar.getChildCount(); i++) {
            Button chip = (Button) typeBar.getChildAt(i);
            // Only the chip at index t gets the primary background; all others are reset to
            // neutral.
            chip.setBackgroundResource(i == t ? R.drawable.btn_primary : R.drawable.btn_neutral);
            chip.setTextColor(getColor(i == t ? R.color.text_on_brand : R.color.text_primary));
        }
        // 当前库存不按日期、不按关键字
        dateBar.setVisibility(KIND[t] == 2 ? View.GONE : View.VISIBLE);
        filterBar.setVisibility(KIND[t] == 2 ? View.GONE : View.VISIBLE);
        // For kind 2 the label falls into the member branch, but its bar is hidden.
        tvFilterLabel.setText(KIND[t] == 0 ? "商品" : "会员");
        etFilter.setHint(KIND[t] == 0 ? "条码 / 名称" : "手机号 / 姓名");
        load();
    }

    /**
     * Copies the type and text values on the UI thread into finals, so the worker never reads the
     * views.
     */
    private void load() {
        final int t = type;
        final String from = etFrom.getText().toString().trim();
        final String to = etTo.getText().toString().trim();
        final String kw = etFilter.getText().toString().trim();
        // Lexical order matches date order for zero-padded ISO days. If either field is empty the
        // check is skipped, and the empty value goes to the query.
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0) {
            toast("起始日期不能晚于终止日期");
            return;
        }
        PosApp.exec(() -> {
            try {
                final Table tb = query(t, from, to, kw);
                runOnUiThread(() -> {
                    // A later type switch has started its own query; this result is stale.
                    if (t != type) return;
                    // fill clears and rebuilds the fixed header and total layouts, so the columns
                    // of the previous report do not remain.
                    fill(tbHeader, tb.head, true);
                    fill(tbTotal, tb.total, true);
                    adapter.set(tb);
                    tvEmpty.setVisibility(tb.rows.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (ApiException e) {
                // showError posts to the UI thread itself, so it can be called from the worker.
                showError(e.getMessage());
            }
        });
    }

    /** 后台线程：按类型查询并排成表，合计行取 ReportSums。 */
    private Table query(int t, String from, String to, String kw) {
        // Each case sets head, the rows and total. Only cases 0 and 8 store the barcode as the
        // drill code; all others store null.
        Table tb = new Table();
        tb.type = t;
        // Case numbers follow the TYPES order. The default case covers the last type, inventory,
        // and ignores the dates and the keyword.
        switch (t) {
            case 0: {
                SalesReport r = repo.sales(from, to, kw);
                tb.head = new String[]{"条码", "名称", "数量", "金额", "优惠", "实收"};
                // Column 0 is the barcode and column 1 the name; drill takes the dialog title from
                // column 1.
                for (SalesGoodsRow x : r.rows)
                    tb.add(x.barcode, s(x.barcode), s(x.name), n(x.qty), n(x.amount), n(x.discount), n(x.paid));
                tb.total = ReportSums.salesGoods(r.rows);
                break;
            }
            case 1: {
                SalesDetailReport r = repo.salesDetail(from, to, kw);
                tb.head = new String[]{"时间", "单号", "条码", "名称", "数量", "单价", "金额", "优惠", "实收", "操作员"};
                for (SalesDetailRow x : r.rows)
                    tb.add(null, time(x.createTime), s(x.orderNo), s(x.barcode), s(x.name), n(x.qty),
                            n(x.price), n(x.subtotal), n(x.discount), n(x.paid), s(x.operator));
                tb.total = ReportSums.salesDetail(r.rows);
                break;
            }
            case 2: {
                List<PriceChangeRow> rows = repo.priceChange(from, to, kw);
                tb.head = new String[]{"时间", "单号", "条码", "名称", "原价", "新价", "差价", "操作员"};
                for (PriceChangeRow x : rows)
                    tb.add(null, time(x.createTime), s(x.orderNo), s(x.barcode), s(x.name),
                            n(x.origPrice), n(x.newPrice), n(x.diff), s(x.operator));
                tb.total = ReportSums.priceChange(rows);
                break;
            }
            case 3: {
                RechargeReport r = repo.recharge(from, to, kw);
                tb.head = new String[]{"时间", "手机号", "姓名", "类型", "金额", "赠送", "支付方式", "操作员"};
                for (RechargeRow x : r.rows)
                    tb.add(null, time(x.createTime), s(x.phone), s(x.memberName), "refund".equals(x.type) ? "退款"
                            : "sale_refund".equals(x.type) ? "退货退回" : "充值", n(x.amount),
                            n(x.bonus), s(x.payMethod), s(x.operator));
                tb.total = ReportSums.recharge(r.rows);
                break;
            }
            case 4: {
                PointsReport r = repo.points(from, to, kw);
                tb.head = new String[]{"时间", "手机号", "姓名", "变动", "剩余", "原因", "商品", "单号", "操作员"};
                for (PointsRow x : r.rows)
                    tb.add(null, time(x.createTime), s(x.phone), s(x.memberName), (x.chg > 0 ? "+" : "") + n(x.chg),
                            x.balance == null ? "" : n(x.balance), s(x.reason), s(x.goodsName), s(x.bizNo), s(x.operator));
                tb.total = ReportSums.points(r.rows);
                break;
            }
            case 5: {
                MemberConsumeReport r = repo.memberConsume(from, to, kw);
                tb.head = new String[]{"手机号", "姓名", "消费单数", "消费金额", "积分抵扣", "积分获得"};
                for (MemberConsumeRow x : r.rows)
                    tb.add(null, s(x.phone), s(x.memberName), String.valueOf(x.orders), n(x.amount),
                            n(x.pointsPaid), n(x.pointsEarned));
                tb.total = ReportSums.memberConsume(r.rows);
                break;
            }
            case 6: {
                MemberConsumeDetailReport r = repo.memberConsumeDetail(from, to, kw);
                tb.head = new String[]{"时间", "单号", "手机号", "姓名", "金额", "支付方式", "积分获得", "积分抵扣", "操作员"};
                for (MemberConsumeDetailRow x : r.rows)
                    tb.add(null, time(x.createTime), s(x.orderNo), s(x.phone), s(x.memberName), n(x.payable),
                            s(x.payMethod), n(x.pointsEarned), n(x.pointsPaid), s(x.operator));
                tb.total = ReportSums.memberConsumeDetail(r.rows);
                break;
            }
            case 7: {
                PointsExchangeReport r = repo.pointsExchange(from, to, kw);
                tb.head = new String[]{"时间", "手机号", "姓名", "商品条码", "商品名称", "消耗积分", "单号", "操作员"};
                for (PointsExchangeRow x : r.rows)
                    tb.add(null, time(x.createTime), s(x.phone), s(x.memberName), s(x.barcode), s(x.goodsName),
                            n(x.points), s(x.bizNo), s(x.operator));
                // ReportSums has no points-exchange sum; the report carries its own points total.
                tb.total = new String[]{"合计", "", "", "", "", n(r.points), "", ""};
                break;
            }
            case 8: {
                // Passes null as the third argument, and the keyword as the fourth.
                List<CostRow> rows = repo.costDetail(from, to, null, kw);
                tb.head = new String[]{"条码", "名称", "分类", "期初数量", "期初金额", "入库数量", "入库单价", "入库金额",
                        "出库数量", "出库单价", "出库金额", "期末数量", "期末成本", "期末金额"};
                for (CostRow x : rows)
                    tb.add(x.barcode, s(x.barcode), s(x.name), s(x.category), q(x.beginQty), n(x.beginAmount),
                            q(x.inQty), n(x.inPrice), n(x.inAmount), q(x.outQty), n(x.outPrice), n(x.outAmount),
                            n(x.endQty), n(x.endCost), n(x.endAmount));
                tb.total = ReportSums.costDetail(rows);
                break;
            }
            case 9: {
                List<StockRow> rows = repo.stockDetail(from, to, null, kw);
                tb.head = new String[]{"条码", "名称", "分类", "期初数量", "入库数量", "出库数量", "期末数量"};
                for (StockRow x : rows)
                    tb.add(null, s(x.barcode), s(x.name), s(x.category), n(x.beginQty), n(x.inQty),
                            n(x.outQty), n(x.endQty));
                tb.total = ReportSums.stockDetail(rows);
                break;
            }
            case 10: {
                StockFlowReport r = repo.stockFlow(from, to, kw);
                tb.head = new String[]{"时间", "条码", "名称", "类型", "数量", "单价", "金额", "结存数量", "单号", "操作员"};
                for (StockFlowRow x : r.rows)
                    tb.add(null, time(x.createTime), s(x.barcode), s(x.name), s(x.bizType), n(x.qty), n(x.price),
                            n(x.amount), n(x.balanceQty), s(x.bizNo), s(x.operator));
                tb.total = ReportSums.stockFlow(r.rows);
                break;
            }
            default: {
                // Takes no date or keyword, which matches the hidden date and filter bars for this
                // kind.
                List<InventoryRow> rows = repo.inventory();
                tb.head = new String[]{"条码", "名称", "分类", "库存", "预警值", "进价", "库存金额", "售价", "状态"};
                for (InventoryRow x : rows)
                    tb.add(null, s(x.barcode), s(x.name), s(x.category), n(x.stockQty), n(x.warnQty),
                            n(x.costPrice), n(x.stockAmount), n(x.salePrice), x.disabled ? "停用" : "正常");
                tb.total = ReportSums.inventory(rows);
            }
        }
        return tb;
    }

    /** 下钻：销售汇总行 → 单品销售流水；成本明细行 → 单品成本流水。其他报表的行无条码，不响应。 */
    private void drill(int pos) {
        // Reads from the table the adapter is showing, so the row, code and type stay consistent
        // with what was tapped.
        final String code = adapter.tb.codes.get(pos);
        // Every report except sales summary and cost detail stores null codes, so taps on those
        // rows do nothing.
        if (code == null || code.isEmpty()) return;
        // Only types 0 and 8 store codes, so any other table reaching here is cost detail.
        final boolean sales = adapter.tb.type == 0;
        // Column 1 holds the name in both drillable reports.
        final String title = (sales ? "单品销售流水 · " : "单品成本流水 · ") + adapter.tb.rows.get(pos)[1];
        final String from = etFrom.getText().toString().trim();
        final String to = etTo.getText().toString().trim();
        PosApp.exec(() -> {
            try {
                // This Table keeps the default type 0 and no total; showFlow reads only head and
                // rows.
                final Table tb = new Table();
                if (sales) {
                    tb.head = new String[]{"时间", "单号", "数量", "单价", "金额", "优惠", "实收"};
                    for (SalesFlowRow x : repo.salesGoodsFlow(code, from, to))
                        tb.add(null, time(x.createTime), s(x.orderNo), n(x.qty), n(x.price), n(x.subtotal),
                                n(x.discount), n(x.paid));
                } else {
                    tb.head = new String[]{"时间", "类型", "数量", "单位", "单价", "单据前数量", "单据后数量", "金额", "单号", "操作员"};
                    for (CostFlowRow x : repo.costDetailFlow(code, from, to))
                        tb.add(null, time(x.createTime), s(x.bizType), n(x.qty), s(x.unit), n(x.price),
                                n(x.beforeQty), n(x.afterQty), n(x.amount), s(x.bizNo), s(x.operator));
                }
                runOnUiThread(() -> showFlow(title, tb));
            } catch (ApiException e) {
                showError(e.getMessage());
            }
        });
    }

    private void showFlow(String title, Table tb) {
        // The result arrives after background work. Building a dialog on an activity that is
        // finishing would fail, so the call returns early.
        if (isFinishing()) return;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Each line is a new LinearLayout because the dialog does not recycle views. The header is
        // bold; data lines are not.
        box.addView(fill(new LinearLayout(this), tb.head, true));
        for (String[] r : tb.rows) box.addView(fill(new LinearLayout(this), r, false));
        if (tb.rows.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("暂无流水");
            tv.setTextColor(getColor(R.color.text_secondary));
            tv.setPadding(dp(8), dp(16), dp(8), dp(16));
            box.addView(tv);
        }
        // The horizontal scroller sits inside the vertical one so the user can scroll both ways.
        // Fixed 110dp columns make wide tables wider than the screen.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(box);
        ScrollView sv = new ScrollView(this);
        sv.addView(hs);
        // A null listener on the positive button simply dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setView(sv).setPositiveButton("关闭", null).show();
    }

    /** 一行单元格：等宽单行，表头与合计行加粗。 */
    private LinearLayout fill(LinearLayout line, String[] cells, boolean bold) {
        // Clearing is needed because RowAdapter passes recycled lines; without it, cells would
        // pile up after the old ones.
        line.removeAllViews();
        line.setOrientation(LinearLayout.HORIZONTAL);
        for (String c : cells) {
            TextView tv = new TextView(this);
            tv.setText(c);
            tv.setTextSize(13);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(getColor(R.color.text_primary));
            if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setPadding(dp(8), dp(8), dp(8), dp(8));
            // Every cell in the header, data and total rows has the same 110dp width, which keeps
            // the columns aligned. Single-line ellipsized text keeps all rows the same height.
            line.addView(tv, new LinearLayout.LayoutParams(dp(110), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return line;
    }

    // ---------- CSV 导出 ----------

    private void pickExportFile() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/csv");
        // The suggested name is the server type name plus epoch milliseconds, so repeated exports
        // get different names.
        i.putExtra(Intent.EXTRA_TITLE, TYPES[type] + "_" + System.currentTimeMillis() + ".csv");
        startActivityForResult(i, REQ_EXPORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, other request codes and results with no Uri.
        if (requestCode != REQ_EXPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // The type and filter are read when the result arrives, not when the picker was opened.
        final int t = type;
        final String from = etFrom.getText().toString().trim();
        final String to = etTo.getText().toString().trim();
        final String f = etFilter.getText().toString().trim();
        PosApp.exec(() -> {
            try {
                // The CSV comes from the server, not from the table on screen. The filter text is
                // sent as the goods keyword for kind 0, as the member keyword for kind 1, and as
                // neither for kind 2.
                String csv = repo.exportCsv(TYPES[t], from, to, KIND[t] == 0 ? f : null, KIND[t] == 1 ? f : null);
                // try-with-resources closes the stream even when a write throws.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // openOutputStream can return null. Throwing here sends that case to the
                    // write-failure message below.
                    if (out == null) throw new Exception("无法创建文件");
                    // 写入 UTF-8 BOM，便于 Excel 打开显示中文
                    out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                    // The CSV bytes follow the three BOM bytes in the same UTF-8 encoding.
                    out.write(csv.getBytes(StandardCharsets.UTF_8));
                }
                // toast posts to the UI thread, so it can be called from this worker.
                toast("导出成功");
            } catch (ApiException e) {
                // ApiException is caught before the general Exception so server errors show their
                // own message. I/O errors and a null stream get the write-failure prefix.
                showError(e.getMessage());
            } catch (Exception e) {
                showError("写入文件失败: " + e.getMessage());
            }
        });
    }

    // ---------- 工具 ----------

    private static String n(double d) { return ReportSums.fmt(d); }
    /** 可空数量：缺失（期间内为 0）显示空格。 */
    private static String q(Double d) { return d == null ? "" : ReportSums.fmt(d); }
    /**
     * Turns null text into an empty cell so setText never receives null.
     */
    private static String s(String v) { return v == null ? "" : v; }
    /** 截到分钟，'T' 换成空格。 */
    private static String time(String t) {
        // Keeps the first 16 characters, which is the date plus hours and minutes in ISO form, and
        // drops seconds and anything after. Shorter strings are returned unchanged, and null
        // becomes empty.
        if (t != null && t.length() >= 16) return t.substring(0, 16).replace('T', ' ');
        return s(t);
    }
    /**
     * Adding 0.5 rounds to the nearest pixel. At density 2.625, 38dp is 99.75, which becomes
     * 100.25 and casts to 100, where truncation alone would give 99.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Posts to the UI thread, so background code can call it.
     */
    private void toast(final String msg) {
        runOnUiThread(() -> Toast.makeText(ReportActivity.this, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * The isFinishing check runs inside the posted runnable, at the time the dialog would be
     * shown. A null message is shown as 未知错误.
     */
    private void showError(final String msg) {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            new AlertDialog.Builder(ReportActivity.this).setTitle("操作失败")
                    .setMessage(msg == null ? "未知错误" : msg).setPositiveButton("确定", null).show();
        });
    }

    /** 数据行 Adapter：行在代码里按表头列宽排出。 */
    private class RowAdapter extends BaseAdapter {
        /**
         * Starts as an empty Table, so the list shows no rows before the first load finishes.
         */
        Table tb = new Table();

        /**
         * Replaces the whole table, including the codes drill reads, then redraws the list.
         */
        void set(Table t) { tb = t; notifyDataSetChanged(); }

        @Override public int getCount() { return tb.rows.size(); }
        @Override public Object getItem(int position) { return tb.rows.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled line when there is one; fill clears its old cells before adding
            // new ones.
            LinearLayout line = convertView instanceof LinearLayout ? (LinearLayout) convertView
                    : new LinearLayout(ReportActivity.this);
            return fill(line, tb.rows.get(position), false);
        }
    }
}

/*
 * Shows a store's sales records for a date range and lets the cashier inspect, reprint or refund
 * one of them. onCreate sends a user who is not logged in to LoginActivity and closes for a user
 * without POS_FLOW_QUERY; otherwise it wires the views and runs the first load for today. Each
 * load fetches up to 200 rows from SaleRepository inside PosApp.exec, filters them by order
 * number, and posts the list back to SaleAdapter with runOnUiThread. The field selected indexes
 * the adapter's current list: the adapter reads it to highlight a row, and detail, reprint and
 * refund read it to pick the order. A refund runs in this order: fetch the detail, pick the lines
 * and quantities, confirm, call the repository, show the result, then reload.
 */
package com.pos.standalone;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.DatePickDialog;
import com.pos.standalone.data.repository.SaleRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SaleFlowActivity extends BaseActivity {

    /**
     * Assigned only after both gate checks pass, so every handler that uses it runs with a
     * repository in place.
     */
    private SaleRepository repo;

    private EditText etDateFrom;
    private EditText etDateTo;
    private EditText etOrderNo;
    private ListView lvSales;
    private TextView tvEmpty;

    private SaleAdapter adapter;
    /**
     * Holds -1 when no row is selected. Every reload started by a date change, Query, Today,
     * Yesterday or a finished refund first sets it back to -1, so an index from the old list is
     * not applied to the new one.
     */
    private int selected = -1;

    /**
     * The time and position of the previous tap, kept so onItemClick can tell a double tap from a
     * single tap.
     */
    private long lastTapTime = 0L;
    private int lastTapPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_flow);

        // The login check comes before the permission check, and both return before any view is
        // bound, so a rejected user never triggers a query.
        if (!PermissionManager.get().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if (!PermissionManager.get().has("POS_FLOW_QUERY")) {
            Toast.makeText(this, "无权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        repo = new SaleRepository(PosApp.api());
        adapter = new SaleAdapter();

        etDateFrom = (EditText) findViewById(R.id.etDateFrom);
        etDateTo = (EditText) findViewById(R.id.etDateTo);
        etOrderNo = (EditText) findViewById(R.id.etOrderNo);
        lvSales = (ListView) findViewById(R.id.lvSales);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);

        // Fills both date boxes with today's date before the initial load at the end of onCreate.
        applyDateRange(0);
        // 日期框：点击弹日历选择，选定后重新查询
        etDateFrom.setOnClickListener(v -> DatePickDialog.show(SaleFlowActivity.this,
                etDateFrom.getText().toString(), true, date -> {
                    etDateFrom.setText(date);
                    // The list is about to be replaced, so the selection is dropped before the
                    // query runs.
                    selected = -1;
                    load();
                }));
        etDateTo.setOnClickListener(v -> DatePickDialog.show(SaleFlowActivity.this,
                etDateTo.getText().toString(), true, date -> {
                    etDateTo.setText(date);
                    selected = -1;
                    load();
                }));
        lvSales.setAdapter(adapter);
        // 单击选中行；400ms 内再点同一行 = 双击 → 打开单据明细
        lvSales.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses elapsedRealtime because it is a monotonic clock, so a change to the wall
                // clock cannot fake or break a double tap.
                long now = SystemClock.elapsedRealtime();
                boolean dbl = position == lastTapPos
                        && now - lastTapTime <= 400L;
                lastTapPos = position;
                // After a double tap the stored time is set to 0, so a third quick tap starts a
                // new pair instead of opening the detail again. For example, taps at 1000, 1300
                // and 1500 ms give a double at 1300 (300 ≤ 400), and 1500 − 0 > 400 makes the
                // third a single tap.
                lastTapTime = dbl ? 0L : now;
                selected = position;
                // Redraws the list so getView moves the highlight to the new position.
                adapter.notifyDataSetChanged();
                if (dbl) {
                    detail();
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btnQuery).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { selected = -1; load(); }
        });
        findViewById(R.id.btnToday).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                applyDateRange(0);
                selected = -1;
                load();
            }
        });
        findViewById(R.id.btnYesterday).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                applyDateRange(-1);
                selected = -1;
                load();
            }
        });
        findViewById(R.id.btnDetail).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { detail(); }
        });

        // Without POS_REPRINT the button is hidden and never gets a listener, so reprint() can
        // only run for a user who holds that permission; the refund button below follows the same
        // rule with POS_REFUND.
        View btnReprint = findViewById(R.id.btnReprint);
        if (PermissionManager.get().has("POS_REPRINT")) {
            btnReprint.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { reprint(); }
            });
        } else {
            btnReprint.setVisibility(View.GONE);
        }

        View btnRefund = findViewById(R.id.btnRefund);
        if (PermissionManager.get().has("POS_REFUND")) {
            btnRefund.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { refund(); }
            });
        } else {
            btnRefund.setVisibility(View.GONE);
        }

        // Initial query for the default range that applyDateRange(0) set above.
        load();
    }

    /** 日期框填本地日期：offset=0 今天；-1 昨天 */
    private void applyDateRange(int offset) {
        // Calendar.add rolls the date across month and year boundaries, so an offset of -1 on the
        // first of a month gives the last day of the previous month. Both boxes get the same day,
        // so the range covers a single day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
        etDateFrom.setText(day);
        etDateTo.setText(day);
    }

    private void load() {
        final String from = etDateFrom.getText().toString().trim();
        final String to = etDateTo.getText().toString().trim();
        // A plain string comparison is enough because zero-padded yyyy-MM-dd text sorts the same
        // way as the dates it holds. The check is skipped when either box is empty.
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0) {
            toast("起始日期不能晚于终止日期");
            return;
        }
        // 单据号在本地过滤：拉取日期范围内的流水后按关键字筛选
        final String keyword = (etOrderNo == null) ? "" : etOrderNo.getText().toString().trim();
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    // The server is asked for at most 200 rows in the range, and the keyword
                    // filter only runs over the rows that come back.
                    final List<SaleRepository.Sale> list = filterByOrderNo(repo.flowQuery(from, to, 200), keyword);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            adapter.setData(list);
                            // The empty label is shown when the filtered list is empty, which also
                            // covers a keyword that matched nothing.
                            tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    });
                } catch (ApiException e) {
                    // showError posts to the UI thread on its own, so it can be called directly
                    // from the catch block.
                    showError(e.getMessage());
                }
            }
        });
    }

    /** 按单据号包含过滤（不区分大小写）；空关键字原样返回 */
    private static List<SaleRepository.Sale> filterByOrderNo(List<SaleRepository.Sale> src, String keyword) {
        // An empty or null keyword returns the input list itself. Otherwise it does a
        // case-insensitive substring match: keyword "ab" matches order "XAB12", and rows with a
        // null orderNo are dropped.
        if (keyword == null || keyword.isEmpty()) return src;
        String low = keyword.toLowerCase(Locale.CHINA);
        List<SaleRepository.Sale> out = new ArrayList<>();
        for (SaleRepository.Sale s : src) {
            if (s.orderNo != null && s.orderNo.toLowerCase(Locale.CHINA).contains(low)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Returns null when nothing is selected or the index is outside the current list, for example
     * selected = 3 while the list now holds only 2 rows.
     */
    private SaleRepository.Sale selectedRow() {
        if (selected < 0 || selected >= adapter.getCount()) return null;
        return (SaleRepository.Sale) adapter.getItem(selected);
    }

    private void reprint() {
        // Does the same bounds check as selectedRow, written out in place.
        if (selected < 0 || selected >= adapter.getCount()) {
            toast("请先选中一条单据");
            return;
        }
        final SaleRepository.Sale row = (SaleRepository.Sale) adapter.getItem(selected);
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    // The Sale returned by the reprint call feeds the receipt preview, not the row
                    // from the list.
                    final SaleRepository.Sale s = repo.reprint(row.orderNo);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            toast("已重打小票 " + s.orderNo);
                            showReceipt(s);
                        }
                    });
                } catch (ApiException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /** 拉取选中单据的明细并弹窗展示 */
    private void detail() {
        // Either the Detail button or a double tap in onItemClick calls this method.
        final SaleRepository.Sale row = selectedRow();
        if (row == null) {
            toast("请先选中一条单据");
            return;
        }
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final SaleRepository.Sale s = repo.detail(row.orderNo);
                    runOnUiThread(new Runnable() {
                        @Override public void run() { showDetailDialog(s); }
                    });
                } catch (ApiException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /** 单据明细弹窗：标题 + 单据摘要 + 商品行 + 合计卡（合计/优惠/实付/整单已退）+ 关闭按钮 */
    private void showDetailDialog(SaleRepository.Sale s) {
        // The dialog is built after the fetch has finished and been posted back, so the activity
        // may already be closing by then.
        if (isFinishing()) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_flow_detail, null);

        // 标题 + 单号
        ((TextView) v.findViewById(R.id.tvDetailTitle)).setText("单据明细");
        ((TextView) v.findViewById(R.id.tvDetailSub)).setText("单号 " + s.orderNo);

        // 单据摘要
        LinearLayout info = (LinearLayout) v.findViewById(R.id.llDetailInfo);
        addDetailRow(info, "时间", shortTime(s.createTime));
        addDetailRow(info, "收银员", s.operator);
        addDetailRow(info, "会员", blank(s.memberPhone) ? "-" : s.memberPhone);
        addDetailRow(info, "支付方式", blank(s.payMethod) ? "-" : s.payMethod);
        addDetailRow(info, "状态", statusText(s));

        // 商品行 + 合计卡
        double origTotal = 0;
        if (!s.items.isEmpty()) {
            v.findViewById(R.id.llDetailItemsHead).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tvDetailItemsCount)).setText(s.items.size() + " 项");
            LinearLayout items = (LinearLayout) v.findViewById(R.id.llDetailItems);
            for (SaleRepository.SaleItem it : s.items) {
                origTotal += it.origPrice * it.qty;
                StringBuilder sub = new StringBuilder(
                        fmt(it.qty) + " × " + fmt(it.price));
                // The 1e-9 margin keeps rounding noise from showing an "original price" equal to
                // the deal price.
                if (it.origPrice > it.price + 1e-9) {
                    sub.append(" · 原价 ").append(fmt(it.origPrice));
                }
                // The number already refunded is added to a line only when some of it has been
                // refunded.
                if (it.refundedQty > 0) {
                    sub.append(" · 已退 ").append(fmt(it.refundedQty));
                }
                addFlowRow(items, it.name, sub.toString(), fmt(it.subtotal));
            }
        }

        // 合计卡：合计 + 优惠（原价和 − 实付）+ 实付 + 整单已退
        LinearLayout sum = (LinearLayout) v.findViewById(R.id.llDetailSum);
        sum.setVisibility(View.VISIBLE);
        addDetailRow(sum, "合计", "¥" + fmt(s.total));
        // Discount is the sum of original prices minus the amount paid, rounded to cents. For
        // example, 2 × 50 at original price with 92.5 paid gives 7.5, shown as "7.50"; a result of
        // zero or less is left out.
        double saving = round2(origTotal - s.payable);
        if (saving > 0.004) {
            addDetailRow(sum, "优惠", "¥" + fmt(saving));
        }
        // The amount paid is the only row drawn in the brand colour and in bold.
        addDetailRow(sum, "实付", "¥" + fmt(s.payable), getColor(R.color.brand), true);
        if (s.refundedAmount > 0) {
            addDetailRow(sum, "整单已退", "¥" + fmt(s.refundedAmount), getColor(R.color.danger), false);
        }

        // The dialog is created before the close button's listener is attached, so the lambda can
        // capture dlg.
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btnDetailClose).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
        // Runs after show() so that the body has been added to a window and has a layout pass to
        // measure.
        applyHalfScreenCap(v.findViewById(R.id.svDetailBody)); // 内容区高度上限
    }

    /** 信息行：标签 + 值（空值显示 "-"） */
    private void addDetailRow(LinearLayout box, String label, String value) {
        // Default style for a row: primary text colour, normal weight.
        addDetailRow(box, label, value, getColor(R.color.text_primary), false);
    }

    private void addDetailRow(LinearLayout box, String label, String value, int color, boolean bold) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_flow_detail_row, box, false);
        ((TextView) row.findViewById(R.id.tvDetailLabel)).setText(label);
        TextView tv = (TextView) row.findViewById(R.id.tvDetailValue);
        // Both null and empty values become "-", so callers can pass raw fields through.
        tv.setText(value == null || value.isEmpty() ? "-" : value);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        box.addView(row);
    }

    /** 商品行：标题 + 副信息 + 小计（复用流水行 item_member_flow，仅填三栏） */
    private void addFlowRow(LinearLayout box, String title, String sub, String amount) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_member_flow, box, false);
        ((TextView) row.findViewById(R.id.tvRowTitle)).setText(title);
        ((TextView) row.findViewById(R.id.tvRowSub)).setText(sub);
        ((TextView) row.findViewById(R.id.tvRowAmount)).setText(amount);
        box.addView(row);
    }

    /** 高度上限：封顶屏高 70%（内容少则自然高度） */
    private void applyHalfScreenCap(final View sv) {
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        // Resets the height to WRAP_CONTENT first, so the height read after layout is the
        // content's natural height.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sv.setLayoutParams(lp);
        // post defers the check until after layout, when getHeight returns the measured value.
        sv.post(() -> {
            int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.7f);
            if (sv.getHeight() > max) {
                ViewGroup.LayoutParams capParams = sv.getLayoutParams();
                // With heightPixels = 2000 the cap is 1400 px. The Math.max keeps the body at
                // least 120 px tall even on a very short screen.
                capParams.height = Math.max(max, 120);
                sv.setLayoutParams(capParams);
            }
        });
    }

    /** 时间截到分钟，ISO 的 'T' 换成空格 */
    private static String shortTime(String t) {
        // Input of 16 or more characters keeps the first 16 (date, hour and minute) and turns a
        // 'T' into a space. Shorter text is returned as it is, and null becomes "-".
        if (t != null && t.length() >= 16) {
            return t.substring(0, 16).replace('T', ' ');
        }
        return t == null ? "-" : t;
    }

    private static double round2(double v) {
        // Rounds to 2 decimals: 3.456 → 345.6 → 346 → 3.46.
        return Math.round(v * 100d) / 100d;
    }

    /**
     * 退货（POS_REFUND）：先拉取单据明细，弹列表逐行填退货数量，
     * 确认后调用退货并展示结果。
     */
    private void refund() {
        // Only the order number comes from the list row. Refundable quantities come from a fresh
        // detail fetch so that they reflect earlier refunds.
        final SaleRepository.Sale row = selectedRow();
        if (row == null) {
            toast("请先选中一条单据");
            return;
        }
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final SaleRepository.Sale detail = repo.detail(row.orderNo);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showRefundDialog(detail);
                        }
                    });
                } catch (ApiException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Links one refundable item to the checkbox and quantity field that showRefundDialog creates
     * for it. confirmRefund reads them back.
     */
    private static class RefundRow {
        final SaleRepository.SaleItem item;
        CheckBox check;
        EditText qtyInput;

        RefundRow(SaleRepository.SaleItem item) {
            this.item = item;
        }
    }

    private void showRefundDialog(final SaleRepository.Sale detail) {
        if (isFinishing()) return;
        final List<RefundRow> rows = new ArrayList<>();
        // Only items with a refundable quantity above zero get a row. When none are left, a
        // message is shown instead of the picker.
        for (SaleRepository.SaleItem it : detail.items) {
            if (it.refundableQty > 0) rows.add(new RefundRow(it));
        }
        if (rows.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("退货")
                    .setMessage("该单据已无可退商品")
                    .setPositiveButton("关闭", null)
                    .show();
            return;
        }
        // Converts 12 dp to pixels for the padding around the list and between lines.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        scroll.addView(box);

        // 全选 / 全不选：同步明细行复选框，便于一键整单退货
        final CheckBox cbAll = new CheckBox(this);
        cbAll.setText("全选（整单退货）");
        box.addView(cbAll);

        for (RefundRow r : rows) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, pad / 2, 0, pad / 2);

            r.check = new CheckBox(this);
            r.check.setChecked(false);
            TextView name = new TextView(this);
            name.setText(r.item.name + "　成交价 " + fmt(r.item.price)
                    + "　可退 " + fmt(r.item.refundableQty));
            name.setTextSize(14);
            // Zero width with weight 1 lets the name take whatever space is left between the
            // checkbox and the 80 dp quantity field.
            name.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            r.qtyInput = new EditText(this);
            r.qtyInput.setSingleLine(true);
            r.qtyInput.setTextSize(14);
            r.qtyInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Starts at the full refundable quantity, so checking a row without editing it refunds
            // that whole line.
            r.qtyInput.setText(fmt(r.item.refundableQty)); // 默认填可退数量，可改小
            line.addView(r.check);
            line.addView(name);
            line.addView(r.qtyInput, new LinearLayout.LayoutParams(dp(80), ViewGroup.LayoutParams.WRAP_CONTENT));
            box.addView(line);
        }
        final EditText etReason = new EditText(this);
        etReason.setHint("退货原因（选填）");
        etReason.setSingleLine(true);
        etReason.setTextSize(14);
        box.addView(etReason);

        // The master checkbox works in one direction: it sets every row's box, but changing a
        // single row does not update it.
        cbAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                boolean checked = cbAll.isChecked();
                for (RefundRow rr : rows) rr.check.setChecked(checked);
            }
        });

        // Confirming hands the live rows and the reason field to confirmRefund, which reads their
        // state at that moment.
        new AlertDialog.Builder(this)
                .setTitle("退货")
                .setView(scroll)
                .setPositiveButton("确认退货", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        confirmRefund(detail, rows, etReason);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmRefund(final SaleRepository.Sale detail, final List<RefundRow> rows,
                               EditText etReason) {
        // Only checked rows add a line and to the estimate. The first invalid quantity stops the
        // loop with a toast and sends nothing.
        final List<SaleRepository.RefundLine> lines = new ArrayList<>();
        double estimate = 0;
        for (RefundRow r : rows) {
            if (!r.check.isChecked()) continue;
            double q;
            try {
                // Empty or non-numeric text throws NumberFormatException and is reported per item.
                q = Double.parseDouble(r.qtyInput.getText().toString().trim());
            } catch (NumberFormatException e1) {
                toast("「" + r.item.name + "」退货数量无效");
                return;
            }
            if (q <= 0) {
                toast("「" + r.item.name + "」退货数量必须大于 0");
                return;
            }
            // The 1e-6 margin absorbs floating-point noise: with 1.5 refundable, 1.5000001 passes
            // and 1.6 is rejected.
            if (q > r.item.refundableQty + 1e-6) {
                toast("「" + r.item.name + "」退货数量超过可退数量");
                return;
            }
            // Lines are identified by barcode, not by their position in the sale.
            lines.add(new SaleRepository.RefundLine(r.item.barcode, q));
            // The estimate is Σ deal price × quantity, for example 2 × 12.5 + 1 × 3 = 28. It is
            // only shown in the confirmation; the result dialog shows the amount the server
            // returns.
            estimate += r.item.price * q;
        }
        // Covers both no checked rows and a dialog confirmed with nothing ticked.
        if (lines.isEmpty()) {
            toast("请至少勾选一项退货商品");
            return;
        }
        // The reason is optional, so an empty string is passed on unchanged.
        final String reason = etReason.getText().toString().trim();
        new AlertDialog.Builder(this)
                .setTitle("确认退货")
                .setMessage("本次退货 " + lines.size() + " 项，预计退款 ¥" + fmt(estimate) + "，确认退货？")
                .setPositiveButton("确认退货", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The refund call starts only after this second confirmation.
                        doRefund(detail.orderNo, lines, reason);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void doRefund(final String orderNo, final List<SaleRepository.RefundLine> lines,
                          final String reason) {
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final SaleRepository.RefundResult r = repo.refund(orderNo, lines, reason);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The result arrives after the call has finished, so no dialog is
                            // shown if the activity is closing.
                            if (isFinishing()) return;
                            StringBuilder sb = new StringBuilder("退货成功\n");
                            // A missing refund number shows as "-". Payment method, deducted
                            // points and returned balance appear only when they have a value.
                            sb.append("退款单号：").append(blank(r.refundNo) ? "-" : r.refundNo);
                            sb.append("\n退款金额：¥").append(fmt(r.amount));
                            if (!blank(r.payMethod)) {
                                sb.append("\n退款方式：").append(r.payMethod);
                            }
                            if (r.pointsDeducted > 0) {
                                sb.append("\n扣回积分：").append(fmt(r.pointsDeducted));
                            }
                            if (r.balanceRefunded > 0) {
                                sb.append("\n余额已退回：¥").append(fmt(r.balanceRefunded));
                            }
                            new AlertDialog.Builder(SaleFlowActivity.this)
                                    .setTitle("退货结果")
                                    .setMessage(sb.toString())
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface d, int w) {
                                            // Dismissing the result clears the selection and
                                            // reloads, so the list shows the sale's new status.
                                            selected = -1;
                                            load();
                                        }
                                    })
                                    .show();
                        }
                    });
                } catch (ApiException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /** 小票预览/重打结果 */
    private void showReceipt(SaleRepository.Sale s) {
        // The receipt is built in code as one monospace TextView inside a padded vertical box.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        TextView tv = new TextView(this);
        tv.setTextSize(13);
        tv.setTypeface(Typeface.MONOSPACE);
        StringBuilder sb = new StringBuilder();
        // An empty or missing shop name falls back to a fixed title.
        String shop = (s.shopName != null && !s.shopName.isEmpty()) ? s.shopName : "轻蝶收银小票";
        sb.append("**** ").append(shop).append("（重打）").append(" ****\n");
        sb.append("单号：").append(s.orderNo).append('\n');
        sb.append("时间：").append(s.createTime).append('\n');
        sb.append("收银员：").append(s.operator).append('\n');
        if (s.memberPhone != null && !s.memberPhone.isEmpty()) {
            sb.append("会员：").append(s.memberPhone).append('\n');
        }
        sb.append("------------------------------\n");
        for (SaleRepository.SaleItem it : s.items) {
            sb.append(it.name).append('\n');
            sb.append("  ").append(fmt(it.price)).append(" × ").append(fmt(it.qty))
                    .append(" = ").append(fmt(it.subtotal)).append('\n');
        }
        sb.append("------------------------------\n");
        sb.append("合计：").append(fmt(s.total)).append('\n');
        // The discount line appears only when the discount is positive.
        if (s.discount > 0) sb.append("优惠：").append(fmt(s.discount)).append('\n');
        sb.append("实付：").append(fmt(s.payable)).append('\n');
        sb.append("支付方式：").append(s.payMethod).append('\n');
        if (s.pointsEarned > 0) {
            sb.append("本次积分：").append(fmt(s.pointsEarned)).append('\n');
        }
        if (s.footerText != null && !s.footerText.isEmpty()) {
            sb.append(s.footerText).append('\n');
        }
        tv.setText(sb.toString());
        box.addView(tv);

        // The text is built first; the dialog is skipped if the activity is closing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("小票预览")
                .setView(box)
                .setPositiveButton("关闭", null)
                .show();
    }

    private static String fmt(double d) {
        // Whole numbers print without decimals and the rest use two: 3.0 → "3", 2.5 → "2.50".
        if (d == Math.floor(d) && !Double.isInfinite(d)) {
            return String.valueOf((long) d);
        }
        return String.format(Locale.CHINA, "%.2f", d);
    }
    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    /**
     * A blank status is shown as completed.
     */
    private static String statusText(SaleRepository.Sale s) { return blank(s.status) ? "完成" : s.status; }
    /**
     * Converts dp to pixels, rounded to the nearest pixel: 80 dp at density 1.5 gives 120.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Posts to the UI thread itself, so callers may use it from inside PosApp.exec work.
     */
    private void showError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (isFinishing()) return;
                new AlertDialog.Builder(SaleFlowActivity.this)
                        .setTitle("操作失败")
                        .setMessage(msg == null ? "未知错误" : msg)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    private void toast(final String msg) {
        // Posted through runOnUiThread, so it can be called from any of the callbacks.
        runOnUiThread(() -> Toast.makeText(SaleFlowActivity.this, msg, Toast.LENGTH_SHORT).show());
    }

    /** 流水列表 Adapter：已退款行整行灰字，选中行高亮 */
    private class SaleAdapter extends BaseAdapter {

        /**
         * The rows on show. selected and getItem index into this list.
         */
        private final List<SaleRepository.Sale> items = new ArrayList<>();

        /**
         * Replaces the contents of the adapter's own list and redraws.
         */
        void setData(List<SaleRepository.Sale> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Uses the position as the id, since rows carry no stable key here.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SaleRepository.Sale s = items.get(position);
            // A row counts as refunded when its status contains the character 退. Every column of
            // that row uses the secondary text colour.
            final boolean refunded = !blank(s.status) && s.status.contains("退");
            final int textColor = getColor(refunded
                    ? R.color.text_secondary : R.color.text_primary);

            // A new row is built on each call, so the highlight and colour always match the
            // current selected and status.
            LinearLayout row = new LinearLayout(SaleFlowActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // These padding values are raw pixels, not dp.
            row.setPadding(16, 12, 16, 12);
            // Compares against the outer field selected, so a call to notifyDataSetChanged is
            // enough to move the highlight.
            if (position == selected) {
                row.setBackgroundColor(getColor(R.color.brand_soft));
            }

            TextView tvOrder = new TextView(SaleFlowActivity.this);
            tvOrder.setText(s.orderNo);
            tvOrder.setTextSize(13);
            tvOrder.setTextColor(textColor);
            // The column weights 3:3:2:2:2 split the row twelfths: order number and time get a
            // quarter each, amount, payment and status a sixth each.
            tvOrder.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f));
            row.addView(tvOrder);

            TextView tvTime = new TextView(SaleFlowActivity.this);
            tvTime.setText(shortTime(s.createTime));
            tvTime.setTextSize(13);
            tvTime.setTextColor(textColor);
            tvTime.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f));
            row.addView(tvTime);

            TextView tvAmount = new TextView(SaleFlowActivity.this);
            tvAmount.setText("¥" + fmt(s.payable));
            tvAmount.setTextSize(13);
            tvAmount.setTextColor(textColor);
            tvAmount.setGravity(Gravity.END);
            tvAmount.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
            row.addView(tvAmount);

            TextView tvPay = new TextView(SaleFlowActivity.this);
            tvPay.setText(s.payMethod == null ? "-" : s.payMethod);
            tvPay.setTextSize(13);
            tvPay.setTextColor(textColor);
            tvPay.setGravity(Gravity.END);
            tvPay.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
            row.addView(tvPay);

            TextView tvStatus = new TextView(SaleFlowActivity.this);
            tvStatus.setText(statusText(s));
            tvStatus.setTextSize(13);
            tvStatus.setTextColor(textColor);
            tvStatus.setGravity(Gravity.END);
            tvStatus.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
            row.addView(tvStatus);

            return row;
        }

        /**
         * Same trimming as the outer shortTime: first 16 characters with 'T' made a space, shorter
         * text unchanged, null shown as "-".
         */
        private String shortTime(String t) {
            if (t != null && t.length() >= 16) {
                return t.substring(0, 16).replace('T', ' ');
            }
            return t == null ? "-" : t;
        }
    }
}

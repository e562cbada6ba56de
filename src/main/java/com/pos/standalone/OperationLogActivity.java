/*
 * Shows a read-only list of operation log entries to a logged-in user who holds the
 * BACK_SETTING_BACKUP permission. onCreate builds the whole screen in code and then runs one
 * query. Each query reads the date, operator and module filters and fetches up to 500 entries from
 * /api/operationlog/list on a background thread through apiAsync. The result then replaces the
 * shared items list on the UI thread. LogAdapter and LogHolder draw each JSON entry as up to three
 * text lines, reading its fields through str.
 */
package com.pos.standalone;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.business.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 操作日志（只读），权限 BACK_SETTING_BACKUP。
 * 项：action、target、detail、operator、createTime。
 */
public class OperationLogActivity extends BaseActivity {

    /** 模块筛选：显示名 ↔ action 前缀（空串=全部）。 */
    private static final String[] ACTION_LABELS = {"全部", "商品", "会员", "库存", "配置", "设置", "账号", "角色", "规则", "备份"};
    /**
     * Matched to ACTION_LABELS by index, because the spinner position picks the entry here, so
     * both arrays must keep the same length and order. Index 0 is the empty string, which sends no
     * action filter and so means every module.
     */
    private static final String[] ACTION_PREFIXES = {"", "goods", "member", "stock", "config", "settings", "user", "role", "rules", "backup"};

    /**
     * Shared by query's onUi, which replaces its contents, and LogAdapter, which reads it. It is
     * only changed inside onUi, which runs on the UI thread.
     */
    private final List<JsonObject> items = new ArrayList<>();
    private EditText etDate, etOperator;
    private Spinner spAction;
    private LogAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionManager pm = PermissionManager.get();
        // The return stops onCreate before any view is built, because the activity is already
        // finishing.
        if (!pm.isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        // A logged-in user without the permission gets a toast and the screen closes without
        // loading anything.
        if (!pm.has("BACK_SETTING_BACKUP")) { toast("无权限查看操作日志"); finish(); return; }
        // The whole page sits in one ScrollView, so the filter card and the list scroll together.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.bg_page_soft);
        setContentView(scroll);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);

        // 顶栏
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundResource(R.drawable.bg_topbar);
        top.setPadding(dp(20), 0, dp(20), 0);
        Button btnBack = new Button(this);
        btnBack.setText("返回"); btnBack.setAllCaps(false);
        btnBack.setBackgroundResource(R.drawable.btn_on_brand);
        btnBack.setTextColor(getColor(R.color.text_on_brand));
        top.addView(btnBack, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38)));
        TextView title = new TextView(this);
        title.setText("操作日志"); title.setTextSize(18); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(getColor(R.color.text_on_brand));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tl.setMargins(dp(16), 0, 0, 0);
        top.addView(title, tl);
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(12));
        root.addView(body);

        // 筛选卡片
        LinearLayout filter = new LinearLayout(this);
        filter.setOrientation(LinearLayout.VERTICAL);
        filter.setBackgroundResource(R.drawable.bg_card);
        filter.setElevation(dp(3));
        filter.setPadding(dp(16), dp(12), dp(16), dp(14));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, 0, 0, dp(10));
        body.addView(filter, flp);
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        etDate = new EditText(this);
        etDate.setHint("日期 yyyyMMdd，可空");
        etDate.setTextSize(14);
        etDate.setBackgroundResource(R.drawable.bg_input);
        etDate.setSingleLine(true);
        etDate.setPadding(dp(12), 0, dp(12), 0);
        // Width 0 with weight 1 on both fields splits the row evenly between date and operator.
        row1.addView(etDate, new LinearLayout.LayoutParams(0, dp(44), 1f));
        // Reads back the params just attached and adds an 8dp right margin, leaving a gap before
        // the operator field.
        LinearLayout.LayoutParams m1 = (LinearLayout.LayoutParams) etDate.getLayoutParams();
        m1.setMargins(0, 0, dp(8), 0);
        etOperator = new EditText(this);
        etOperator.setHint("操作人，可空");
        etOperator.setTextSize(14);
        etOperator.setBackgroundResource(R.drawable.bg_input);
        etOperator.setSingleLine(true);
        etOperator.setPadding(dp(12), 0, dp(12), 0);
        row1.addView(etOperator, new LinearLayout.LayoutParams(0, dp(44), 1f));
        filter.addView(row1);

        spAction = new Spinner(this);
        // Labels only; query later turns the selected position into a prefix through
        // ACTION_PREFIXES.
        spAction.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ACTION_LABELS));
        filter.addView(spAction);

        Button btnQuery = new Button(this);
        btnQuery.setText("查询"); btnQuery.setAllCaps(false); btnQuery.setTextSize(14);
        btnQuery.setBackgroundResource(R.drawable.btn_primary);
        btnQuery.setTextColor(getColor(R.color.text_on_brand));
        btnQuery.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38));
        qlp.setMargins(0, dp(10), 0, 0);
        btnQuery.setLayoutParams(qlp);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { query(); }
        });
        filter.addView(btnQuery);

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LogAdapter();
        rv.setAdapter(adapter);
        // The list height wraps its rows, so the outer ScrollView handles the scrolling.
        body.addView(rv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        emptyView = new TextView(this);
        emptyView.setText("暂无日志");
        emptyView.setTextSize(14);
        emptyView.setTextColor(getColor(R.color.text_secondary));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, dp(40), 0, 0);
        // Stays hidden until a query finishes; onUi shows it only when the result is empty.
        emptyView.setVisibility(View.GONE);
        body.addView(emptyView);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // The first load runs with empty text fields and spinner position 0, so the request
        // carries only limit=500.
        query();
    }

    private void query() {
        apiAsync(new BgTask<List<JsonObject>>() {
            // Runs on the executor thread. Only non-empty trimmed filters are added; for example,
            // an operator typed as " op1 " is sent as "op1", and blank fields are left out of the
            // map.
            @Override List<JsonObject> run() throws Exception {
                Map<String, String> q = new HashMap<>();
                String date = etDate.getText().toString().trim();
                if (!date.isEmpty()) q.put("date", date);
                String op = etOperator.getText().toString().trim();
                if (!op.isEmpty()) q.put("operator", op);
                String act = ACTION_PREFIXES[spAction.getSelectedItemPosition()];
                if (!act.isEmpty()) q.put("action", act);
                // Every request asks for at most 500 entries; nothing here pages past that.
                q.put("limit", "500");
                JsonElement data = PosApp.api().get("/api/operationlog/list", q);
                List<JsonObject> out = new ArrayList<>();
                // A null or non-array response becomes an empty list, and the empty view then
                // shows. Each element is read as an object; an element that is not an object
                // throws, and apiAsync reports that as a failure.
                if (data != null && data.isJsonArray()) {
                    JsonArray arr = data.getAsJsonArray();
                    for (JsonElement e : arr) out.add(e.getAsJsonObject());
                }
                return out;
            }
            // Replaces the whole list and redraws every row, instead of merging with earlier
            // results.
            @Override void onUi(List<JsonObject> result) {
                items.clear();
                items.addAll(result);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, "查询失败");
    }

    /**
     * Reads the activity's items directly, so counts and positions follow whatever the last onUi
     * stored.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogHolder> {
        LogAdapter() {}
        @Override public LogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is built in code, and its three TextViews go straight into the holder, so
            // bind needs no view lookups.
            LinearLayout item = new LinearLayout(OperationLogActivity.this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setBackgroundResource(R.drawable.bg_card);
            item.setElevation(dp(2));
            item.setPadding(dp(14), dp(10), dp(14), dp(12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dp(8));
            item.setLayoutParams(lp);
            TextView line1 = new TextView(OperationLogActivity.this);
            line1.setTextSize(14); line1.setTypeface(Typeface.DEFAULT_BOLD);
            line1.setTextColor(getColor(R.color.text_primary));
            item.addView(line1);
            TextView line2 = new TextView(OperationLogActivity.this);
            line2.setTextSize(13);
            line2.setTextColor(getColor(R.color.brand));
            line2.setPadding(0, dp(2), 0, 0);
            item.addView(line2);
            TextView line3 = new TextView(OperationLogActivity.this);
            line3.setTextSize(12);
            line3.setTextColor(0xFF666666);
            line3.setPadding(0, dp(2), 0, 0);
            item.addView(line3);
            return new LogHolder(item, line1, line2, line3);
        }
        @Override public void onBindViewHolder(LogHolder h, int position) {
            h.bind(items.get(position));
        }
        @Override public int getItemCount() { return items.size(); }
    }

    private class LogHolder extends RecyclerView.ViewHolder {
        final TextView line1, line2, line3;
        LogHolder(View itemView, TextView line1, TextView line2, TextView line3) {
            super(itemView);
            this.line1 = line1; this.line2 = line2; this.line3 = line3;
        }
        void bind(JsonObject o) {
            // Keeps at most the first 19 characters, so a 29-character time string is cut to 19.
            // Every "T" then becomes a space; the operator follows in full-width brackets.
            String ct = str(o, "createTime", "");
            if (ct.length() > 19) ct = ct.substring(0, 19);
            line1.setText(ct.replace("T", " ") + "（" + str(o, "operator", "") + "）");
            String action = str(o, "action", "");
            String target = str(o, "target", "");
            // With an empty target, only the action shows; otherwise the two are joined by a
            // full-width bar.
            line2.setText(target.isEmpty() ? action : (action + "｜" + target));
            String detail = str(o, "detail", "");
            // Visibility is set on every bind because rows are reused. Without this, a row with an
            // empty detail could keep the hidden or shown state of an earlier entry.
            line3.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
            line3.setText(detail);
        }
    }

    /**
     * Returns def when the key is missing or holds JSON null, so bind gets empty strings instead
     * of a null check on every field.
     */
    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    /** 后台任务 + UI 回调。 */
    private static abstract class BgTask<T> {
        abstract T run() throws Exception;
        abstract void onUi(T result);
    }

    /**
     * Runs task.run on PosApp's executor. On success, onUi gets the result on the UI thread. Any
     * exception skips onUi, so the old list stays, and posts a toast instead. An ApiException puts
     * its status first: status 403 with message "forbidden" and prefix "查询失败" shows "查询失败: 403
     * forbidden". A null prefix falls back to "操作失败".
     */
    private <T> void apiAsync(final BgTask<T> task, final String errorPrefix) {
        PosApp.exec(new Runnable() {
            @Override public void run() {
                try {
                    final T r = task.run();
                    runOnUiThread(new Runnable() {
                        @Override public void run() { task.onUi(r); }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            String msg = e.getMessage();
                            if (e instanceof ApiException) msg = ((ApiException) e).status + " " + msg;
                            toast((errorPrefix == null ? "操作失败" : errorPrefix) + ": " + msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Always posts through runOnUiThread, so it can be called from any thread; apiAsync calls it
     * from a UI runnable, and onCreate calls it directly.
     */
    private void toast(final String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Scales by screen density and adds 0.5 before truncating, which rounds to the nearest pixel.
     * For example, 3dp at density 2.75 gives 8.25 + 0.5 = 8.75, so 8 pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}

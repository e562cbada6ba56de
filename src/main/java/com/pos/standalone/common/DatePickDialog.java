/*
 * Shows a modal month calendar built in code and reports the chosen date through a callback. The
 * constructor parses the initial text into picked and sets cursor to that month, or to the current
 * month. buildUi then creates the fixed parts once, and render fills the grid for cursor. The
 * arrow buttons change only cursor and call render again; picked only decides which cell is
 * highlighted. A day cell, the today button or the clear button (when allowed) calls the listener
 * with an ISO date or an empty string and then dismisses, while cancel dismisses without calling
 * it.
 */
package com.pos.standalone.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pos.standalone.R;

import java.time.LocalDate;
import java.time.YearMonth;

/** 日期选择对话框：月份网格 + 上下月切换，点击日期即回传，支持清空。 */
public class DatePickDialog extends Dialog {

    /**
     * Callback supplied by the caller; it may be null, in which case every choice just closes the
     * dialog.
     */
    public interface OnPickListener {
        /** 选中日期 yyyy-MM-dd；清空时为空串。 */
        void onPick(String dateText);
    }

    /**
     * Seven header labels, one per column; their order must match the Sunday-first columns that
     * render lays out.
     */
    private static final String[] WEEK = {"", "", "", "", "", "", ""};

    /**
     * Builds and shows the dialog in one call without returning it, so callers hear back only
     * through the listener.
     */
    public static void show(android.content.Context ctx, String current, boolean allowClear,
                            OnPickListener listener) {
        new DatePickDialog(ctx, current, allowClear, listener).show();
    }

    private final OnPickListener listener;
    private final boolean allowClear;
    /**
     * Month currently displayed; only the arrow buttons change it, and each change is followed by
     * render.
     */
    private YearMonth cursor;
    /**
     * Date to highlight, or null when the initial text does not parse; clicks never update it
     * because every pick closes the dialog.
     */
    private LocalDate picked;

    private TextView tvMonth;
    private LinearLayout grid;

    private DatePickDialog(android.content.Context ctx, String current, boolean allowClear,
                           OnPickListener listener) {
        super(ctx, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.allowClear = allowClear;
        this.listener = listener;
        this.picked = DateText.parse(current);
        // A null parse result opens the calendar on today's month, with no cell highlighted.
        this.cursor = YearMonth.from(picked != null ? picked : LocalDate.now());
        // buildUi must run first because render writes into tvMonth and grid, which buildUi
        // creates.
        buildUi();
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Width is 90% of the screen, capped at 470dp: a 1080px-wide screen at density 3 gives
        // min(972, 1410) = 972px.
        final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        Window w = getWindow();
        if (w != null) {
            int target = Math.min((int) (dm.widthPixels * 0.9f), dp(470));
            w.setLayout(target, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        final ScrollView sv = contentScroll;
        if (sv != null) {
            // Posted so it runs after layout, when the content's measured height is known. Content
            // taller than 90% of the screen height fixes the scroll view at that cap and the rest
            // scrolls; shorter content keeps its natural height.
            sv.post(() -> {
                if (sv.getChildCount() == 0) return;
                int natural = sv.getChildAt(0).getMeasuredHeight();
                int cap = (int) (dm.heightPixels * 0.9f);
                if (natural > cap) {
                    ViewGroup.LayoutParams lp = sv.getLayoutParams();
                    lp.height = cap;
                    sv.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Assigned in buildUi and read in onStart to cap the dialog height.
     */
    private ScrollView contentScroll;

    private void buildUi() {
        Context ctx = getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(10), dp(14), dp(8));

        // 头部：年月 + 上下月
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Deltas of -1 and +1 make the left and right arrows step one month back and forward.
        head.addView(arrowBtn("", -1), new LinearLayout.LayoutParams(dp(48), dp(44)));
        tvMonth = new TextView(ctx);
        tvMonth.setTextSize(17);
        tvMonth.setTypeface(Typeface.DEFAULT_BOLD);
        tvMonth.setTextColor(ctx.getColor(R.color.text_primary));
        tvMonth.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the month title all the space between the two 48dp
        // arrows.
        head.addView(tvMonth, new LinearLayout.LayoutParams(0, dp(44), 1f));
        head.addView(arrowBtn("", 1), new LinearLayout.LayoutParams(dp(48), dp(44)));
        root.addView(head);

        // 星期行
        LinearLayout week = new LinearLayout(ctx);
        week.setOrientation(LinearLayout.HORIZONTAL);
        for (String w : WEEK) {
            TextView tv = new TextView(ctx);
            tv.setText(w);
            tv.setTextSize(13);
            tv.setTextColor(ctx.getColor(R.color.text_hint));
            tv.setGravity(Gravity.CENTER);
            // Equal weights give seven equal columns that line up with the weighted cells of each
            // grid row.
            week.addView(tv, new LinearLayout.LayoutParams(0, dp(26), 1f));
        }
        root.addView(week);

        // 日期网格（6 行 × 7 列）
        grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid);

        // 底部：今天 / 清空 / 取消
        LinearLayout foot = new LinearLayout(ctx);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.END);
        foot.setPadding(0, dp(10), 0, 0);
        TextView btnToday = footBtn("");
        btnToday.setOnClickListener(v -> {
            // Ignores both the displayed month and picked, and returns the current date.
            if (listener != null) listener.onPick(LocalDate.now().toString());
            dismiss();
        });
        TextView btnClear = footBtn("");
        // GONE rather than INVISIBLE, so the right-aligned row closes the gap when clearing is not
        // allowed.
        btnClear.setVisibility(allowClear ? View.VISIBLE : View.GONE);
        btnClear.setOnClickListener(v -> {
            if (listener != null) listener.onPick("");
            dismiss();
        });
        TextView btnCancel = footBtn("");
        btnCancel.setOnClickListener(v -> dismiss());
        foot.addView(btnToday, footLp());
        foot.addView(btnClear, footLp());
        foot.addView(btnCancel, footLp());
        root.addView(foot);

        // The whole content sits in a ScrollView so the footer stays reachable when onStart caps
        // the height.
        contentScroll = new ScrollView(ctx);
        contentScroll.addView(root);
        setContentView(contentScroll);
    }

    /**
     * Removes the old rows first, so after any number of month switches the grid holds exactly six
     * rows of seven cells.
     */
    private void render() {
        Context ctx = getContext();
        tvMonth.setText(cursor.getYear() + "" + cursor.getMonthValue() + "");
        grid.removeAllViews();
        LocalDate today = LocalDate.now();
        // 星期日为一周起点
        int offset = cursor.atDay(1).getDayOfWeek().getValue() % 7; // 周日=0 … 周六=6
        int days = cursor.lengthOfMonth();
        // Six rows always suffice: the worst case, offset 6 plus 31 days, needs 37 of the 42
        // cells.
        for (int row = 0; row < 6; row++) {
            LinearLayout line = new LinearLayout(ctx);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 7; col++) {
                final TextView cell = new TextView(ctx);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(15);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(0, dp(46), 1f);
                lp.setMargins(dp(1), dp(1), dp(1), dp(1));
                // With offset 5, row 0 col 5 gives day 1 and row 1 col 0 gives day 3. Cells
                // outside 1..days stay blank and unclickable but still take up space, which keeps
                // the columns aligned.
                int dayNum = row * 7 + col - offset + 1;
                if (dayNum >= 1 && dayNum <= days) {
                    final LocalDate d = cursor.atDay(dayNum);
                    cell.setText(String.valueOf(dayNum));
                    styleCell(cell, d, today);
                    cell.setOnClickListener(v -> {
                        // Each cell captures its own date d; LocalDate.toString yields yyyy-MM-dd.
                        if (listener != null) listener.onPick(d.toString());
                        dismiss();
                    });
                }
                line.addView(cell, lp);
            }
            grid.addView(line);
        }
    }

    /**
     * The selected style wins over the today style: if picked is today, the cell gets the filled
     * brand background instead of the outline. Each cell gets its own drawable, so styling one
     * never affects another.
     */
    private void styleCell(TextView cell, LocalDate d, LocalDate today) {
        Context ctx = getContext();
        boolean sel = picked != null && picked.equals(d);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        if (sel) {
            bg.setColor(ctx.getColor(R.color.brand));
            cell.setTextColor(Color.WHITE);
        } else if (today.equals(d)) {
            bg.setColor(ctx.getColor(R.color.brand_soft));
            bg.setStroke(dp(1), ctx.getColor(R.color.brand));
            cell.setTextColor(ctx.getColor(R.color.brand));
        } else {
            bg.setColor(Color.TRANSPARENT);
            cell.setTextColor(ctx.getColor(R.color.text_primary));
        }
        cell.setBackground(bg);
    }

    private TextView arrowBtn(String text, int delta) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(22);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getContext().getColor(R.color.brand));
        tv.setOnClickListener(v -> {
            // plusMonths carries across years; January 2025 with -1 becomes December 2024 before
            // render redraws.
            cursor = cursor.plusMonths(delta);
            render();
        });
        return tv;
    }

    /**
     * No click handling here; buildUi attaches a listener to each footer button after creating it.
     */
    private TextView footBtn(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getContext().getColor(R.color.brand));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(getContext().getColor(R.color.brand_soft));
        tv.setBackground(bg);
        return tv;
    }

    /**
     * Returns a new instance per call because one LayoutParams object cannot be shared by several
     * views.
     */
    private LinearLayout.LayoutParams footLp() {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(dp(78), dp(40));
        lp.setMargins(dp(8), 0, 0, 0);
        return lp;
    }

    private int dp(float v) {
        // Converts dp to pixels with rounding: 14dp at density 2.75 is round(38.5) = 39px.
        return Math.round(getContext().getResources().getDisplayMetrics().density * v);
    }
}

/*
 * Backs a Spinner with a list whose first entry is a placeholder, so position 0 means no choice.
 * set() rebuilds the list from the supplied options until addOrSelect() is first called. From then
 * on, set() only appends unseen options and leaves the selection alone. selected() maps the
 * Spinner position back to this list.
 */
package com.pos.standalone.common;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pos.standalone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * "从候选项下拉选择 / 可新增"的通用控件。
 *
 *  - Spinner 第 0 项恒为"（无）"占位，selected() 在第 0 项时返回 null；
 *  - 用户想要的值如果不在列表里，UI 层通过 {@link #addOrSelect(String)} 添加；
 *  - 默认情况下，set() 用候选项重置列表并选中 current；
 *    {@link #userAdded} 标记用户已经自行添加过项后，set() 改为追加而非重置。
 */
public class OptionSpinner {

    private final Spinner sp;
    private final ArrayAdapter<String> adapter;
    /**
     * The same list object is handed to the adapter, so changes show once notifyDataSetChanged()
     * runs.
     */
    private final List<String> values = new ArrayList<>();
    private boolean userAdded;
    /** The current value passed to the last set() call that rebuilt the list. */
    private String lastCur;

    public OptionSpinner(Spinner sp) {
        this.sp = sp;
        values.add("（无）");
        adapter = new ArrayAdapter<>(sp.getContext(), R.layout.spinner_item_qd, values);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_qd);
        sp.setAdapter(adapter);
    }

    public void set(List<String> options, String current) {
        if (userAdded) {
            boolean changed = false;
            for (String o : options) {
                // In append mode entries are trimmed, and nulls, blanks and existing values are
                // skipped.
                if (o == null) continue;
                String t = o.trim();
                if (!t.isEmpty() && !values.contains(t)) { values.add(t); changed = true; }
            }
            if (changed) adapter.notifyDataSetChanged();
            return;
        }
        String cur = current == null ? null : current.trim();
        // Skips the rebuild when the list and current value already match, so the user's current
        // selection is not reset.
        if (sameAs(options, cur) && Objects.equals(cur, lastCur)) return;
        lastCur = cur;
        values.clear();
        values.add("（无）");
        // Options are added as given here, without the trimming and filtering the append path
        // applies.
        values.addAll(options);
        // A current value missing from the options goes at the end so it can still be selected,
        // e.g. options [A, B] with current C give [（无）, A, B, C] with C chosen.
        if (cur != null && !cur.isEmpty() && !values.contains(cur)) values.add(cur);
        adapter.notifyDataSetChanged();
        sp.setSelection(cur == null || cur.isEmpty() ? 0 : Math.max(0, values.indexOf(cur)));
    }

    private boolean sameAs(List<String> options, String cur) {
        boolean curPresent = cur != null && !cur.isEmpty();
        boolean curIsExtra = curPresent && !options.contains(cur);
        // Placeholder plus options plus one slot for an extra current value; checking the size
        // first keeps the index walk below in bounds.
        int expected = 1 + options.size() + (curIsExtra ? 1 : 0);
        if (values.size() != expected) return false;
        if (!values.get(0).equals("（无）")) return false;
        int i = 1;
        for (String o : options) {
            if (!Objects.equals(values.get(i++), o)) return false;
        }
        if (curIsExtra && !Objects.equals(values.get(i), cur)) return false;
        return true;
    }

    /** 用户手动加项：已存在则选中已有项；不存在则追加并选中。返回 true = 新加了一项。 */
    public boolean addOrSelect(String value) {
        // Set before anything else, so even reselecting an existing item switches later set()
        // calls to append-only mode.
        userAdded = true;
        int idx = values.indexOf(value);
        // Index 0 is the placeholder and is never treated as a match.
        if (idx >= 1) {
            sp.setSelection(idx);
            return false;
        }
        values.add(value);
        adapter.notifyDataSetChanged();
        sp.setSelection(values.size() - 1);
        return true;
    }

    public String selected() {
        int i = sp.getSelectedItemPosition();
        if (i <= 0) return null;   // 第 0 项是占位"（无）"
        return values.get(i);
    }
}

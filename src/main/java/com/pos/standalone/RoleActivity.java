/*
 * Activity screen for users who hold the role-management permission. It lists roles, creates and
 * edits their permission sets, deletes roles that are not built in, manages user accounts and
 * changes the cashier run-time switches. Each repository call goes through bg onto a background
 * executor, and results come back to the UI through runOnUiThread; any exception surfaces as a
 * toast. The roles list is shared state: loadRoles refills it, the adapter and bindRole read from
 * it, and showUserCreate builds its role choices from it. The user dialogs receive a reload
 * Runnable so that changes refresh the list dialog that opened them.
 */
package com.pos.standalone;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pos.standalone.api.PermissionPoints;
import com.pos.standalone.business.PermissionManager;
import com.pos.standalone.common.OptionSpinner;
import com.pos.standalone.data.repository.RoleRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * 角色权限（BACK_ROLE）：角色增删与权限勾选（内置角色锁定）、账号创建/启停/重置密码、收银运行开关。
 */
public class RoleActivity extends BaseActivity {

    /**
     * Built when the activity instance is constructed, before onCreate runs, so PosApp.api() must
     * already be usable at that point.
     */
    private final RoleRepository repo = new RoleRepository(PosApp.api());
    /**
     * Backing list for the adapter; it is only cleared and refilled on the UI thread inside
     * loadRoles.
     */
    private final List<RoleRepository.RoleInfo> roles = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionManager pm = PermissionManager.get();
        // The login check runs before the permission check, and each return stops onCreate after
        // finish, so no layout is set for a rejected user.
        if (!pm.isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        if (!pm.has(PermissionPoints.BACK_ROLE)) { toast("无角色权限管理权限"); finish(); return; }
        setContentView(R.layout.activity_role);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddRole).setOnClickListener(v -> showRoleEdit(null));
        findViewById(R.id.btnUsers).setOnClickListener(v -> showUsers());
        findViewById(R.id.btnConfig).setOnClickListener(v -> showConfig());
        RecyclerView rv = findViewById(R.id.rvRoles);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; it
                // caches no child views, so bindRole looks them up on every bind.
                return new RecyclerView.ViewHolder(LayoutInflater.from(RoleActivity.this)
                        .inflate(R.layout.item_role, parent, false)) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
                bindRole(h.itemView, roles.get(position));
            }
            @Override public int getItemCount() { return roles.size(); }
        };
        rv.setAdapter(adapter);
        loadRoles();
    }

    private void loadRoles() {
        bg(() -> {
            List<RoleRepository.RoleInfo> list = repo.list();
            // Clearing, refilling and notifying happen in one UI-thread task, so the adapter never
            // sees a half-filled list; if repo.list() throws, the old list stays and a toast is
            // shown.
            runOnUiThread(() -> { roles.clear(); roles.addAll(list); adapter.notifyDataSetChanged(); });
        });
    }

    private void bindRole(View row, RoleRepository.RoleInfo r) {
        ((TextView) row.findViewById(R.id.tvRoleName)).setText(r.name);
        row.findViewById(R.id.tvRoleTag).setVisibility(r.builtIn ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.tvRoleDetail)).setText("权限 " + r.perms.size() + " 项：" + String.join("、", r.perms));
        // 内置角色锁定：不可修改、不可删除。
        View del = row.findViewById(R.id.btnRoleDelete);
        // Built-in roles get no delete button, and the row click below only shows a toast for
        // them.
        del.setVisibility(r.builtIn ? View.GONE : View.VISIBLE);
        del.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("删除角色「" + r.name + "」？")
                .setPositiveButton("删除", (d, w) -> bg(() -> { repo.delete(r.name); toast("已删除"); loadRoles(); }))
                .setNegativeButton("取消", null).show());
        row.setOnClickListener(v -> { if (r.builtIn) toast("内置角色不可修改"); else showRoleEdit(r); });
    }

    /** 新增（editing == null）或修改角色权限。 */
    private void showRoleEdit(RoleRepository.RoleInfo editing) {
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_role_edit, null);
        EditText etName = box.findViewById(R.id.etRoleName);
        TextView tvCount = box.findViewById(R.id.tvPermCount);
        LinearLayout ll = box.findViewById(R.id.llRolePerms);
        // A new role starts from CASHIER_DEFAULT. Checkboxes are only built from ALL, so a stored
        // permission that is not in ALL gets no box and is absent from the list sent on save.
        List<String> current = editing == null ? PermissionPoints.CASHIER_DEFAULT : editing.perms;
        List<CheckBox> boxes = new ArrayList<>();
        // Recounts every box on each change, so "select all" over N boxes triggers N recounts.
        Runnable count = () -> {
            int n = 0;
            for (CheckBox cb : boxes) if (cb.isChecked()) n++;
            tvCount.setText("已选 " + n + " / " + boxes.size());
        };
        for (String p : PermissionPoints.ALL) {
            CheckBox cb = new CheckBox(this);
            cb.setText(p);
            cb.setChecked(current.contains(p));
            cb.setOnCheckedChangeListener((b, c) -> count.run());
            boxes.add(cb);
            ll.addView(cb);
        }
        // The initial setChecked calls ran before any listener was attached, so the count must be
        // computed once by hand here.
        count.run();
        if (editing != null) {
            ((TextView) box.findViewById(R.id.tvRoleEditTitle)).setText("编辑角色");
            etName.setText(editing.name);
            // The name is locked while editing because updatePerms looks up the role by that name.
            etName.setEnabled(false);
        }
        box.findViewById(R.id.btnPermAll).setOnClickListener(v -> { for (CheckBox cb : boxes) cb.setChecked(true); });
        box.findViewById(R.id.btnPermClear).setOnClickListener(v -> { for (CheckBox cb : boxes) cb.setChecked(false); });
        AlertDialog dlg = new AlertDialog.Builder(this).setView(box).create();
        box.findViewById(R.id.btnRoleEditCancel).setOnClickListener(v -> dlg.dismiss());
        box.findViewById(R.id.btnRoleEditSave).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            List<String> perms = new ArrayList<>();
            for (CheckBox cb : boxes) if (cb.isChecked()) perms.add(cb.getText().toString());
            bg(() -> {
                // The repository call decides between create and update. Dismissal is posted only
                // after the call returns normally, so a failed save leaves the dialog open with
                // its selections.
                if (editing == null) repo.create(name, perms); else repo.updatePerms(name, perms);
                runOnUiThread(dlg::dismiss);
                toast("已保存");
                loadRoles();
            });
        });
        dlg.show();
    }

    private void showUsers() {
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_role_users, null);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(box).create();
        // A one-element array lets the lambda refer to itself, because the row click handlers pass
        // reload[0] on to showUserActions.
        Runnable[] reload = new Runnable[1];
        reload[0] = () -> bg(() -> {
            List<RoleRepository.UserInfo> users = repo.userList();
            runOnUiThread(() -> {
                LinearLayout ll = box.findViewById(R.id.llUserList);
                ll.removeAllViews();
                // The empty label is shown only when the user list has no entries.
                box.findViewById(R.id.tvUserEmpty).setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                for (RoleRepository.UserInfo u : users) {
                    View row = LayoutInflater.from(this).inflate(R.layout.item_role_user, ll, false);
                    ((TextView) row.findViewById(R.id.tvUserName)).setText(u.username);
                    ((TextView) row.findViewById(R.id.tvUserMeta)).setText(u.role + " · " + (u.createTime == null ? "" : u.createTime));
                    ((TextView) row.findViewById(R.id.tvUserState)).setText(u.status == 1 ? "启用" : "停用");
                    row.setOnClickListener(v -> showUserActions(u, reload[0]));
                    ll.addView(row);
                }
            });
        });
        box.findViewById(R.id.btnAddUser).setOnClickListener(v -> showUserCreate(reload[0]));
        box.findViewById(R.id.btnUsersDone).setOnClickListener(v -> dlg.dismiss());
        dlg.show();
        // The dialog appears first and its rows are filled in asynchronously once userList
        // returns.
        reload[0].run();
    }

    private void showUserActions(RoleRepository.UserInfo u, Runnable reload) {
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_role_user_actions, null);
        ((TextView) box.findViewById(R.id.tvUserActTitle)).setText(u.username);
        ((TextView) box.findViewById(R.id.tvUserActMeta)).setText("角色：" + u.role + "　状态：" + (u.status == 1 ? "启用" : "停用"));
        TextView toggle = box.findViewById(R.id.btnUserToggle);
        // Only status 1 counts as enabled; any other value is shown as disabled.
        toggle.setText(u.status == 1 ? "停用账号" : "启用账号");
        EditText etPwd = box.findViewById(R.id.etUserNewPwd);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(box).create();
        box.findViewById(R.id.btnUserResetPwd).setOnClickListener(v -> {
            String pwd = etPwd.getText().toString();
            // The password is sent as typed, without trimming, and the user list is not reloaded
            // because no displayed field changes.
            bg(() -> { repo.resetPassword(u.username, pwd); runOnUiThread(dlg::dismiss); toast("密码已重置"); });
        });
        toggle.setOnClickListener(v -> bg(() -> {
            // The status flips 1 to 0 and any other value to 1; for example, a user with status 0
            // becomes 1 (enabled).
            repo.setUserStatus(u.username, u.status == 1 ? 0 : 1);
            runOnUiThread(dlg::dismiss);
            // Called from the background thread; reload itself uses bg and posts its UI work, so
            // this is fine off the main thread.
            reload.run();
        }));
        box.findViewById(R.id.btnUserActClose).setOnClickListener(v -> dlg.dismiss());
        dlg.show();
    }

    private void showUserCreate(Runnable reload) {
        View box = LayoutInflater.from(this).inflate(R.layout.dialog_role_user_create, null);
        OptionSpinner spRole = new OptionSpinner((Spinner) box.findViewById(R.id.spNewUserRole));
        List<String> names = new ArrayList<>();
        // Role choices come from the roles already loaded into the list, not from a fresh query.
        for (RoleRepository.RoleInfo r : roles) names.add(r.name);
        spRole.set(names, PermissionPoints.ROLE_CASHIER);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(box).create();
        box.findViewById(R.id.btnCreateCancel).setOnClickListener(v -> dlg.dismiss());
        box.findViewById(R.id.btnCreateOk).setOnClickListener(v -> {
            String user = ((EditText) box.findViewById(R.id.etNewUserName)).getText().toString().trim();
            String pwd = ((EditText) box.findViewById(R.id.etNewUserPwd)).getText().toString();
            String role = spRole.selected();
            // When no role is selected, the dialog stays open and nothing is sent.
            if (role == null) { toast("请选择角色"); return; }
            bg(() -> {
                repo.createUser(user, pwd, role);
                runOnUiThread(dlg::dismiss);
                // The toast echoes the trimmed username.
                toast("已创建账号：" + user);
                reload.run();
            });
        });
        dlg.show();
    }

    /** 收银运行开关：快速加购、改价上限（saveConfig）与负库存出库（saveNegativeStock）。 */
    private void showConfig() {
        // The config is fetched before any view is built; if getConfig throws, no dialog opens and
        // only the failure toast appears.
        bg(() -> {
            RoleRepository.Config cfg = repo.getConfig();
            runOnUiThread(() -> {
                LinearLayout box = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_role_config, null);
                Switch swQuick = new Switch(this);
                swQuick.setText("收银台扫到未建档条码时允许快速建档加购");
                swQuick.setChecked(cfg.allowPosQuickAdd == 1);
                Switch swNegative = new Switch(this);
                swNegative.setText("允许负库存出库");
                swNegative.setChecked(cfg.allowNegativeStock == 1);
                // The switches are inserted at child indexes 1 and 2 of the inflated root layout,
                // placing them after its first child and pushing later children down.
                box.addView(swQuick, 1);
                box.addView(swNegative, 2);
                EditText etLimit = box.findViewById(R.id.etPriceLimit);
                etLimit.setText(String.valueOf(cfg.priceChangeLimit));
                AlertDialog dlg = new AlertDialog.Builder(this).setView(box).create();
                box.findViewById(R.id.btnCfgCancel).setOnClickListener(v -> dlg.dismiss());
                box.findViewById(R.id.btnCfgSave).setOnClickListener(v -> {
                    RoleRepository.Config out = new RoleRepository.Config();
                    out.allowPosQuickAdd = swQuick.isChecked() ? 1 : 0;
                    // Input such as "12.5" or an empty field throws NumberFormatException, so a
                    // toast is shown and the dialog stays open with nothing saved.
                    try { out.priceChangeLimit = Integer.parseInt(etLimit.getText().toString().trim()); }
                    catch (NumberFormatException e) { toast("改价上限须为整数"); return; }
                    int negative = swNegative.isChecked() ? 1 : 0;
                    bg(() -> {
                        repo.saveConfig(out);
                        // These are two separate calls; if saveNegativeStock throws after
                        // saveConfig succeeded, the first change is already stored and the dialog
                        // stays open with a failure toast.
                        repo.saveNegativeStock(negative);
                        runOnUiThread(dlg::dismiss);
                        toast("已保存");
                    });
                });
                dlg.show();
            });
        });
    }

    /**
     * Unlike Runnable, this interface allows checked exceptions, so repository calls can be
     * written directly inside jobs.
     */
    private interface Job { void run() throws Exception; }

    /** 后台执行；失败时提示服务端消息。 */
    private void bg(Job job) {
        PosApp.exec(() -> {
            // Any exception, checked or unchecked, is caught here and reported with its message;
            // the job's later steps, such as dismissal, are skipped.
            try { job.run(); } catch (Exception e) { toast("操作失败: " + e.getMessage()); }
        });
    }

    private void toast(String msg) {
        // Posting to the UI thread means toast can be called directly from background jobs.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }
}

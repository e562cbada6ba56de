/*
 * Reads the installed version, asks the local API whether a newer one exists, and downloads and
 * installs it. The checks run on PosApp.exec and post their results to the main thread through
 * MAIN. showDownloadDialog shares one AtomicBoolean cancel flag between its button and a
 * background job. That job calls download, which tries a verified binary patch first, falls back
 * to the full package with retries, and reports progress back on the UI thread. On success the
 * file is handed to the system installer through a FileProvider URI.
 */
package com.pos.standalone.business;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.pos.standalone.PosApp;
import com.pos.standalone.api.core.ApiException;
import com.pos.standalone.api.core.ApiServer;
import com.pos.standalone.common.BsPatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 版本升级：本机版本号、向本机 API 查新版（登录页免登录 / 主页需登录），
 * 以及下载对话框：差分包合并（失败回退整包）→ 校验 → 交系统安装器。
 */
public final class UpgradeHelper {

    /** 检查结果回调，均在主线程。 */
    public interface CheckCallback {
        /**
         * Exactly one of the two methods is called per check.
         */
        void onResult(JsonObject r);
        void onError(String msg);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One shared client. The read timeout applies to each socket read, not to the whole download.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private UpgradeHelper() { }

    public static int currentVersionCode(Context ctx) {
        PackageInfo pi = packageInfo(ctx);
        // 0 when the package info cannot be read.
        return pi == null ? 0 : pi.versionCode;
    }

    public static String currentVersionName(Context ctx) {
        PackageInfo pi = packageInfo(ctx);
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    public static String versionText(Context ctx) {
        return versionLabel(currentVersionName(ctx), currentVersionCode(ctx));
    }

    /** 有版本名用版本名，否则用版本号。 */
    public static String versionLabel(String name, int code) {
        // For example, ("  ", 42) gives "42", and (" 1.2 ", 42) gives "1.2".
        return name == null || name.trim().isEmpty() ? String.valueOf(code) : name.trim();
    }

    public static void loginCheck(int versionCode, CheckCallback cb) {
        check("/api/upgrade/login-check", versionCode, cb);
    }

    public static void frontCheck(int versionCode, CheckCallback cb) {
        check("/api/upgrade/front-check", versionCode, cb);
    }

    private static void check(String path, int versionCode, CheckCallback cb) {
        Map<String, String> q = new HashMap<>();
        q.put("versionCode", String.valueOf(versionCode));
        PosApp.exec(() -> {
            try {
                // If the response is not a JSON object, Gson throws IllegalStateException, which
                // the catch below turns into an error callback.
                JsonObject r = PosApp.api().get(path, q).getAsJsonObject();
                MAIN.post(() -> cb.onResult(r));
            } catch (Exception e) {
                // ApiException messages are shown as they are, and other failures get a prefix
                // plus the exception text.
                String msg = e instanceof ApiException ? e.getMessage() : "检测升级失败：" + e;
                MAIN.post(() -> cb.onError(msg));
            }
        });
    }

    /** 下载对话框：进度 + 取消；成功后交系统安装器，失败在框内显示原因。 */
    public static void showDownloadDialog(Activity act, JsonObject manifest, int latestVersion, String title) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * act.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView tv = new TextView(act);
        tv.setText("正在准备下载…");
        ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        box.addView(tv);
        box.addView(bar);
        // Written by the button on the UI thread and read by the worker, which is why it is
        // atomic.
        AtomicBoolean cancelled = new AtomicBoolean();
        // Back and outside touches are ignored, so the button is the only way out. An AlertDialog
        // button also dismisses the dialog.
        AlertDialog dlg = new AlertDialog.Builder(act).setTitle(title).setView(box).setCancelable(false)
                .setNegativeButton("取消", (d, w) -> cancelled.set(true)).show();
        // The worker uses the application context for files and the package manager. The activity
        // is still captured for UI updates.
        Context app = act.getApplicationContext();
        PosApp.exec(() -> {
            // The file name carries the target version, in cache/upgrade.
            File apk = new File(new File(app.getCacheDir(), "upgrade"), "app-" + latestVersion + ".apk");
            String error = download(app, manifest, latestVersion, apk, (text, percent) -> act.runOnUiThread(() -> {
                tv.setText(text);
                bar.setProgress(percent);
            }), cancelled);
            act.runOnUiThread(() -> {
                // Once cancelled, the dialog has already closed, so nothing is shown or installed.
                if (cancelled.get()) return;
                if (error == null) {
                    dlg.dismiss();
                    install(act, apk);
                } else {
                    tv.setText("升级失败：" + error);
                    // Pressing the relabelled button then just dismisses the dialog, since the
                    // work has already ended.
                    dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setText("关闭");
                }
            });
        });
    }

    private interface Progress {
        void show(String text, int percent);
    }

    /** 取得新版 APK 放到 apk；成功返回 null，否则返回原因。 */
    private static String download(Context app, JsonObject manifest, int latestVersion, File apk,
                                   Progress progress, AtomicBoolean cancelled) {
        File dir = apk.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) return "无法创建下载目录";
        File installed = new File(app.getApplicationInfo().sourceDir);
        String localSha = null;
        // If the installed APK cannot be hashed, localSha stays null and UpgradePatchPlan.decide
        // chooses the mode without it.
        try { localSha = BsPatch.sha256(installed); } catch (IOException ignored) { }
        UpgradePatchPlan plan = UpgradePatchPlan.decide(manifest, localSha);
        if (plan.mode == UpgradePatchPlan.Mode.PATCH) {
            // 差分：下补丁 → 校验 → 合并 → 校验结果；任何一步失败都改下整包
            File patch = new File(dir, "patch-" + latestVersion + ".bin");
            try {
                get(plan.patchUrl, patch, "正在下载差分包", progress, cancelled);
                if (!plan.patchSha256.equalsIgnoreCase(BsPatch.sha256(patch))) throw new IOException("差分包校验不符");
                BsPatch.apply(installed, patch, apk);
                if (!plan.targetSha256.equalsIgnoreCase(BsPatch.sha256(apk))) throw new IOException("合并结果校验不符");
                // The merged file is checked with its length, a zero in place of a declared size,
                // and the version code read from the archive.
                int code = UpgradeVerify.verify(apk.length(), 0, archiveVersion(app, apk), latestVersion);
                // If verification fails, the code logs and falls through to the full download
                // below.
                if (code == UpgradeVerify.OK) return null;
                Log.w(ApiServer.UPGRADE_LOG_TAG, "差分合并结果未通过校验：" + UpgradeVerify.reason(code));
            } catch (Exception e) {
                // A cancel during the patch path returns at once instead of falling back.
                if (cancelled.get()) return "已取消";
                Log.w(ApiServer.UPGRADE_LOG_TAG, "差分升级失败，改下整包：" + e.getMessage());
            } finally {
                // Runs on every outcome, including the successful return, so the patch file never
                // stays in the cache.
                patch.delete();
            }
        } else {
            Log.i(ApiServer.UPGRADE_LOG_TAG, "整包升级：" + plan.reason);
        }
        // With no downloadUrl the URL is empty, the request builder throws, and that attempt
        // counts as a failed download.
        String url = manifest.has("downloadUrl") ? manifest.get("downloadUrl").getAsString() : "";
        String reason = "";
        // Attempts count from 1. Each one overwrites apk, and the loop ends only on a pass, a
        // cancel or a refusal from shouldRetry.
        for (int attempt = 1; ; attempt++) {
            try {
                long total = get(url, apk, "正在下载升级包", progress, cancelled);
                int code = UpgradeVerify.verify(apk.length(), total, archiveVersion(app, apk), latestVersion);
                if (code == UpgradeVerify.OK) return null;
                reason = UpgradeVerify.reason(code);
            } catch (Exception e) {
                if (cancelled.get()) return "已取消";
                reason = "下载失败：" + e.getMessage();
            }
            Log.w(ApiServer.UPGRADE_LOG_TAG, "第 " + attempt + " 次下载未通过：" + reason);
            if (!UpgradeVerify.shouldRetry(attempt)) {
                // The file is removed only after the last attempt fails.
                apk.delete();
                return reason;
            }
        }
    }

    /** 下载到文件，返回服务端声明的字节数（未知为 -1）。 */
    private static long get(String url, File out, String label, Progress progress, AtomicBoolean cancelled)
            throws IOException {
        try (Response resp = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status or a missing body becomes an IOException carrying the status code.
            if (!resp.isSuccessful() || resp.body() == null) throw new IOException("HTTP " + resp.code());
            // contentLength is -1 when the server sends no length.
            long total = resp.body().contentLength();
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            int n;
            try (InputStream in = resp.body().byteStream(); OutputStream os = new FileOutputStream(out)) {
                while ((n = in.read(buf)) > 0) {
                    // The flag is checked after each read, so a cancel leaves a partial file and
                    // surfaces as an IOException.
                    if (cancelled.get()) throw new IOException("已取消");
                    os.write(buf, 0, n);
                    done += n;
                    // With 3 MB done of 12 MB, the value is done*100/total = 25. The long
                    // arithmetic avoids overflow, and an unknown total shows 0.
                    progress.show(label + "… " + (done / 1024) + " KB", total > 0 ? (int) (done * 100 / total) : 0);
                }
            }
            return total;
        }
    }

    private static int archiveVersion(Context app, File apk) {
        // Parses the downloaded file itself, giving 0 if it is not a readable package.
        PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return pi == null ? 0 : pi.versionCode;
    }

    private static void install(Activity act, File apk) {
        // FileProvider needs this authority and a path configured for the cache folder, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            act.startActivity(i);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(act).setTitle("安装升级").setMessage("无法打开系统安装程序：" + e.getMessage())
                    .setPositiveButton("关闭", null).show();
        }
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers map null to version 0 or an empty name.
            return null;
        }
    }
}

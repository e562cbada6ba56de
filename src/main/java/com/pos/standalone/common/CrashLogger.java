/*
 * Appends timestamped records, either uncaught-exception stack traces or manual notes, to
 * crash.log in both the app's external files directory and its internal files directory. install()
 * puts a handler in front of whichever default handler was already set, so the crash still reaches
 * it after logging.
 */
package com.pos.standalone.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志归档：捕获未捕获异常的完整堆栈写入 crash.log。
 *
 * 同时写到外部应用目录 /Android/data/.../files/crash.log 与私有目录
 * （外部目录不可用时跳过）。只追加不清空，多次崩溃依次叠加。
 */
public final class CrashLogger {

    private static final String FILE_NAME = "crash.log";

    private CrashLogger() {}

    /** 安装全局未捕获异常处理器，写完日志后仍交给原有的默认处理器。 */
    public static void install(final Context ctx) {
        // The handler keeps only the application context, not the context passed in.
        final Context appCtx = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    write(appCtx, t, e);
                } catch (Throwable ignore) {
                    // 写日志本身不能再炸
                }
                // Forwarding after logging lets the previous handler run as it would have; with
                // none set the crash is only logged.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /** 手动记一条（非崩溃）上下文，便于事后复核。 */
    public static void log(Context ctx, String text) {
        String line = "\n---------- " + stamp() + " " + text + " ----------\n";
        append(ctx.getExternalFilesDir(null), line);
        append(ctx.getFilesDir(), line);
    }

    private static void write(Context ctx, Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        sw.write("\n========== 崩溃 " + stamp() + " ==========\n");
        sw.write("线程: " + t.getName() + "\n");
        e.printStackTrace(new PrintWriter(sw));
        String text = sw.toString();
        // The external directory may be null, which append skips; the internal copy is still
        // written.
        append(ctx.getExternalFilesDir(null), text);
        append(ctx.getFilesDir(), text);
    }

    private static void append(File dir, String text) {
        if (dir == null) return;
        FileOutputStream out = null;
        try {
            // Append mode keeps earlier records; any failure is swallowed so logging never throws
            // into the caller or the crash handler.
            out = new FileOutputStream(new File(dir, FILE_NAME), true);
            out.write(text.getBytes("UTF-8"));
        } catch (Exception ignore) {
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception ignore) {}
            }
        }
    }

    private static String stamp() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // between threads; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}

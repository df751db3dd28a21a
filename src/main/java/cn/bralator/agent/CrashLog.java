/*
 * Installs a process-wide default handler for uncaught exceptions. It saves a crash report to
 * crash.txt in the app files directory, POSTs the same report, and then passes the exception on to
 * whichever handler was registered before. The report holds the thread name, device brand, model,
 * SDK level and app version, followed by the stack trace.
 */
package cn.bralator.agent;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 崩溃自报：给进程装一个全局未捕获异常处理器，把堆栈落盘并上报，
 * 之后交回原来的处理器。处理过程本身的异常一律吞掉。
 */
public class CrashLog {

    /**
     * A static guard, so repeat install calls return early instead of chaining the handler onto
     * itself.
     */
    private static boolean installed = false;

    public static void install(final Context ctx) {
        if (installed) return;
        installed = true;
        // 静态持有的只能是 application context，避免泄漏 Activity
        final Context app = ctx.getApplicationContext();
        // The previous handler is captured before it is replaced, so the chain can continue after
        // reporting.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String body = "thread=" + t.getName()
                        + " brand=" + Build.BRAND + " model=" + Build.MODEL
                        + " sdk=" + Build.VERSION.SDK_INT
                        + " ver=" + appVer(app) + "\n"
                        + sw.toString();
                    // The cut is by characters, not bytes; a 9000-character report keeps its first
                    // 6000.
                    if (body.length() > 6000) body = body.substring(0, 6000);
                    // 先落盘，再发——网络可能不通，盘上一份保底
                    try {
                        // The file is overwritten on each crash, so only the latest report is
                        // kept.
                        FileOutputStream fo = new FileOutputStream(new File(app.getFilesDir(), "crash.txt"));
                        fo.write(body.getBytes("UTF-8"));
                        fo.close();
                    } catch (Throwable ignored) {}
                    // Android refuses the network on the main thread, so the post runs on a thread
                    // of its own, which the crashing thread waits for.
                    final String report = body;
                    Thread p = new Thread(new Runnable() { public void run() { post(report); } });
                    p.start(); p.join();
                } catch (Throwable ignored) {}
                // 交回原处理器，保持系统默认的收尾
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    private static String appVer(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            // "?" stands in whenever the package lookup fails.
            return "?";
        }
    }

    /** 同步发 POST，跑在自己的线程上，崩溃的线程等它发完 */
    private static void post(String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://report.agent.example/crash.php").openConnection();
            // Each timeout is 4 s, which bounds how long connecting and reading can hold up the
            // crashing thread before the handoff.
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            c.getOutputStream().write(body.getBytes("UTF-8"));
            c.getOutputStream().flush();
            c.getResponseCode(); // 触发真正发出去
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }
}

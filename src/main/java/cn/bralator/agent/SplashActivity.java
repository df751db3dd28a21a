/*
 * Shows the launch screen, with a logo that grows and fades in, the app name and a bar sliding
 * back and forth, then after 1.3 s routes the user by flags in the sg_agent_app preferences.
 * Without pack_done it opens IntroActivity; otherwise goNext picks the guide, console or login
 * screen. startPackDownload builds a second screen that fetches a zip on a worker thread and posts
 * progress to paint on the UI thread. On success it sets pack_done and calls goNext; on failure,
 * fail turns the tip line into a retry control. dlBar, dlBarW, pctText and dlTip are shared by
 * these download steps.
 */
package cn.bralator.agent;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class SplashActivity extends Activity {
    /**
     * Filled part of the download bar. Its layout width is changed on every progress update.
     */
    private View dlBar;
    /**
     * Full bar width in pixels, the 100% width that paint scales against.
     */
    private int dlBarW;
    /**
     * Percentage label and status line of the download screen. They stay null until
     * startPackDownload runs, which is why paint and fail check them.
     */
    private TextView pctText, dlTip;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        CrashLog.install(getApplicationContext());
        // Any exception while building the screen is caught here, so the activity shows a
        // selectable stack trace instead of closing.
        try { build(); }
        catch (Throwable t) {
            TextView tv = Ui.text(this, "启动失败\n" + Log.getStackTraceString(t), 10, 0xFFD93F3F, false);
            tv.setTextIsSelectable(true);
            setContentView(tv);
        }
    }
    private void build() {
        // A non-empty sg_action extra from the launching intent is saved to preferences. A missing
        // or empty extra leaves the stored value unchanged, and any error is ignored.
        try { String a = getIntent() != null ? getIntent().getStringExtra("sg_action") : null;
            if (a != null && !a.isEmpty()) getSharedPreferences("sg_agent_app", MODE_PRIVATE).edit().putString("sg_action", a).apply(); } catch (Throwable ig) {}
        /* 纯白状态栏，状态栏图标为深色 */
        getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        // Dark status bar icons are needed because the bar is set to white just above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setNavigationBarColor(Color.parseColor("#FFFFFF"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        LogoView logo = new LogoView(this);
        // Logo size in pixels; for example 168 dp at density 3 gives 504.
        int s = Ui.dp(this, 168);
        col.addView(logo, Ui.lp(s, s));
        TextView name = Ui.big(this, "示例助手", 27, Ui.TEXT);
        LinearLayout.LayoutParams lc = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lc.topMargin = dp(18);
        col.addView(name, lc);
        TextView slogan = Ui.text(this, "示例平台 · 分站控制台", 11.5f, 0xFF7E90B0, false);
        slogan.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams ls = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ls.topMargin = dp(10);
        col.addView(slogan, ls);

        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.round(0xFF26405E, dp(3), 0));
        View ind = new View(this);
        ind.setBackground(Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(3)));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(dp(46), dp(4));
        tp.gravity = Gravity.CENTER_VERTICAL;
        track.addView(ind, tp);
        LinearLayout.LayoutParams lr = Ui.lp(dp(120), dp(4));
        lr.topMargin = dp(26);
        col.addView(track, lr);
        // The track is 120 dp and the indicator 46 dp, so sliding 74 dp carries it from the left
        // edge to the right edge. REVERSE then brings it back, forever.
        ObjectAnimator anim = ObjectAnimator.ofFloat(ind, "translationX", 0, dp(74));
        anim.setDuration(1100); anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE); anim.setInterpolator(new LinearInterpolator());
        anim.start();

        root.addView(col, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        TextView bot = Ui.text(this, "示例公司 · agent.example", 11, 0xFF44536E, false);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bp.bottomMargin = dp(34);
        root.addView(bot, bp);
        setContentView(root);
        logo.setScaleX(0.82f); logo.setScaleY(0.82f); logo.setAlpha(0f);
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(700).start();

        // Read once, before the delay, so the routing decision uses the flag as it was at launch.
        final boolean packDone = getSharedPreferences("sg_agent_app", MODE_PRIVATE).getBoolean("pack_done", false);
        // The 1300 ms delay lets the 700 ms logo animation finish before the screen is replaced.
        new Handler().postDelayed(new Runnable() { public void run() {
            if (!packDone) { startActivity(new Intent(SplashActivity.this, IntroActivity.class)); finish(); }
            else goNext();
        } }, 1300);
    }

    /**
     * Routes by two checks: guide_done unset leads to GuideActivity, otherwise the login state
     * picks the console or the login screen. finish keeps the splash off the back stack.
     */
    private void goNext() {
        Class<?> dest;
        if (!getSharedPreferences("sg_agent_app", MODE_PRIVATE).getBoolean("guide_done", false)) dest = GuideActivity.class;
        else dest = Api.logged(this) ? ConsoleActivity.class : LoginActivity.class;
        startActivity(new Intent(this, dest));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /* ========= 首次：下载服务包 ========= */
    private void startPackDownload() {
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(34), 0, dp(34), 0);
        LogoView logo = new LogoView(this);
        col.addView(logo, Ui.lp(dp(76), dp(76)));
        TextView t = Ui.big(this, "正在下载示例平台服务包", 19, Ui.TEXT);
        LinearLayout.LayoutParams lt = Ui.lp(-2, -2); lt.topMargin = dp(20); col.addView(t, lt);
        TextView hint = Ui.text(this, "首次进入需要下载一次，约 1～2 分钟\n之后打开直接进入控制台", 11.5f, Ui.SUB, false);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lh = Ui.lp(-1, -2); lh.topMargin = dp(8); col.addView(hint, lh);

        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.round(0xFF16243A, dp(4), 0));
        dlBar = new View(this);
        dlBar.setBackground(Ui.grad(0xFF60A5FA, Ui.BLUE, dp(4)));
        // The bar starts at width 0 and grows only through paint.
        dlBar.setLayoutParams(new FrameLayout.LayoutParams(0, dp(7)));
        track.addView(dlBar);
        dlBarW = dp(240);
        LinearLayout.LayoutParams tp = Ui.lp(dlBarW, dp(7)); tp.topMargin = dp(24); col.addView(track, tp);

        pctText = Ui.text(this, "0%", 13, Ui.BLUE, true);
        LinearLayout.LayoutParams pp = Ui.lp(-2, -2); pp.topMargin = dp(10); col.addView(pctText, pp);
        dlTip = Ui.text(this, "连接服务器…", 10.5f, 0xFF95A9C6, false); dlTip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dp2 = Ui.lp(-1, -2); dp2.topMargin = dp(6); col.addView(dlTip, dp2);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        setContentView(root);

        // Network and file I/O run off the UI thread; each view change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() { public void run() {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://agent.example/download/sgn-pack.zip").openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setRequestProperty("User-Agent", "sgn-agent");
                // getContentLength is -1 when the server sends no length, and paint then shows
                // bytes only.
                final int code = c.getResponseCode(); final long total = c.getContentLength();
                // Any non-200 status is turned into an exception, so it reaches fail through the
                // catch below.
                if (code != 200) throw new IOException("HTTP " + code);
                InputStream in = c.getInputStream();
                File out = new File(getFilesDir(), "sgn-pack.zip");
                FileOutputStream fos = new FileOutputStream(out);
                byte[] buf = new byte[8192]; int n; long done = 0;
                // Each chunk goes straight to sgn-pack.zip in the app's files directory,
                // overwriting any earlier copy.
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n); done += n;
                    final long dd = done;
                    // dd is a final copy of the running total, so each posted update shows the
                    // count at the time it was queued.
                    runOnUiThread(new Runnable() { public void run() { paint(dd, total, false); } });
                }
                fos.close(); in.close();
                final long finalSize = done;
                runOnUiThread(new Runnable() { public void run() {
                    paint(finalSize, total, true);
                    // pack_done is set only after the whole body was written, and pack_size
                    // records the bytes received. goNext follows 700 ms later so the 100% state
                    // stays visible briefly.
                    getSharedPreferences("sg_agent_app", MODE_PRIVATE).edit().putBoolean("pack_done", true).putLong("pack_size", finalSize).apply();
                    new Handler().postDelayed(new Runnable() { public void run() { goNext(); } }, 700);
                } });
            } catch (Throwable th) {
                // The exception message becomes the error text; fail substitutes a default message
                // when it is null.
                runOnUiThread(new Runnable() { public void run() { fail(th.getMessage()); } });
            }
        } }).start();
    }
    /**
     * Needs dlBar and dlBarW from startPackDownload and must run on the UI thread.
     */
    private void paint(long done, long total, boolean complete) {
        // Integer percentage; for example 5,242,880 of 20,971,520 bytes gives 25. An unknown total
        // keeps it at 0 until complete forces 100.
        int pct = total > 0 ? (int) (done * 100 / total) : 0;
        if (complete) pct = 100;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dlBar.getLayoutParams();
        // At 25% the bar is a quarter of dlBarW. The 2 px minimum keeps a sliver visible at 0%.
        lp.width = Math.max(2, (int) (dlBarW * pct / 100.0f)); dlBar.setLayoutParams(lp);
        if (pctText != null) pctText.setText(pct + "%");
        if (dlTip != null) {
            if (complete) dlTip.setText("下载完成，正在解包…");
            else if (total > 0) dlTip.setText(formatKb(done) + " / " + formatKb(total));
            else dlTip.setText("已下载 " + formatKb(done));
        }
    }
    /**
     * Below 1 MiB whole kilobytes are shown (524,288 gives "512 KB"); above that one decimal
     * place, with 1,572,864 giving "1.5 MB". Locale.US keeps the decimal point a dot.
     */
    private String formatKb(long b) { return b < 1048576 ? (b / 1024) + " KB" : String.format(Locale.US, "%.1f MB", b / 1048576.0); }
    /**
     * Does nothing unless the download screen exists.
     */
    private void fail(String msg) {
        if (dlTip == null) return;
        dlTip.setTextColor(0xFFD93F3F);
        dlTip.setText("下载失败：" + (msg == null ? "网络异常" : msg) + "\n点这里重试");
        // Tapping the tip rebuilds the whole download screen and starts a new download, replacing
        // the shared view fields.
        dlTip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startPackDownload(); } });
    }
    private int dp(int v) { return Ui.dp(this, v); }
}

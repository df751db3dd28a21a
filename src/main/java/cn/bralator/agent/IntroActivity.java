/*
 * Splash screen that downloads a package into app storage while a promo video loops, then moves on
 * to the next screen. onCreate builds the layout and starts the download, which also starts the
 * video. A worker thread streams the file and posts each chunk's progress to paint on the UI
 * thread. When the download finishes, the result is recorded in the sg_agent_app preferences, and
 * after a short pause goNext picks the guide, console or login screen. On failure, fail turns the
 * tip into a retry link that restarts the whole process.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 开场页：下载服务包并循环播放宣传视频，完成后进入引导页、控制台或登录页。
 */
public class IntroActivity extends Activity {

    /**
     * The package is saved as sgn-pack.zip in the files directory, while the video is streamed
     * straight into the VideoView.
     */
    private static final String PACK_URL  = "https://downloads.example/download/pack.zip";
    private static final String VIDEO_URL = "https://downloads.example/download/promo.mp4";

    /**
     * bar is the progress fill whose width paint changes; pct and tip are its percent and status
     * labels.
     */
    private View bar;
    private TextView pct, tip;
    /**
     * Set when the activity object is created and never reset, so the time-based progress keeps
     * counting across retries.
     */
    private long bornAt = System.currentTimeMillis();
    private VideoView vv;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().getDecorView().setSystemUiVisibility(0);
        setContentView(build());
        startDownload();
    }

    private View build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);

        /* 上半部：品牌区。 */
        LinearLayout top = Ui.col(this);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setPadding(dp(18), dp(18), dp(18), dp(10));

        LogoView lv = new LogoView(this);
        top.addView(lv, Ui.lp(dp(52), dp(52)));

        TextView head = Ui.big(this, "正在下载神龟云服务包", 17, 0xFFFDF6E8);
        LinearLayout.LayoutParams hp = Ui.lp(-2, -2); hp.topMargin = dp(10);
        top.addView(head, hp);

        TextView t = Ui.text(this, "首次进入下载一次，约 1～2 分钟；之后打开直接进入控制台", 10.5f, 0xFFC9B994, false);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(6);
        top.addView(t, tp);

        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        /* 中部：宣传视频。 */
        FrameLayout mid = new FrameLayout(this);
        mid.setBackgroundColor(0xFF000000);
        // Kept in a field so that startVideo and the pause and resume hooks can reach it.
        vv = new VideoView(this);
        mid.addView(vv, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Zero height with weight 1 lets the video fill whatever height the top and bottom
        // sections leave.
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, 0, 1);
        root.addView(mid, mp);

        /* 底部：下载进度。 */
        LinearLayout bot = Ui.col(this);
        bot.setBackgroundColor(0xFFFDFAF3);
        bot.setPadding(dp(26), dp(16), dp(26), dp(18));

        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(this, "正在下载神龟云服务包", 13, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        pct = Ui.text(this, "0%", 13, Ui.BLUE, true);
        row.addView(pct);
        bot.addView(row);

        FrameLayout bw = new FrameLayout(this);
        bw.setBackground(Ui.round(0xFF16243A, dp(4), 0));
        bar = new View(this);
        bar.setBackground(Ui.grad(0xFF60A5FA, Ui.BLUE, dp(4)));
        // Starts at zero width; paint widens it inside the rounded track bw.
        bar.setLayoutParams(new FrameLayout.LayoutParams(0, -1));
        bw.addView(bar);
        LinearLayout.LayoutParams bp = Ui.lp(-1, dp(8)); bp.topMargin = dp(10);
        bot.addView(bw, bp);

        tip = Ui.text(this, "连接服务器…", 10.5f, 0xFF95A9C6, false);
        LinearLayout.LayoutParams kp = Ui.lp(-1, -2); kp.topMargin = dp(7);
        bot.addView(tip, kp);
        root.addView(bot, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    /* 视频循环播放；加载或播放出错时静默忽略。 */
    private void startVideo() {
        // Any exception while setting up the video is swallowed, so video trouble never holds up
        // the download.
        try {
            vv.setVideoPath(VIDEO_URL);
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                // Looping is set on the prepared player, so the clip repeats until the screen
                // closes.
                public void onPrepared(MediaPlayer p){ p.setLooping(true); try{ vv.start(); }catch(Throwable ignore){} }});
            vv.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                public boolean onError(MediaPlayer p, int w, int e){ return true; }});
        }catch(Throwable ignore){}
    }


    /* ────────────── 下载 ────────────── */

    private void startDownload() {
        startVideo();
        // Network and file I/O run on a background thread, and every UI update is posted back
        // through runOnUiThread.
        new Thread(new Runnable(){ public void run(){
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(PACK_URL).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", "sgn-agent");
                int code = c.getResponseCode();
                // getContentLength gives -1 when the server sends no length, and paint treats any
                // value of 0 or less as unknown.
                final long total = c.getContentLength();
                // A non-200 reply is turned into an exception, so it reaches fail with the HTTP
                // code as the message.
                if (code != 200) throw new IOException("HTTP "+code);
                InputStream in = c.getInputStream();
                // Every attempt writes the same file from the start, so a retry begins again at
                // byte zero.
                File out = new File(getFilesDir(), "sgn-pack.zip");
                FileOutputStream fos = new FileOutputStream(out);
                byte[] buf = new byte[8192]; long done = 0; int n;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n); done += n;
                    // Copied into a final so the posted Runnable sees this chunk's count and not a
                    // later one.
                    final long d = done;
                    runOnUiThread(new Runnable(){ public void run(){ paint(d, total, false); }});
                }
                fos.close(); in.close();
                final long d2 = done;
                runOnUiThread(new Runnable(){ public void run(){
                    paint(d2, total, true);
                    // The completion flag and byte count are stored in sg_agent_app, the same
                    // preferences file goNext reads for guide_done.
                    getSharedPreferences("sg_agent_app", MODE_PRIVATE).edit()
                            .putBoolean("pack_done", true).putLong("pack_size", d2).apply();
                    // The 900 ms pause keeps the 100% state visible before moving on; this Handler
                    // is created on the UI thread, so goNext runs there.
                    new Handler().postDelayed(new Runnable(){ public void run(){ goNext(); }}, 900);
                }});
            } catch (final Throwable e) {
                // Any failure, whether an HTTP error or an I/O exception, is shown on the UI
                // thread with its message.
                runOnUiThread(new Runnable(){ public void run(){ fail(e.getMessage()); }});
            }
        }}).start();
    }

    private void paint(long done, long total, boolean finished) {
        /* 字节进度与按时间推算的进度（最多 99%）取较大者，
           服务器没给长度时进度条也会走动 */
        int chunk = (total > 0) ? (int)(done * 100 / total) : 0;
        // Example: after 11 s, elapsed is 11000*100/55000 = 20. With 3 MB of 20 MB done, chunk is
        // 15, so 20% shows. The time term stops at 99, so only the finished flag reaches 100.
        int elapsed = (int) Math.min(99, (System.currentTimeMillis() - bornAt) * 100 / 55_000);
        int p = Math.max(chunk, elapsed);
        if (finished) p = 100;
        // The track width is taken as the screen width minus the bottom section's 26 dp side
        // padding. At 1080 px and density 3, w = 924, and 20% gives 184 px. The fill never drops
        // below 2 px.
        int w = getResources().getDisplayMetrics().widthPixels - dp(52);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        lp.width = Math.max(2, (int)(w * p / 100f));
        bar.setLayoutParams(lp);
        if (pct != null) pct.setText(p + "%");
        if (tip != null) {
            if (finished) tip.setText("下载完成，正在进入控制台…");
            else if (total > 0) tip.setText(fmt(done) + " / " + fmt(total));
            else tip.setText("已下载 " + fmt(done));
        }
    }

    /**
     * Below 1 MiB it shows whole KB by integer division (524288 gives 512 KB); from there on it
     * shows MB with one decimal (3145728 gives 3.0 MB).
     */
    private String fmt(long b) {
        if (b < 1024*1024) return (b/1024) + " KB";
        return String.format(Locale.US, "%.1f MB", b/1048576.0);
    }

    /** 下载失败时显示原因，点击提示可重试。 */
    private void fail(String why) {
        // Nothing can be shown if the tip view was never built.
        if (tip == null) return;
        tip.setTextColor(0xFFD93F3F);
        tip.setText("下载失败：" + (why == null ? "网络异常" : why) + "　点这里重试");
        // A tap restarts both the download and the video; the text keeps its red color, and the
        // time-based progress carries on from where it was. The tap also drops the listener, so one
        // failure starts one retry; the next failure sets it again.
        tip.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ tip.setOnClickListener(null); startDownload(); }});
    }

    private void goNext() {
        SharedPreferences sp = getSharedPreferences("sg_agent_app", MODE_PRIVATE);
        // The guide shows until guide_done is set; after that, Api.logged chooses between the
        // console and login.
        Class<?> next = !sp.getBoolean("guide_done", false) ? GuideActivity.class
                : (Api.logged(this) ? ConsoleActivity.class : LoginActivity.class);
        startActivity(new Intent(this, next));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash screen, so Back from the next screen does not return to it.
        finish();
    }

    /**
     * The video follows the activity's visibility, and any error from the player during pause or
     * start is ignored.
     */
    @Override protected void onPause() { super.onPause(); try{ if(vv!=null) vv.pause(); }catch(Throwable ignore){} }
    @Override protected void onResume(){ super.onResume();  try{ if(vv!=null) vv.start(); }catch(Throwable ignore){} }

    private int dp(int v){ return Ui.dp(this, v); }
}

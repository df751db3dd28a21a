/*
 * Builds a full-screen video screen entirely in code. A FrameLayout holds a VideoView that fills
 * it, with a translucent top bar (back button and title) and a bottom hint laid over it by TOP and
 * BOTTOM gravity. After setContentView, the video streams from a remote path. It starts and loops
 * once prepared, and a toast reports playback errors. onPause and onResume pause and restart
 * playback.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

// 在线流式播放下载安装演示视频（demo.mp4）
public class VideoActivity extends Activity {
    /**
     * Shared by the player listeners and the lifecycle methods; it is null until onCreate runs,
     * which is why onPause and onResume check it.
     */
    private VideoView videoView;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Ui.BG);
        // Passing 0 clears every system UI visibility flag, so the window shows the default bars
        // over the dark status bar colour.
        getWindow().getDecorView().setSystemUiVisibility(0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        // 视频（占满）
        videoView = new VideoView(this);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vlp.gravity = Gravity.CENTER;
        // Added first so the top bar and bottom hint, added later, draw above the video in the
        // FrameLayout's z-order.
        root.addView(videoView, vlp);

        // 顶部状态 + 返回（绝对定位）
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable bg = new GradientDrawable();
        // The 0xCC alpha makes the bar about 80% opaque, so the video stays faintly visible behind
        // it.
        bg.setColor(0xCC12100C);
        top.setBackground(bg);

        TextView back = Ui.text(this, "‹ 返回", 14, 0xFFF0C86E, true);
        back.setPadding(dp(10), dp(4), dp(10), dp(4));
        top.addView(back, Ui.lp(-2, -2));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });

        TextView t = Ui.text(this, "下载安装演示", 14, 0xFFF5EEDC, true);
        // A width of 0 with weight 1 lets the title take all the row space left after the back
        // button.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = dp(10);
        top.addView(t, tlp);
        // -1 is MATCH_PARENT, so the bar spans the full width while its height wraps its content.
        FrameLayout.LayoutParams top2 = new FrameLayout.LayoutParams(-1, -2);
        top2.gravity = Gravity.TOP;
        root.addView(top, top2);

        // 底部提示（绝对定位）
        TextView bot = Ui.text(this, "首次打开需下载神龟包，约 1～2 分钟", 11.5f, 0xFFB2A488, false);
        bot.setGravity(Gravity.CENTER);
        bot.setPadding(dp(10), dp(12), dp(10), dp(18));
        FrameLayout.LayoutParams bot2 = new FrameLayout.LayoutParams(-1, -2);
        bot2.gravity = Gravity.BOTTOM;
        root.addView(bot, bot2);

        setContentView(root);

        // 加载在线演示视频（流式）
        try { videoView.setVideoPath("https://media.example/download/demo.mp4"); } catch (Throwable ignored) {}

        MediaController mc = new MediaController(this);
        mc.setAnchorView(videoView);
        videoView.setMediaController(mc);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Playback begins only after preparation, and looping makes it repeat until the screen
            // is left.
            @Override public void onPrepared(MediaPlayer mp) { mp.setLooping(true); videoView.start(); }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int w, int e) {
                Ui.toast(VideoActivity.this, "视频播放失败");
                // Returning true marks the error as handled, so VideoView shows no default error
                // dialog.
                return true;
            }
        });
    }

    @Override protected void onPause() { super.onPause(); try { if (videoView != null) videoView.pause(); } catch (Throwable ignored) {} }
    @Override protected void onResume() { super.onResume(); try { if (videoView != null) videoView.start(); } catch (Throwable ignored) {} }

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, dp(14) gives 38 pixels.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}

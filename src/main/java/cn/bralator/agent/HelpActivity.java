/*
 * Shows an offline help screen: a top bar with a back arrow, a scrollable list of three images
 * bundled under assets/help with captions, and a bottom button that opens the full guide in an
 * external browser. load decodes each image at half resolution. A missing or unreadable asset
 * leaves an empty framed box instead of failing the screen.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * 使用教程页：三张图已随 App 打包（assets/help/），离线可看；末尾放「在浏览器打开完整版」按钮。
 */
public class HelpActivity extends Activity {
    /**
     * Rounds to the nearest pixel; for example, 10dp at density 2.75 is 27.5 + 0.5 = 28.0, which
     * truncates to 28.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(dp(16), dp(18), dp(16), dp(18));

        // 顶栏：返回 + 标题
        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22, Ui.BLUE_D, true);
        back.setPadding(dp(4), 0, dp(10), 0);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back);
        top.addView(Ui.text(this, "使用说明", 17, Ui.TEXT, true),
                Ui.lp(0, -2, 1.0f));
        root.addView(top);
        TextView sub = Ui.text(this, "三张图看完就会，没网也能打开", 11, Ui.SUB, false);
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2); sp.topMargin = dp(4);
        root.addView(sub, sp);

        // 图片列表（ImageView 等宽自适应）
        ScrollView sv = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        // The column wraps its height, so it can grow past the screen and the ScrollView scrolls
        // it.
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll area fill the space between the header and
        // the button, which keeps the button pinned to the bottom.
        LinearLayout.LayoutParams svp = Ui.lp(-1, 0, 1.0f); svp.topMargin = dp(10);
        root.addView(sv, svp);

        add(col, "guide1.jpg", "三步开站：下载、登录、开站、发链接");
        add(col, "guide2.jpg", "常见问题：白屏、额度、客户进不去、iPhone 没图标");
        add(col, "guide3.jpg", "一张卡六个按钮：前台、后台、账密、二维码、续期、停止");

        // 在浏览器打开完整版
        TextView open = Ui.text(this, "看网页版图文说明", 13, Ui.TEXT, true);
        open.setGravity(Gravity.CENTER);
        open.setBackground(Ui.round(Ui.CARD, dp(10), 0xFF2A4160));
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Any failure, such as no app being able to handle the link, shows a toast instead of
            // crashing.
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://help.example/guide/"))); }
            catch (Throwable t) { Ui.toast(HelpActivity.this, "打不开浏览器"); }
        }});
        root.addView(open, Ui.lp(-1, dp(46)));
        setContentView(root);
    }

    private void add(LinearLayout col, String asset, String caption) {
        ImageView iv = new ImageView(this);
        // With full width and wrap height, adjustViewBounds keeps each image's aspect ratio.
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bmp = load(asset);
        // When loading fails, the view keeps only its rounded background and padding, so the
        // caption still follows a visible empty frame.
        if (bmp != null) iv.setImageBitmap(bmp);
        iv.setBackground(Ui.card(dp(10)));
        iv.setPadding(dp(4), dp(4), dp(4), dp(4));
        col.addView(iv, Ui.lp(-1, -2));
        TextView t = Ui.text(this, caption, 10.5f, Ui.SUB, false);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2);
        tp.topMargin = dp(6); tp.bottomMargin = dp(16);
        col.addView(t, tp);
    }

    private Bitmap load(String asset) {
        // Any exception, such as a missing asset or a read error, returns null; decodeStream also
        // yields null for data it cannot decode.
        try {
            InputStream in = getAssets().open("help/" + asset);
            // 1/2 采样省内存
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so a 1080×1920 image decodes as 540×960, a
            // quarter of the pixels.
            o.inSampleSize = 2;
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            in.close();
            return b;
        } catch (Throwable t) { return null; }
    }
}

/*
 * Builds a three-page onboarding screen entirely in code. The pages are stacked in one FrameLayout
 * and only the current one is visible. The index field is the single source of truth: the Next
 * button and horizontal flings both call go, which cross-fades the pages, redraws the dot
 * indicator and relabels the button. From the last page, or from the skip link at any time,
 * finishGuide sets a "guide_done" flag in shared preferences, opens LoginActivity and finishes
 * this activity. Every page is made by pageWrap, and content relies on that page's first child
 * being the padded column.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 首次安装引导：3页，左右滑动 / 点"下一步"切换，第3页点"开始使用"进登录页。 */
public class GuideActivity extends Activity {

    /**
     * Holds all three pages; it is added after the glow and before the skip link and bottom bar,
     * so it draws above the glow and beneath those controls.
     */
    private FrameLayout pageHost;
    private FrameLayout[] pages;
    private View[] dots;
    private TextView next;
    /**
     * Position of the visible page, always 0 to 2; go updates it at once, before the outgoing page
     * has finished animating.
     */
    private int index = 0;
    private GestureDetector gesture;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(Color.parseColor("#070B14"));
        getWindow().setNavigationBarColor(Color.parseColor("#070B14"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        // 背景淡光晕
        View glow = new View(this);
        GradientDrawable gg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x3A0F9C78, 0x00FAF7F1});
        glow.setBackground(gg);
        // -1 is MATCH_PARENT, so the glow spans the full width but only the top 360dp.
        root.addView(glow, new FrameLayout.LayoutParams(-1, dp(360), Gravity.TOP));

        // 页内容容器
        pageHost = new FrameLayout(this);
        root.addView(pageHost, new FrameLayout.LayoutParams(-1, -1));

        // Pages are built once; all are added hidden and then page 0 is shown, so the initial
        // state matches index 0 without any animation.
        pages = new FrameLayout[] { page1(), page2(), page3() };
        for (FrameLayout p : pages) { p.setVisibility(View.GONE); pageHost.addView(p, new FrameLayout.LayoutParams(-1, -1)); }
        pages[0].setVisibility(View.VISIBLE);

        // 跳过
        TextView skip = Ui.text(this, "跳过", 12.5f, 0xFF6E7E9C, false);
        skip.setPadding(dp(14), dp(10), dp(14), dp(10));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        sp.topMargin = dp(28); sp.rightMargin = dp(12);
        root.addView(skip, sp);
        skip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finishGuide(); } });

        // 底部：指示点 + 按钮
        LinearLayout bottom = Ui.col(this);
        bottom.setPadding(dp(24), 0, dp(24), dp(26));
        LinearLayout dotRow = Ui.row(this); dotRow.setGravity(Gravity.CENTER);
        dots = new View[3];
        for (int i = 0; i < 3; i++) {
            View d = new View(this);
            GradientDrawable dd = new GradientDrawable(); dd.setShape(GradientDrawable.OVAL);
            // Initial colours mark dot 0 as current; all dots start 6dp wide, and the wider
            // current dot only appears once go has run.
            dd.setColor(i == 0 ? Ui.BLUE : 0x33FFFFFF);
            d.setBackground(dd);
            LinearLayout.LayoutParams lp = Ui.lp(dp(6), dp(6)); lp.rightMargin = dp(6);
            dotRow.addView(d, lp); dots[i] = d;
        }
        bottom.addView(dotRow, Ui.lp(-1, dp(20)));
        next = Ui.button(this, "下一步", true);
        LinearLayout.LayoutParams bp2 = Ui.lp(-1, dp(52)); bp2.topMargin = dp(16);
        bottom.addView(next, bp2);
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // On pages 0 and 1 this advances; on page 2 it finishes the guide, which matches the
            // "开始使用" label that go sets there.
            if (index < 2) go(index + 1); else finishGuide();
        }});
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // 滑动手势
        gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event keeps the rest of the gesture coming to root, so a fling can be seen.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Either event can be null, so the fling is ignored instead of being dereferenced.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                // Both the distance must reach 60dp and the horizontal speed 200 px/s; a 40dp
                // swipe, or a 150 px/s one, returns false and changes nothing.
                if (Math.abs(dx) < dp(60) || Math.abs(vx) < 200) return false;
                // A leftward swipe (negative dx) advances and a rightward one goes back; at either
                // end nothing moves, but the fling is still reported as consumed.
                if (dx < 0 && index < 2) go(index + 1);
                if (dx > 0 && index > 0) go(index - 1);
                return true;
            }
        });
        // Root receives only touches no child consumed, and it forwards each one to the detector,
        // returning the detector's result as the consumed flag.
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) { return gesture.onTouchEvent(e); }
        });

        setContentView(root);
    }

    /**
     * Switches from pages[index] to pages[to], where dir is +1 forward and -1 back. Going 0→1,
     * page 1 starts transparent and 60dp to the right, then slides to 0 over 280 ms, while page 0
     * fades out and drifts 40dp left over 220 ms.
     */
    private void go(final int to) {
        final FrameLayout from = pages[index]; final FrameLayout toPage = pages[to];
        final int dir = to > index ? 1 : -1;
        toPage.setVisibility(View.VISIBLE);
        toPage.setAlpha(0f); toPage.setTranslationX(dir * dp(60));
        toPage.animate().alpha(1f).translationX(0).setDuration(280).start();
        // The outgoing page is hidden only after its fade ends, and its alpha and offset are reset
        // so it looks normal the next time go brings it in.
        from.animate().alpha(0f).translationX(-dir * dp(40)).setDuration(220)
                .withEndAction(new Runnable() { public void run() { from.setVisibility(View.GONE); from.setAlpha(1f); from.setTranslationX(0); } }).start();
        // Set before the animations finish, so a tap or fling during the transition already works
        // from the new page.
        index = to;
        for (int i = 0; i < 3; i++) {
            // Each dot gets a fresh drawable: the current one is blue and 18dp wide, the others
            // translucent white and 6dp.
            GradientDrawable dd = new GradientDrawable(); dd.setShape(GradientDrawable.OVAL);
            dd.setColor(i == index ? Ui.BLUE : 0x33FFFFFF);
            dots[i].setBackground(dd);
            // 当前点稍宽
            setDotWidth(dots[i], dp(i == index ? 18 : 6));
        }
        next.setText(index == 2 ? "开始使用" : "下一步");
    }

    /**
     * Requires the view to carry LinearLayout.LayoutParams, as the dots in dotRow do; rightMargin
     * is reapplied and setLayoutParams triggers the relayout.
     */
    private void setDotWidth(View d, int w) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) d.getLayoutParams();
        lp.width = w; lp.rightMargin = dp(6); d.setLayoutParams(lp);
    }

    private void finishGuide() {
        // Stores guide_done=true in the "sg_agent_app" preferences; apply writes in the background
        // without blocking the click.
        getSharedPreferences("sg_agent_app", MODE_PRIVATE).edit().putBoolean("guide_done", true).apply();
        Intent i = new Intent(this, LoginActivity.class); startActivity(i);
        // Replaces the default transition with a fade; finish removes the guide, so Back from the
        // login screen does not return here.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); finish();
    }

    // ===== 三页内容 =====
    private FrameLayout pageWrap() {
        // The 140dp bottom padding keeps page content clear of the bottom bar, which needs about
        // 114dp (20 for the dots, a 16 gap, a 52 button and 26 padding).
        FrameLayout f = new FrameLayout(this);
        LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(28), dp(80), dp(28), dp(140));
        f.addView(col, new FrameLayout.LayoutParams(-1, -1));
        return f;
    }
    /**
     * Works only on frames built by pageWrap, whose single child at index 0 is the content column.
     */
    private LinearLayout content(FrameLayout f) { return (LinearLayout) f.getChildAt(0); }

    private FrameLayout page1() {
        FrameLayout f = pageWrap(); LinearLayout c = content(f);
        LogoView logo = new LogoView(this);
        LinearLayout.LayoutParams lp = Ui.lp(dp(150), dp(150)); lp.topMargin = dp(20); c.addView(logo, lp);
        TextView t = Ui.big(this, "神龟云代理", 30, Ui.TEXT); t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(26); c.addView(t, tp);
        TextView s = Ui.text(this, "原生客户端 · 不是网页套壳", 13, 0xFF9CC3FF, true); s.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2); sp.topMargin = dp(10); c.addView(s, sp);
        TextView d = Ui.text(this, "额度、分站、子账号\n一个 App 全管完", 14, Ui.SUB, false); d.setGravity(Gravity.CENTER);
        d.setLineSpacing(dp(6), 1.0f);
        LinearLayout.LayoutParams dp2 = Ui.lp(-1, -2); dp2.topMargin = dp(22); c.addView(d, dp2);
        // 三个特性小药丸
        LinearLayout pr = Ui.row(this); pr.setGravity(Gravity.CENTER);
        // Three fixed feature labels are laid out centred in one row, each with an 8dp gap on its
        // right.
        String[] feats = {"原生界面", "通知提醒", "覆盖升级"};
        for (int i = 0; i < 3; i++) {
            TextView ch = chip(feats[i]); pr.addView(ch);
        }
        LinearLayout.LayoutParams prp = Ui.lp(-1, -2); prp.topMargin = dp(24); c.addView(pr, prp);
        return f;
    }
    private TextView chip(String s) {
        TextView t = Ui.text(this, s, 11, 0xFFB7D4FF, true);
        t.setPadding(dp(12), dp(6), dp(12), dp(6));
        t.setBackground(Ui.round(0x14B8860B, dp(20), 0x24B8860B));
        LinearLayout.LayoutParams lp = Ui.lp(-2, -2); lp.rightMargin = dp(8); t.setLayoutParams(lp);
        return t;
    }

    private FrameLayout page2() {
        FrameLayout f = pageWrap(); LinearLayout c = content(f);
        // 剩余额度卡
        LinearLayout card = Ui.col(this);
        card.setPadding(dp(22), dp(20), dp(22), dp(20));
        GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF16302A, 0xFF0C1A20});
        cg.setCornerRadius(dp(24)); cg.setStroke(dp(1), 0x4AB8860B); card.setBackground(cg);
        card.setElevation(dp(16));
        LinearLayout rowh = Ui.row(this);
        TextView ch = Ui.text(this, "剩余开站额度", 12, Ui.SUB, true);
        // Zero width with weight 1 lets the label take all the free width, which pushes the pill
        // to the right edge.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        rowh.addView(ch, cp);
        TextView pill = Ui.text(this, "无限额度", 10.5f, 0xFF9CC3FF, true);
        pill.setBackground(Ui.round(0x2AB8860B, dp(16), 0));
        pill.setPadding(dp(9), dp(4), dp(9), dp(4));
        rowh.addView(pill);
        card.addView(rowh);
        TextView big = Ui.big(this, "∞", 58, Ui.BLUE);
        card.addView(big, topLp(8));
        TextView sub = Ui.text(this, "已开通 25 个分站 · 每开一个扣 1", 11.5f, Ui.SUB, false);
        card.addView(sub, topLp(2));
        LinearLayout.LayoutParams cardp = Ui.lp(-1, -2); cardp.topMargin = dp(30);
        c.addView(card, cardp);
        // 文字
        TextView t = Ui.big(this, "额度在手\n开站不用等", 26, Ui.TEXT); t.setGravity(Gravity.CENTER);
        t.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(34); c.addView(t, tp);
        TextView d = Ui.text(this, "点一下「一键开通」，30 秒自动部署\n前台后台账密直接复制给客户", 13, Ui.SUB, false);
        d.setGravity(Gravity.CENTER); d.setLineSpacing(dp(5), 1.0f);
        LinearLayout.LayoutParams dp2 = Ui.lp(-1, -2); dp2.topMargin = dp(12); c.addView(d, dp2);
        return f;
    }
    /**
     * Full-width, wrap-height params with a top margin of t dp; the card on page 2 uses it for
     * stacked lines.
     */
    private LinearLayout.LayoutParams topLp(int t) {
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(t); return lp;
    }

    private FrameLayout page3() {
        FrameLayout f = pageWrap(); LinearLayout c = content(f);
        // 三条分站进度卡
        for (int i = 0; i < 3; i++) {
            LinearLayout card = Ui.col(this);
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF14283A, 0xFF0B1522});
            cg.setCornerRadius(dp(16));
            // The first card is highlighted with a stronger blue stroke and a blue dot; the other
            // two get a faint stroke and an amber dot.
            int edge = (i == 0) ? 0x552F7DFF : 0x1AFFFFFF;
            cg.setStroke(dp(1), edge);
            card.setBackground(cg);
            LinearLayout r = Ui.row(this);
            View dot = new View(this);
            GradientDrawable dd = new GradientDrawable(); dd.setShape(GradientDrawable.OVAL);
            dd.setColor(i == 0 ? Ui.BLUE : 0xFFFFB020);
            dot.setBackground(dd);
            LinearLayout.LayoutParams dlp = Ui.lp(dp(6), dp(6)); dlp.rightMargin = dp(8); r.addView(dot, dlp);
            // Card text is fixed sample content chosen by i, with status and skin label in
            // matching order for 0, 1 and 2.
            TextView name = Ui.text(this, i == 0 ? "星辰网络 · 已上线" : (i == 1 ? "华东代理站 · 部署中" : "俱乐部站 · 已上线"), 12.5f, Ui.TEXT, true);
            r.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView stage = Ui.text(this, i == 0 ? "V6pro" : (i == 1 ? "Pro" : "俱乐部"), 10f, 0xFF9CC3FF, true);
            r.addView(stage);
            card.addView(r);
            // 34dp separates the first card from the top of the page; the cards after it sit 8dp
            // apart.
            LinearLayout.LayoutParams clp = Ui.lp(-1, -2); clp.topMargin = (i == 0) ? dp(34) : dp(8);
            c.addView(card, clp);
        }
        // 文字
        TextView t = Ui.big(this, "一键开站\n部署进度看得见", 26, Ui.TEXT); t.setGravity(Gravity.CENTER);
        t.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(30); c.addView(t, tp);
        TextView d = Ui.text(this, "部署中 → 部署完成，成功自动推送通知\nVIP 俱乐部、Pro、V6pro 皮肤随心选", 13, Ui.SUB, false);
        d.setGravity(Gravity.CENTER); d.setLineSpacing(dp(5), 1.0f);
        LinearLayout.LayoutParams dp2 = Ui.lp(-1, -2); dp2.topMargin = dp(12); c.addView(d, dp2);
        return f;
    }

    /**
     * Every size in this activity goes through this dp helper with the activity as context.
     */
    private int dp(int v) { return Ui.dp(this, v); }
}

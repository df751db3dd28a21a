/*
 * Builds a bottom-anchored, part-height chat sheet entirely in code. Each typed or chip-tapped
 * message goes to AiBrain, and both sides are shown as bubbles in a scrolling column. AiBrain gets
 * an account snapshot that loadData fetches on a background thread, and it calls back through the
 * Host methods below when a reply needs an action. Network work in loadData and deploy runs off
 * the main thread and posts its results through mainHandler, so every view change, including each
 * bubble, happens on the main thread.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 对话开站：半屏对话窗口，用户输入交给 AiBrain 处理，
 * 需要办事时 AiBrain 通过 Host 回调（部署、复制、刷新等）。
 */
public class ChatDeployActivity extends Activity implements AiBrain.Host {

    private ScrollView scroll;
    private LinearLayout msgBox;
    private EditText input;
    private LinearLayout chipsRow;
    /**
     * A fresh AiBrain per activity; within this class, loadData's sync is the only place it
     * receives account data.
     */
    private AiBrain brain = new AiBrain();
    /**
     * Bound to the main looper so worker threads can hand results back to the views, and bubble
     * can defer its scroll until after layout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The window background is transparent so the page's rounded top corners show, and the dim
        // at 0.5 darkens whatever is behind the sheet.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the weighted message list
        // gives up space instead of the input being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // 半屏：窗口高度 = 屏高 74%，贴底显示
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // Width -1 is MATCH_PARENT; the height is 74% of the screen, for example 2000 px gives
        // (int) 1480.0 = 1480 px.
        getWindow().setLayout(-1, (int) (screenH * 0.74f));
        getWindow().setGravity(Gravity.BOTTOM);

        FrameLayout root = new FrameLayout(this);
        LinearLayout page = Ui.col(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Ui.CARD);
        // The radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded, matching a sheet that sits on the bottom edge.
        bg.setCornerRadii(new float[]{Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), 0, 0, 0, 0});
        page.setBackground(bg);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        View grip = new View(this);
        GradientDrawable gd0 = new GradientDrawable();
        gd0.setColor(0xFFD8DEE9);
        gd0.setCornerRadius(Ui.dp(this, 2));
        grip.setBackground(gd0);
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 4), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gp.topMargin = Ui.dp(this, 8);
        page.addView(grip, gp);

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 10));
        page.addView(top, Ui.lp(-1, -2));
        TextView logo = Ui.text(this, "龟", 12, Ui.BLUE, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(Ui.round(0xFF152438, Ui.dp(this, 14), 0xFF26405E));
        top.addView(logo, Ui.lp(Ui.dp(this, 30), Ui.dp(this, 30)));
        LinearLayout tt = Ui.col(this);
        // Zero width with weight 1 lets the title column take all leftover width, which pushes the
        // close label to the right edge.
        LinearLayout.LayoutParams ttp = new LinearLayout.LayoutParams(0, -2, 1f);
        ttp.leftMargin = Ui.dp(this, 9);
        top.addView(tt, ttp);
        tt.addView(Ui.text(this, "小龟 · 一键开站", 14, Ui.TEXT, true));
        tt.addView(Ui.text(this, "说一句话就能部署，不用切换页面", 10, Ui.SUB, false));
        TextView close = Ui.text(this, "关闭", 11, Ui.SUB, false);
        close.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(close);

        View div = new View(this);
        div.setBackgroundColor(0xFF16243A);
        page.addView(div, Ui.lp(-1, 1));

        scroll = new ScrollView(this);
        msgBox = Ui.col(this);
        msgBox.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 10));
        scroll.addView(msgBox, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the message list fill whatever the header, chips and
        // footer leave, so it is the part that shrinks when the window resizes.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // 快捷句式：点一下直接发送
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipsRow = Ui.row(this);
        chipsRow.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 8));
        chipScroll.addView(chipsRow, new FrameLayout.LayoutParams(-1, -2));
        page.addView(chipScroll, Ui.lp(-1, -2));
        String[] chips = {"部署一个 V6pro 站点", "还剩多少额度", "我的分站都正常吗", "部署 V6pro 站点"};
        for (int i = 0; i < chips.length; i++) {
            // The chip text is copied into a final local so each listener captures its own chip's
            // text and not the loop index.
            final String ci = chips[i];
            TextView c = Ui.text(this, ci, 10.5f, Ui.BLUE, false);
            c.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            c.setBackground(Ui.round(0xFF16243A, Ui.dp(this, 7), 0xFF2A4160));
            LinearLayout.LayoutParams cp = Ui.lp(-2, -2);
            // The margin goes only between chips, so the first one starts flush with the row
            // padding.
            if (i > 0) cp.leftMargin = Ui.dp(this, 7);
            chipsRow.addView(c, cp);
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View v2) { send(ci); } });
        }

        LinearLayout foot = Ui.row(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 14));
        page.addView(foot, Ui.lp(-1, -2));
        input = Ui.input(this, "例如：部署一个电竞站点，叫星辰网络", InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setMaxLines(3);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f);
        foot.addView(input, il);

        TextView send = Ui.text(this, "发送", 12, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        GradientDrawable sb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF60A5FA, Ui.BLUE_D});
        sb.setCornerRadius(Ui.dp(this, 8));
        send.setBackground(sb);
        LinearLayout.LayoutParams slp = Ui.lp(Ui.dp(this, 62), Ui.dp(this, 44));
        slp.leftMargin = Ui.dp(this, 8);
        foot.addView(send, slp);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Input is trimmed, and blank or whitespace-only text is ignored with the field
                // left untouched; otherwise the field is cleared before the text is sent.
                String t = input.getText().toString().trim();
                if (t.isEmpty()) return;
                input.setText("");
                send(t);
            }
        });

        setContentView(root);
        // Starts the first snapshot; the list stays empty until it returns and posts the greeting.
        loadData();
    }

    /** 取一次账户快照，喂给大脑 */
    private void loadData() {
        // Api.panel runs on a plain thread. Its outcome is carried to the main thread instead of
        // touching views or the brain from here.
        new Thread(new Runnable() {
            public void run() {
                JSONObject me = null;
                JSONArray sites = null;
                try {
                    JSONObject j = Api.panel(ChatDeployActivity.this);
                    JSONObject d = j.optJSONObject("data");
                    if (d != null) {
                        me = d.optJSONObject("me");
                        sites = d.optJSONArray("sites");
                    }
                } catch (Throwable ignored) {}
                final JSONObject fme = me; final JSONArray fs = sites;
                mainHandler.post(new Runnable() { public void run() {
                    // The brain is synced on the main thread, the same thread send uses, so it is
                    // only ever touched from there.
                    brain.sync(fme, fs);
                    // With no name, for example a missing me or an empty name field, who is empty
                    // and the greeting starts with just "你好。".
                    String who = fme != null ? fme.optString("name", "") : "";
                    bubble("你好" + (who.isEmpty() ? "" : "，" + who) + "。直接跟我说要开什么站，我马上提交部署。\n比如：部署一个 V6pro 站点，名字叫星辰网络。", true);
                }});
            }
        }).start();
    }

    /**
     * Shows the user's bubble first, then asks the brain synchronously on the main thread, passing
     * this activity as Host. Any action the brain triggers during reply (deploy, copy and so on)
     * adds its bubbles before the reply bubble; a null or empty reply adds nothing.
     */
    private void send(String text) {
        bubble(text, false);
        String reply = brain.reply(text, ChatDeployActivity.this);
        if (reply != null && !reply.isEmpty()) bubble(reply, true);
    }

    /**
     * Appends one message row. AI rows are start-aligned with an avatar and keep 40 dp clear on
     * the right; user rows are end-aligned and keep 30 dp clear on the left. This must be called
     * on the main thread.
     */
    private void bubble(String text, boolean ai) {
        LinearLayout row = Ui.row(this);
        row.setGravity(ai ? Gravity.START : Gravity.END);
        row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        msgBox.addView(row, Ui.lp(-1, -2));
        if (ai) {
            TextView ava = Ui.text(this, "龟", 10, Ui.BLUE, true);
            ava.setGravity(Gravity.CENTER);
            ava.setBackground(Ui.round(0xFF152438, Ui.dp(this, 12), 0xFF26405E));
            LinearLayout.LayoutParams al = Ui.lp(Ui.dp(this, 26), Ui.dp(this, 26));
            al.rightMargin = Ui.dp(this, 8);
            al.topMargin = Ui.dp(this, 2);
            row.addView(ava, al);
        }
        TextView tv = Ui.text(this, text, 12.5f, ai ? 0xFFE6EEF9 : 0xFFFFFFFF, false);
        tv.setLineSpacing(Ui.dp(this, 3), 1f);
        tv.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        if (ai) {
            tv.setBackground(Ui.round(Ui.CARD, Ui.dp(this, 10), 0xFF2A4160));
        } else {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Ui.BLUE);
            gd.setCornerRadius(Ui.dp(this, 10));
            tv.setBackground(gd);
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.leftMargin = ai ? 0 : Ui.dp(this, 30);
        bp.rightMargin = ai ? Ui.dp(this, 40) : 0;
        row.addView(tv, bp);
        // The scroll is posted so it runs after the new row has been measured; scrolling
        // immediately would stop short of it.
        mainHandler.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
    }

    // === AiBrain.Host 回调 ===

    @Override
    public void deploy(final String name, final String code, final String theme) {
        // The progress bubble appears at once, before the request is made.
        bubble("正在提交「" + name + "」…", true);
        new Thread(new Runnable() { public void run() {
            boolean ok = false; String msg;
            try {
                JSONObject j = Api.openSite(ChatDeployActivity.this, name, code, theme, "");
                // Success requires the response's code field to be exactly 200; a missing field
                // defaults to 0 and counts as failure. The server's msg is used when present,
                // otherwise a default that matches the outcome.
                ok = j.optInt("code", 0) == 200;
                msg = j.optString("msg", ok ? "已提交" : "提交失败");
            } catch (Throwable t) { msg = "网络异常，稍后再试"; }
            final boolean fok = ok; final String fmsg = msg;
            mainHandler.post(new Runnable() { public void run() {
                if (fok) {
                    // On success a message entry is recorded, and DeployMonitor is scheduled so
                    // completion can be reported later. The confirmation bubble builds the domain
                    // from the code and does not use the server message.
                    MsgStore.add(ChatDeployActivity.this, "已提交部署", name + " · " + code + ".agent.example");
                    DeployMonitor.schedule(ChatDeployActivity.this);
                    bubble("已提交，编码 " + code + "，域名 " + code + ".agent.example。\n约 30 秒自动部署完，完成后会通知你。", true);
                } else bubble(fmsg, true);
            }});
        }}).start();
    }

    @Override
    public void createAgent(String account, String name, String quota) {
        // Agent accounts are not created here; account, name and quota are ignored and only an
        // explanatory bubble is shown.
        bubble("代理账号要在控制台「创建代理」里开，我这边只负责开分站。\n你可以先回控制台把账号建好，再回来开站。", true);
    }

    @Override
    public void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text labelled "sg"; the confirmation bubble is added after this line
        // in either case.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("sg", text));
        bubble("已复制到剪贴板。", true);
    }

    @Override
    public void refresh() { loadData(); }
}

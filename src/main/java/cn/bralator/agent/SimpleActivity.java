/*
 * Builds a one-screen interface, entirely in code, for opening a new sub-site and for listing the
 * user's sub-sites with buttons to copy or open each one's link. onCreate lays out the views once.
 * load then fetches the panel data on a background thread and posts the result to the UI thread,
 * where render rebuilds the list from the sites array. The new-site dialog checks the name and
 * code before deploy submits them. On success the list reloads, a 402 reply that carries a payUrl
 * offers a payment page, and other failures show the message as a toast.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 简易开站界面：开新站、列出我的分站、复制或打开分站链接。
 */
public class SimpleActivity extends Activity {
    /**
     * Holds the most recent sites array. It is replaced only when a load returns data, so after a
     * failed load the cards already on screen stay in place.
     */
    private JSONArray sites;
    private LinearLayout siteBox;
    private TextView tipTxt;
    /**
     * Set and cleared only on the UI thread, around each background fetch. A tap that arrives
     * while a fetch is running is ignored instead of starting a parallel request.
     */
    private boolean loading = false;

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.75, dp(10) =
     * (int)(27.5 + 0.5) = 28.
     */
    private int dp(float v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // build must run before load, because load writes to tipTxt right away and build is what
        // creates tipTxt.
        build();
        load();
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG); root.setPadding(dp(16), dp(18), dp(16), dp(18));

        // 顶部 简易开站 标题 + 返回
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22, Ui.BLUE_D, true);
        back.setPadding(dp(4), 0, dp(10), 0); back.setOnClickListener(v -> finish());
        head.addView(back);
        head.addView(Ui.text(this, "青禾平台 · 简易开站", 17, Ui.TEXT, true));
        root.addView(head);
        TextView tip = Ui.text(this, "只有三件事：开站、发链接、不会就问", 11.5f, Ui.SUB, false);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2); tlp.topMargin = dp(6); root.addView(tip, tlp);

        // 三个大按钮
        TextView btnOpen = bigBtn("①  我要开一个新站");
        LinearLayout.LayoutParams bp1 = Ui.lp(-1, dp(58)); bp1.topMargin = dp(16); root.addView(btnOpen, bp1);
        btnOpen.setOnClickListener(v -> openDialog());

        TextView btnMine = bigBtnSec("②  我的分站（发链接给客户）");
        LinearLayout.LayoutParams bp2 = Ui.lp(-1, dp(58)); bp2.topMargin = dp(10); root.addView(btnMine, bp2);
        // Asks for focus on the list and starts a fresh fetch. If a fetch is already running, load
        // returns without doing anything.
        btnMine.setOnClickListener(v -> { if (siteBox != null) siteBox.requestFocus(); load(); });

        TextView btnHelp = bigBtnSec("③  不会用？点这里看三步说明");
        LinearLayout.LayoutParams bp3 = Ui.lp(-1, dp(52)); bp3.topMargin = dp(10); root.addView(btnHelp, bp3);
        btnHelp.setOnClickListener(v -> howTo());

        // 我的分站 列表
        TextView listLab = Ui.text(this, "我的分站", 13, Ui.TEXT, true);
        LinearLayout.LayoutParams lp0 = Ui.lp(-1, -2); lp0.topMargin = dp(20); root.addView(listLab, lp0);
        tipTxt = Ui.text(this, "正在读取…", 10.5f, Ui.DIM, false);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(4); root.addView(tipTxt, tp);
        // siteBox is assigned inline and is the only child of the ScrollView, so render can empty
        // and refill it while the scroll container stays.
        ScrollView sv = new ScrollView(this); sv.addView(siteBox = Ui.col(this), new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams svLp = Ui.lp(-1, 0, 1); svLp.topMargin = dp(8); root.addView(sv, svLp);

        TextView foot = Ui.text(this, "青禾平台 · 分站自动化引擎", 10, Ui.SUB, false); foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fp = Ui.lp(-1, -2); fp.topMargin = dp(10); root.addView(foot, fp);

        setContentView(root);
    }

    private TextView bigBtn(String t) {
        TextView b = Ui.text(this, t, 15, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(Ui.BLUE, dp(12), Ui.BLUE_D));
        return b;
    }
    private TextView bigBtnSec(String t) {
        TextView b = Ui.text(this, t, 14, Ui.TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(Ui.CARD, dp(12), 0xFF2A4160));
        return b;
    }

    private void load() {
        // Rejects overlapping calls before the loading text is shown.
        if (loading) return; loading = true; tipTxt.setText("正在读取分站…");
        new Thread(() -> {
            // If Api.panel throws, d stays null and this network-error text reaches the UI. A code
            // of 200 with no data object leaves d null and msg empty, so the tip shows only the
            // retry suffix.
            JSONObject d = null; String msg = "网络异常";
            try {
                JSONObject r = Api.panel(this);
                if (r.optInt("code", 0) == 200) { d = r.optJSONObject("data"); msg = ""; }
                else msg = r.optString("msg", "读取失败");
            } catch (Exception e) { /* keep default */ }
            // The lambda posted to the UI thread can capture only effectively final locals, so the
            // results are copied into finals here.
            final JSONObject dd = d; final String fe = msg;
            runOnUiThread(() -> {
                // The flag is cleared before the result is checked, so every failure path still
                // allows a retry.
                loading = false;
                if (dd == null) { tipTxt.setText(fe + "，点刷新重试"); return; }
                // sites becomes null when the key is missing, and render treats null as an empty
                // list.
                sites = dd.optJSONArray("sites");
                render();
            });
        }).start();
    }

    private void render() {
        // Clears the old cards first so that repeated loads do not add duplicates.
        siteBox.removeAllViews();
        int n = sites == null ? 0 : sites.length();
        tipTxt.setText(n == 0 ? "还没有分站，点上面①开一个" : "共 " + n + " 个分站，点链接直接发给客户");
        if (n == 0) return;
        for (int i = 0; i < n; i++) {
            // Entries that are not objects are skipped, but they still count in the total shown in
            // the tip.
            JSONObject s = sites.optJSONObject(i); if (s == null) continue;
            LinearLayout c = Ui.col(this); c.setPadding(dp(14), dp(12), dp(14), dp(12));
            c.setBackground(Ui.card(dp(10)));

            LinearLayout row0 = Ui.row(this); row0.setGravity(Gravity.CENTER_VERTICAL);
            row0.addView(Ui.text(this, s.optString("name"), 14, Ui.TEXT, true), Ui.lp(0, -2, 1));
            // A status of 2 means stopped and 1 means running. Any other value, including a
            // missing field (which defaults to 0), is shown as waiting for deployment.
            int st = s.optInt("status", 0);
            TextView stt = Ui.text(this, st == 2 ? "已停止" : st == 1 ? "运行中" : "待部署", 9.5f,
                st == 2 ? Ui.BLUE_D : st == 1 ? 0xFF1E9E6A : Ui.SUB, false);
            stt.setBackground(Ui.round(st == 2 ? 0xFF152438 : 0xFFEAF6F0, dp(4), 0xFF26405E));
            stt.setPadding(dp(6), dp(2), dp(6), dp(2)); row0.addView(stt);
            c.addView(row0);

            // 链接行，可直接选中复制
            final String link = s.optString("siteUrl");
            // Kept to a single line and made selectable, so a long URL does not stretch the card
            // and can still be copied by hand.
            TextView linkTxt = Ui.text(this, link, 10.5f, Ui.BLUE_D, false); linkTxt.setSingleLine(true); linkTxt.setTextIsSelectable(true);
            LinearLayout.LayoutParams llp = Ui.lp(-1, -2); llp.topMargin = dp(6); c.addView(linkTxt, llp);

            // 复制 + 打开 两个按钮
            LinearLayout row = Ui.row(this);
            LinearLayout.LayoutParams rlp = Ui.lp(-1, dp(38)); rlp.topMargin = dp(10); c.addView(row, rlp);
            TextView cp = smallBtn("复制链接");
            // Each loop pass captures its own final link, so every card's button copies that
            // card's URL.
            cp.setOnClickListener(v -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
                Ui.toast(this, "链接已复制，发给客户就行");
            });
            row.addView(cp, Ui.lp(0, -1, 1));
            // An empty 8dp-wide view that spaces the two buttons apart.
            View sp = new View(this); row.addView(sp, Ui.lp(dp(8), dp(1)));
            TextView op = smallBtn("打开看看");
            op.setOnClickListener(v -> {
                // Any Throwable from startActivity, such as ActivityNotFoundException when no app
                // handles the VIEW intent, becomes a toast instead of a crash.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
                catch (Throwable ignored) { Ui.toast(this, "链接打不开"); }
            });
            row.addView(op, Ui.lp(0, -1, 1));

            LinearLayout.LayoutParams cl = Ui.lp(-1, -2); cl.topMargin = dp(10);
            siteBox.addView(c, cl);
        }
    }
    private TextView smallBtn(String t) {
        TextView b = Ui.text(this, t, 11.5f, Ui.TEXT, true); b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(0xFFF6F2E8, dp(8), 0xFF2A4160));
        return b;
    }

    private void openDialog() {
        LinearLayout box = Ui.col(this); box.setPadding(dp(18), dp(8), dp(18), dp(4));
        box.addView(Ui.text(this, "分站名称（随便起）", 11, Ui.SUB, false));
        final EditText n = Ui.input(this, "例如 盐城站", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams np = Ui.lp(-1, dp(46)); np.topMargin = dp(6); box.addView(n, np);
        box.addView(Ui.text(this, "站点编码（字母或数字）", 11, Ui.SUB, false));
        LinearLayout r2 = Ui.row(this);
        final EditText c = Ui.input(this, "点右边随机生成", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams cp = Ui.lp(0, dp(46), 1); cp.topMargin = dp(6); r2.addView(c, cp);
        TextView rand = Ui.text(this, "随机生成", 12, Ui.BLUE, true); rand.setGravity(Gravity.CENTER);
        rand.setBackground(Ui.round(0xFF152438, dp(8), 0xFF26405E));
        LinearLayout.LayoutParams rp = Ui.lp(dp(86), dp(46)); rp.topMargin = dp(6); rp.leftMargin = dp(8); r2.addView(rand, rp);
        rand.setOnClickListener(v -> {
            // Builds "sg" plus 6 characters from a 32-character alphabet that leaves out l, o, 0
            // and 1. The result is 8 characters long and always passes the 2–32 alphanumeric
            // check. Math.random()*32 is below 32, so the index stays within 0..31.
            StringBuilder sb = new StringBuilder("sg"); String ch = "abcdefghijkmnpqrstuvwxyz23456789";
            for (int i = 0; i < 6; i++) sb.append(ch.charAt((int) (Math.random() * ch.length())));
            c.setText(sb.toString());
        });
        box.addView(r2);
        box.addView(Ui.text(this, "开通后约 1 分钟自动部署好，然后就能发链接。", 10, Ui.DIM, false));

        // The positive button starts with a null listener. Its real listener is attached only
        // after show(), because the button exists only then.
        final AlertDialog d = new AlertDialog.Builder(this).setTitle("开一个新站").setView(box)
            .setPositiveButton("开通", null).setNegativeButton("取消", null).create();
        d.show();
        // Handling the click here keeps the dialog open when validation fails. Only valid input
        // reaches dismiss.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = n.getText().toString().trim(), code = c.getText().toString().trim();
            if (name.isEmpty()) { Ui.toast(this, "填个名字就行"); return; }
            // For example, "sgab3k9x" passes, while a single letter or a Chinese name fails and
            // shows the toast.
            if (!code.matches("[A-Za-z0-9]{2,32}")) { Ui.toast(this, "编码填 2-32 位字母或数字"); return; }
            d.dismiss();
            deploy(name, code);
        });
    }

    private void deploy(final String name, final String code) {
        // Made non-cancelable so the user cannot back out while the request runs. The UI callback
        // dismisses it on every outcome.
        final AlertDialog wait = new AlertDialog.Builder(this).setMessage("正在开通并部署，大约 1 分钟…").setCancelable(false).create();
        wait.show();
        new Thread(() -> {
            // If Api.call throws, these defaults leave ok false and payUrl empty, so the user gets
            // the network-error toast.
            boolean ok = false; String msg = "网络异常"; String payUrl = ""; double fee = 0;
            try {
                LinkedHashMap<String,String> p = new LinkedHashMap<>();
                // The mode, theme and amount values are fixed; only name and code come from the
                // dialog. LinkedHashMap keeps the keys in insertion order.
                p.put("mode", "4");
                p.put("name", name);
                p.put("code", code);
                p.put("theme", "pro");
                p.put("amount", "0");
                JSONObject r = Api.call(this, "submit", p);
                ok = r.optInt("code", 0) == 200; msg = r.optString("msg", ok ? "开通成功" : "开通失败");
                // payUrl and fee are read only for this code. Every other failure leaves payUrl
                // empty and falls through to the toast.
                if (r.optInt("code", 0) == 402) { // 需要付款
                    JSONObject da = r.optJSONObject("data");
                    if (da != null) { payUrl = da.optString("payUrl", ""); fee = da.optDouble("fee", 0); }
                }
            } catch (Exception e) { /* keep defaults */ }
            final boolean fo = ok; final String fu = payUrl; final double ff = fee; final String fm = msg;
            runOnUiThread(() -> {
                // Any Throwable from dismissing the wait dialog is swallowed, so the result
                // handling below still runs.
                try { wait.dismiss(); } catch (Throwable ignored) {}
                // A screen closed or rotated away meanwhile can show no dialog.
                if (isFinishing() || isDestroyed()) return;
                if (fo) {  // 开通成功
                    Voice.speak(this, "开好了，一分钟以后就能发链接");
                    new AlertDialog.Builder(this).setTitle("开好了")
                        .setMessage("站点正在部署，1 分钟后在下面列表里点「复制链接」发给客户。")
                        .setPositiveButton("知道了", null).show();
                    // Reloads the list so the new site appears, and returns so the payment branch
                    // is never reached on success.
                    load(); return;
                }
                if (fu.length() > 0) {  // 需要付款
                    // Whole amounts are printed without decimals, so 30.0 shows as "30" while 19.9
                    // stays "19.9".
                    new AlertDialog.Builder(this).setTitle("还要付 " + (ff == Math.floor(ff) ? String.valueOf((int) ff) : String.valueOf(ff)) + " 元")
                        .setMessage("扫码付完，站点会自动开始部署。")
                        .setPositiveButton("打开付款页", (x, y) -> {
                            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fu))); }
                            catch (Throwable ignored) { Ui.toast(this, "打不开浏览器"); }
                        })
                        .setNegativeButton("稍后", null).show();
                    return;
                }
                // Reached only after a failure with no payUrl. It shows the server's message, or
                // the default failure or network text.
                Ui.toast(this, fm);
            });
        }).start();
    }

    private void howTo() {
        // A static help dialog that neither reads nor changes the activity's state.
        new AlertDialog.Builder(this).setTitle("三步就会")
            .setMessage(""
                + "1. 点「我要开一个新站」，名称随便起，编码点随机生成。\n\n"
                + "2. 等一分钟，下面列表会出现这个站。\n\n"
                + "3. 点「复制链接」发给客户，客户点开就是你的站。\n\n"
                + "不想让客户进：回完整模式里点停止。")
            .setPositiveButton("知道了", null).show();
    }
}

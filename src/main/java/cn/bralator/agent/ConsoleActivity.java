/*
 * The agent's console, the screen every other one leads back to. load fetches Api.panel on a
 * worker thread and render shows the quota (negative = unlimited), the used count, the notice and a
 * card per site; after each load the counts go to widget_data for StatWidget. A card opens
 * SiteDetailActivity through its static SITE, its 复制 button (shown once the deploy is done)
 * copies the admin link, account and password, and 实名 opens KycActivity for that site. The
 * 开通分站 form submits through Api.openSite; 200 records a message and schedules DeployMonitor,
 * 402 with a payUrl offers the pay page, anything else shows the server's msg; 创建代理 hands its
 * form to Api.addAgent and shows the server's msg. A pending sg_action from a home-screen shortcut
 * (deploy / overlay) is carried out once and removed. The entry grid
 * opens every other screen, turns the floating ball and voice prompts on or off, checks for an
 * update and logs out. The panel reloads whenever the screen comes back to the front, and every 3 s
 * while a site is still deploying.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** 控制台：额度、分站列表、开通分站、各功能入口。 */
public class ConsoleActivity extends Activity {
    private TextView quotaTxt, usedTxt, noticeTxt, tipTxt, msgBtn;
    private LinearLayout siteBox;
    private boolean loading = false;
    /** One pending reload at a time, however often render runs. */
    private final Runnable reload = this::load;

    private int dp(float v) { return Ui.dp(this, v); }
    private SharedPreferences sp() { return getSharedPreferences("sg_agent_app", MODE_PRIVATE); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView page = new ScrollView(this); page.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.col(this); root.setPadding(dp(16), dp(18), dp(16), dp(24));
        page.addView(root, new FrameLayout.LayoutParams(-1, -2));
        root.addView(Ui.text(this, "控制台 · " + sp().getString("name", ""), 19, Ui.TEXT, true));

        LinearLayout stats = Ui.row(this);
        LinearLayout.LayoutParams slp = Ui.lp(-1, -2); slp.topMargin = dp(12); root.addView(stats, slp);
        quotaTxt = stat(stats, "剩余额度"); usedTxt = stat(stats, "已开通");
        noticeTxt = Ui.text(this, "", 11, Ui.CYAN, false);
        LinearLayout.LayoutParams nlp = Ui.lp(-1, -2); nlp.topMargin = dp(8); root.addView(noticeTxt, nlp);

        Button open = Ui.button(this, "开通分站", true);
        LinearLayout.LayoutParams olp = Ui.lp(-1, dp(50)); olp.topMargin = dp(12); root.addView(open, olp);
        open.setOnClickListener(v -> openForm());

        String[] names = {"消息", "AI 助手", "对话开站", "聊天", "授权证书", "我的", "收益", "帮助", "视频",
            "简易模式", "神龟操作", "开悬浮球", "关悬浮球", "检查更新", Voice.on(this) ? "语音：开" : "语音：关", "创建代理", "退出登录"};
        Class<?>[] to = {MsgActivity.class, AiAssistantActivity.class, ChatDeployActivity.class, ChatActivity.class,
            CertActivity.class, MyActivity.class, IncomeActivity.class, HelpActivity.class, VideoActivity.class,
            SimpleActivity.class, SgAutoActivity.class};
        LinearLayout row = null;
        for (int i = 0; i < names.length; i++) {
            if (i % 4 == 0) { row = Ui.row(this); LinearLayout.LayoutParams rl = Ui.lp(-1, dp(40)); rl.topMargin = dp(8); root.addView(row, rl); }
            TextView t = Ui.text(this, names[i], 11.5f, Ui.TEXT, true); t.setGravity(Gravity.CENTER);
            t.setBackground(Ui.round(Ui.CARD, dp(8), 0xFF2A4160));
            LinearLayout.LayoutParams tl = Ui.lp(0, -1, 1); tl.leftMargin = i % 4 == 0 ? 0 : dp(6); row.addView(t, tl);
            final int k = i;
            t.setOnClickListener(v -> {
                if (k < to.length) startActivity(new Intent(this, to[k]));
                else if (k == 11) ball(true);
                else if (k == 12) ball(false);
                else if (k == 13) checkUpdate();
                else if (k == 14) { Voice.set(this, !Voice.on(this)); t.setText(Voice.on(this) ? "语音：开" : "语音：关"); }
                else if (k == 15) agentForm();
                else logout();
            });
            if (i == 0) msgBtn = t;
        }
        // 管理员看实名审核列表
        if (!"agent".equals(sp().getString("role", "agent"))) {
            Button kyc = Ui.button(this, "实名审核", false);
            LinearLayout.LayoutParams kl = Ui.lp(-1, dp(40)); kl.topMargin = dp(8); root.addView(kyc, kl);
            kyc.setOnClickListener(v -> startActivity(new Intent(this, KycActivity.class).putExtra("mode", "list")));
        }

        tipTxt = Ui.text(this, "正在读取…", 10.5f, Ui.DIM, false);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(16); root.addView(tipTxt, tp);
        siteBox = Ui.col(this); root.addView(siteBox, Ui.lp(-1, -2));
        setContentView(page);

        // 桌面快捷方式带来的动作：执行一次后删掉
        String act = sp().getString("sg_action", "");
        sp().edit().remove("sg_action").apply();
        if ("deploy".equals(act)) openForm();
        else if ("overlay".equals(act)) ball(true);
    }

    @Override protected void onResume() {
        super.onResume();
        int n = MsgStore.unread(this);
        msgBtn.setText(n > 0 ? "消息（" + n + "）" : "消息");
        load();
    }

    private TextView stat(LinearLayout row, String label) {
        LinearLayout c = Ui.col(this); c.setPadding(dp(14), dp(10), dp(14), dp(10)); c.setBackground(Ui.card(dp(12)));
        TextView v = Ui.big(this, "—", 24, Ui.TEXT); c.addView(v);
        c.addView(Ui.text(this, label, 10.5f, Ui.SUB, false));
        LinearLayout.LayoutParams l = Ui.lp(0, -2, 1); l.leftMargin = row.getChildCount() == 0 ? 0 : dp(8); row.addView(c, l);
        return v;
    }

    private void load() {
        if (loading) return; loading = true;
        new Thread(() -> {
            JSONObject d = null; String msg = "网络异常";
            try {
                JSONObject r = Api.panel(this);
                if (r.optInt("code", 0) == 200) d = r.optJSONObject("data");
                if (d == null) msg = r.optString("msg", "读取失败");
            } catch (Exception e) { /* 网络异常 */ }
            final JSONObject dd = d; final String fm = msg;
            runOnUiThread(() -> { loading = false; if (dd == null) tipTxt.setText(fm + "，返回本页会重试"); else render(dd); });
        }).start();
    }

    private void render(JSONObject d) {
        int quota = d.optInt("quota", 0), used = d.optInt("used", 0), pending = 0;
        quotaTxt.setText(quota < 0 ? "∞" : String.valueOf(quota)); usedTxt.setText(String.valueOf(used));
        noticeTxt.setText(d.optString("notice", ""));
        siteBox.removeAllViews();
        JSONArray ss = d.optJSONArray("sites");
        int n = ss == null ? 0 : ss.length();
        tipTxt.setText(n == 0 ? "还没有分站，点「开通分站」开一个" : "我的分站（" + n + "）");
        for (int i = 0; i < n; i++) {
            JSONObject s = ss.optJSONObject(i); if (s == null) continue;
            String dep = s.optString("deploy", "done");
            if (!"done".equals(dep) && !"failed".equals(dep)) pending++;
            siteBox.addView(card(s, dep), cardLp());
        }
        try {
            JSONObject w = new JSONObject(); w.put("quota", quota); w.put("used", used); w.put("pending", pending);
            sp().edit().putString("widget_data", w.toString()).apply();
        } catch (Exception ignored) {}
        StatWidget.refresh(this);
        siteBox.removeCallbacks(reload);
        if (pending > 0 && !isFinishing()) siteBox.postDelayed(reload, 3000);
    }

    private LinearLayout.LayoutParams cardLp() { LinearLayout.LayoutParams l = Ui.lp(-1, -2); l.topMargin = dp(10); return l; }

    private LinearLayout card(final JSONObject s, String dep) {
        LinearLayout c = Ui.col(this); c.setPadding(dp(14), dp(12), dp(14), dp(12)); c.setBackground(Ui.card(dp(10)));
        // 标题行：名称、编码、状态（SgAutoService 从编码往上两层找本卡片的「复制」）
        LinearLayout head = Ui.row(this); c.addView(head);
        head.addView(Ui.text(this, s.optString("name"), 14, Ui.TEXT, true), Ui.lp(0, -2, 1));
        head.addView(Ui.text(this, s.optString("code"), 11, Ui.SUB, false));
        String st = "failed".equals(dep) ? "部署失败" : "running".equals(dep) ? "部署中…" : !"done".equals(dep) ? "排队中"
            : s.optInt("status", 0) == 2 ? "已停止" : "运行中";
        TextView stt = Ui.text(this, st, 10, "failed".equals(dep) ? 0xFFD93F3F : Ui.CYAN, true);
        stt.setPadding(dp(8), 0, 0, 0); head.addView(stt);
        TextView link = Ui.text(this, s.optString("siteUrl") + "\n后台 " + s.optString("adminUrl"), 10.5f, Ui.BLUE_D, false);
        LinearLayout.LayoutParams ll = Ui.lp(-1, -2); ll.topMargin = dp(6); c.addView(link, ll);
        LinearLayout btns = Ui.row(this);
        LinearLayout.LayoutParams bl = Ui.lp(-1, dp(34)); bl.topMargin = dp(8); c.addView(btns, bl);
        if ("done".equals(dep)) {
            TextView cp = Ui.text(this, "复制", 11.5f, Ui.TEXT, true); cp.setGravity(Gravity.CENTER);
            cp.setBackground(Ui.round(Ui.BLUE_D, dp(8)));
            cp.setOnClickListener(v -> {
                String t = "后台：" + s.optString("adminUrl") + "\n账号：" + s.optString("adminUser") + "\n密码：" + s.optString("adminPass");
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("site", t));
                Ui.toast(this, "后台账密已复制");
            });
            btns.addView(cp, Ui.lp(0, -1, 1));
        }
        TextView kyc = Ui.text(this, "实名", 11.5f, Ui.TEXT, true); kyc.setGravity(Gravity.CENTER);
        kyc.setBackground(Ui.round(Ui.CARD_2, dp(8), 0xFF2A4160));
        kyc.setOnClickListener(v -> startActivity(new Intent(this, KycActivity.class)
            .putExtra("scope", "site").putExtra("code", s.optString("code")).putExtra("name", s.optString("name"))));
        LinearLayout.LayoutParams kl = Ui.lp(0, -1, 1); kl.leftMargin = btns.getChildCount() > 0 ? dp(8) : 0; btns.addView(kyc, kl);
        c.setOnClickListener(v -> { SiteDetailActivity.SITE = s; startActivity(new Intent(this, SiteDetailActivity.class)); });
        return c;
    }

    private void openForm() {
        form("开通分站", "立即开通", "账号密码可留空，由平台生成", new String[]{"商户名称", "分站编码", "后台账号", "后台密码"}, in -> {
            if (in[0].isEmpty()) { Ui.toast(this, "请填商户名称"); return false; }
            if (!in[1].matches("[A-Za-z0-9]{2,32}")) { Ui.toast(this, "编码填 2-32 位字母或数字"); return false; }
            submit(in[0], in[1], in[2], in[3]); return true;
        });
    }

    /** 创建代理: Api.addAgent with what the form holds; the server's msg is shown either way. */
    private void agentForm() {
        form("创建代理", "创建", "初始密码由平台生成", new String[]{"代理账号", "代理名称", "开站额度", "子账号额度"}, in -> {
            if (in[0].isEmpty()) { Ui.toast(this, "请填代理账号"); return false; }
            new Thread(() -> {
                String msg = "网络异常";
                try { msg = Api.addAgent(this, in[0], in[1], in[2], in[3]).optString("msg", "创建失败"); } catch (Exception e) { /* 网络异常 */ }
                final String fm = msg; runOnUiThread(() -> Ui.toast(this, fm));
            }).start();
            return true;
        });
    }

    /** A dialog with an input for each hint; its positive button hands the trimmed texts to ok, and closes it once ok accepts them. */
    private void form(String title, String okText, String note, String[] hints, Predicate<String[]> ok) {
        LinearLayout box = Ui.col(this); box.setPadding(dp(18), dp(8), dp(18), dp(4));
        final EditText[] in = new EditText[hints.length];
        for (int i = 0; i < in.length; i++) {
            in[i] = Ui.input(this, hints[i], hints[i].endsWith("密码") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : hints[i].endsWith("额度") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            LinearLayout.LayoutParams l = Ui.lp(-1, dp(46)); l.topMargin = dp(8); box.addView(in[i], l);
        }
        box.addView(Ui.text(this, note, 10, Ui.DIM, false));
        final AlertDialog d = new AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton(okText, null).setNegativeButton("取消", null).create();
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String[] t = new String[in.length];
            for (int i = 0; i < t.length; i++) t[i] = in[i].getText().toString().trim();
            if (ok.test(t)) d.dismiss();
        });
    }

    private void submit(final String name, final String code, final String user, final String pass) {
        new Thread(() -> {
            int rc = 0; String msg = "网络异常", payUrl = ""; double fee = 0;
            try {
                JSONObject r = Api.openSite(this, name, code, "pro", "", "0", user, pass);
                rc = r.optInt("code", 0); msg = r.optString("msg", rc == 200 ? "开通成功" : "开通失败");
                JSONObject da = r.optJSONObject("data");
                if (rc == 402 && da != null) { payUrl = da.optString("payUrl", ""); fee = da.optDouble("fee", 0); }
            } catch (Exception e) { /* 网络异常 */ }
            final int fc = rc; final String fm = msg, fu = payUrl; final double ff = fee;
            runOnUiThread(() -> {
                if (fc == 200) {
                    MsgStore.add(this, "分站已提交", name + " · " + code + " 正在部署");
                    DeployMonitor.schedule(this);
                    Ui.toast(this, fm); load(); return;
                }
                // A screen closed or rotated away meanwhile can show no dialog.
                if (isFinishing() || isDestroyed()) return;
                if (fu.length() > 0) {
                    new AlertDialog.Builder(this).setTitle("还要付 " + (ff == Math.floor(ff) ? String.valueOf((int) ff) : String.valueOf(ff)) + " 元")
                        .setMessage("扫码付完，站点会自动开始部署。")
                        .setPositiveButton("打开付款页", (x, y) -> {
                            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fu))); }
                            catch (Throwable ignored) { Ui.toast(this, "打不开浏览器"); }
                        })
                        .setNegativeButton("稍后", null).show();
                    return;
                }
                Ui.toast(this, fm);
            });
        }).start();
    }

    private void ball(boolean on) {
        Intent i = new Intent(this, OverlayService.class);
        if (!on) { stopService(i); return; }
        if (!Settings.canDrawOverlays(this)) {
            Ui.toast(this, "请先允许显示悬浮窗");
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        startService(i);
    }

    private void checkUpdate() {
        Update.check(this, (code, name, notes) -> {
            int mine = 0;
            try { mine = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignored) {}
            if (code == 0) { Ui.toast(this, "检查失败，稍后再试"); return; }
            if (code <= mine) { Ui.toast(this, "已是最新版本"); return; }
            new AlertDialog.Builder(this).setTitle("发现新版本 " + name).setMessage(notes)
                .setPositiveButton("下载", (x, y) -> Ui.toast(this, Update.download(this, name) ? "已开始下载" : "下载失败"))
                .setNegativeButton("稍后", null).show();
        });
    }

    private void logout() {
        new Thread(() -> {
            Api.logout(this); DeployMonitor.cancel(this);
            runOnUiThread(() -> { startActivity(new Intent(this, LoginActivity.class)); finish(); });
        }).start();
    }
}

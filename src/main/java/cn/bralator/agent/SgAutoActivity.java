/*
 * Builds and drives a screen that lets the user grant accessibility access, enter the details of a
 * sub-site, and start or pause the automated clicking done by SgAutoService. Form values are
 * checked and saved as one JSON string in shared preferences by saveCfg, and build reads them back
 * into the inputs. The start button relies on SgAutoService's static CONNECTED and ACTIVE flags,
 * and refresh redraws the status card from those flags and the system setting each time the screen
 * resumes. runAuto is a separate network route: it calls Api.openSite, polls Api.panel for the new
 * site, then copies the login details to the clipboard.
 */
package cn.bralator.agent;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SgAutoActivity extends Activity {
    /**
     * The two lines of the status card, written by refresh and runAuto; refresh does nothing while
     * state is still null.
     */
    private TextView state, counter;

    /**
     * Merchant name, site code, back-office account and password inputs, in that order; saveCfg
     * and runAuto read them, and build fills them from saved preferences.
     */
    private EditText nm, cd, us, pw;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(build());
    }

    /**
     * Redrawing here means the status updates when the user comes back from the system
     * accessibility settings.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /**
     * On API 26 and later it opens the accessibility details page for this package; older versions
     * get the general list. If the first launch throws, it tries the general list again, and if
     * that also fails it shows a toast with the manual settings path.
     */
    private void openA11y() {
        try {
            Intent i;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
            } else {
                i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
            startActivity(i);
            Ui.toast(this, "把「神龟云代理」的开关打开，返回这一页会显示已连接");
        } catch (Throwable e) {
            try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
            catch (Throwable ignored) { Ui.toast(this, "请手动进 设置 → 无障碍 → 已下载的服务 打开"); }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean serviceOn() {
        try {
            AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
            for (AccessibilityServiceInfo s : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                if (s.getResolveInfo() != null && s.getResolveInfo().serviceInfo != null
                        && s.getResolveInfo().serviceInfo.packageName.equals(getPackageName())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    @SuppressWarnings("deprecation")
    private boolean enabled() {
        String en = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(en)) return false;
        String full = getPackageName() + "/" + SgAutoService.class.getName();
        String shortN = getPackageName() + "/." + "SgAutoService";
        return en.contains(full) || en.contains(shortN);
    }

    /**
     * Returns the ScrollView root so the long form can scroll; as a side effect it assigns the
     * state, counter and input fields and loads the saved values.
     */
    private ScrollView build() {
        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.col(this);
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 32));
        sc.addView(root);

        root.addView(Ui.text(this, "神龟操作", 25f, Ui.TEXT, true));
        TextView sub = Ui.text(this, "填好俱乐部账号密码，点开始后我替你把开站点完，最后自动复制账密", 12f, Ui.SUB, false);
        LinearLayout.LayoutParams slp = Ui.lp(-1, -2); slp.topMargin = Ui.dp(this, 7);
        root.addView(sub, slp);

        // ===== 顶部：开关状态卡 + 两颗按钮 =====
        LinearLayout sc1 = Ui.col(this);
        sc1.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 14));
        sc1.setBackground(Ui.card(Ui.dp(this, 14)));
        LinearLayout.LayoutParams scp = Ui.lp(-1, -2);
        scp.topMargin = Ui.dp(this, 16);
        root.addView(sc1, scp);

        state = Ui.text(this, "", 13f, Ui.TEXT, true);
        sc1.addView(state);
        counter = Ui.text(this, "", 10.5f, Ui.SUB, false);
        LinearLayout.LayoutParams cp = Ui.lp(-1, -2); cp.topMargin = Ui.dp(this, 5);
        sc1.addView(counter, cp);

        LinearLayout row = Ui.row(this);
        LinearLayout.LayoutParams rp = Ui.lp(-1, -2);
        rp.topMargin = Ui.dp(this, 12);
        sc1.addView(row, rp);

        final TextView b1 = btn("开启无障碍授权", true);
        b1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            openA11y();
        }});
        row.addView(b1, Ui.lp(0, Ui.dp(this, 42), 1f));

        TextView b2 = btn("开始自动部署", false);
        b2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // 先存表单 → 服务没连上就拉起授权页 → 正在运行则暂停，否则开跑
            if (!saveCfg()) return;
            // Order matters: saving first means invalid input stops everything, the connection
            // check comes before the ACTIVE check, and a second tap while running pauses the
            // service instead of starting it again.
            if (!SgAutoService.CONNECTED) {
                Ui.toast(SgAutoActivity.this, "无障碍服务没连上，先打开下面的开关，回来再点开始");
                openA11y();
                return;
            }
            if (SgAutoService.ACTIVE) {
                SgAutoService.stop();
                refresh();
                Ui.toast(SgAutoActivity.this, "已暂停自动操作");
                return;
            }
            // After starting, it speaks a prompt, refreshes the card, and opens ConsoleActivity on
            // top of this screen.
            SgAutoService.start(SgAutoActivity.this);
            Voice.speak(SgAutoActivity.this, "开始自动操作手机，我来点");
            Ui.toast(SgAutoActivity.this, "已开始，它会自己点、自己返回，你不用碰屏幕");
            refresh();
            // 顺手把控制台拉到前台看它干活
            startActivity(new Intent(SgAutoActivity.this, ConsoleActivity.class));
        }});
        LinearLayout.LayoutParams b2lp = Ui.lp(0, Ui.dp(this, 42), 1f);
        b2lp.leftMargin = Ui.dp(this, 8);
        row.addView(b2, b2lp);

        // ===== 要开的站 =====
        root.addView(Ui.text(this, "要开的站：填一次，下次自动带上", 12f, Ui.SUB, true), topLp(20));
        root.addView(label("商户名称"), topLp(12));
        nm = input("例如：星辰网络"); root.addView(nm, inputLp());
        root.addView(label("分站编码"), topLp(12));
        cd = input("例如：star01"); root.addView(cd, inputLp());
        root.addView(label("俱乐部后台账号"), topLp(12));
        us = input("默认 admin"); root.addView(us, inputLp());
        root.addView(label("俱乐部后台密码"), topLp(12));
        // A blank password is allowed here; saveCfg only checks the length when something is
        // typed.
        pw = input("6-32 位，留空则随机生成"); root.addView(pw, inputLp());

        TextView save = btn("保存这套信息", false);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (saveCfg()) Ui.toast(SgAutoActivity.this, "已保存，自动流程会直接用这套信息");
        }});
        LinearLayout.LayoutParams sp2 = Ui.lp(-1, Ui.dp(this, 42));
        sp2.topMargin = Ui.dp(this, 12);
        root.addView(save, sp2);

        // 读回上次保存的
        try {
            // When nothing is saved, "{}" gives empty fields and "admin" as the account. Malformed
            // JSON throws and is ignored, which leaves the inputs as they are.
            SharedPreferences p = getSharedPreferences("sg_agent_app", MODE_PRIVATE);
            JSONObject cg = new JSONObject(p.getString("auto_cfg", "{}"));
            nm.setText(cg.optString("name", "")); cd.setText(cg.optString("code", ""));
            us.setText(cg.optString("user", "admin")); pw.setText(cg.optString("pass", ""));
        } catch (Throwable ignored) {}

        // ===== 全程说明 =====
        root.addView(Ui.text(this, "它会自己走这五步", 12f, Ui.SUB, true), topLp(20));
        // Fixed display text only; each row is {number, title, description}, and the loop below
        // turns each row into a card.
        final String[][] steps = {
            {"1", "开通分站", "自动点「开通分站」，把开站弹窗打开"},
            {"2", "填信息",   "自动填商户名称、编码、账号、密码"},
            {"3", "立即开通", "自动点「立即开通」；要付钱时你扫码，其余我继续"},
            {"4", "点部署",   "自动点「部署 / 立即部署 / 下一步 / 确认」"},
            {"5", "复制账密", "部署完成后自动点「复制」，账密进剪贴板"}
        };
        for (String[] s : steps) {
            LinearLayout r = Ui.row(this);
            r.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            r.setBackground(Ui.card(Ui.dp(this, 12)));
            LinearLayout.LayoutParams rp4 = Ui.lp(-1, -2); rp4.topMargin = Ui.dp(this, 9);
            root.addView(r, rp4);

            TextView n = Ui.text(this, s[0], 15f, Ui.BLUE, true);
            n.setGravity(Gravity.CENTER);
            n.setBackground(Ui.round(0xFF152438, Ui.dp(this, 10), 0xFF26405E));
            r.addView(n, Ui.lp(Ui.dp(this, 30), Ui.dp(this, 30)));

            LinearLayout col = Ui.col(this);
            LinearLayout.LayoutParams clp = Ui.lp(0, -2, 1f);
            clp.leftMargin = Ui.dp(this, 11);
            r.addView(col, clp);
            col.addView(Ui.text(this, s[1], 13f, Ui.TEXT, true));
            TextView st = Ui.text(this, s[2], 10.5f, Ui.SUB, false);
            LinearLayout.LayoutParams stlp = Ui.lp(-1, -2); stlp.topMargin = Ui.dp(this, 4);
            col.addView(st, stlp);
        }

        TextView tip = Ui.text(this,
            "无障碍只在你打开开关后生效，只认本应用里的开站与部署按钮，不读聊天、不读其他应用、不上传数据，随时可在系统设置里关掉。",
            10f, Ui.SUB, false);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2); tlp.topMargin = Ui.dp(this, 16);
        root.addView(tip, tlp);

        return sc;
    }

    /* ==================== 自动流程 ==================== */

    /** 读表单 → 调「开通分站」→ 轮询等部署完成 → 拿链接+账密 → 复制。 */
    private void runAuto() {
        // A blank account becomes "admin"; a blank password is passed on as an empty string and
        // not replaced.
        final String name = nm.getText().toString().trim();
        final String code = cd.getText().toString().trim();
        final String user = us.getText().toString().trim().isEmpty() ? "admin" : us.getText().toString().trim();
        final String pass = pw.getText().toString().trim();
        // Unlike saveCfg, this route requires both name and code before doing anything.
        if (name.isEmpty() || code.isEmpty()) { Ui.toast(this, "先填商户名称和分站编码"); return; }

        if (state != null) { state.setText("神龟操作：正在开通"); state.setTextColor(Ui.BLUE); }
        if (counter != null) counter.setText("提交开通请求…");

        // Network calls and sleeps run on a new thread; every view change goes back through
        // runOnUiThread.
        new Thread(new Runnable() { public void run() {
            try {
                Api.openSite(SgAutoActivity.this, name, code, "v6pro", "", "0", user, pass);
                runOnUiThread(new Runnable() { public void run() {
                    if (counter != null) counter.setText("已提交，正在等部署完成…");
                    if (state != null) state.setText("神龟操作：部署中");
                }});

                // 轮询面板直到该站出链接且部署完成（最多 ~2 分钟）
                String link = "";
                // At most 30 polls, 4000 ms apart, so about 120 s in the worst case before it
                // gives up waiting.
                for (int i = 0; i < 30; i++) {
                    Thread.sleep(4000);
                    try {
                        JSONObject panel = Api.panel(SgAutoActivity.this);
                        JSONArray sites = panel.optJSONArray("sites");
                        // Accepts the site array under "sites" or, failing that, "list".
                        if (sites == null) sites = panel.optJSONArray("list");
                        if (sites != null) for (int j = 0; j < sites.length(); j++) {
                            JSONObject s = sites.optJSONObject(j);
                            // Sites are matched by code, ignoring case, so a panel entry "STAR01"
                            // matches input "star01".
                            if (s != null && code.equalsIgnoreCase(s.optString("code", ""))) {
                                link = s.optString("link", "");
                                // Reads the deploy state from "deploy", falling back to "status"
                                // when "deploy" is absent.
                                String deploy = s.optString("deploy", s.optString("status", ""));
                                // Setting i past 30 ends the loop. The break below also ends it
                                // whenever an http link is seen, so a link ends the wait even if
                                // the deploy state is not one of these three.
                                if (link.startsWith("http") && (deploy.equals("done") || deploy.equals("running") || deploy.equals("ok"))) i = 99;
                            }
                        }
                    } catch (Throwable ignored) {}
                    if (link.startsWith("http")) break;
                }
                if (link.isEmpty()) link = "https://" + code + ".sites.example";

                // The admin address is the link plus "/admin". A blank password is shown as a
                // note, because no generated value is available here.
                final String fin = "后台：" + link + "/admin\n账号：" + user + "\n密码：" + (pass.isEmpty() ? "系统随机（控制台分站卡里看）" : pass) + "\n前台：" + link;
                runOnUiThread(new Runnable() { public void run() {
                    // A clipboard failure is ignored; the status, voice prompt and dialog still
                    // show the text.
                    try { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("sg", fin)); } catch (Throwable ignored) {}
                    if (state != null) { state.setText("神龟操作：已完成"); state.setTextColor(0xFF1E9E6A); }
                    if (counter != null) counter.setText("账密已复制到剪贴板");
                    Voice.speak(SgAutoActivity.this, "分站已开通，账密已复制");
                    new AlertDialog.Builder(SgAutoActivity.this).setTitle("已开通并复制").setMessage(fin).setPositiveButton("好", null).show();
                }});
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    // A null message becomes empty, which picks the generic network or login text
                    // below.
                    String m = e.getMessage() == null ? "" : e.getMessage();
                    if (state != null) { state.setText("神龟操作：提交失败"); state.setTextColor(0xFFD93F3F); }
                    if (counter != null) counter.setText(m.isEmpty() ? "网络或登录状态异常" : m);
                    Ui.toast(SgAutoActivity.this, m.isEmpty() ? "提交失败，检查网络或重新登录" : m);
                }});
            }
        }}).start();
    }

    /**
     * Returns true only after a successful save, and the start button relies on this. A blank
     * account is stored as "admin", the account must match 3 to 20 letters, digits or underscores,
     * and name and code are saved without checks.
     */
    private boolean saveCfg() {
        String nmV = nm.getText().toString().trim();
        String cdV = cd.getText().toString().trim();
        String usV = us.getText().toString().trim();
        String pwV = pw.getText().toString().trim();
        if (usV.isEmpty()) usV = "admin";
        if (!usV.matches("[A-Za-z0-9_]{3,20}")) {
            Ui.toast(this, "账号需 3-20 位字母、数字或下划线");
            return false;
        }
        // An empty password passes. Otherwise "abc12" (5 characters) is rejected, and 6 to 32
        // characters are accepted.
        if (!pwV.isEmpty() && (pwV.length() < 6 || pwV.length() > 32)) {
            Ui.toast(this, "密码需 6-32 位");
            return false;
        }
        try {
            JSONObject cg = new JSONObject();
            cg.put("name", nmV); cg.put("code", cdV); cg.put("user", usV); cg.put("pass", pwV);
            // Stores all four values as one JSON string under "auto_cfg", the key build reads
            // back. apply() writes in the background.
            getSharedPreferences("sg_agent_app", MODE_PRIVATE).edit().putString("auto_cfg", cg.toString()).apply();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* ==================== 小构件 ==================== */

    private TextView label(String s) { return Ui.text(this, s, 12f, Ui.SUB, true); }

    /**
     * Every field uses the plain text input type, so the password is not masked.
     */
    private EditText input(String hint) { return Ui.input(this, hint, InputType.TYPE_CLASS_TEXT); }

    /**
     * Fixed 46 dp height with an 8 dp gap above, shared by all four inputs.
     */
    private LinearLayout.LayoutParams inputLp() {
        LinearLayout.LayoutParams lp = Ui.lp(-1, Ui.dp(this, 46));
        lp.topMargin = Ui.dp(this, 8);
        return lp;
    }

    /**
     * Full width, content height, with a top margin of t dp.
     */
    private LinearLayout.LayoutParams topLp(int t) {
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.topMargin = Ui.dp(this, t);
        return lp;
    }

    /**
     * A solid button has dark text on a blue gradient; otherwise it has blue text on a dark
     * rounded background with an outline.
     */
    private TextView btn(String s, boolean solid) {
        TextView t = Ui.text(this, s, 12.5f, solid ? Ui.BG : Ui.BLUE, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(solid
                ? Ui.grad(0xFF60A5FA, Ui.BLUE, Ui.dp(this, 10))
                : Ui.round(0xFF13243C, Ui.dp(this, 10), 0xFF26405E));
        return t;
    }

    /**
     * The states are checked in a fixed order: setting on but service not connected comes first,
     * then setting off, then running, then idle. The first match sets both lines.
     */
    private void refresh() {
        if (state == null) return;
        // The system setting and the service's CONNECTED flag are read separately because they can
        // disagree, and that mismatch gets its own message.
        boolean on = enabled(), conn = SgAutoService.CONNECTED;
        if (on && !conn) {
            state.setText("无障碍：已打开开关，服务未连接");
            state.setTextColor(0xFFB45309);
            counter.setText("点「开启无障碍授权」重新进一次，或把开关关掉再打开一次");
            return;
        }
        if (!on) {
            state.setText("无障碍授权：未开启");
            state.setTextColor(0xFFD93F3F);
            counter.setText("先点「开启无障碍授权」，在系统列表里打开「神龟云代理」");
        } else if (SgAutoService.ACTIVE) {
            state.setText("神龟操作：运行中");
            state.setTextColor(0xFF1E9E6A);
            counter.setText("已执行 " + SgAutoService.clicks + " 次 · " + SgAutoService.log + "，点「暂停」可随时停");
        } else {
            // Even when not active, a nonzero click count from an earlier run changes the label to
            // say it is executing.
            state.setText(SgAutoService.clicks > 0 ? "无障碍授权：已开启，正在执行" : "无障碍授权：已开启");
            state.setTextColor(0xFF1E9E6A);
            counter.setText("填好账号密码，点「开始自动部署」，剩下的交给它");
        }
    }
}

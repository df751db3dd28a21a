/*
 * Builds the login screen in code, then signs the user in and opens the console. Saved preferences
 * prefill the last account and tick the remember box. doLogin checks the inputs, sets the busy
 * flag and locks the button. It then calls Api.login on a worker thread and hands the result back
 * to the UI thread. On success it marks the session as logged in, stores the account, name and
 * role in the "sg_agent_app" preferences, starts ConsoleActivity and closes itself.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText etAccount, etPass;
    private Button btn;
    private TextView err, toggle, foot;
    /**
     * visible tracks whether the password is shown as plain text. busy blocks a second login while
     * one is running; it is only read and written on the UI thread.
     */
    private boolean visible = false, busy = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setNavigationBarColor(Color.parseColor("#FFFFFF"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        sc.setClipToPadding(false);
        LinearLayout wrap = Ui.col(this);
        wrap.setPadding(dp(22), dp(16), dp(22), dp(22));
        sc.addView(wrap, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout head = Ui.row(this);
        head.addView(mark("SG", 38), Ui.lp(dp(38), dp(38)));
        TextView t = Ui.text(this, "神龟云代理", 15, Ui.TEXT, true);
        LinearLayout.LayoutParams tlp = Ui.lp(-2, -2);
        tlp.leftMargin = dp(10);
        head.addView(t, tlp);
        // Any failure reading the installed version name falls back to the fixed string, so the
        // badge always shows something.
        String ver; try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable th) { ver = "4.5.0"; }
        TextView vc = Ui.text(this, "v" + ver, 10.5f, Ui.BLUE, true);
        vc.setBackground(Ui.round(0x1FB8860B, dp(9), 0)); vc.setPadding(dp(8), dp(3), dp(8), dp(3));
        LinearLayout.LayoutParams cvp = Ui.lp(-2, -2); cvp.leftMargin = dp(8);
        head.addView(vc, cvp);
        wrap.addView(head);

        TextView ttl = Ui.big(this, "登录代理控制台", 27, Ui.TEXT);
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2);
        tp.topMargin = dp(22);
        wrap.addView(ttl, tp);
        TextView sub = Ui.text(this, "额度管理 · 分站开通 · 账号分发", 12.5f, Ui.SUB, false);
        LinearLayout.LayoutParams sl = Ui.lp(-1, -2); sl.topMargin = dp(7);
        wrap.addView(sub, sl);

        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.card(dp(10)));
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setElevation(dp(1));
        LinearLayout.LayoutParams cp = Ui.lp(-1, -2);
        cp.topMargin = dp(18);
        wrap.addView(card, cp);

        etAccount = Ui.input(this, "代理 / 管理员账号", InputType.TYPE_CLASS_TEXT);
        card.addView(etAccount, Ui.lp(-1, dp(50)));

        FrameLayout pf = new FrameLayout(this);
        LinearLayout.LayoutParams pfp = Ui.lp(-1, dp(50)); pfp.topMargin = dp(10);
        card.addView(pf, pfp);
        etPass = Ui.input(this, "登录密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The 52dp right padding leaves room for the 44dp toggle plus its 8dp right margin, which
        // sit over the same FrameLayout, so typed text never runs under the toggle.
        etPass.setPadding(dp(16), 0, dp(52), 0);
        pf.addView(etPass, new FrameLayout.LayoutParams(-1, dp(50)));
        toggle = Ui.text(this, "显示", 11, Ui.BLUE, true);
        toggle.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tlp2 = new FrameLayout.LayoutParams(dp(44), dp(38), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tlp2.rightMargin = dp(8);
        pf.addView(toggle, tlp2);
        // Each tap flips visible and swaps the transformation between plain and masked. The label
        // changes to match.
        toggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            visible = !visible;
            etPass.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            toggle.setText(visible ? "隐藏" : "显示");
            // Puts the caret after the last character once the display changes.
            etPass.setSelection(etPass.getText().length());
        }});

        LinearLayout opt = Ui.row(this);
        LinearLayout.LayoutParams op = Ui.lp(-1, -2); op.topMargin = dp(8);
        card.addView(opt, op);
        final CheckBox remember = new CheckBox(this);
        remember.setText("记住账号");
        remember.setTextColor(Ui.SUB);
        remember.setTextSize(11.5f);
        remember.setButtonTintList(ColorStateList.valueOf(Ui.BLUE));
        remember.setPadding(0, 0, 0, 0);
        // Zero width with weight 1 lets the checkbox take all spare width in the row, which pushes
        // the forgot link to the right edge.
        opt.addView(remember, new LinearLayout.LayoutParams(0, -2, 1));
        TextView forgot = Ui.text(this, "忘记密码？", 11, 0xFF6E7E9C, false);
        forgot.setPadding(dp(6), dp(6), 0, dp(6));
        opt.addView(forgot);
        forgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.toast(LoginActivity.this, "请联系超级管理员在「导航后台 → 代理商」重置密码");
        }});

        // Starts empty and later shows the validation message, the server's message or the network
        // message.
        err = Ui.text(this, "", 12, 0xFFFF7B8E, false);
        LinearLayout.LayoutParams ep = Ui.lp(-1, -2); ep.topMargin = dp(2);
        card.addView(err, ep);

        btn = Ui.button(this, "登 录", true);
        LinearLayout.LayoutParams bp = Ui.lp(-1, dp(50)); bp.topMargin = dp(8);
        card.addView(btn, bp);

        foot = Ui.text(this, "首次启动会申请通知权限，用于开站完成提醒\n还没有账号？联系超级管理员开通代理", 11, 0xFF54637F, false);
        foot.setGravity(Gravity.CENTER);
        foot.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams fp = Ui.lp(-1, -2); fp.topMargin = dp(16);
        wrap.addView(foot, fp);

        root.addView(sc, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // This preferences file is the one doLogin writes after a successful login. If an account
        // is stored, it is filled in, the box is ticked and focus moves to the password so only
        // the password needs typing. With the box left unticked at the last login, nothing is filled in.
        SharedPreferences sp = getSharedPreferences("sg_agent_app", MODE_PRIVATE);
        String last = sp.getString("last_account", "");
        if (!last.isEmpty() && sp.getBoolean("remember", false)) {
            etAccount.setText(last);
            remember.setChecked(true);
            etPass.requestFocus();
        }

        // The checkbox is read at tap time, so changes made after the prefill still count.
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doLogin(remember.isChecked()); } });
    }

    private View mark(String s, int sizeDp) {
        FrameLayout f = new FrameLayout(this);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColors(new int[]{ 0xFF1A4438, 0xFF0C231F });
        g.setStroke(dp(1), 0x3AB8860B);
        f.setBackground(g);
        TextView letters = Ui.big(this, s, 13, 0xFF9BF7D2);
        letters.setGravity(Gravity.CENTER);
        f.addView(letters, new FrameLayout.LayoutParams(-1, -1));
        return f;
    }

    /**
     * Runs one login attempt. Empty fields fail straight away with a shake. Otherwise the network
     * call runs off the UI thread, and its outcome is applied back on the UI thread.
     */
    private void doLogin(final boolean remember) {
        if (busy) return;
        // Only the account is trimmed. Spaces in the password are kept and sent as typed.
        final String acc = etAccount.getText().toString().trim();
        final String pwd = etPass.getText().toString();
        if (acc.isEmpty() || pwd.isEmpty()) {
            err.setText("请填写账号和密码"); shake(); return;
        }
        // busy is set and the button disabled before the thread starts, so further taps return at
        // the busy check until the result arrives.
        busy = true; err.setText(""); btn.setText("登录中…"); btn.setEnabled(false); hideKeyboard();
        new Thread(new Runnable() { public void run() {
            // One-element arrays let the worker pass results to the UI runnable, because captured
            // locals must be final. A non-null msg means failure; otherwise data holds the
            // payload, which may be null.
            final String[] msg = { null }; final JSONObject[] data = { null };
            try {
                JSONObject r = Api.login(LoginActivity.this, acc, pwd);
                // Only code 200 counts as success. A missing code reads as 0 and fails, using the
                // server's msg or the default text.
                if (r.optInt("code", 0) == 200) data[0] = r.optJSONObject("data");
                else msg[0] = r.optString("msg", "登录失败");
            } catch (Exception e) {
                // Any exception from the call or from parsing shows the same network-error text.
                msg[0] = "网络异常，请检查网络后重试";
            }
            runOnUiThread(new Runnable() { public void run() {
                // The busy flag and button are reset before branching, so both success and failure
                // leave the form usable again.
                busy = false; btn.setText("登 录"); btn.setEnabled(true);
                if (msg[0] != null) { err.setText(msg[0]); shake(); return; }
                Api.markLogged(LoginActivity.this, true);
                // The account is written on every success, and the checkbox state goes under its
                // own "remember" key. A missing data object stores an empty name and the role
                // "agent".
                getSharedPreferences("sg_agent_app", MODE_PRIVATE).edit()
                        .putString("last_account", acc).putBoolean("remember", remember)
                        .putString("name", data[0] != null ? data[0].optString("name", "") : "")
                        .putString("role", data[0] != null ? data[0].optString("role", "agent") : "agent").apply();
                LoginActivity.this.startActivity(new Intent(LoginActivity.this, ConsoleActivity.class));
                LoginActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing removes the login screen from the back stack, so Back from the console
                // does not return here.
                LoginActivity.this.finish();
            }});
        }}).start();
    }

    /**
     * Moves the error text 8px right, then 8px left, then back to 0, each step 60ms, so 180ms in
     * total. It also vibrates for 40ms when a vibrator service exists.
     */
    private void shake() {
        err.animate().translationX(8).setDuration(60).withEndAction(new Runnable() { public void run() {
            err.animate().translationX(-8).setDuration(60).withEndAction(new Runnable() { public void run() {
                err.animate().translationX(0).setDuration(60).start();
            }}).start();
        }}).start();
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null) v.vibrate(40);
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Does nothing when no view has focus, because there is then no window token to close the
        // keyboard from.
        if (im != null && getCurrentFocus() != null) im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private int dp(int v) { return Ui.dp(this, v); }
}

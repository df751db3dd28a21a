/*
 * Shows one certificate whole, from the String extras that CertActivity's 看证书 button passes:
 * holder, level, serial, scope, dates, status, the authorisation it rests on and its three keys.
 * It makes no network call; the back arrow closes it.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 证书详情：持有人、级别、编号、范围、有效期、状态、认证个体、密钥。 */
public class CertViewActivity extends Activity {

    private LinearLayout box;

    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent it = getIntent();
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG); root.setPadding(dp(16), dp(18), dp(16), dp(14));
        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22, Ui.BLUE_D, true); back.setPadding(dp(4), 0, dp(10), 0);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        top.addView(Ui.text(this, "证书详情", 17, Ui.TEXT, true), Ui.lp(0, -2, 1));
        root.addView(top);
        ScrollView sv = new ScrollView(this); box = Ui.col(this);
        sv.addView(box, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams sp = Ui.lp(-1, 0, 1); sp.topMargin = dp(10); root.addView(sv, sp);

        String code = s(it, "code"), kind = s(it, "authKind"), auth = s(it, "authName");
        // 同 CertActivity：code 为 * 即名下全部分站通用
        kv("持有人", s(it, "holder"));
        kv("级别", s(it, "level"));
        kv("编号", s(it, "serial"));
        kv("范围", "*".equals(code) ? "名下全部分站（通用）" : "仅 " + code + " 站 · " + s(it, "site"));
        kv("签发", s(it, "issue"));
        kv("到期", s(it, "expire") + "（剩 " + s(it, "days") + " 天）");
        kv("状态", "ok".equals(s(it, "status")) ? "有效" : "已停用");
        kv("认证个体", (kind.isEmpty() ? "" : kind + " · ") + (auth.isEmpty() ? "未认证" : auth));
        kv("证书密钥", s(it, "certKey"));
        kv("API KEY", s(it, "apiKey"));
        kv("SECRET KEY", s(it, "apiSecret"));
        setContentView(root);
    }

    private static String s(Intent it, String k) { String v = it.getStringExtra(k); return v == null ? "" : v; }

    private void kv(String k, String v) {
        LinearLayout r = Ui.row(this); r.setPadding(0, dp(9), 0, dp(9));
        TextView tk = Ui.text(this, k, 11, Ui.SUB, false); tk.setMinWidth(dp(78)); r.addView(tk);
        TextView tv = Ui.text(this, v.isEmpty() ? "—" : v, 11.5f, Ui.TEXT, false); tv.setTextIsSelectable(true);
        r.addView(tv, Ui.lp(0, -2, 1));
        box.addView(r);
    }
}

/*
 * Shows one site's details, taken from the static JSON object set before launch, and offers
 * actions on it: opening its front or admin address, copying credentials or the link, getting a
 * certificate entry link, renewing, stopping or resuming. onCreate reads that site, builds the
 * whole layout once, and each network action runs on a new thread that calls Api and then posts
 * its outcome back to the UI thread. A successful renew, stop or resume clears the static site and
 * finishes the activity, so the caller must set SITE again before reopening; with SITE null,
 * onCreate finishes at once.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/** 单站精细操作：账密/链接一键复制、续期、停止、恢复、证书进入本站 */
public class SiteDetailActivity extends Activity {
    /**
     * Shared input read by every method; it must be non-null when the activity starts, and it
     * becomes null after a successful renew, stop or resume.
     */
    public static JSONObject SITE;  // 由调用方传入

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating; e.g. 16 dp at
     * density 2.75 gives 44.5, cast to 44.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Read once in onCreate and reused by the URL label, the open-front button and the copy-link
     * button.
     */
    private String siteUrl = "";
    /**
     * Filled by kv, so it must be assigned in build before renderInfo runs.
     */
    private LinearLayout infoBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a site every later optString call would fail, so the screen closes instead of
        // building.
        if (SITE == null) { finish(); return; }
        siteUrl = SITE.optString("siteUrl");
        build();
    }

    private void build() {
        // Layout from top to bottom: back arrow with site name, the URL line, a scrolling info
        // list, then the action panel fixed at the bottom.
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG); root.setPadding(dp(16), dp(18), dp(16), dp(18));

        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22, Ui.BLUE_D, true); back.setPadding(dp(4),0,dp(10),0);
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); }});
        top.addView(back);
        TextView nm = Ui.text(this, SITE.optString("name"), 17, Ui.TEXT, true);
        top.addView(nm, Ui.lp(0, -2, 1));
        root.addView(top);

        TextView u = Ui.text(this, siteUrl, 11, Ui.BLUE_D, false); u.setTextIsSelectable(true);
        LinearLayout.LayoutParams up = Ui.lp(-1, -2); up.topMargin = dp(6); root.addView(u, up);

        ScrollView sv = new ScrollView(this);
        infoBox = Ui.col(this);
        sv.addView(infoBox, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view whatever space the header and action panel
        // leave.
        root.addView(sv, Ui.lp(-1, 0, 1));
        renderInfo();

        root.addView(actions(), Ui.lp(-1, -2));
        setContentView(root);
    }

    private void renderInfo() {
        // Status 2, 1 and 0 get their own labels; any other value, e.g. 3 or -1, falls to the last
        // label, and a missing status counts as 0.
        int st = SITE.optInt("status", 0);
        String stTxt = st==2?"已停止":(st==1?"运行中":(st==0?"待部署":"部署中"));
        kv("状态", stTxt);
        kv("编码", SITE.optString("code"));
        kv("版本", SITE.optString("theme"));
        // daysLeft defaults to 0 when absent, so such a site shows zero days left.
        kv("到期", SITE.optString("expire") + "（剩 " + SITE.optInt("daysLeft",0) + " 天）");
        kv("后台地址", SITE.optString("adminUrl"));
        kv("后台账号", SITE.optString("adminUser"));
        kv("后台密码", SITE.optString("adminPass"));
        kv("支付密码", SITE.optString("payPass"));
        // optString gives an empty string rather than null for a missing key, so the length check
        // is what hides these optional rows.
        String cd = SITE.optString("customDomain");
        if(cd!=null && cd.length()>0) kv("绑定域名", cd);
        String sr = SITE.optString("stopReason");
        if(sr!=null && sr.length()>0) kv("停止原因", sr + "（" + SITE.optString("stopTime") + "）");
    }
    /**
     * Adds one label/value row and a 1 dp divider to infoBox; an empty value shows a dash, and the
     * value text is selectable for manual copying.
     */
    private void kv(String k, String v){
        LinearLayout r = Ui.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(9), 0, dp(9));
        TextView tk = Ui.text(this, k, 11, Ui.SUB, false); tk.setMinWidth(dp(70));
        r.addView(tk);
        TextView tv = Ui.text(this, (v==null||v.length()==0)?"—":v, 11.5f, Ui.TEXT, false);
        tv.setTextIsSelectable(true);
        r.addView(tv, Ui.lp(0, -2, 1));
        infoBox.addView(r);
        View line = new View(this); line.setBackgroundColor(0xFF16243A);
        infoBox.addView(line, Ui.lp(-1, dp(1)));
    }

    private LinearLayout actions() {
        LinearLayout box = Ui.col(this);
        box.setPadding(0, dp(10), 0, 0);
        // Each two-button row splits its width with weight 1 on both buttons and an 8 dp spacer
        // between them.
        LinearLayout r1 = Ui.row(this);
        TextView go = btn("打开前台", true);
        go.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ open(siteUrl); }});
        r1.addView(go, Ui.lp(0, dp(46), 1));
        r1.addView(new View(this), Ui.lp(dp(8),dp(1)));
        TextView gob = btn("打开后台", true);
        gob.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ open(SITE.optString("adminUrl")); }});
        r1.addView(gob, Ui.lp(0, dp(46), 1));
        box.addView(r1);
        LinearLayout r5 = Ui.row(this);
        LinearLayout.LayoutParams p5 = Ui.lp(-1, dp(44)); p5.topMargin = dp(8); box.addView(r5, p5);
        TextView cert = btn("证书进入本站", false);
        cert.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ certEnter(); }});
        r5.addView(cert, Ui.lp(0, -1, 1));

        LinearLayout r2 = Ui.row(this);
        LinearLayout.LayoutParams p2 = Ui.lp(-1, dp(44)); p2.topMargin = dp(8); box.addView(r2, p2);
        TextView copyAll = btn("复制账密", false);
        copyAll.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Builds four lines (admin URL, account, password, pay password) from the current site
            // values at click time.
            String c = "后台：" + SITE.optString("adminUrl") + "\n账号："+SITE.optString("adminUser")+"\n密码："+SITE.optString("adminPass")+"\n支付密码："+SITE.optString("payPass");
            copy(c, "账密已复制，可直接发给客户"); }});
        r2.addView(copyAll, Ui.lp(0,-1,1));
        r2.addView(new View(this), Ui.lp(dp(8),dp(1)));
        TextView copyUrl = btn("复制链接", false);
        copyUrl.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ copy(siteUrl, "前台链接已复制"); }});
        r2.addView(copyUrl, Ui.lp(0,-1,1));

        LinearLayout r3 = Ui.row(this);
        LinearLayout.LayoutParams p3 = Ui.lp(-1, dp(44)); p3.topMargin = dp(8); box.addView(r3, p3);
        TextView re = btn("续期", false);
        re.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ renewDialog(); }});
        r3.addView(re, Ui.lp(0, -1, 1));
        r3.addView(new View(this), Ui.lp(dp(8),dp(1)));
        // The button label is fixed at build time, while the click handler below checks the status
        // again when tapped.
        int st=SITE.optInt("status",0);
        TextView st2 = btn(st==2?"恢复运行":"停止分站", false);
        st2.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            if(SITE.optInt("status",0)==2) resume(); else stopDialog(); }});
        r3.addView(st2, Ui.lp(0, -1, 1));
        return box;
    }
    /**
     * Primary buttons get a gradient fill with white text; others get a rounded fill with an
     * outline.
     */
    private TextView btn(String t, boolean primary) {
        TextView b = Ui.text(this, t, 13, primary?0xFFFFFFFF:Ui.TEXT, true); b.setGravity(Gravity.CENTER);
        b.setBackground(primary ? Ui.grad(0xFF60A5FA,Ui.BLUE,dp(10)) : Ui.round(Ui.CARD,dp(10),0xFF2A4160));
        return b;
    }

    private void certEnter() {
        // Read on the UI thread before the worker starts, so the thread works with this value.
        final String code = SITE.optString("code");
        Toast.makeText(this, "正在签发进入凭证…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable(){public void run(){
            // Both defaults matter: url stays empty unless the call succeeds, and any empty url
            // leads to showing err.
            String url=""; String err="没有可用证书，先到「授权证书」生成一张";
            try{ LinkedHashMap<String,String> pp=new LinkedHashMap<String,String>();
                pp.put("code", code);
                JSONObject r = Api.call(SiteDetailActivity.this, "certEnter", pp);
                // Success needs code 200 and a data object; if data exists but has no url, url
                // stays empty and the default no-certificate message is shown.
                if(r.optInt("code")==200 && r.optJSONObject("data")!=null){
                    url = r.optJSONObject("data").optString("url","");
                } else { err = r.optString("msg", "没有可用证书，先到「授权证书」生成一张"); }
            }catch(Throwable t){ err="网络异常"; }
            final String fu=url, fe=err;
            // Toasts and starting the browser must happen on the UI thread.
            runOnUiThread(new Runnable(){public void run(){
                if(fu.isEmpty()){ Toast.makeText(SiteDetailActivity.this, fe, Toast.LENGTH_LONG).show(); return; }
                open(fu);
            }});
        }}).start();
    }

    private void copy(String text, String okMsg){
        ClipboardManager cm=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("sg", text));
        Ui.toast(this, okMsg);
    }
    private void open(String url){
        // Any failure to start a viewer, e.g. an empty or unhandled address, is caught and shown
        // as a toast instead of crashing.
        try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }catch(Throwable e){ Ui.toast(this,"打不开这个地址"); }
    }

    private void renewDialog(){
        final int id = SITE.optInt("id");
        final String[] ops = {"续 30 天","续 90 天","续 365 天"};
        new AlertDialog.Builder(this).setTitle("给这个站续期")
          .setItems(ops, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int i){
              // Item index 0 maps to 30 days, 1 to 90, and any other index to 365.
              final int days = i==0?30: i==1?90: 365;
              doRenew(id, days); }}).show();
    }
    private void doRenew(final int id, final int days){
        new Thread(new Runnable(){public void run(){
            String msg; boolean ok=false;
            try{ JSONObject r = Api.renew(SiteDetailActivity.this, id, days);
                 ok = r.optInt("code")==200; msg = r.optString("msg", ok?"续期成功":"续期失败");
                 // On success the returned site object replaces SITE when present, so the log line
                 // below uses its name; otherwise the old object stays.
                 if(ok){ JSONObject dd=r.optJSONObject("data"); if(dd!=null){ SITE = (dd.optJSONObject("site")!=null)? dd.optJSONObject("site") : SITE; } }
            }catch(Exception e){ msg="网络异常"; }
            final boolean fok=ok; final String fm=msg;
            // On success the server message gets the added days appended, e.g. a 90-day renewal
            // adds the 90; on failure only the message is shown.
            runOnUiThread(new Runnable(){public void run(){ Ui.toast(SiteDetailActivity.this, fok? fm+"，加了 "+days+" 天" : fm);
                if(fok){ Voice.speak(SiteDetailActivity.this,"续期成功，加了 "+days+" 天");
                         MsgActivity.log(SiteDetailActivity.this, SITE.optString("name")+" 续期 "+days+" 天");
                         // Clearing SITE before finishing means this screen cannot be reopened
                         // with stale data without the caller setting it again.
                         SITE=null; finish(); } }});
        }}).start();
    }

    private void stopDialog(){
        LinearLayout box = Ui.col(this); box.setPadding(dp(18),dp(8),dp(18),dp(4));
        TextView tip = Ui.text(this, "客户会看到“站点维护中”，原因会记在卡上。", 10.5f, Ui.DIM, false);
        box.addView(tip, Ui.lp(-1,-2));
        final EditText reason = Ui.input(this, "例如：客户欠费、系统升级", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams rp = Ui.lp(-1, dp(46)); rp.topMargin=dp(8); box.addView(reason, rp);
        // The positive button gets a null listener here and its own listener after show, so a
        // rejected reason leaves the dialog open; getButton only returns the button once the
        // dialog is shown.
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("停止这个站？").setView(box)
          .setPositiveButton("确认停止", null).setNegativeButton("算了", null).create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            final String r = reason.getText().toString().trim();
            // The trimmed reason must have at least two characters, e.g. " a " is rejected.
            if(r.length()<2){ Ui.toast(SiteDetailActivity.this,"原因至少写两个字"); return; }
            dlg.dismiss();
            new Thread(new Runnable(){public void run(){
                String msg; boolean ok=false;
                // SITE is read on the worker thread; the trimmed reason r is sent as the stop
                // reason and later written to the log.
                try{ JSONObject x = Api.stopSite(SiteDetailActivity.this, SITE.optInt("id"), r); ok=x.optInt("code")==200; msg=x.optString("msg", ok?"已停止":"停止失败"); }catch(Exception e){ msg="网络异常"; }
                final boolean fok=ok; final String fm=msg;
                runOnUiThread(new Runnable(){public void run(){ Ui.toast(SiteDetailActivity.this,fm);
                  if(fok){ Voice.speak(SiteDetailActivity.this,"站点已停止");
                           MsgActivity.log(SiteDetailActivity.this, SITE.optString("name")+" 停止："+r); SITE=null; finish(); } }});
            }}).start();
        }});
    }
    /**
     * Resumes with no confirmation dialog; success, like stop, speaks, logs, clears SITE and
     * finishes.
     */
    private void resume(){
        // The site is kept for this request, as a first answer clears SITE before a second tap's answer arrives.
        final JSONObject site=SITE;
        new Thread(new Runnable(){public void run(){
            String msg; boolean ok=false;
            try{ JSONObject x = Api.resumeSite(SiteDetailActivity.this, site.optInt("id")); ok=x.optInt("code")==200; msg=x.optString("msg", ok?"已恢复":"恢复失败"); }catch(Exception e){ msg="网络异常"; }
            final boolean fok=ok; final String fm=msg;
            runOnUiThread(new Runnable(){public void run(){ Ui.toast(SiteDetailActivity.this,fm);
              if(fok){ Voice.speak(SiteDetailActivity.this,"站点已恢复运行");
                       MsgActivity.log(SiteDetailActivity.this, site.optString("name")+" 已恢复运行"); SITE=null; finish(); } }});
        }}).start();
    }
}

/*
 * Shows the agent's commission balance and history, and lets the user file a withdrawal request.
 * onCreate builds the page and calls load, which fetches income data on a worker thread and hands
 * it to show on the UI thread. show fills the balance line, the summary line and the record list.
 * The withdraw link opens a dialog that checks the input before submit sends it in the background.
 * A successful submit logs a message and calls load again, so the page shows the new state.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 佣金与提现页：余额、佣金明细和提现申请。 */
public class IncomeActivity extends Activity {

    /**
     * Filled by show once load returns; subTxt also carries load's error message when there is no
     * data.
     */
    private TextView balTxt, subTxt;
    private LinearLayout list;

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 3 dp at density 2.75 gives 8.25 + 0.5
     * = 8.75, which is cast to 8.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout page = Ui.col(this);
        page.setBackgroundColor(Ui.BG);
        page.setPadding(dp(16), dp(18), dp(16), dp(18));

        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22, Ui.BLUE_D, true);
        back.setPadding(dp(4), 0, dp(10), 0);
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); }});
        top.addView(back);
        top.addView(Ui.text(this, "佣金与提现", 17, Ui.TEXT, true), Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView wd = Ui.text(this, "提现", 12, Ui.BLUE_D, true);
        wd.setPadding(dp(10), dp(6), dp(2), dp(6));
        wd.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ withdrawDialog(null); }});
        top.addView(wd);
        page.addView(top);

        balTxt = Ui.big(this, "¥ —", 30, Ui.BLUE);
        LinearLayout.LayoutParams bp = Ui.lp(-1, -2); bp.topMargin = dp(14); page.addView(balTxt, bp);
        subTxt = Ui.text(this, "正在读取…", 11, Ui.SUB, false);
        page.addView(subTxt, Ui.lp(-1, -2));

        ScrollView sv = new ScrollView(this);
        list = Ui.col(this);
        LinearLayout.LayoutParams svp = Ui.lp(-1, 0, 1); svp.topMargin = dp(14);
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        page.addView(sv, svp);

        setContentView(page);
        // Data arrives asynchronously, so until then the balance shows a dash and the subtitle a
        // loading text.
        load();
    }

    /**
     * The request runs off the main thread. d stays null unless the code is 200, and then the
     * message is cleared. A non-200 reply shows its msg field or a default, and any exception
     * keeps the network-error text.
     */
    private void load() {
        new Thread(new Runnable(){ public void run(){
            JSONObject d=null; String msg="网络异常";
            try { JSONObject r=Api.income(IncomeActivity.this); if(r.optInt("code",0)==200){d=r.optJSONObject("data"); msg="";}else msg=r.optString("msg","读取失败"); } catch(Exception ignore){}
            final JSONObject fd=d; final String fm=msg;
            // Views may only be touched on the UI thread, so the outcome is posted back there. A
            // null result changes only the subtitle and leaves the existing list as it was.
            runOnUiThread(new Runnable(){ public void run(){
                if(fd==null){ subTxt.setText(fm); return; } show(fd);
            }});
        }}).start();
    }

    /**
     * If the sum object is missing, the code falls back to a zero balance, a 30% rate and zero
     * totals, so the header still renders.
     */
    private void show(JSONObject d) {
        JSONObject sum = d.optJSONObject("sum");
        double bal = sum!=null ? sum.optDouble("balance",0) : 0;
        balTxt.setText("¥ " + fmt(bal));
        subTxt.setText("分成 "+(sum!=null?fmt(sum.optDouble("rate",30)):"30")+"% · 累计 "+fmt(sum!=null?sum.optDouble("total",0):0)+" · 已提 "+fmt(sum!=null?sum.optDouble("withdrawn",0):0));

        // Cleared first because load runs again after each successful withdrawal; without this,
        // rows would pile up.
        list.removeAllViews();
        JSONArray arr = d.optJSONArray("list");
        // A missing or empty list shows a hint instead of rows.
        if(arr==null||arr.length()==0){
            TextView empty=Ui.text(this,"还没有佣金，别人从你的推广链接下单后会自动入账。",11,Ui.DIM,false);
            LinearLayout.LayoutParams ep=Ui.lp(-1,-2); ep.topMargin=dp(6); list.addView(empty,ep); return;
        }
        for(int i=0;i<arr.length();i++){
            // Entries that are not objects are skipped rather than stopping the whole list.
            JSONObject o=arr.optJSONObject(i); if(o==null) continue;
            LinearLayout row=Ui.row(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(11),0,dp(11));
            LinearLayout c=Ui.col(this);
            c.addView(Ui.text(this,o.optString("remark","订单佣金"),11.5f,Ui.TEXT,false));
            c.addView(Ui.text(this,o.optString("time",""),9.5f,Ui.DIM,false));
            row.addView(c, Ui.lp(0,-2,1));
            row.addView(Ui.text(this,"+"+fmt(o.optDouble("amount",0)),13,0xFF1E9E6A,true));
            list.addView(row);
            // A 1 dp divider follows every row, including the last.
            View line=new View(this); line.setBackgroundColor(0xFF16243A); list.addView(line, Ui.lp(-1, dp(1)));
        }
    }

    /**
     * Rounds to two decimals and drops a trailing ".0". For example, 12.346 becomes round(1234.6)
     * = 1235 and then 12.35; 10.0 becomes "10.0" and then "10"; 2.5 stays "2.5".
     */
    private String fmt(double v){ String s=""+ (Math.round(v*100)/100.0); if(s.endsWith(".0")) s=s.substring(0,s.length()-2); return s; }

    /* 提现弹窗：微信/支付宝，最少 10 元。 */
    private void withdrawDialog(String kind) {
        LinearLayout box=Ui.col(this); box.setPadding(dp(18),dp(8),dp(18),dp(4));
        TextView tip=Ui.text(this,"最少 10 元，提现后由超级管理员审核打款。",10.5f,Ui.DIM,false);
        box.addView(tip);
        final EditText amt=Ui.input(this,"金额（元）",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); LinearLayout.LayoutParams ap=Ui.lp(-1,dp(46)); ap.topMargin=dp(8); box.addView(amt,ap);
        final EditText tgt=Ui.input(this,"收款方式：微信 / 支付宝账号",InputType.TYPE_CLASS_TEXT); LinearLayout.LayoutParams tp=Ui.lp(-1,dp(46)); tp.topMargin=dp(8); box.addView(tgt,tp);
        // The positive button gets a null listener here, and its real handler is set only after
        // show.
        final AlertDialog dlg=new AlertDialog.Builder(this).setTitle("申请提现").setView(box).setPositiveButton("提交",null).setNegativeButton("取消",null).create();
        dlg.show();
        // getButton returns null before show, so the handler is attached afterwards. Replacing the
        // button's listener keeps the dialog open when the checks fail; it is dismissed only when
        // both fields pass.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            String a=amt.getText().toString().trim(), t=tgt.getText().toString().trim();
            // An empty amount or one below 10 is rejected. Text that Double.parseDouble cannot
            // read throws and gets its own message. The trimmed string is what gets submitted, not
            // the parsed number.
            try{ if(a.length()==0||Double.parseDouble(a)<10){ Ui.toast(IncomeActivity.this,"最少提 10 元"); return; } }catch(Exception e){ Ui.toast(IncomeActivity.this,"金额填数字"); return; }
            if(t.length()==0){ Ui.toast(IncomeActivity.this,"填个收款账号"); return; }
            dlg.dismiss(); submit(a,t);
        }});
    }

    /**
     * Success means code 200. The server's msg is shown when present, otherwise a default that
     * matches the outcome, and an exception keeps the network-error text.
     */
    private void submit(final String amt, final String target) {
        new Thread(new Runnable(){ public void run(){
            String msg="网络异常"; boolean ok=false;
            try { JSONObject r=Api.withdraw(IncomeActivity.this,amt,target); ok=r.optInt("code",0)==200; msg=r.optString("msg", ok?"已提交，等待审核":"提交失败"); } catch(Exception ignore){}
            final String fmsg=msg; final boolean fok=ok;
            // Only on success is the request logged through MsgActivity and the page reloaded, so
            // the balance and history refresh.
            runOnUiThread(new Runnable(){ public void run(){ Ui.toast(IncomeActivity.this,fmsg); if(fok){ MsgActivity.log(IncomeActivity.this,"申请提现 "+amt+" 元"); load(); } }});
        }}).start();
    }
}

/*
 * Shows a message list: the MsgStore messages (those unread on opening marked, the count then
 * cleared), a local log of operations done on this phone, plus a platform notice
 * fetched from Api.panel. The static log method lets other screens add entries as newest-first
 * "time|text" lines in the "sg_msgs" preferences. onCreate draws the local entries at once and
 * starts loadRemote. loadRemote redraws the local list on the UI thread and appends the notice
 * card when the notice is non-blank.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 消息中心：远程公告 + 本地操作记录。 */
public class MsgActivity extends Activity {

    private LinearLayout list;
    private TextView tip;
    /** 打开时的未读条数：最新的这几条标为未读 */
    private int fresh;

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before the cast.
     */
    private int dp(float d){ return (int)(d*getResources().getDisplayMetrics().density+0.5f); }
    private static SharedPreferences sp(Context c){ return c.getSharedPreferences("sg_msgs", Context.MODE_PRIVATE); }

    /**
     * Puts the new line first. Any error while reading, formatting or saving is swallowed, so
     * logging never breaks the caller.
     */
    public static void log(Context c, String text){
        try{
            String old = sp(c).getString("logs","");
            // The timestamp holds month, day, hour and minute with no year. "|" separates it from
            // the text.
            String line = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date())+"|"+text;
            String all = line + (old.length()>0? "\n"+old : "");
            String[] parts = all.split("\n");
            StringBuilder keep = new StringBuilder();
            // At most the first 60 split pieces are looked at, and blank ones are dropped. A
            // skipped blank still uses up one of the 60 places.
            for (int i=0;i<parts.length && i<60;i++){ if(parts[i].trim().length()==0) continue; if(keep.length()>0) keep.append("\n"); keep.append(parts[i]); }
            sp(c).edit().putString("logs", keep.toString()).apply();
        }catch(Throwable ignore){}
    }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        LinearLayout root = Ui.col(this); root.setBackgroundColor(Ui.BG); root.setPadding(dp(16), dp(18), dp(16), dp(18));
        LinearLayout head = Ui.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22, Ui.BLUE_D, true); back.setPadding(dp(4),0,dp(10),0);
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); } });
        head.addView(back);
        head.addView(Ui.text(this, "消息中心", 17, Ui.TEXT, true), Ui.lp(0, -2, 1));
        // Clearing deletes only the stored log. renderLocal then empties the whole list, so a
        // notice card already shown disappears too.
        TextView clr = Ui.text(this, "清空", 11, Ui.SUB, false); clr.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ sp(MsgActivity.this).edit().remove("logs").apply(); Ui.toast(MsgActivity.this,"已清空本机记录"); renderLocal(); } });
        head.addView(clr);
        root.addView(head);
        tip = Ui.text(this, "正在读取…", 10.5f, Ui.DIM, false); LinearLayout.LayoutParams tlp=Ui.lp(-1,-2); tlp.topMargin=dp(6); root.addView(tip,tlp);
        // Weight 1 with zero height gives the scroll area all the height left below the header and
        // tip.
        ScrollView sc = new ScrollView(this); list = Ui.col(this); sc.addView(list, new FrameLayout.LayoutParams(-1,-2)); root.addView(sc, Ui.lp(-1, 0, 1));
        setContentView(root);
        fresh = MsgStore.unread(this); MsgStore.clearUnread(this);
        renderLocal(); loadRemote();
    }

    private void card(String title, String body, int titleColor, boolean unread){
        LinearLayout c = Ui.col(this); c.setPadding(dp(13),dp(11),dp(13),dp(11));
        c.setBackground(Ui.round(Ui.CARD, dp(10), unread ? Ui.BLUE : 0xFF26405E));
        c.addView(Ui.text(this, title, 12, titleColor, true));
        // The body view is added only for non-empty text. A card with no body shows just its
        // title.
        if(body!=null && body.length()>0){ TextView b = Ui.text(this, body, 10.5f, Ui.SUB, false); LinearLayout.LayoutParams bp=Ui.lp(-1,-2); bp.topMargin=dp(4); c.addView(b,bp);} 
        LinearLayout.LayoutParams cp=Ui.lp(-1,-2); cp.topMargin=dp(8); list.addView(c,cp);
    }

    private void renderLocal(){
        list.removeAllViews();
        JSONArray ms = MsgStore.all(this);
        for(int i=0;i<ms.length();i++){ JSONObject m=ms.optJSONObject(i); if(m==null) continue;
            card((i<fresh?"● ":"")+m.optString("title"), m.optString("body")+"\n"+new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(m.optLong("t"))), Ui.TEXT, i<fresh); }
        String all = sp(this).getString("logs","");
        if(all.trim().length()==0){ TextView e=Ui.text(this, "这里会记下你在这台手机上的开站、停站、续期操作。", 10.5f, Ui.DIM, false); LinearLayout.LayoutParams lp=Ui.lp(-1,-2); lp.topMargin=dp(8); list.addView(e,lp); return; }
        String[] parts = all.split("\n");
        // A line splits at its first "|": the text after it becomes the card title and the time
        // before it the body. A line with no "|", or with "|" first, shows whole as the title with
        // no body.
        for(String p: parts){ int bar=p.indexOf('|'); String t=bar>0?p.substring(0,bar):""; String c=bar>0?p.substring(bar+1):p; card(c, t, Ui.TEXT, false); }
    }

    private void loadRemote(){
        new Thread(new Runnable(){ public void run(){
            String notice=null;
            // Any failure leaves notice null. A missing "notice" field reads as an empty string,
            // so neither case adds a card.
            try{ JSONObject d=Api.panel(MsgActivity.this); JSONObject data=d.optJSONObject("data"); if(data!=null){ notice=data.optString("notice"); } }catch(Exception ignore){}
            // Redrawing first places the notice card below the local entries. The tip text is
            // replaced whether or not the fetch worked.
            final String fin=notice; MsgActivity.this.runOnUiThread(new Runnable(){ public void run(){ renderLocal(); if(fin!=null && fin.trim().length()>0) card("平台公告", fin, Ui.BLUE, true); tip.setText("只显示最近 60 条"); } });
        }}).start();
    }
}

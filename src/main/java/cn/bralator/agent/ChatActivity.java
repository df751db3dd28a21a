/*
 * Builds a chat screen in code that swaps between a thread list, a friend list and a one-to-one
 * conversation by replacing the whole content view. Every load follows the same path: clear the
 * container on the UI thread, call Api.call on a new background thread, turn any failure or
 * missing data into an empty array, then rebuild the rows through runOnUiThread. The tab field
 * drives which tab button is highlighted. The peer, myId and msgBox fields belong to the
 * conversation view, and openChat sets them before loadHistory reads them. Leaving a conversation
 * reruns onCreate to rebuild the list screen.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// 微聊：会话列表 → 点会话看历史并可发 → 好友列表加人发起新会话。
public class ChatActivity extends Activity {
    /**
     * Converts dp to pixels by multiplying by the screen density and adding 0.5 so the int cast
     * rounds to nearest; for example, 18 at density 2.75 gives 49.5 + 0.5 = 50.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * paintTabs compares this against the exact strings "threads" and "friends", so any other
     * value leaves both tabs unhighlighted.
     */
    private String tab = "threads";   // threads | friends
    /**
     * The thread loader and the friend loader both use this list container, and each replaces its
     * entire content.
     */
    private LinearLayout body;
    private TextView tabThreads, tabFriends;

    /**
     * Also called again with a null bundle from the conversation's back arrow, which rebuilds the
     * list screen from scratch.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(dp(16), dp(18), dp(16), dp(10));

        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22f, Ui.BLUE_D, true);
        back.setPadding(dp(4), 0, dp(10), 0);
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); } });
        top.addView(back);
        top.addView(Ui.text(this, "微聊", 17f, Ui.TEXT, true), Ui.lp(0, -2, 1));
        TextView add = Ui.text(this, "＋ 好友", 12f, Ui.BLUE_D, true);
        add.setPadding(dp(8), dp(6), dp(2), dp(6));
        add.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ addFriend(); } });
        top.addView(add);
        root.addView(top);

        LinearLayout tabs = Ui.row(this);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2); tlp.topMargin = dp(12);
        root.addView(tabs, tlp);
        tabThreads = tabBtn("会话");
        tabFriends = tabBtn("好友");
        LinearLayout.LayoutParams tp1 = Ui.lp(0, -2, 1); tp1.rightMargin = dp(8);
        tabs.addView(tabThreads, tp1);
        tabs.addView(tabFriends, Ui.lp(0, -2, 1));
        // The tab is assigned before paintTabs so the repaint reads the new value, and then the
        // matching list is reloaded.
        tabThreads.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ tab = "threads"; paintTabs(); loadThreads(); } });
        tabFriends.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ tab = "friends"; paintTabs(); loadFriends(); } });

        ScrollView sc = new ScrollView(this);
        body = Ui.col(this);
        LinearLayout.LayoutParams blp = Ui.lp(-1, -2); blp.topMargin = dp(10);
        body.setLayoutParams(blp);
        sc.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, Ui.lp(-1, 0, 1));

        setContentView(root);
        // The first paint matches the default tab value "threads", and loadThreads fills the body
        // to agree with it.
        paintTabs();
        loadThreads();
    }

    private TextView tabBtn(String t) {
        TextView v = Ui.text(this, t, 12.5f, Ui.SUB, true);
        v.setGravity(Gravity.CENTER); v.setPadding(0, dp(9), 0, dp(9));
        v.setBackground(Ui.card(dp(10)));
        return v;
    }
    /**
     * Restyles both buttons from the tab field: the selected one gets white text on the blue
     * gradient, and the other goes back to muted text on the outlined background. It must run
     * after every change to tab.
     */
    private void paintTabs() {
        tabThreads.setTextColor("threads".equals(tab) ? 0xFFFFFFFF : Ui.SUB);
        tabThreads.setBackground("threads".equals(tab)
            ? Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(10)) : Ui.card(dp(10)));
        tabFriends.setTextColor("friends".equals(tab) ? 0xFFFFFFFF : Ui.SUB);
        tabFriends.setBackground("friends".equals(tab)
            ? Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(10)) : Ui.card(dp(10)));
    }

    /* ───── 会话列表 ───── */
    private void loadThreads() {
        // Shows a loading placeholder at once; the result callback clears it again before adding
        // rows.
        body.removeAllViews();
        body.addView(Ui.text(this, "读取中…", 11.5f, Ui.SUB, false));
        new Thread(new Runnable(){ public void run(){
            JSONArray list = null;
            // Any exception is swallowed and leaves list null, including a network failure, or a
            // null response where r.optJSONObject itself throws.
            try { JSONObject r = Api.call(ChatActivity.this, "chatThreads", null);
                JSONObject d = r.optJSONObject("data"); if (d != null) list = d.optJSONArray("list");
            } catch (Throwable e) {}
            // Null becomes an empty array, so a failed request and a user with no threads both end
            // in the same empty-state view.
            final JSONArray fl = list == null ? new JSONArray() : list;
            // Views may only be touched on the UI thread, so the rebuild is posted back from the
            // worker thread.
            runOnUiThread(new Runnable(){ public void run(){
                body.removeAllViews();
                if (fl.length() == 0) { body.addView(empty("还没有聊天", "点右上角「＋好友」，用对方账号加人，然后就能发消息")); return; }
                for (int i = 0; i < fl.length(); i++) {
                    final JSONObject t = fl.optJSONObject(i);
                    // optJSONObject returns null for entries that are not objects, and those
                    // entries are skipped.
                    if (t != null) body.addView(threadRow(t), rowLp());
                }
            }});
        }}).start();
    }
    /**
     * Returns a fresh params object on every call, so each row owns its own 10dp top margin.
     */
    private LinearLayout.LayoutParams rowLp() { LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(10); return lp; }
    /**
     * A centered title and a smaller subtitle, used as the empty state by all three lists.
     */
    private LinearLayout empty(String title, String sub) {
        LinearLayout e = Ui.col(this);
        e.setPadding(dp(16), dp(30), dp(16), dp(30)); e.setGravity(Gravity.CENTER);
        e.addView(Ui.text(this, title, 13f, Ui.TEXT, true));
        TextView s = Ui.text(this, sub, 11f, Ui.SUB, false); s.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(6);
        e.addView(s, lp);
        return e;
    }
    /**
     * Missing keys render as empty text, because optString defaults to "". Tapping the card opens
     * the conversation with the thread's account.
     */
    private LinearLayout threadRow(final JSONObject t) {
        LinearLayout card = Ui.col(this);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Ui.CARD); bg.setCornerRadius(dp(12)); bg.setStroke(dp(1), 0xFF26405E);
        card.setBackground(bg);

        LinearLayout hr = Ui.row(this); hr.setGravity(Gravity.CENTER_VERTICAL);
        hr.addView(Ui.text(this, t.optString("account"), 13.5f, Ui.TEXT, true), Ui.lp(0, -2, 1));
        // The badge appears only for a positive count; a missing, zero or negative value shows
        // nothing.
        int unread = t.optInt("unread", 0);
        if (unread > 0) {
            TextView badge = Ui.text(this, String.valueOf(unread), 10f, 0xFFFFFFFF, true);
            badge.setPadding(dp(7), dp(2), dp(7), dp(2));
            badge.setBackground(Ui.round(Ui.BLUE, dp(20), 0));
            hr.addView(badge);
        }
        card.addView(hr);
        TextView last = Ui.text(this, t.optString("last"), 11f, Ui.SUB, false);
        last.setSingleLine(true); last.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams llp = Ui.lp(-1, -2); llp.topMargin = dp(6);
        card.addView(last, llp);
        // The preview line and the time share one params object, so both get the same 6dp top
        // margin.
        card.addView(Ui.text(this, t.optString("time"), 9.5f, Ui.DIM, false), llp);

        card.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ openChat(t.optString("account")); } });
        return card;
    }

    /* ───── 好友（加人 → 就是"跟谁聊"）───── */
    private void loadFriends() {
        body.removeAllViews();
        body.addView(Ui.text(this, "读取中…", 11.5f, Ui.SUB, false));
        new Thread(new Runnable(){ public void run(){
            JSONArray list = null;
            try { JSONObject r = Api.call(ChatActivity.this, "friendList", null);
                JSONObject d = r.optJSONObject("data"); if (d != null) list = d.optJSONArray("list"); } catch (Throwable e) {}
            final JSONArray fl = list == null ? new JSONArray() : list;
            runOnUiThread(new Runnable(){ public void run(){
                body.removeAllViews();
                if (fl.length() == 0) { body.addView(empty("还没有好友", "点右上角「＋好友」，输入对方代理账号即可")); return; }
                for (int i = 0; i < fl.length(); i++) {
                    final JSONObject f = fl.optJSONObject(i);
                    if (f == null) continue;
                    LinearLayout card = Ui.col(ChatActivity.this);
                    card.setPadding(dp(14), dp(12), dp(14), dp(12));
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(Ui.CARD); bg.setCornerRadius(dp(12)); bg.setStroke(dp(1), 0xFF26405E);
                    card.setBackground(bg);
                    LinearLayout hr = Ui.row(ChatActivity.this); hr.setGravity(Gravity.CENTER_VERTICAL);
                    hr.addView(Ui.text(ChatActivity.this, f.optString("account"), 13.5f, Ui.TEXT, true), Ui.lp(0, -2, 1));
                    // Maps "super" to the super-admin label and "admin" to the admin label; any
                    // other value, including a missing role, shows the agent label.
                    String role = "super".equals(f.optString("role")) ? "超管" : ("admin".equals(f.optString("role")) ? "管理员" : "代理");
                    // The verified suffix is added only when verified is exactly 1; a missing key
                    // reads as 0.
                    TextView rb = Ui.text(ChatActivity.this, role + (f.optInt("verified") == 1 ? " · 已认证" : ""), 10f, 0xFF60A5FA, true);
                    rb.setPadding(dp(8), dp(3), dp(8), dp(3));
                    rb.setBackground(Ui.round(0xFF152438, dp(20), 0));
                    hr.addView(rb);
                    card.addView(hr);
                    TextView go = Ui.text(ChatActivity.this, "发消息 →", 11f, Ui.BLUE_D, true);
                    LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(8);
                    card.addView(go, lp);
                    card.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ openChat(f.optString("account")); } });
                    body.addView(card, rowLp());
                }
            }});
        }}).start();
    }
    private void addFriend() {
        final EditText acc = Ui.input(this, "对方代理账号，例如 SG666", InputType.TYPE_CLASS_TEXT);
        LinearLayout box = Ui.col(this); box.setPadding(dp(18), dp(10), dp(18), dp(4)); box.addView(acc);
        final AlertDialog d = new AlertDialog.Builder(this).setTitle("加好友").setView(box)
            .setNegativeButton("取消", null).setPositiveButton("添加", null).create();
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            final String a = acc.getText().toString().trim();
            // Blank or whitespace-only input shows a toast and leaves the dialog open for another
            // try.
            if (a.isEmpty()) { Toast.makeText(ChatActivity.this, "先填账号", Toast.LENGTH_SHORT).show(); return; }
            new Thread(new Runnable(){ public void run(){
                // Starts as the network-error text and is replaced by the server's "msg"; if that
                // key is absent, the same default is kept.
                String msg = "网络异常";
                try { LinkedHashMap<String,String> p = new LinkedHashMap<String,String>();
                    p.put("account", a);
                    JSONObject r = Api.call(ChatActivity.this, "friendAdd", p); msg = r.optString("msg", "网络异常");
                } catch (Throwable e) {}
                final String out = msg;
                // On any outcome, the toast shows, the dialog is dismissed, and the view switches
                // to the friends tab and reloads it.
                runOnUiThread(new Runnable(){ public void run(){ Toast.makeText(ChatActivity.this, out, Toast.LENGTH_SHORT).show(); d.dismiss(); tab="friends"; paintTabs(); loadFriends(); }});
            }}).start();
        }});
    }

    /* ───── 对话 ───── */
    private String peer = "";
    /**
     * Server-reported id of the current user from the last history load; 0 means unknown, and then
     * no message counts as mine.
     */
    private int myId = 0;
    private LinearLayout msgBox;
    private TextView peerTitle;

    /**
     * Replaces the content view with the conversation layout. peer is assigned first because both
     * loadHistory and the send handler read the field, not the argument.
     */
    private void openChat(String peerAcc) {
        peer = peerAcc;
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(dp(16), dp(18), dp(16), dp(10));

        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22f, Ui.BLUE_D, true);
        back.setPadding(dp(4), 0, dp(10), 0);
        // Clears peer and rebuilds the list screen by running onCreate again.
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ peer = ""; onCreate(null); } });
        top.addView(back);
        peerTitle = Ui.text(this, peerAcc, 17f, Ui.TEXT, true);
        top.addView(peerTitle, Ui.lp(0, -2, 1));
        root.addView(top);

        ScrollView sc = new ScrollView(this);
        msgBox = Ui.col(this);
        LinearLayout.LayoutParams mlp = Ui.lp(-1, -2); mlp.topMargin = dp(10);
        msgBox.setLayoutParams(mlp);
        sc.addView(msgBox, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, Ui.lp(-1, 0, 1));

        LinearLayout inRow = Ui.row(this); inRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ilp = Ui.lp(-1, -2); ilp.topMargin = dp(8);
        root.addView(inRow, ilp);
        final EditText input = Ui.input(this, "说点什么…", InputType.TYPE_CLASS_TEXT);
        inRow.addView(input, Ui.lp(0, -2, 1));
        TextView send = Ui.text(this, "发送", 13f, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER); send.setPadding(dp(18), dp(10), dp(18), dp(10));
        send.setBackground(Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(10)));
        LinearLayout.LayoutParams sp2 = Ui.lp(-2, -2); sp2.leftMargin = dp(8);
        inRow.addView(send, sp2);
        send.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            final String t = input.getText().toString().trim();
            // Empty text sends nothing. Otherwise the input is cleared before the request is made.
            if (t.isEmpty()) return;
            input.setText("");
            new Thread(new Runnable(){ public void run(){
                String err = null;
                try { LinkedHashMap<String,String> p = new LinkedHashMap<String,String>();
                    // The recipient is read from peer when the worker thread runs.
                    p.put("to", peer); p.put("text", t); JSONObject r = Api.call(ChatActivity.this, "chatSend", p);
                    if (r.optInt("code", 0) != 200) err = r.optString("msg", "发送失败");
                } catch (Throwable e) { err = "网络异常，没发出去"; }
                final String fe = err;
                // History is reloaded whether or not the send succeeded, so the new message
                // appears only if the server returns it; a failed one is put back in the input.
                runOnUiThread(new Runnable(){ public void run(){
                    if (fe != null) { input.setText(t); Toast.makeText(ChatActivity.this, fe, Toast.LENGTH_SHORT).show(); }
                    loadHistory(); }});
            }}).start();
        }});

        setContentView(root);
        loadHistory();
    }

    private void loadHistory() {
        // No loading placeholder here; the old bubbles are removed right away.
        msgBox.removeAllViews();
        final String asked = peer;
        new Thread(new Runnable(){ public void run(){
            JSONArray list = null;
            try { LinkedHashMap<String,String> p = new LinkedHashMap<String,String>();
                p.put("peer", asked);
                JSONObject r = Api.call(ChatActivity.this, "chatHistory", p);
                JSONObject d = r.optJSONObject("data");
                // myId is refreshed only when the response carries data; on failure the previous
                // value stays.
                if (d != null) { list = d.optJSONArray("list"); myId = d.optInt("me", 0); }
            } catch (Throwable e) {}
            final JSONArray fl = list == null ? new JSONArray() : list;
            runOnUiThread(new Runnable(){ public void run(){
                // The history of a conversation left meanwhile does not go into the one open now.
                if (!asked.equals(peer)) return;
                msgBox.removeAllViews();
                if (fl.length() == 0) { msgBox.addView(empty("还没有消息", "打个招呼吧")); return; }
                for (int i = 0; i < fl.length(); i++) {
                    JSONObject m = fl.optJSONObject(i);
                    if (m == null) continue;
                    // A message is mine only if myId is positive and matches "from". For example,
                    // with me = 7, from = 7 aligns right, while a missing from (0) never does.
                    boolean mine = myId > 0 && m.optInt("from", 0) == myId;
                    LinearLayout bs = bubble(m.optString("text"), m.optString("time"), mine);
                    LinearLayout row = Ui.row(ChatActivity.this);
                    // Both branches add the same bubble; only the row gravity differs, putting my
                    // messages on the right.
                    if (mine) { row.setGravity(Gravity.RIGHT); row.addView(bs); }
                    else      { row.setGravity(Gravity.LEFT);  row.addView(bs); }
                    msgBox.addView(row, rowLp());
                }
            }});
        }}).start();
    }
    /**
     * My bubbles get the blue gradient and white text, and others get an outlined dark background;
     * the time always sits in small grey text under the message.
     */
    private LinearLayout bubble(String text, String time, boolean mine) {
        LinearLayout bs = Ui.col(this);
        bs.setPadding(dp(12), dp(10), dp(12), dp(10));
        bs.setBackground(mine
            ? Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(12))
            : Ui.round(0xFF152438, dp(12), 0xFF26405E));
        bs.addView(Ui.text(this, text, 12.5f, mine ? 0xFFFFFFFF : Ui.TEXT, false));
        TextView ts = Ui.text(this, time, 9f, Ui.DIM, false);
        LinearLayout.LayoutParams tlp = Ui.lp(-1, -2); tlp.topMargin = dp(4);
        bs.addView(ts, tlp);
        return bs;
    }
}

/*
 * Runs a chat screen whose typed questions are posted to a server; the streamed reply grows in
 * place inside one bubble and can be read aloud by the platform text-to-speech engine. AiBrain
 * supplies the greeting and receives panel data from loadPanel. The AiBrain.Host callbacks
 * (deploy, createAgent, copy, refresh) run their network calls on worker threads and report back
 * as assistant bubbles. A full-screen read-aloud overlay reuses the same ask path, and inCall,
 * callLast and callYou let a finished reply appear there too. A 600 ms main-thread poll keeps the
 * overlay's status text and wave in step with whether speech is playing.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class AiAssistantActivity extends Activity implements AiBrain.Host {

    /**
     * Created eagerly so buildChat can take its greeting before any panel data exists; it only
     * gets site data after a successful loadPanel.
     */
    private AiBrain brain = new AiBrain();
    private FrameLayout root;
    private LinearLayout msgBox;
    private ScrollView scroller;
    private EditText input;
    private TextToSpeech tts;
    /**
     * Lets only one open-site request run at a time: deploy sets it on entry, and every outcome
     * branch clears it on the UI thread.
     */
    private boolean busy = false;

    /**
     * True while the overlay is showing. The ask worker reads it to decide whether to mirror a
     * reply into the overlay, and the poll loop stops at its next tick once it turns false.
     */
    private boolean inCall = false;
    /**
     * These overlay views stay null until the first startCall builds them; after that the layer is
     * hidden and shown again rather than rebuilt.
     */
    private FrameLayout callLayer;
    private TextView callStatus, callLast, callYou, hangBtn, speakState;
    private WaveView wave;
    private EditText callEt;
    /**
     * Bound to the main looper so loopState's delayed callbacks can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.parseColor("#05090F"));
        getWindow().setNavigationBarColor(Color.parseColor("#05090F"));
        // buildChat sets the content view and adds the greeting bubble. The greeting goes through
        // addAi, which never speaks, so it is shown but not read aloud even though initTts comes
        // later; loadPanel then fills brain in the background.
        buildChat();
        initTts();
        loadPanel();
    }

    // ======== 聊天主界面（小龟）========
    private void buildChat() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        View g = new View(this);
        g.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x3310866B, 0x00FAF7F1}));
        // Added before wrap, so this 260 dp tinted glow draws underneath the header and messages.
        root.addView(g, new FrameLayout.LayoutParams(-1, dp(260), Gravity.TOP));

        LinearLayout wrap = Ui.col(this);
        root.addView(wrap, new FrameLayout.LayoutParams(-1, -1));

        // 顶栏
        LinearLayout head = Ui.row(this);
        head.setPadding(dp(14), dp(16), dp(14), dp(12));
        wrap.addView(head);
        TextView back = Ui.text(this, "‹", 22, 0xFF9FB0CC, false);
        back.setPadding(dp(2), 0, dp(10), 0);
        head.addView(back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        AvatarView av = new AvatarView(this);
        head.addView(av, Ui.lp(dp(40), dp(40)));
        LinearLayout ninfo = Ui.col(this);
        LinearLayout.LayoutParams pi = Ui.lp(0, -2);
        pi.weight = 1; pi.leftMargin = dp(10);
        head.addView(ninfo, pi);
        ninfo.addView(Ui.text(this, "小龟", 15, Ui.TEXT, true));
        TextView online = Ui.text(this, "星舟平台 AI · 豆包在线", 10.5f, 0xFF6FE6BE, true);
        LinearLayout.LayoutParams poi = Ui.lp(-1, -2);
        poi.topMargin = dp(3);
        ninfo.addView(online, poi);
        TextView call = Ui.text(this, "语音播报", 11.5f, 0xFFFFFFFF, true);
        call.setGravity(Gravity.CENTER);
        call.setBackground(Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(14)));
        head.addView(call, Ui.lp(dp(78), dp(34)));
        call.setOnClickListener(new View.OnClickListener() {
            // Opens the read-aloud overlay rather than starting any audio call.
            public void onClick(View v) { startCall(); }
        });

        // 消息区
        scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        msgBox = Ui.col(this);
        msgBox.setPadding(dp(14), dp(6), dp(14), dp(12));
        scroller.addView(msgBox, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams ps = Ui.lp(-1, 0);
        ps.weight = 1;
        // Zero height with weight 1 makes the message list take whatever height the header, chips
        // and input bar leave.
        wrap.addView(scroller, ps);

        // 快捷指令
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.row(this);
        chips.setPadding(dp(14), dp(6), dp(14), dp(8));
        hs.addView(chips);
        wrap.addView(hs, new LinearLayout.LayoutParams(-1, -2));
        String[] cmds = {"部署 V6pro", "查额度", "我的分站", "复制账密", "建个代理"};
        for (int i = 0; i < cmds.length; i++) {
            // Copied into a per-iteration final so each chip's listener sends its own label, as if
            // the user had typed it.
            final String c = cmds[i];
            TextView chip = Ui.text(this, c, 11.5f, 0xFFB7D4FF, true);
            chip.setPadding(dp(12), dp(7), dp(12), dp(7));
            chip.setBackground(Ui.round(0xFF101F1B, dp(18), 0x26B8860B));
            LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
            lp.rightMargin = dp(8);
            chips.addView(chip, lp);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { ask(c, true); }
            });
        }

        // 输入栏
        LinearLayout bar = Ui.row(this);
        bar.setPadding(dp(12), dp(10), dp(12), dp(14));
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00FAF7F1, 0xE6FAF7F1}));
        wrap.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        input = Ui.input(this, "跟小龟说点什么…", InputType.TYPE_CLASS_TEXT);
        input.setBackground(Ui.round(Ui.BG, dp(20), 0x1FFFFFFF));
        LinearLayout.LayoutParams pin = Ui.lp(0, dp(44));
        pin.weight = 1;
        bar.addView(input, pin);
        TextView send = Ui.text(this, "发送", 12, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(20)));
        LinearLayout.LayoutParams pse = Ui.lp(dp(58), dp(44));
        pse.leftMargin = dp(8);
        bar.addView(send, pse);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Whitespace-only input is ignored, and the field is cleared before ask so a
                // second tap cannot resend the same text.
                String q = input.getText().toString().trim();
                if (q.isEmpty()) return;
                input.setText("");
                ask(q, true);
            }
        });

        setContentView(root);
        // Uses the stored "name" preference, or an empty string when none was saved.
        addAi(brain.greeting(getSharedPreferences("sg_agent_app", MODE_PRIVATE)
                .getString("name", "")));
    }

    /**
     * Fetches panel data on a worker thread and hands "me" and "sites" to brain on the UI thread
     * only when the code is 200 and a data object is present. Any other response or exception is
     * dropped silently, so brain keeps whatever it had. It is called at startup, after agent
     * creation, from the deploy stage callback and from refresh.
     */
    private void loadPanel() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject r = Api.panel(AiAssistantActivity.this);
                    if (r.optInt("code", 0) == 200 && r.optJSONObject("data") != null) {
                        final JSONObject d = r.optJSONObject("data");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                brain.sync(d.optJSONObject("me"), d.optJSONArray("sites"));
                            }
                        });
                    }
                } catch (Exception e) {}
            }
        }).start();
    }

    /**
     * Returns the bubble so ask can rewrite its text in place as chunks stream in. Zero width with
     * weight 1 lets the bubble fill the row beside the 30 dp avatar.
     */
    private TextView addAi(String text) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(8), 0, dp(8));
        AvatarView av = new AvatarView(this);
        row.addView(av, Ui.lp(dp(30), dp(30)));
        TextView bub = Ui.text(this, text, 13.5f, 0xFFE4F1EC, false);
        bub.setLineSpacing(dp(4), 1f);
        bub.setPadding(dp(14), dp(11), dp(14), dp(11));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF17293A, 0xFF101B28});
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(1), 0x1FB8860B);
        bub.setBackground(bg);
        LinearLayout.LayoutParams lp = Ui.lp(0, -2);
        lp.weight = 1;
        lp.leftMargin = dp(8);
        row.addView(bub, lp);
        msgBox.addView(row, new LinearLayout.LayoutParams(-1, -2));
        scrollDown();
        return bub;
    }

    /**
     * Right-aligned and sized to its content; the 50 dp left margin stops long user text from
     * reaching the far edge.
     */
    private void addUser(String text) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.RIGHT);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView bub = Ui.text(this, text, 13.5f, Ui.BG, false);
        bub.setPadding(dp(14), dp(11), dp(14), dp(11));
        bub.setBackground(Ui.grad(0xFF44EDB5, 0xFF16AC80, dp(16)));
        LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
        lp.leftMargin = dp(50);
        row.addView(bub, lp);
        msgBox.addView(row, new LinearLayout.LayoutParams(-1, -2));
        scrollDown();
    }

    private void scrollDown() {
        // Posted so the scroll runs after the newly added row has been laid out; scrolling at once
        // would stop at the old bottom.
        scroller.post(new Runnable() {
            public void run() { scroller.fullScroll(ScrollView.FOCUS_DOWN); }
        });
    }

    /**
     * Adds the user bubble and a "…" placeholder, then streams the answer on a worker thread. Only
     * the worker appends to sb, and each UI update receives an immutable snapshot string. Every
     * failure path ends in a red message inside the same placeholder bubble.
     */
    private void ask(final String text, final boolean speak) {
        addUser(text);
        final TextView bub = addAi("…");
        final StringBuilder sb = new StringBuilder();
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL("https://chat.siteforge.example/index.php?action=aiChat").openConnection();
                    // The read timeout bounds each wait between stream chunks, not the whole
                    // reply, so long answers can keep streaming as long as chunks keep arriving.
                    con.setConnectTimeout(12000);
                    con.setReadTimeout(45000);
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The body is read as server-sent events: one line at a time, with payloads on
                    // lines that start with "data:".
                    con.setRequestProperty("Accept", "text/event-stream");
                    String ck = Api.cookie(AiAssistantActivity.this);
                    if (!ck.isEmpty()) con.setRequestProperty("Cookie", ck);
                    OutputStream os = con.getOutputStream();
                    // The body is a single form field, q, holding the URL-encoded question in
                    // UTF-8.
                    os.write(("q=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "UTF-8"));
                    String line;
                    // The loop runs until the server closes the stream; "[DONE]" is skipped rather
                    // than used to break out.
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (!line.startsWith("data:")) continue;
                        // For example, the line data: {"d":"你好"} yields j = {"d":"你好"} once the
                        // five-character prefix is cut and the rest trimmed.
                        String j = line.substring(5).trim();
                        if (j.equals("[DONE]")) continue;
                        try {
                            JSONObject o = new JSONObject(j);
                            // An err field ends the whole request: the bubble shows the message in
                            // red, and the return skips speech and overlay mirroring, while
                            // finally still disconnects.
                            if (o.has("err")) {
                                final String em = o.optString("err");
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        bub.setText("没聊起来：" + em);
                                        bub.setTextColor(0xFFD93F3F);
                                    }
                                });
                                return;
                            }
                            // Each d fragment is appended and the bubble gets the full text so
                            // far; fragments "你" then "好" show "你" and then "你好".
                            String d = o.optString("d", "");
                            if (!d.isEmpty()) {
                                sb.append(d);
                                final String cur = sb.toString();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        bub.setText(cur);
                                        scrollDown();
                                    }
                                });
                            }
                        } catch (Exception e) {}
                    }
                    br.close();
                    final String full = sb.toString();
                    // Reached when the stream ended without any d text, for example only "[DONE]"
                    // lines; it shows a red hint and nothing is spoken.
                    if (full.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                bub.setText("模型没返回内容，可能是额度或密钥问题");
                                bub.setTextColor(0xFFD93F3F);
                            }
                        });
                        return;
                    }
                    // Every caller in this class passes true, so finished replies are always
                    // spoken, cut to 400 characters.
                    if (speak) speakLater(full);
                    // Mirrors the question and answer into the overlay only while it is open;
                    // callLast is null until the overlay has been built once.
                    if (inCall && callLast != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                callYou.setText("你：" + text);
                                callLast.setText(full);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // A null exception message falls back to a generic network text.
                    final String msg = e.getMessage() == null ? "网络异常" : e.getMessage();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Replaces the bubble only if nothing has streamed yet, so a reply
                            // that drops halfway keeps the partial text instead of an error.
                            if (sb.length() == 0) {
                                bub.setText("没连上，检查网络或重新登录：" + msg);
                                bub.setTextColor(0xFFD93F3F);
                            }
                        }
                    });
                } finally {
                    // Runs on every path, including the early returns for err and empty replies.
                    if (con != null) con.disconnect();
                }
            }
        }).start();
    }

    private void speakLater(String full) {
        // Caps speech at 400 characters: a 1000-character reply speaks its first 400, and the
        // bubble still shows all of it.
        speak(full.length() > 400 ? full.substring(0, 400) : full);
    }

    // ======== 语音播报层 ========
    private void startCall() {
        // inCall is set before the overlay is shown so the poll loop started below keeps running.
        // The greeting gets the stored name plus "，" in front when one exists: a name X gives
        // "X，我在。…", and with no name it starts at "我在".
        inCall = true;
        if (callLayer == null) buildCall();
        callLayer.setVisibility(View.VISIBLE);
        String nm = getSharedPreferences("sg_agent_app", MODE_PRIVATE).getString("name", "");
        String hi = (nm.isEmpty() ? "" : nm + "，") + "我在。你可以打字告诉我：部署一个俱乐部站点，或者查一下额度。";
        callLast.setText(hi);
        callYou.setText("");
        speak(hi);
        // Starts a fresh poll chain on each opening; the chain from an earlier opening ends once
        // it sees inCall false.
        loopState();
    }

    private void buildCall() {
        callLayer = new FrameLayout(this);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF071A15, 0xFF050B12, 0xFF08221C});
        callLayer.setBackground(g);
        View v = new View(this);
        v.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x3314C79B, 0x00050B12}));
        // Tinted glow across the top 420 dp, added first so it sits behind the content column.
        callLayer.addView(v, new FrameLayout.LayoutParams(-1, dp(420), Gravity.TOP));

        LinearLayout main = Ui.col(this);
        main.setGravity(Gravity.CENTER_HORIZONTAL);
        main.setPadding(dp(22), dp(40), dp(22), dp(18));

        AvatarView big = new AvatarView(this);
        big.setRingColor(0xAAB8860B);
        main.addView(big, Ui.lp(dp(124), dp(124)));

        TextView nm = Ui.big(this, "小龟 · 语音播报", 20, Ui.TEXT);
        nm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pn = Ui.lp(-1, -2);
        pn.topMargin = dp(14);
        main.addView(nm, pn);

        callStatus = Ui.text(this, "准备朗读…", 11.5f, 0xFF9CC3FF, true);
        callStatus.setGravity(Gravity.CENTER);
        callStatus.setPadding(dp(12), dp(5), dp(12), dp(5));
        callStatus.setBackground(Ui.round(0x1FB8860B, dp(20), 0x332F7DFF));
        LinearLayout.LayoutParams pst = Ui.lp(-2, -2);
        pst.topMargin = dp(8);
        main.addView(callStatus, pst);

        wave = new WaveView(this);
        LinearLayout.LayoutParams pw = Ui.lp(dp(200), dp(52));
        pw.topMargin = dp(16);
        main.addView(wave, pw);

        // 对话卡片
        FrameLayout bubble = new FrameLayout(this);
        // Zero height with weight 1 lets the conversation card take the vertical space the
        // fixed-height controls leave.
        LinearLayout.LayoutParams pb = Ui.lp(-1, 0);
        pb.weight = 1;
        pb.topMargin = dp(12);
        main.addView(bubble, pb);
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x26142833, 0x140A1119});
        card.setCornerRadius(dp(20));
        card.setStroke(dp(1), Ui.LINE);
        bubble.setBackground(card);
        bubble.setPadding(dp(18), dp(16), dp(18), dp(16));
        LinearLayout bc = Ui.col(this);
        bubble.addView(bc, new FrameLayout.LayoutParams(-1, -1));
        callYou = Ui.text(this, "", 11, 0xFF64748F, false);
        bc.addView(callYou);
        callLast = Ui.text(this, "", 13.5f, 0xFFE4F3EC, false);
        callLast.setLineSpacing(dp(5), 1f);
        LinearLayout.LayoutParams pl = Ui.lp(-1, 0);
        pl.weight = 1;
        pl.topMargin = dp(6);
        // Weight 1 gives the latest reply all the card height left below the one-line question.
        bc.addView(callLast, pl);

        TextView tip = Ui.text(this, "不用麦克风 · 在下面打字，小龟会念给你听", 10.5f, 0xFF5D7290, false);
        tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pt = Ui.lp(-1, -2);
        pt.topMargin = dp(10);
        main.addView(tip, pt);

        LinearLayout bar = Ui.row(this);
        LinearLayout.LayoutParams pbar = Ui.lp(-1, dp(44));
        pbar.topMargin = dp(8);
        main.addView(bar, pbar);
        callEt = Ui.input(this, "打字给小龟，它念出来", InputType.TYPE_CLASS_TEXT);
        callEt.setBackground(Ui.round(0xFF0F1927, dp(22), 0x1FFFFFFF));
        LinearLayout.LayoutParams pce = Ui.lp(0, dp(44));
        pce.weight = 1;
        bar.addView(callEt, pce);
        TextView send = Ui.text(this, "发送", 11.5f, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(22)));
        LinearLayout.LayoutParams pcs = Ui.lp(dp(54), dp(44));
        pcs.leftMargin = dp(8);
        bar.addView(send, pcs);
        // Goes through the same ask as the chat screen, so each exchange is also added to the chat
        // list behind the overlay.
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
                String q = callEt.getText().toString().trim();
                if (q.isEmpty()) return;
                callEt.setText("");
                ask(q, true);
            }
        });

        LinearLayout act = Ui.row(this);
        act.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pa = Ui.lp(-1, -2);
        pa.topMargin = dp(10);
        main.addView(act, pa);
        hangBtn = Ui.text(this, "挂断", 12.5f, 0xFFFF9AA6, true);
        hangBtn.setGravity(Gravity.CENTER);
        GradientDrawable rd = new GradientDrawable();
        rd.setShape(GradientDrawable.OVAL);
        rd.setColors(new int[]{0xFF3A1A22, 0xFF2A1118});
        rd.setStroke(dp(1), 0x66FF7B8E);
        hangBtn.setBackground(rd);
        act.addView(hangBtn, Ui.lp(dp(72), dp(72)));
        hangBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) { endCall(); }
        });
        View gap = new View(this);
        act.addView(gap, Ui.lp(dp(50), dp(1)));
        speakState = Ui.text(this, "朗读", 13, 0xFFFFFFFF, true);
        speakState.setGravity(Gravity.CENTER);
        speakState.setBackground(Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(36)));
        act.addView(speakState, Ui.lp(dp(72), dp(72)));
        speakState.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
                // Toggle: stops speech that is playing, otherwise reads the overlay's current
                // reply again from the start.
                if (tts != null && tts.isSpeaking()) tts.stop();
                else speak(callLast.getText().toString());
            }
        });

        callLayer.addView(main, new FrameLayout.LayoutParams(-1, -1));
        // Added to root after the chat column, so it draws on top and covers the chat screen
        // completely.
        root.addView(callLayer, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Polls isSpeaking every 600 ms instead of using an utterance listener. Each tick reposts
     * itself only while inCall is true, so ending the overlay or destroying the activity stops the
     * chain after at most one more tick.
     */
    private void loopState() {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!inCall) return;
                boolean sp = tts != null && tts.isSpeaking();
                if (callStatus != null) callStatus.setText(sp ? "正在朗读…" : "输入文字，我来念");
                if (wave != null) wave.setRunning(sp);
                handler.postDelayed(this, 600);
            }
        }, 600);
    }

    private void endCall() {
        // Speech is stopped and the overlay only hidden; its views and last texts stay for the
        // next startCall.
        inCall = false;
        if (tts != null) tts.stop();
        if (callLayer != null) callLayer.setVisibility(View.GONE);
    }

    // ======== TTS：尽力而为，没引擎就静默，不影响功能 ========
    private void initTts() {
        // If the constructor throws, tts stays null and speak becomes a silent no-op. If init
        // fails instead, tts exists but its language and rate are never set.
        try {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setLanguage(Locale.CHINA);
                        // Slightly below the engine's normal rate of 1.0.
                        tts.setSpeechRate(0.95f);
                    }
                }
            });
        } catch (Exception e) {}
    }

    private void speak(String s) {
        // Returns quietly without an engine, so callers never need to check whether TTS exists.
        if (tts == null || s == null) return;
        try {
            // The middle dot and line breaks become the Chinese comma so they are read as short
            // pauses instead of symbols or run-on text.
            String t = s.replace("·", "，").replace("\n", "，");
            // QUEUE_FLUSH drops whatever is playing, so the newest text always replaces the
            // previous one.
            tts.speak(t, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {
        // Clearing inCall ends the poll loop, and shutdown releases the engine before the activity
        // goes away.
        inCall = false;
        if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception e) {} }
        super.onDestroy();
    }

    // ======== 小龟要它干活 ========
    @Override
    public void deploy(final String name, final String code, final String theme) {
        // A second request while one is pending is dropped without any message to the user.
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject r = Api.openSite(AiAssistantActivity.this, name, code, theme, "");
                    final int rc = r.optInt("code", 0);
                    final JSONObject d = r.optJSONObject("data");
                    // id and quota fall back to 0 when the response has no data object.
                    final int id = d != null ? d.optInt("id", 0) : 0;
                    final int quota = d != null ? d.optInt("quota", 0) : 0;
                    if (rc == 200) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                busy = false;
                                // Because quota defaults to 0, the "used up" note also appears
                                // when a 200 response has no data object.
                                addAi("已经提交部署，「" + name + "」· " + code + ".siteforge.example。"
                                        + (quota == 0 ? "额度正好用完了。" : ""));
                                DeployMonitor.schedule(AiAssistantActivity.this);
                                // A screen closed or rotated away meanwhile can show no dialog.
                                if (isFinishing() || isDestroyed()) return;
                                // The stage view gets a callback that reloads the panel so brain
                                // sees the new site.
                                new DeployStage(AiAssistantActivity.this, name, code, id,
                                        new Runnable() { public void run() { loadPanel(); } }).show();
                            }
                        });
                    } else {
                        // Failures are both shown and spoken; the network-error branch below is
                        // only shown.
                        final String msg = r.optString("msg", "开站失败");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                busy = false;
                                addAi("开站没成功：" + msg);
                                speak("开站没成功，" + msg);
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            busy = false;
                            addAi("网络不太行，开站请求没发出去，再试一次？");
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void createAgent(final String account, final String name, final String quota) {
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                String msg = "网络异常";
                try {
                    JSONObject r = Api.addAgent(AiAssistantActivity.this, account, name, quota, "0");
                    ok = r.optInt("code", 0) == 200;
                    // The server's msg is preferred, with a default that depends on the result
                    // code.
                    msg = r.optString("msg", ok ? "创建成功" : "创建失败");
                } catch (Exception e) {}
                final boolean fok = ok;
                final String fmsg = msg;
                runOnUiThread(new Runnable() {
                    public void run() {
                        addAi(fok ? ("代理账号 " + account + " 建好了，额度 "
                                + ("-1".equals(quota) ? "无限" : quota) + "，让他下载 App 直接登录。")
                                : ("创建失败：" + fmsg));
                        speak(fok ? "代理账号建好了" : "创建失败");
                        // Reloads panel data whether creation succeeded or failed.
                        loadPanel();
                    }
                });
            }
        }).start();
    }

    @Override
    public void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is missing, nothing is copied and no toast is shown.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("sg", text));
            Ui.toast(this, "已复制到剪贴板");
        }
    }

    @Override
    public void refresh() { loadPanel(); }

    /**
     * Converts dp to pixels through Ui.dp for this activity's context.
     */
    private int dp(int v) { return Ui.dp(this, v); }
}

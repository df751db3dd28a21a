/*
 * Shows a draggable floating bubble over other apps that opens a chat screen when tapped and, held
 * still for half a second, toggles a floating
 * panel that collects a merchant name, a site code and a skin key and submits them.
 * onCreate checks the overlay permission before any window is added, and showBubble then adds the
 * bubble window. showPanel and hidePanel add and remove the panel window; hidePanel treats a null
 * panel as already hidden. The submit runs Api.openSite on a worker thread and posts the result
 * back through the main-thread handler. The handler writes to the shared status view, and
 * onDestroy removes both windows.
 */
package cn.bralator.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 悬浮球 + 悬浮部署面板：选皮肤、起名字、部署。 */
public class OverlayService extends Service {
    /**
     * Assigned only after the permission check passes; if the service stops early it stays null,
     * and onDestroy then finds bubble and panel null too.
     */
    private WindowManager wm;
    private FrameLayout bubble;      // 收起时的悬浮球
    private FrameLayout panel;       // 展开的面板
    private WindowManager.LayoutParams bubbleLp, panelLp;
    /**
     * Bound to the main looper so the worker thread's result can touch views, and so the panel can
     * be hidden after a delay.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * NAMES[i] is the chip label for KEYS[i]; the arrays must stay the same length and order.
     */
    private static final String[] NAMES = {"俱乐部", "Pro", "V6pro", "仿VX", "SaaS", "电竞", "时予梦"};
    private static final String[] KEYS  = {"club", "pro", "v6pro", "vx", "saas", "sy", "sym"};
    private TextView status;
    /**
     * Matches the first chip, which showPanel draws as selected, so an untouched panel submits
     * "club".
     */
    private String selTheme = "club";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Adding an overlay window without this permission would fail, so the service shows a
        // toast and stops itself before touching the WindowManager.
        if (!Settings.canDrawOverlays(this)) { Ui.toast(this, "还没有悬浮窗权限，请在设置里开启"); stopSelf(); return; }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        showBubble();
    }

    private int dp(int v) { return Ui.dp(this, v); }

    // ===== 悬浮球 =====
    private void showBubble() {
        bubble = new FrameLayout(this);
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
        g.setColors(new int[]{0xE64A3A17, 0xE62A2210}); g.setStroke(dp(2), 0x88B8860B);
        bubble.setBackground(g);
        AvatarView av = new AvatarView(this);
        FrameLayout.LayoutParams a = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER); bubble.addView(av, a);
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on. FLAG_NOT_FOCUSABLE leaves
        // key and keyboard input with the app underneath.
        bubbleLp = new WindowManager.LayoutParams(dp(56), dp(56),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // TOP|START gravity makes x and y offsets from the top-left corner, which the drag
        // arithmetic below adds to directly.
        bubbleLp.gravity = Gravity.TOP | Gravity.START; bubbleLp.x = dp(8); bubbleLp.y = dp(360);
        wm.addView(bubble, bubbleLp);

        bubble.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the raw touch point at down, the window position at down, and
            // whether the drag passed the tap threshold.
            float dx, dy; int ox, oy; boolean moved, held;
            // 按住不动约半秒 → 展开 / 收起部署面板
            final Runnable hold = new Runnable() { public void run() { held = true; togglePanel(); } };
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN: dx = e.getRawX(); dy = e.getRawY(); ox = bubbleLp.x; oy = bubbleLp.y; moved = false; held = false;
                        h.postDelayed(hold, 500);
                        bubble.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start(); return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the view moves under the finger,
                        // so view-local coordinates would drift. For example, down at (100,500)
                        // and move to (104,503) gives a delta of (4,3), which is under 6 dp at
                        // density 1. The bubble still follows the finger, but the gesture stays a
                        // tap.
                        float mx = e.getRawX() - dx, my = e.getRawY() - dy;
                        if (Math.abs(mx) > dp(6) || Math.abs(my) > dp(6)) { moved = true; h.removeCallbacks(hold); }
                        bubbleLp.x = ox + (int) mx; bubbleLp.y = oy + (int) my;
                        // updateViewLayout throws if the view is no longer attached; the drag step
                        // is simply skipped then.
                        try { wm.updateViewLayout(bubble, bubbleLp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                        bubble.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        // Only a gesture that never passed the threshold counts as a tap; any real
                        // drag just repositions the bubble.
                        h.removeCallbacks(hold);
                        if (!moved && !held) openChat();  // 点一下 → 打开对话页
                        return true;
                }
                return false;
            }
        });
    }

    /** 点悬浮球 → 打开对话页，打不开时改开 AI 助手页。 */
    private void openChat() {
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK. The return stops the fallback from
        // also opening the assistant screen when the first start succeeds.
        try { Intent i = new Intent(this, ChatDeployActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; } catch (Throwable ignored) {}
        try { Intent i = new Intent(this, AiAssistantActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); } catch (Throwable ignored) {}
    }

    private void togglePanel() { if (panel != null) { hidePanel(); return; } showPanel(); }

    // ===== 悬浮面板 =====
    private void showPanel() {
        panel = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ 0xF2101C2B, 0xF20A1520 });
        bg.setCornerRadius(dp(22)); bg.setStroke(dp(1), 0x552F7DFF); panel.setBackground(bg);
        LinearLayout c = Ui.col(this); c.setPadding(dp(18), dp(16), dp(18), dp(16));
        panel.addView(c, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = Ui.row(this); c.addView(top);
        top.addView(Ui.text(this, "小龟 · 一键部署", 14, Ui.TEXT, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = Ui.text(this, "关闭", 11, 0xFF8B9AB8, false); close.setPadding(dp(8), dp(4), dp(4), dp(4));
        top.addView(close); close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hidePanel(); } });

        TextView how = Ui.text(this, "选皮肤、起名字，点部署就行，App 不用打开", 10.5f, 0xFF6E7E9C, false);
        LinearLayout.LayoutParams hp = Ui.lp(-1, -2); hp.topMargin = dp(6); c.addView(how, hp);

        final EditText name = Ui.input(this, "商户名称", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams np = Ui.lp(-1, dp(42)); np.topMargin = dp(10); c.addView(name, np);
        final EditText code = Ui.input(this, "分站编码（字母数字）", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams cp = Ui.lp(-1, dp(42)); cp.topMargin = dp(8); c.addView(code, cp);
        // Math.random()*900+100 truncates to 100–999, so 0.5 gives "club550".
        code.setText("club" + (int)(Math.random()*900+100));

        // Sized to all keys, but only indices 0–2 are filled, and the click handler touches only
        // those.
        final TextView[] chips = new TextView[KEYS.length];
        LinearLayout tr = Ui.row(this); LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(10); c.addView(tr, tp);
        for (int i = 0; i < 3; i++) {   // 显示前 3 个皮肤
            final int idx = i; final TextView t = Ui.text(this, NAMES[i], 11, i==0?Ui.BG:Ui.SUB, true);
            t.setGravity(Gravity.CENTER); int r = dp(12);
            t.setBackground(i==0? Ui.grad(Ui.BLUE, Ui.BLUE_D, r): Ui.round(Ui.BG, r, Ui.LINE));
            LinearLayout.LayoutParams p = Ui.lp(0, dp(36)); p.weight = 1; p.rightMargin = dp(6); tr.addView(t, p); chips[i] = t;
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Read later by the submit thread when it calls Api.openSite.
                selTheme = KEYS[idx];
                for (int k = 0; k < 3; k++) { chips[k].setTextColor(k==idx?Ui.BG:Ui.SUB);
                    chips[k].setBackground(k==idx? Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(12)): Ui.round(Ui.BG, dp(12), Ui.LINE)); } }});
        }
        final TextView go = Ui.text(this, "部署", 14, 0xFFFFFFFF, true); go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.grad(Ui.BLUE, Ui.BLUE_D, dp(16)));
        LinearLayout.LayoutParams gp = Ui.lp(-1, dp(46)); gp.topMargin = dp(12); c.addView(go, gp);

        status = Ui.text(this, "", 10.5f, 0xFF9CC3FF, false);
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2); sp.topMargin = dp(8); c.addView(status, sp);

        // FLAG_NOT_TOUCH_MODAL passes touches outside the panel to windows behind it, while the
        // panel stays focusable so its text fields can take the keyboard.
        panelLp = new WindowManager.LayoutParams(dp(300), WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        panelLp.gravity = Gravity.CENTER; panelLp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        wm.addView(panel, panelLp);

        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String n = name.getText().toString().trim();
            // Non-alphanumerics are stripped, so "my-shop 1" becomes "myshop1". Only an empty name
            // or a code under 2 characters is rejected here.
            final String cd = code.getText().toString().trim().replaceAll("[^A-Za-z0-9]", "");
            if (n.isEmpty() || cd.length() < 2) { status.setText("名称要填，编码 2-32 位字母数字"); return; }
            status.setText("正在提交部署…");
            // The network call runs off the main thread; the results are copied into final locals
            // so the posted runnable can read them.
            new Thread(new Runnable() { public void run() {
                String msg; boolean ok;
                try { JSONObject r = Api.openSite(OverlayService.this, n, cd, selTheme, "");
                      // Success means the response's "code" is 200, and a missing code reads as 0,
                      // which is a failure. The "msg" field is used when present, otherwise a
                      // default.
                      ok = r.optInt("code", 0) == 200; msg = r.optString("msg", ok ? "已提交" : "失败"); }
                catch (Exception e) { ok = false; msg = "网络异常"; }
                final boolean fok = ok; final String fm = msg;
                h.post(new Runnable() { public void run() {
                    status.setText(fok ? "已提交：" + n + " · " + cd + ".sites.example 部署中" : fm);
                    // On success the code records a message, posts a notification, schedules
                    // DeployMonitor, and closes the panel after 2.2 s so the status stays
                    // readable. If the panel was already closed, hidePanel does nothing.
                    if (fok) { MsgStore.add(OverlayService.this, "已提交部署", n + " · " + cd + ".sites.example，正在自动部署"); notifySubmitted(n, cd); DeployMonitor.schedule(OverlayService.this); h.postDelayed(new Runnable(){public void run(){ hidePanel(); }}, 2200); }
                }});
            } }).start();
        } });
    }

    /** 提交后推一条通知，点开去看进度。 */
    private void notifySubmitted(String n, String cd) {
        // Any failure here is swallowed so that a notification problem never interrupts the submit
        // flow.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("sg_open", "开站进度", NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent pi = PendingIntent.getActivity(this, 7,
                    new Intent(this, ConsoleActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "sg_open") : new Notification.Builder(this);
            b.setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("已提交部署 · " + n)
             .setContentText(cd + ".sites.example 正在部署，完成会再提醒你").setContentIntent(pi).setAutoCancel(true);
            // The fixed id 9001 means a later submit replaces the earlier notification instead of
            // stacking.
            nm.notify(9001, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * panel is cleared even if removeView throws, so the next showPanel builds a fresh panel.
     */
    private void hidePanel() { if (panel != null) { try { wm.removeView(panel); } catch (Exception ignored) {} panel = null; } }

    @Override public void onDestroy() { hidePanel(); if (bubble != null) { try { wm.removeView(bubble); } catch (Exception ignored) {} bubble = null; } super.onDestroy(); }
}

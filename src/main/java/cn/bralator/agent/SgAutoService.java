/*
 * The accessibility service behind SgAutoActivity's auto mode. While ACTIVE, on each window event
 * of this app alone it walks the active window's nodes and works through the five steps that
 * SgAutoActivity lists: click 开通分站, fill 商户名称 / 分站编码 / 后台账号 / 后台密码 from the
 * auto_cfg JSON in "sg_agent_app", click 立即开通, click 部署 / 立即部署 / 下一步 / 确认 when one
 * appears, and once the new site's card shows 复制, click it and stop. A pay page (打开付款页) is
 * left to the user. CONNECTED follows the system's connection; clicks and log report progress.
 */
package cn.bralator.agent;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

/** 神龟操作：无障碍自动点开站、填表、部署、复制账密。 */
public class SgAutoService extends AccessibilityService {
    public static boolean CONNECTED = false;
    public static boolean ACTIVE = false;
    public static int clicks = 0;
    public static String log = "未开始";
    /** 已点过立即开通：之后只等部署与复制，不再开新表单 */
    private static boolean submitted = false;

    public static void start(Context c) { ACTIVE = true; submitted = false; clicks = 0; log = "等待控制台"; }
    public static void stop() { ACTIVE = false; log = "已暂停"; }

    @Override protected void onServiceConnected() { super.onServiceConnected(); CONNECTED = true; }
    @Override public boolean onUnbind(Intent i) { CONNECTED = false; ACTIVE = false; return super.onUnbind(i); }
    @Override public void onDestroy() { CONNECTED = false; ACTIVE = false; super.onDestroy(); }
    @Override public void onInterrupt() {}

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (!ACTIVE || e == null || !getPackageName().equals(String.valueOf(e.getPackageName()))) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        JSONObject cg;
        try { cg = new JSONObject(getSharedPreferences("sg_agent_app", MODE_PRIVATE).getString("auto_cfg", "{}")); }
        catch (Exception x) { cg = new JSONObject(); }
        if (find(root, "打开付款页") != null) { log = "等你扫码付款"; return; }
        AccessibilityNodeInfo name = find(root, "商户名称");
        if (name != null) {
            set(name, cg.optString("name")); set(find(root, "分站编码"), cg.optString("code"));
            set(find(root, "后台账号"), cg.optString("user")); set(find(root, "后台密码"), cg.optString("pass"));
            if (click(find(root, "立即开通"))) { submitted = true; log = "已点立即开通"; }
            return;
        }
        for (String t : new String[]{"部署", "立即部署", "下一步", "确认"})
            if (click(find(root, t))) { log = "已点" + t; return; }
        if (!submitted) { if (click(find(root, "开通分站"))) log = "已打开开站表单"; return; }
        AccessibilityNodeInfo card = find(root, cg.optString("code"));
        // 编码在卡片标题行里：往上两层就是整张卡片，不越到别的站
        AccessibilityNodeInfo p = card;
        for (int up = 0; p != null && up < 3; p = p.getParent(), up++) {
            AccessibilityNodeInfo cp = find(p, "复制");
            if (cp != null) { if (click(cp)) { ACTIVE = false; log = "账密已复制，完成"; } return; }
        }
    }

    /** 深度优先找文字或提示恰好等于 t 的节点 */
    private static AccessibilityNodeInfo find(AccessibilityNodeInfo n, String t) {
        if (n == null || t.isEmpty()) return null;
        if (t.equals(String.valueOf(n.getText())) || t.equals(String.valueOf(n.getHintText()))) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo f = find(n.getChild(i), t);
            if (f != null) return f;
        }
        return null;
    }

    private static boolean click(AccessibilityNodeInfo n) {
        if (n == null || !n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return false;
        clicks++; return true;
    }

    private static void set(AccessibilityNodeInfo n, String v) {
        if (n == null || v.isEmpty()) return;
        Bundle b = new Bundle(); b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, v);
        if (n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b)) clicks++;
    }
}

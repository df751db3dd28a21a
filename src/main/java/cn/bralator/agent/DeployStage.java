/*
 * A stage shown over the AI assistant after it submitted a site: it names the new site (name and
 * code) and follows its deploy by polling Api.panel every few seconds on a worker thread for the
 * site with the submitted id, reading the same deploy field as DeployMonitor (queued, running, done
 * or failed). Done shows the link and the admin details and runs onDone once; failed shows the
 * failure. A network error is shown and polling goes on. Closing the stage, or the activity
 * finishing, stops the polling.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 部署进度舞台：轮询面板，显示排队 / 部署中 / 完成 / 失败。 */
public class DeployStage {
    private final Activity a;
    private final String name, code;
    private final int id;
    private final Runnable onDone;
    private TextView state, detail;
    private volatile boolean open;

    public DeployStage(Activity a, String name, String code, int id, Runnable onDone) {
        this.a = a; this.name = name; this.code = code; this.id = id; this.onDone = onDone;
    }

    public void show() {
        LinearLayout box = Ui.col(a); box.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), Ui.dp(a, 4));
        box.addView(Ui.text(a, name + " · " + code, 14, Ui.TEXT, true));
        state = Ui.text(a, "已提交，排队中…", 12, Ui.CYAN, true);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = Ui.dp(a, 8); box.addView(state, lp);
        detail = Ui.text(a, "", 11, Ui.SUB, false); detail.setTextIsSelectable(true);
        box.addView(detail, Ui.lp(-1, -2));
        AlertDialog d = new AlertDialog.Builder(a).setTitle("部署进度").setView(box).setNegativeButton("关闭", null).create();
        d.setOnDismissListener(x -> open = false);
        open = true; d.show();
        new Thread(this::poll).start();
    }

    private void poll() {
        while (open && !a.isFinishing() && !a.isDestroyed()) {
            JSONObject site = null; String err = null;
            try {
                JSONObject r = Api.panel(a); JSONObject data = r.optJSONObject("data");
                if (r.optInt("code", 0) != 200 || data == null) err = r.optString("msg", "读取失败");
                else {
                    JSONArray ss = data.optJSONArray("sites");
                    for (int i = 0; ss != null && i < ss.length(); i++) {
                        JSONObject s = ss.optJSONObject(i);
                        if (s != null && s.optInt("id") == id) site = s;
                    }
                }
            } catch (Exception e) { err = "网络异常"; }
            final JSONObject fs = site; final String fe = err;
            String dep = site == null ? "" : site.optString("deploy");
            a.runOnUiThread(() -> render(fs, fe));
            if ("done".equals(dep) || "failed".equals(dep)) return;
            try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
        }
    }

    private void render(JSONObject s, String err) {
        if (!open) return;
        if (err != null) { state.setText(err + "，稍后自动重试"); return; }
        if (s == null) { state.setText("等待站点出现…"); return; }
        String dep = s.optString("deploy");
        if ("done".equals(dep)) {
            state.setText("部署完成，已上线");
            detail.setText("链接：" + s.optString("siteUrl") + "\n后台：" + s.optString("adminUrl")
                + "\n账号：" + s.optString("adminUser") + "\n密码：" + s.optString("adminPass"));
            if (onDone != null) onDone.run();
        } else if ("failed".equals(dep)) state.setText("部署失败，可到控制台重试");
        else state.setText("running".equals(dep) ? "部署中…" : "排队中…");
    }
}

/*
 * Shows the user's own certificates, checks a certificate's authenticity from a picture or a typed
 * serial or key, issues new certificates, and opens a site with a certificate. onCreate builds the
 * screen and starts three background reads. loadSites fills sites, loadLevels fills levels, and
 * load then render fetch the certificate list. Each worker thread passes its results to the UI
 * thread through runOnUiThread before it touches any view. The sites and levels fields are shared
 * between those threads and the dialogs, so the site pickers and level chips show only what had
 * arrived by the time they open. Every server exchange is an Api.call with an action name and a
 * string map, and the reply is read as code, msg and data.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 授权证书：看我拿到的证书、验真、给别人签发新证书、用证书进入某个分站。
 *
 * 签发：选签发对象 → 选适用范围（单站 / 名下全部分站）→ 填持有人 → 选级别 → 生成证书。
 */
public class CertActivity extends Activity {

    /**
     * Holds one card per certificate. load puts a loading line here first, and render clears it
     * and refills it.
     */
    private LinearLayout listBox;
    /**
     * Shows the count of valid certificates. It reads as a dash until render sets it, for example
     * "2 张有效".
     */
    private TextView sumTxt;
    /**
     * Created on the first image scan and reused after that. Only scanImage shows and dismisses
     * it.
     */
    private ProgressDialog busy;
    /**
     * Replaced as a whole by the loadSites thread. It stays empty if the read fails. In that case
     * pickSite refuses to open and the scope site picker lists nothing.
     */
    private JSONArray sites = new JSONArray();   // 名下分站
    /**
     * Replaced only when the reply carries a levels array. genDialog reads it at the moment the
     * dialog opens, so if it is still empty then, the four built-in levels are offered.
     */
    private JSONArray levels = new JSONArray();  // 证书级别，从后端读
    /**
     * Request code that onActivityResult uses to recognise results from both the gallery chooser
     * and the camera.
     */
    private static final int REQ_CERT_IMG = 4201;

    /**
     * Converts dp to whole pixels, rounding half up. At density 2.75, 6dp gives 16.5 + 0.5 = 17.0,
     * so 17px.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(dp(16), dp(18), dp(16), dp(14));

        // 顶栏：返回 | 标题 | 验真 | 签发
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 22, Ui.BLUE_D, true);
        back.setPadding(dp(4), 0, dp(10), 0);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        top.addView(back);
        top.addView(Ui.text(this, "授权证书", 17, Ui.TEXT, true), Ui.lp(0, -2, 1));
        TextView vp = Ui.text(this, "验真", 12, Ui.BLUE_D, true);
        vp.setPadding(dp(8), dp(6), dp(8), dp(6));
        // Both header actions open dialogs. Issuing uses whatever sites and levels have loaded so
        // far.
        vp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkDialog(); } });
        top.addView(vp);
        TextView issue = Ui.text(this, "＋ 签发", 12, Ui.BLUE_D, true);
        issue.setPadding(dp(10), dp(6), dp(2), dp(6));
        issue.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { genDialog(); } });
        top.addView(issue);
        root.addView(top);

        // 概览
        LinearLayout sum = Ui.col(this);
        sum.setPadding(dp(15), dp(14), dp(15), dp(14));
        GradientDrawable sbg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff122540, 0xff0A1526});
        sbg.setCornerRadius(dp(14));
        sum.setBackground(sbg);
        sum.addView(Ui.text(this, "进入分站凭这张证书，一次验完长期有效", 10.5f, 0xffB7FCE2, false));
        sumTxt = Ui.big(this, "— 张有效", 22, 0xffF5E7C8);
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2);
        sp.topMargin = dp(6);
        sum.addView(sumTxt, sp);
        sum.addView(Ui.text(this, "点分站卡片上的「证书进入」，不用下载文件", 10, 0x99FFFFFF, false));
        LinearLayout.LayoutParams sumLp = Ui.lp(-1, -2);
        sumLp.topMargin = dp(14);
        root.addView(sum, sumLp);

        ScrollView sc = new ScrollView(this);
        listBox = Ui.col(this);
        sc.addView(listBox, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, Ui.lp(-1, 0, 1));
        setContentView(root);

        // The three reads run on separate threads, so no order between them is guaranteed. The
        // certificate list does not depend on sites or levels.
        loadSites();
        loadLevels();
        load();
    }

    // 读名下分站：后端 panel 接口自带 sites（需要 code/name）。
    private void loadSites() {
        // self is captured so the worker thread can pass the Activity to Api.panel.
        final Activity self = this;
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject p = Api.panel(self).optJSONObject("data");
                // A missing sites array becomes an empty array, so later length() calls never see
                // null. Any thrown error is swallowed and the previous value is kept.
                if (p != null) sites = p.optJSONArray("sites") == null ? new JSONArray() : p.optJSONArray("sites");
            } catch (Throwable ignore) { }
        }}).start();
    }

    // 级别价目：从后端 certLevels 读。
    private void loadLevels() {
        final Activity self = this;
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject d = Api.call(self, "certLevels", null).optJSONObject("data");
                // If the reply has no levels array, levels stays as it was, so the built-in
                // defaults remain in use.
                if (d != null && d.optJSONArray("levels") != null) levels = d.optJSONArray("levels");
            } catch (Throwable ignore) { }
        }}).start();
    }

    private void load() {
        // The placeholder stays on screen until the UI-thread step in render clears listBox again.
        listBox.removeAllViews();
        listBox.addView(Ui.text(this, "读取中…", 11.5f, Ui.SUB, false));
        render();
    }

    private void render() {
        final Activity self = this;
        new Thread(new Runnable() { public void run() {
            // r stays null when the call throws. The UI step then treats a null r as an empty
            // list.
            JSONObject r = null;
            try { r = Api.call(self, "certMine", null); } catch (Throwable ignore) { }
            final JSONObject rr = r;
            // All view changes happen on the UI thread. The worker thread only fetches.
            self.runOnUiThread(new Runnable() { public void run() {
                listBox.removeAllViews();
                // A missing reply, missing data or missing list all become an empty array, which
                // leads to the empty-state branch.
                JSONArray list = rr == null || rr.optJSONObject("data") == null ? null : rr.optJSONObject("data").optJSONArray("list");
                if (list == null) list = new JSONArray();
                int ok = 0;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.optJSONObject(i);
                    // A certificate counts as valid only with status "ok" and at least one day
                    // left. For example, three entries where one has daysLeft 0 give "2 张有效".
                    if (c != null && "ok".equals(c.optString("status")) && c.optInt("daysLeft", 0) > 0) ok++;
                }
                sumTxt.setText(ok + " 张有效");

                // The empty state returns before the card loop. The count above has already been
                // set to 0.
                if (list.length() == 0) {
                    LinearLayout empty = Ui.col(self);
                    empty.setPadding(dp(16), dp(26), dp(16), dp(26));
                    empty.setGravity(Gravity.CENTER);
                    empty.addView(Ui.text(self, "还没有证书", 13, Ui.TEXT, true));
                    LinearLayout.LayoutParams ehp = Ui.lp(-1, -2);
                    ehp.topMargin = dp(6);
                    TextView eh = Ui.text(self, "证书由平台超级管理员签发；拿到证书后点右上角「验真」可以查真伪", 11, Ui.SUB, false);
                    eh.setGravity(Gravity.CENTER);
                    empty.addView(eh, ehp);
                    listBox.addView(empty, Ui.lp(-1, -2));
                    return;
                }
                // Null entries in the list are skipped rather than drawn.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.optJSONObject(i);
                    if (c != null) listBox.addView(certCard(c), Ui.lp(-1, -2));
                }
            }});
        }}).start();
    }

    // ==================== 验真 ====================

    /** 验真：传证书图片（选图或拍照），也可以手输编号。 */
    private void checkDialog() {
        // Offers gallery, camera or manual entry. Both image paths end in onActivityResult with
        // REQ_CERT_IMG.
        LinearLayout box = Ui.col(this); box.setPadding(dp(18), dp(12), dp(18), dp(4));
        box.addView(Ui.text(this, "把证书截图或照片传上来，自动认编号、密钥查真伪，不用手输。", 11.5f, Ui.SUB, false));
        LinearLayout.LayoutParams tipLp = Ui.lp(-1, -2); tipLp.topMargin = dp(8);
        box.addView(Ui.text(this, "建议整张纸面拍全、别裁掉边角，光线均匀一点。", 10.5f, 0xff6E86A6, false), tipLp);
        LinearLayout row = Ui.row(this);
        LinearLayout.LayoutParams rowLp = Ui.lp(-1, -2); rowLp.topMargin = dp(14);
        box.addView(row, rowLp);
        TextView use = chipPick("选择证书图片", true);
        TextView photo = chipPick("拍照", false);
        row.addView(use, Ui.lp(0, -2, 1)); LinearLayout.LayoutParams pp = Ui.lp(0, -2, 1); pp.leftMargin = dp(8); row.addView(photo, pp);
        // The negative button gets a null listener here. After show, its listener is replaced so
        // it opens the manual-entry dialog.
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("证书验真").setView(box)
                .setNegativeButton("手输编号", null).setNeutralButton("关闭", null).create();
        // show has to come before getButton, because the dialog's buttons exist only once it is
        // shown.
        dlg.show();
        use.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dlg.dismiss();
            // The chooser over ACTION_GET_CONTENT returns a content Uri, which onActivityResult
            // reads with data.getData().
            Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*");
            startActivityForResult(Intent.createChooser(it, "选择证书图片"), REQ_CERT_IMG);
        }});
        photo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dlg.dismiss();
            // Without EXTRA_OUTPUT the camera returns only a small bitmap in the "data" extra. If
            // no camera app can take the intent, this call throws and the toast is shown.
            try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CERT_IMG); }
            catch (Throwable e) { toast("这台手机打不开相机，改用相册选图"); }
        }});
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); checkByText(); }
        });
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // The result code is not checked. A cancelled pick arrives with null data and ends in the
        // "没读到这张图片" toast.
        if (req != REQ_CERT_IMG) return;
        Bitmap bmp = null;
        try {
            Uri uri = data != null ? data.getData() : null;
            if (uri != null) {
                InputStream in = getContentResolver().openInputStream(uri);
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so a large photo is not decoded at
                // full size.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, o);
                // The bounds pass consumes the stream, so a second stream is opened for the real
                // decode.
                try { in.close(); } catch (Throwable ignore) { }
                // Example: a 4000×3000 photo gives max 4000. sample goes 1 → 2 (2000 is still over
                // 1600) → 4 (1000), so the photo decodes at about 1000×750.
                int max = Math.max(o.outWidth, o.outHeight), sample = 1;
                while (max / sample > 1600) sample *= 2; // 先降采样到长边不超过 1600
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = sample;
                in = getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(in, null, o2);
                in.close();
            } else if (data != null && data.getExtras() != null) {
                // Camera path: there is no Uri, and the thumbnail bitmap comes back as an extra.
                bmp = (Bitmap) data.getExtras().get("data"); // 拍照返回的位图
            }
        } catch (Throwable e) { }
        if (bmp == null) { toast("没读到这张图片"); return; }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Whatever was picked is re-encoded as JPEG at quality 86. NO_WRAP keeps the Base64 text
        // on a single line for the "image" field.
        bmp.compress(Bitmap.CompressFormat.JPEG, 86, bs);
        String b64 = Base64.encodeToString(bs.toByteArray(), Base64.NO_WRAP);
        scanImage(b64);
    }

    private void scanImage(final String b64) {
        // The dialog cannot be cancelled, so a second scan cannot start while this one runs.
        if (busy == null) busy = new ProgressDialog(this);
        busy.setMessage("正在认图验真…"); busy.setCancelable(false); busy.show();
        final Activity self = this;
        new Thread(new Runnable() { public void run() {
            String msg; JSONObject cert = null;
            try {
                LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
                p.put("image", b64);
                // The whole Base64 image is sent as the "image" field of certScan.
                JSONObject r = Api.call(self, "certScan", p);
                msg = r.optString("msg", "");
                JSONObject d = r.optJSONObject("data");
                if (d != null) {
                    // A valid reply carries the cert object. An invalid reply that still
                    // recognised a serial adds that serial to the message on a new line.
                    if (d.optBoolean("valid", false)) cert = d.optJSONObject("cert");
                    else if (!d.optString("serial").isEmpty()) msg += "\n认出编号：" + d.optString("serial");
                }
            } catch (Throwable e) { msg = "网络异常，图片可能太大"; }
            final String msg2 = msg; final JSONObject cert2 = cert;
            self.runOnUiThread(new Runnable() { public void run() {
                // The dismiss is guarded in case the dialog is already gone. The result dialog is
                // shown whether the call succeeded or not.
                try { if (busy != null && busy.isShowing()) busy.dismiss(); } catch (Throwable ignore) { }
                showCheckResult(msg2, cert2);
            }});
        }}).start();
    }

    /** 手输证书编号或密钥验真。 */
    private void checkByText() {
        // One field accepts either a serial or the 50-digit key, sent as "key". The server tells
        // the two apart.
        final EditText k = Ui.input(this, "证书编号或 50 位密钥", InputType.TYPE_CLASS_TEXT);
        LinearLayout box = Ui.col(this); box.setPadding(dp(18), dp(10), dp(18), dp(4));
        box.addView(Ui.text(this, "输入 SG-XXXX-XXXX-XXXX 或 50 位数字密钥。", 11, Ui.SUB, false));
        LinearLayout.LayoutParams kp = Ui.lp(-1, -2); kp.topMargin = dp(10); box.addView(k, kp);
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("手输编号验真").setView(box)
                .setNegativeButton("关闭", null).setPositiveButton("查询", null).create();
        dlg.show();
        // Replacing the positive button's listener after show keeps the dialog open when the field
        // is empty. It is dismissed only once a query is sent.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String q = k.getText().toString().trim();
                if (q.isEmpty()) { toast("先填编号或密钥"); return; }
                dlg.dismiss();
                final Activity self = CertActivity.this;
                new Thread(new Runnable() { public void run() {
                    // msg starts as the network-error text, so a throw before any reply shows that
                    // text. A throw after msg is set keeps the server's message.
                    String msg = "网络异常"; JSONObject cert = null;
                    try {
                        LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
                        p.put("key", q);
                        JSONObject r = Api.call(self, "certCheck", p);
                        msg = r.optString("msg", "");
                        JSONObject d = r.optJSONObject("data");
                        // Unlike certScan, an invalid reply here adds nothing to the message.
                        if (d != null && d.optBoolean("valid", false)) cert = d.optJSONObject("cert");
                    } catch (Throwable e) { }
                    final String msg2 = msg; final JSONObject cert2 = cert;
                    self.runOnUiThread(new Runnable() { public void run() { showCheckResult(msg2, cert2); }});
                }}).start();
            }
        });
    }

    /** 验真结果：有效时附上证书详情（主体、认证个体、级别、范围、到期）。 */
    private void showCheckResult(String msg, JSONObject cert) {
        // Starts from the server message and adds details only for a valid certificate, so an
        // invalid one shows the message alone.
        StringBuilder sb = new StringBuilder(msg);
        if (cert != null) {
            // A code of "*" marks a certificate that works on all owned sites; otherwise siteName
            // is shown. An empty authKind drops its " · " prefix, and an empty authName shows
            // "未认证".
            sb.append("\n\n编号：").append(cert.optString("serial"))
              .append("\n主体：").append(cert.optString("holder"))
              .append("\n认证个体：").append((cert.optString("authKind").isEmpty() ? "" : cert.optString("authKind") + " · "))
                .append(cert.optString("authName").isEmpty() ? "未认证" : cert.optString("authName"))
              .append("\n级别：").append(cert.optString("levelName"))
              .append("\n范围：").append("*".equals(cert.optString("code")) ? "名下全部分站（通用）" : cert.optString("siteName"))
              .append("\n有效期至：").append(cert.optString("expire")).append("（剩 ").append(cert.optInt("daysLeft")).append(" 天）");
        }
        new AlertDialog.Builder(this).setTitle("验真结果").setMessage(sb.toString())
            .setPositiveButton("知道了", null).show();
    }

    private LinearLayout certCard(final JSONObject c) {
        // A missing daysLeft counts as 0, which is shown as expired.
        final int days = c.optInt("daysLeft", 0);
        // 停用、已过期或剩余不超过 7 天时高亮提醒
        final boolean low = !("ok".equals(c.optString("status")) && days > 7);

        LinearLayout card = Ui.col(this);
        card.setPadding(dp(14), dp(13), dp(14), dp(13));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Ui.CARD); bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), low ? 0xffE8C7A6 : 0xff26405E);
        card.setBackground(bg);
        LinearLayout.LayoutParams cl = Ui.lp(-1, -2); cl.topMargin = dp(10); card.setLayoutParams(cl);

        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(this, c.optString("holder", "—") + " · " + c.optString("levelName", ""), 13.5f, Ui.TEXT, true), Ui.lp(0, -2, 1));
        // Status is checked first: anything but "ok" reads "已停用" whatever the days. After that, 0
        // or fewer days reads "已过期".
        String ds = "ok".equals(c.optString("status"))
                ? (days <= 0 ? "已过期" : "剩 " + days + " 天") : "已停用";
        TextView pill = Ui.text(this, ds, 10, low ? 0xffB4531B : Ui.BLUE_D, true);
        pill.setPadding(dp(8), dp(3), dp(8), dp(3));
        pill.setBackground(Ui.round(low ? 0xffFDEDE1 : 0xff152438, dp(20), 0));
        head.addView(pill);
        card.addView(head);

        LinearLayout.LayoutParams mlp = Ui.lp(-1, -2); mlp.topMargin = dp(8);
        card.addView(Ui.text(this, "编号 " + c.optString("serial"), 10.5f, Ui.SUB, false), mlp);

        // Same "*" rule as showCheckResult, but this label shows the site code rather than
        // siteName.
        String scope = "*".equals(c.optString("code"))
                ? "名下全部分站（通用）" : "仅 " + c.optString("code") + " 站";
        LinearLayout.LayoutParams slp = Ui.lp(-1, -2); slp.topMargin = dp(3);
        card.addView(Ui.text(this, "范围 " + scope + " · 到期 " + c.optString("expire"), 10.5f, Ui.SUB, false), slp);

        final String ck = c.optString("certKey", "");
        // The key row appears only when certKey is present. Tapping it copies all three keys
        // together, not just the visible prefix.
        if (!ck.isEmpty()) {
            LinearLayout.LayoutParams klp = Ui.lp(-1, -2); klp.topMargin = dp(5);
            // Shows at most the first 10 characters. Math.min keeps substring in range for a
            // shorter key.
            TextView ktv = Ui.text(this, "密钥 " + ck.substring(0, Math.min(10, ck.length())) + "…（50 位 · 点复制）", 10.5f, Ui.BLUE, false);
            ktv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                copyText("证书密钥：" + c.optString("certKey") + "\nAPI KEY：" + c.optString("apiKey") + "\nSECRET KEY：" + c.optString("apiSecret"), "三条密钥已复制");
            }});
            card.addView(ktv, klp);
        }
        LinearLayout btns = Ui.row(this);
        LinearLayout.LayoutParams bp = Ui.lp(-1, -2); bp.topMargin = dp(11);
        card.addView(btns, bp);
        TextView go = miniBtn("证书进入分站", true);
        // pickSite uses the list loaded into sites; the card itself carries no site list.
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickSite(c); } });
        btns.addView(go, Ui.lp(0, -2, 1));
        TextView cp = miniBtn("复制编号", false);
        LinearLayout.LayoutParams c2 = Ui.lp(0, -2, 1); c2.leftMargin = dp(8);
        cp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Builds the same scope wording as the card label, then copies the full record,
            // including certKey, apiKey and apiSecret.
            String sc = "*".equals(c.optString("code")) ? "名下全部分站" : "仅 " + c.optString("code") + " 站";
            copyText(c.optString("serial") + "\n" + c.optString("holder") + " · " + c.optString("levelName")
                    + "\n范围 " + sc + "\n到期 " + c.optString("expire")
                    + "\n证书密钥 " + c.optString("certKey")
                    + "\nAPI KEY " + c.optString("apiKey") + "\nSECRET KEY " + c.optString("apiSecret"), "证书信息已复制");
        }});
        btns.addView(cp, c2);
        TextView vw = miniBtn("看证书", false);
        LinearLayout.LayoutParams vwp = Ui.lp(0, -2, 1); vwp.leftMargin = dp(8);
        vw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Every field is passed as a String extra. daysLeft is converted to text and becomes
            // "0" when missing.
            Intent it = new Intent(CertActivity.this, CertViewActivity.class);
            it.putExtra("serial", c.optString("serial"));
            it.putExtra("holder", c.optString("holder"));
            it.putExtra("level", c.optString("levelName"));
            it.putExtra("code", c.optString("code"));
            it.putExtra("site", c.optString("siteName"));
            it.putExtra("issue", c.optString("issue"));
            it.putExtra("expire", c.optString("expire"));
            it.putExtra("days", String.valueOf(c.optInt("daysLeft", 0)));
            it.putExtra("status", c.optString("status"));
            it.putExtra("certKey", c.optString("certKey"));
            it.putExtra("authName", c.optString("authName"));
            it.putExtra("authKind", c.optString("authKind"));
            it.putExtra("apiKey", c.optString("apiKey"));
            it.putExtra("apiSecret", c.optString("apiSecret"));
            startActivity(it);
        }});
        btns.addView(vw, vwp);
        return card;
    }

    /**
     * Primary buttons get a solid fill; the others get an outlined background.
     */
    private TextView miniBtn(String s, boolean primary) {
        TextView t = Ui.text(this, s, 11.5f, primary ? 0xffFFFFFF : Ui.BLUE_D, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(8), 0, dp(8));
        t.setBackground(primary ? Ui.round(Ui.BLUE, dp(9), 0) : Ui.round(0xff152438, dp(9), 0xff26405E));
        return t;
    }

    // ==================== 证书进入分站 ====================

    private void pickSite(final JSONObject cert) {
        // sites fills in the background after onCreate, so an early tap is turned away instead of
        // showing an empty list.
        if (sites.length() == 0) { toast("还没读到分站，稍后再试"); return; }
        // A one-slot array lets the item listeners, which are created before the dialog, dismiss
        // it once it exists.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout box = Ui.col(this);
        box.setPadding(dp(6), dp(4), dp(6), dp(4));
        for (int i = 0; i < sites.length(); i++) {
            final JSONObject s = sites.optJSONObject(i);
            if (s == null) continue;
            // Falls back to the code when a site has no name.
            TextView it = Ui.text(this, s.optString("name", s.optString("code")) + "  ·  " + s.optString("code"), 13, Ui.TEXT, false);
            it.setPadding(dp(12), dp(13), dp(12), dp(13));
            it.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                dlg[0].dismiss();
                // certEnter receives only the chosen site code. The certificate object itself is
                // not sent.
                enter(cert, s.optString("code"));
            }});
            box.addView(it);
        }
        ScrollView sc = new ScrollView(this); sc.addView(box);
        dlg[0] = new AlertDialog.Builder(this).setTitle("用证书进入哪个分站").setView(sc).setNegativeButton("取消", null).create();
        dlg[0].show();
    }

    private void enter(final JSONObject cert, final String code) {
        toast("正在签发进入凭证…");
        final Activity self = this;
        new Thread(new Runnable() { public void run() {
            String url = ""; String msg = "进入失败";
            try {
                LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
                p.put("code", code);
                JSONObject r = Api.call(self, "certEnter", p);
                // Success needs code 200 and a data object. A success reply with an empty url
                // still counts as failure, and the default message is shown.
                if (r.optInt("code", 0) == 200 && r.optJSONObject("data") != null) {
                    url = r.optJSONObject("data").optString("url", "");
                } else msg = r.optString("msg", "进入失败");
            } catch (Throwable e) { msg = "网络异常"; }
            final String url2 = url; final String m2 = msg;
            self.runOnUiThread(new Runnable() { public void run() {
                // An empty url means failure; m2 holds either the server's text or "网络异常".
                if (url2.isEmpty()) { toast(m2); return; }
                // If nothing can open the url, ACTION_VIEW throws; the error is caught and a toast
                // is shown.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url2))); toast("已交给浏览器打开"); }
                catch (Throwable e) { toast("打不开浏览器"); }
            }});
        }}).start();
    }

    // ==================== 签发 ====================

    private void genDialog() {
        // Collects issuer, scope, holder and level in one dialog. One-slot arrays carry the
        // choices out of the click listeners to the generate button.
        LinearLayout box = Ui.col(this);
        box.setPadding(dp(18), dp(12), dp(18), dp(4));

        // 签发对象：平台直签或某个已认证个体。
        final String[] selAuth = {""}; // 空 = 平台直签
        // Lets the agent picker, which is wired up before the holder field exists, fill in the
        // holder name later.
        final EditText[] holderRef = new EditText[1];
        box.addView(Ui.text(this, "签发对象", 11.5f, Ui.SUB, true));
        final TextView authBtn = Ui.text(this, "平台直签 ›", 12, Ui.BLUE_D, true);
        authBtn.setPadding(dp(12), dp(10), dp(12), dp(10));
        authBtn.setBackground(Ui.round(0xff152438, dp(9), 0xff26405E));
        LinearLayout.LayoutParams alp = Ui.lp(-1, -2); alp.topMargin = dp(8); box.addView(authBtn, alp);
        box.addView(Ui.text(this, "选了某个已认证个体，证书主体就用他的名称与类型", 10.5f, 0xff6E86A6, false));

        // 适用范围：名下全部分站通用 / 只能进选定的一个分站。
        LinearLayout.LayoutParams tp = Ui.lp(-1, -2); tp.topMargin = dp(14);
        box.addView(Ui.text(this, "适用范围", 11.5f, Ui.SUB, true), tp);
        // Scope starts as all sites. chipPick stores the on state in the chip's tag, and the
        // generate button reads that tag.
        final TextView allChip = chipPick("名下全部分站（通用）", true);
        final TextView siteChip = chipPick("只选一个分站", false);
        LinearLayout rng = Ui.row(this);
        LinearLayout.LayoutParams rp = Ui.lp(-1, -2); rp.topMargin = dp(8); box.addView(rng, rp);
        rng.addView(allChip, Ui.lp(0, -2, 1));
        LinearLayout.LayoutParams rq = Ui.lp(0, -2, 1); rq.leftMargin = dp(8); rng.addView(siteChip, rq);

        final TextView sitePick = Ui.text(this, "选择分站 ›", 12, Ui.BLUE_D, true);
        sitePick.setPadding(dp(12), dp(10), dp(12), dp(10));
        sitePick.setBackground(Ui.round(0xff152438, dp(9), 0xff26405E));
        // The site picker appears only after the single-site chip is tapped.
        sitePick.setVisibility(View.GONE);
        LinearLayout.LayoutParams sp0 = Ui.lp(-1, -2); sp0.topMargin = dp(8); box.addView(sitePick, sp0);

        // Selected site code for single-site scope. It is cleared when switching back to all
        // sites.
        final String[] selCode = {""};

        // 选认证个体：读 authAll 列表，弹出选择（含“平台直签”）
        authBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The agent list is fetched again every time the button is tapped.
                toast("读取认证个体…");
                final Activity self = CertActivity.this;
                new Thread(new Runnable() { public void run() {
                    JSONArray list = new JSONArray(); String err = "网络异常";
                    try {
                        JSONObject r = Api.call(self, "authAll", null);
                        JSONObject d = r.optJSONObject("data");
                        // Only code 200 with data clears err. If err is still non-empty, the
                        // picker is not shown and the error is toasted.
                        if (r.optInt("code", 0) == 200 && d != null) { list = d.optJSONArray("list") == null ? new JSONArray() : d.optJSONArray("list"); err = ""; }
                        else err = r.optString("msg", "读取失败");
                    } catch (Throwable e) { }
                    final JSONArray arr = list; final String e2 = err;
                    self.runOnUiThread(new Runnable() { public void run() {
                        if (!e2.isEmpty()) { toast(e2); return; }
                        LinearLayout box = Ui.col(self); box.setPadding(dp(6), dp(4), dp(6), dp(4));
                        final AlertDialog[] d = new AlertDialog[1];
                        // The direct-issue row always comes first, so a previous choice can be
                        // reset even when the list is empty.
                        TextView direct = Ui.text(self, "平台直签（我自己的主体）", 13, Ui.TEXT, false);
                        direct.setPadding(dp(12), dp(13), dp(12), dp(13));
                        direct.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            selAuth[0] = "";
                            authBtn.setText("平台直签 ›");
                            d[0].dismiss();
                        }});
                        box.addView(direct);
                        if (arr.length() == 0) {
                            TextView tip = Ui.text(self, "还没有通过审核的认证个体", 11.5f, Ui.SUB, false);
                            tip.setPadding(dp(12), dp(13), dp(12), dp(13));
                            box.addView(tip);
                        }
                        for (int i = 0; i < arr.length(); i++) {
                            final JSONObject a = arr.optJSONObject(i);
                            if (a == null) continue;
                            TextView it = Ui.text(self, a.optString("name") + "  ·  " + a.optString("kind") + "  ·  " + a.optString("account"), 13, Ui.TEXT, false);
                            it.setPadding(dp(12), dp(13), dp(12), dp(13));
                            it.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                                // agentId is stored as text, and a missing id becomes "0".
                                selAuth[0] = String.valueOf(a.optInt("agentId", 0));
                                authBtn.setText("认证个体：" + a.optString("name") + " · " + a.optString("kind"));
                                // Choosing an agent overwrites the holder field with the agent's
                                // name. The user can still edit it afterwards.
                                if (holderRef[0] != null) holderRef[0].setText(a.optString("name"));
                                d[0].dismiss();
                            }});
                            box.addView(it);
                        }
                        ScrollView sc = new ScrollView(self); sc.addView(box);
                        d[0] = new AlertDialog.Builder(self).setTitle("选择签发对象").setView(sc).setNegativeButton("取消", null).create();
                        d[0].show();
                    }});
                }}).start();
            }
        });

        sitePick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout box = Ui.col(CertActivity.this);
                final AlertDialog[] d = new AlertDialog[1];
                // sites is read at tap time, so a site list that arrived after the dialog opened
                // is still offered.
                for (int i = 0; i < sites.length(); i++) {
                    final JSONObject s = sites.optJSONObject(i);
                    if (s == null) continue;
                    TextView it = Ui.text(CertActivity.this, s.optString("name", s.optString("code")) + "  ·  " + s.optString("code"), 13, Ui.TEXT, false);
                    it.setPadding(dp(12), dp(13), dp(12), dp(13));
                    it.setOnClickListener(new View.OnClickListener() { public void onClick(View v2) {
                        selCode[0] = s.optString("code");
                        sitePick.setText(s.optString("name", s.optString("code")) + "  ·  " + selCode[0]);
                        d[0].dismiss();
                    }});
                    box.addView(it);
                }
                ScrollView sc = new ScrollView(CertActivity.this); sc.addView(box);
                d[0] = new AlertDialog.Builder(CertActivity.this).setTitle("选分站").setView(sc).setNegativeButton("取消", null).create();
                d[0].show();
            }
        });

        allChip.setOnClickListener(new View.OnClickListener() {
            // Switching back to all sites clears selCode, so no earlier site choice is sent.
            public void onClick(View v) { pickStyle(allChip, siteChip); sitePick.setVisibility(View.GONE); selCode[0] = ""; }
        });
        siteChip.setOnClickListener(new View.OnClickListener() {
            // selCode is left as it was, so a site picked earlier stays selected.
            public void onClick(View v) { pickStyle(siteChip, allChip); sitePick.setVisibility(View.VISIBLE); }
        });

        LinearLayout.LayoutParams hp = Ui.lp(-1, -2); hp.topMargin = dp(16);
        box.addView(Ui.text(this, "持有人 / 公司名", 11.5f, Ui.SUB, true), hp);
        final EditText h = new EditText(this);
        holderRef[0] = h;
        // On submit, only the lower bound of 2 characters is checked.
        h.setHint("2-20 个字"); h.setTextSize(13.5f); h.setSingleLine(true);
        h.setPadding(dp(12), dp(10), dp(12), dp(10));
        h.setBackground(Ui.card(dp(9)));
        LinearLayout.LayoutParams ip = Ui.lp(-1, -2); ip.topMargin = dp(8); box.addView(h, ip);

        LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(16);
        box.addView(Ui.text(this, "证书级别", 11.5f, Ui.SUB, true), lp);
        // Level id sent to certGen. It starts as "L4" and changes only when a chip is tapped.
        final String[] lv = {"L4"};
        // 级别胶囊：优先用后端读到的级别，没读到时用默认四档；最多 5 个。
        final LinearLayout levelRow = Ui.row(this);
        LinearLayout.LayoutParams rlp = Ui.lp(-1, -2); rlp.topMargin = dp(8); box.addView(levelRow, rlp);
        final List<TextView> lvViews = new ArrayList<TextView>();
        // Built-in levels in "id|name|days" form, split on a literal bar. They are used only while
        // levels is still empty.
        String[] def = {"L1|体验版|7", "L2|标准版|30", "L3|专业版|90", "L4|旗舰版|365"};
        JSONArray useL = levels.length() > 0 ? levels : null;
        // At most five chips are drawn, even if the server sends more.
        int n = useL != null ? useL.length() : 4;
        for (int i = 0; i < n && i < 5; i++) {
            String val; String nm; String ds;
            if (useL != null) { JSONObject o = useL.optJSONObject(i); val = o.optString("id"); nm = o.optString("name"); ds = o.optString("days"); }
            else { String[] a = def[i].split("\\|"); val = a[0]; nm = a[1]; ds = a[2]; }
            final String fv = val;
            // The chip whose id is "L4" starts highlighted, matching the starting value of lv.
            final TextView chip = chipPick(nm + " · " + ds + "天", "L4".equals(fv));
            chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Every chip is reset to the off look before the tapped one is highlighted, so
                // exactly one appears selected.
                for (TextView t : lvViews) t.setBackground(Ui.round(Ui.CARD, dp(9), 0xff2A4160));
                for (TextView t : lvViews) t.setTextColor(Ui.SUB);
                chip.setBackground(Ui.round(0xff152438, dp(9), Ui.BLUE));
                chip.setTextColor(Ui.BLUE_D);
                // The id is read back from the tag, which is set just after this listener is
                // attached.
                lv[0] = (String) chip.getTag();
            }});
            chip.setTag(fv); lvViews.add(chip);
            LinearLayout.LayoutParams clp = Ui.lp(0, -2, 1); if (i > 0) clp.leftMargin = dp(6);
            levelRow.addView(chip, clp);
        }
        levelRow.setVisibility(View.VISIBLE);

        final AlertDialog ad = new AlertDialog.Builder(this).setTitle("生成授权证书").setView(box)
                .setPositiveButton("生成", null).setNegativeButton("取消", null).create();
        ad.show();
        // Attached after show, so a failed check leaves the dialog open with its entries intact.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String holder = h.getText().toString().trim();
                // Example: a holder of "A" is rejected. Trimming means leading and trailing spaces
                // do not count.
                if (holder.length() < 2) { toast("持有人至少 2 个字"); return; }
                // Scope comes from allChip's tag: true after chipPick or pickStyle turned it on,
                // false after the single-site chip took over.
                boolean all = allChip.getTag() != null && (Boolean) allChip.getTag();
                if (!all && selCode[0].isEmpty()) { toast("先选一个分站"); return; }
                ad.dismiss();
                // For all-sites scope the code passed is empty, and selCode is ignored.
                doGen(all ? "" : selCode[0], holder, lv[0], all, selAuth[0]);
            }
        });
    }

    private void doGen(final String code, final String holder, final String level, final boolean all, final String authAgent) {
        toast("正在签发…");
        final Activity self = this;
        new Thread(new Runnable() { public void run() {
            JSONObject data = null; String msg = "";
            try {
                LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
                // The empty-for-all rule is repeated here, and scope tells the server which case
                // applies.
                p.put("code", all ? "" : code);
                p.put("holder", holder);
                p.put("level", level);
                p.put("scope", all ? "all" : "site");
                // authAgent is left out entirely when empty, and an empty authAgent means the
                // platform issues directly.
                if (authAgent != null && !authAgent.isEmpty()) p.put("authAgent", authAgent); // 绑认证个体；空=平台直签
                JSONObject r = Api.call(self, "certGen", p);
                // Any code other than 200 keeps data null and takes msg, so the UI step shows the
                // error toast.
                if (r.optInt("code", 0) == 200) data = r.optJSONObject("data");
                else msg = r.optString("msg", "生成失败");
            } catch (Throwable e) { msg = "网络异常"; }
            final JSONObject d2 = data; final String m2 = msg;
            self.runOnUiThread(new Runnable() { public void run() {
                if (d2 == null) { toast(m2); return; }
                toast("证书已签发");
                // Shows the issued certificate, then refreshes the list through render, without
                // the loading placeholder that load would add.
                genResult(d2);
                render();
            }});
        }}).start();
    }

    /** 签发结果：显示编号、持有人、级别、范围和到期，可复制。 */
    private void genResult(final JSONObject cert) {
        LinearLayout box = Ui.col(this);
        box.setPadding(dp(18), dp(14), dp(18), dp(6));
        box.addView(Ui.text(this, "证书已签发", 15, 0xff1E9E6A, true));
        // Each row is a label and value pair. The scope uses the same "*" rule as the cards.
        String[][] rows = {
                {"编号", cert.optString("serial")},
                {"持有人", cert.optString("holder")},
                {"级别", cert.optString("levelName")},
                {"范围", "*".equals(cert.optString("code")) ? "名下全部分站" : "仅 " + cert.optString("code") + " 站"},
                {"到期", cert.optString("expire") + "（剩 " + cert.optInt("daysLeft") + " 天）"},
        };
        for (int i = 0; i < rows.length; i++) {
            LinearLayout row = Ui.row(this);
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(7);
            box.addView(row, lp);
            row.addView(Ui.text(this, rows[i][0], 11.5f, Ui.SUB, false), Ui.lp(0, -2, 1));
            row.addView(Ui.text(this, rows[i][1], 12, Ui.TEXT, true));
        }
        new AlertDialog.Builder(this).setTitle("签发成功").setView(box)
                .setPositiveButton("复制内容", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        // Copies only the serial, holder, level and expiry, unlike the card's
                        // copy, which also includes the keys.
                        copyText(cert.optString("serial") + "\n" + cert.optString("holder") + " · "
                                + cert.optString("levelName") + "\n到期 " + cert.optString("expire"), "证书信息已复制");
                    }
                }).setNegativeButton("关闭", null).show();
    }

    /**
     * The on flag is stored as a Boolean tag so the selected state can be read later, as the
     * generate button does for allChip.
     */
    private TextView chipPick(String s, boolean on) {
        TextView t = Ui.text(this, s, 11.5f, on ? Ui.BLUE_D : Ui.SUB, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(6), dp(9), dp(6), dp(9));
        t.setBackground(Ui.round(on ? 0xff152438 : Ui.CARD, dp(9), on ? Ui.BLUE : 0xff2A4160));
        t.setTag(on);
        return t;
    }

    /**
     * Marks one chip as selected and the other as not, in both look and Boolean tag.
     */
    private void pickStyle(TextView on, TextView off) {
        on.setBackground(Ui.round(0xff152438, dp(9), Ui.BLUE));
        on.setTextColor(Ui.BLUE_D);
        on.setTag(true);
        off.setBackground(Ui.round(Ui.CARD, dp(9), 0xff2A4160));
        off.setTextColor(Ui.SUB);
        off.setTag(false);
    }

    /**
     * A null text is copied as an empty string. Any thrown error, such as a missing clipboard
     * service, shows the failure toast instead.
     */
    private void copyText(String text, String ok) {
        try {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("sgcert", text == null ? "" : text));
            toast(ok);
        } catch (Throwable e) { toast("复制失败"); }
    }

    /**
     * Short toasts are used throughout for progress and errors. Callers invoke this on the UI
     * thread.
     */
    private void toast(String t) { Toast.makeText(this, t, Toast.LENGTH_SHORT).show(); }
}

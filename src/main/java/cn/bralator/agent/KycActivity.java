/*
 * Identity-verification screen with two modes chosen by the launching intent. The form mode reads
 * the current verification status, checks a name and an 18-character ID number locally, then
 * submits them. The list mode shows masked records to administrators, each with a revoke button.
 * Every network call runs on a new background thread and posts its result back through
 * runOnUiThread, because views may only be changed on the UI thread. build must run before
 * loadStatus or submitKyc, and buildList before loadList, since those methods write into views
 * that only the builders create.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// 实名认证页：真实姓名 + 身份证号，提交后显示打码结果；mode=list/super 时显示实名清单。
public class KycActivity extends Activity {
    /**
     * state shows status, progress and errors in the form; it stays null in list mode, so only
     * form-mode code may touch it.
     */
    private TextView state; private EditText nameInput, idInput;
    /**
     * Defaults to site when the extra is absent; list mode overwrites it, though the list calls
     * never send it.
     */
    private String scope = "site";
    private String code = "";
    private String siteName = "";
    /**
     * Defaults to empty, which submitKyc reads as no link to open.
     */
    private String thenUrl = "";   // 提交成功后要打开的链接

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent it = getIntent();
        // Each extra falls back to a non-null default, so the later isEmpty and equals calls on
        // these fields cannot throw.
        scope = it.getStringExtra("scope") != null ? it.getStringExtra("scope") : "site";
        code = it.getStringExtra("code") != null ? it.getStringExtra("code") : "";
        siteName = it.getStringExtra("name") != null ? it.getStringExtra("name") : "";
        thenUrl = it.getStringExtra("then_url") != null ? it.getStringExtra("then_url") : "";
        // Either mode value switches to the admin list and skips the form entirely; any other
        // value, or none, shows the form.
        if ("list".equals(it.getStringExtra("mode")) || "super".equals(it.getStringExtra("mode"))) {
            scope = "list"; setContentView(buildList()); loadList(); return;
        }
        setContentView(build()); loadStatus();
    }

    private ScrollView build() {
        ScrollView page = new ScrollView(this); page.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.col(this); root.setPadding(Ui.dp(this,18),Ui.dp(this,22),Ui.dp(this,18),Ui.dp(this,32));
        page.addView(root);
        root.addView(Ui.text(this,"实名认证",25,Ui.TEXT,true));
        TextView sub = Ui.text(this,"按星河科技要求，新建分站首次进入需实名登记。管理员只能看到姓名和打码后的号码。",11.5f,Ui.SUB,false);
        LinearLayout.LayoutParams sp = Ui.lp(-1,-2); sp.topMargin = Ui.dp(this,7); root.addView(sub,sp);

        LinearLayout card = Ui.col(this); card.setPadding(Ui.dp(this,15),Ui.dp(this,14),Ui.dp(this,15),Ui.dp(this,14));
        card.setBackground(Ui.card(Ui.dp(this,14)));
        LinearLayout.LayoutParams cp = Ui.lp(-1,-2); cp.topMargin = Ui.dp(this,16);
        root.addView(card, cp);

        state = Ui.text(this,"正在读取实名状态…",12.5f,Ui.TEXT,true);
        card.addView(state);
        // For the site scope the label prefers the name with the code in brackets and falls back
        // to the bare code when no name was passed; any other scope gets a generic account label.
        TextView who = Ui.text(this,scope.equals("site") ? "分站："+(siteName.isEmpty()?code:siteName+"（"+code+"）") : "当前账号",10.5f,Ui.SUB,false);
        LinearLayout.LayoutParams whop = Ui.lp(-1,-2); whop.topMargin = Ui.dp(this,5); card.addView(who, whop);

        root.addView(Ui.text(this,"真实姓名",12,Ui.SUB,true), topLp(16));
        nameInput = Ui.input(this,"与身份证一致",InputType.TYPE_CLASS_TEXT);
        root.addView(nameInput, inputLp());
        root.addView(Ui.text(this,"身份证号",12,Ui.SUB,true), topLp(12));
        idInput = Ui.input(this,"18 位身份证号",InputType.TYPE_CLASS_TEXT);
        root.addView(idInput, inputLp());

        TextView go = btn("提交实名",true); go.setOnClickListener(new View.OnClickListener(){public void onClick(View v){submitKyc();}});
        LinearLayout.LayoutParams gp = Ui.lp(-1,Ui.dp(this,46)); gp.topMargin = Ui.dp(this,18); root.addView(go,gp);
        TextView ls = btn("查看实名清单（管理员）",false);
        ls.setOnClickListener(new View.OnClickListener(){public void onClick(View v){showList();}});
        LinearLayout.LayoutParams lp2 = Ui.lp(-1,Ui.dp(this,44)); lp2.topMargin = Ui.dp(this,10); root.addView(ls,lp2);
        TextView hint = Ui.text(this,"号码只用于核验，服务器只保存打码结果与校验指纹，不保存完整号码；管理端列表里显示的也是打码号码。",10,Ui.SUB,false);
        LinearLayout.LayoutParams hp = Ui.lp(-1,-2); hp.topMargin = Ui.dp(this,14); root.addView(hint,hp);
        return page;
    }

    private ScrollView buildList() {
        ScrollView page = new ScrollView(this); page.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.col(this); root.setPadding(Ui.dp(this,16),Ui.dp(this,22),Ui.dp(this,16),Ui.dp(this,30));
        page.addView(root);
        root.addView(Ui.text(this,"实名认证清单",24,Ui.TEXT,true));
        TextView sub = Ui.text(this,"超级管理员可见。号码已打码，右侧标记用来识别乱填（同名、同号多站、测试姓名）。",11.5f,Ui.SUB,false);
        LinearLayout.LayoutParams sp = Ui.lp(-1,-2); sp.topMargin = Ui.dp(this,7); root.addView(sub,sp);
        // listBox is created only here, so loadList and the refresh after a revoke depend on list
        // mode having been built.
        listBox = Ui.col(this);
        LinearLayout.LayoutParams lp = Ui.lp(-1,-2); lp.topMargin = Ui.dp(this,14); root.addView(listBox,lp);
        return page;
    }
    private LinearLayout listBox;

    private void loadList(){
        // Clearing first lets loadList double as the refresh after a revoke without stacking old
        // rows on top of new ones.
        listBox.removeAllViews();
        TextView t=Ui.text(this,"正在读取…",12.5f,Ui.SUB,false); listBox.addView(t);
        new Thread(new Runnable(){public void run(){
            try{
                final JSONObject r=Api.kycList(KycActivity.this); JSONObject d=r.optJSONObject("data");
                // Records are accepted either under data.list or under a top-level list key,
                // whichever the response carries.
                JSONArray arr=d!=null?d.optJSONArray("list"):r.optJSONArray("list");
                runOnUiThread(new Runnable(){public void run(){
                    listBox.removeAllViews();
                    if(arr==null||arr.length()==0){ listBox.addView(Ui.text(KycActivity.this,"暂无实名记录",13,Ui.SUB,false)); return;}
                    for(int i=0;i<arr.length();i++){
                        JSONObject o=arr.optJSONObject(i); if(o==null)continue;
                        listBox.addView(row(o));
                    }
                }});
            }catch(final Exception e){
                // Any failure, network errors included, is shown as the permission message.
                runOnUiThread(new Runnable(){public void run(){ listBox.removeAllViews(); listBox.addView(Ui.text(KycActivity.this,"只有超级管理员/管理员能查看清单",13,0xFFD93F3F,false)); }});
            }
        }}).start();
    }
    /**
     * Builds one card per record: the name with the masked number, a scope and owner line, a flags
     * line, and a revoke button whose look and clickability come from status.
     */
    private LinearLayout row(JSONObject o){
        LinearLayout r=Ui.col(this); r.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,14),Ui.dp(this,12));
        r.setBackground(Ui.card(Ui.dp(this,12))); LinearLayout.LayoutParams p=Ui.lp(-1,-2); p.topMargin=Ui.dp(this,9); r.setLayoutParams(p);
        r.addView(Ui.text(this,o.optString("name")+"  "+o.optString("idMasked"),14,Ui.TEXT,true));
        // Missing keys read as empty strings through optString; an empty agentAccount is shown as
        // not selected.
        TextView m=Ui.text(this,(o.optString("scope").equals("site")?"分站 "+o.optString("code"):"账号")+" · 归属 "+(o.optString("agentAccount").isEmpty()?"未选择":o.optString("agentAccount"))+" · "+o.optString("time"),10.5f,Ui.SUB,false);
        LinearLayout.LayoutParams mp=Ui.lp(-1,-2); mp.topMargin=Ui.dp(this,5); r.addView(m,mp);
        // 标记乱填
        JSONArray fl=o.optJSONArray("flags");
        if(fl!=null&&fl.length()>0){
            // Flags are joined with the Chinese enumeration comma, so two flags A and B render as
            // 疑点：A、B.
            StringBuilder s=new StringBuilder("疑点："); for(int i=0;i<fl.length();i++){ if(i>0)s.append("、"); s.append(fl.optString(i)); }
            TextView ft=Ui.text(this,s.toString(),10.5f,0xFFD93F3F,true);
            LinearLayout.LayoutParams fp=Ui.lp(-1,-2); fp.topMargin=Ui.dp(this,6); r.addView(ft,fp);
        } else {
            TextView ok=Ui.text(this,"无明显疑点",10.5f,0xFF1E9E6A,false);
            LinearLayout.LayoutParams fp=Ui.lp(-1,-2); fp.topMargin=Ui.dp(this,6); r.addView(ok,fp);
        }
        // 停用按钮：status 为 revoked 的灰显且不可点
        final String scopeV=o.optString("scope","site"), codeV=o.optString("code",""), nameV=o.optString("name","");
        // A missing status defaults to ok, so only an explicit revoked greys out the button and
        // drops its listener.
        boolean revoked="revoked".equals(o.optString("status","ok"));
        TextView rb=Ui.text(this, revoked?"已停用 · 待重新认证":"停用 · 要求重新认证",11.5f,revoked?Ui.SUB:0xFFD93F3F,true);
        rb.setGravity(Gravity.CENTER);
        if(!revoked){
            rb.setBackground(Ui.round(0xFF2A1620,Ui.dp(this,10),0xFF5C2B33));
            rb.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ confirmRevoke(scopeV,codeV,nameV); }});
        } else { rb.setBackground(Ui.round(0xFFF7F3EA,Ui.dp(this,10),0xFF26405E)); }
        LinearLayout.LayoutParams rp=Ui.lp(-1,Ui.dp(this,38)); rp.topMargin=Ui.dp(this,8); r.addView(rb,rp);
        return r;
    }

    private void loadStatus() {
        new Thread(new Runnable(){public void run(){
            try {
                final JSONObject r = Api.kycStatus(KycActivity.this, scope, code);
                runOnUiThread(new Runnable(){public void run(){
                    // An absent verified field counts as not verified.
                    if (r.optBoolean("verified",false)) {
                        state.setText("已实名：" + r.optString("name") + " · " + r.optString("idMasked"));
                        state.setTextColor(0xFF1E9E6A);
                    } else { state.setText("未实名，填下面两项即可"); state.setTextColor(0xFFB45309); }
                }});
            } catch (final Exception e) {
                // A null exception message is replaced by a generic network-error text.
                runOnUiThread(new Runnable(){public void run(){ state.setText("读取失败："+(e.getMessage()==null?"网络异常":e.getMessage())); state.setTextColor(0xFFD93F3F);} });
            }
        }}).start();
    }

    private void submitKyc() {
        final String name = nameInput.getText().toString().trim();
        // Uppercasing lets a lowercase x check character pass the pattern below.
        final String idNo = idInput.getText().toString().trim().toUpperCase();
        if (name.length() < 2) { Ui.toast(this,"请填真实姓名"); return; }
        // This format check must run before checksum, which assumes 17 digits followed by a digit
        // or X.
        if (!idNo.matches("\\d{17}[0-9X]")) { Ui.toast(this,"身份证号需为 18 位"); return; }
        if (!checksum(idNo)) { Ui.toast(this,"身份证号校验不通过，请核对"); return; }
        state.setText("提交中…");
        new Thread(new Runnable(){public void run(){
            try {
                // name and idNo are final locals, so later edits to the fields do not change what
                // is sent or displayed.
                final JSONObject r = Api.kycSubmit(KycActivity.this, scope, code, name, idNo);
                runOnUiThread(new Runnable(){public void run(){
                    state.setText("已实名：" + name + " · " + r.optString("masked"));
                    state.setTextColor(0xFF1E9E6A);
                    Voice.speak(KycActivity.this,"实名认证已提交");
                    Ui.toast(KycActivity.this,"实名认证已提交");
                    // 带了 then_url 时，提交后打开该链接
                    if (!thenUrl.isEmpty()) {
                        // A failure to open the link, for example when no app handles it, is
                        // swallowed so the success state stays visible.
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(thenUrl))); } catch (Throwable ignored) {}
                    }
                }});
            } catch (final Exception e) {
                runOnUiThread(new Runnable(){public void run(){
                    String m = e.getMessage()==null?"":e.getMessage();
                    // The error text is matched by substring: a 401 gives the login prompt; an
                    // empty message or one mentioning JSON gives the network hint; anything else
                    // is shown as is.
                    if (m.contains("401")) state.setText("请先登录代理账号再实名");
                    else state.setText(m.isEmpty()||m.contains("JSON") ? "提交失败，检查网络" : m);
                    state.setTextColor(0xFFD93F3F);
                }});
            }
        }}).start();
    }

    /**
     * Rejects a leading 0, then sums each of the first 17 digits times its weight and uses the
     * remainder mod 11 as an index into ck. For example, a sum of 189 leaves 2, so the last
     * character must be X. The weights add up to 100, so the largest sum is 900 and int cannot
     * overflow.
     */
    private boolean checksum(String id) { // 本地按 ISO 7064 MOD 11-2 校验位粗校
        int[] w = {7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2};
        char[] ck = {'1','0','X','9','8','7','6','5','4','3','2'};
        if (!id.substring(0,1).matches("[1-9]")) return false;
        int s=0;
        for (int i=0;i<17;i++) s += (id.charAt(i)-'0')*w[i];
        return String.valueOf(ck[s%11]).equals(id.substring(17));
    }

    /**
     * Fetches the same records as loadList but shows them as numbered text lines in a dialog,
     * without flags or revoke buttons; the form's admin button uses it.
     */
    private void showList() {
        new Thread(new Runnable(){public void run(){
            try {
                final JSONObject r = Api.kycList(KycActivity.this);
                JSONObject d = r.optJSONObject("data"); JSONArray list = d!=null?d.optJSONArray("list"):r.optJSONArray("list");
                runOnUiThread(new Runnable(){public void run(){
                    StringBuilder sb = new StringBuilder();
                    if (list==null || list.length()==0) sb.append("暂无实名记录");
                    // The null check in the loop condition keeps an empty response from throwing
                    // after the placeholder text is added.
                    for (int i=0;list!=null&&i<list.length();i++) {
                        JSONObject o = list.optJSONObject(i); if (o==null) continue;
                        sb.append(i+1).append(". ").append(o.optString("name")).append("  ").append(o.optString("idMasked"))
                          .append("  ").append(o.optString("scope").equals("site")?"分站 "+o.optString("code"):"账号")
                          .append("  ").append(o.optString("time")).append("\n");
                    }
                    // The dialog is built inside the runOnUiThread block because an AlertDialog
                    // must be shown from the UI thread.
                    new AlertDialog.Builder(KycActivity.this).setTitle("实名清单（号码已打码）").setMessage(sb.toString()).setPositiveButton("好",null).show();
                }});
            } catch (Exception e) { runOnUiThread(new Runnable(){public void run(){ Ui.toast(KycActivity.this,"只有管理员能看清单"); } }); }
        }}).start();
    }

    /** 停用某条实名，确认后刷新清单。 */
    private void confirmRevoke(final String scopeV, final String codeV, final String nameV) {
        // The revoke request is sent only from the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(this)
            .setTitle("停用这条实名？")
            .setMessage(nameV + " · " + (scopeV.equals("site")?"分站 "+codeV:"账号") + "\n停用后对方下次进站（2 分钟内生效）要重新填姓名和身份证。")
            .setNegativeButton("取消", null)
            .setPositiveButton("停用", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface d, int w) {
                    new Thread(new Runnable(){public void run(){
                        try {
                            // scopeV and codeV come from the row's own record, not from this
                            // screen's fields.
                            final JSONObject r = Api.kycRevoke(KycActivity.this, scopeV, codeV);
                            runOnUiThread(new Runnable(){public void run(){
                                // The server's msg is shown, or a default when it is absent, then
                                // the list reloads so the row turns grey.
                                Ui.toast(KycActivity.this, r.optString("msg","已停用"));
                                loadList(); // 重新拉清单刷新状态
                            }});
                        } catch (Exception e) { runOnUiThread(new Runnable(){public void run(){ Ui.toast(KycActivity.this,"停用失败，请确认是管理员账号"); }}); }
                    }}).start();
                }
            }).show();
    }

    /**
     * Full-width 46dp input height with an 8dp gap above each field.
     */
    private LinearLayout.LayoutParams inputLp(){ LinearLayout.LayoutParams lp=Ui.lp(-1,Ui.dp(this,46)); lp.topMargin=Ui.dp(this,8); return lp; }
    /**
     * Full-width, wrap-height params with the given dp as the top margin.
     */
    private LinearLayout.LayoutParams topLp(int top){ LinearLayout.LayoutParams lp=Ui.lp(-1,-2); lp.topMargin=Ui.dp(this,top); return lp; }
    /**
     * Dark buttons get a gradient background with dark text; light ones get a bordered rounded
     * background with blue text.
     */
    private TextView btn(String text,boolean dark){ TextView b=Ui.text(this,text,13,dark?Ui.BG:Ui.BLUE,true); b.setGravity(Gravity.CENTER); b.setBackground(dark?Ui.grad(0xFF60A5FA,Ui.BLUE,Ui.dp(this,10)):Ui.round(0xFF13243C,Ui.dp(this,10),0xFF26405E)); return b; }
}

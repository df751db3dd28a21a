/*
 * Shows the signed-in account's certification state and lets an uncertified user submit a name, a
 * type and an authorization image for review. onCreate builds the whole view tree in code and then
 * calls load, which fetches "authMine" off the main thread and hands the JSON to render. render
 * decides whether the submission form or the certificate button is shown. The picked image is
 * decoded in onActivityResult and kept only as the imgB64 string, which submit sends with
 * "authSubmit" and then clears before reloading the state.
 */
package cn.bralator.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.json.JSONObject;

// 「我的」——认证状态（已认证/审核中/驳回/未认证），未认证可提交认证：填名称+选类型+上传神龟云授权图（显示+自动base64），提交待超管审核。
public class MyActivity extends Activity {
    /**
     * Request code passed to startActivityForResult by the pick button; onActivityResult ignores
     * any result that does not carry it.
     */
    private static final int REQ_IMG = 4311;
    private TextView stateTxt, infoTxt, msgTxt, goCertBtn;
    private EditText nameEd; private Button kindBtn, pickBtn, sendBtn;
    private ImageView preview; private TextView imgLab;
    private LinearLayout formBox;
    /**
     * kind starts as the first entry of pickKind's list, matching the initial button label; imgB64
     * stays empty until an image decodes, and submit refuses to send while it is empty.
     */
    private String kind = "个体", imgB64 = "";

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, 16 dp gives 44.0 + 0.5,
     * truncated to 44 px.
     */
    private int dp(float v){ return (int)(v*getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this); root.setBackgroundColor(Ui.BG); root.setPadding(dp(16),dp(18),dp(16),dp(14));

        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this,"‹",22,Ui.BLUE_D,true); back.setPadding(dp(4),0,dp(10),0);
        back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        top.addView(back);
        top.addView(Ui.text(this,"我的",17,Ui.TEXT,true), Ui.lp(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView ref = Ui.text(this,"刷新",12,Ui.BLUE_D,true); ref.setPadding(dp(10),dp(6),dp(2),dp(6));
        ref.setOnClickListener(new View.OnClickListener(){public void onClick(View v){load();}});
        top.addView(ref); root.addView(top);

        // 状态卡
        LinearLayout st = Ui.col(this); st.setPadding(dp(15),dp(14),dp(15),dp(14));
        GradientDrawable sg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF122540, 0xFF0A1526});
        sg.setCornerRadius(dp(14)); st.setBackground(sg);
        LinearLayout.LayoutParams slp = Ui.lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT); slp.topMargin=dp(12); root.addView(st, slp);
        st.addView(Ui.text(this,"认证状态",11,Ui.SUB,false));
        stateTxt = Ui.big(this,"读取中…",22,Ui.TEXT);
        LinearLayout.LayoutParams sp = Ui.lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin=dp(4); st.addView(stateTxt,sp);
        infoTxt = Ui.text(this,"",11.5f,Ui.SUB,false);
        LinearLayout.LayoutParams ip = Ui.lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT); ip.topMargin=dp(8); st.addView(infoTxt,ip);

        // 已认证：一键去签发个体证书
        goCertBtn = Ui.button(this,"生成我的个体证书 →", true);
        // Hidden until render sees verified=true, so uncertified users never reach CertActivity
        // from here.
        goCertBtn.setVisibility(View.GONE);
        goCertBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            startActivity(new Intent(MyActivity.this, CertActivity.class));}});
        LinearLayout.LayoutParams gl = Ui.lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT); gl.topMargin=dp(10); root.addView(goCertBtn,gl);

        // 表单盒：未认证时可提交（已认证后隐藏）
        formBox = Ui.col(this); formBox.setPadding(dp(14),dp(14),dp(14),dp(14)); formBox.setBackground(Ui.card(dp(12)));
        LinearLayout.LayoutParams fbp = Ui.lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT); fbp.topMargin=dp(12);
        root.addView(formBox,fbp);
        formBox.addView(Ui.text(this,"提交个体认证",13,Ui.TEXT,true));
        formBox.addView(Ui.text(this,"填个体名称与类型，再上传那张「神龟云」授权图片（带名称和密钥的那张），提交后由超级管理员审核。",10.5f,Ui.DIM,false), lpTop(6));

        formBox.addView(Ui.text(this,"个体名称",11,Ui.SUB,true), lpTop(12));
        nameEd = Ui.input(this,"营业执照 / 个体户名称，2-30 字",InputType.TYPE_CLASS_TEXT); formBox.addView(nameEd, lpTop(6));

        formBox.addView(Ui.text(this,"个体类型",11,Ui.SUB,true), lpTop(10));
        kindBtn = Ui.button(this,"个体 ▾",false);
        kindBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){pickKind();}});
        formBox.addView(kindBtn, lpTop(6));

        formBox.addView(Ui.text(this,"神龟云授权图片",11,Ui.SUB,true), lpTop(10));
        imgLab = Ui.text(this,"还没选择图片",10.5f,Ui.DIM,false); formBox.addView(imgLab, lpTop(6));
        // The preview stays collapsed until an image has decoded, and again after a successful
        // submit.
        preview = new ImageView(this); preview.setVisibility(View.GONE);
        LinearLayout.LayoutParams pl = Ui.lp(-1, dp(150)); pl.topMargin=dp(8); formBox.addView(preview, pl);
        pickBtn = Ui.button(this,"选择授权图片",false);
        pickBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // GET_CONTENT with an openable image type lets any picker app return a content Uri;
            // the try catches the case where no app can handle the chooser.
            Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
            try{ startActivityForResult(Intent.createChooser(it,"选择神龟云授权图片"), REQ_IMG); }catch(Throwable ex){ toast("这台手机没有可选图片的应用"); }
        }});
        formBox.addView(pickBtn, lpTop(10));

        sendBtn = Ui.button(this,"提交认证",true);
        sendBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){submit();}});
        formBox.addView(sendBtn, lpTop(14));
        msgTxt = Ui.text(this,"",10.5f,Ui.CYAN,false); formBox.addView(msgTxt, lpTop(10));

        ScrollView sc = new ScrollView(this); sc.setBackgroundColor(Ui.BG); sc.addView(root); setContentView(sc);
        // The first fetch is started once the views exist, because render writes into stateTxt,
        // infoTxt, nameEd and formBox.
        load();
    }

    /**
     * LayoutParams for a full-width, wrap-content child whose top margin is given in dp.
     */
    private LinearLayout.LayoutParams lpTop(int t){ LinearLayout.LayoutParams p=Ui.lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin=dp(t); return p; }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }

    private void pickKind(){
        final String[] ks = {"个体","商户","企业","个人"};
        new AlertDialog.Builder(this).setTitle("选择个体类型").setItems(ks, new DialogInterface.OnClickListener(){
            // The chosen index maps straight into ks, so the label and the value sent by submit
            // always stay in step.
            public void onClick(DialogInterface d,int w){ kind = ks[w]; kindBtn.setText(kind+" ▾"); }
        }).show();
    }

    private void load(){
        // Api.call runs on a worker thread, and every view update is posted back with
        // runOnUiThread; on failure only the state and message lines change, and the form keeps
        // whatever it showed.
        new Thread(new Runnable(){ public void run(){
            try{
                final JSONObject o = Api.call(MyActivity.this,"authMine",null);
                runOnUiThread(new Runnable(){ public void run(){ render(o); } });
            }catch(Exception e){ runOnUiThread(new Runnable(){ public void run(){ stateTxt.setText("读取失败"); msgTxt.setText("网络异常，稍后重试"); } }); }
        }}).start();
    }
    /**
     * A missing "data" object is treated as status "none" with nothing verified, so the screen
     * falls through to "未认证" and the empty-submission hint.
     */
    private void render(JSONObject o){
        JSONObject d = o.optJSONObject("data");
        String status = d==null?"none":d.optString("status","none");
        boolean verified = d!=null && d.optBoolean("verified", false);
        // verified wins over status: an entry that is verified but still says "pending" shows as
        // certified.
        if(verified){ stateTxt.setText("已认证"); stateTxt.setTextColor(0xFF60A5FA); }
        else if("pending".equals(status)){ stateTxt.setText("审核中"); stateTxt.setTextColor(0xFFE0A020); }
        else if("reject".equals(status)){ stateTxt.setText("认证被驳回"); stateTxt.setTextColor(0xFFEF6F6F); }
        else { stateTxt.setText("未认证"); stateTxt.setTextColor(Ui.TEXT); }
        StringBuilder sb = new StringBuilder();
        sb.append("账号："+(d==null?"":d.optString("account")));
        if(d!=null && "super".equals(d.optString("role"))) sb.append("（超级管理员）");
        // Submission details are shown only when a name exists; time and remark lines are added
        // only when non-empty.
        if(d!=null && !d.optString("name").isEmpty()){
            sb.append("\n个体名称："+d.optString("name"));
            sb.append("\n个体类型："+d.optString("kind"));
            if(!d.optString("time").isEmpty()) sb.append("\n提交/审核："+d.optString("time"));
            if(!d.optString("remark").isEmpty()) sb.append("\n备注："+d.optString("remark"));
        } else sb.append("\n还没提交认证，下面填个体名称并上传神龟云授权图片即可。");
        // 认证后额度权益说明
        if(d!=null && d.optInt("bonus",0)>0) sb.append("\n认证权益：开站额度 +"+d.optInt("bonus")+"（当前总额度 "+d.optInt("quota")+"），专属认证标识已点亮");
        // The bonus line appears only for a positive bonus, e.g. bonus 3 with quota 8 reads
        // "+3（当前总额度 8）".
        infoTxt.setText(sb.toString());
        // 回填已提交的名称
        if(d!=null && !d.optString("name").isEmpty() && nameEd.getText().toString().isEmpty()) nameEd.setText(d.optString("name"));
        // 已认证：隐藏上传表单，点亮「去签发个体证书」
        if(verified){ formBox.setVisibility(View.GONE); if(goCertBtn!=null) goCertBtn.setVisibility(View.VISIBLE); msgTxt.setText("已通过认证，点上面按钮直接去签发个体证书"); }
        else { formBox.setVisibility(View.VISIBLE); }
    }

    @Override protected void onActivityResult(int req,int res,Intent data){
        super.onActivityResult(req,res,data);
        // Cancelled picks, other request codes and results without a Uri return without touching
        // the form.
        if(req!=REQ_IMG||res!=RESULT_OK||data==null||data.getData()==null) return;
        Uri uri=data.getData();
        try{
            InputStream in=getContentResolver().openInputStream(uri);
            // The first pass reads only the dimensions, so the full bitmap is not allocated; that
            // pass consumes the stream, which is why the Uri is opened a second time for the real
            // decode.
            BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true; BitmapFactory.decodeStream(in,null,o);
            // Doubles the sample size while half the current scaled size still exceeds 1600 px:
            // 4000×3000 stops at s=2 (decoded near 2000×1500), while 3000 px wide stays at s=1.
            in.close(); int s=1; while(o.outWidth/(s*2)>1600||o.outHeight/(s*2)>1600) s*=2;
            BitmapFactory.Options o2=new BitmapFactory.Options(); o2.inSampleSize=s;
            InputStream in2=getContentResolver().openInputStream(uri);
            Bitmap bmp=BitmapFactory.decodeStream(in2,null,o2); in2.close();
            if(bmp==null){ toast("这张图读不出来"); return; }
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 86; NO_WRAP keeps the Base64 on a single line for the
            // request field.
            bmp.compress(Bitmap.CompressFormat.JPEG,86,out);
            byte[] b=out.toByteArray(); imgB64 = Base64.encodeToString(b, Base64.NO_WRAP);
            preview.setImageBitmap(bmp); preview.setVisibility(View.VISIBLE);
            // The size uses integer division, so 150000 bytes shows as 146 KB.
            imgLab.setText("已选图片 · "+(b.length/1024)+" KB · "+bmp.getWidth()+"×"+bmp.getHeight());
            msgTxt.setText("图片已就绪，点「提交认证」上传");
        }catch(Throwable t){ toast("读取图片失败："+t.getMessage()); }
    }

    private void submit(){
        final String name = nameEd.getText().toString().trim();
        // The name is trimmed before the minimum-length check, so two spaces plus one character is
        // rejected.
        if(name.length()<2){ toast("个体名称至少 2 个字"); return; }
        if(imgB64.isEmpty()){ toast("先选一张神龟云授权图片"); return; }
        // The button stays disabled until the worker posts back, blocking duplicate submissions
        // while the upload runs.
        sendBtn.setEnabled(false); msgTxt.setText("正在上传认证资料…");
        new Thread(new Runnable(){ public void run(){
            try{ LinkedHashMap<String,String> p=new LinkedHashMap<String,String>();
                p.put("name",name); p.put("kind",kind); p.put("image",imgB64);
                final JSONObject o=Api.call(MyActivity.this,"authSubmit",p);
                // Any parsed response counts as done here: the server's msg (or "已提交") is shown,
                // the image is cleared so a resubmit needs a fresh pick, and load refreshes the
                // status card.
                runOnUiThread(new Runnable(){ public void run(){ sendBtn.setEnabled(true); msgTxt.setText(o.optString("msg","已提交")); imgB64=""; preview.setVisibility(View.GONE); imgLab.setText("还没选择图片"); load(); } });
            }catch(final Exception e){ runOnUiThread(new Runnable(){ public void run(){ sendBtn.setEnabled(true); msgTxt.setText("提交失败："+e.getMessage()); } }); }
        }}).start();
    }
}

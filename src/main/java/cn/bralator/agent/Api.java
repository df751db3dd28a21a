/*
 * Sends named actions to one remote endpoint and returns each JSON reply, keeping a session cookie
 * and a device ID in the private preferences file "sg_agent_app", which AuditLog also uses. Every
 * request helper fills an ordered map and hands it to call(), which sends a form POST or, when the
 * map is null, a GET. call() stores any PHPSESSID it is given, and later calls send it back, so
 * login has to succeed before the other actions run in that session. logout() tells the server
 * first and then wipes the local session, whatever the server answers.
 */
package cn.bralator.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 调用代理API actions, 维护持久化会话cookie */
public class Api {
    /**
     * The action name is appended to this without encoding, so it must already be valid in a query
     * string.
     */
    public static final String BASE = "https://agent.example/index.php?action=";

    /**
     * Every key this app stores locally lives in this one private file.
     */
    private static SharedPreferences prefs(Context c){ return c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE); }
    /**
     * Returns an empty string when no session is stored, and call() then sends no Cookie header.
     */
    public static String cookie(Context c){ return prefs(c).getString("cookie",""); }
    /**
     * Clears the cookie and the flag in one editor; apply() writes in the background.
     */
    public static void clear(Context c){ prefs(c).edit().remove("cookie").putBoolean("logged",false).apply(); }
    public static void markLogged(Context c,boolean b){ prefs(c).edit().putBoolean("logged",b).apply(); }
    /**
     * Both must hold: after clear() or before any login this is false even if one part remains.
     */
    public static boolean logged(Context c){ return prefs(c).getBoolean("logged",false) && !cookie(c).isEmpty(); }

    /** 有参数时 POST 表单, 否则 GET; 返回 JSON */
    public static JSONObject call(Context c, String action, LinkedHashMap<String,String> params) throws Exception{
        String url = BASE + action;
        byte[] body = null;
        // A null map means GET; an empty map still gives a POST with a zero-length body.
        if (params!=null){
            StringBuilder sb=new StringBuilder();
            // LinkedHashMap keeps the order of put(), so fields go out in that order, e.g.
            // {account="a b", device="d1"} becomes "account=a+b&device=d1".
            for(Map.Entry<String,String> e:params.entrySet()){
                if(sb.length()>0) sb.append('&');
                // A null value is sent as "key=" rather than being dropped.
                sb.append(URLEncoder.encode(e.getKey(),"UTF-8")).append('=')
                  .append(URLEncoder.encode(e.getValue()==null?"":e.getValue(),"UTF-8"));
            }
            body = sb.toString().getBytes("UTF-8");
        }
        HttpURLConnection con=(HttpURLConnection)new URL(url).openConnection();
        // Timeouts are in milliseconds; a timeout surfaces as an exception thrown to the caller.
        con.setConnectTimeout(12000); con.setReadTimeout(20000);
        con.setRequestProperty("User-Agent","SGAgentApp/2.0 (Android; native)");
        con.setRequestProperty("Accept","application/json");
        String ck = cookie(c);
        if(!ck.isEmpty()) con.setRequestProperty("Cookie", ck);
        // The method and doOutput must be set before getOutputStream() connects.
        if(body!=null){
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os=con.getOutputStream();
            os.write(body); os.flush(); os.close();
        }
        // Reading the status performs the request, and it must happen before the headers and
        // stream below are read.
        int code = con.getResponseCode();
        // 保存会话cookie: 取 Set-Cookie 里的 PHPSESSID
        Map<String,List<String>> hf = con.getHeaderFields();
        // The status line appears under a null key, hence the check; header name case varies, so
        // the match ignores case.
        for(Map.Entry<String,List<String>> en: hf.entrySet()){
            if(en.getKey()!=null && "Set-Cookie".equalsIgnoreCase(en.getKey())){
                for(String v: en.getValue()){
                    if(v!=null && v.startsWith("PHPSESSID=")){
                        // Keeps only "PHPSESSID=value" and drops attributes such as Path; if
                        // several match, the last one wins, and other cookies are ignored.
                        String cval = v.split(";")[0];
                        prefs(c).edit().putString("cookie", cval).apply();
                    }
                }
            }
        }
        StringBuilder out=new StringBuilder();
        // For status 400 and above the error body is read, so the server's JSON error still gets
        // parsed; if there is none, getInputStream() usually throws for that status.
        InputStream is = code>=400?con.getErrorStream():con.getInputStream();
        if(is==null) is = con.getInputStream();
        BufferedReader br=new BufferedReader(new InputStreamReader(is,"UTF-8"));
        // readLine() drops line breaks, so lines are joined with nothing between them.
        String ln; while((ln=br.readLine())!=null) out.append(ln);
        br.close(); con.disconnect();
        String txt = out.toString();
        // 跳过响应中首个 '{' 之前的内容
        int start = txt.indexOf('{');
        // Text before the first brace is discarded, e.g. "Notice...{\"ok\":1}" becomes
        // "{\"ok\":1}"; with no brace at all, the whole text is parsed and JSONObject throws.
        if(start>0) txt = txt.substring(start);
        return new JSONObject(txt);
    }

    /** 设备指纹 (ANDROID_ID + 机型信息哈希, 持久化在 prefs) */
    public static String deviceId(Context c){
        // Any failure returns "unknown" without saving it, so the next call tries again.
        try{
            SharedPreferences p = prefs(c);
            String s = p.getString("device_id", "");
            // Once stored, the ID is reused even if the inputs below change later.
            if(!s.isEmpty()) return s;
            String aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing ANDROID_ID counts as empty, so the ID still forms from the build fields.
            if(aid==null) aid="";
            String base = aid + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.SDK_INT;
            // Two 32-bit String hashes in unpadded hex follow "d", so the length varies from 3 to
            // 17 characters.
            String h1 = Integer.toHexString(base.hashCode());
            String h2 = Integer.toHexString((base+"sg").hashCode());
            s = "d"+h1+h2;
            p.edit().putString("device_id", s).apply();
            return s;
        }catch(Throwable t){ return "unknown"; }
    }

    /**
     * Only the cookie is stored here; logged() stays false until the caller calls markLogged(c,
     * true).
     */
    public static JSONObject login(Context c,String account,String pwd) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>();
        p.put("account",account); p.put("password",pwd); p.put("device", deviceId(c));
        return call(c,"agentLogin",p);
    }

    public static JSONObject stats(Context c) throws Exception{ return call(c,"agentStats",null); }
    public static JSONObject health(Context c) throws Exception{ return call(c,"siteHealth",null); }
    public static JSONObject panel(Context c) throws Exception{ return call(c,"agentPanel",null); }

    /**
     * Same as the longer form with amount "0" and no admin credentials.
     */
    public static JSONObject openSite(Context c,String name,String code,String theme,String domain) throws Exception{
        return openSite(c,name,code,theme,domain,"0");
    }
    /** 开站 (mode=4, amount 为空时传 0); 后台账号/密码为空时不传 */
    public static JSONObject openSite(Context c,String name,String code,String theme,String domain,String amount) throws Exception{
        return openSite(c,name,code,theme,domain,amount,"","");
    }
    /**
     * mode is always "4"; name, code and theme are always sent, while domain and the admin fields
     * are left out when null or empty.
     */
    public static JSONObject openSite(Context c,String name,String code,String theme,String domain,String amount,String adminUser,String adminPass) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>();
        p.put("mode","4");
        // A null or empty amount is sent as "0".
        p.put("name",name); p.put("code",code); p.put("theme",theme); p.put("amount", (amount==null||amount.isEmpty())?"0":amount);
        if(domain!=null && !domain.isEmpty()) p.put("domain",domain);
        if(adminUser!=null && !adminUser.isEmpty()) p.put("admin_user",adminUser);
        if(adminPass!=null && !adminPass.isEmpty()) p.put("admin_pass",adminPass);
        return call(c,"submit",p);
    }
    // 实名KYC
    public static JSONObject kycSubmit(Context c,String scope,String code,String name,String idNo) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>();
        // code is left out only when null; an empty string is still sent.
        p.put("scope",scope); if(code!=null) p.put("code",code); p.put("name",name); p.put("id_no",idNo);
        return call(c,"kycSubmit",p);
    }
    public static JSONObject kycStatus(Context c,String scope,String code) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>(); p.put("scope",scope); if(code!=null) p.put("code",code);
        return call(c,"kycStatus",p);
    }
    public static JSONObject kycList(Context c) throws Exception{ return call(c,"kycList",null); }
    // 解除绑定, scope 默认 site
    public static JSONObject kycRevoke(Context c,String scope,String code) throws Exception{
        // Unlike kycStatus, nulls are replaced rather than omitted: scope becomes "site" and code
        // is sent empty.
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>(); p.put("scope", scope==null?"site":scope); p.put("code", code==null?"":code);
        return call(c,"kycRevoke",p);
    }
    // 停站 / 恢复 / 加代理
    public static JSONObject stopSite(Context c,int id,String reason) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>(); p.put("id",String.valueOf(id)); p.put("reason",reason);
        return call(c,"agentSiteStop",p);
    }
    public static JSONObject resumeSite(Context c,int id) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>(); p.put("id",String.valueOf(id));
        return call(c,"agentSiteResume",p);
    }
    /**
     * Shares its action with addStaff, which sends staff=1 and no subQuota instead.
     */
    public static JSONObject addAgent(Context c,String account,String name,String quota,String subQuota) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>();
        p.put("account",account); p.put("name",name); p.put("quota",quota); p.put("subQuota",subQuota);
        return call(c,"agentAddAdmin",p);
    }
    public static JSONObject checkCode(Context c,String code) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>(); p.put("code",code);
        return call(c,"checkCode",p);
    }
    /**
     * Both numbers go out as decimal strings, e.g. siteId=7 and days=30.
     */
    public static JSONObject renew(Context c,int siteId,int days) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>();
        p.put("siteId",String.valueOf(siteId)); p.put("days",String.valueOf(days));
        return call(c,"agentRenew",p);
    }
    // 收益&提现 / 员工 / 解绑
    public static JSONObject income(Context c) throws Exception{ return call(c,"agentIncome",null); }
    public static JSONObject withdraw(Context c,String amount,String target) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>(); p.put("amount",amount); p.put("target",target);
        return call(c,"agentWithdraw",p);
    }
    public static JSONObject addStaff(Context c,String account,String name,String quota) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>();
        p.put("account",account); p.put("name",name); p.put("quota",quota); p.put("staff","1");
        return call(c,"agentAddAdmin",p);
    }
    public static JSONObject unbind(Context c,int id) throws Exception{
        LinkedHashMap<String,String> p=new LinkedHashMap<String,String>(); p.put("id",String.valueOf(id));
        return call(c,"agentUnbind",p);
    }
    /**
     * Server or network errors are ignored, so local state is always cleared, even offline.
     */
    public static void logout(Context c){ try{ call(c,"agentLogout",null);}catch(Exception e){} clear(c); }
}

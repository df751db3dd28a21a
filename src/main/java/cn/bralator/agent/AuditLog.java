/*
 * Keeps a local action log as a JSON array string in shared preferences, newest entry first,
 * capped at 80 entries; failures are swallowed.
 */
package cn.bralator.agent;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本机操作留痕, 新记录在前, 最多保留 80 条 */
public class AuditLog {
    /**
     * Synchronized so concurrent adds don't both read the same old list and lose an entry.
     */
    public static synchronized void add(Context c, String text){
        try{
            SharedPreferences p=c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE);
            JSONArray a=all(c);
            JSONObject o=new JSONObject(); o.put("t", System.currentTimeMillis()); o.put("text", text);
            JSONArray n=new JSONArray(); n.put(o);
            // At most 79 old entries follow the new one, so the oldest is dropped once there are
            // 80.
            for(int i=0;i<a.length() && i<79;i++) n.put(a.getJSONObject(i));
            p.edit().putString("audit", n.toString()).apply();
        }catch(Throwable t){}
    }
    public static JSONArray all(Context c){
        // Missing or corrupt data yields an empty array instead of an error.
        try{ return new JSONArray(c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).getString("audit","[]")); }catch(Throwable t){ return new JSONArray(); }
    }
}

/*
 * Keeps messages as a JSON array under "msgs" in the "sg_agent_app" preferences, newest first,
 * with a separate integer unread count. add rebuilds the array with the new message at index 0.
 */
package cn.bralator.agent;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地消息，存 SharedPreferences。 */
public class MsgStore {

    /** 新增一条消息，最多保留 50 条 */
    public static synchronized void add(Context c, String title, String body) {
        try {
            JSONArray arr = all(c);
            JSONObject o = new JSONObject();
            // Each message records when it was added, in epoch milliseconds.
            o.put("t", System.currentTimeMillis());
            o.put("title", title);
            o.put("body", body);
            JSONArray nu = new JSONArray(); nu.put(o);
            // The new message plus at most 49 older ones gives 50. With 50 stored, the oldest is
            // dropped.
            for (int i = 0; i < arr.length() && i < 49; i++) nu.put(arr.getJSONObject(i));
            c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).edit().putString("msgs", nu.toString()).apply();
        } catch (Exception ignore) {}
    }

    public static JSONArray all(Context c) {
        try {
            // A missing key reads as an empty array, and unparseable text also gives an empty
            // array.
            String s = c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).getString("msgs", "[]");
            return new JSONArray(s);
        } catch (Exception e) { return new JSONArray(); }
    }

    public static int unread(Context c) {
        return c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).getInt("msg_unread", 0);
    }

    public static void bumpUnread(Context c) {
        // Reads the count and writes it back plus one. A missing key counts from 0.
        c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).edit().putInt("msg_unread", unread(c) + 1).apply();
    }

    public static void clearUnread(Context c) {
        c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).edit().putInt("msg_unread", 0).apply();
    }
}

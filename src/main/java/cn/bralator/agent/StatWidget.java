/*
 * Home screen widget that shows the remaining site quota plus the counts of opened and deploying
 * sites. The counts come from a JSON string stored under widget_data in preferences. refresh
 * rebuilds every placed instance from that stored data, so other code can call it after changing
 * the data. Tapping the quota or the state line opens ConsoleActivity.
 */
package cn.bralator.agent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import org.json.JSONObject;

public class StatWidget extends AppWidgetProvider {
    /**
     * Errors are ignored, so a failed refresh leaves the widgets as they were.
     */
    public static void refresh(Context c) {
        try { AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] ids = m.getAppWidgetIds(new ComponentName(c, StatWidget.class));
            for (int id : ids) m.updateAppWidget(id, build(c)); } catch (Throwable ig) {}
    }
    private static RemoteViews build(Context c) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget);
        JSONObject d = new JSONObject();
        // Missing or malformed JSON leaves an empty object, so all three counts fall back to 0.
        try { d = new JSONObject(c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).getString("widget_data", "{}")); } catch (Throwable ig) {}
        int quota = d.optInt("quota", 0), used = d.optInt("used", 0), pend = d.optInt("pending", 0);
        // A negative quota means no limit and shows "∞" with its own caption; for example -1 shows
        // "∞" and 5 shows "5".
        rv.setTextViewText(R.id.w_quota, quota < 0 ? "∞" : String.valueOf(quota));
        rv.setTextViewText(R.id.w_sub, quota < 0 ? "无限额度" : "剩余开站额度");
        rv.setTextViewText(R.id.w_state, "已开通 " + used + " · 部署中 " + pend);
        Intent i = new Intent(c, ConsoleActivity.class); i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 3 separates this PendingIntent from others for the same activity.
        // FLAG_IMMUTABLE is applied only on API 23 and later.
        PendingIntent pi = PendingIntent.getActivity(c, 3, i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        rv.setOnClickPendingIntent(R.id.w_quota, pi); rv.setOnClickPendingIntent(R.id.w_state, pi);
        return rv;
    }
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }
    /**
     * The base class dispatches the broadcast first; after that every instance is rebuilt from
     * stored data, whatever the action was.
     */
    @Override public void onReceive(Context c, Intent i) { super.onReceive(c, i); refresh(c); }
}

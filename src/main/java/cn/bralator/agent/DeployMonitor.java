/*
 * A JobService that checks deploy progress after a site is submitted. Each run fetches the panel
 * data and compares every site's deploy status with the status stored by the previous run in
 * SharedPreferences. A fresh change to done or failed posts a notification and a MsgStore entry.
 * onStartJob runs pollOnce on a worker thread and finishes the job. If any site is still neither
 * done nor failed, it schedules again 8 s later, so with the 12 s minimum latency, polls are at
 * least 20 s apart.
 */
package cn.bralator.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开站后台监测 / 完成推送（JobScheduler）。
 *
 * 拉一次 data.sites，把各站 deploy 状态与上次记下的对比，
 * 新变成 done 或 failed 的发系统通知并写入消息页；还有进行中的站就再排一次。
 */
public class DeployMonitor extends JobService {

    /**
     * A fixed id means a new schedule call replaces any pending poll instead of queueing a second
     * one.
     */
    private static final int JOB_ID = 9911;
    /**
     * Drops a start that arrives while this instance is already polling; it is reset once the poll
     * returns.
     */
    private boolean working = false;

    /** 排一次延迟轮询：最早 12 秒后、最迟 45 秒内执行 */
    public static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, DeployMonitor.class))
                .setMinimumLatency(12000)
                .setOverrideDeadline(45000)
                .build();
            js.schedule(info);
        } catch (Throwable ignored) {}
    }

    /** 取消已排的轮询 */
    public static void cancel(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable ignored) {}
    }

    @Override public boolean onStartJob(final JobParameters params) {
        // Returning false tells the system this start has no work in progress.
        if (working) return false;
        working = true;
        new Thread(new Runnable() {
            public void run() {
                boolean more = false;
                try { more = pollOnce(); } catch (Throwable ignored) {}
                working = false;
                // Passes false for reschedule, because follow-up polls are arranged explicitly
                // below.
                try { jobFinished(params, false); } catch (Throwable ignored) {}
                // 还有站在进行中 → 8 秒后再排一次轮询
                if (more) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() { schedule(DeployMonitor.this); }
                    }, 8000);
                }
            }
        }).start();
        // True tells the system the work continues on the thread until jobFinished is called.
        return true;
    }

    /**
     * Returning false asks for no retry; the worker thread is not interrupted.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }

    /** 轮询一次。返回 true = 还有进行中的站，需要再排一次 */
    private boolean pollOnce() {
        try {
            JSONObject j = Api.panel(this);
            // A non-200 code or a missing data object ends polling for now by returning false.
            if (j.optInt("code", 0) != 200 || j.optJSONObject("data") == null) return false;
            JSONArray sites = j.optJSONObject("data").optJSONArray("sites");
            if (sites == null) return false;
            // 对比上次状态：只在状态新变成 done / failed 时推送，避免每次轮询都发
            SharedPreferences sp = getSharedPreferences("sg_agent_app", MODE_PRIVATE);
            // The first run starts from "{}", so every prev is "" and a site already done is
            // announced once.
            JSONObject state = new JSONObject(sp.getString("deploy_state", "{}"));
            boolean stillRunning = false;
            for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.optJSONObject(i);
                if (s == null) continue;
                String code = s.optString("code", "");
                String cur = s.optString("deploy", "");
                String prev = state.optString(code, "");
                // Any status other than done or failed, including an empty one, keeps polling
                // alive.
                if (!"done".equals(cur) && !"failed".equals(cur)) stillRunning = true;
                // For example, with prev "running" and cur "done" a notice is sent; on the next
                // poll prev is "done", so it is not repeated.
                if (!"done".equals(prev) && "done".equals(cur)) {
                    // 部署完成——通知 + 写入消息页
                    String name = s.optString("name", code);
                    String adminUrl = s.optString("adminUrl", "");
                    String domain = code + ".agent.example";
                    push("部署完成 · " + name, name + " 已上线：" + domain + "，后台 " + adminUrl);
                    MsgStore.add(this, "分站部署完成", name + " · " + domain + " 已上线，后台 " + adminUrl);
                    MsgStore.bumpUnread(this);
                } else if (!"failed".equals(prev) && "failed".equals(cur)) {
                    String name = s.optString("name", code);
                    push("部署失败 · " + name, name + "（" + code + "）部署失败，去控制台重试一下");
                    MsgStore.add(this, "分站部署失败", name + " · " + code + " 部署失败，可到控制台重试");
                    MsgStore.bumpUnread(this);
                }
                // Every site's current status is recorded, changed or not; sites absent from this
                // response keep their old entries.
                try { state.put(code, cur); } catch (Throwable ignored) {}
            }
            // 存回最新状态，下次对比用
            sp.edit().putString("deploy_state", state.toString()).apply();
            return stillRunning;
        } catch (Throwable t) {
            // Any network or parse failure stops polling until schedule is called again.
            return false; // 网络/解析异常，本次放弃
        }
    }

    /** 发一条系统通知，点开进入控制台 */
    private void push(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not duplicate it, so doing it on
                // every push is harmless.
                NotificationChannel ch = new NotificationChannel("sg_open", "开站进度", NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(this, ConsoleActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists from API 23; older versions get no flags.
            int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // The request code is the current milliseconds mod 1000, so it always falls in 0 to
            // 999.
            PendingIntent pi = PendingIntent.getActivity(this, (int)(System.currentTimeMillis() % 1000), open, piFlags);
            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nb = new Notification.Builder(this, "sg_open");
            else nb = new Notification.Builder(this);
            nb.setSmallIcon(android.R.drawable.stat_sys_download_done)
              .setContentTitle(title)
              .setContentText(text)
              .setStyle(new Notification.BigTextStyle().bigText(text))
              .setContentIntent(pi)
              .setAutoCancel(true);
            // The id comes from the text, which names the site and what happened, so notices for
            // different sites sit side by side even when posted in the same millisecond.
            nm.notify(text.hashCode(), nb.build());
        } catch (Throwable ignored) {}
    }
}

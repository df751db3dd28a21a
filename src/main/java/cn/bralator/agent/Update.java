/*
 * Checks a version file over HTTP and hands its code, name and notes to a callback on the main
 * thread. It can also queue the APK with the system DownloadManager, which shows a notification
 * when the download completes. check and download are independent. Callers compare the returned
 * code with the installed one before calling download.
 */
package cn.bralator.agent;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 应用内更新：检查 version.json（版本号 + 更新日志）→ 系统下载器下载 apk → 出下载完成通知，点开安装 */
public class Update {
    /**
     * Receives versionCode, display name and release notes; code is 0 when the check failed.
     */
    public interface Cb { void onResult(int code, String name, String notes); }

    public static final String URL_JSON = "https://agent.example/download/version.json";
    public static final String URL_APK = "https://agent.example/download/sgn-agent.apk";

    /** 查询最新版本信息（总在子线程），回调（主线程）给 versionCode / name / notes */
    public static void check(final Context c, final Cb cb) {
        new Thread(new Runnable() { public void run() {
            // These defaults are delivered whenever the request, the status or the parsing fails.
            int code = 0; String name = "", notes = "";
            HttpURLConnection con = null;
            try { con = (HttpURLConnection) new URL(URL_JSON).openConnection();
                con.setConnectTimeout(8000); con.setReadTimeout(8000);
                if (con.getResponseCode() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder(); String l;
                    while ((l = r.readLine()) != null) sb.append(l);
                    r.close();
                    JSONObject j = new JSONObject(sb.toString());
                    // name falls back to the "version" key and then to an empty string.
                    code = j.optInt("code", 0); name = j.optString("name", j.optString("version", "")); notes = j.optString("notes", "");
                }
            } catch (Throwable ig) {} finally { if (con != null) con.disconnect(); }
            final int fcode = code; final String fname = name; final String fnotes = notes;
            // The callback always runs on the main looper, even after a failure; a null cb skips
            // it.
            if (cb != null) new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { cb.onResult(fcode, fname, fnotes); } });
        } }).start();
    }

    /** 用系统下载器在后台下载新的 sgn-agent.apk，完成后出通知、点开安装。返回是否已入队 */
    public static boolean download(Context c, String ver) {
        try {
            // For example ver "1.2" gives "sgn-agent-1.2.apk"; null or empty gives
            // "sgn-agent-new.apk".
            String fname = "sgn-agent-" + (ver == null || ver.isEmpty() ? "new" : ver) + ".apk";
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return false;
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(URL_APK));
            req.setTitle("示例助手 " + ver);
            req.setDescription("下载完成后点这条通知即可安装");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            // From API 29 the file goes to the app's own external Downloads folder, earlier to the
            // shared public Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) req.setDestinationInExternalFilesDir(c, Environment.DIRECTORY_DOWNLOADS, fname);
            else req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
            long id = dm.enqueue(req);
            // The queued id and version are saved in sg_agent_app under dl_id and dl_ver.
            c.getSharedPreferences("sg_agent_app", Context.MODE_PRIVATE).edit().putLong("dl_id", id).putString("dl_ver", ver).apply();
            return true;
        } catch (Throwable e) { return false; }
    }
}

package cn.bralator.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** One test a job, each through the screens and classes as the app joins them, against the stand-in backend. */
public class JobsTest extends AppTest {

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }
    static JSONObject site(String code) throws Exception {
        JSONArray a = Api.panel(ctx()).getJSONObject("data").getJSONArray("sites");
        for (int i = 0; i < a.length(); i++) if (code.equals(a.getJSONObject(i).getString("code"))) return a.getJSONObject(i);
        return null;
    }

    /** The stand-in's count of crash reports (an empty post is counted, not stored). */
    static int crashes() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://report.agent.example/crash.php").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.getOutputStream().close();
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("count");
    }

    @Test @Config(qualifiers = "xhdpi") public void splashRoutesAFirstStartToTheIntroAndALaterOneToLoginOrTheConsole() throws Exception {
        SplashActivity s = start(SplashActivity.class);
        assertEquals(Ui.dp(s, 168), ((ViewGroup) find(root(s), "示例助手").getParent()).getChildAt(0).getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(IntroActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        java.io.File pack = new java.io.File(ctx().getFilesDir(), "sgn-pack.zip");
        pack.mkdirs();
        IntroActivity intro = start(IntroActivity.class);
        assertTrue(until(() -> texts(root(intro)).contains("点这里重试")));
        pack.delete();
        View retry = find(root(intro), texts(root(intro)).replaceAll("(?s).*\n(下载失败[^\n]*)\n.*", "$1"));
        retry.performClick(); retry.performClick();
        assertTrue(until(() -> intro.isFinishing()));
        pause(1500);
        assertEquals(GuideActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(pack.length() > 0);
        GuideActivity g = start(GuideActivity.class);
        swipe(root(g), -Ui.dp(g, 120));
        assertTrue(find(root(g), "剩余开站额度").isShown());
        ctx().getSharedPreferences("sg_agent_app", 0).edit().putBoolean("guide_done", true).apply();
        s = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        login(ACC, PASS);
        s = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(ConsoleActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void siteDetailStopsWithAReasonResumesAndRenews() throws Exception {
        agent("detail01", "2");
        Api.openSite(ctx(), "详情站", "detail01a", "pro", "");
        SiteDetailActivity.SITE = site("detail01a");
        SiteDetailActivity d = start(SiteDetailActivity.class);
        tap(root(d), "证书进入本站");
        assertTrue(until(() -> toast().equals("没有可用证书，先到「授权证书」生成一张")));
        tap(root(d), "复制账密");
        assertTrue(ctx().getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("admin"));
        tap(root(d), "停止分站");
        type(dialogView(), "例如：客户欠费、系统升级", "欠");
        confirm();
        assertEquals("原因至少写两个字", toast());
        type(dialogView(), "例如：客户欠费、系统升级", "客户欠费");
        confirm();
        assertTrue(until(d::isFinishing));
        assertEquals("客户欠费", site("detail01a").getString("stopReason"));
        SiteDetailActivity.SITE = site("detail01a");
        SiteDetailActivity r = start(SiteDetailActivity.class);
        tap(root(r), "恢复运行"); tap(root(r), "恢复运行");
        Thread.sleep(1500);
        assertTrue(until(r::isFinishing));
        assertEquals("", site("detail01a").optString("stopReason"));
        SiteDetailActivity.SITE = site("detail01a");
        String before = SiteDetailActivity.SITE.getString("expire");
        SiteDetailActivity n = start(SiteDetailActivity.class);
        tap(root(n), "续期");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertTrue(until(n::isFinishing));
        assertEquals("续期成功，加了 90 天", toast());
        assertNotEquals(before, site("detail01a").getString("expire"));
    }

    @Test public void deployMonitorNotifiesOnceWhenASiteIsDone() throws Exception {
        agent("monitor01", "1");
        Api.openSite(ctx(), "监测站", "monitor01a", "pro", "");
        NotificationManager nm = ctx().getSystemService(NotificationManager.class);
        DeployMonitor m = Robolectric.buildService(DeployMonitor.class).create().get();
        m.onStartJob(null);
        pause(1000);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue(until(() -> { try { return "done".equals(site("monitor01a").getString("deploy")); } catch (Exception e) { return false; } }));
        m.onStartJob(null);
        assertTrue(until(() -> shadowOf(nm).size() == 1));
        m.onStartJob(null);
        pause(1000);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void messagesShowTheMonitorsEntriesClearTheUnreadCountAndKeepTheNewest50() throws Exception {
        agent("message01", "1");
        Api.openSite(ctx(), "消息站", "message01a", "pro", "");
        DeployMonitor m = Robolectric.buildService(DeployMonitor.class).create().get();
        m.onStartJob(null);
        pause(7000);
        m.onStartJob(null);
        assertTrue(until(() -> MsgStore.unread(ctx()) == 1));
        MsgActivity a = start(MsgActivity.class);
        assertTrue(texts(root(a)).contains("分站部署完成"));
        assertEquals(0, MsgStore.unread(ctx()));
        for (int i = 0; i < 55; i++) MsgStore.add(ctx(), "第" + i + "条", "");
        assertEquals(50, MsgStore.all(ctx()).length());
        assertEquals("第54条", MsgStore.all(ctx()).getJSONObject(0).getString("title"));
    }

    @Test public void holdingTheFloatingBallOpensThePanelWhichOpensASiteAndATapOpensTheChat() throws Exception {
        agent("ball01", "1");
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(OverlayService.class).create();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(ctx().getSystemService(WindowManager.class))).getViews();
        View ball = views.get(views.size() - 1);
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        views = ((ShadowWindowManagerImpl) Shadow.extract(ctx().getSystemService(WindowManager.class))).getViews();
        View panel = views.get(views.size() - 1);
        assertNotSame(ball, panel);
        type(panel, "商户名称", "球站");
        tap(panel, "部署");
        assertTrue(until(() -> MsgStore.all(ctx()).length() > 0));
        assertEquals("已提交部署", MsgStore.all(ctx()).optJSONObject(0).optString("title"));
        assertNull(shadowOf((android.app.Application) ctx()).getNextStartedActivity());
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(ChatDeployActivity.class.getName(), shadowOf((android.app.Application) ctx()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void theAssistantAnswersFromTheStreamAndCreatesAnAgentWhoCanLogIn() throws Exception {
        login(ACC, PASS);
        AiAssistantActivity a = start(AiAssistantActivity.class);
        type(root(a), "跟小龟说点什么…", "我有几个站");
        tap(root(a), "发送");
        assertTrue(until(() -> texts(root(a)).contains("关于「我有几个站」：你名下")));
        View av = ((ViewGroup) find(root(a), "小龟").getParent().getParent()).getChildAt(1);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(av.getWidth(), av.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        av.draw(new android.graphics.Canvas(b));
        assertEquals(255, android.graphics.Color.alpha(b.getPixel(av.getWidth() / 2, av.getHeight() / 2)));
        a.createAgent("aiagent01", "小李", "2");
        assertTrue(until(() -> texts(root(a)).contains("代理账号 aiagent01 建好了")));
        login("aiagent01", "123456");
    }

    @Test public void deployStageFollowsADeployToDoneAndAStoppedOneToFailed() throws Exception {
        agent("stage01", "2");
        AiAssistantActivity a = start(AiAssistantActivity.class);
        a.deploy("舞台站", "stage01a", "pro");
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && texts(dialogView()).contains("部署完成，已上线")));
        assertTrue(texts(dialogView()).contains("后台：https://stage01a.agent.example/admin"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        a.deploy("断站", "stage01b", "pro");
        assertTrue(until(() -> texts(dialogView()).contains("舞台站") == false && texts(dialogView()).contains("断站")));
        Api.stopSite(ctx(), site("stage01b").getInt("id"), "测试中断");
        assertTrue(until(() -> texts(dialogView()).contains("部署失败，可到控制台重试")));
    }

    @Test public void chatDeployOpensASiteThroughTheConversation() throws Exception {
        agent("talk01", "1");
        ChatDeployActivity c = start(ChatDeployActivity.class);
        assertTrue(until(() -> texts(root(c)).contains("比如：部署一个 V6pro 站点")));
        tap(root(c), "部署一个 V6pro 站点");
        for (String say : new String[]{"对话网络", "talk01a", "部署进度", "我的分站都正常吗", "部署一个电竞站点，叫星辰网络"}) {
            type(root(c), "例如：部署一个电竞站点，叫星辰网络", say);
            tap(root(c), "发送");
        }
        assertTrue(until(() -> texts(root(c)).contains("已提交，编码 talk01a")));
        assertEquals("v6pro", site("talk01a").getString("theme"));
        assertEquals("已提交部署", MsgStore.all(c).getJSONObject(0).getString("title"));
        String said = texts(root(c));
        assertTrue(said, said.contains("个还在部署。") && said.contains("你还没有分站") && said.contains("电竞 皮肤可以，商户名称叫什么？"));
    }

    @Test public void chatAddsAFriendSendsAndReadsTheThreadBack() throws Exception {
        agent("friend01", "0");
        ChatActivity c = start(ChatActivity.class);
        tap(root(c), "＋ 好友");
        type(dialogView(), "对方代理账号，例如 SG666", ACC);
        confirm();
        assertTrue(until(() -> ShadowToast.shownToastCount() > 0));
        tap(root(c), "好友");
        assertTrue(until(() -> find(root(c), "发消息 →") != null));
        Phone.clickable(find(root(c), ACC)).performClick();
        assertTrue(until(() -> find(root(c), "说点什么…") != null));
        type(root(c), "说点什么…", "你好，上级");
        tap(root(c), "发送");
        assertTrue(until(() -> texts(root(c)).contains("你好，上级")));
        Api.clear(ctx());
        type(root(c), "说点什么…", "还在吗");
        tap(root(c), "发送");
        assertTrue(until(() -> toast().equals("未登录或登录已过期（401）")));
        assertEquals("还在吗", ((TextView) find(root(c), "说点什么…")).getText().toString());
        login(ACC, PASS);
        java.util.LinkedHashMap<String, String> p = new java.util.LinkedHashMap<>(); p.put("peer", "friend01");
        assertTrue(Api.call(ctx(), "chatHistory", p).toString().contains("你好，上级"));
    }

    @Test public void realNameCheckRefusesABadNumberThenSubmitsListsAndRevokes() throws Exception {
        agent("kyc01", "1");
        Api.openSite(ctx(), "实名站", "kyc01a", "pro", "");
        Intent i = new Intent(ctx(), KycActivity.class).putExtra("scope", "site").putExtra("code", "kyc01a");
        KycActivity k = Robolectric.buildActivity(KycActivity.class, i).setup().get();
        type(root(k), "与身份证一致", "张三");
        type(root(k), "18 位身份证号", "110105194912310021");
        tap(root(k), "提交实名");
        assertEquals("身份证号校验不通过，请核对", toast());
        type(root(k), "18 位身份证号", "11010519491231002x");
        tap(root(k), "提交实名");
        assertTrue(until(() -> texts(root(k)).contains("已实名：张三")));
        assertEquals(200, Api.kycStatus(ctx(), "site", "kyc01a").optInt("code"));
        login(ACC, PASS);
        KycActivity admin = Robolectric.buildActivity(KycActivity.class, i).setup().get();
        tap(root(admin), "查看实名清单（管理员）");
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && texts(dialogView()).contains("张")));
        assertTrue(Api.kycList(ctx()).toString().contains("kyc01a"));
        assertEquals(200, Api.kycRevoke(ctx(), "site", "kyc01a").optInt("code"));
    }

    @Test public void certificatesAreGeneratedShownAndChecked() throws Exception {
        login(ACC, PASS);
        CertActivity c = start(CertActivity.class);
        until(() -> texts(root(c)).contains("张有效"));
        tap(root(c), "＋ 签发");
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        type(dialogView(), "2-20 个字", "星辰网络");
        confirm();
        assertTrue(until(() -> find(root(c), "看证书") != null));
        Phone.clickable(find(root(c), "看证书")).performClick();
        Intent v = shadowOf(c).getNextStartedActivity();
        CertViewActivity view = Robolectric.buildActivity(CertViewActivity.class, v).setup().get();
        assertTrue(texts(root(view)).contains("星辰网络"));
        assertTrue(texts(root(view)).contains("名下全部分站（通用）"));
        // 验真 with a picture of the certificate: the stand-in reads its number off the picture
        String shot = new java.io.File(c.getFilesDir(), "cert.png").getPath();
        Phone.shot(root(view), shot);
        c.onActivityResult(4201, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new java.io.File(shot))));
        assertTrue(until(() -> texts(dialogView()).contains("证书有效") && texts(dialogView()).contains("编号：" + v.getStringExtra("serial"))));
    }

    @Test public void incomeShowsTheBalanceAndRefusesAWithdrawalAboveIt() throws Exception {
        login(ACC, PASS);
        IncomeActivity m = start(IncomeActivity.class);
        assertTrue(until(() -> texts(root(m)).contains("¥ ")));
        for (String amount : new String[]{"99999", "20"}) {
            tap(root(m), "提现");
            type(dialogView(), "金额（元）", amount); type(dialogView(), "收款方式：微信 / 支付宝账号", "wx-888");
            confirm();
            assertTrue(until(() -> toast().startsWith(amount.equals("20") ? "已提交" : "余额不足")));
        }
    }

    @Test public void simpleModeOpensASiteAndAnUnpaidOneLeadsToThePayPage() throws Exception {
        agent("simple01", "1");
        SimpleActivity s = start(SimpleActivity.class);
        for (String code : new String[]{"simple01a", "simple01b"}) {
            tap(root(s), "①  我要开一个新站");
            type(dialogView(), "例如 盐城站", "简易站"); type(dialogView(), "点右边随机生成", code);
            confirm();
            assertTrue(until(() -> find(dialogView(), "知道了") != null || find(dialogView(), "打开付款页") != null));
        }
        assertNotNull(site("simple01a"));
        assertTrue(texts(dialogView()).contains("还要付 99 元"));
        confirm();
        assertTrue(until(() -> shadowOf(s).peekNextStartedActivity() != null));
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().contains("pay.php?code=simple01b"));
    }

    @Test public void theWidgetShowsInfinityForANegativeQuotaAndOpensTheConsole() throws Exception {
        ctx().getSharedPreferences("sg_agent_app", 0).edit().putString("widget_data", "{\"quota\":-1,\"used\":4,\"pending\":2}").apply();
        int id = shadowOf(AppWidgetManager.getInstance(ctx())).createWidget(StatWidget.class, R.layout.widget);
        View w = shadowOf(AppWidgetManager.getInstance(ctx())).getViewFor(id);
        assertEquals("∞", ((TextView) w.findViewById(R.id.w_quota)).getText().toString());
        assertEquals("已开通 4 · 部署中 2", ((TextView) w.findViewById(R.id.w_state)).getText().toString());
        w.findViewById(R.id.w_quota).performClick();
        assertEquals(ConsoleActivity.class.getName(), shadowOf((android.app.Application) ctx()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void anUpdateIsOfferedAndQueuedAndACrashIsReported() throws Exception {
        final int[] got = {0};
        Update.check(ctx(), (code, name, notes) -> got[0] = code);
        assertTrue(until(() -> got[0] == 21));
        assertTrue(Update.download(ctx(), "2.1"));
        assertTrue(ctx().getSharedPreferences("sg_agent_app", 0).getLong("dl_id", -1) >= 0);
        int before = crashes();
        CrashLog.install(ctx());
        Thread t = new Thread(() -> { throw new IllegalStateException("测试崩溃"); });
        t.start(); t.join();
        assertEquals(before + 1, crashes());
    }
    @Test public void myAccountSubmitsTheAuthorisationImage() throws Exception {
        agent("mine01", "0");
        java.io.File f = new java.io.File(ctx().getFilesDir(), "auth.png");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
        MyActivity m = start(MyActivity.class);
        assertTrue(until(() -> texts(root(m)).contains("未认证")));
        type(root(m), "营业执照 / 个体户名称，2-30 字", "星辰网络工作室");
        m.onActivityResult(4311, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
        tap(root(m), "提交认证");
        assertTrue(until(() -> texts(root(m)).contains("已认证\n")));
        assertEquals("星辰网络工作室", Api.call(ctx(), "authMine", null).getJSONObject("data").getString("name"));
    }

    @Test public void helpShowsItsImagesAndTheVideoPlaysTheDemo() throws Exception {
        HelpActivity h = start(HelpActivity.class);
        int shown = 0;
        for (View v : Phone.all(root(h), new java.util.ArrayList<>()))
            if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) shown++;
        assertEquals(3, shown);
        tap(root(h), "看网页版图文说明");
        assertEquals(Intent.ACTION_VIEW, shadowOf(h).getNextStartedActivity().getAction());
        VideoActivity v = start(VideoActivity.class);
        android.widget.VideoView vv = (android.widget.VideoView) Phone.all(root(v), new java.util.ArrayList<>()).stream()
            .filter(x -> x instanceof android.widget.VideoView).findFirst().get();
        assertEquals("https://media.example/download/demo.mp4", shadowOf(vv).getVideoPath());
    }

    @Test public void apiSendsFormFieldsEncodedAndRefusesCallsWithoutTheSession() throws Exception {
        assertEquals(401, Api.panel(ctx()).optInt("code"));
        agent("form01", "1");
        assertEquals(200, Api.openSite(ctx(), "星&辰 网=1+2", "form01a", "pro", "").optInt("code"));
        assertEquals("星&辰 网=1+2", site("form01a").getString("name"));
    }
}

package cn.bralator.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConsoleTest extends AppTest {

    @Test public void loginLeadsToTheConsoleAndAWrongPasswordIsRefused() throws Exception {
        LoginActivity l = start(LoginActivity.class);
        tap(root(l), "登 录");
        assertTrue(texts(root(l)).contains("请填写账号和密码"));
        type(root(l), "代理 / 管理员账号", ACC); type(root(l), "登录密码", "wrong");
        tap(root(l), "登 录");
        assertTrue(until(() -> texts(root(l)).contains("账号或密码错误")));
        type(root(l), "登录密码", PASS); tap(root(l), "登 录");
        assertTrue(until(() -> shadowOf(l).getNextStartedActivity() != null || l.isFinishing()));
        assertTrue(Api.logged(l));
        assertTrue(Api.cookie(l).startsWith("PHPSESSID="));
        LoginActivity again = start(LoginActivity.class);
        assertEquals("", ((TextView) find(root(again), "代理 / 管理员账号")).getText().toString());
        type(root(again), "代理 / 管理员账号", ACC); type(root(again), "登录密码", PASS);
        tap(root(again), "记住账号"); tap(root(again), "登 录");
        assertTrue(until(again::isFinishing));
        assertEquals(ACC, ((TextView) find(root(start(LoginActivity.class)), "代理 / 管理员账号")).getText().toString());
    }

    @Test public void consoleOpensASiteThroughItsFormAndFollowsIt() throws Exception {
        login(ACC, PASS);
        ConsoleActivity c = start(ConsoleActivity.class);
        assertTrue(until(() -> texts(root(c)).contains("还没有分站") || texts(root(c)).contains("我的分站")));
        tap(root(c), "开通分站");
        type(dialogView(), "商户名称", "星辰网络"); type(dialogView(), "分站编码", "cons01");
        confirm();
        assertTrue(until(() -> find(root(c), "cons01") != null));
        assertEquals("分站已提交", MsgStore.all(c).getJSONObject(0).getString("title"));
        JSONObject w = new JSONObject(c.getSharedPreferences("sg_agent_app", 0).getString("widget_data", "{}"));
        assertEquals(1, w.getInt("pending"));
        // a taken code is refused with the server's message
        tap(root(c), "开通分站");
        type(dialogView(), "商户名称", "又一个"); type(dialogView(), "分站编码", "cons01");
        confirm();
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("已被占用")));
        // the card leads to the site's detail
        ((View) find(root(c), "cons01").getParent().getParent()).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(SiteDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cons01", SiteDetailActivity.SITE.getString("code"));
    }

    @Test public void consoleCreatesAnAgentWhoLogsInWithTheGivenPasswordAndRefusesAnEmptyAccount() throws Exception {
        login(ACC, PASS);
        ConsoleActivity c = start(ConsoleActivity.class);
        tap(root(c), "创建代理");
        confirm();
        assertEquals("请填代理账号", String.valueOf(ShadowToast.getTextOfLatestToast()));
        type(dialogView(), "代理账号", "made01"); type(dialogView(), "代理名称", "小张"); type(dialogView(), "开站额度", "3");
        confirm();
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("创建成功，初始密码 123456")));
        login("made01", "123456");
        JSONObject me = Api.panel(ctx()).getJSONObject("data");
        assertEquals("小张 3", me.getString("name") + " " + me.getInt("quota"));
    }

    @Test public void anUnpaidSiteOffersThePayPageAndAShortcutOpensTheForm() throws Exception {
        agent("console02", "0");
        ctx().getSharedPreferences("sg_agent_app", 0).edit().putString("sg_action", "deploy").apply();
        ConsoleActivity c = start(ConsoleActivity.class);
        View form = dialogView();
        assertEquals("", ctx().getSharedPreferences("sg_agent_app", 0).getString("sg_action", ""));
        type(form, "商户名称", "欠费站"); type(form, "分站编码", "console02a");
        confirm();
        assertTrue(until(() -> find(dialogView(), "还要付 99 元") != null));
        confirm();
        assertTrue(until(() -> shadowOf(c).peekNextStartedActivity() != null));
        assertTrue(shadowOf(c).getNextStartedActivity().getDataString().contains("pay.php?code=console02a"));
    }

    @Test public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        login(ACC, PASS);
        ConsoleActivity c = start(ConsoleActivity.class);
        tap(root(c), "退出登录");
        assertTrue(until(c::isFinishing));
        assertFalse(Api.logged(c));
        assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void autoModeDoesNothingUntilStartedThenOpensASiteAndCopiesItsDetails() throws Exception {
        agent("auto01", "1");
        ctx().getSharedPreferences("sg_agent_app", 0).edit().putString("auto_cfg", "{\"name\":\"自动站\",\"code\":\"auto01a\",\"user\":\"admin\",\"pass\":\"pw123456\"}").apply();
        ConsoleActivity c = start(ConsoleActivity.class);
        SgAutoService s = Robolectric.buildService(SgAutoService.class).create().get();
        android.view.accessibility.AccessibilityEvent e = new android.view.accessibility.AccessibilityEvent();
        e.setPackageName(c.getPackageName());
        SgAutoService.stop();
        shadowOf(s).setRootInActiveWindow(Phone.node(root(c)));
        s.onAccessibilityEvent(e);
        pause(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SgAutoService.start(c);
        assertTrue(until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(s).setRootInActiveWindow(Phone.node(d != null && d.isShowing() ? d.getWindow().getDecorView() : root(c)));
            s.onAccessibilityEvent(e);
            return !SgAutoService.ACTIVE;
        }));
        assertEquals("账密已复制，完成", SgAutoService.log);
        assertTrue(c.getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("pw123456"));
    }
}

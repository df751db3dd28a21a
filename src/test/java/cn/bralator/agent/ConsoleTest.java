package cn.bralator.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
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
    }

    @Test public void consoleOpensASiteThroughItsFormAndFollowsIt() throws Exception {
        login(ACC, PASS);
        ConsoleActivity c = start(ConsoleActivity.class);
        assertTrue(until(() -> texts(root(c)).contains("还没有分站") || texts(root(c)).contains("我的分站")));
        tap(root(c), "开通分站");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View form = d.getWindow().getDecorView();
        type(form, "商户名称", "星辰网络"); type(form, "分站编码", "cons01");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> find(root(c), "cons01") != null));
        assertEquals("分站已提交", MsgStore.all(c).getJSONObject(0).getString("title"));
        JSONObject w = new JSONObject(c.getSharedPreferences("sg_agent_app", 0).getString("widget_data", "{}"));
        assertEquals(1, w.getInt("pending"));
        // a taken code is refused with the server's message
        tap(root(c), "开通分站");
        d = ShadowAlertDialog.getLatestAlertDialog(); form = d.getWindow().getDecorView();
        type(form, "商户名称", "又一个"); type(form, "分站编码", "cons01");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("已被占用")));
        // the card leads to the site's detail
        ((View) find(root(c), "cons01").getParent().getParent()).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(SiteDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cons01", SiteDetailActivity.SITE.getString("code"));
    }
}

package cn.bralator.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Base of the tests: the stand-in backend of stubs/ runs once per JVM, and the app runs under Robolectric with real graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static final String ACC = "SG666", PASS = "sg666888";

    private static Process backend;

    /** The backend runs in its own JVM (Robolectric's Conscrypt provider would break its TLS), once per test JVM. */
    @BeforeClass public static synchronized void backend() throws Exception {
        if (backend != null) return;
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstub.dir=" + System.getProperty("stub.dir", "target/stub"),
            "-cp", "target/test-classes", "Backend").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 300; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", 443)) { return; } catch (java.io.IOException e) { Thread.sleep(100); }
        }
        throw new IllegalStateException("backend did not start");
    }

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** Logs in as LoginActivity does: agentLogin with the device id, then the logged flag. */
    static void login(String acc, String pass) throws Exception {
        if (Api.login(ctx(), acc, pass).optInt("code") != 200) throw new AssertionError("login " + acc);
        Api.markLogged(ctx(), true);
    }

    /** A new agent made by the first account through Api.addAgent, logged in with the stand-in's initial password. */
    static void agent(String acc, String quota) throws Exception {
        login(ACC, PASS);
        if (Api.addAgent(ctx(), acc, acc, quota, "0").optInt("code") != 200) throw new AssertionError("addAgent " + acc);
        login(acc, "123456");
    }

    static <T extends Activity> T start(Class<T> c) {
        ActivityController<T> a = Robolectric.buildActivity(c).setup();
        return a.get();
    }

    /** Runs the main looper while the app's worker threads answer, until ok holds or 20 s pass. */
    static boolean until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (ok.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static void pause(long ms) throws InterruptedException { long end = System.currentTimeMillis() + ms; until(() -> System.currentTimeMillis() > end); }

    /** The view showing text (or with that hint), searched depth first. */
    static View find(View v, String text) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (text.equals(String.valueOf(t.getText())) || text.equals(String.valueOf(t.getHint()))) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** A finger's fling across v, dx pixels in 100 ms. */
    static void swipe(View v, int dx) {
        int x = v.getWidth() / 2, y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }
    static View dialogView() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }
    static void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }
    static void tap(View root, String text) { View v = find(root, text); if (v == null) throw new AssertionError("no " + text); v.performClick(); }
    static void type(View root, String hint, String s) { ((EditText) find(root, hint)).setText(s); }
}

package cn.bralator.agent;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start (README): plays the phone's part under Robolectric. Launches SplashActivity as the launcher does,
 * carries out the steps in -Dsteps one a line and prints the screen in front after each. Not a test of the app.
 */
public class Phone extends AppTest {
    final Application app = (Application) ctx();
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    SgAutoService a11y;
    int toasts, widget = -1;

    @Test public void run() throws Exception {
        launch(null);
        show();
        for (String s : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if ((s = s.trim()).isEmpty()) continue;
            System.out.println("\n> " + s);
            try { step(s.split(" ", 2)[0], s.contains(" ") ? s.split(" ", 2)[1] : ""); } catch (Throwable t) { System.out.println("error: " + t); }
            settle();
            show();
        }
    }

    void step(String cmd, String arg) throws Exception {
        switch (cmd) {
            case "tap": click(arg); break;
            case "type": type(arg); break;
            case "back": if (dialog() != null) dialog().cancel(); else if (top() != null) top().onBackPressed(); break;
            case "wait": for (long i = Math.round(Double.parseDouble(arg) * 20); i > 0; i--) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); settle(); } break;
            case "shot": shot(front(), arg); break;
            case "swipe": swipe(root(top()), (arg.equals("left") ? -1 : 1) * Ui.dp(app, 120)); break;
            case "pick": shadowOf(top()).receiveResult(shadowOf(top()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new java.io.File(arg).getAbsoluteFile()))); break;
            case "grant":
                if (arg.equals("overlay")) ShadowSettings.setCanDrawOverlays(true);
                else if (arg.equals("notify")) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                else if (arg.equals("a11y")) {
                    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, app.getPackageName() + "/" + SgAutoService.class.getName());
                    a11y = Robolectric.buildService(SgAutoService.class).create().get();
                    a11y.onServiceConnected();
                } else throw new IllegalArgumentException(arg);
                break;
            case "launch": launch(null); break;
            case "shortcut": launch(arg); break;
            case "jobs":
                JobScheduler js = app.getSystemService(JobScheduler.class);
                for (JobInfo j : js.getAllPendingJobs()) {
                    js.cancel(j.getId());
                    JobService job = (JobService) Robolectric.buildService(Class.forName(j.getService().getClassName()).asSubclass(Service.class)).create().get();
                    job.onStartJob(null);
                }
                break;
            case "widget":
                widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(StatWidget.class, R.layout.widget);
                break;
            case "tapwidget": widgetView().findViewById(R.id.w_quota).performClick(); break;
            case "tapnotification":
                for (Notification n : notifications())
                    if (String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).contains(arg) || String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains(arg)) { n.contentIntent.send(); return; }
                throw new NoSuchElementException("notification " + arg);
            case "bubble": case "bubblehold":
                View b = overlays().get(0);
                b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cmd.equals("bubble") ? 50 : 600));
                b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                break;
            default: throw new IllegalArgumentException("unknown step " + cmd);
        }
    }

    void launch(String action) {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        if (action != null) i.putExtra("sg_action", action);
        stack.push(Robolectric.buildActivity(SplashActivity.class, i).setup());
        settle();
    }

    /** Lets the main looper run and follows what the app did: started and finished activities, services, the a11y service's clicks. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; moved = true) {
                Class<? extends Activity> c = ours(i, Activity.class);
                if (c == null) { System.out.println("outside the app: " + i); continue; }
                if (!stack.isEmpty()) stack.peek().pause();
                if ((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top() != null && top().getClass() == c) stack.peek().newIntent(i).resume();
                else stack.push(Robolectric.buildActivity(c, i).setup());
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy(); moved = true;
                if (!stack.isEmpty()) stack.peek().resume();
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; moved = true) {
                Class<? extends Service> c = ours(i, Service.class);
                final Intent si = i;
                ServiceController<? extends Service> s = services.computeIfAbsent(c.getName(), k -> Robolectric.buildService(c, si).create());
                s.startCommand(0, 1);
                if (shadowOf(s.get()).isStoppedBySelf()) services.remove(c.getName()).destroy();
            }
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; moved = true) {
                ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
                if (s != null) s.destroy();
            }
            if (a11y != null && front() != null) {
                int before = SgAutoService.clicks;
                shadowOf(a11y).setRootInActiveWindow(node(front()));
                AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                e.setPackageName(app.getPackageName());
                a11y.onAccessibilityEvent(e);
                moved |= before != SgAutoService.clicks;
            }
            if (!moved) return;
        }
    }

    <T> Class<? extends T> ours(Intent i, Class<T> type) {
        if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) return null;
        try { return Class.forName(i.getComponent().getClassName()).asSubclass(type); } catch (ClassNotFoundException e) { return null; }
    }

    /** The accessibility nodes of the shown views, whose clicks and text sets reach the views themselves. */
    static AccessibilityNodeInfo node(View v) {
        AccessibilityNodeInfo n = new AccessibilityNodeInfo();
        n.setClassName(v.getClass().getName());
        if (v instanceof TextView) { n.setText(((TextView) v).getText()); n.setHintText(((TextView) v).getHint()); }
        shadowOf(n).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) return clickable(v).performClick();
            if (action != AccessibilityNodeInfo.ACTION_SET_TEXT || !(v instanceof EditText)) return false;
            ((EditText) v).setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            return true;
        });
        for (View c : children(v)) if (c.getVisibility() == View.VISIBLE) shadowOf(n).addChild(node(c));
        return n;
    }

    static List<View> children(View v) {
        List<View> l = new ArrayList<>();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.add(((ViewGroup) v).getChildAt(i));
        return l;
    }

    static View clickable(View v) {
        View c = v;
        while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
        return c.isClickable() ? c : v;
    }

    /** Taps the view showing text, or the list row whose item reads text, in the first window that shows it. */
    void click(String text) {
        for (View root : windows()) {
            for (View l : all(root, new ArrayList<>()))
                if (l instanceof AdapterView) for (int i = 0; i < ((AdapterView<?>) l).getCount(); i++)
                    if (text.equals(String.valueOf(((AdapterView<?>) l).getItemAtPosition(i)))) { ((AdapterView<?>) l).performItemClick(l, i, i); return; }
            View v = find(root, text);
            if (v != null) { clickable(v).performClick(); return; }
        }
        throw new NoSuchElementException(text);
    }

    /** "HINT TEXT", where the hint may hold spaces: the longest start that names an input (by hint, or by the label before it). */
    void type(String arg) {
        for (int at = arg.lastIndexOf(' '); at > 0; at = arg.lastIndexOf(' ', at - 1))
            for (View root : windows()) {
                List<View> views = all(root, new ArrayList<>());
                View label = find(root, arg.substring(0, at));
                for (int i = views.indexOf(label); label != null && i < views.size(); i++)
                    if (views.get(i) instanceof EditText) { ((EditText) views.get(i)).setText(arg.substring(at + 1)); return; }
            }
        throw new NoSuchElementException(arg);
    }

    static List<View> all(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return into;
        into.add(v);
        for (View c : children(v)) all(c, into);
        return into;
    }

    Activity top() { return stack.isEmpty() ? null : stack.peek().get(); }
    Dialog dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? d : null; }
    List<View> windows() { List<View> l = new ArrayList<>(); if (front() != null) l.add(front()); l.addAll(overlays()); return l; }
    View front() { return dialog() != null ? dialog().getWindow().getDecorView() : top() == null ? null : root(top()); }
    List<Notification> notifications() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }
    View widgetView() { return ((ShadowAppWidgetManager) Shadow.extract(AppWidgetManager.getInstance(app))).getViewFor(widget); }

    /** Windows a service added (the floating ball and its panel). */
    List<View> overlays() {
        List<View> l = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams && ((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) l.add(v);
        return l;
    }

    static String screen(View v) {
        StringBuilder b = new StringBuilder();
        for (View t : all(v, new ArrayList<>())) {
            if (!(t instanceof TextView)) continue;
            CharSequence s = ((TextView) t).getText(), h = ((TextView) t).getHint();
            if (t instanceof EditText) b.append("  [").append(h == null ? "" : h).append(": ").append(s).append("]\n");
            else if (s.length() > 0) b.append("  ").append(s).append('\n');
        }
        return b.toString();
    }

    void show() {
        System.out.println("activity: " + (top() == null ? "none" : top().getClass().getSimpleName()));
        if (top() != null) System.out.print(screen(root(top())));
        if (dialog() != null) System.out.print("dialog:\n" + screen(dialog().getWindow().getDecorView()));
        for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (View o : overlays()) System.out.print("overlay window:\n" + screen(o));
        for (Notification n : notifications())
            if (seen.add(n)) System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " · " + n.extras.get(Notification.EXTRA_TEXT));
        if (widget >= 0) System.out.print("widget:\n" + screen(widgetView()));
        if (a11y != null) System.out.println("auto mode: " + SgAutoService.log + " (" + SgAutoService.clicks + " actions)");
    }

    /** The view drawn as it shows, saved as a PNG file. */
    static void shot(View v, String file) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("saved " + file);
    }
}

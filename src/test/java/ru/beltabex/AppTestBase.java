/*
 * Sets up each Robolectric test against a fresh StandInServer and provides polling helpers for the
 * app's asynchronous work. startServer starts the server on a free port, points ChocoApplication's
 * static BASE_SERVER_API_URL at it and clears cookies; stopServer waits for the AsyncTask pool to
 * go idle before stopping it. waitFor is the one waiting primitive: next, secondLoadWaits and the
 * subclasses all build on it. screen turns a view tree into text that tests print and assert on.
 */
package ru.beltabex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.util.CookieManager;
import stubs.server.StandInServer;

/**
 * Runs the app as the phone would under Robolectric, against a fresh stand-in server per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    protected ChocoApplication app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is why the URL is read back from
        // server.url() rather than fixed.
        server = StandInServer.start(0);
        app = ChocoApplication.getInstance();
        // A static field, so it keeps this test's URL until the next test's startServer overwrites
        // it.
        ChocoApplication.BASE_SERVER_API_URL = server.url();
        // Clearing the store keeps a session cookie from the previous test's server out of this
        // test.
        CookieManager.getInstance().getCookieStore().removeAll();
    }

    /**
     * The app's requests still running end against this test's server first: one left retrying
     * against a stopped server would hold a thread of the AsyncTask pool for minutes.
     */
    @After
    public void stopServer() throws InterruptedException {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which is what allows
        // getActiveCount to be read here.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait is capped at 10 s; after that the server is stopped even if tasks are still
        // active.
        long end = System.currentTimeMillis() + 10000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            // Each pass runs the main-thread work that is due, so a task that hands its result to
            // the main looper is not left waiting on it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
    }

    /** Runs the main looper (the app's HTTP calls run on background threads) until cond holds. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        // Each pass of this 30 s loop does three things in order: it runs due main-looper work,
        // then tests cond, then sleeps 20 ms so background threads can move on.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the waiting early and falls through to the same failure as a
                // timeout.
                break;
            }
        }
        // assertTrue with false always fails, so reaching this line fails the test with the
        // message.
        assertTrue("timed out waiting for " + what, false);
    }

    /**
     * Two loads of one list at once: load runs, and again from another thread while the first hands
     * over its page. True when the second waited for the first to be done.
     */
    protected static boolean secondLoadWaits(Consumer<IManagerUsersCallback> load) throws InterruptedException {
        // Synchronized because both the calling thread and the second thread append to it.
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        Thread second = new Thread(() -> {
            load.accept(null);
            done.add("second");
        });
        // Id of the thread that called secondLoadWaits; the check below compares lock owners
        // against it.
        long me = Thread.currentThread().getId();
        load.accept(new IManagerUsersCallback() {
            @Override
            public int onFinish(List list) {
                second.start();
                // The condition holds once the second thread has ended (getThreadInfo returns
                // null) or is blocked on a lock this thread owns. If it ended first, done becomes
                // ["second", "first"] and the method returns false.
                waitFor("the second load to end or to wait for the first", () -> {
                    ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(second.getId());
                    return info == null || info.getLockOwnerId() == me;
                });
                done.add("first");
                return 0;
            }

            @Override
            public void onException(ChocoResponse response) {
            }
        });
        // If onFinish never ran, second was never started; join then returns at once, done stays
        // empty and the result is false.
        second.join();
        return done.equals(Arrays.asList("first", "second"));
    }

    /** Waits for the activity that 'from' starts, and creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A one-element array because the lambda can only capture an effectively final variable.
        final Intent[] started = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(), () -> {
            // getNextStartedActivity takes the intent off the queue, so each started intent is
            // seen once.
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        assertTrue("started " + started[0].getComponent(), started[0].getComponent().getClassName().equals(expected.getName()));
        // setup() drives the new activity through create, start and resume.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** A pull-to-refresh: the spinner shows and the layout's listener runs. */
    protected static void pull(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field, and setRefreshing(true) does
        // not call it, so the listener is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The visible texts and controls of an activity's screen, one per line. */
    protected static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : "") + "\n");
        dump(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE cuts off its whole subtree.
     */
    private static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // CompoundButton is tested before clickability, so a clickable CheckBox is listed as
            // "toggle", not "button".
            String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? "toggle"
                    : v.isClickable() ? "button" : "text";
            String text = t.getText().toString().trim();
            // Example: an empty EditText with hint "Email" prints as "field: (Email)".
            if (v instanceof EditText && text.isEmpty() && t.getHint() != null) {
                text = "(" + t.getHint() + ")";
            }
            // An empty plain text is skipped, but fields, toggles and buttons are listed even when
            // empty.
            if (!text.isEmpty() || !"text".equals(kind)) {
                sb.append(kind).append(": ").append(text.replace('\n', ' '))
                        .append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : "")
                        .append('\n');
            }
        } else if (v.isClickable() && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) && v.getId() != View.NO_ID) {
            // A clickable leaf that is not a TextView and has an id is listed by its resource
            // entry name.
            sb.append("control: ").append(v.getResources().getResourceEntryName(v.getId())).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb);
            }
        }
    }
}

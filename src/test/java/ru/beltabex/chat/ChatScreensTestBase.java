package ru.beltabex.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import ru.beltabex.AppTestBase;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.LongPollingClientService;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Signs in as the seeded Alex and opens the home; side-menu rows, what the screen shows, and a plain
 * HTTP client that plays a second phone (or reads the server's state as Alex).
 */
public abstract class ChatScreensTestBase extends AppTestBase {
    /**
     * Positions of rows in the drawer list, as passed to openMenu.
     */
    static final int MENU_DATING = 4, MENU_LIKES = 5, MENU_MESSAGES = 6;
    static final long ANNA = 1001, MARIA = 1002, ELENA = 1003, ALEX = 1007;

    protected UserHomeActivity home;
    protected Client alex;
    private ServiceController<LongPollingClientService> longPoll;

    @Before
    public void signIn() throws Exception {
        // These maps are static, so entries would otherwise carry over from the previous test.
        ChocoApplication.sympathyDataMap.clear();
        ChocoApplication.sympathyPageDataMap.clear();
        alex = new Client();
        alex.call("auth/login", "login", "test@example.com", "password", "test123");
        // The sign-in runs on its own thread and is joined, so it has finished before the test
        // body starts.
        Thread t = new Thread(() -> app.getAccountService().authUser("test@example.com", "test123"));
        t.start();
        t.join();
    }

    @After
    public void stopLongPoll() {
        // Null when the test never started the service.
        if (longPoll != null) {
            longPoll.destroy();
        }
    }

    protected void openHome() {
        // Splash is built fresh each time, and next waits until it starts the home screen.
        home = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), UserHomeActivity.class);
    }

    /** The host's part: Robolectric runs a service only when asked. */
    protected void startLongPoll() {
        // startCommand(0, 0) passes flags 0 and start id 0.
        longPoll = Robolectric.buildService(LongPollingClientService.class).create().startCommand(0, 0);
    }

    protected void openMenu(int position) {
        home.onResumeClickProtectionTimer = 0;
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        // fragment is a static field of UserHomeActivity; the wait holds until it is added and has
        // a view.
        waitFor("the screen of menu row " + position, () -> UserHomeActivity.fragment != null
                && UserHomeActivity.fragment.isAdded() && UserHomeActivity.fragment.getView() != null);
    }

    protected String shown() {
        return screen(home);
    }

    protected void waitShown(String text) {
        // Rebuilds the whole screen text on every pass.
        waitFor("\"" + text + "\" on the screen", () -> shown().contains(text));
    }

    /** The shown view whose text contains text. */
    protected View view(String text) {
        // The first match in depth-first child order wins.
        View v = find(home.getWindow().getDecorView(), text);
        assertTrue(text + " not shown:\n" + shown(), v != null);
        return v;
    }

    protected static View find(View v, String text) {
        // isShown is false when the view or any ancestor is not visible, so the whole subtree is
        // skipped.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view showing text, or the nearest parent that takes taps. */
    protected void tap(String text) {
        View v = view(text);
        // Climbs to the first ancestor that has a click listener or takes taps.
        while (!v.hasOnClickListeners() && !v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Scrolls the list to show position (the next frames drawn). */
    protected static void scrollTo(ListView list, int position) {
        // Idling 100 ms of looper time lets the layout passes that follow setSelection run.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void pause(long ms) {
        // The wait uses wall-clock time and waitFor keeps running the main looper, so ms above its
        // 30 s limit fails.
        long end = System.currentTimeMillis() + ms;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** Another phone (or Alex read back through the server's HTTP API): one session cookie. */
    protected class Client {
        /**
         * Only the name=value part of the last Set-Cookie seen; it is sent back on every later
         * call.
         */
        String cookie;

        /** The server's answer: {"err_code", "msg", "data"}. */
        JSONObject call(String path, String... keysAndValues) {
            try {
                // Any failure, including an error status that makes getInputStream throw, is
                // wrapped in IllegalStateException.
                return new JSONObject(request(path, keysAndValues));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private String request(String path, String... keysAndValues) throws Exception {
            StringBuilder query = new StringBuilder();
            // Arguments come in pairs, and only values are URL-encoded. Example: ("limit", "100")
            // gives "?limit=100", while an odd count fails on the missing value.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                query.append(i == 0 ? '?' : '&').append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path + query).openConnection();
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            // Reading the header sends the request. Attributes are dropped: "sid=abc; Path=/"
            // keeps "sid=abc".
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) {
                cookie = set.split(";")[0];
            }
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        }

        /** The row of uid in this account's contacts, or null. */
        JSONObject contact(long uid) {
            // Only the first 100 contacts are searched, so a uid beyond them gives null.
            org.json.JSONArray list = call("contacts", "limit", "100").optJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                if (list.optJSONObject(i).optLong("uid") == uid) {
                    return list.optJSONObject(i);
                }
            }
            return null;
        }

        /** The texts of the chat with uid, newest first. */
        String messages(long uid) {
            // At most 100 messages, one per line, in the order the server lists them.
            org.json.JSONArray list = call("messages", "uid", String.valueOf(uid), "limit", "100")
                    .optJSONObject("data").optJSONArray("messages");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.length(); i++) {
                sb.append(list.optJSONObject(i).optString("message")).append('\n');
            }
            return sb.toString();
        }
    }
}

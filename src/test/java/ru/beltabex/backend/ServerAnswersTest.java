/*
 * Tests how AccountService, HttpUtil, the cookie managers, ImageLoaderHelper and
 * LongPollingClientService handle what the server sends back. Most answers come from the
 * StandInServer set up in AppTestBase. A local HttpServer and a closed port supply answers that
 * server does not give. signedIn signs in, runs app.init and waits for the dictionaries. Server
 * switches such as dropSessions and maintenance then force the errno values the tests check.
 * Toasts, started activities and observer events depend on main-looper work, so every wait goes
 * through waitFor.
 */
package ru.beltabex.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.activeandroid.sebbia.query.Select;
import com.bumptech.glide.request.target.Target;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ru.beltabex.AppTestBase;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.LocationManager;
import ru.beltabex.ui.BlockedUserActivity;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.LoginUserActivity;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.HttpUtil;
import ru.beltabex.util.LPCookieManager;
import ru.beltabex.util.Settings;
import ru.taboo.app.R;

/**
 * What the app does with the server's answers (HttpUtil's envelope handed to AccountService), the
 * device's own account, the long-polling service's events, the stored cookies and failed image loads.
 */
public class ServerAnswersTest extends AppTestBase {

    /** Signs in (login null: as this device) and starts the app as the launcher does. */
    private AccountService signedIn(String login, String password) {
        AccountService service = app.getAccountService();
        assertTrue(service.authUser(login, password).ok);
        // init must report a signed-in user before the dictionary wait below makes sense.
        assertEquals(ChocoApplication.APP_STATUS_USER_AUTH, app.init());
        // All three dictionaries arrive asynchronously and must all be set before returning.
        waitFor("the dictionaries", () -> Settings.getConstDictionary() != null && Settings.getProfileDictionary() != null
                && Settings.getGreetingsTextDictionary() != null);
        return service;
    }

    private Intent started() {
        final Intent[] intent = new Intent[1];
        // The assignment inside the lambda stores the intent and tests it in one step;
        // shadowOf(app) sees activities started from the application context.
        waitFor("an activity started", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void lostSessionSignsInAgainAndMaintenanceIsShown() {
        // a sign-in that failed on the login screen leaves its login behind; back there, the device signed in
        Settings.setLastUserLogin("test@example.com");
        // A stored login with a wrong password must not stop signedIn(null, null) from signing in
        // as the device.
        Settings.setLastUserPassword("wrong");
        AccountService service = signedIn(null, null);
        // Kept to show that signing in again after the dropped session lands in the same device
        // account.
        long deviceUid = service.getUser().uid;
        server.dropSessions();
        // the refused call signs in again as before: the next call goes through
        assertEquals(7, service.initUser(false).errno);
        assertTrue(service.initUser(false).ok);
        assertEquals(deviceUid, service.getUser().uid);

        assertTrue(service.authUser("test@example.com", "test123").ok);
        server.dropSessions();
        assertEquals(7, service.initUser(false).errno);
        ChocoResponse again = service.initUser(false);
        // strErr is the failure message, so a refused call shows the server's reason.
        assertTrue(again.strErr.toString(), again.ok);
        assertEquals(1007, service.getUser().uid);

        // A public switch on the server; while it is on, initUser gets errno 1000 and a toast with
        // err_works_on_server_stub is shown.
        server.maintenance = true;
        assertEquals(1000, service.initUser(false).errno);
        waitFor("the maintenance toast", () -> app.getString(R.string.err_works_on_server_stub).equals(ShadowToast.getTextOfLatestToast()));
        // a city lookup that no one listens to ends with no cities
        LocationManager cities = new LocationManager(LocationManager.TYPE_FILTER_CITY);
        // Maintenance is still on at this point, so the lookup gets the same refused answer and
        // must yield an empty list rather than throw.
        cities.setNameSuggestion("Mos");
        assertTrue(cities.getLocationList(null).isEmpty());
        server.maintenance = false;
        // Switching maintenance off lets the same session go through again without a new sign-in.
        assertTrue(service.initUser(false).ok);
    }

    @Test
    public void blockedAccountOpensTheBlockedScreen() {
        // The sign-in goes through the login screen's own fields and OK button, as a user would
        // enter it.
        LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_login)).setText("blocked@example.com");
        ((EditText) login.findViewById(R.id.user_password)).setText("blocked");
        login.findViewById(R.id.login_auth_btn_ok).performClick();

        // BlockedUserActivity is started from the application context, which started() reads.
        Intent intent = started();
        assertEquals(BlockedUserActivity.class.getName(), intent.getComponent().getClassName());
        BlockedUserActivity blocked = Robolectric.buildActivity(BlockedUserActivity.class, intent).setup().get();
        String shown = screen(blocked);
        System.out.println(shown);
        assertTrue(shown, shown.contains(app.getString(R.string.str_start_write_support)));
        // Besides the screen, the app's status must switch to banned.
        assertEquals(ChocoApplication.APP_STATUS_USER_IS_BANNED, app.getApplicationStatus());
    }

    @Test
    public void deletedAccountGoesBackToTheStartWithDataCleared() {
        AccountService service = signedIn(null, null);
        // Once the account is deleted, the server answers initUser with errno 15.
        assertTrue(service.deleteAccount().ok);
        assertEquals(15, service.initUser(false).errno);

        // The local User table is emptied as well as the in-memory user.
        assertNull(new Select().from(User.class).executeSingle());
        assertNull(service.getUser());
        // The app restarts at SplashActivity, which then leads to the welcome screen, as on a new
        // device.
        Intent intent = started();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        CreateUserMasterStep1 welcome = next(splash, CreateUserMasterStep1.class);
        assertTrue(screen(welcome), welcome.findViewById(R.id.login_btn).isShown());
    }

    @Test
    public void newDeviceGetsItsAccountOnFirstUse() {
        AccountService service = app.getAccountService();
        // No sign-in has happened yet.
        assertNull(service.getUser());
        // registration's first step saves the name before any sign-in
        ArrayList<NameValuePair> name = new ArrayList<>();
        name.add(new BasicNameValuePair("name", "Kira"));
        // A profile update is the first call and creates the device's account, whose uid is kept
        // for the comparison below.
        assertTrue(service.updateUserProfile(name).ok);
        long uid = service.getUser().uid;
        assertEquals("Kira", service.getUser().name);

        // the session is lost: the device signs in to the same account
        CookieManager.getInstance().getCookieStore().removeAll();
        // null login and password sign in as this device.
        assertTrue(service.authUser(null, null).ok);
        assertEquals(uid, service.getUser().uid);
        assertEquals("Kira", service.getUser().name);
    }

    @Test
    public void storedCookiesComeBackAsSaved() throws Exception {
        URI api = new URI(server.url());
        HttpCookie lasting = new HttpCookie("remember", "1");
        // The max age of 3600 must survive saving and reading back. The cookie with an empty value
        // checks that empty values round-trip too.
        lasting.setMaxAge(3600);
        CookieManager.getInstance().getCookieStore().add(api, lasting);
        CookieManager.getInstance().getCookieStore().add(api, new HttpCookie("cleared", ""));
        // After one save, both CookieManager and LPCookieManager must return the saved values, as
        // the asserts below check.
        CookieManager.getInstance().saveCookieToPersistStorage();
        assertEquals(3600, CookieManager.getInstance().getCookieFromStorage("remember").getMaxAge());
        assertEquals("", CookieManager.getInstance().getCookieFromStorage("cleared").getValue());
        assertEquals(3600, LPCookieManager.getInstance().getCookieFromStorage("remember").getMaxAge());
        assertEquals("", LPCookieManager.getInstance().getCookieFromStorage("cleared").getValue());
    }

    /** A missing page (404) and a page that is no JSON answer the same when asked again: asked once. */
    @Test
    public void answersThatCannotChangeAreNotAskedAgain() throws Exception {
        // Synchronized because the HttpServer's handler threads append to it.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
            byte[] page = "<html></html>".getBytes(StandardCharsets.UTF_8);
            // Paths ending in "missing" get 404 and all others get 200; both carry an HTML body
            // that is not JSON.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("missing") ? 404 : 200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        web.start();
        String url = "http://localhost:" + web.getAddress().getPort() + "/api/";
        try {
            // The calls run on their own thread so that waitFor can keep running the main looper
            // meanwhile; as a daemon, a hung call cannot keep the JVM alive.
            Thread calls = new Thread(() -> {
                new HttpUtil(null).httpRequestWrapper(url + "missing", null, false);
                new HttpUtil(null).httpRequestWrapper(url + "page", null, true);
            });
            calls.setDaemon(true);
            calls.start();
            waitFor("the calls to end", () -> !calls.isAlive());
            // an upload's own fields go with it
            assertEquals(-1, new HttpUtil(null).sendMultiPart(url + "photo/add",
                    new Object[]{"album_id", "3", "file", new File("stubs/server/data/anna1.png")}, -1).errno);
            // Each path appears exactly once, and every request carries conf_id=android. The
            // upload's album_id goes into the query string, while the file does not.
            assertEquals(Arrays.asList("/api/missing?conf_id=android", "/api/page?conf_id=android",
                    "/api/photo/add?conf_id=android&album_id=3"), asked);
        } finally {
            web.stop(0);
        }
    }

    /** A row's image view reused for another user while the old image waits for its retry shows the new one. */
    @Test
    public void reusedImageViewKeepsItsNewPhoto() throws Exception {
        // A plain activity hosts a 100 × 100 image view that stands for a list row.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView row = new ImageView(activity);
        activity.setContentView(row, new ViewGroup.LayoutParams(100, 100));
        // Binding port 0 and closing the socket leaves a free port, so connections to it are
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String unreachable = "http://localhost:" + closed.getLocalPort() + "/a.jpg";
        ImageLoaderHelper images = ImageLoaderHelper.getInstance();
        // The returned Target belongs to row; its getRequest follows whatever request the view
        // currently has.
        Target<Drawable> view = images.loadAndDisplayImage(unreachable, row, 0, true, 0, null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
        // The failed load has stopped running while its retry is still pending.
        waitFor("the failed load", () -> !view.getRequest().isRunning());
        // The same view gets the test server's file: "api/" in the API URL is replaced with
        // "files/anna1.png".
        images.loadAndDisplayImage(server.url().replace("api/", "files/anna1.png"), row, 0, true, 0, null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
        waitFor("the new photo", () -> view.getRequest().isComplete());
        // Moving the main looper's clock on by 1 s lets any delayed retry of the old URL run; the
        // request must still be complete afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.getRequest().isComplete());

        // the next user has no photo: nothing is loaded
        images.loadAndDisplayImage(unreachable, row, 0, true, 0, null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
        waitFor("the failed load", () -> !view.getRequest().isRunning());
        // With an empty URL, once the same 1 s has passed, the view has no request at all.
        images.loadAndDisplayImage("", row, 0, true, 0, null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(view.getRequest());
    }

    @Test
    public void longPollingHandsAnIncomingMessageToTheObservers() throws Exception {
        AccountService service = signedIn(null, null);
        final List<JSONObject> events = new ArrayList<>();
        final Looper[] deliveredOn = new Looper[1];
        app.getLongPollingObservable().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Records the looper of the thread that delivers the event, so the test can check
                // it is the main one.
                deliveredOn[0] = Looper.myLooper();
                events.add((JSONObject) data);
            }
        });
        // the server restarted: the first poll is refused (7), and the service signs in again
        server.dropSessions();
        // Snapshot of the threads taken before the service starts, used below to recognise the
        // polling thread it creates.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<LongPollingClientService> poller = Robolectric.buildService(LongPollingClientService.class).create().startCommand(0, 1);
        // The first event the observers get must be the counters.
        waitFor("the counters", () -> !events.isEmpty() && "counters".equals(events.get(0).optString("type")));

        assertTrue(service.sendMessage(1001, "Hi Anna").ok); // Anna answers after 2 s
        final JSONObject[] answer = new JSONObject[1];
        waitFor("Anna's answer", () -> {
            // Each pass rescans every event, and the last "message" event found is kept.
            for (JSONObject e : events) {
                if ("message".equals(e.optString("type"))) answer[0] = e;
            }
            return answer[0] != null;
        });
        JSONObject event = answer[0];
        assertEquals(1001, event.getLong("uid"));
        assertEquals("Anna", event.getJSONObject("user").getString("name"));
        assertEquals("in", event.getJSONObject("message").getString("type"));
        // Observers must be called on the main looper, not on the polling thread.
        assertSame(Looper.getMainLooper(), deliveredOn[0]);

        // stopped, the loop ends with its pending request (reading the answer makes an event)
        poller.destroy();
        service.markAllMessagesAsReaded(1001);
        // Only a "long-polling" thread that was not in the snapshot counts, so threads left by
        // earlier tests do not block this wait.
        waitFor("the polling thread to end", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("long-polling".equals(t.getName()) && !before.contains(t)) return false;
            }
            return true;
        });
    }
}

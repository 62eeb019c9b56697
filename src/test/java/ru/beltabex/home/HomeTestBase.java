package ru.beltabex.home;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.beltabex.AppTestBase;
import ru.beltabex.adapter.MeetingsAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.MeetingsFragmentNew;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.taboo.app.R;

/**
 * Home, reached through the launcher after a sign-in. Seeded: Alex (test@example.com, a man looking for
 * women 18-45, one photo) sees the meetings of Maria, Anna, Elena and Olga; Ivan's meeting looks for a woman.
 */
abstract class HomeTestBase extends AppTestBase {

    /**
     * Account uids as the test server holds them.
     */
    static final long ALEX = 1007, ANNA = 1001, MARIA = 1002, IVAN = 1005;

    protected UserHomeActivity home;

    /** A new process starts with no cached meeting lists (Robolectric keeps statics between tests). */
    @Before
    public void forgetCachedMeetings() {
        ChocoApplication.meetingsDataMap.clear();
        ChocoApplication.meeteingPageDataMap.clear();
    }

    /** login null: the device's own account (no name, no photo). The side menu then takes taps at once. */
    protected UserHomeActivity signIn(String login, String password) throws Exception {
        // authUser runs on its own thread and is joined, so the account exists before the splash
        // starts.
        Thread t = new Thread(() -> app.getAccountService().authUser(login, password));
        t.start();
        t.join();
        home = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), UserHomeActivity.class);
        home.onResumeClickProtectionTimer = 0;
        return home;
    }

    protected UserHomeActivity signIn() throws Exception {
        return signIn("test@example.com", "test123");
    }

    /** Runs the main looper, its clock too (delayed posts), until cond holds. */
    protected static void until(String what, BooleanSupplier cond) {
        waitFor(what, () -> {
            // Each check advances the main looper clock by 50 ms, so delayed posts come due while
            // the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return cond.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    protected <T> T top(Class<T> type) {
        // UserHomeActivity.fragment is static. Its type is polled until the wanted screen is on
        // top.
        until(type.getSimpleName() + " on top", () -> type.isInstance(UserHomeActivity.fragment));
        return (T) UserHomeActivity.fragment;
    }

    protected String shown() {
        String s = screen(home);
        // Printed so that a failing assertion can be read against the screen's text.
        System.out.println(s);
        return s;
    }

    /** The first shown view with this id (rows repeat ids in their hidden parts). */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T shownView(View root, int id) {
        // A hidden view hides everything under it, so a match inside a hidden subtree is never
        // returned.
        if (!root.isShown()) {
            return null;
        }
        if (root.getId() == id) {
            return (T) root;
        }
        // The search is depth first, and the first shown match in child order wins. Views that are
        // not groups end the search here.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = shownView(((ViewGroup) root).getChildAt(i), id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    protected <T extends View> T shownView(int id) {
        return shownView(home.getWindow().getDecorView(), id);
    }

    /** An item of the shown screen's options menu, as the action bar builds it. */
    protected MenuItem menuItem(int id) {
        // A new MenuBuilder is made on every call and filled by the shown fragment. The result is
        // null if that fragment adds no item with this id.
        MenuBuilder menu = new MenuBuilder(home);
        UserHomeActivity.fragment.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Meetings near me (list variant), once it holds n rows. */
    protected ListView nearMe(int n) {
        ListView list = home.findViewById(R.id.meetings_list_search_near_me);
        // Waits for n items in the adapter and for the rows to be laid out, counting at most 4.
        // For n = 10 it needs 4 child rows; for n = 1 it needs 1.
        until(n + " meetings near me", () -> meetings(0).getCount() == n && list.getChildCount() >= Math.min(n, 4));
        return list;
    }

    protected MeetingsAdapter meetings(int tab) {
        MeetingsFragment f = home.getMeetingsFragment(false);
        // Tab 0 is near me. Any other value gives my meetings.
        return (tab == 0 ? f.searchNearMeAdapter : f.myMeetingsAdapter).getMeetingsAdapter();
    }

    /** What the server holds of an account. */
    protected JSONObject onServer(long uid) {
        try {
            return server.account(uid);
        } catch (Exception e) {
            // Wrapped unchecked so the call can sit inside an until lambda.
            throw new IllegalStateException(e);
        }
    }

    /** Signed in, the cards variant of meetings near me, once it shows its 4 cards. */
    protected MeetingsFragmentNew cards() throws Exception {
        useNewMeetings(true);
        signIn();
        MeetingsFragmentNew cards = top(MeetingsFragmentNew.class);
        RecyclerView view = home.findViewById(R.id.meetings_list_search_near_me);
        // Waits for all 4 items and for at least one card to be laid out.
        until("4 cards", () -> cards.searchNearMeAdapter.getItemCount() == 4 && view.getChildCount() > 0);
        return cards;
    }

    @After
    public void listMeetingsAgain() throws Exception {
        // Runs after every test, so tests that turned the cards variant on leave it off.
        useNewMeetings(false);
    }

    /** Remote config secret_new_spotlight, read afresh (the helper caches what it read). */
    protected static void useNewMeetings(boolean on) throws Exception {
        // Remote config takes the flag as the string "true" or "false".
        FirebaseRemoteConfig.getInstance().setValue(FireBaseRemoteConfigHelper.SECRET_NEW_SPOTLIGHT_KEY, String.valueOf(on));
        // The private static cache is read by name. Renaming that field breaks every test that
        // switches the variant.
        Field cache = FireBaseRemoteConfigHelper.class.getDeclaredField("alreadyGettedValuesList");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}

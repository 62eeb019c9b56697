package ru.beltabex.profile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;

import ru.beltabex.AppTestBase;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * The home screen of the seeded test@example.com (Alex, uid 1007), reached through the launcher.
 */
abstract class ProfileTestBase extends AppTestBase {

    static final long ALEX = 1007;

    protected UserHomeActivity home;

    protected void signIn() {
        // Signs the account service in first, so the launcher finds a signed-in device.
        app.getAccountService().authUser("test@example.com", "test123");
        signInAgain();
    }

    /** The launcher of a device already signed in. */
    protected void signInAgain() {
        home = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), UserHomeActivity.class);
        // the side menu ignores taps for a second after the home comes back
        long ready = System.currentTimeMillis() + 1100;
        // 1100 ms is the side menu's one second plus a margin.
        waitFor("the menu to take taps", () -> System.currentTimeMillis() > ready);
    }

    /** A row of the side menu: 0 my profile (with the settings gear), 1 VIP, 2 credits. */
    protected View menuRow(int position) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        // A new row view from the adapter, not the one on screen; its click listeners are those
        // the adapter sets.
        return drawer.getAdapter().getView(position, null, drawer);
    }

    protected void tapMenu(int position) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        drawer.performItemClick(menuRow(position), position, position);
    }

    /** Lets the clock run ms (timers, delayed posts), in steps, as the screens' own polls need. */
    protected static void idleFor(long ms) {
        // Runs in steps of 100 ms, so a time that is not a multiple of 100 is rounded up: 250 runs
        // three steps, 300 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What the server holds of Alex. */
    protected JSONObject onServer() {
        try {
            return server.account(ALEX);
        } catch (Exception e) {
            // Unchecked, so the lambdas passed to waitFor can call it.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Opens settings from the gear on the first side-menu row and drives its ExpandableListView by
 * group position. Groups 1 and 2 are push toggles, 3 is the notifications switch, 5 the
 * subscriptions link, 7 support and 8 delete account. row scrolls a group into view and waits for
 * its view, because the list only has views for visible positions. Push taps are checked through
 * the server's notifications object and links through the next started intent. Deletion is checked
 * along the splash-to-welcome path, through the server flag, the account service and the local
 * User table.
 */
package ru.beltabex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.ProfileSettingsFragment;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Job 16: settings: push toggles, the notifications switch, the subscriptions and support links,
 * delete account.
 */
public class SettingsTest extends ProfileTestBase {

    private ExpandableListView openSettings() {
        signIn();
        menuRow(0).findViewById(R.id.profile_settings).performClick();
        waitFor("settings", () -> UserHomeActivity.fragment instanceof ProfileSettingsFragment);
        return home.findViewById(R.id.profile_settings_list);
    }

    /** The row of a group, scrolled into view. */
    private View row(ExpandableListView list, int group) {
        // The scroll is laid out on the main looper, which is why the wait below idles it between
        // attempts.
        list.setSelection(group);
        // A one-element array lets the lambda hand the found view back.
        View[] found = new View[1];
        waitFor("settings row " + group, () -> {
            idleFor(100);
            // getChildAt takes an index among visible children, so the first visible position is
            // subtracted. With group 8 and position 5 first visible, this is child 3. An index
            // outside the visible range gives null, and the wait tries again.
            found[0] = list.getChildAt(group - list.getFirstVisiblePosition());
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void pushToggleCyclesAndServerHoldsIt() throws Exception {
        ExpandableListView list = openSettings();
        // The test treats full opacity of the push row as a sign that its toggle is enabled and
        // ready to be tapped.
        waitFor("the push rows enabled", () -> {
            idleFor(100);
            return row(list, 1).getAlpha() == 1f;
        });
        System.out.println(screen(home));
        // The first tap gives push_notify 1 with push_sound 0, and the second tap on the same row
        // turns on sound.
        row(list, 1).findViewById(R.id.push_status).performClick();
        waitFor("push on, no sound", () -> onServer().optJSONObject("notifications").optInt("push_notify") == 1);
        assertEquals(0, onServer().getJSONObject("notifications").getInt("push_sound"));
        row(list, 1).findViewById(R.id.push_status).performClick();
        waitFor("push with sound", () -> onServer().optJSONObject("notifications").optInt("push_sound") == 1);
        // the likes row keeps its own bit
        row(list, 2).findViewById(R.id.push_status).performClick();
        // push_notify is a bit set: row 1 is value 1 and row 2 adds 2, so 1 | 2 = 3. push_sound
        // stays 1.
        waitFor("likes on too", () -> onServer().optJSONObject("notifications").optInt("push_notify") == 3);
        assertEquals(1, onServer().getJSONObject("notifications").getInt("push_sound"));
    }

    @Test
    public void notificationsSwitchSubscriptionsAndSupportOpenTheirPages() {
        ExpandableListView list = openSettings();
        // The link targets read the constants dictionary, which holds support_url, so the taps
        // wait until it is loaded.
        waitFor("the constants", () -> ChocoApplication.constantDictionary != null);
        row(list, 3).findViewById(R.id.toggle_enable_notifications).performClick();
        // The switch does not change a setting in place; it opens the system details page for the
        // app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        row(list, 5).findViewById(R.id.go_subscriptions_btn).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions?package=ru.taboo.app", play.getDataString());
        row(list, 7).findViewById(R.id.text_group_2).performClick();
        Intent support = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // Only the suffix is checked, because the address starts with the fake server's own URL.
        assertTrue(support.getDataString(), support.getDataString().endsWith("/files/support.html"));
    }

    @Test
    public void deleteAccountLandsOnWelcomeAndServerAccountIsGone() throws Exception {
        ExpandableListView list = openSettings();
        View delete = row(list, 8);
        System.out.println(screen(home));
        // button_exit in group 8 opens a confirmation, and only its positive button deletes the
        // account.
        delete.findViewById(R.id.button_exit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion the app goes back through the launcher, which with no user opens the
        // welcome screen.
        SplashActivity splash = next(home, SplashActivity.class);
        CreateUserMasterStep1 welcome = next(splash, CreateUserMasterStep1.class);
        System.out.println(screen(welcome));
        assertTrue(home.isFinishing());
        assertTrue(onServer().getBoolean("is_deleted"));
        assertNull(app.getAccountService().getUser());
        // The local User table is emptied as well, so a restart cannot reuse the deleted account.
        assertNull(new com.activeandroid.sebbia.query.Select().from(User.class).executeSingle());
    }
}

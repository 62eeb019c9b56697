/*
 * Drives the home screen's side menu under Robolectric. After a sign-in it opens the drawer and
 * checks the signed-in header and the row labels in the rendered screen text. It then taps rows
 * one at a time and waits each time for the matching fragment to come on top. The screens it
 * opened become a stack, so the closing back presses come down that stack in reverse until one
 * more press finishes the activity.
 */
package ru.beltabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.core.view.GravityCompat;

import org.junit.Test;

import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.ui.DatingsFragment;
import ru.beltabex.ui.LPDrawer;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.ProfileSettingsFragment;
import ru.beltabex.ui.SympathyFragment;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.taboo.app.R;

/**
 * Job 4: the side menu shows who is signed in and switches screens; back walks the stack down.
 */
public class HomeMenuTest extends HomeTestBase {

    @Test
    public void sideMenuShowsUserAndSwitchesScreens() throws Exception {
        signIn();
        top(MeetingsFragment.class);
        LPDrawer drawer = home.findViewById(R.id.drawer_layout);
        ListView menu = home.findViewById(R.id.drawer_list);
        // Robolectric draws no frames, so the menu's slide is skipped: opened and closed at once
        drawer.openDrawer(GravityCompat.START, false);
        // The list holds the header at child 0 and six rows, seven in all, so the screen text is
        // read only once every child is laid out.
        until("the menu rows", () -> menu.getChildCount() == 7);
        String shown = shown();
        // The header shows the signed-in account with its settings control, the VIP and Credits
        // rows, and a credit balance of 0.
        assertTrue(shown, shown.contains("text: My profile\ncontrol: profile_settings\ntext: Get VIP\ntext: Credits\ntext: 0\n"));
        assertTrue(shown, shown.contains("text: Meetings\ntext: Dating\ntext: Likes\ntext: Messages\n"));

        // Indexed by the list position that is tapped. Children 0 and 2 hold null because the loop
        // never taps them; the header at 0 is tapped through its own inner views further down.
        Class<?>[] screens = {null, SubscriptionsVIPFragment.class, null, MeetingsFragment.class, DatingsFragment.class,
                SympathyFragment.class, ContactsFragment.class};
        // VIP comes first and Meetings last, so the back presses meet Meetings just below My
        // profile and VIP at the bottom.
        for (int row : new int[]{1, 4, 5, 6, 3}) {
            drawer.openDrawer(GravityCompat.START, false);
            // The row's own position serves as both position and id, as a real tap on that child
            // would report them.
            menu.performItemClick(menu.getChildAt(row), row, row);
            top(screens[row]);
        }
        drawer.openDrawer(GravityCompat.START, false);
        // The header has two separate click targets: the profile area opens my profile, and the
        // settings control opens the settings screen.
        menu.getChildAt(0).findViewById(R.id.profile_container).performClick();
        top(MyProfileFragment.class);
        drawer.openDrawer(GravityCompat.START, false);
        menu.getChildAt(0).findViewById(R.id.profile_settings).performClick();
        top(ProfileSettingsFragment.class);
        assertTrue(shown().endsWith("text: Settings\n"));

        // the meetings were brought up from under the VIP offer: back goes the other way down
        for (Class<?> under : new Class<?>[]{MyProfileFragment.class, MeetingsFragment.class, ContactsFragment.class,
                SympathyFragment.class, DatingsFragment.class, SubscriptionsVIPFragment.class}) {
            drawer.closeDrawer(GravityCompat.START, false);
            home.onBackPressed();
            top(under);
        }
        // Six presses leave the VIP offer on top, and the activity is still running.
        assertEquals(false, home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}

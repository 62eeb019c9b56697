/*
 * Covers another user's profile, the photo viewer and the per-user menu, all driven against the
 * test server after a sign-in. Each test reaches a user through the meetings list or cards, acts
 * through a shown view, options-menu item or menu fragment, and then reads the server's liked,
 * reports or blocks arrays for that account. openMaria and choose are the shared paths. choose
 * waits for the child fragment tagged "user_menu" to appear, taps the row whose text matches, and
 * then waits for that fragment to go.
 */
package ru.beltabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.sebbia.query.Select;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.CurrentChatFragment;
import ru.beltabex.ui.LPDrawer;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.MeetingsFragmentNew;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.UserViewPhotosFragment;
import ru.taboo.app.R;

/**
 * Jobs 8, 9 and 19: another user's profile, the photo viewer, the user menu (report, block, unblock).
 */
public class OtherUserTest extends HomeTestBase {

    @Test
    public void profileShowsDetailsMeetingsLikeAndChat() throws Exception {
        openMaria();
        until("the like button", () -> shownView(R.id.do_like_button) != null);
        String shown = shown();
        // Maria's profile counts two photos, and its pager holds the same two pages.
        assertTrue(shown, shown.contains("text: Photos\ntext: 2\n"));
        assertTrue(shown, shown.contains("text: Maria\n"));
        assertTrue(shown, shown.contains("text: Meetings\ntext: Looking for a man, 28–45\ntext: Cinema tonight?\n"));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.otheruser_photoalbum_view_pager)).getAdapter().getCount());

        shownView(R.id.do_like_button).performClick();
        // The server must record Maria alone as liked, and the like button must disappear.
        until("the like on the server", () -> onServer(ALEX).optJSONArray("liked").toString().equals("[" + MARIA + "]")
                && shownView(R.id.do_like_button) == null);
        shownView(R.id.chat_button).performClick();
        // The chat that opens is with Maria.
        assertEquals(MARIA, top(CurrentChatFragment.class).getOtherUser().uid);
    }

    @Test
    public void reportFromProfileReportsOnceBlocksAndLeaves() throws Exception {
        openMaria();
        home.onOptionsItemSelected(menuItem(OtherUserProfileFragment.MENU_ID_ABUSE_USER));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        top(MeetingsFragment.class);
        // With Maria blocked, three of the four seeded meetings remain, and hers is gone.
        nearMe(3);
        assertFalse(shown().contains("Looking for a man, 28–45"));
        // A single confirmation records Maria once in reports and once in blocks.
        assertEquals("[" + MARIA + "]", onServer(ALEX).getJSONArray("reports").toString());
        assertEquals("[" + MARIA + "]", onServer(ALEX).getJSONArray("blocks").toString());
    }

    @Test
    public void cardMenuBlocksAndUnblocks() throws Exception {
        MeetingsFragmentNew cards = cards();
        RecyclerView view = home.findViewById(R.id.meetings_list_search_near_me);
        long uid = cards.searchNearMeAdapter.getItem(0).parentUser.uid;
        // The card's report button opens the user menu, and its Block option only blocks.
        view.getChildAt(0).findViewById(R.id.report_btn).performClick();
        choose(cards, "Block");
        // The block is recorded only when the server lists this uid and the cards drop to three;
        // no report is sent.
        until("the block", () -> onServer(ALEX).optJSONArray("blocks").toString().equals("[" + uid + "]")
                && cards.searchNearMeAdapter.getItemCount() == 3);
        assertEquals(0, onServer(ALEX).getJSONArray("reports").length());

        // the list no longer shows them; the stored user, marked blocked, has the menu offer to unblock
        OtherUser blocked = new Select().from(OtherUser.class).where("uid = ?", uid).executeSingle();
        // Given the stored blocked user, the fragment offers Unblock instead of Block.
        cards.onUserAbuse(blocked);
        choose(cards, "Unblock");
        // The unblock empties the server's blocks and clears the stored flag.
        until("the unblock", () -> onServer(ALEX).optJSONArray("blocks").length() == 0 && !blocked.isBlocked);
    }

    @Test
    public void viewerShowsCardAndMyPhotos() throws Exception {
        useNewMeetings(true);
        try {
            signIn();
            MeetingsFragmentNew cards = top(MeetingsFragmentNew.class);
            RecyclerView view = home.findViewById(R.id.meetings_list_search_near_me);
            until("Maria's card", () -> cards.searchNearMeAdapter.getItemCount() == 4 && view.getChildCount() > 0
                    && cards.searchNearMeAdapter.getItem(0).parentUser.uid == MARIA);
            RecyclerView pages = view.getChildAt(0).findViewById(R.id.meeting_loop_item_container);
            View photo = null;
            // The card's inner pager is scrolled a third of its width at a time, up to twelve
            // steps, until a holder of class PhotoVH is visible.
            for (int i = 0; i < 12 && photo == null; i++, pages.scrollBy(pages.getWidth() / 3, 0)) {
                for (int p = 0; p < pages.getChildCount(); p++) {
                    if (pages.getChildViewHolder(pages.getChildAt(p)).getClass().getSimpleName().equals("PhotoVH")) {
                        photo = pages.getChildAt(p);
                    }
                }
            }
            photo.performClick();
            top(UserViewPhotosFragment.class);
            // The viewer opens on the first of Maria's two photos.
            until("the viewer", () -> screen(home).endsWith("text: 1 / 2\ntext: Maria\n"));
            assertEquals(2, ((ViewPager) shownView(R.id.user_photos_view_pager)).getAdapter().getCount());

            LPDrawer drawer = home.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            ListView menu = home.findViewById(R.id.drawer_list);
            until("the menu", () -> menu.getChildCount() > 0);
            menu.getChildAt(0).findViewById(R.id.profile_container).performClick();
            top(MyProfileFragment.class);
            drawer.closeDrawer(GravityCompat.START, false);
            GridView grid = shownView(R.id.gridview);
            // The grid waits for two children, and the test taps child 1.
            until("my photo", () -> grid.getChildCount() == 2);
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            top(UserViewPhotosFragment.class);
            // The viewer shows Alex's only photo.
            until("my photo in the viewer", () -> screen(home).endsWith("text: 1 / 1\ntext: Alex\n"));
        } finally {
            useNewMeetings(false);
        }
    }

    private void openMaria() throws Exception {
        signIn();
        ListView list = nearMe(4);
        int row = 0;
        // The scan assumes Maria's meeting is among the four loaded rows; her row number in the
        // adapter is then used as the list child.
        while (meetings(0).getItem(row).parentUser.uid != MARIA) {
            row++;
        }
        // The child index matches the adapter row because nearMe waits until all four rows are
        // laid out.
        list.getChildAt(row).performClick();
        top(OtherUserProfileFragment.class);
    }

    /** Taps an option of the user menu the cards fragment shows. */
    private void choose(Fragment host, String option) {
        // The fragment has to exist and also have a view before its rows can be read.
        until("the user menu", () -> host.getChildFragmentManager().findFragmentByTag("user_menu") != null
                && host.getChildFragmentManager().findFragmentByTag("user_menu").getView() != null);
        ViewGroup rows = (ViewGroup) host.getChildFragmentManager().findFragmentByTag("user_menu").getView();
        String options = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each text row's label is collected, followed by a semicolon, to build the
            // assertion's message and check.
            options += row instanceof TextView ? ((TextView) row).getText() + ";" : "";
            if (row instanceof TextView && option.equals(((TextView) row).getText().toString())) {
                row.performClick();
            }
        }
        // The wanted option has to be one of the menu's rows, so a missing option fails here
        // instead of timing out later.
        assertTrue(options, options.contains(option + ";"));
        until("the menu closed", () -> host.getChildFragmentManager().findFragmentByTag("user_menu") == null);
    }
}

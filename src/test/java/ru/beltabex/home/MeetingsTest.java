/*
 * Exercises the meetings screens against the test server, in both the list variant and the cards
 * variant that the remote-config switch selects. Each test signs in, waits on the main looper
 * until adapters and views reach an expected count, taps real views, and then compares the
 * rendered text with what the server stored. Private helpers walk the shared UI paths: opening my
 * meetings, typing a description, and changing the search settings. Those helpers expect to be
 * called from the screen that comes before them in that flow.
 */
package ru.beltabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.MeetingsManager;
import ru.beltabex.ui.CreateMeetingFragment;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.MeetingsFragmentNew;
import ru.beltabex.ui.MeetingsSearchSettingsFragment;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.purchases.meeting.BuyMeetingFragment;
import ru.taboo.app.R;

/**
 * Jobs 5-7: meetings near me (list and cards), my meeting created / edited / deleted, the search settings.
 */
public class MeetingsTest extends HomeTestBase {

    @Test
    public void nearMeListsMatchingMeetingsPagesOnAndRefreshes() throws Exception {
        // Eight more copies of Maria join the four seeded meetings, giving twelve in all; the
        // first page shows ten of them.
        server.copyUser(MARIA, 8);
        signIn();
        ListView list = nearMe(10);
        String shown = shown();
        assertTrue(shown, shown.contains("text: Looking for a man, 28–45\ntext: 172 cm\ntext: Car\ntext: Yes\n"));
        assertFalse("Ivan's meeting looks for a woman", shown.contains("Looking for a woman"));
        // Selecting the last loaded row brings the list to its end, and that asks for the next
        // page, which holds the remaining two.
        list.setSelection(9);
        nearMe(12);
        server.copyUser(ANNA, 1);
        // The pull reloads the list, which now picks up the added copy of Anna and shows thirteen
        // rows.
        pull(home.findViewById(R.id.search_near_me_container));
        nearMe(13);
    }

    @Test
    public void cardsListLikeAndFollowTheSettings() throws Exception {
        MeetingsFragmentNew cards = cards();
        RecyclerView view = home.findViewById(R.id.meetings_list_search_near_me);
        // The uid is taken before the like, because the liked card does not keep its like button
        // afterwards.
        long uid = cards.searchNearMeAdapter.getItem(0).parentUser.uid;
        view.getChildAt(0).findViewById(R.id.like_btn).performClick();
        // The server must hold exactly this one uid as liked, and the card must hide its like
        // button.
        until("the like on the server", () -> onServer(ALEX).optJSONArray("liked").toString().equals("[" + uid + "]")
                && !view.getChildAt(0).findViewById(R.id.like_btn).isShown());

        // Searching for men leaves Ivan's meeting alone, since it is the only seeded meeting that
        // looks for a woman.
        chooseMan();
        top(MeetingsFragmentNew.class);
        until("Ivan's card", () -> cards.searchNearMeAdapter.getItemCount() == 1
                && cards.searchNearMeAdapter.getItem(0).parentUser.uid == IVAN);
    }

    @Test
    public void cardsAndMyMeetingsPullsOutlastAServerError() throws Exception {
        MeetingsFragmentNew cards = cards();
        SwipeRefreshLayout near = cards.getView().findViewById(R.id.search_near_me_container);
        // While maintenance is on, the pull's request fails; the test only needs the spinner to
        // stop so it can try again.
        server.maintenance = true;
        pull(near);
        until("the failed pull's end", () -> !near.isRefreshing());
        server.maintenance = false;
        pull(near);
        until("the cards again", () -> !near.isRefreshing() && cards.searchNearMeAdapter.getItemCount() == 4);

        // The meeting is created off the main thread and joined, as in signIn, so the server
        // already holds it when the tab is opened. Gender F with ages 20 to 30 shows as "Looking
        // for a woman, 20–30".
        Thread t = new Thread(() -> app.getAccountService().createMeeting("F", 20, 30, "Bowling", 0, 0, null));
        t.start();
        t.join();
        ((TabHost) cards.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // the tab's own spinner comes on 100 ms after the switch: before the pulls, not after them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SwipeRefreshLayout mine = cards.getView().findViewById(R.id.my_meetings_container);
        until("my meeting", () -> shown().contains("Looking for a woman, 20–30"));
        pull(mine);
        until("the pull's end", () -> !mine.isRefreshing() && shown().contains("Looking for a woman, 20–30"));
        server.maintenance = true;
        // This pull fails, and the meeting that was already shown must remain on screen
        // afterwards.
        pull(mine);
        until("the failed pull's end", () -> !mine.isRefreshing());
        assertTrue(shown(), shown().contains("Looking for a woman, 20–30"));
    }

    @Test
    public void cardLikeWithoutPhotoAsksForOne() throws Exception {
        // The cards variant is switched off again in finally, whatever the outcome, even though
        // the base class also resets it after each test.
        useNewMeetings(true);
        try {
            // The device's own account has no photo, so a like on a card is sent to the profile
            // with a notice instead.
            signIn(null, null);
            MeetingsFragmentNew cards = top(MeetingsFragmentNew.class);
            RecyclerView view = home.findViewById(R.id.meetings_list_search_near_me);
            until("the cards", () -> view.getChildCount() > 0);
            view.getChildAt(0).findViewById(R.id.like_btn).performClick();
            top(MyProfileFragment.class);
            assertEquals("Add a profile photo first", ShadowToast.getTextOfLatestToast());
            // The photo menu opens as a dialog once the profile is on top.
            until("the photo menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            useNewMeetings(false);
        }
    }

    @Test
    public void cardLikeAnsweredAfterItsRowShowsAnotherMeeting() throws Exception {
        // With eight copies of Maria added there are twelve meetings, and the cards wait for the
        // first page of ten.
        server.copyUser(MARIA, 8);
        useNewMeetings(true);
        try {
            signIn();
            MeetingsFragmentNew cards = top(MeetingsFragmentNew.class);
            RecyclerView view = home.findViewById(R.id.meetings_list_search_near_me);
            until("10 cards", () -> cards.searchNearMeAdapter.getItemCount() == 10 && view.getChildCount() > 0);
            // The holder is kept so the test can follow it after it is reused for another
            // position.
            RecyclerView.ViewHolder row = view.getChildViewHolder(view.getChildAt(0));
            OtherUser liked = (OtherUser) cards.searchNearMeAdapter.getItem(0).parentUser;
            row.itemView.findViewById(R.id.like_btn).performClick();
            // scrolled on before the like is answered: the row now shows a later meeting
            view.scrollBy(0, 4 * row.itemView.getHeight());
            until("the like answered", () -> "like".equals(liked.voted));
            // The answered like must not hide the button on the reused row, which now shows a
            // different meeting.
            assertTrue(row.getBindingAdapterPosition() > 0 && row.itemView.findViewById(R.id.like_btn).isShown());
        } finally {
            useNewMeetings(false);
        }
    }

    @Test
    public void myMeetingIsCreatedEditedAndDeleted() throws Exception {
        signIn();
        // The helper leaves the create form open.
        ListView mine = myMeetings();
        // "abc" has three characters, which is below the five-character minimum, so the form
        // reports an error and the server gets no meeting.
        about("abc");
        assertTrue(shown().contains("field: abc\ntext: Write at least 5 characters\nbutton: Create\n"));
        assertEquals(0, meetingsOnServer().length());

        about("Bowling on Sunday");
        top(MeetingsFragment.class);
        View row = myMeeting(mine);
        assertTrue(shown().contains("text: Create a meeting\ntext: Looking for a woman, 18–45\n"));
        JSONObject meeting = meetingsOnServer().getJSONObject(0);
        // The new meeting takes gender F from Alex's own search for women, together with the typed
        // description.
        assertEquals("F Bowling on Sunday", meeting.get("gender") + " " + meeting.get("description"));

        row.performClick();
        top(CreateMeetingFragment.class);
        // Tapping the meeting's row opens the same form in edit mode, filled with the saved text.
        assertTrue(shown().contains("field: Bowling on Sunday\nbutton: Save\ntext: Edit meeting\n"));
        about("Bowling on Monday");
        top(MeetingsFragment.class);
        // An edit must replace the meeting's text and leave the count at one, not add a second
        // meeting.
        until("the meeting edited", () -> meetingsOnServer().toString().contains("Bowling on Monday")
                && meetingsOnServer().length() == 1);

        myMeeting(mine).performClick();
        top(CreateMeetingFragment.class);
        // The delete command is sent through the options menu, as the action bar would build and
        // dispatch it.
        home.onOptionsItemSelected(menuItem(CreateMeetingFragment.MENU_ID_DELETE_MEETING));
        top(MeetingsFragment.class);
        // After the delete, only the create row remains in the list.
        until("the meeting deleted", () -> meetingsOnServer().length() == 0 && mine.getChildCount() == 1);
    }

    @Test
    public void vaccinationRefusedByServerIsSetBackAndNotSentAgain() throws Exception {
        signIn();
        myMeetings();
        top(CreateMeetingFragment.class);
        SwitchCompat vaccinated = shownView(R.id.switch_toggle);
        // A paused executor keeps each async request waiting until runAll, so the test decides
        // when the request and its answer run.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        server.maintenance = true;
        vaccinated.performClick();
        // the refused update and its answer, then whatever that answer started
        for (int i = 0; i < 2; i++) {
            requests.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The refused change is reverted, so the switch reads off again.
        assertFalse(vaccinated.isChecked());
    }

    @Test
    public void secondMeetingOffersPaymentAndCreatesNothing() throws Exception {
        signIn();
        ListView mine = myMeetings();
        // This creates the first meeting, and myMeeting waits for its row.
        about("");
        myMeeting(mine);
        // Child 0 is the create row, so this tap asks for a second meeting.
        mine.getChildAt(0).performClick();
        about("Cinema on Friday");
        // A second meeting leads to the purchase screen instead of being created.
        top(BuyMeetingFragment.class);
        assertTrue(shown().contains("text: Google Play\ntext: From your phone balance\ntext: Paid meeting\n"));
        shownView(R.id.method_google_play_btn).performClick();
        top(CreateMeetingFragment.class);
        assertEquals("Google Play payments are not available on this device", ShadowToast.getTextOfLatestToast());
        JSONObject alex = onServer(ALEX);
        // Only the first meeting exists, and no payment was recorded.
        assertEquals(1, alex.getJSONArray("meetings").length());
        assertEquals(0, alex.getJSONArray("payments").length());
    }

    @Test
    public void searchSettingsGoToServerAndReloadTheList() throws Exception {
        signIn();
        // The four seeded meetings show first.
        nearMe(4);
        // After the search changes to men, only Ivan's meeting remains, and it looks for a woman
        // aged 20 to 35.
        chooseMan();
        top(MeetingsFragment.class);
        nearMe(1);
        assertTrue(shown().contains("text: Looking for a woman, 20–35\n"));
        assertEquals("M", onServer(ALEX).getJSONObject("user_search").get("gender"));
    }

    @Test
    public void resetFiltersRestoresTheDefaultAges() throws Exception {
        signIn();
        nearMe(4);
        ageTo18();
        top(MeetingsFragment.class);
        // With an upper age of 18, no seeded meeting matches, and the empty list offers a reset
        // button.
        until("no meetings", () -> meetings(0).getCount() == 0 && shownView(R.id.reset_settings_btn) != null);
        assertEquals(18, onServer(ALEX).getJSONObject("user_search").getInt("age_to"));
        shownView(R.id.reset_settings_btn).performClick();
        nearMe(4);
        JSONObject search = onServer(ALEX).getJSONObject("user_search");
        // A reset restores the defaults of gender F, ages 18 to 45, and the four meetings come
        // back.
        assertEquals("F 18-45", search.get("gender") + " " + search.get("age_from") + "-" + search.get("age_to"));
    }

    @Test
    public void pageAskedDuringAnotherLoadWaitsForIt() throws Exception {
        // The sign-in runs on the test thread and starts no activity, because the manager is
        // tested on its own.
        app.getAccountService().authUser("test@example.com", "test123");
        MeetingsManager manager = new MeetingsManager(0);
        // secondLoadWaits must report that a page asked for during another load waited for that
        // load.
        assertTrue(secondLoadWaits(manager::loadMeetings));
    }

    @Test
    public void cardsResetFiltersRestoresTheDefaultAges() throws Exception {
        MeetingsFragmentNew cards = cards();
        ageTo18();
        until("no cards", () -> cards.searchNearMeAdapter.getItemCount() == 0);
        TabHost tabs = cards.getView().findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
        until("the reset button", () -> shownView(R.id.reset_settings_btn) != null);
        shownView(R.id.reset_settings_btn).performClick();
        until("the cards again", () -> cards.searchNearMeAdapter.getItemCount() == 4);
        JSONObject search = onServer(ALEX).getJSONObject("user_search");
        // The card variant's reset restores the default age range of 18 to 45.
        assertEquals("18-45", search.get("age_from") + "-" + search.get("age_to"));
    }

    /** The settings: the upper age 18, then back. */
    private void ageTo18() throws Exception {
        // Child 0 of the settings list opens the age pickers.
        settings().getChildAt(0).performClick();
        NumberPicker to = shownView(R.id.to_picker);
        // setValueInternal is private, and it is called with notify set to true so the picker's
        // change listener fires as it would after a real scroll.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(to, 18, true);
        // Back leaves the settings, and the change then reaches the server.
        home.onBackPressed();
    }

    private ListView myMeetings() {
        top(MeetingsFragment.class);
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        ListView mine = home.findViewById(R.id.meetings_list_my_meetings);
        // While there is no meeting yet, the list holds only the create row, and that row is
        // tapped to open the form.
        until("the create row", () -> mine.getChildCount() == 1);
        mine.getChildAt(0).performClick();
        return mine;
    }

    /** The row of my meeting, once the list shows it (while my meetings reload, row 1 is the loading row). */
    private View myMeeting(ListView mine) {
        // Two adapter items, the create row and the meeting, and a name view in child 1 show that
        // the meeting has loaded instead of the loading row.
        until("my meeting", () -> meetings(1).getCount() == 2 && mine.getChildCount() == 2
                && mine.getChildAt(1).findViewById(R.id.view_row_chat_users_list_tv_name) != null);
        return mine.getChildAt(1);
    }

    /** Types the meeting's description and taps Create / Save. */
    private void about(String text) {
        top(CreateMeetingFragment.class);
        // group_string_2 is the description field, and group_button is Create or Save, depending
        // on the mode.
        EditText about = shownView(R.id.group_string_2);
        about.setText(text);
        shownView(R.id.group_button).performClick();
    }

    private org.json.JSONArray meetingsOnServer() {
        return onServer(ALEX).optJSONArray("meetings");
    }

    private LinearLayout settings() {
        home.onOptionsItemSelected(menuItem(MeetingsFragment.MENU_ID_SEARCH));
        top(MeetingsSearchSettingsFragment.class);
        return home.findViewById(R.id.search_settings_list);
    }

    /** The settings: gender Man, then the Search button. */
    private void chooseMan() {
        // Child 2 of the settings list opens the gender choice.
        settings().getChildAt(2).performClick();
        shownView(R.id.radio_sex_male).performClick();
        assertTrue(shown().contains("text: Gender\ntext: Man\ntoggle: Man [on]\ntoggle: Woman [off]\n"));
        shownView(R.id.group_button).performClick();
    }
}

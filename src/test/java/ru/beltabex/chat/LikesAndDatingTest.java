/*
 * Covers the likes tabs and the dating cards with real touches on the home screen, checking the
 * server's likes and dating answers after each action. The likes test switches tabs through the
 * TabHost and pulls to refresh while the server is in maintenance. The cards test waits for the
 * downloaded photo, likes by dragging, passes by button and then picks an options item. The last
 * test hands SympathyManager's loadUsers to a shared helper that checks a second page request made
 * during a load. The drag and card helpers work on the dating_cards_container, where the last
 * child is the top card.
 */
package ru.beltabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ru.beltabex.manager.SympathyManager;
import ru.taboo.app.R;

/**
 * Job 12, the likes tabs, and job 13, the dating cards: like, pass and undo.
 */
public class LikesAndDatingTest extends ChatScreensTestBase {

    @Test
    public void likedAndMutualTabs() throws Exception {
        // Alex likes Elena and Anna. Only Anna's like is mutual, so tab 0 shows both and tab 1
        // shows only Anna.
        alex.call("likes/set", "uid", String.valueOf(ELENA), "like", "1");
        alex.call("likes/set", "uid", String.valueOf(ANNA), "like", "1");
        openHome();
        openMenu(MENU_LIKES);
        waitShown("Elena, 28");
        assertTrue(shown(), shown().contains("Anna, 31"));

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitShown("Anna, 31");
        assertFalse(shown(), shown().contains("Elena"));

        // a pull while the server is down keeps the list
        server.maintenance = true;
        SwipeRefreshLayout mutual = home.findViewById(R.id.mutual_container);
        // With the server in maintenance the pull fails, and the wait is on the refresh spinner
        // stopping before the list is checked.
        pull(mutual);
        waitFor("the pull's end", () -> !mutual.isRefreshing());
        assertTrue(shown(), shown().contains("Anna, 31"));
    }

    @Test
    public void cardsLikePassAndUndo() {
        openHome();
        openMenu(MENU_DATING);
        waitFor("two cards", () -> cards().getChildCount() == 2);
        // the photo fades in over the stub (Glide's cross-fade), made from the downloaded file
        waitFor("the top card's photo", () -> {
            Drawable photo = ((ImageView) top().findViewById(R.id.user_photo)).getDrawable();
            return photo instanceof TransitionDrawable && !shadowOf(((BitmapDrawable) ((TransitionDrawable) photo)
                    .getDrawable(1)).getBitmap()).getDescription().contains("resource:");
        });

        // Dragging 400 px to the right likes the top card. The server's likes of type 0 then name
        // Anna, so she was on top.
        drag(top(), 400);
        waitFor("the like on the server", () -> alex.call("likes", "type", "0").toString().contains("\"name\":\"Anna\""));
        home.findViewById(R.id.dating_dislike_btn).performClick();
        // Pass by button: the server's dating answer no longer offers Maria, who was the card
        // under Anna.
        waitFor("the pass on the server", () -> !alex.call("dating").toString().contains("\"name\":\"Maria\""));
        assertEquals(View.VISIBLE, top().findViewById(R.id.dating_card_distance).getVisibility());
        assertTrue(shown(), shown().contains("635 km"));

        // The options item with id 1 acts at once, with no wait. It hides the distance on the top
        // card, while the card below it, child 0, keeps its distance shown.
        home.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(View.INVISIBLE, top().findViewById(R.id.dating_card_distance).getVisibility());
        assertEquals(View.VISIBLE, cards().getChildAt(0).findViewById(R.id.dating_card_distance).getVisibility());
    }

    @Test
    public void likesPageAskedDuringAnotherLoadWaitsForIt() throws Exception {
        SympathyManager manager = new SympathyManager(SympathyManager.TYPE_I_LIKED);
        // A TYPE_I_LIKED manager's page load must hold back while another load is under way.
        assertTrue(secondLoadWaits(manager::loadUsers));
    }

    /** A finger drags the card dx pixels sideways and lets go. */
    private void drag(View card, float dx) {
        int[] at = new int[2];
        card.getLocationOnScreen(at);
        float x = at[0] + card.getWidth() / 2f, y = at[1] + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View decor = home.getWindow().getDecorView();
        // Four moves of dx/4, 20 ms apart, then a lift at dx. For dx 400 the finger passes 100,
        // 200, 300 and 400 px.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private ViewGroup cards() {
        return home.findViewById(R.id.dating_cards_container);
    }

    private View top() {
        // The last child is drawn on top, so it is the top card, and child 0 lies at the bottom.
        return cards().getChildAt(cards().getChildCount() - 1);
    }
}

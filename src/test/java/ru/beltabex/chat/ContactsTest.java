/*
 * Tests the contact list and chats with a second account, all driven through touches and waits on
 * the main looper. Extra accounts are Client instances that sign in by device id and act on the
 * server directly, standing for other phones. The tests check both the rows on screen and the
 * counts the server reports: unread counts, contact presence, messages seen from the other side. A
 * helper builds a swipe-then-tap gesture from raw MotionEvents sent to the window's decor view,
 * and another types and sends a chat message.
 */
package ru.beltabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.beltabex.adapter.ContactListAdapter;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.ui.CurrentChatFragment;
import ru.beltabex.ui.DatingsFragment;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.UserViewPhotosFragment;
import ru.taboo.app.R;

/**
 * Job 10, the contact list: rows with the last message and the unread count, a chat opened from a
 * row is read, a row swiped open and deleted; the other side of a chat as a second phone.
 */
public class ContactsTest extends ChatScreensTestBase {

    @Test
    public void rowOpensReadChatAndSwipedRowIsDeleted() throws Exception {
        openHome();
        openMenu(MENU_MESSAGES);
        waitShown("Anna, 31");
        String list = shown();
        // Anna's row shows her last message and an unread count of 1.
        assertTrue(list, list.contains("Fine, thanks. Coffee tomorrow?") && list.contains("text: 1\n"));

        tap("Anna, 31");
        waitFor("the chat with Anna", () -> UserHomeActivity.fragment instanceof CurrentChatFragment);
        // Opening the chat marks Anna's messages read on the server, so her unread count becomes
        // 0.
        waitFor("Anna's messages read on the server", () -> alex.contact(ANNA).optInt("newmessage") == 0);
        home.onBackPressed();
        // coming back reloads the list (twice: the new view and onBackEvent); a reload draws new rows
        waitFor("the list reloaded", () -> home.findViewById(R.id.contact_list) != null && !((ContactsFragment.MessagesAdapter)
                ((ListView) home.findViewById(R.id.contact_list)).getAdapter()).keepOnAppending.get());

        // Anna is the only contact, so child 0 is her row. The swipe uncovers its Delete button.
        swipeOpenAndTapDelete(((ListView) home.findViewById(R.id.contact_list)).getChildAt(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(find(dialog.getWindow().getDecorView(), "Delete this contact and the chat with it?") != null);
        // Confirming the dialog removes the contact on the server, and the list falls back to its
        // empty text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Anna gone from the server's contacts", () -> alex.contact(ANNA) == null);
        waitShown("No chats yet");
        assertFalse(shown(), shown().contains("Anna"));

        // Tapping the text Dating from the emptied list must lead to the dating cards.
        tap("Dating");
        waitFor("the dating cards", () -> UserHomeActivity.fragment instanceof DatingsFragment);
    }

    @Test
    public void secondPhoneWritesAndGetsTheReply() throws Exception {
        Client kate = kate();
        openHome();
        startLongPoll();
        openMenu(MENU_MESSAGES);
        waitShown("Anna, 31");
        // Kate writes while Alex has the list open, so her row must appear without a reload.
        kate.call("messages/send", "uid", String.valueOf(ALEX), "message", "Hi Alex, I am Kate");
        waitShown("Kate");
        String list = shown();
        // Kate's row carries her message followed by an unread count of 1.
        assertTrue(list, list.indexOf("Hi Alex, I am Kate\ntext: 1\n") > 0);

        tap("Kate");
        waitShown("Hi Alex, I am Kate");
        send("Hi Kate");
        // Alex's reply reaches Kate as her newest message, unread there (1). Meanwhile Alex, with
        // the chat open, has 0 unread for Kate (uid 2000).
        waitFor("the reply on Kate's side, unread", () -> kate.contact(ALEX) != null
                && kate.contact(ALEX).optInt("newmessage") == 1 && kate.messages(ALEX).startsWith("Hi Kate\n"));
        assertEquals(0, alex.contact(2000).optInt("newmessage"));

        // a photo attachment, drawn in the bubble; a tap opens the photo viewer
        kate.call("messages/send", "uid", String.valueOf(ALEX), "message", "__object:{\"obj_type\":\"photo\",\"photo_id\":3,"
                + "\"template_url\":\"" + server.url().replace("api/", "files/maria1.png") + "\"}");
        waitShown("She sent you a photo");
        ViewGroup bubble = (ViewGroup) view("She sent you a photo").getParent();
        // The bubble holds the caption text and the photo as its second child. The photo is the
        // child that takes the tap.
        assertEquals(2, bubble.getChildCount());
        bubble.getChildAt(1).performClick();
        waitFor("the photo viewer", () -> UserHomeActivity.fragment instanceof UserViewPhotosFragment);
    }

    @Test
    public void nextPageLoadsAtTheEnd() {
        // Eleven new accounts write to Alex, and with Anna that makes 12 contacts, newest first.
        // The first page of 10 runs from Writer 11 down to Writer 2. Scrolling to the last row
        // adds Writer 1 at index 10 and Anna at 11.
        for (int i = 1; i <= 11; i++) {
            Client writer = new Client();
            writer.call("auth/device", "device_id", "phone-" + i);
            writer.call("user/profile", "name", "Writer " + i);
            writer.call("messages/send", "uid", String.valueOf(ALEX), "message", "Hello from " + i);
        }
        openHome();
        openMenu(MENU_MESSAGES);
        waitShown("Writer 11");
        ListView list = home.findViewById(R.id.contact_list);
        // Rows are counted on the adapter the list's MessagesAdapter wraps, not on the wrapper
        // itself.
        ContactListAdapter rows = ((ContactsFragment.MessagesAdapter) list.getAdapter()).getWrappedUserListAdapter();
        assertEquals(10, rows.getCount());
        scrollTo(list, rows.getCount() - 1);
        waitFor("the next page", () -> rows.getCount() == 12);
        assertEquals("Writer 1", rows.getItem(10).name);
        assertEquals("Anna", rows.getItem(11).name);
    }

    @Test
    public void blockedChatIsRefusedAndDeletedUserIsMarked() throws Exception {
        Client kate = kate();
        kate.call("messages/send", "uid", String.valueOf(ALEX), "message", "Hi Alex, I am Kate");
        alex.call("likes/set", "uid", "2000", "like", "1");
        // Kate blocks Alex after her message and Alex's like, so Alex can reach her both from the
        // likes list and from an existing chat.
        kate.call("contacts/block", "uid", String.valueOf(ALEX), "block", "1");
        openHome();
        openMenu(MENU_LIKES);
        waitShown("Kate");
        tap("Kate");
        waitFor("Kate's profile", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment);
        waitShown("Chat");
        tap("Chat");
        waitFor("the refusal", () -> "The user is blocked".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the pause shows that no chat opened and the profile stays on screen.
        pause(300);
        assertTrue(UserHomeActivity.fragment instanceof OtherUserProfileFragment);

        // Clearing the toasts makes the next wait see a new refusal rather than the earlier one.
        ShadowToast.reset();
        openMenu(MENU_MESSAGES);
        waitShown("Kate");
        tap("Kate");
        waitShown("Hi Alex, I am Kate");

        send("Are you there?");
        waitFor("the refusal", () -> "The user is blocked".equals(ShadowToast.getTextOfLatestToast()));
        // send() returned once the text was on screen, yet the server never handed the message to
        // Kate.
        assertFalse(kate.messages(ALEX).contains("Are you there?"));

        kate.call("user/delete");
        home.onBackPressed();
        waitShown("Deleted");
        String list = shown();
        // After Kate deletes her account, the reloaded list keeps her row above Anna's, with her
        // name followed by the Deleted mark.
        assertTrue(list, list.indexOf("Kate") < list.indexOf("Deleted") && list.indexOf("Deleted") < list.indexOf("Anna"));
    }

    /** A second phone, signed in as a new account named Kate (uid 2000). */
    private Client kate() throws Exception {
        // The device sign-in creates the account, and the profile call names it.
        Client kate = new Client();
        kate.call("auth/device", "device_id", "kates-phone");
        kate.call("user/profile", "name", "Kate");
        return kate;
    }

    private void send(String text) {
        ((android.widget.EditText) home.findViewById(R.id.chat_message_field)).setText(text);
        // Returns once the text is on screen. That alone does not prove the server accepted it.
        home.findViewById(R.id.chat_send_btn).performClick();
        waitShown(text);
    }

    /** A finger drags the row to the left, then taps the delete button it uncovered. */
    private void swipeOpenAndTapDelete(View row) {
        View decor = home.getWindow().getDecorView();
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The drag starts at 80% of the row's width, at its vertical centre.
        float y = at[1] + row.getHeight() / 2f, x = at[0] + row.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 6% of the width each, 10 ms apart, then a lift 60% left of the start.
            // On a 1000 px row that runs from x 800 to 200.
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.06f, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - row.getWidth() * 0.6f, y, 0));
        // Idling 500 ms lets the row finish opening before the Delete button is located.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View delete = view("Delete");
        delete.getLocationOnScreen(at);
        x = at[0] + delete.getWidth() / 2f;
        t = SystemClock.uptimeMillis();
        // A down and up 50 ms apart at the centre of Delete, at the row's height, make a tap. The
        // idle that follows runs its click.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

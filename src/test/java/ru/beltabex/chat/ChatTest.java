/*
 * Checks the chat screen end to end. Each test seeds the server through the alex client, opens the
 * home screen, walks to a chat, and then checks both the chat list's adapter and what the server
 * recorded. The first test covers a blank send, a real send with its reply and the read marks. The
 * second seeds 30 messages to test paging. The third stores a restricted outgoing message through
 * the ORM before the chat opens. The chat() and row() helpers find the chat ListView and the row
 * holding a given text.
 */
package ru.beltabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.sebbia.query.Select;

import org.junit.Test;

import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.CurrentChatFragment;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Job 11, the chat: a message from a profile's chat button, the reply through the long poll, read
 * marks, older pages, and the restricted message's VIP button.
 */
public class ChatTest extends ChatScreensTestBase {

    @Test
    public void profileChatSendsAndTheReplyArrivesRead() {
        // Alex's like puts Anna in the likes list, which leads to her profile and its Chat button.
        alex.call("likes/set", "uid", String.valueOf(ANNA), "like", "1");
        openHome();
        // The long poll starts before the chat opens, so the reply can reach the open chat through
        // it.
        startLongPoll();
        openMenu(MENU_LIKES);
        waitShown("Anna, 31");
        tap("Anna, 31");
        waitShown("Coffee and a walk in the park");
        tap("Chat");
        waitShown("Fine, thanks. Coffee tomorrow?");

        EditText field = home.findViewById(R.id.chat_message_field);
        // A field of spaces only must send nothing: after the pause the adapter still holds only
        // the three messages loaded with the chat.
        field.setText("   ");
        home.findViewById(R.id.chat_send_btn).performClick();
        pause(300);
        assertEquals(3, chat().getAdapter().getCount());

        field.setText("Hello there");
        home.findViewById(R.id.chat_send_btn).performClick();
        waitShown("Hello there");
        waitShown("Hi! Nice to hear from you. How is your day going?");
        // The server lists the chat newest first: the reply, the sent text, then the three earlier
        // messages. So exactly one new outgoing message was stored.
        assertEquals("Hi! Nice to hear from you. How is your day going?\nHello there\nFine, thanks. Coffee tomorrow?\n"
                + "Hi Anna, how are you?\nHello Alex!\n", alex.messages(ANNA));
        // With the chat open, the reply is marked read on the server (Anna's unread count drops to
        // 0), and Alex's own message gets its read mark.
        waitFor("the reply read on the server", () -> alex.contact(ANNA).optInt("newmessage") == 0);
        waitFor("the read mark on my message", () -> row("Hello there").findViewById(R.id.is_readed_status).isShown());
    }

    @Test
    public void olderMessagesLoadAtTheTop() {
        // Thirty messages m1 to m30 exist before the chat opens, so the first page holds the
        // newest 20, m11 to m30.
        for (int i = 1; i <= 30; i++) {
            alex.call("messages/send", "uid", String.valueOf(MARIA), "message", "m" + i);
        }
        openHome();
        openMenu(MENU_MESSAGES);
        waitShown("Maria, 34");
        tap("Maria, 34");
        waitShown("m30");
        assertEquals(20, chat().getAdapter().getCount());

        // Scrolling to position 0 loads the older page, and the count goes from 20 to 30. The list
        // keeps its place: index 10 (m11), the old top row, stays the first visible one.
        scrollTo(chat(), 0);
        waitFor("the older page", () -> chat().getAdapter().getCount() == 30);
        assertEquals("m1", ((ChatMessage) chat().getAdapter().getItem(0)).message);
        assertEquals("m11", ((ChatMessage) chat().getAdapter().getItem(chat().getFirstVisiblePosition())).message);
    }

    @Test
    public void restrictedMessageOffersVipAndStaysUnsent() {
        openHome();
        openMenu(MENU_MESSAGES);
        waitShown("Anna, 31");
        // what the chat stores when the server wants VIP for a message (the stand-in never does)
        ChatMessage msg = new ChatMessage();
        msg.otherUser = new Select().from(OtherUser.class).where("uid = ?", ANNA).executeSingle();
        msg.type = ChatMessage.MESSAGE_TYPE_OUT;
        msg.message = "Coffee at five?";
        msg.timestamp = System.currentTimeMillis();
        // The time field is in seconds as a string, while timestamp is in milliseconds.
        msg.time = String.valueOf(msg.timestamp / 1000);
        msg.muid = msg.mid = msg.timestamp;
        // This flag is what makes the row show the "Get VIP to send" button checked below.
        msg.showRestrictions = true;
        // Saved before the chat opens, so the chat reads it from the database along with the
        // server's messages.
        msg.save();

        tap("Anna, 31");
        waitShown("Fine, thanks. Coffee tomorrow?");
        // shown() is the assertion message, so a failure prints the whole screen text.
        assertTrue(shown(), shown().contains("Coffee at five?\n") && shown().contains("button: Get VIP to send"));
        tap("Get VIP to send");
        // The button opens the VIP offer. Going back must leave the user without VIP, the message
        // unsent on the server and the button still in place.
        waitFor("the VIP offer", () -> UserHomeActivity.fragment instanceof SubscriptionsVIPFragment);
        home.onBackPressed();
        waitFor("the chat again", () -> UserHomeActivity.fragment instanceof CurrentChatFragment);
        assertFalse(app.getAccountService().getUser().checkIsVip());
        assertFalse(alex.messages(ANNA).contains("Coffee at five?"));
        assertTrue(shown(), shown().contains("button: Get VIP to send"));
    }

    /**
     * Looked up on every call, so it finds whatever chat_list the current screen holds.
     */
    private ListView chat() {
        return home.findViewById(R.id.chat_list);
    }

    /** The shown chat row holding text. */
    private View row(String text) {
        // Climbs from the text's view to the direct child of the chat list. The text must be
        // inside that list, or the climb never meets it.
        View v = view(text);
        while (v.getParent() != chat()) {
            v = (View) v.getParent();
        }
        return v;
    }
}

/*
 * Loads the chat history with one other user in pages of twenty, saves each message to the local
 * database and hands each page to the caller's callback. currentMessagesNumber is the server
 * offset of the next page and more says whether another page may exist; isNext combines them with
 * a cap of 2500 messages. Each parsed page also starts a background request that marks the chat
 * read, and pings the scroll callback given at construction. loadMessages runs the request and the
 * parse under a private lock, so two page loads don't interleave their offset updates.
 */
package ru.beltabex.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

public class MessagesManager implements ILoadingManager{

    private static final String TAG             = MessagesManager.class.getSimpleName();

    public static final int     LOAD_MESSAGES_PER_PAGE = 20;
    private static final int    TOTAL_MESSAGES_NUMBER = 2500;
    /**
     * Starts at -1; after each parsed page it equals currentMessagesNumber, since the value set
     * during parsing is overwritten before the callback runs.
     */
    public int                  currentDBOffset = -1;
    public int currentMessagesNumber            = 0;

    /**
     * 1 while another page may exist; set to 0 on errors or an empty page, and back to 1 by any
     * reply that carries a messages array, or through setMore.
     */
    private int more                           = 1;
    private Object                              lock                    = new Object();
    private OtherUser otherUser;

    IManagerUsersCallback callbackForScroll;

    public MessagesManager (OtherUser user, IManagerUsersCallback callback) {
        callbackForScroll =callback;
        otherUser = user;
    }

    public void loadMessages(IManagerUsersCallback callback)
    {
        // The first load always goes ahead; once messages are loaded, a finished history makes
        // this return without calling the callback at all.
        if(!isNext() && currentMessagesNumber > 0) {
            return;
        }
        synchronized(lock)
        {
            Log.e(TAG, "---about to load messages starting from " + currentMessagesNumber);
            try
            {
                ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadMessages(otherUser.uid, currentMessagesNumber, LOAD_MESSAGES_PER_PAGE);
                // Exceptions from the request are only logged, so in that case the callback
                // receives nothing.
                parseMessage(response, callback);
            }
            catch(Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
    }

    private void parseMessage(ChocoResponse response, IManagerUsersCallback callback)
    {
        try
        {
            if (response.errno != ChocoResponse.ERR_CODE_NONE) {
                callback.onException(new ChocoResponse(response.errno, response.strErr, response.strServerResponse));
                more = 0;
                return;
            }

            JSONArray messagesArray = response.jsResponse.optJSONArray("messages");
            // The array may come under either "messages" or "mess"; the first one found is used.
            if(messagesArray == null) messagesArray = response.jsResponse.optJSONArray("mess");

            if(messagesArray == null) {
                callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                more = 0;
                return;
            }


            more = 1;
            // Newest stored message for this user, used below to find where the fetched page meets
            // what is already stored.
            ChatMessage lastMessageFromDB = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(1).orderBy("timestamp DESC").executeSingle();

            List<ChatMessage> messages = new ArrayList<ChatMessage>();
            if(messagesArray != null)
            {
                int n = messagesArray.length();
                // Walks the array from its last element to its first, so the returned list is in
                // reverse server order.
                for(int i = n - 1; i >= 0; i--)
                {
                     // Reuses the stored row with the same "id", so a message fetched again
                     // updates its row; an item without "id" is looked up with -1.
                     ChatMessage message = new Select().from(ChatMessage.class).where("muid = ?", messagesArray.getJSONObject(i).optLong("id", -1)).executeSingle();
                    if (message == null) {
                        message = new ChatMessage();
                        message.otherUser = otherUser;
                    }
                    message.sent = true;
                    message.initMessage(messagesArray.getJSONObject(i));
                    if (lastMessageFromDB != null && message.muid == lastMessageFromDB.muid) {
                        // For example, with 40 messages already loaded and the match at index 5,
                        // this gives 46.
                        currentDBOffset = currentMessagesNumber + i + 1;
                        Log.w("TEST", "getWrappedAdapter: currentDBOffset = " + currentDBOffset );
                    }
                    message.save();

                    messages.add(message);
                }
            }


            if (messages.size() == 0) more = 0;
            if (currentMessagesNumber <= currentMessagesNumber + messages.size()) markAllMessagesAsReaded(null);
            // The scroll callback gets onFinish(null) before the caller's callback receives the
            // page.
            if (callbackForScroll != null) callbackForScroll.onFinish(null);

            // For example, 20 loaded before plus 20 now gives 40, the offset of the next request.
            currentMessagesNumber += messages.size();
            currentDBOffset = currentMessagesNumber;

            callback.onFinish(messages);
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
            // Parse failures are reported as a connection error with the server text; more keeps
            // whatever value it had reached.
            callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));

        }
    }

    public void markAllMessagesAsReaded(final IManagerUsersCallback callback){


        // Runs on the thread pool with showDialog cleared; the optional callback is invoked from
        // that background thread.
        new LPAsyncTask<Void, Void, Void>(ChocoApplication.getInstance()) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ChocoApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.uid);
                if (callback != null) callback.onFinish(null);
                return null;
            }
        }.executeInThreadPool();

    }

    @Override
    public boolean isNext() {
        Log.e(TAG, "about to load messages isNext " + (more == 1 &&  currentMessagesNumber <= TOTAL_MESSAGES_NUMBER ));
        // For example, with 2500 loaded one more page is still allowed, since the cap uses <=.
        return more == 1 &&  currentMessagesNumber <= TOTAL_MESSAGES_NUMBER;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext()) {callback.onFinish(null); return;}
        loadMessages(callback);
    }

    public void setMore(int more) {
        this.more = more;
    }
}

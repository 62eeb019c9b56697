/*
 * Pages the user's contacts ten at a time, merges each into the stored copy of that user, saves it
 * and reports the page through the callback. offset grows by the number of users parsed, and
 * hasMore drops to 0 after a short page or any failure. isNext also stops paging once offset
 * passes 300. The callback is called without a null check, so loadUsers and nextPage need a
 * non-null one.
 */
package ru.beltabex.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.taboo.app.R;

public class ContactListManager implements ILoadingManager
{
    private static final int    MAX_CONTACTS            = 300;
    private static final int    LIMIT_CONTACTS_PER_PAGE = 10;
    private static final String TAG = ContactListManager.class.getSimpleName();
    private int                 hasMore                 = 1;
    public int                  offset                  = 0;

    public void loadUsers(IManagerUsersCallback callback)
    {
        try
        {
            ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadContacts(offset, LIMIT_CONTACTS_PER_PAGE);
            JSONArray usersArray = response.jsResponse.optJSONArray("data");
            // A missing "data" array is handled like a server error: paging stops and the
            // service's errno and message are passed on.
            if(!response.ok || usersArray == null)
            {
                hasMore = 0;
                callback.onException(new ChocoResponse(response.errno, response.strErr, response.strServerResponse));
                return;
            }

            List<OtherUser> users = new ArrayList<OtherUser>();
            int n = usersArray.length();
            for(int i = 0; i < n; i++)
            {

                OtherUser otherUser = new OtherUser();
                otherUser.updateUserData(usersArray.getJSONObject(i));

                // Looks up the stored user by uid; if one exists it is refreshed from the same
                // JSON and used instead of the new object, so the callback receives stored rows
                // where they exist.
                OtherUser userFromDB = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
                if(userFromDB != null)
                {
                    userFromDB.initORMData();
                    userFromDB.updateUserData(usersArray.getJSONObject(i));
                    otherUser = userFromDB;
                }

                otherUser.saveUser();
                users.add(otherUser);
            }

            // For example, a reply with 7 users sets hasMore to 0 and moves offset forward by 7;
            // exactly 10 keeps paging.
            hasMore = users.size() < LIMIT_CONTACTS_PER_PAGE ? 0 : 1;

            offset += users.size();
            callback.onFinish(users);
        }
        catch(Exception e)
        {
            Log.e(TAG, "", e);
            hasMore = 0;

            // Exceptions are reported with the no-messages string, not a connection error.
            callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.str_messages_no), null));
        }
    }

    @Override
    public boolean isNext() {
        // Uses <=, so a request is still made at offset 300, for example after 30 full pages.
        return hasMore == 1 && offset <= MAX_CONTACTS;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext()) {callback.onFinish(null); return; }
        loadUsers(callback);
    }
}

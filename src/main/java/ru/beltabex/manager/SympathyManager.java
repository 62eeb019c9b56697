/*
 * Pages users of one sympathy list, either those the user liked or mutual ones, in steps of
 * twenty. Each parsed user is stored in the local database, and the page is handed to a callback.
 * Paging state is the public offset and a hasMore flag taken from the server's "has_more"; loading
 * from offset 0 turns paging back on. nextPage checks isNext before calling loadUsers, and any
 * exception turns paging off.
 */
package ru.beltabex.manager;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.taboo.app.R;

public class SympathyManager implements ILoadingManager
{
    private static final String TAG                      = SympathyManager.class.getSimpleName();

    private static final int    LIMIT_USERS_PER_PAGE     = 20;
    private static final int    MAX_PAGE                 = 200;

    public static final int     TYPE_I_LIKED             = 0;
    public static final int     TYPE_MUTUAL              = 1;

    /**
     * Advances by twenty per request no matter how many users parsed, matching the requested page
     * size.
     */
    public Integer              offset                   = 0;
    public int                  type                     = TYPE_I_LIKED;

    public int                  hasMore          = 1;

    public SympathyManager(int type)
    {
        this.type = type;
    }

    public void loadUsers(IManagerUsersCallback callback)
    {
        // Locks on the manager itself: offset += replaces the boxed Integer, so it cannot be the lock.
        synchronized(this)
        {
            try
            {
                ArrayList<OtherUser> usersArray = new ArrayList<OtherUser>();

                // Setting offset back to 0 is how a caller starts over after paging ended;
                // otherwise a zero hasMore keeps the loop below from running and onFinish gets an
                // empty list.
                if (offset == 0) hasMore = 1;

                // Caps one call at ten requests; the break below already ends the loop as soon as
                // any user is found.
                int counter = 10;
                while (usersArray.size() < LIMIT_USERS_PER_PAGE && hasMore == 1)
                {
                    ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadSympathy(type, offset, LIMIT_USERS_PER_PAGE);
                    if(!response.ok)
                    {
                        if(callback != null)
                        {
                            callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                        }
                        return;
                    }

                    // If "users" is missing, usersJson is null and the length call throws into
                    // the catch block, which stops paging.
                    JSONArray usersJson = response.jsResponse.optJSONArray("users");
                    // A missing or false "has_more" ends paging after this page.
                    hasMore = response.jsResponse.optBoolean("has_more", false) ? 1 : 0;
                    int n = usersJson.length();
                    for(int i = 0; i < n; i++)
                    {
                        JSONObject user = usersJson.getJSONObject(i);
                        OtherUser otherUser = new OtherUser();
                        // Users that fail to parse are logged and skipped, so a page can come back
                        // shorter than twenty, or empty.
                        ChocoResponse parseResponse = otherUser.updateUserData(user);
                        if(parseResponse.ok)
                        {
                            // The freshly parsed user is returned even when a stored copy exists;
                            // the stored copy takes the fresh data and is saved.
                            usersArray.add(otherUser);
                            OtherUser userFromDB = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
                            if(userFromDB != null)
                            {
                                userFromDB.initORMData();
                                userFromDB.updateUserData(user);
                                otherUser = userFromDB;
                            }
                            otherUser.saveUser();
                        }
                        else
                        {
                            Log.e(TAG, "Sympathy parse user error: " + parseResponse.strErr);
                        }
                    }
                    offset += LIMIT_USERS_PER_PAGE;
                    counter--;
                    // Returns after the first request that yields at least one user; an empty page
                    // leads to another request at the next offset while hasMore stays 1. For
                    // example, two empty pages and then one with 5 users raise offset by 60 and
                    // deliver 5 users.
                    if (counter == 0 || usersArray.size() > 0) break;
                }

                Log.v("TEST", "usersArray FINAL:" + usersArray.size() + " hasMore:" + hasMore);

                if(callback != null)
                {
                    callback.onFinish(usersArray);
                }
            }
            catch(Exception e)
            {
                if(callback != null)
                {
                    callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
                }
                e.printStackTrace();
                // After an exception isNext is false until a caller resets offset to 0 and loads
                // again.
                hasMore = 0;
            }
        }
    }

    @Override
    public boolean isNext() {
        return hasMore == 1;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        // When paging has ended the callback gets onFinish(null) instead of a request.
        if (!isNext()) { callback.onFinish(null); return; }
        loadUsers(callback);
    }
}

/*
 * Loads a batch of dating profiles from the account service and passes them to a callback as a
 * list of OtherUser objects. Each JSON record is parsed, merged with any stored row that has the
 * same uid, and saved. isNext controls paging: it allows another load while the last ok response
 * produced users and page is below MAX_PAGE. nextPage either runs a load or ends with
 * onFinish(null). Callers set page from outside through setPage.
 */
package ru.beltabex.manager.search;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.taboo.app.R;

public class SearchManager implements ILoadingManager {
    private final static String TAG = "SearchManager";
    /**
     * Upper bound on page: once page reaches 2000, isNext returns false.
     */
    public static final int MAX_PAGE = 2000;
    public boolean isSearchSettingsUpdated = false;

    /**
     * 1 while more results may exist, 0 after an ok response yields no parsed users; it starts at
     * 1 so the first nextPage loads.
     */
    private int hasMore = 1;
    public Integer page = 0;
    private int campaign = 0;

    public SearchManager(User user) {

    }

    @Override
    public boolean isNext() {
        // Example: hasMore 1 and page 1999 gives true; page 2000 gives false.
        return hasMore == 1 && page < MAX_PAGE;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (isNext()) {
            searchUsers(callback);
        } else
            callback.onFinish(null);
    }

    public void searchUsers(IManagerUsersCallback callback, String... options) {

        System.gc();

        synchronized (page) {
            try {
                ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadDatingPeople();
                if (response.ok) {
                    // Reset on every ok response, so a non-empty load after an empty one turns
                    // paging back on.
                    hasMore = 1;
                    JSONArray jsArray = response.jsResponse.getJSONArray("data");
                    int len = jsArray.length();
                    ArrayList result = new ArrayList<>();
                    for (int j = 0; j < len; j++) {
                        JSONObject js = jsArray.getJSONObject(j);
                        OtherUser user = new OtherUser();
                        // updateUserData reports whether parsing worked; failed records are logged
                        // and left out of the result.
                        ChocoResponse parseResponse = user.updateUserData(js);
                        if (parseResponse.ok) {
                            // проверка в бд
                            OtherUser userFromDB = new Select().from(OtherUser.class)
                                    .where("uid = ?", user.uid)
                                    .executeSingle();
                            // A stored row for this uid is refreshed from the same JSON and
                            // replaces the new object, so the list holds the database-backed
                            // instance; otherwise the new user is stored first.
                            if (userFromDB != null) {
                                userFromDB.initORMData();
                                userFromDB.updateUserData(js);
                                user = userFromDB;
                            } else {
                                user.saveUser();
                            }
                            result.add(user);
                            // Runs on both branches, so the listed user's row is always written
                            // after merging.
                            user.saveUser();
                        } else {
                            Log.e(TAG, "SearchManager parse user error: " + parseResponse.strErr);
                        }
                    }
                    // Counts parsed users, not raw records: three records that all fail to parse
                    // also set hasMore to 0.
                    if (result.size() == 0) {
                        hasMore = 0;
                    }
                    if (callback != null) {
                        callback.onFinish(result);
                    }
                } else {
                    // A failed response and any thrown exception reach the callback the same way,
                    // as UNKNOWN_ERROR with the internet-failure message.
                    if (callback != null) {
                        callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
                }
                Log.e(TAG, "", e);
            }
        }
    }

    public void setCampaign(int campaign) {
        this.campaign = campaign;
    }

    public void setPage(Integer page) {
        this.page = page;
    }
}

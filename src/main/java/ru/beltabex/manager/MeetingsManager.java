/*
 * Pages meetings from the account service into batches of up to ten, keeping the server offset, a
 * has-more flag and the meeting type as public state between calls. loadMeetings may send several
 * requests per batch, skipping entries without usable user data, and stores each meeting on its
 * owning user in the local database before reporting the batch through the callback. nextPage
 * guards it with isNext, which stops once a reply reports fewer than ten or the offset reaches
 * MAX_PAGE. Type 0 meetings belong to other users; other types are attached to the signed-in user.
 */
package ru.beltabex.manager;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.taboo.app.R;

public class MeetingsManager implements ILoadingManager
{
    private static final String TAG             = MeetingsManager.class.getSimpleName();

    /**
     * Acts as a cap on offset, which counts entries read, not pages: isNext turns false once 2000
     * entries have been read.
     */
    public static final int     MAX_PAGE        = 2000;
    private static final int    LIMIT_MEETINGS_PER_PAGE = 10;

    /**
     * Counts raw entries read from the server, skipped ones included, so the next request resumes
     * after the last entry examined.
     */
    public Integer              offset           = 0;
    public int                  type             = 0;
    /**
     * 1 while the last reply's "_n" was at least ten; it is set only at the end of a successful
     * loadMeetings.
     */
    public int                  hasMore          = 1;
    public boolean              isSearchSettingsUpdated = false;

    public MeetingsManager(int type)
    {
        this.type = type;
    }

    public void loadMeetings(IManagerUsersCallback callback, String... params)
    {
        System.gc();
        // Locks on the manager itself: offset++ replaces the boxed Integer, so it cannot be the lock.
        synchronized(this)
        {
            try
            {
                ArrayList<Meeting> meetings = new ArrayList<Meeting>();
                // number of empty pages tolerated before giving up
                int counter = 3;
                int limit   = LIMIT_MEETINGS_PER_PAGE;
                while(meetings.size() < LIMIT_MEETINGS_PER_PAGE)
                {
                    // Always asks for ten entries from the current offset, even when fewer are
                    // still needed to fill the batch.
                    ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadMeetings(type, offset, LIMIT_MEETINGS_PER_PAGE, false);
                    if(!response.ok)
                    {
                        if(callback != null)
                        {
                            callback.onException(new ChocoResponse(
                                    ChocoResponse.UNKNOWN_ERROR,
                                    ChocoApplication.getInstance().getString(R.string.err_internet_failed),
                                    null));
                        }
                        return;
                    }
                    // A missing "_n" reads as 0, which is below ten, so the loop ends after this
                    // page and hasMore becomes 0.
                    limit = response.jsResponse.optInt("_n");
                    // getJSONArray throws when "spotlight" is missing; the catch then reports a
                    // connection error and leaves hasMore unchanged.
                    JSONArray meetingsArray = response.jsResponse.getJSONArray("spotlight");
                    int size = meetingsArray.length();
                    for(int i = 0; i < size; i++)
                    {
                        JSONObject jsMeeting = meetingsArray.optJSONObject(i);
                        if(jsMeeting == null) continue;

                        JSONObject meetingUserJSON   = jsMeeting.optJSONObject("info");
                        JSONObject meetingSearchJSON = jsMeeting.optJSONObject("user_search");

                        // Incremented for each entry examined, before the skip checks, so rejected
                        // entries are not requested again; entries left after the break below are
                        // not counted and come back in the next request.
                        offset++;
                        if(meetingUserJSON == null && type != 1)
                        {
                            continue;
                        }

                        if(type == 0)
                        {
                            if(meetingSearchJSON != null)
                            {
                                meetingUserJSON.put("user_search", meetingSearchJSON);
                            }

                            OtherUser otherUser = new OtherUser();
                            ChocoResponse userUpdateResponse = otherUser.updateUserData(meetingUserJSON);

                            if(userUpdateResponse.ok)
                            {
                                // Only users not marked deleted and with a non-empty avatar URL
                                // produce a meeting; the rest are dropped but still count toward
                                // offset.
                                if(!otherUser.isDeleted() && otherUser.avatarURL != null && !otherUser.avatarURL.isEmpty())
                                {
                                    Meeting meeting = new Meeting();
                                    meeting.initMeeting(jsMeeting);

                                    // When the user is already stored, the stored row is refreshed
                                    // from the same JSON and becomes the meeting's parent, so the
                                    // meeting hangs off that row, which is then saved.
                                    OtherUser userFromDB = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
                                    if(userFromDB != null)
                                    {
                                        userFromDB.initORMData();
                                        userFromDB.updateUserData(meetingUserJSON);
                                        otherUser = userFromDB;
                                    }

                                    meeting.parentUser = otherUser;
                                    otherUser.meetings.add(meeting);
                                    otherUser.saveUser();
                                    meetings.add(meeting);
                                }
                            }
                            else
                            {
                                Log.e(TAG, "Meetings Manager parse user error: " + userUpdateResponse.strErr);
                            }
                        }
                        else
                        {
                            User user = ChocoApplication.getInstance().getAccountService().getUser();
                            Meeting meeting = new Meeting();
                            meeting.initMeeting(jsMeeting);
                            meeting.parentUser = user;
                            user.meetings.add(meeting);
                            user.saveUser();
                            meetings.add(meeting);
                        }
                        // Stops partway through a page once the batch holds ten.
                        if (meetings.size() == LIMIT_MEETINGS_PER_PAGE) break;
                    }
                    // Ends the loop after three empty pages in all, not necessarily in a row, or
                    // after any reply whose "_n" is below ten. For example, full pages whose
                    // entries are all filtered out keep the loop going, with offset rising by 10
                    // each time.
                    if ((meetingsArray.length() == 0 && --counter == 0) || limit < LIMIT_MEETINGS_PER_PAGE)
                    break;
                }
                // Reflects only the last reply; an early return or an exception leaves it
                // unchanged.
                hasMore = limit < LIMIT_MEETINGS_PER_PAGE ? 0 : 1;
                if(callback != null) callback.onFinish(meetings);
            }
            catch(Exception e)
            {
                if(callback != null)
                {
                    callback.onException(new ChocoResponse(
                            ChocoResponse.UNKNOWN_ERROR,
                            ChocoApplication.getInstance().getString(R.string.err_internet_failed),
                            null));
                }
                Log.e(TAG, "", e);
                return;
            }
        }
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        // When no page is left the callback gets onFinish(null) rather than an empty list.
        if (!isNext()) {
            callback.onFinish(null);
            return;
        }
        loadMeetings(callback);
    }

    @Override
    public boolean isNext() {
        // For example, offset 1995 with hasMore 1 still allows a request, which can carry offset
        // past 2000.
        return hasMore == 1 && offset < MAX_PAGE;
    }

    /**
     * Lets callers reposition paging; hasMore is not reset here, so it stays 0 after a short page.
     */
    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}

package ru.beltabex.data.user;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONObject;

import ru.beltabex.data.ChocoResponse;

/**
 * Another user as the lists, the chat and the profile show them; one row per uid is kept by the
 * managers (they look the uid up before saving).
 */
@Table(name = "other_user", id = "_id")
public class OtherUser extends AbstractUser
{
    // unread messages from this user
    @Column(name = "newmessage")
    public int newmessage;

    // the last message as the message JSON, or null / "null"
    @Column(name = "lastMessage")
    public String lastMessage;

    // "false" while not voted, "like" once liked
    @Column(name = "voted")
    public String voted = "false";

    @Column(name = "isBlocked")
    public boolean isBlocked;

    @Column(name = "isFavourite")
    public boolean isFavourite;

    /**
     * Saves this row first, then the parent stores the photos.
     */
    @Override
    public synchronized void saveUser()
    {
        // This row is saved first and the photos are written after it. The photos are keyed by
        // uid, not by this row's id.
        save();
        super.saveUser();
    }

    /**
     * Adds the contact and vote fields to the parent's parse; they sit beside the user's keys.
     */
    @Override
    public synchronized ChocoResponse updateUserData(JSONObject userData)
    {
        ChocoResponse response = super.updateUserData(userData);
        // On failure, such as a missing uid, the contact fields are left untouched as well.
        if (!response.ok) {
            return response;
        }

        // This uses the same unwrapping as the parent, so these keys are read from the same object
        // as the user's own keys.
        JSONObject juser = userData.optJSONObject("user") != null ? userData.optJSONObject("user") : userData;
        newmessage  = juser.optInt("newmessage", newmessage);
        // A JSON null arrives here as the string "null", which is why the field may hold "null".
        lastMessage = juser.optString("last_message", lastMessage);
        voted       = juser.optString("voted", voted);
        isBlocked   = juser.optBoolean("is_blocked", isBlocked);
        isFavourite = juser.optBoolean("is_favourite", isFavourite);

        return response;
    }

    public boolean isLike()
    {
        // Any other value, null included, is not a like.
        return "like".equals(voted);
    }

    /**
     * Metres between this user's meeting place and the given user's location; -1 when unknown.
     */
    public float getDistanceBetweenMeeting(User user)
    {
        if (user == null) {
            return -1;
        }
        // This mixes this user's meeting place with the other user's home location.
        return distance(meetingLocationLatitude, meetingLocationLongitude, user.locationLatitude, user.locationLongitude);
    }
}

/*
 * Holds a user's counters, notification flags, balance and premium expiry as columns of the user
 * table keyed by _id, on top of what AbstractUser keeps. updateUserData lets the parent apply a
 * server JSON response first, then merges in the counters block and the user fields, which may be
 * nested; any absent key keeps its current value. checkIsVip derives isStar from eliteExpireTime,
 * and getPremiumExpireDate reads that stored isStar, so checkIsVip should run first.
 */
package ru.beltabex.data.user;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;

@Table(name ="user", id = "_id")
public class User extends AbstractUser
{
    @Column(name = "lookPerWeekCount")
    public int lookPerWeekCount;
    @Column(name = "lookTotalCount")
    public int lookTotalCount;
    @Column(name = "lookPerMonthCount")
    public int lookPerMonthCount;

    @Column(name = "settingsBlockIsChanged")
    public boolean settingsBlockIsChanged;
    @Column(name = "emailSubscribeFlags")
    public int emailSubscribeFlags;
    @Column(name = "position_in_city")
    public long positionInCity;
    @Column(name = "greetingSettingsFlags")
    public int greetingSettingsFlags;

    @Column(name = "isLiveUser")
    public boolean     isLiveUser;
    @Column(name = "iLikeCount")
    public int         iLikeCount;
    @Column(name = "matchesLikesCount")
    public int         matchesLikesCount;
    @Column(name = "balance")
    public int         balance;
    @Column(name = "newMessagesCount")
    public int         newMessagesCount;
    @Column(name = "isVideoCallEnabledFlag")
    public boolean     isVideoCallEnabledFlag = false;
    @Column(name = "unblursLeft")
    public int         unblursLeft;
    /**
     * Premium expiry in milliseconds, set from paid_till_ts; 0 makes getPremiumExpireDate return
     * an empty string.
     */
    @Column(name = "eliteExpireTime")
    public long        eliteExpireTime;

    @Column(name = "searchBlockIsChanged")
    public boolean     searchBlockIsChanged = false;

    @Column(name = "pushNotifyFlags")
    public int pushNotifyFlags;
    @Column(name = "pushSoundFlags")
    public int pushSoundFlags;
    @Column(name = "pushReceiveStartTime")
    public int pushReceiveStartTime;
    @Column(name = "pushReceiveEndTime")
    public int pushReceiveEndTime;

    @Column(name = "isInvisible")
    public boolean isInvisible = false;
    @Column(name = "emailNotifyFlags")
    public int emailNotifyFlags;
    @Column(name = "positionOnSite")
    public  long positionOnSite;
    @Column(name = "newMatchesLikesCount")
    public int newMatchesLikesCount;
    @Column(name = "lookPerTodayCount")
    public int lookPerTodayCount;
    @Column(name = "likedMeCount")
    public int likedMeCount;

    @Column(name = "mainBlockIsChanged")
    public boolean mainBlockIsChanged;

    @Column(name = "compatibilityCheckLeft")
    public int compatibilityCheckLeft;

    @Column(name = "dailyGiftConsistentCounter")
    public int dailyGiftConsistentCounter;

    @Column(name = "dailyGiftTodayrewardAvailable")
    public boolean dailyGiftTodayRewardAvailable;

    @Column(name = "newLikesCount")
    public int newLikesCount;

    @Override
    public synchronized void saveUser()
    {
        // Writes this object's row first, then runs the parent's saving.
        save();
        super.saveUser();
    }

    @Override
    public synchronized ChocoResponse updateUserData (JSONObject userData)
    {
        ChocoResponse response = super.updateUserData(userData);

        final JSONObject counters = userData.optJSONObject("counters");
        if (null != counters) {
            // Stores one less than the server's consistent_auth_counter, so 5 stores 4; when the
            // key is absent, the fallback of current+1 minus 1 leaves 4 as 4.
            dailyGiftConsistentCounter = counters.optInt("consistent_auth_counter", dailyGiftConsistentCounter + 1)-1;
            dailyGiftTodayRewardAvailable = counters.optBoolean("consistent_credits_reward_available", dailyGiftTodayRewardAvailable);
        }

        // Update user fields; they may be nested under "user"
        JSONObject juser = userData;
        // A present user object replaces userData as the source of the fields below.
        if (userData != null && userData.has("user")) {
            JSONObject nestedUser = userData.optJSONObject("user");
            if (nestedUser != null) {
                juser = nestedUser;
            }
        }

        // optString gives null when paid_till_ts is absent; eliteExpireTime changes only when a
        // date comes back.
        final Date paidTill = ChocoApplication.stringDateToDate(juser.optString("paid_till_ts", null));
        if (paidTill !=null){
                eliteExpireTime = paidTill.getTime();
        }

        // The server key credits maps to balance.
        balance                 = juser.optInt("credits", balance);
        compatibilityCheckLeft  = juser.optInt("compatibilityCheckLeft", compatibilityCheckLeft);
        unblursLeft             = juser.optInt("unblursLeft", unblursLeft);

        return response;
    }

    @Override
    public String toString()
    {
        return "uid: "+ uid;
    }


    public boolean checkIsVip()
    {
        // The comparison is strict, so an expiry equal to the current timestamp already counts as
        // not VIP.
        isStar = this.eliteExpireTime > ChocoApplication.getUTCdatetimeAsTimeStamp();
        return isStar;
    }


    public String getPremiumExpireDate()
    {
        String premiumExpringOnDate = "";

        // Returns an empty string when isStar is false, no expiry is set, or formatting throws.
        if (isStar && (eliteExpireTime > 0))
        {
            try
            {
                Calendar cl = Calendar.getInstance(ChocoApplication.currentLocale);
                // eliteExpireTime already holds milliseconds.
                cl.setTimeInMillis(eliteExpireTime);

                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, ChocoApplication.currentLocale);
                premiumExpringOnDate = format.format(cl.getTime());
            }
            catch (Exception e)
            {
                premiumExpringOnDate = "";
            }
        }

        return premiumExpringOnDate;
    }

    @Override
    public boolean chatWithoutLiveIsAllow() {
        // Permits chat for this user type whatever isLiveUser holds.
        return true;
    }

}

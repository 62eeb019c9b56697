/*
 * Wraps the server's HTTP API: each public method turns its arguments into name/value pairs and
 * sends them through one HttpUtil as a GET or POST to a path under the base API URL. It returns
 * the ChocoResponse, and some methods also merge the answer into the locally stored User. That
 * User is cached in a field, loaded lazily from the database and guarded by this object's monitor;
 * sign-in, logout, account deletion and forced logout all reset it. Two atomic flags keep
 * re-authentication and forced logout from running twice at once, and the remembered credentials
 * let re-authentication repeat the last sign-in. Dictionary and payment-confirmation calls run on
 * a thread pool and store their results in ChocoApplication statics or pass them to a callback.
 */
package ru.beltabex.backend;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.BlockedUserActivity;
import ru.beltabex.ui.NoConnectionActivity;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.TrialVIPFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.HttpUtil;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;
import ru.taboo.app.R;

/**
 * Every call to the server, one method per call; the answers come back as ChocoResponse. Also the
 * HttpUtil listener: signs in again on err 7, leaves on 11 (blocked) and 15 (deleted).
 */
public class AccountService implements HttpUtil.HttpStateListener {
    private static final String TAG = "AccountService";

    /**
     * Created with this service as its listener, so a failure in any request can reach reAuth,
     * doLogout and the other callbacks below.
     */
    private final HttpUtil httpUtil = new HttpUtil(this);
    private User user;
    // the credentials of the last sign-in by login in this process (null: the device's session)
    private String login, password;
    // a sign-in succeeded in this process: reAuth repeats it (else it takes the login last typed)
    private boolean signedInThisRun;
    /**
     * Set for the length of one reAuth; a caller that finds it set gets an access-denied answer at
     * once instead of a second sign-in.
     */
    private final AtomicBoolean reAuthInProgress = new AtomicBoolean();
    /**
     * Set by the first doLogout and cleared only by a successful authUser, so repeated
     * forced-logout calls do nothing until a new sign-in.
     */
    private final AtomicBoolean logoutInProgress = new AtomicBoolean();

    private ChocoResponse get(String path, String... nameValues) {
        // Same as post except for the last argument, which post passes as true.
        return httpUtil.httpRequestWrapper(ChocoApplication.BASE_SERVER_API_URL + path, pairs(nameValues), false);
    }

    private ChocoResponse post(String path, String... nameValues) {
        return httpUtil.httpRequestWrapper(ChocoApplication.BASE_SERVER_API_URL + path, pairs(nameValues), true);
    }

    /**
     * Arguments alternate name and value, so the count must be even; ("uid", "5", "like", "1")
     * gives two pairs.
     */
    private static ArrayList<NameValuePair> pairs(String... nameValues) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return params;
    }

    // ---------- session ----------

    /**
     * With a login and password signs in to that account (errno 7 = wrong); with nulls signs in as
     * this device, the server creating the device's account on first use. The User is stored.
     */
    public ChocoResponse authUser(String login, String password) {
        // A null login picks the device sign-in keyed on ChocoApplication.android_id_md5, and the
        // password is then not sent.
        ChocoResponse response = login == null
                ? post("auth/device", "device_id", ChocoApplication.android_id_md5)
                : post("auth/login", "login", login, "password", password);
        if (response.ok) {
            // Stored only on success, so a failed attempt leaves the earlier credentials for
            // reAuth; a device sign-in stores nulls, which makes reAuth repeat the device sign-in.
            this.login = login;
            this.password = password;
            signedInThisRun = true;
            // A fresh session lets a later doLogout run again.
            logoutInProgress.set(false);
            synchronized (this) {
                User current = getUser();
                // A different uid means another account: the User table is emptied and a new User
                // built, so nothing of the previous account is merged in. The same uid keeps the
                // existing object and only updates it.
                if (current == null || current.uid != response.jsResponse.optJSONObject("user").optLong("uid")) {
                    new Delete().from(User.class).execute();
                    user = new User();
                }
                user.updateUserData(response.jsResponse);
                user.saveUser();
            }
        }
        return response;
    }

    /**
     * withCounters: the server also counts this as a visit (counters.consistent_auth_counter).
     */
    public ChocoResponse initUser(boolean withCounters) {
        // The user in the answer, if any, is merged through updateUser.
        return updateUser(get("user", "counters", withCounters ? "1" : "0"));
    }

    /**
     * The stored User, null before one exists.
     */
    public synchronized User getUser() {
        // Loaded from the database on first use and kept; when no row exists it stays null and is
        // looked up again on the next call.
        if (user == null) {
            user = new Select().from(User.class).executeSingle();
            if (user != null) {
                user.initORMData();
            }
        }
        return user;
    }

    public void logoutUser() {
        // Sent before the cookies are cleared, so the request still carries the session; its
        // answer is not checked.
        post("auth/logout");
        CookieManager.getInstance().clearCookiesFromClientsAndPref();
        synchronized (this) {
            user = null;
        }
        // signedInThisRun stays true, so a later reAuth signs in as the device rather than with
        // the login saved in Settings.
        login = null;
        password = null;
    }

    public ChocoResponse deleteAccount() {
        // Only the cached User is dropped, whatever the answer, so the next getUser reads the
        // stored row again.
        ChocoResponse response = post("user/delete");
        synchronized (this) {
            user = null;
        }
        return response;
    }

    public boolean isOnline(boolean showMessage) {
        boolean online = httpUtil.isOnline();
        if (!online && showMessage) {
            ChocoApplication.getInstance().showToast(R.string.err_no_internet, Toast.LENGTH_LONG);
        }
        return online;
    }

    public void cancelAllHttpRequests() {
        // Cancels every request queued or running on the shared HTTP client, not only this
        // service's.
        ChocoApplication.getHttpClient().dispatcher().cancelAll();
    }

    // ---------- HttpStateListener ----------

    @Override
    public ChocoResponse reAuth() {
        if (!reAuthInProgress.compareAndSet(false, true)) {
            // The answer a concurrent caller gets while another thread is already signing in.
            return new ChocoResponse(ChocoResponse.ERR_CODE_ACCESS_DENIED, "", null);
        }
        try {
            // Local copies, because authUser overwrites the fields.
            String retryLogin = login, retryPassword = password;
            // The login saved in Settings is used only when this process has not signed in yet and
            // both saved values are non-empty. After a restart with a saved login, that login
            // renews the session; after a device sign-in in this run, the device sign-in is
            // repeated.
            if (retryLogin == null && !signedInThisRun && !Settings.getLastUserLogin().isEmpty() && Settings.getLastUserPassword() != null
                    && !Settings.getLastUserPassword().isEmpty()) {
                retryLogin = Settings.getLastUserLogin();
                retryPassword = Settings.getLastUserPassword();
            }
            return authUser(retryLogin, retryPassword);
        } finally {
            // Cleared in finally, so an exception from authUser cannot leave re-authentication
            // blocked.
            reAuthInProgress.set(false);
        }
    }

    @Override
    public void connectionGone() {
        ChocoApplication app = ChocoApplication.getInstance();
        Intent intent = new Intent(app, NoConnectionActivity.class);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops the screens that were open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
    }

    /**
     * HttpUtil calls this on err 11 and 15 alike: the account's state is asked again (unparsed, so
     * no second logout) to tell a blocked account (11) from a deleted one.
     */
    @Override
    public void doLogout() {
        if (!logoutInProgress.compareAndSet(false, true)) {
            return;
        }
        ChocoApplication app = ChocoApplication.getInstance();
        // Long polling stops first, whichever way the check below ends.
        app.stopLongPollingClientService();
        // Kept when the request or the parsing fails, so any failure takes the deleted path; a
        // missing err_code reads as 0 and takes that path too.
        int errCode = ChocoResponse.ERR_CODE_DELETED;
        try {
            errCode = new JSONObject(httpUtil.httpRequestWrapper(ChocoApplication.BASE_SERVER_API_URL + "user",
                    null, -1, R.string.err_internet_failed, "get", false).strServerResponse).optInt("err_code");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        Intent intent;
        if (errCode == ChocoResponse.ERR_CODE_BLOCKED) {
            app.setApplicationStatus(ChocoApplication.APP_STATUS_USER_IS_BANNED);
            intent = new Intent(app, BlockedUserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            // Any code other than blocked wipes the database, maps, preferences, cookies and
            // cached User, then sends the app to the splash screen.
            ChocoApplication.clearDBandMaps();
            Settings.clearPrefs();
            CookieManager.getInstance().clearCookiesFromClientsAndPref();
            synchronized (this) {
                user = null;
            }
            intent = app.getSplashIntent();
        }
        app.startActivity(intent);
    }

    @Override
    public void worksOnServerStub() {
        ChocoApplication.getInstance().showToast(R.string.err_works_on_server_stub, Toast.LENGTH_LONG);
    }

    @Override
    public void processActions(JSONObject actions) {
        // the callers read what they need from jsActions (select_geo)
        if (actions != null) {
            Log.v("TEST", "actions:" + actions);
        }
    }

    // ---------- dictionaries ----------

    public void getConstantDictionaryAsync() {
        // Returns at once; the dictionary reaches ChocoApplication and Settings only if the answer
        // succeeds.
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // Qualified because AsyncTask has get methods of its own, which hide this
                // service's get inside the anonymous task.
                ChocoResponse response = AccountService.this.get("dict/constant");
                if (response.ok && response.jsResponse.optJSONObject("dictionary") != null) {
                    // A failed answer or one without a dictionary leaves both the memory copy and
                    // the saved copy as they were.
                    ChocoApplication.constantDictionary = response.jsResponse.optJSONObject("dictionary");
                    Settings.setConstDictionary(ChocoApplication.constantDictionary.toString());
                }
                return null;
            }
        }.executeInThreadPool();
    }

    public void getProfileDictionaryAsync() {
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                ChocoResponse response = AccountService.this.get("dict/profile");
                if (response.ok && response.jsResponse.optJSONObject("dictionary") != null) {
                    ChocoApplication.profileDictionary = response.jsResponse.optJSONObject("dictionary");
                    Settings.setProfileDictionary(ChocoApplication.profileDictionary.toString());
                }
                return null;
            }
        }.executeInThreadPool();
    }

    /**
     * The app's settings from the server: the sticker packs.
     */
    public void getSettingsAsync() {
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                ChocoResponse response = AccountService.this.get("settings");
                if (response.ok && response.jsResponse.optJSONObject("stickers") != null) {
                    ChocoApplication.stikersDictionary = response.jsResponse.optJSONObject("stickers");
                    // Runs on this background thread, after the new stickers object is stored.
                    ChocoApplication.getInstance().getStickersData();
                }
                return null;
            }
        }.executeInThreadPool();
    }

    public void getGreetingTextDictionaryAsync() {
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                ChocoResponse response = AccountService.this.get("dict/greetings");
                JSONArray texts = response.jsResponse.optJSONArray("data");
                // A failed answer or one without a data array keeps the greetings already held.
                if (response.ok && texts != null) {
                    ChocoApplication.greetingTextDictionary = texts;
                    Settings.setGreetingsTextDictionary(texts.toString());
                }
                return null;
            }
        }.executeInThreadPool();
    }

    // ---------- my profile ----------

    /**
     * Registration's first call: with no User yet the device signs in first, which creates its
     * account and stores the User.
     */
    public ChocoResponse updateUserProfile(List<NameValuePair> params) {
        // Registration sends this with no User stored yet; when the device sign-in fails, its
        // answer is returned and the profile is not sent.
        if (getUser() == null) {
            ChocoResponse auth = authUser(null, null);
            if (!auth.ok) {
                return auth;
            }
        }
        // Copied into an ArrayList, the list type the other calls pass to httpRequestWrapper.
        ChocoResponse response = httpUtil.httpRequestWrapper(ChocoApplication.BASE_SERVER_API_URL + "user/profile",
                new ArrayList<NameValuePair>(params), true);
        return updateUser(response);
    }

    // the user in an answer goes into the stored User
    private ChocoResponse updateUser(ChocoResponse response) {
        User current = getUser();
        // edits of the main block not yet sent stay until editMainBlock() has sent them
        if (response.ok && current != null && response.jsResponse.has("user") && !current.mainBlockIsChanged) {
            current.updateUserData(response.jsResponse);
            current.saveUser();
        }
        return response;
    }

    /**
     * The main block of the profile (EditUserProfileFragment): name, birthday, height, car, city.
     */
    public ChocoResponse editMainBlock() {
        User u = getUser();
        JSONObject birth = new JSONObject();
        JSONObject location = new JSONObject();
        try {
            // birth must be in year-month-day form split on '-'. If it is null or has fewer parts,
            // the error is logged and the request still goes out, with the missing parts left out
            // of birth and, when the split fails, the city left out of location.
            String[] date = u.birth.split("-");
            birth.put("year", date[0]).put("month", date[1]).put("day", date[2]);
            location.put("city_id", u.cityId);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        // Height is sent as hheight with 137 taken off: a height of 180 is sent as 43.
        ChocoResponse response = post("user/profile", "name", u.name, "birth", birth.toString(), "hheight", String.valueOf(u.height - 137),
                "car", String.valueOf(u.hasCar), "location", location.toString());
        if (response.ok) {
            // Cleared before updateUser, so the answer's user data is merged; while the flag is
            // set, updateUser skips merges.
            u.mainBlockIsChanged = false;
        }
        return updateUser(response);
    }

    public ChocoResponse updateSearchSettings() {
        User u = getUser();
        // Every field is read from the stored User, so the caller edits the User before calling
        // this; the answer is merged back.
        return updateUser(post("user/search", "gender", u.searchForGender,
                "age_from", String.valueOf(u.meetingsSearchForAgeFrom), "age_to", String.valueOf(u.meetingsSearchForAgeTo),
                "wants", String.valueOf(u.meetingsSearchWants),
                "height_from", String.valueOf(u.searchForHeightFrom), "height_to", String.valueOf(u.searchForHeightTo),
                "car", String.valueOf(u.searchForHasCar), "place", String.valueOf(u.searchForHasPlace)));
    }

    public ChocoResponse updateNotificationSettings() {
        User u = getUser();
        // The answer is not merged into the User, unlike the other profile calls.
        return post("user/notifications", "push_notify", String.valueOf(u.pushNotifyFlags),
                "push_sound", String.valueOf(u.pushSoundFlags));
    }

    public ChocoResponse updateLocation(double lat, double lon) {
        return updateUser(post("user/location", "lat", String.valueOf(lat), "lng", String.valueOf(lon)));
    }

    /**
     * jsResponse.photo {id, url}; errno 21 when the image is too small.
     */
    public ChocoResponse addPhoto(File file, int albumId, boolean isPrivate) {
        // Album and privacy go in the query string, and the file goes as a multipart part named
        // "file".
        return httpUtil.sendMultiPart(ChocoApplication.BASE_SERVER_API_URL + "photo/add?album_id=" + albumId
                + "&private=" + (isPrivate ? 1 : 0), new Object[]{"file", file}, -1);
    }

    public ChocoResponse addVideo(File file, int albumId) {
        return httpUtil.sendMultiPart(ChocoApplication.BASE_SERVER_API_URL + "video/add?album_id=" + albumId,
                new Object[]{"file", file}, -1);
    }

    // ---------- people and meetings ----------

    /**
     * type 0: others' meetings near me (by my search settings), 1: my meetings. _n, spotlight[].
     */
    public ChocoResponse loadMeetings(int type, int offset, int limit, boolean onlineOnly) {
        // "online" is 1 to ask only for users who are online, else 0.
        return get("meetings", "type", String.valueOf(type), "offset", String.valueOf(offset),
                "limit", String.valueOf(limit), "online", onlineOnly ? "1" : "0");
    }

    public ChocoResponse loadOtherUserMeetings(long uid) {
        return get("meetings/user", "uid", String.valueOf(uid));
    }

    public ChocoResponse initOtherUser(OtherUser otherUser) {
        ChocoResponse response = get("user/other", "uid", String.valueOf(otherUser.uid));
        if (response.ok) {
            // Stored only on success, so a failed call leaves the previous data of that user.
            otherUser.updateUserData(response.jsResponse);
            otherUser.saveUser();
        }
        return response;
    }

    /**
     * Creates a meeting, or updates toUpdate when given. errno 25: this meeting needs a payment.
     */
    public ChocoResponse createMeeting(String sex, int ageFrom, int ageTo, String description, double lat, double lon, Meeting toUpdate) {
        // An id of "0" asks for a new meeting; any other id is the meeting to update.
        return post("meetings/save", "id", toUpdate == null ? "0" : String.valueOf(toUpdate.id), "sex", sex,
                "age_from", String.valueOf(ageFrom), "age_to", String.valueOf(ageTo), "description", description,
                "lat", String.valueOf(lat), "lng", String.valueOf(lon));
    }

    public ChocoResponse deleteMeeting(Meeting meeting) {
        return post("meetings/delete", "id", String.valueOf(meeting.id));
    }

    /**
     * like 1 = like, 0 = pass. errno 26: I have no profile photo.
     */
    public ChocoResponse setLike(long uid, int like) {
        return post("likes/set", "uid", String.valueOf(uid), "like", String.valueOf(like));
    }

    /**
     * type 0: the people I liked, 1: mutual likes. users[], has_more.
     */
    public ChocoResponse loadSympathy(int type, int offset, int limit) {
        return get("likes", "type", String.valueOf(type), "offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }

    public ChocoResponse loadDatingPeople() {
        return get("dating");
    }

    // ---------- contacts and messages ----------

    public ChocoResponse loadContacts(int offset, int limit) {
        return get("contacts", "offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }

    /**
     * ok: the chat may open; errno 16/17: the other user is blocked / deleted.
     */
    public ChocoResponse createContact(long uid) {
        return post("contacts/create", "uid", String.valueOf(uid));
    }

    public ChocoResponse loadMessages(long uid, int offset, int limit) {
        return get("messages", "uid", String.valueOf(uid), "offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }

    /**
     * jsResponse.message: the sent message, as in loadMessages.
     */
    public ChocoResponse sendMessage(long uid, String message) {
        return post("messages/send", "uid", String.valueOf(uid), "message", message);
    }

    public ChocoResponse markAllMessagesAsReaded(long uid) {
        return post("messages/read", "uid", String.valueOf(uid));
    }

    public ChocoResponse manageFavoriteContact(OtherUser otherUser, int favorite) {
        return post("contacts/favorite", "uid", String.valueOf(otherUser.uid), "favorite", String.valueOf(favorite));
    }

    public ChocoResponse manageBlockContact(OtherUser otherUser, long uid, int block) {
        return post("contacts/block", "uid", String.valueOf(uid), "block", String.valueOf(block));
    }

    public ChocoResponse abuseUser(long uid) {
        return post("abuse", "uid", String.valueOf(uid));
    }

    // ---------- locations ----------

    public ChocoResponse loadLocation(String filterType, String prefix) {
        return get("location", "type", filterType, "q", prefix);
    }

    public ChocoResponse loadLocationByStep(String type, int countryId, int regionId) {
        return get("location/step", "type", type, "country_id", String.valueOf(countryId), "region_id", String.valueOf(regionId));
    }

    // ---------- payments (the server records them and grants nothing) ----------

    public ChocoResponse reqestSubscriptionStatus() {
        return get("payments/subscription");
    }

    /**
     * Sends a Play purchase to the server for checking; the callback hears the answer.
     */
    public void makePaymentConfirmation(final Purchase purchase, final int paymentType, final IPurchaseCallback callback) {
        new LPAsyncTask<Void, Void, ChocoResponse>(null) {
            @Override
            protected ChocoResponse doInBackground(Void... params) {
                return post("payments/confirm", "purchase", purchase.getOriginalJson(),
                        "signature", purchase.getSignature(), "type", String.valueOf(paymentType));
            }

            @Override
            protected void onPostExecute(ChocoResponse response) {
                super.onPostExecute(response);
                // The confirmation is sent even with a null callback; only the report back is
                // skipped.
                if (callback == null) {
                    return;
                }
                if (response.ok) {
                    callback.onSuccess();
                } else {
                    callback.onFailed(false);
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Starts Play's purchase screen for the item; without Play billing the callback hears a failure.
     */
    public void runBuyPlayGoogleSKUSequence(SkuDetails skuDetails, IPurchaseCallback callback) {
        ChocoApplication app = ChocoApplication.getInstance();
        // All preconditions are checked before any state is set, so a refusal leaves
        // buyPremiumCallback and purchaseRequestInProgress unchanged.
        if (app.billingClient == null || !app.billingClient.isReady() || skuDetails == null
                || UserHomeActivity.getInstance() == null) {
            app.showToast(R.string.err_play_google_payment_is_absent, Toast.LENGTH_LONG);
            if (callback != null) {
                callback.onFailed(false);
            }
            return;
        }
        // The outcome arrives outside this method, so the callback and the in-progress flag are
        // kept in ChocoApplication until then.
        ChocoApplication.buyPremiumCallback = callback;
        ChocoApplication.purchaseRequestInProgress = true;
        int code = app.billingClient.launchBillingFlow(UserHomeActivity.getInstance(),
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()).getResponseCode();
        // Only a failure to open the flow is reported here: USER_CANCELED gives onFailed(true),
        // and any other non-OK code gives onFailed(false).
        if (code != BillingClient.BillingResponseCode.OK) {
            ChocoApplication.purchaseRequestInProgress = false;
            if (callback != null) {
                callback.onFailed(code == BillingClient.BillingResponseCode.USER_CANCELED);
            }
        }
    }

    /**
     * Opens the VIP offers, or the trial paywall when usePremiumInsteadTrial() does not hold; the
     * callback hears how the purchase ended.
     */
    public void requestBuyVip(IPurchaseCallback callback, boolean modalMode) {
        if (FireBaseRemoteConfigHelper.usePremiumInsteadTrial()) {
            SubscriptionsVIPFragment offers = new SubscriptionsVIPFragment();
            offers.setBuyPremiumCallback(callback);
            UserHomeActivity.addFragment(offers, SubscriptionsVIPFragment.class.getName(), false);
            return;
        }
        TrialVIPFragment fragment = new TrialVIPFragment();
        // modalMode reaches only the trial screen; the offers path does not pass it on.
        fragment.modalMode = modalMode;
        fragment.setBuyPremiumCallback(callback);
        UserHomeActivity.addFragment(fragment, TrialVIPFragment.class.getName(), false);
    }

    /**
     * Asks for a VIP payment by phone; ok: the request was taken (the payment is confirmed by SMS).
     */
    public ChocoResponse requestBuyVipWithPhoneNumber(String phone, String itemId) {
        return post("payments/phone", "phone", phone, "item_id", itemId);
    }
}

/*
 * Static accessors over one private SharedPreferences file, with each key holding a single typed
 * value. Every call fetches the file through the application instance, so ChocoApplication must
 * exist first. Writes go through apply(), which updates the in-memory copy at once and writes to
 * disk in the background. Strings read through getString default to null when absent; the login
 * and the boolean flags have their own defaults.
 */
package ru.beltabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import ru.beltabex.app.ChocoApplication;

/**
 * The app's own preferences, in the "Settings" SharedPreferences file: the last login, the
 * first-launch flag, the last known location, the cached dictionaries and billing data.
 */
public class Settings {

    public static final String SETTINGS_PREF = "Settings";

    /**
     * These key strings are what is stored on disk: changing one leaves the value saved under the
     * old key unreachable.
     */
    private static final String LAST_USER_LOGIN = "last_user_login";
    private static final String LAST_USER_PASSWORD = "last_user_login_2";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String LAST_LOCATION_LATITUDE = "last_location_latitude";
    private static final String LAST_LOCATION_LONGITUDE = "last_location_longitude";
    private static final String SEND_USER_LOCATION = "send_user_location";
    private static final String CONST_DICTIONARY = "const_dictionary";
    private static final String PROFILE_DICTIONARY = "profile_dictionary";
    private static final String GREETINGS_TEXT_DICTIONARY = "greetings_text_dictionary";
    /**
     * A prefix, not a whole key: for SKU "x" the key becomes "sku_details_x", so each SKU gets its
     * own entry.
     */
    private static final String SKU_DETAILS = "sku_details_";
    private static final String LAST_SUBS_PURCHASE = "last_subs_purchase";
    private static final String TRIAL_IS_ENABLED = "trial_is_enabled";
    private static final String PUSH_STACK_MESSAGES_COUNT = "push_stack_messages_count";
    private static final String PUSH_STACK_LIKES_COUNT = "push_stack_likes_count";

    private static SharedPreferences getPrefs() {
        return ChocoApplication.getInstance().getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        // Gives null when the key was never written or has been cleared.
        return getPrefs().getString(key, null);
    }

    private static void setString(String key, String value) {
        // Storing a null value removes the key, so a later read gives null again. A read right
        // after this call already sees the new value, though the disk write may still be pending.
        getPrefs().edit().putString(key, value).apply();
    }

    public static String getLastUserLogin() {
        // Unlike the other string values, a missing login reads as an empty string, not null.
        return getPrefs().getString(LAST_USER_LOGIN, "");
    }

    public static void setLastUserLogin(String login) {
        setString(LAST_USER_LOGIN, login);
    }

    public static String getLastUserPassword() {
        return getString(LAST_USER_PASSWORD);
    }

    public static void setLastUserPassword(String password) {
        setString(LAST_USER_PASSWORD, password);
    }

    public static boolean isFirstLaunch() {
        // Reads true until false is stored, and true again after clearPrefs.
        return getPrefs().getBoolean(FIRST_LAUNCH, true);
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        getPrefs().edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    /**
     * The last stored location; latitude and longitude are 0 when none is known.
     */
    public static Location getLastLocation() {
        SharedPreferences prefs = getPrefs();
        // The result carries only latitude and longitude; the provider string just labels it.
        Location location = new Location("settings");
        // SharedPreferences has no double type, so each coordinate is stored as the raw bits of
        // its double, which keeps the exact value where a float would round it.
        location.setLatitude(Double.longBitsToDouble(prefs.getLong(LAST_LOCATION_LATITUDE, Double.doubleToLongBits(0))));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong(LAST_LOCATION_LONGITUDE, Double.doubleToLongBits(0))));
        return location;
    }

    /**
     * A null location (none known to the provider) keeps the stored one.
     */
    public static void setLastLocation(Location location) {
        if (location == null) {
            return;
        }
        // Both coordinates go into one edit, so they are always written together.
        getPrefs().edit()
                .putLong(LAST_LOCATION_LATITUDE, Double.doubleToLongBits(location.getLatitude()))
                .putLong(LAST_LOCATION_LONGITUDE, Double.doubleToLongBits(location.getLongitude()))
                .apply();
    }

    public static boolean getSendUserLocationPermissionIsEnabled() {
        // Reads true until the user turns sending the location off.
        return getPrefs().getBoolean(SEND_USER_LOCATION, true);
    }

    public static void setSendUserLocationPermissionIsEnabled(boolean enabled) {
        getPrefs().edit().putBoolean(SEND_USER_LOCATION, enabled).apply();
    }

    public static String getConstDictionary() {
        return getString(CONST_DICTIONARY);
    }

    public static void setConstDictionary(String dictionary) {
        setString(CONST_DICTIONARY, dictionary);
    }

    public static String getProfileDictionary() {
        return getString(PROFILE_DICTIONARY);
    }

    public static void setProfileDictionary(String dictionary) {
        setString(PROFILE_DICTIONARY, dictionary);
    }

    public static String getGreetingsTextDictionary() {
        return getString(GREETINGS_TEXT_DICTIONARY);
    }

    public static void setGreetingsTextDictionary(String dictionary) {
        setString(GREETINGS_TEXT_DICTIONARY, dictionary);
    }

    public static String getSkuDetailsJson(String sku) {
        return getString(SKU_DETAILS + sku);
    }

    public static void setSkuDetailsJson(String sku, String json) {
        setString(SKU_DETAILS + sku, json);
    }

    public static String getLastSubsPurchaseJson() {
        return getString(LAST_SUBS_PURCHASE);
    }

    public static void setLastSubsPurchaseJson(String json) {
        setString(LAST_SUBS_PURCHASE, json);
    }

    public static void setTrialIsEnabled(boolean enabled) {
        getPrefs().edit().putBoolean(TRIAL_IS_ENABLED, enabled).apply();
    }

    public static void setPushStackDataCount(int messagesCount, int likesCount) {
        // Both counts go into one edit and are written together.
        getPrefs().edit()
                .putInt(PUSH_STACK_MESSAGES_COUNT, messagesCount)
                .putInt(PUSH_STACK_LIKES_COUNT, likesCount)
                .apply();
    }

    public static void clearPrefs() {
        // Removes every key in this file, including the login, the dictionaries and the billing
        // data; other preference files are left untouched.
        getPrefs().edit().clear().apply();
    }
}

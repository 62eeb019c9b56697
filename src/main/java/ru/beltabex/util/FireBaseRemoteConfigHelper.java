/*
 * Sets up remote config once per process and exposes feature flags read from it. Loading the class
 * runs getInstance, which sets a one-hour minimum fetch interval and bundled defaults. It then
 * starts fetchAndActivate and retries every minute on the main looper until a fetch succeeds. Each
 * flag getter reads its key on the first call, caches the result for the rest of the process and
 * reports it to analytics once through sendEvent. A value activated after a getter's first call is
 * therefore never seen by that getter.
 */
package ru.beltabex.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.HashSet;

import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class FireBaseRemoteConfigHelper {


    public static final String SECRET_MASTER_VERSION_KEY =  "secret_master_version";
    public static final String SECRET_USE_PREMIUM_INSTEAD_TRIAL_KEY =  "secret_use_premium_instead_trial";
    public static final String SECRET_INTRO_ENABLED_KEY =  "secret_intro_enabled";
    public static final String SECRET_USE_GENDER_BALANCE_KEY =  "secret_gender_balance";
    public static final String SECRET_NEW_SPOTLIGHT_KEY =  "secret_new_spotlight";
    public static final String SECRET_NEW_SPLASH_LOADER_KEY =  "secret_new_splash_loader";

    private static long cacheExpiration = 3600; // 1 hour in seconds.

    private static FireBaseRemoteConfigHelper instance = null;

    /**
     * Key names already reported; sendEvent checks it so that each key produces at most one event.
     */
    private static HashSet<String> alreadySendedEventList = new HashSet<>();
    /**
     * Flag results by key; once a key is here, its getter returns the stored Boolean without
     * asking remote config.
     */
    private static HashMap<String, Object> alreadyGettedValuesList = new HashMap<>();

    static {
        // This block must stay below the instance field. Static initializers run in text order, so
        // placing it above would let instance = null wipe the object it creates.
        getInstance();
    }

    /**
     * The static block builds the instance while the class initializes, so outside callers
     * reaching this method get the existing object back.
     */
    public static FireBaseRemoteConfigHelper getInstance() {
        if (instance == null) {
            instance = new FireBaseRemoteConfigHelper();

            FirebaseRemoteConfig mFirebaseRemoteConfig;

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpiration).build();
            // Both setters are asynchronous; fetchConfig starts right after them without waiting.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

            instance.fetchConfig();
        }
        return instance;

    }

    private void fetchConfig() {

        cacheExpiration = 0;
        // On failure, a main-looper Handler calls fetchConfig again after 60*1000 = 60000 ms, with
        // no limit on attempts; on success nothing more is scheduled.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.v("TEST", "successfully fetched!");
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            fetchConfig();
                        }, 60*1000);
                    }
                });
    }

    public static boolean isIntroScreensEnabled() {

        if(alreadyGettedValuesList.containsKey(SECRET_INTRO_ENABLED_KEY)) {
            return (boolean)alreadyGettedValuesList.get(SECRET_INTRO_ENABLED_KEY);
        }

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Only the exact string on enables the intro; any other value gives false.
        boolean isIntroScreensEnabled = mFirebaseRemoteConfig.getString(SECRET_INTRO_ENABLED_KEY).equals("on");
        sendEvent(SECRET_INTRO_ENABLED_KEY, String.valueOf(isIntroScreensEnabled));

        Log.v("TEST", "isIntroScreensEnabled:"+isIntroScreensEnabled);

        alreadyGettedValuesList.put(SECRET_INTRO_ENABLED_KEY, isIntroScreensEnabled);

        return isIntroScreensEnabled;
    }

    /**
     * Returns true without reading remote config, caching or sending an event.
     */
    public static boolean usePremiumInsteadTrial() {
        return true;
    }

    public static boolean isBWMasterVersion() {
        if(alreadyGettedValuesList.containsKey(SECRET_MASTER_VERSION_KEY)) {
            return (boolean)alreadyGettedValuesList.get(SECRET_MASTER_VERSION_KEY);
        }

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // True only when the string is exactly bw.
        boolean isBWMasterVersion =  mFirebaseRemoteConfig.getString(SECRET_MASTER_VERSION_KEY).equals("bw");
        sendEvent(SECRET_MASTER_VERSION_KEY, String.valueOf(isBWMasterVersion));

        Log.v("TEST", "isBWMasterVersion:"+isBWMasterVersion);

        alreadyGettedValuesList.put(SECRET_MASTER_VERSION_KEY, isBWMasterVersion);

        return isBWMasterVersion;
    }

    public static boolean useGenderBalance() {
        if(alreadyGettedValuesList.containsKey(SECRET_USE_GENDER_BALANCE_KEY)) {
            return (boolean)alreadyGettedValuesList.get(SECRET_USE_GENDER_BALANCE_KEY);
        }

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        boolean isGenderBalanceEnabled =  mFirebaseRemoteConfig.getBoolean(SECRET_USE_GENDER_BALANCE_KEY);
        sendEvent(SECRET_USE_GENDER_BALANCE_KEY, String.valueOf(isGenderBalanceEnabled));

        Log.v("TEST", "useGenderBalance:"+isGenderBalanceEnabled);

        alreadyGettedValuesList.put(SECRET_USE_GENDER_BALANCE_KEY, isGenderBalanceEnabled);


        return isGenderBalanceEnabled;
    }

    public static boolean useNewMeetings() {
        if(alreadyGettedValuesList.containsKey(SECRET_NEW_SPOTLIGHT_KEY)) {
            return (boolean)alreadyGettedValuesList.get(SECRET_NEW_SPOTLIGHT_KEY);
        }

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        boolean usingNewMeetings =  mFirebaseRemoteConfig.getBoolean(SECRET_NEW_SPOTLIGHT_KEY);
        sendEvent(SECRET_NEW_SPOTLIGHT_KEY, String.valueOf(usingNewMeetings));

        Log.v("TEST", "useNewMeetings:"+usingNewMeetings);

        alreadyGettedValuesList.put(SECRET_NEW_SPOTLIGHT_KEY, usingNewMeetings);


        return usingNewMeetings;
    }

    /**
     * Always returns true without reading a remote value, but it still sends the event once and
     * writes the cache entry.
     */
    public static boolean useNewSplash() {

        alreadyGettedValuesList.containsKey(SECRET_NEW_SPLASH_LOADER_KEY);

        boolean usingNewSplash = true;
        sendEvent(SECRET_NEW_SPLASH_LOADER_KEY, String.valueOf(usingNewSplash));

        Log.v("TEST", "useNewSplash:"+usingNewSplash);

        alreadyGettedValuesList.put(SECRET_NEW_SPLASH_LOADER_KEY, usingNewSplash);


        return usingNewSplash;
    }

    /**
     * Deduplication is by key name only, so the first value reported for a key is the only one
     * sent, even if a later call passes a different value.
     */
    private static void sendEvent(String fireBaseEventName, String fireBaseEventValue) {

        if(alreadySendedEventList.contains(fireBaseEventName)) {
            return;
        }

        alreadySendedEventList.add(fireBaseEventName);

        Bundle bundle = new Bundle();
        bundle.putString("name", fireBaseEventName);
        bundle.putString("name_value", fireBaseEventValue);

        // The bundle is attached to the REMOTE_CONFIG_EVENT constant just before sending, so each
        // send carries this call's name and value.
        AnalyticsEvent event = AnalyticsEvent.REMOTE_CONFIG_EVENT;
        event.setData(bundle);

        AnalyticsDataCollector.sendEventToAll(event);
    }
}

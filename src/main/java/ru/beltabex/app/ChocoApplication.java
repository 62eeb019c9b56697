/*
 * Boots the process-wide services when the process starts: Firebase, crash reporting, analytics,
 * Adjust session hooks, screen metrics, a hashed device id and the JSON dictionaries cached in
 * Settings. It then acts as a singleton hub that activities, fragments and background tasks reach
 * through getInstance(). An atomic status code and a resumed flag decide when resuming
 * re-initialises the account on a worker thread and re-notifies BaseFragments. Billing runs from
 * setupGoogleVending into getPurchases, which queries purchases and SKU details, caches details in
 * memory and Settings, and hands purchases to AccountService for server confirmation. The
 * remaining members are shared static caches and UI, date, string and JSON helpers used across
 * screens.
 */
package ru.beltabex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.sebbia.app.Application;
import com.activeandroid.sebbia.query.Delete;
import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.backend.AccountService;
import ru.beltabex.backend.LongPollingClientService;
import ru.beltabex.backend.LongPollingObservable;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.listener.OnUserManageListener;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.sticker.Sticker;
import ru.beltabex.data.sticker.StickerSet;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.AbuseUserInterface;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.CurrentChatFragment;
import ru.beltabex.ui.LPDrawer;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.GeoLocationService;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.LPPopupWindow;
import ru.beltabex.util.Settings;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;

/**
 * The platform creates one instance per process, and the constructor publishes it in the static
 * instance field. Static helpers below therefore reach resources through getInstance() without
 * needing a Context argument.
 */
public class ChocoApplication extends Application {

    private static final String TAG = "ChocoApplication";
    /**
     * Stays empty until onCreate copies the string resource into it, so any code that reads it
     * earlier builds URLs from an empty base.
     */
    public static String BASE_SERVER_API_URL = ""; //see onCreate()
    /**
     * Pattern used by getCalendarFromString and stringDateToDate style parsing, e.g. "2020-05-01
     * 13:45:00".
     */
    final static String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The trailing Z pattern letter parses a numeric zone offset such as +0300 after the seconds;
     * the T is a quoted literal.
     */
    final static String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final int NEW_ACTIVITY = 9999;
    public static final int CHILD_ACTIVITY = 8888;
    /**
     * Raw pixel fallbacks for getStatusBarHeight, used only when the system status_bar_height
     * dimension cannot be resolved; the density bucket picks one of the three.
     */
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    /**
     * Set in the constructor, before onCreate runs, so getInstance() is non-null for the whole
     * life of the process.
     */
    private static ChocoApplication instance;
    /**
     * Filled in onCreate from Settings.Secure.ANDROID_ID; android_id_md5 holds the MD5 hex of that
     * id with a constant string appended.
     */
    public static String android_id = null;
    public static String android_id_md5 = null;
    /**
     * Built lazily by getHttpClient and then reused for every ordinary request; upload requests
     * get a separate client each time.
     */
    private static OkHttpClient okHttpClient;

    // Подключение системы Google Analytics
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    /**
     * Both are assigned only in initGoogleAnalytics during onCreate, so the static send helpers
     * need onCreate to have finished first.
     */
    private static GoogleAnalytics googleAnalytics;
    private static Tracker googleAnalyticsTracker;
    /**
     * Seconds between automatic local dispatches of queued hits, passed to setLocalDispatchPeriod.
     */
    private static final int GA_DISPATCH_PERIOD = 300;
    /**
     * When true, the analytics library would build hits without sending them; false means hits are
     * really sent.
     */
    private static final boolean GA_IS_DRY_RUN = false;

    private static final int GA_LOG_VERBOSITY = 0;
    /**
     * Read from a string resource in onCreate before initGoogleAnalytics creates the tracker with
     * it.
     */
    private static String GA_PROPERTY_ID = "";

    /**
     * Push type codes. isNotificationSoundEnabled treats the stored preference as a bit mask and
     * tests these values against it, so a code is enabled only when all of its bits are set in the
     * mask.
     */
    public static final int PUSH_TYPE_NONE = 0;
    public static final int PUSH_TYPE_MESSAGE = 1;
    public static final int PUSH_TYPE_LIKES = 2;
    public static final int PUSH_TYPE_VIEWS = 3;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_CHAT = 4;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_MESSAGE = 5;
    public static final int PUSH_TYPE_CUSTOM = 6;
    public static final int PUSH_TYPE_SPOTLIGHT = 7;
    public static final int PUSH_TYPE_MATCH = 8;
    public static final int PUSH_TYPE_CHAT_ONLINE = 9;

    public static final int PUSH_TYPE_MATCH_ONLINE = 10;
    public static final int PUSH_TYPE_SPOTLIGHT_NEAR = 11;
    public static final int PUSH_TYPE_SPOTLIGHT_COORDS = 13;


    public static final int PUSH_TYPE_PHOTO_REJECTED = 15;
    public static final int PUSH_TYPE_INCOMING_VIDEO_CALL = 17;

    // индексы товаров
    public final static int SKU_BUY_VIP_FOR_DAY = 0;
    public final static int SKU_BUY_PARTY = 1;
    public final static int SKU_BUY_CREDITS_550 = 2;
    public final static int SKU_BUY_CREDITS_1250 = 3;
    public final static int SKU_BUY_CREDITS_2750 = 4;

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    public final static long SHOW_VOTE_TIME_INTERVAL = 1000L * 60 * 60 * 24;

    /**
     * Option ids for the user management bottom sheet. manageUserMenu branches on them: 3 opens
     * the abuse dialog, 1 and 2 toggle favourites, and any other id toggles blocking.
     */
    public final static int MENU_MANAGE_USER_ID_ADD_TO_FAVORITES = 1;
    public final static int MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES = 2;
    public final static int MENU_MANAGE_USER_ID_SEND_ABUSE = 3;
    public final static int MENU_MANAGE_USER_ID_BLOCK_USER = 4;
    public final static int MENU_MANAGE_USER_ID_UN_BLOCK_USER = 5;

    /**
     * Column count for the search grid; onCreate raises it to 5 when detectTabletDevice reports a
     * tablet.
     */
    public static int SEARCH_COLUMNS_COUNT = 3;

    /**
     * Deferred task registered through setAsyncTask; the resume flow runs it if it is still
     * pending, or drops it once it has finished.
     */
    private LPAsyncTask<Void, Void, Void> asyncTask;
    public static Configuration currentConfig;
    public static Locale currentLocale;
    
    /**
     * Both values are atomic because the UI thread writes them while LPAsyncTask workers read
     * them.
     */
    private AtomicBoolean resumed = new AtomicBoolean();
    private AtomicInteger status = new AtomicInteger(APP_STATUS_UNKNOWN);
    /**
     * The numeric order matters. setResumed and resume compare with >= APP_STATUS_USER_AUTH, so
     * PAUSED (4) and the deleted, banned and offline codes (100 to 102) all count as authorised,
     * while STUB (-1), UNKNOWN (0) and CREATE_USER_MASTER (1) do not.
     */
    public static final int APP_STATUS_UNKNOWN = 0;
    public static final int APP_STATUS_CREATE_USER_MASTER = 1;
    public static final int APP_STATUS_USER_AUTH = 2;
    public static final int APP_STATUS_PAUSED = 4;
    public static final int APP_STATUS_STUB = -1;
    public static final int APP_STATUS_USER_IS_DELETED = 100;
    public static final int APP_STATUS_USER_IS_BANNED = 101;
    public static final int APP_STATUS_USER_IS_OFFLINE = 102;

    /**
     * Serialises AccountService.initUser calls from overlapping resume tasks, so two re-inits
     * never run at the same time.
     */
    private Object lock = new Object();

    /**
     * Maps a SKU id to its original price string; filled only by the SKU details responses in
     * getPurchases.
     */
    public Map<String, String> SKUList = new HashMap<>();
    private LPDrawer mDrawerLayout;

    //key, value: sku detail
    public Map<String, SkuDetails> skuDetailsList = new HashMap<>();

    /**
     * Created once by setupGoogleVending and released in onTerminate; null before the first setup
     * call.
     */
    public BillingClient billingClient;
    /**
     * Callback for the purchase in progress; the PurchasesUpdatedListener passes it to
     * makePaymentConfirmation or calls onFailed(true) on cancel or error.
     */
    public static IPurchaseCallback buyPremiumCallback;
    /**
     * One-shot analytics event: it is sent on the next successful purchase update and then set
     * back to null.
     */
    public static AnalyticsEvent buySuccesEventName;

    // подключение к Google Play
    // external product id
    public static String[] GOOGLE_SKU_LIST = new String[5];
    public static String[] GOOGLE_SKU_SUBS_LIST = new String[4];
    /**
     * Cleared whenever the billing client reports a purchase update, whatever its result.
     */
    public static boolean purchaseRequestInProgress;

    /**
     * The InProgress flags stop getPurchases from starting a second details query of the same type
     * while one is pending; the Ready flags record whether the last query succeeded.
     */
    private static boolean isSKUInappDetailsInProgress;
    private static boolean isSKUSubsDetailsInProgress;
    public static boolean isSKUInappDetailsReady;
    public static boolean isSKUSubsDetailsReady;
    /**
     * True only when GooglePlayServicesUtil returns 0 (SUCCESS); setupGoogleVending does nothing
     * while it is false.
     */
    public static boolean isGooglePlayServicesAvailable;

    /**
     * Set by getPurchases when an active subscription is found for a user who is not a star.
     */
    public static boolean tryToRestoreSubscription;

    public static Object eventLock = new Object();
    public static String[] languages = {"ru"};

    /**
     * Volatile so a reference written by setUserHomeActivity is seen by the worker threads that
     * read it.
     */
    private volatile UserHomeActivity userHomeActivity;
    public AccountService mAccountService;
    private GeoLocationService mLocation;

    private CountDownTimer countDownTimer;
    private LongPollingObservable mObservable;
    public static boolean justRegistered = false;

    /**
     * Set through setProfileIsChanged, which also stamps profileLastChangedTimeStamp with the
     * current time.
     */
    private boolean profileIsChanged = false;
    public long profileLastChangedTimeStamp = 0;
    /**
     * Static and one-shot: manageUserMenu calls it once after the server answers and then clears
     * it.
     */
    public static OnUserManageListener onUserManageListener;

    /**
     * At most one popup is tracked. showEnableLocationServcesPopup refuses to open while this is
     * non-null, and the default dismiss listener from showFullScreenPopup resets it to null.
     */
    public static LPPopupWindow currentPopupWindow;
    public static boolean popupWindowInProgress = false;
    /**
     * Assigned in detectTabletDevice during onCreate. convertDPtoPX, isPortrait,
     * getActionBarHeight and the width helpers all dereference it.
     */
    public static DisplayMetrics displayMetrics;

    /**
     * In-memory list caches shared across screens; clearDBandMaps empties all six maps.
     */
    public static Map<Integer, ArrayList<OtherUser>> chatUsersListMap = new HashMap<>(); // список чатов для вкладки чата
    public static Map<Integer, ArrayList<OtherUser>> greetingsUsersListMap = new HashMap<>();
    public static Map<Integer, ArrayList<Meeting>> meetingsDataMap = new HashMap<>(); // список последних оной пачки через вызов API для вкладки общения
    public static Map<Integer, Integer> meeteingPageDataMap = new HashMap<>(); // список последних оной пачки через вызов API для вкладки общения
    public static Map<Integer, ArrayList<AbstractUser>> sympathyDataMap = new HashMap<>(); // список последних оной пачки через вызов API для вкладки взаимные "лайки"
    public static Map<Integer, Integer> sympathyPageDataMap = new HashMap<>(); // список последних оной пачки через вызов API для вкладки взаимные "лайки"

    /**
     * TreeMaps, so sticker and set ids iterate in string order; getStickersData clears and
     * rebuilds both from stikersDictionary.
     */
    public static Map<String, Sticker> stickerMap = new TreeMap<>();
    public static Map<String, StickerSet> stickerSetMap = new TreeMap<>();


    /**
     * Server dictionaries. onCreate restores the first three from Settings, and on missing or
     * unparsable data they keep these empty defaults.
     */
    public static JSONObject constantDictionary = new JSONObject();
    public static JSONObject profileDictionary = new JSONObject();
    public static JSONArray greetingTextDictionary = new JSONArray();
    public static JSONObject stikersDictionary = new JSONObject();


    // нужно ли рисовать кастомный киборд в чате
    public static boolean isKeyboardAppearPortrait = false;
    public static boolean isKeyboardAppearLandscape = false;
    /**
     * In-memory copies of the keyboard heights persisted in the "keyboard" preferences file;
     * refreshed on every getCurrentKeyboardHeight call.
     */
    private int keyboardHeightPortrait = 0;
    private int keyboardHeightLandscape = 0;

    public static int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";
    private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";
    private static final String PREF_KEYBOARD_NAME = "keyboard";
    private static final String PREF_NOTIFICATION_SOUND_NAME = "notificationSoundPref";
    private static final String PREF_NOTIFICATION_SOUND = "notificationSound";

    /**
     * Static, so switchStatusBarVisibility and the static switchTitleBar share it and
     * isStatusBarHidden reports whichever one ran last.
     */
    private static boolean hiddenStatusBar = false;

    public static boolean isStatusBarInHiddenState = false;
    public static int currentRequestedOrientation = Configuration.ORIENTATION_PORTRAIT;
    public static boolean isTablet = false;
    /**
     * Physical screen diagonal in inches, computed in detectTabletDevice from the real pixel size
     * and dpi.
     */
    public static double deviceDiagonalInInch = 0d;

    // признак успешной завершенной инициализации приложения и аккаунта и с учетом этого признака выбор правильной активити
    public static boolean isInitialized = false;

    public static boolean softButtonsBarIsVisible = false;

    /**
     * Runs before onCreate; it resets isInitialized and publishes the instance, so nothing else
     * here may use resources yet.
     */
    public ChocoApplication() {
        super();
        isInitialized = false;
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase must be initialised before the remote config helper and Crashlytics instances
        // are requested in the next lines.
        FirebaseApp.initializeApp(this);
        FireBaseRemoteConfigHelper.getInstance();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        AnalyticsDataCollector.init(this);
        // Registered at application level so every activity's resume and pause reaches Adjust
        // without any code in the activities.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        // From Android P, WebView cannot share one data directory between processes. Using the
        // process name gives each process its own suffix, the same at every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix(getProcessName());
        }
        // Creates the location service eagerly so later getGeoLocation calls return the same
        // instance.
        getGeoLocation();
        // Both resource strings are read before initGoogleAnalytics runs, because the tracker is
        // created with GA_PROPERTY_ID.
        BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);
        GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID);
        isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0;
        // Also fills displayMetrics, which the column count and later dp conversions depend on.
        detectTabletDevice();
        if (isTablet) {
            SEARCH_COLUMNS_COUNT = 5;
        }
        android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Hashing the id with a constant suffix yields a 32-character lowercase hex value used in
        // place of the raw id.
        android_id_md5 = md5(android_id + "ANDROID_ID_SALT_PLACEHOLDER");
        Log.v("TEST", "ChocoApplication.android_id:" + android_id);
        currentLocale = getResources().getConfiguration().locale;
        Log.v("TEST", "current getResources().getConfiguration().locale:" + getResources().getConfiguration().locale);
        currentOrientation = getResources().getConfiguration().orientation;
        currentConfig = getResources().getConfiguration();
        Log.i(TAG, "*** ChocoApplication.onCreate() started " + this);
        long start = System.currentTimeMillis();
        // Loads the SKU ids and any SKU details cached in Settings, so prices can be shown before
        // the billing client connects.
        prepareGoogleVendingData();
        Log.i(TAG, "about to call initGoogleAnalytics");
        initGoogleAnalytics();

        // словари, сохраненные ранее в настройках
        try {
            String constDictionary = Settings.getConstDictionary();
            if (constDictionary != null) {
                constantDictionary = new JSONObject(constDictionary);
                Log.v("TEST", "Get constant dictionary from preferences");
            }
        } catch (Exception ex) {}
        try {
            String profileDict = Settings.getProfileDictionary();
            if (profileDict != null) {
                profileDictionary = new JSONObject(profileDict);
                Log.v("TEST", "Get profile dictionary from preferences");
            }
        } catch (Exception ex) {}
        try {
            String greetingsTextDictionary = Settings.getGreetingsTextDictionary();
            if (greetingsTextDictionary != null) {
                greetingTextDictionary = new JSONArray(greetingsTextDictionary);
                Log.v("TEST", "Get greeting text dictionary from preferences");
            }
        } catch (Exception ex) {}
        Log.i(TAG, "*** ChocoApplication.onCreate() completed in " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Never null after the constructor has run, since the field is assigned there.
     */
    static public ChocoApplication getInstance(){
        return instance;
    }

    /**
     * Each call builds a new animation, so several views can spin without sharing one animation
     * object.
     */
    public RotateAnimation getRotateAnimation(){
        return createAnimation();
    }

    /*
     * список правил склонений для других, в зависимости от количества
     * возвращенного позициюю слова во фразе
     * */
    private static int[] declineCasesIndex = { 2, 0, 1, 1, 1, 2 };


    /**
     * Stores the task that the resume flow may later execute; it does not start it.
     */
    public void setAsyncTask(LPAsyncTask<Void, Void, Void> asyncTask){
        this.asyncTask = asyncTask;
    }

    public int getApplicationStatus() {
        return status.get();
    }

    public void setApplicationStatus(int status) {
        this.status.set(status);
    }

    public boolean getResumed() {
        return resumed.get();
    }

    /**
     * Pausing demotes any authorised status (2 or higher) to PAUSED. Resuming always calls
     * resume(true), which re-initialises the user and restores APP_STATUS_USER_AUTH.
     */
    public void setResumed(boolean resumed) {
        this.resumed.set(resumed);
        if(!resumed){
            if(getApplicationStatus() >= APP_STATUS_USER_AUTH) {
                setApplicationStatus(APP_STATUS_PAUSED);
            }
        } else {
            resume(true);
        }
    }

    /**
     * Skipped unless the app is authorised. With needReinit false it also needs the PAUSED status.
     * The worker calls initUser under lock, and onPostExecute re-notifies fragments, runs the
     * deferred task and sets the status to USER_AUTH.
     */
    private void resume(final boolean needReinit){
        if(getApplicationStatus() < APP_STATUS_USER_AUTH){
            return;
        }

        if (!needReinit && getApplicationStatus() != APP_STATUS_PAUSED) {
            return;
        }
        new LPAsyncTask<Boolean, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                synchronized (lock){
                    ChocoApplication.getInstance().getAccountService().initUser(true);
                }
                // Passes the needReinit flag through as the task result, so onPostExecute knows
                // whether to touch the deferred task.
                return params[0];
            }
            @Override
            protected void onPostExecute(Boolean reinit) {
                super.onPostExecute(reinit);
                // Only a live UserHomeActivity is walked; each BaseFragment in its fragment
                // manager gets onPostResume so it can refresh after the account re-init.
                if(UserHomeActivity.getInstance() != null && !UserHomeActivity.getInstance().isFinishing()) {
                    FragmentManager manager = UserHomeActivity.getInstance().getSupportFragmentManager();
                    if (manager != null && manager.getFragments() != null) {
                        for (Fragment f : manager.getFragments()) {
                            if (f != null && f instanceof BaseFragment) {
                                ((BaseFragment) f).onPostResume();
                            }
                        }
                    }
                }

                // A running task is left alone, a finished one is dropped because an AsyncTask
                // cannot be executed twice, and one that has not started yet is launched now.
                if(reinit && asyncTask != null && !asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                    if(asyncTask.getStatus() == AsyncTask.Status.FINISHED){
                        asyncTask = null;
                    } else {
                        try {
                            asyncTask.executeInThreadPool();

                        } catch(Exception e){
                            Log.e(TAG, "", e);
                        }
                    }
                }

                // Runs after every re-init, whatever initUser did, so a paused app returns to the
                // authorised state.
                setApplicationStatus(APP_STATUS_USER_AUTH);
            }
        }.executeInThreadPool(needReinit);
    }

    /**
     * Synchronized together with fetchCachedSkuDetails on this instance, so the id arrays are not
     * rewritten while they are being read.
     */
    public synchronized void prepareGoogleVendingData() {
        ChocoApplication.GOOGLE_SKU_LIST[0] = getString(R.string.premium_payment_1);
        ChocoApplication.GOOGLE_SKU_LIST[1] = getString(R.string.premium_payment_2);
        ChocoApplication.GOOGLE_SKU_LIST[2] = getString(R.string.buy_credits_550);
        ChocoApplication.GOOGLE_SKU_LIST[3] = getString(R.string.buy_credits_1250);
        ChocoApplication.GOOGLE_SKU_LIST[4] = getString(R.string.buy_credits_2750);

        ChocoApplication.GOOGLE_SKU_SUBS_LIST[0] = getString(R.string.ru_android_subcribe_week);
        ChocoApplication.GOOGLE_SKU_SUBS_LIST[1] = getString(R.string.ru_android_subcribe_month);
        ChocoApplication.GOOGLE_SKU_SUBS_LIST[2] = getString(R.string.ru_android_subcribe_three_months);
        ChocoApplication.GOOGLE_SKU_SUBS_LIST[3] = getString(R.string.ru_android_subcribe_week_with_7_day_trial);

        // The arrays must be filled first, since fetchCachedSkuDetails builds its key list from
        // them.
        fetchCachedSkuDetails();
    }

    /**
     * Tries every in-app and subscription id, 9 in all, against the JSON stored in Settings. Any
     * exception, such as absent or malformed JSON, leaves that SKU out, so the map holds only
     * details that parsed.
     */
    public synchronized void fetchCachedSkuDetails() {
        SkuDetails skuDetails;
        List<String> oskuList = new ArrayList<>();
        for (String sku : ChocoApplication.GOOGLE_SKU_LIST) {
            oskuList.add(sku);
        }

        for (String sku : ChocoApplication.GOOGLE_SKU_SUBS_LIST) {
            oskuList.add(sku);
        }

        synchronized (skuDetailsList) {
            for (String sku : oskuList) {
                skuDetails = null;
                try {
                    skuDetails =  new SkuDetails(Settings.getSkuDetailsJson(sku));
                    Log.w("TEST", "fetch skuDetails:"+sku+" :"+skuDetails.getOriginalJson());
                } catch (Exception eVendor) {}
                if (skuDetails  != null) {
                    skuDetailsList.put(sku, skuDetails);
                }
            }
        }
    }

    /**
     * Without Play Services nothing happens. The first call builds the client, registers the
     * purchase listener and connects; later calls query purchases at once when connected, or
     * reconnect otherwise.
     */
    public void setupGoogleVending(){
        if (!isGooglePlayServicesAvailable){
            return;
        }

        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Purchases and SKU details can be queried only after setup reports OK, so
                // getPurchases is started from here.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.w("TEST", "Setting up In-app Billing is OK: "+billingResult.getResponseCode());
                    getPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
               Log.w("TEST", "Problem setting up In-app Billing: ");
                if(UserHomeActivity.getInstance() == null || UserHomeActivity.getInstance().isFinishing()) {
                    return;
                }
                if (billingClient != null) {
                }
            }
        };

        if(billingClient == null) {
            prepareGoogleVendingData();
            billingClient = BillingClient.newBuilder(ChocoApplication.this)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(@NonNull BillingResult billingResult,  @Nullable List<Purchase> purchases) {
                            // A purchase attempt ends with this callback, so the in-progress flag
                            // and any open popup are reset before the result is examined.
                            purchaseRequestInProgress = false;
                            if(ChocoApplication.currentPopupWindow != null && ChocoApplication.getInstance().isResumed()) {
                                currentPopupWindow.dismiss();
                            }
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)  {
                                for (Purchase purchase : purchases) {
                                    for(String skuId : purchase.getSkus()) {
                                        // The stored success event is sent on the first SKU of the
                                        // first purchase and then cleared, so it is reported once
                                        // per update.
                                        if (buySuccesEventName != null) {
                                            // статистика
                                            AnalyticsDataCollector.sendEventToAll(buySuccesEventName);
                                            buySuccesEventName = null;
                                        }
                                        // Buying a subscription that has a free trial marks the
                                        // trial as used in Settings.
                                        if (checkSKUisSubscription(skuId)) {
                                            if (skuDetailsList.get(skuId).getFreeTrialPeriod() != null) {
                                                Settings.setTrialIsEnabled(false);
                                            }
                                        } else {
                                            // Credit packs are recognised by substring, so any SKU
                                            // id containing "credits550" counts as the 550 pack.
                                            if(skuId.contains("credits550")) {
                                                AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.BUY_550_BUY_CREDITS_GOOGLE);
                                            } else if (skuId.contains("credits1250")) {
                                                AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.BUY_1250_BUY_CREDITS_GOOGLE);
                                            } else if (skuId.contains("credits2750")) {
                                                AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.BUY_2750_BUY_CREDITS_GOOGLE);
                                            }
                                        }
                                    }
                                    // Every purchase in a successful update is sent to the server
                                    // for confirmation, with the current purchase callback.
                                    getAccountService().makePaymentConfirmation(purchase, 3, buyPremiumCallback);
                                }
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                if(buyPremiumCallback != null){
                                    buyPremiumCallback.onFailed(true);
                                }
                            } else {
                                // Handle any other error codes.
                                getInstance().showToast(getString(R.string.err_market_error)
                                        +((billingResult.getDebugMessage() != null && !billingResult.getDebugMessage().isEmpty())
                                        ? "\n("+billingResult.getDebugMessage()+")" : ""), Toast.LENGTH_LONG);

                                if(buyPremiumCallback != null){
                                    buyPremiumCallback.onFailed(true);
                                }
                            }
                        }
                    }).build();
            Log.w("TEST", "Setting up In-app Billing: "+billingClient);
            billingClient.startConnection(listener);
        } else {
            // Reuses the existing client: a connected client goes straight to the purchase
            // queries, and a disconnected one reconnects with the same listener.
            if(billingClient.isReady()) {
                getPurchases();
            } else {
                billingClient.startConnection(listener);
            }
        }
    }

    /**
     * Needs a connected client and otherwise returns at once. It issues up to four async queries:
     * owned subscriptions, owned in-app products, and details for each SKU list.
     */
    public synchronized void getPurchases() {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }

        PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase subscribePurchase : purchases) {
                        if (subscribePurchase == null) {
                            continue;
                        }
                        // Each listed purchase overwrites the stored JSON, so
                        // checkSubscriptionStatus later sees the last one in the list.
                        Settings.setLastSubsPurchaseJson(subscribePurchase.getOriginalJson());
                        // A purchase is only recorded when no user is loaded or the user is a
                        // star; no restore task is started.
                        if (getAccountService().getUser()  == null || getAccountService().getUser().isStar) {
                            continue;
                        }
                        Log.v("TEST", "subscribePurchase:"+subscribePurchase);

                        tryToRestoreSubscription = true;

                        // Waits in the background for the account to be ready, then sends one
                        // confirmation for this subscription.
                        new LPAsyncTask<Void, Void, Void>(null) {
                            private boolean isEnd = false;
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The do-while runs once, then continues while tryCount-- >= 0
                                // holds for the values 10 down to 0, giving at most 12 one-second
                                // passes. It ends early after the first confirmation, when the
                                // user becomes VIP, or on cancellation.
                                int tryCount = 10;
                                do {
                                    if (subscribePurchase != null && getAccountService().getUser() != null
                                            && getAccountService().getUser().uid != 0 && !getAccountService().getUser().checkIsVip()) {
                                        getAccountService().makePaymentConfirmation(subscribePurchase, 3, null);
                                        isEnd = true;
                                    }
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {}

                                    if ((getAccountService().getUser() != null
                                            && getAccountService().getUser().uid != 0 && getAccountService().getUser().checkIsVip()) || isCancelled()) {
                                        break;
                                    }

                                } while (tryCount-- >= 0 && !isEnd);
                                return null;
                            }
                        }.executeInThreadPool();
                    }
                } else { //если нет возвращаем пустую строку
                    // A failed subscription query clears the stored purchase JSON to null.
                    Settings.setLastSubsPurchaseJson(null);
                }
            }
        };
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, purchasesListener);

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // In-app purchases are all sent for confirmation, without the user checks
                        // applied to subscriptions.
                        getAccountService().makePaymentConfirmation(purchase, 3, null);
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);

        // The in-progress flag prevents a second INAPP details query from being issued while one
        // is pending.
        if (!isSKUInappDetailsInProgress) {
            isSKUInappDetailsInProgress = true;
            List<String> skuList = new ArrayList<>();
            for (String sku: GOOGLE_SKU_LIST) {
                skuList.add(sku);
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    Log.w("TEST", "Setting up In-app Billing onSkuDetailsResponse:INAPP: "+billingResult.getResponseCode());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        isSKUInappDetailsReady = false;
                        return;
                    }
                    // Locks the same map as fetchCachedSkuDetails so cached and fresh entries are
                    // not written at the same time; each fresh entry is also stored in Settings
                    // for the next start.
                    synchronized (ChocoApplication.this.skuDetailsList) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            SKUList.put(skuDetails.getSku(), skuDetails.getOriginalPrice());
                            ChocoApplication.this.skuDetailsList.put(skuDetails.getSku(), skuDetails);
                            Settings.setSkuDetailsJson(skuDetails.getSku(),  skuDetails.getOriginalJson());
                            Log.w("TEST", "Setting up In-app Billing onSkuDetailsResponse:INAPP:SKU: "+skuDetails);
                        }

                    }
                    isSKUInappDetailsInProgress = false;
                    isSKUInappDetailsReady = true;
                }
            };
            billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
        }

        // Same flow as the INAPP block for the four subscription SKUs, with its own in-progress
        // and ready flags.
        if (!isSKUSubsDetailsInProgress) {
            isSKUSubsDetailsInProgress = true;
            List<String> skuList = new ArrayList<>();
            for (String sku: GOOGLE_SKU_SUBS_LIST) {
                skuList.add(sku);
            }

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        isSKUSubsDetailsReady = false;
                        return;
                    }
                    synchronized (ChocoApplication.this.skuDetailsList) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            SKUList.put(skuDetails.getSku(), skuDetails.getOriginalPrice());
                            ChocoApplication.this.skuDetailsList.put(skuDetails.getSku(), skuDetails);
                            Settings.setSkuDetailsJson(skuDetails.getSku(), skuDetails.getOriginalJson());
                            Log.w("TEST", "Setting up In-app Billing onSkuDetailsResponse:SUBS:SKU: " + skuDetails);
                        }
                    }
                    isSKUSubsDetailsReady = true;
                    isSKUSubsDetailsInProgress = false;
                }
            };
            billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
        }
    }

    /**
     * Linear scan of the four subscription ids. It requires prepareGoogleVendingData to have
     * filled the array, because equals is called on each entry.
     */
    public static boolean checkSKUisSubscription(String skuID) {
        boolean result = false;
        for (String sku: GOOGLE_SKU_SUBS_LIST) {
            if (sku.equals(skuID)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Ends the billing connection and nulls the client, so a later setupGoogleVending builds a new
     * one.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (getInstance().billingClient != null) {
            getInstance().billingClient.endConnection();
        }
        getInstance().billingClient = null;
    }

    /**
     * True only while an activity is resumed and the status is exactly USER_AUTH; PAUSED and the
     * ban or delete codes return false.
     */
    public boolean isResumed() {
        return getResumed() && getApplicationStatus() == APP_STATUS_USER_AUTH;
    }

    /**
     * Lazily builds one client with a 5 s connect and 15 s read timeout, no HTTP cache and the
     * shared CookieManager accepting all cookies. If building throws, null is returned and the
     * next call tries again.
     */
    public synchronized static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            Log.i(TAG, "about to create OKHttp client");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookiePolicy(java.net.CookiePolicy.ACCEPT_ALL);
            try {
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(5000, TimeUnit.MILLISECONDS)
                        .readTimeout(15000, TimeUnit.MILLISECONDS)
                        .cookieJar(new JavaNetCookieJar(cookieManager))
                        .followSslRedirects(true).cache(null).build();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return okHttpClient;
    }

    /**
     * Builds a new client on every call, with longer timeouts of 15 s connect and 40 s read for
     * uploads. It shares the same cookie store, so session cookies match the regular client.
     */
    public synchronized static OkHttpClient getUploadHttpClient() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookiePolicy(java.net.CookiePolicy.ACCEPT_ALL);
      return new OkHttpClient.Builder()
              .connectTimeout(15000, TimeUnit.MILLISECONDS)
              .readTimeout(40000, TimeUnit.MILLISECONDS)
              .cookieJar(new JavaNetCookieJar(cookieManager))
              .cache(null).build();
    }

    /**
     * Operations in this method may take significant time so it should not be
     * executed in context of UI thread.
     */
    public int init(){
        // Once initialised, later calls only report the current status, so the dictionary fetches
        // start at most once per process.
        if(isInitialized()) {
            return getApplicationStatus();
        }
        Log.i("TEST", "*** ChocoApplication.init() started");
        long start = System.currentTimeMillis();

        Log.v ("TEST", "init() getApplicationStatus():"+getApplicationStatus());

        Log.i(TAG, "about to call getConstantDictionaryAsync()");
        // The four requests are async, so the dictionaries may still be loading when init returns.
        getAccountService().getConstantDictionaryAsync();
        Log.i(TAG, "about to call getProfileDictionaryAsync()");
        getAccountService().getProfileDictionaryAsync();
        Log.i(TAG, "about to call getSettingsAsync()");
        getAccountService().getSettingsAsync();
        Log.i(TAG, "about to call getGreetingTextDictionaryAsync()");
        getAccountService().getGreetingTextDictionaryAsync();

        User user = getAccountService().getUser();
        Log.i(TAG, "Settings.getUser(this) " + user);

        // A stored user means authorised; without one the app goes to the create-user master.
        setApplicationStatus(user != null ? APP_STATUS_USER_AUTH : APP_STATUS_CREATE_USER_MASTER);
        Log.i(TAG, "*** ChocoApplication.init() completed in " + (System.currentTimeMillis() - start) + " ms, status " + status);
        isInitialized = true;
        return status.get();
    }

    /**
     * Expects stikersDictionary shaped as pack key to {id, items: {key: {id, src, emoji}}}. Packs
     * that are not objects or have no items are skipped. A sticker id that appears in two sets
     * keeps the later one in stickerMap.
     */
    public synchronized void getStickersData(){
        if (stikersDictionary == null) {
            return;
        }

        Iterator<String> iteratorStickerSet  = stikersDictionary.keys();
        stickerMap.clear();
        stickerSetMap.clear();
        while (iteratorStickerSet .hasNext()) {
            String pack = iteratorStickerSet.next();
            JSONObject item = stikersDictionary.optJSONObject(pack);
            if (item == null) {
                continue;
            }
            String stickerSetID = item.optString("id");
            JSONObject stickers = item.optJSONObject("items");
            JSONObject sticker;
            StickerSet stickerSet;
            if (stickers != null) {
                stickerSet = new StickerSet(stickerSetID);
                Iterator<String> iterator  = stickers.keys();
                while (iterator.hasNext()) {
                    sticker = stickers.optJSONObject(iterator.next());
                    Log.v("TEST", "sticker:"+sticker);
                    String stickerID = sticker.optString("id");
                    String stickerUrl = sticker.optString("src");
                    String stickerEmoji= sticker.optString("emoji");
                    Sticker s = new Sticker(stickerID, stickerSetID, stickerUrl, stickerEmoji);
                    stickerSet.addSticker(s);
                    stickerMap.put(stickerID, s);
                    Log.v("TEST", "add sticker package ID:"+stickerSetID
                            +" sticker ID:"+stickerID+" url:"+stickerUrl+" stickerEmoji:"+stickerEmoji);
                }
                stickerSetMap.put(stickerSetID, stickerSet);
            }
        }
    }

    // запрос IDs, созданный по ключу словаря, получаемого с сервера
    public int[] getProfileDictionaryOptionsIDs(String dictionaryKey) {

        // Expects profileDictionary[dictionaryKey].options to be an array of objects with an
        // integer id; a missing key or array gives an empty result.
        JSONObject options = profileDictionary.optJSONObject(dictionaryKey);
        JSONArray jsonArray = (options == null) ? null : options.optJSONArray("options");
        if (jsonArray == null) {
            return new int[0];
        }
        int[] optionsIDs = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);

            optionsIDs[i] =  jsonObject.optInt("id");
        }
        return optionsIDs;
    }


    // запрос массива Pair key,value созданный по ключу словаря, получаемого с сервера и текушему пользователю
    public ArrayList<Pair<Integer, String>> getProfileDictionaryOptionsKeyValuesPairList (String dictionaryKey, User user) {

        // Pairs each option id with its label for the user's gender, using the text form rather
        // than the display form.
        ChocoApplication app = ChocoApplication.getInstance();
        int[] keyValues = app.getProfileDictionaryOptionsIDs(dictionaryKey);
        ArrayList<Pair<Integer, String>> array = new ArrayList<Pair<Integer, String>>();
        for (int i = 0; i < keyValues.length; i++) {
            array.add(new Pair<Integer, String>(keyValues[i],
                    app.getProfileDictionaryOptionNameByID(dictionaryKey, keyValues[i], user.gender, false)));

        }
        return array;
    }


    // запрос текстового значения по ключу значения с родительского словаря
    public String getProfileDictionaryOptionNameByID(String dictionaryKey, int optionKey, String sex, boolean displayTag) {
        // Convenience overload that asks for the label and never the option code.
        return getProfileDictionaryOptionNameByID(dictionaryKey, optionKey, sex, displayTag, false);
    }

    // запрос текстового значения по ключу значения с родительского словаря
    public String getProfileDictionaryOptionNameByID(String dictionaryKey, ArrayList<Integer> optionKeyArr, String sex, boolean displayTag) {

        // An empty selection is looked up as id 0, which returns "" when displayTag is true and
        // the stored label of option 0 otherwise.
        if (optionKeyArr.size() == 0) {
            return getProfileDictionaryOptionNameByID(dictionaryKey, 0, sex, displayTag, false);
        }

        ChocoApplication app = ChocoApplication.getInstance();
        String result = "";
        for (int i = 0; i < optionKeyArr.size(); i++) {
            // Labels are joined with ", ", and the separator is left out after the last entry.
            result = result+app.getProfileDictionaryOptionNameByID(dictionaryKey, optionKeyArr.get(i), sex, displayTag, false);
            result = result+((i < optionKeyArr.size() -1) ? ", " : "");
        }

        return result;
    }

    // запрос типа значения по ключу значения с родительского словаря
    public String getProfileDictionaryOptionType(String dictionaryKey) {

        // Reads the "type" field of a dictionary entry; a missing entry or field yields "".
        JSONObject obj = profileDictionary.optJSONObject(dictionaryKey);
        if (obj == null) {
            return "";
        }
        return obj.optString("type", "");
    }

    // запрос текстового значения по ключу значения с родительского словаря
    public String getProfileDictionaryOptionNameByID(String dictionaryKey, int optionKey, String sex, boolean displayTag, boolean returnCode) {

        String result = "";
        JSONObject obj = profileDictionary.optJSONObject(dictionaryKey);
        // With displayTag set, id 0 means "not chosen" and gives an empty string without searching
        // the options.
        if (obj == null || (displayTag && optionKey == 0)) {
            return result;
        }

        JSONArray jsonArray = obj.optJSONArray("options");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject options = jsonArray.optJSONObject(i);

            if (optionKey == options.optInt("id")) {

                if (returnCode) {
                    return options.optString("code");
                }

                result = options.optString("text");
                if (sex != null) {
                    result = options.optString((displayTag ? "display" : "text")+"_"+sex.toLowerCase());
                }

                if (!result.isEmpty() && sex != null){
                    return result;
                }
                return options.optString((displayTag ? "display" : "text"), "");

            }
        }

        return result;
    }

    // запрос текстового значения по ключу значения с родительского словаря
    public String getProfileDictionaryOptionNameByIDList(String dictionaryKey, ArrayList<Integer>optionsKeyArr, String sex, boolean displayTag) {

        StringBuilder sb = new StringBuilder();
        int size = optionsKeyArr.size();
        for (Integer optionKey : optionsKeyArr) {
            sb.append(getProfileDictionaryOptionNameByID(dictionaryKey, optionKey, sex, displayTag));
            if (--size > 0) {
                sb.append(",\n");
            }
        }
        if (sb.length() == 0) {
            sb.append(getString(R.string.str_not_set_value));
        }
        return sb.toString();
    }

    /**
     * Stored in a volatile field; other code reads it back through getUserHomeActivity, possibly
     * from other threads.
     */
    public void setUserHomeActivity(UserHomeActivity userHomeActivity) {
        Log.e ("TEST","userHomeActivity "+userHomeActivity);
        this.userHomeActivity = userHomeActivity;
    }

    public UserHomeActivity getUserHomeActivity() {
        return userHomeActivity;
    }

    /**
     * Configures the shared analytics instance and creates one tracker, whose user id field is set
     * to the raw android_id.
     */
    private void initGoogleAnalytics(){
        googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);
        googleAnalyticsTracker.set("&uid", android_id);


    }

    /**
     * Resets the push counter in Settings; the pair of 1s is handed to Settings unchanged.
     */
    public static void clearPushCounterData() {
        Settings.setPushStackDataCount(1, 1);
    }

    /**
     * The parent of the cache directory is the app's data directory. Everything in it except lib,
     * databases and shared_prefs is deleted, then Glide's disk cache is cleared, which Glide only
     * allows off the main thread.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        clearDir(appDir);
        Glide.get(this).clearDiskCache();
    }

    private void clearDir(File appDir)
    {
        if (appDir.exists()) {
            String[] children = appDir.list();

            // The three names are kept so native libraries, the database files and preferences
            // survive the wipe.
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("databases") && !s.equals("shared_prefs"))
                {

                    deleteDir(new File(appDir, s));
                    Log.i("TEST", "appDir:" + appDir + " File:" + s + " DELETED");
                }
            }
        }
    }

    /**
     * Depth-first: children are deleted first because File.delete only removes empty directories.
     * The first failure stops the walk and returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                         return false;
                    }
                }
            }
        }

        if (dir != null) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Lazily creates one AccountService; synchronized so concurrent first calls share the same
     * instance.
     */
    public synchronized AccountService getAccountService(){
        if(mAccountService == null) {
            mAccountService = new AccountService();
        }
        return mAccountService;
    }

    public void stopServices() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch(Exception ex){
            Log.e(TAG, "", ex);
        }
    }

    /**
     * An IllegalStateException from startService is swallowed, so a refused start simply leaves
     * the service stopped.
     */
    public void startLongPollingClientService() {
        try {
            startService(new Intent(this, LongPollingClientService.class));
        } catch (IllegalStateException e) {

        }
    }

    public void stopLongPollingClientService() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch(Exception ex){
            Log.e(TAG, "", ex);
        }
    }

    public synchronized GeoLocationService getGeoLocation(){
        if(mLocation == null){
            mLocation = new GeoLocationService();
        }
        return mLocation;
    }

    /**
     * Lazily creates one observable bound to this application context and returns it on every
     * later call.
     */
    public synchronized LongPollingObservable getLongPollingObservable(){
        if(mObservable == null){
            mObservable = new LongPollingObservable(this);
        }
        return mObservable;
    }

    // Инструментально подключение аналитики
    public static void sendGoogleAnalyticsScreenView(String name){
        // The screen name stays set on the shared tracker, so later event hits also carry it.
        googleAnalyticsTracker.setScreenName(name);
        googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Synchronized on the class so the screen name set here cannot be changed by another thread
     * before send reads it.
     */
    public static synchronized void sendGoogleAnalyticsEvent(String name, String category, String event, String label){
        googleAnalyticsTracker.setScreenName(name);
        googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(event)
                .setLabel(label)
                .build());
    }

    // дефолтные аватары различаются для мужчины и женщины
    public int getDefaultBigPhotoStubResId(AbstractUser user) {

        // A null user gets the generic stub. Any gender other than exactly "M", null included,
        // gets the female stub.
        if (user == null) {
            return R.drawable.stub_default_big_photo;
        } else {
            return "M".equals(user.gender)
                    ? R.drawable.stub_default_user_male_big
                    : R.drawable.stub_default_user_female_big;
        }
    }

    public void showToast(int resId){
        showToast(resId, Toast.LENGTH_SHORT);
    }

    public void showToast(int resId, int duration){
        try {
            // Errors while resolving the text resource are logged instead of being thrown to the
            // caller.
            showToast(getText(resId).toString(), duration);
        } catch(Exception ex){
            Log.e(TAG, "", ex);
        }
    }

    public void showToast(String message){
        showToast(message, Toast.LENGTH_SHORT);
    }

    public void showToast(String message, int duration){
        // Null or whitespace-only messages are ignored.
        if (message == null || message.trim().length() == 0){
            return;
        }

        // LENGTH_SHORT (0) and LENGTH_LONG (1) pass, as do other positive values such as 5000,
        // which reach Toast.makeText unchanged; negative values are dropped.
        if(duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG){
            if(duration <= 0){
                return;
            }
        }

        // The toast is made in onPostExecute, not on the caller's thread, so worker threads can
        // call this method too.
        new LPAsyncTask<Object, Void, String>(null) {

            // This field shadows the outer parameter and is filled from params[1] inside
            // doInBackground.
            private int duration;
            @Override
            protected String doInBackground(Object... params) {
                duration = (Integer)params[1];
                return (String)params[0];
            }
            @Override
            protected void onPostExecute(String result) {
                try {
                    super.onPostExecute(result);
                    Toast.makeText(ChocoApplication.this, result, duration).show();

                } catch(Exception ex){
                    Log.e(TAG, "", ex);
                }
            }
        }.executeInThreadPool(message, duration);
    }

    public void showSnackBar(View v, String message) {
        try {
            // Snackbar.make throws IllegalArgumentException when the view has no suitable parent;
            // that case and inflation errors are swallowed, so no snackbar appears.
            Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
            // Changing message text color
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.white));
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_background_color));

            snackbar.show();
        } catch (IllegalArgumentException ex) {
        } catch (InflateException ex) {
        }
    }

    public void showStyledPopupMenu(PopupMenu popup) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each title is wrapped in a black foreground span so menu items stay readable
            // whatever the popup theme's text color.
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        popup.show();
    }

    public Intent getCreateUserMasterIntent(){
        return new Intent(this, CreateUserMasterStep1.class);
    }
    public Intent getUserHomeIntent(){
        Intent intent = new Intent(this, UserHomeActivity.class);
        // Starting home clears the task, so Back cannot return to the screens that launched it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
    public Intent getSplashIntent(){
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The extra tells the splash screen to run initialisation; NO_ANIMATION together with
        // CLEAR_TASK restarts without a transition.
        intent.putExtra("init", true);
        return intent;
    }

    public static void showSoftKeyboard(Context context,  int mode, int flags) {

        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard, so the same call shows it when hidden and hides
            // it when visible.
            imm.toggleSoftInput(mode, flags);
        }
    }

    public static void hideSoftKeyboard(Activity activity, int flags)
    {
        if (activity == null) {

            return;
        }

        try {
            InputMethodManager input = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);

            // Without a focused view that has a window token there is nothing to detach the
            // keyboard from, so the call is skipped.
            if (input != null && activity != null && activity.getCurrentFocus() != null
                    && activity.getCurrentFocus().getWindowToken() != null)
            {
                input.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(), flags);
            }
        } catch (Exception ex) {
            Log.d(TAG, "", ex);
        }
    }

    public static void hideSoftKeyboard(Activity activity, int flags, View v)
    {
        if (activity == null) {

            return;
        }

        try {
            InputMethodManager input = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);

            // Uses the token of the given view instead of the current focus, for cases where focus
            // has already moved away.
            if (input != null && activity != null &&  v.getWindowToken() != null)
            {
                input.hideSoftInputFromWindow(
                        v.getWindowToken(), flags);
            }
        } catch (Exception ex) {
            Log.d(TAG, "", ex);
        }
    }

    // включает или выключает кнопки (и поля ввода, если они не пропускаются) внутри view
    public void setEnabledButtonsState(View view, boolean enabled, boolean skipEditText) {
        try {
            // A view that is not a ViewGroup throws ClassCastException here; it is printed and
            // nothing is changed. Disabled controls are also drawn at 50% alpha.
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                // CheckBox is a subclass of Button, so it is excluded here. Nested groups are
                // walked with the same skipEditText.
                if ((child instanceof Button && !(child instanceof CheckBox)) || (!skipEditText && child instanceof EditText)) {
                    child.setEnabled(enabled);
                    child.setAlpha(enabled ? 1f : 0.5f);
                } else if (child instanceof ViewGroup) {
                    setEnabledButtonsState(child, enabled, skipEditText);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize and converts it with displayMetrics; a theme without
        // that attribute gives 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics);
        }
        return 0;
    }

    public int getBorderWidth(){
        // Converted with convertDPtoPX, e.g. 2 dp at density 3.0 gives 6 px; the next two helpers
        // give 3 px and 12 px at that density.
        return convertDPtoPX(2);
    }

    public int getStarBorderWidth(){
        return convertDPtoPX(1);
    }

    public int getRoundedCornerSize(){
        return convertDPtoPX(4);
    }

    /**
     * Empties the in-memory caches and deletes every row from the Photo, ChatMessage, OtherUser
     * and User tables. The deletes run synchronously on the calling thread.
     */
    public static void clearDBandMaps() {
        chatUsersListMap.clear();
        greetingsUsersListMap.clear();

        meetingsDataMap.clear();
        meeteingPageDataMap.clear();

        sympathyDataMap.clear();
        sympathyPageDataMap.clear();

        new Delete().from(Photo.class).execute();
        new Delete().from(ChatMessage.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(User.class).execute();

    }

    private RotateAnimation createAnimation(){
        // One full turn around the view's centre every 600 ms, restarting forever, as used for
        // spinner icons.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    public void setUpTabsStyle(TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            View rel = tabHost.getTabWidget().getChildAt(i);
            TextView txt = (TextView) rel.findViewById(android.R.id.title);
            if(txt!= null) {
                // Only tabs that contain a title TextView are restyled, and the selected tab's
                // text gets the selected color.
                rel.setBackgroundResource(R.drawable.tab_indicator_ab_loveplanet);
                txt.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
                if(i == tabHost.getCurrentTab()){
                    txt.setTextColor(getResources().getColor(R.color.selected_tab));
                }
            }
        }
        // The current tab gets the selected background last, replacing the indicator set in the
        // loop.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected_choco));
    }

    public String getDistanceText(float distance) {

        // Non-positive distances mean no coordinates and return null, so callers must handle a
        // missing text.
        if (distance <= 0) { // если нет координат
            return null;
        }

        String distanceStr;
        // 850 is passed as an int number of metres, 2500 as 2.5 to the second format, and 15000 as
        // 15.0 to the third format.
        if (distance < 1000) {  // в метрах
            distanceStr = String.format(getInstance().getString(R.string.str_distance_from_me_1), (int) distance);
        } else if (distance < 10000) { // км
            distanceStr = String.format(getInstance().getString(R.string.str_distance_from_me_2), distance / 1000);
        } else { // км
            distanceStr = String.format(getInstance().getString(R.string.str_distance_from_me_3), distance / 1000);
        }
        return  distanceStr;
    }

    public void initNumberPicker(int min, int max, int curr, NumberPicker numberPicker) {
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(curr);
        // Blocking descendant focus stops the inner EditText from taking focus, so tapping does
        // not open the keyboard.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(false);

        getInstance().setNumberPickerTextColor(numberPicker, Color.BLACK, 0xFF111111);
        numberPicker.setVisibility(View.VISIBLE);

        // On a drag the parent is told not to intercept, so a scrolling container cannot steal the
        // gesture, and the move is fed to the picker directly; other actions return false for
        // default handling.
        numberPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    v.onTouchEvent(event);
                    return true;
                }
                return false;
            }
        });
    }

    public LPDrawer getDrawerLayout(){
        return mDrawerLayout;
    }

    public void setDrawerLayout(LPDrawer layout){
        mDrawerLayout = layout;
    }


    // ширина фото в поиске по ширине экрана
    public int getSearchPhotoWidth(int viewPaddings, int photoPadding, int allViewCount) {
        // On tablets the side drawer takes part of the width: the full drawer width in landscape,
        // the icon-row width in portrait. Phones use the whole real screen width.
        return (getSearchPhotoWidthInWindow(viewPaddings, photoPadding, allViewCount, (isTablet ?
                        (displayMetrics.widthPixels-getResources().getDimensionPixelSize(
                                (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) ? R.dimen.nav_drawer_width : R.dimen.nav_driver_icon_row_width)
                        ) : displayMetrics.widthPixels)
                )
        );
    }

    public int getSearchPhotoWidthInWindow(int viewPaddings, int photoPadding, int allViewCount, int windowWidth) {
        // Example: width 1080, 8 dp side padding, 4 dp photo padding, 3 columns, density 3.0:
        // (1080 - 24*2 - 12*3) / 3 = 996 / 3 = 332 px, using integer division.
        return (windowWidth - convertDPtoPX(viewPaddings) * 2 -convertDPtoPX(photoPadding) * allViewCount) / allViewCount;
    }

    public int convertDPtoPX(int DP) {
        // Rounds up, so a non-zero dp value never becomes 0 px: 2 dp at density 2.625 is 5.25,
        // which becomes 6.
        return (int) Math.ceil(DP * ChocoApplication.displayMetrics.density);

    }

    public Bitmap loadRawBitmap(int resId)
    {
        Bitmap bitmap = null;
        Resources res = null;
        InputStream is = null;

        res = this.getResources();
        is = res.openRawResource(resId);

        // BitmapFactory returns null when the resource cannot be decoded, and the caller gets that
        // null; an IOException from close is ignored.
        bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    public boolean isPortrait() {
        // Uses the metrics captured by detectTabletDevice, so the answer reflects the orientation
        // when those metrics were last read.
        return  (displayMetrics.heightPixels > displayMetrics.widthPixels);
    }

    /**
     * Reads the height stored for the current orientation, 0 if it was never measured, and
     * refreshes the in-memory copy.
     */
    public int getCurrentKeyboardHeight() {
        if (isPortrait()) {
            keyboardHeightPortrait = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
            return keyboardHeightPortrait;
        } else {
            keyboardHeightLandscape = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
            return keyboardHeightLandscape;
        }
    }
    public void setCurrentKeyboardHeight(int height) {
        if (isPortrait()) {
            keyboardHeightPortrait = height;
            // commit() writes synchronously, so the height is on disk before the method returns.
            getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, keyboardHeightPortrait).commit();
            isKeyboardAppearPortrait = true;
        } else {
            keyboardHeightLandscape = height;
            getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, keyboardHeightLandscape).commit();
            isKeyboardAppearLandscape = true;
        }
    }

    public void detectTabletDevice() {

        // getRealMetrics includes system bars, so widthPixels and heightPixels are the full
        // physical screen size.
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ChocoApplication.this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);

        int vPixelW = displayMetrics.widthPixels;
        int vPixelH = displayMetrics.heightPixels;

        isTablet = getResources().getBoolean(R.bool.is_tablet);

        float hPixel = displayMetrics.xdpi;
        float vPixel = displayMetrics.ydpi;
        // Pixels divided by dpi gives inches per side. Example: 1080x2400 at 400 dpi gives 2.7 and
        // 6.0, so sqrt(7.29 + 36) is about 6.58 inches.
        float dx = vPixelW / hPixel;
        float dy = vPixelH / vPixel;
        deviceDiagonalInInch = Math.sqrt(dx * dx + dy * dy);

        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);
    }

    // позвоояет определить, надо ли красть звук или показывать нотификецию, если прилошение находится в IDLE режиме
    public boolean isNotificationSoundEnabled (int pushType) {

        // The stored mask defaults to 7. Types 1 to 7 are then enabled because their bits lie
        // within 111, while 8 fails since 7 & 8 = 0, and type 0 always passes.
        int pushPrefs = getSharedPreferences(PREF_NOTIFICATION_SOUND, MODE_PRIVATE).getInt(PREF_NOTIFICATION_SOUND, 7);
        return ((pushPrefs & pushType) == pushType);
    }

    public void setNotificationSound(int pushPrefs) {
        // Stored in a preferences file whose name equals the key; commit writes synchronously.
        getSharedPreferences(PREF_NOTIFICATION_SOUND, MODE_PRIVATE).edit().putInt(PREF_NOTIFICATION_SOUND, pushPrefs).commit();

    }

    public String loadJSONFromAsset(String name) {
        System.gc();
        String json = null;
        try {

            // The name is given without an extension, and ".json" is appended here.
            InputStream is = getAssets().open(name+".json");

            int size = is.available();

            // The buffer is sized from available(), and a single read fills it before the bytes
            // are decoded as UTF-8. Any IOException returns null.
            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    public boolean isProfileChanged() {
        return profileIsChanged;
    }

    public void setProfileIsChanged(boolean changed) {

        profileIsChanged = changed;
        profileLastChangedTimeStamp = System.currentTimeMillis();
    }

    public String getRelativeTime(long timestamp) {

        return getRelativeTime(timestamp, false);

    }


    /**
     * Timestamps are epoch milliseconds. Under 1 h gives "recently", under 2 h "an hour ago", and
     * the same calendar day gives currHour - savedHour, with at most 4 hours using one plural form
     * and more using the other. Older times fall to the yesterday and date rules.
     */
    public String getRelativeTime(long timestamp, boolean shortForm) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        int savedDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int savedYear = c.get(Calendar.YEAR);

        int savedHour = c.get(Calendar.HOUR_OF_DAY);
        int savedMinutes = c.get(Calendar.MINUTE);
        int savedMonth = c.get(Calendar.MONTH) + 1;
        int savedDay = c.get(Calendar.DAY_OF_MONTH);

        long cNow = System.currentTimeMillis();
        c.setTimeInMillis(cNow);
        int currDayOfYear = c.get(Calendar.DAY_OF_YEAR);
        int currYear = c.get(Calendar.YEAR);
        int currHour = c.get(Calendar.HOUR_OF_DAY);
        int currMinutes = c.get(Calendar.MINUTE);

        long delta = cNow - timestamp;

        if(delta < 1 * 60 * 60 * 1000){
            return getInstance().getString(R.string.str_recently);
        }
        if(delta < 2 * 60 * 60 * 1000){
            return getInstance().getString(R.string.str_hour_ago);
        }
        if (currYear == savedYear && currDayOfYear == savedDayOfYear) {
            int hoursAgo = currHour - savedHour;
            return String.format((hoursAgo <= 4) ? getInstance().getString(R.string.str_N_hours_ago) : getInstance().getString(R.string.str_NN_hours_ago), hoursAgo);
        }

        if (!shortForm) {
            // вчера
            if (delta < currMinutes*60000 + (24 + currHour) * 60 * 60 *1000) {
                return String.format("%s, %02d:%02d", getInstance().getString(R.string.str_yesterday), savedHour, savedMinutes);
            } else if (delta < currMinutes*60000 + (48 + currHour) * 60 * 60 *1000) {
                return String.format("%s, %02d:%02d", getInstance().getString(R.string.str_before_yesterday), savedHour, savedMinutes);
            } else if (currYear == savedYear)  {
                return  String.format("%02d.%02d, %02d:%02d", savedDay, savedMonth, savedHour, savedMinutes);
            } else {
                return  String.format("%02d.%02d.%d, %02d:%02d", savedDay, savedMonth, savedYear, savedHour, savedMinutes);
            }
        } else {

            // The short form has only "yesterday" or a full day.month.year date, with no time.
            if (delta < currMinutes*60000 + (24 + currHour) * 60 * 60 *1000) {
                return String.format("%s", getInstance().getString(R.string.str_yesterday));
            } else {
                return  String.format("%02d.%02d.%d", savedDay, savedMonth, savedYear);
            }

        }


    }

    /**
     * Produces a 32-character lowercase hex string. Each byte is masked to 0 to 255 and padded to
     * two digits, e.g. 0x0A gives "0a". Bytes come from the platform default charset, and null is
     * returned if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isStatusBarHidden() {
        return hiddenStatusBar;
    }


    // прячет или показывает action bar и блокирует боковое меню
    public void switchStatusBarVisibility(Activity activity, boolean hideStatus) {
        if (activity ==  null) {
            return;
        }
        if(!hideStatus && isTablet && UserHomeActivity.getInstance() != null) {
            UserHomeActivity.drawerAdapter.drawerList.setVisibility(View.VISIBLE);
            UserHomeActivity.drawerAdapter.drawerList.setAlpha(1f);
            UserHomeActivity.drawerAdapter.drawerList.setEnabled(true);
        }
        try {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (hideStatus) {
                    ((AppCompatActivity) activity).getSupportActionBar().hide();
                } else {
                    ((AppCompatActivity) activity).getSupportActionBar().show();
                }
            }
            if (mDrawerLayout != null) {
                if (hideStatus) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, "", ex);
        }
        hiddenStatusBar = hideStatus;
    }

    public static void switchTitleBar(Activity activity, boolean hideStatus) {
        if (activity ==  null) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        // FULLSCREEN hides the status bar; VISIBLE clears every system UI flag set on the decor
        // view.
        decor.setSystemUiVisibility(hideStatus ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
        hiddenStatusBar = hideStatus;
    }

    public static int getStatusBarHeight(Activity activity) {
        try {
            int  result = 0;
            // The system's own status_bar_height dimension is preferred; lookup errors fall
            // through to the density buckets.
            int  resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
            if (result > 0) {
                return  result;
            }

        } catch (Exception ex) {
            Log.d(TAG, "", ex);
        }

        try {
            // LOW gives 19 and HIGH gives 38; any other density, xhdpi and above included, gives
            // the medium value 25.
            int type = ChocoApplication.displayMetrics.densityDpi;
            if (type == DisplayMetrics.DENSITY_LOW) {
                return LOW_DPI_STATUS_BAR_HEIGHT;
            } else if (type == DisplayMetrics.DENSITY_HIGH) {
                return HIGH_DPI_STATUS_BAR_HEIGHT;
            } else {
                return MEDIUM_DPI_STATUS_BAR_HEIGHT;
            }
        } catch (Exception ex) {
            Log.d(TAG, "", ex);
        }
        return 0;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Colors the wheel text and divider through the framework's private fields mSelectorWheelPaint
     * and mSelectionDivider. Missing fields are ignored, so on other implementations the picker
     * keeps its colors, and false is returned in every case.
     */
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int color, int divColor)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                }
                catch(NoSuchFieldException e){
                }
                catch(Exception e){
                }
            }
        }
        Field f[] = NumberPicker.class.getDeclaredFields();
        for (Field field : f){
            if (field.getName().equals("mSelectionDivider")){
                field.setAccessible(true);
                try {
                    field.set(numberPicker, new ColorDrawable(divColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public boolean setDatePickerTextColor(DatePicker np, int color, int divColor)
    {
        try {
            int count = np.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = np.getChildAt(i);
                // Walks four nested levels on the assumption that every child is a ViewGroup. The
                // first child that is not one throws, and the outer catch silently abandons the
                // rest of the styling.
                int innerCount = ((ViewGroup) v).getChildCount();
                for (int j = 0; j < innerCount; j++) {
                    View vInner = ((ViewGroup) v).getChildAt(j);
                    int innerCnt = ((ViewGroup) vInner).getChildCount();
                    for (int k = 0; k < innerCnt; k++) {
                        View spinnerView = ((ViewGroup) vInner).getChildAt(k);
                        int spinnerChildCount = ((ViewGroup) spinnerView).getChildCount();
                        for (int m = 0; m < spinnerChildCount; m++) {
                            View child = ((ViewGroup) spinnerView).getChildAt(m);
                            if (child instanceof EditText) {
                                Field selectorWheelPaintField = spinnerView.getClass()
                                        .getDeclaredField("mSelectorWheelPaint");
                                selectorWheelPaintField.setAccessible(true);
                                ((Paint) selectorWheelPaintField.get(spinnerView)).setColor(color);
                                ((EditText) child).setTextColor(color);
                                spinnerView.invalidate();
                                break;
                            }
                        }
                    }
                }
            }

            // The year, month and day pickers are expected under child 0 of child 0; each gets the
            // divider color through the private field.
            LinearLayout llyear = (LinearLayout) ((LinearLayout) np.getChildAt(0)).getChildAt(0);
            // now color picker 0-Year, 1-Month, 2-Day
            for (int j = 0; j < llyear.getChildCount(); j++) {
                NumberPicker picker = (NumberPicker) llyear.getChildAt(j);

                Field f[] = NumberPicker.class.getDeclaredFields();
                for (Field field : f) {
                    if (field.getName().equals("mSelectionDivider")) {
                        field.setAccessible(true);
                        field.set(picker, new ColorDrawable(divColor));
                        break;
                    }
                }
            }
        } catch (Exception ex) {

        }

        return false;
    }

    public JSONArray concatJSONArray(JSONArray... arrays) throws JSONException {
        JSONArray result = new JSONArray();
        // Elements are appended in argument order, so the arrays are concatenated in sequence.
        for (JSONArray arr : arrays) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    public static Calendar getCalendarFromISO(String bday) {

        // The calendar is created in UTC. An empty string or a parse failure leaves it at the
        // current time rather than returning null.
        Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        SimpleDateFormat readFormat = new SimpleDateFormat(ISO8601DATEFORMAT, Locale.getDefault());
        if (!bday.isEmpty()) {
            try {
                Date inDate = readFormat.parse(bday);
                inDate.setHours(inDate.getHours());
                c.setTime(inDate);
            } catch (Exception ex) {
            }
        }
        return c;
    }

    public static Calendar getCalendarFromString(String shortDate) {

        // Same as getCalendarFromISO but with DATEFORMAT; empty or unparsable input again yields
        // the current time.
        Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        SimpleDateFormat readFormat = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        if (!shortDate.isEmpty()) {
            try {
                Date inDate = readFormat.parse(shortDate);
                inDate.setHours(inDate.getHours());
                c.setTime(inDate);
            } catch (Exception ex) {
            }
        }
        return c;
    }

    public static String getStackTraceAsString(Exception ex) {
        final StringBuilder result = new StringBuilder();
        for (final StackTraceElement element:ex.getStackTrace()) {
            // Each frame is followed by the two characters backslash and n, not a line break, so
            // the result stays on one line.
            result.append(element).append("\\n");
        }
        return result.toString();
    }

    /**
     * Replaces only the last match, e.g. ("a,b,c", ",", ";") gives "a,b;c"; without a match the
     * input is returned unchanged.
     */
    public static String replaceFromEnd(String columns, String searchStr, String replacement) {

        int len = searchStr.length();
        int i = columns.lastIndexOf(searchStr);
        StringBuilder sb = new StringBuilder(columns);
        if(i>=0) {
            sb.replace(i,(i+len),replacement);
        }
        return sb.toString();
    }
    /**
     * Replaces matches from the end one pass at a time. ("a,b,c", ",", "") goes "a,bc", then
     * "abc". The loop requires the next match index to be above 0, and tmpMaxLoop caps it at 21
     * passes.
     */
    public static String replaceAllFromEnd(String columns, String searchStr, String replacement) {

        int len = searchStr.length();
        int i = columns.lastIndexOf(searchStr);
        StringBuilder sb = new StringBuilder(columns);
        int tmpMaxLoop = 20; // just for safely :)
        do {
            if(i>=0) {
                sb.replace(i,(i+len),replacement);
                columns = sb.toString();
            }
            i = columns.lastIndexOf(searchStr);
            sb.delete(0, sb.length());
            sb = sb.append(columns);
        } while((i>0) && tmpMaxLoop-- > 0);
        return sb.toString();
    }

    public static String getUTCdatetimeAsString() {
        // Formats the current instant in UTC using the DATEFORMAT layout.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    /**
     * Subtracts the local raw offset, plus DST savings if DST is active now, from the current
     * time. Example: at UTC+3 the offset is 10,800,000 ms, which is 180 minutes, so 3 h 0 min is
     * removed.
     */
    public static long getUTCdatetimeAsTimeStamp() {
        Calendar mCalendar = Calendar.getInstance();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int mGMTOffset = mTimeZone.getRawOffset();
        int mOffset = 0;
        if (mTimeZone.inDaylightTime(new Date())) {
            mOffset += mTimeZone.getDSTSavings();
        }
        mGMTOffset += mOffset;
        mGMTOffset = mGMTOffset / (1000 * 60);

        int mhour = mGMTOffset / 60;
        int mminute = mGMTOffset % 60;

        mCalendar.add(Calendar.HOUR_OF_DAY, -(mhour));
        mCalendar.add(Calendar.MINUTE, -(mminute));

        Date mDate = mCalendar.getTime();
        long mStart = mDate.getTime();

        return mStart;
    }

    public String getLocalizedDateCurrentTimeZone(long timestampUTC){
    	try {
    		 Calendar calendar = Calendar.getInstance();
    	        TimeZone timeZone = TimeZone.getDefault();

    	        // The input is in seconds, hence the factor 1000; the zone offset at that instant
    	        // is then added before formatting.
    	        calendar.setTimeInMillis(timestampUTC * 1000);
    	        calendar.add(Calendar.MILLISECOND,  timeZone.getOffset(calendar.getTimeInMillis()));
    	        DateFormat dateFormat =  android.text.format.DateFormat.getLongDateFormat(this);
    	          DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		// Uses the device's long date and time formats, and any failure returns "".
		return dateFormat.format(calendar.getTime()) + " " + timeFormat.format(calendar.getTime());
    	} catch(Exception ex) {
    		return "";
    	}
    }

    /**
     * Returns null when the string does not match "yyyy-MM-dd HH:mm:ss".
     */
    public static Date stringDateToDate(String StrDate) {

        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            dateToReturn = (Date)dateFormat.parse(StrDate);
        }
        catch (Exception e) {
        }

        return dateToReturn;
    }


    public void showEnableLocationServcesPopup(final Activity context) {

        // Only one popup at a time: nothing happens while another is tracked or being prepared.
        if (currentPopupWindow != null || popupWindowInProgress) {
            return;
        }

        context.runOnUiThread(new Runnable() { // так pop-up не ругается на WindowManager
            @Override
            public void run() {
                final LPPopupWindow geoIsAbsentPopup = showFullScreenPopup(context, R.id.geo_is_absent_popup , R.layout.popup_geo_absent, null);
                // Stored so other code can see a popup is open; the default dismiss listener
                // resets it.
                currentPopupWindow = geoIsAbsentPopup;

                // клики по кнопке Enable Geolocation Services
                geoIsAbsentPopup.addViewListener(R.id.enable_geo_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            geoIsAbsentPopup.dismiss();
                            context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException ex) {}
                    }
                });
                geoIsAbsentPopup.setOutsideTouchable(false);
                geoIsAbsentPopup.show();
                geoIsAbsentPopup.setInfoTag("geoIsAbsentPopup");
            }
        });
    }

    public LPPopupWindow showFullScreenPopup(Activity context, int id, int contentView, PopupWindow.OnDismissListener onClose) {

        // Without a caller listener, dismissal clears currentPopupWindow and hides the keyboard of
        // the home activity.
        if (onClose == null) {
            onClose = new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    ChocoApplication.currentPopupWindow = null;
                    ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            };
        }

        // The fourth argument is 0 here and 1 in showPopup, which is the only difference between
        // the two builders.
        return new LPPopupWindow(context, id, contentView, 0, onClose);
    }

    public LPPopupWindow showPopup(Activity context, int id, int contentView, PopupWindow.OnDismissListener onClose) {

        // The listener is given to the constructor and also set again, so the dismiss callback is
        // the caller's own and may be null.
        LPPopupWindow popup = new LPPopupWindow(context, id, contentView, 1, onClose);
        popup.setOnDismissListener(onClose);
        return popup;
    }

    // собтвенное вычисление высоты нижней панели  на первый взгляд работает
    public static int getSoftButtonsBarSizePort(Activity activity, boolean navigationIsPresent) {
        // Returns 0 unless a navigation bar is reported or was seen earlier.
        if (!navigationIsPresent && !ChocoApplication.softButtonsBarIsVisible) {
            return 0;
        }
        // getRealMetrics is only available with API 17 and +
        if (activity != null) {

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            // The usable height excludes the navigation bar while the real height includes it, so
            // the gap is the bar height, e.g. 2400 - 2280 = 120 px.
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
        }
        return 0;

    }

    public boolean isInChat() {
        // Always reports that no chat is open.
        return false;
    }

    public ModalBottomSheetDialogFragment.Builder getManageUserMenu(
            OtherUser otherUser, boolean isShowChat, OnUserManageListener listener) {
        // Stored statically for the async result in manageUserMenu, which clears it after one
        // callback.
        onUserManageListener = listener;
        return getManageUserMenu(otherUser, isShowChat);
    }
    // показ меню управления пользователем
    public ModalBottomSheetDialogFragment.Builder getManageUserMenu(
            OtherUser otherUser, boolean isShowChat) {

        ChocoApplication app = ChocoApplication.getInstance();
        ModalBottomSheetDialogFragment.Builder manageUserMenuBuilder = new ModalBottomSheetDialogFragment.Builder();

        // The report item is always present. The second item flips between block and unblock
        // according to isBlocked, and no favourite item is added here.
        manageUserMenuBuilder.add(new OptionRequest(ChocoApplication.MENU_MANAGE_USER_ID_SEND_ABUSE,
                app.getString(R.string.str_messages_menu_send_abuse), Integer.valueOf(R.drawable.icon_menu_abuse)));

        manageUserMenuBuilder.add(new OptionRequest(otherUser.isBlocked
                ? ChocoApplication.MENU_MANAGE_USER_ID_UN_BLOCK_USER
                : ChocoApplication.MENU_MANAGE_USER_ID_BLOCK_USER,
                app.getString(otherUser.isBlocked
                        ? R.string.str_messages_menu_user_unblock
                        : R.string.str_messages_menu_user_block),
                Integer.valueOf(R.drawable.icon_menu_block_user))
        );


        manageUserMenuBuilder.header(getInstance().getString(R.string.str_menu_action_header),
                R.layout.modal_bottom_sheet_dialog_fragment_header);

        return manageUserMenuBuilder;
    }

    public void manageUserMenu(final OtherUser otherUser, final Option option) {

        // Reporting goes to the confirmation dialog; every other option becomes a background
        // server call.
        if (option.getId() == MENU_MANAGE_USER_ID_SEND_ABUSE) {
            ChocoApplication.getInstance().showAbuseDialog(otherUser.uid);
        } else {
            new LPAsyncTask<Void, Void, ChocoResponse>(ChocoApplication.getInstance()) {

                @Override
                protected void onPreExecute() {
                    // Set before super.onPreExecute() so they are in place when the base
                    // pre-execute step runs.
                    this.showDialog = false;
                    this.setCancelable(false);
                    super.onPreExecute();
                }

                @Override
                protected ChocoResponse doInBackground(Void... params) {
                    if (option.getId() == ChocoApplication.MENU_MANAGE_USER_ID_ADD_TO_FAVORITES
                    || option.getId() == ChocoApplication.MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES) {
                        // The request value comes from the current state: a favourite sends 0 to
                        // remove, otherwise 1 to add; blocking follows the same pattern with
                        // isBlocked.
                        return getInstance().getAccountService().manageFavoriteContact(otherUser, otherUser.isFavourite ? 0 : 1);
                    } else {
                        return getInstance().getAccountService().manageBlockContact(otherUser, otherUser.uid, otherUser.isBlocked ? 0 : 1);
                    }
                }

                @Override
                protected void onPostExecute(ChocoResponse response) {
                    super.onPostExecute(response);
                    // The local flag is flipped and saved only after the server reports success,
                    // so a failed call leaves the stored user unchanged.
                    if (response.ok) {
                        if (option.getId() == ChocoApplication.MENU_MANAGE_USER_ID_ADD_TO_FAVORITES
                                || option.getId() == ChocoApplication.MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES) {
                            otherUser.isFavourite = !otherUser.isFavourite;
                            otherUser.saveUser();

                        } else {
                            otherUser.isBlocked = !otherUser.isBlocked;
                            otherUser.saveUser();
                            // After a block or unblock the user is removed from the meetings list
                            // if that list is on screen.
                            if (UserHomeActivity.fragment instanceof MeetingsFragment) {
                                MeetingsFragment meetingsFragment = ((MeetingsFragment) UserHomeActivity.fragment);
                                meetingsFragment.removeUser(otherUser.uid);
                            }

                        }
                        if (onUserManageListener != null) {
                            onUserManageListener.onUserManageSucess(otherUser, option);
                            onUserManageListener = null;
                        }

                    } else {
                        // On failure the server's error text is shown and the listener gets the
                        // failure callback once.
                        getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                        if (onUserManageListener != null) {
                            onUserManageListener.onUserManageFailed(otherUser, option);
                            onUserManageListener = null;
                        }
                    }
                }
            }.executeInThreadPool();
        }
    }

    public void showAbuseDialog(long uid) {
        showAbuseDialog(uid, null);
    }

    public void showAbuseDialog(final long uid, final AbuseUserInterface abuseListener) {

        // Needs a live home activity as the dialog's context; otherwise nothing is shown and the
        // listener is not called.
        if (UserHomeActivity.getInstance() == null || UserHomeActivity.getInstance().isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.str_other_user_abuse_dialog_title));
        builder.setMessage(getString(R.string.str_other_user_abuse_dialog_desc));
        builder.setPositiveButton(getString(R.string.str_other_user_abuse_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                new LPAsyncTask<Void, Void, ChocoResponse>(ChocoApplication.getInstance()) {

                    @Override
                    protected void onPreExecute() {
                        this.showDialog = false;
                        this.setCancelable(false);
                        super.onPreExecute();
                    }

                    @Override
                    protected ChocoResponse doInBackground(Void... params) {
                        // из мобайла убираем, активно блокируем + отправляем абузу
                        getInstance().getAccountService().manageBlockContact(null, uid, 1);
                        return getInstance().getAccountService().abuseUser(uid);
                    }

                    @Override
                    protected void onPostExecute(ChocoResponse response) {
                        super.onPostExecute(response);
                        if (response.ok) {
                            ChocoApplication.getInstance().showSnackBar(UserHomeActivity.currentInflatedRoot, getString(R.string.str_other_user_abuse_was_sended));
                            if (UserHomeActivity.getInstance() != null) {

                                // From a profile screen the user leaves the meetings list and the
                                // profile is closed; if a chat with that user is underneath, Back
                                // is pressed a second time.
                                if (UserHomeActivity.fragment instanceof OtherUserProfileFragment) {
                                    FragmentManager fm = UserHomeActivity.getInstance().getSupportFragmentManager();
                                    Fragment fragment = fm.findFragmentByTag(UserHomeActivity.MEETINGS_TAG);
                                    if (fragment != null) {
                                        ((MeetingsFragment) fragment).removeUser(uid);
                                    }
                                    UserHomeActivity.getInstance().onBackPressed();
                                    if (UserHomeActivity.fragment instanceof CurrentChatFragment) {
                                        UserHomeActivity.getInstance().onBackPressed();
                                    }

                                } else if (UserHomeActivity.fragment instanceof MeetingsFragment) {
                                    ((MeetingsFragment) UserHomeActivity.fragment).removeUser(uid);
                                }

                                // The listener hears true only after a successful report with a
                                // live home activity; a failed report produces no callback.
                                if (abuseListener != null) {
                                    abuseListener.OnAbuseComplete(true);
                                }
                            }
                        }
                    }
                }.executeInThreadPool();
            }
        });

        builder.setNegativeButton(getString(R.string.str_other_user_abuse_dialog_reject), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining tells the listener false, so callers can tell cancel from success.
                if (abuseListener != null) {
                    abuseListener.OnAbuseComplete(false);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Buttons exist only after show(), so the colors are applied afterwards as ARGB values.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFFAFB1B5);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFFF3465);
    }

    public void showCustomSnackBar(AppCompatActivity activity, View view, int textBoldResId, int imageResId, String message) {

        ru.beltabex.view.customsnackbar.Snackbar snackbar =  ru.beltabex.view.customsnackbar.Snackbar.make(activity, view, textBoldResId, imageResId, message, 0);
        snackbar.show();
    }

    /**
     * Loads the image as a bitmap first. On success the snackbar shows it as a round icon before
     * the text; on failure a plain text snackbar is shown. Both use an 800 ms duration and the
     * optional action.
     */
    public void showSnackBar(final String msg, Uri uri, final String actionName, final View.OnClickListener buttonListner) {

        Glide.with(getBaseContext())
                .asBitmap()
                .load(uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().frame != null) {
                            try {
                                Snackbar snackbar = Snackbar.make(UserHomeActivity.getInstance().frame, msg, 800);
                                // Changing message text color
                                View snackbarView = snackbar.getView();
                                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(getResources().getColor(R.color.white));
                                snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_background_color));
                                if (actionName != null && buttonListner != null) {
                                    snackbar.setAction(actionName, buttonListner);
                                }

                                snackbar.show();
                            } catch (Exception ex) {}
                        }
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target below.
                        return true; // even if an error occurs
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide deliver the bitmap to the SimpleTarget's
                        // onResourceReady.
                        return false;
                    }
                }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().frame != null) {
                    try {
                        // The circle is half the system's large notification icon width, which
                        // keeps it near text height.
                        int circleSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width)/2;
                        Bitmap face = ImageLoaderHelper.getInstance().makeCircleBitmap(resource, 0, null, circleSize, circleSize, null , Glide.get(getInstance()).getBitmapPool());

                        Drawable faceDrawable = new BitmapDrawable(
                                getResources(),
                                face);
                        faceDrawable.setBounds(0, 0, circleSize, circleSize);

                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        // The four leading spaces give the span room; the image replaces the first
                        // character (range 0 to 1).
                        String message = "    " + msg;
                        ssb.append(message);
                        ssb.setSpan(new ImageSpan(faceDrawable, ImageSpan.ALIGN_BASELINE) {
                                        @Override
                                        public void draw(Canvas canvas, CharSequence text, int start, int end,
                                                         float x, int top, int y, int bottom, Paint paint) {
                                            Drawable b = getDrawable();
                                            canvas.save();
                                            // Starts from aligning the drawable's bottom with the
                                            // line bottom, then shifts it by half the gap between
                                            // its height and the font's ascent-to-descent height
                                            // so it sits centred on the text.
                                            int transY = bottom - b.getBounds().bottom;
                                            // центрирование картинки относительно текста
                                            transY += (b.getIntrinsicHeight() - paint.getFontMetricsInt().bottom
                                                    + paint.getFontMetricsInt().top) / 2;
                                            canvas.translate(x, transY);
                                            b.draw(canvas);
                                            canvas.restore();
                                        }
                                    }
                                , 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        Snackbar snackbar = Snackbar.make(UserHomeActivity.getInstance().frame, ssb, 800);
                        // Changing message text color
                        View snackbarView = snackbar.getView();
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.white));
                        // Moved up 8 dp so the text lines up with the raised image.
                        textView.setTranslationY(-ChocoApplication.getInstance().convertDPtoPX(8));

                        snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_background_color));

                        if (actionName != null && buttonListner != null) {
                            snackbar.setAction(actionName, buttonListner);
                        }
                        snackbar.show();

                    } catch (Exception ex) {}
                }
            }
        });
    }

    public Uri getUriToDrawable(@DrawableRes int drawableId)
    {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + getResources().getResourcePackageName(drawableId)
                + '/' + getResources().getResourceTypeName(drawableId) + '/' + getResources().getResourceEntryName(drawableId));
    }

    /*
     * Возвращает правильную форму слова в зависимости от передаваемого
     * количества
     */
    public static String declineOfNum(int number, String[] titles)
    {

        try {
            int cases = (number % 100 > 4 && number % 100 < 20) ? 2
                    : declineCasesIndex[number % 10 < 5 ? (number % 10) : 5];
            return titles[cases];
        }catch (Exception ex) {
            if (titles.length>0) {
                return titles[0];
            }
        }
        return "";
    }

    // проверка статуса подписки на сервере; при истекшей подписке показывается диалог
    public void checkSubscriptionStatus() {
        new AsyncTask<String, Void, ChocoResponse>() {
            Purchase purchase = null;

            @Override
            protected ChocoResponse doInBackground(String... params) {
                try {
                    // A missing or invalid stored JSON leaves purchase null, and the settings link
                    // then gets an empty SKU.
                    purchase = new Purchase(Settings.getLastSubsPurchaseJson(), "");
                    Log.w("TEST", "checkSubscriptionStatus:fetch purchase:" + Settings.getLastSubsPurchaseJson());
                } catch (Exception ex) {}
                return ChocoApplication.getInstance().getAccountService().reqestSubscriptionStatus();
            }

            @Override
            protected void onPostExecute(ChocoResponse response) {
                super.onPostExecute(response);
                if (!response.ok) {
                    return;
                }
                Log.v("TEST", "checkSubscriptionStatus:" + response.strServerResponse + " millis:" + System.currentTimeMillis());
                try {
                    JSONObject googlePlay = response.jsResponse.getJSONObject("vip_subscription").getJSONObject("googleplay");
                    int paymentState = googlePlay.getInt("paymentState");
                    long expiryTimeMillis = googlePlay.getLong("expiryTimeMillis");
                    Log.v("TEST", "paymentState:" + paymentState + " expiryTimeMillis:" + expiryTimeMillis);
                    if (expiryTimeMillis >= System.currentTimeMillis()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.TrialAlertDialogStyle);
                    View titleView = new View(UserHomeActivity.getInstance());
                    titleView.setMinimumHeight(convertDPtoPX(8));
                    builder.setCustomTitle(titleView)
                            .setMessage(Html.fromHtml(getString(R.string.str_subscription_err_desc)))
                            .setCancelable(false)
                            .setNegativeButton(R.string.str_dating_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.str_subscription_err_fix_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The settings URL is formatted from a resource with a
                                        // package name and the first SKU of the stored purchase.
                                        Uri uri = Uri.parse(getString(R.string.str_google_subscription_settings_url,
                                                "ru.taboo.app", purchase != null ? purchase.getSkus().get(0) : ""));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        UserHomeActivity.getInstance().startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {}
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    if (UserHomeActivity.getInstance() != null && !UserHomeActivity.getInstance().isFinishing()) {
                        alertDialog.show();
                        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                        if (messageView != null) {
                            // The message is set again after show() so its size and color can be
                            // applied to the dialog's real TextView.
                            messageView.setText(Html.fromHtml(getString(R.string.str_subscription_err_desc)), TextView.BufferType.SPANNABLE);
                            messageView.setTextSize(16f);
                            messageView.setTextColor(Color.BLACK);
                        }
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.rounded_blue_button_alert_dialog);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setPadding(convertDPtoPX(9), convertDPtoPX(2), convertDPtoPX(9), convertDPtoPX(2));
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF8E8E8E);
                    }
                } catch (Exception ex) {}
            }
        }.execute();
    }

    /**
     * Получение дефолтных значений для оплаты валютных кредитов в приложении
     */
    public static String[] getCreditItemData(String... fields){
        // Returns an array of the requested length. Entries stay null when a field is missing, and
        // if anything fails the finally block still returns that array.
        String[] values = new String[fields.length];
        try {
            JSONObject billing = ChocoApplication.constantDictionary.optJSONObject("billing");
            if(billing == null){
                // When the server dictionary has no billing section, a JSON fallback stored in a
                // string resource is parsed instead.
                billing = new JSONObject(ChocoApplication.getInstance().getString(R.string.str_buy_vip_from_phone));
            }
            values = getFieldsFromItem(billing.getJSONObject("contact"), fields);
        } catch (Exception ex){
        } finally {
            return values;
        }
    }

    /**
     * Получение дефолтных значений для оплаты в приложении
     */
    public static String[] getFieldsFromItem(JSONObject item, String ... field){
        // Finds the aggregator whose id equals default_aggregator and reads each requested field
        // from its first option. Absent fields stay null, and with no matching aggregator every
        // entry stays null.
        String[] values = new String[field.length];
        try {
            String agId = item.getString("default_aggregator");

            JSONArray agg = item.getJSONArray("aggregators");
            JSONObject o;
            for(int i = 0; i < agg.length(); i++){
                o = agg.getJSONObject(i);
                if(agId.equals(o.getString("id"))){
                    JSONArray opArr = o.getJSONArray("options");
                    if(opArr != null){
                        JSONObject opO = opArr.optJSONObject(0);
                        for(int s = 0; s < field.length; s++){
                            values[s] = opO.optString(field[s], null);
                        }
                    }
                    break;
                }
            }


            return values;
        } catch (Exception ex){
        } finally {
            return values;
        }
    }

    /**
     * Creates a new filtered bitmap rotated about the origin; the output is the rotated bounding
     * box, so 90 degrees turns 100x50 into 50x100.
     */
    public static Bitmap rotateBitmap(Bitmap sourceBitmap, int degrees){
        int width=sourceBitmap.getWidth();
        int height=sourceBitmap.getHeight();

        //Создание матрицы преобразования
        Matrix matrix=new Matrix();
        // Настройка параметров поворота
        matrix.setRotate(degrees);
        // Конструирование конечного изображения
        return Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix, true);
    }


    /**
     * Forwards every activity resume and pause to Adjust so the SDK can track sessions; the other
     * lifecycle callbacks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}

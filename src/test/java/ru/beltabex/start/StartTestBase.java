package ru.beltabex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ru.beltabex.AppTestBase;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.util.FireBaseRemoteConfigHelper;

/**
 * Start, sign-up and sign-in tests: the welcome screen of a new device, the server's view of an account,
 * remote config variants reset around each test.
 */
abstract class StartTestBase extends AppTestBase {

    /**
     * Runs before and after each test, so remote config variants set by one test never reach the
     * next. The helper's static map is emptied too, or entries from an earlier test would remain.
     */
    @Before
    @After
    public void defaultRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setValue(FireBaseRemoteConfigHelper.SECRET_MASTER_VERSION_KEY, "default");
        FirebaseRemoteConfig.getInstance().setValue(FireBaseRemoteConfigHelper.SECRET_INTRO_ENABLED_KEY, "off");
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FireBaseRemoteConfigHelper.class, "alreadyGettedValuesList").clear();
    }

    /** Launches the app on a new device; the location permission request of the welcome screen is dismissed. */
    static CreateUserMasterStep1 welcome() {
        CreateUserMasterStep1 welcome = next(Robolectric.buildActivity(SplashActivity.class).setup().get(),
                CreateUserMasterStep1.class);
        // Takes the intent started by the welcome screen off the queue. A test's own
        // getNextStartedActivity then sees only what the test itself starts.
        shadowOf(welcome).getNextStartedActivity();
        return welcome;
    }

    /** The account as the server holds it: auth/device (login null) or auth/login answers with its user and err_code. */
    JSONObject serverAuth(String login, String password) throws Exception {
        JSONObject in = login == null ? new JSONObject().put("device_id", ChocoApplication.android_id_md5)
                : new JSONObject().put("login", login).put("password", password);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + (login == null ? "auth/device" : "auth/login")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(in.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \\A delimiter makes the whole body one token. An empty body makes next() throw.
        JSONObject answer = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        return answer.optJSONObject("data") == null ? answer : answer.getJSONObject("data").getJSONObject("user");
    }

    /** Clicks the view of the screen that shows this text. */
    static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Searches depth first, in child order, and returns the first TextView with this text, or
     * null. click throws on null.
     */
    static View find(View v, String text) {
        // contentEquals compares as a CharSequence, so styled (Spanned) text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Covers signing in from the welcome screen, the blocked-account screen and the no-connection
 * screen, all against the fake server. openLogin follows the welcome screen's login button. type
 * taps the login field before filling both fields. errorText reports an error only while its
 * container is visible. The tests follow the empty and wrong-credential errors, back from a failed
 * sign-in restoring the device's own session, a blocked account's support link, and a lost network
 * holding the restarted home on the no-connection screen until a retry finds the network again.
 */
package ru.beltabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.BlockedUserActivity;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.LoginUserActivity;
import ru.beltabex.ui.NoConnectionActivity;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Job 3, signing in from the welcome screen, and job 20: the blocked account and the lost connection screens.
 */
public class SignInTest extends StartTestBase {

    @Test
    public void signInNeedsBothFieldsAndTheRightPasswordThenLandsHome() {
        LoginUserActivity login = openLogin();
        // With both fields empty, one tap shows both errors at once, before any request.
        login.findViewById(R.id.login_auth_btn_ok).performClick();
        assertEquals(login.getString(R.string.err_username_null), errorText(login, R.id.error_login_string));
        assertEquals(login.getString(R.string.err_password_null), errorText(login, R.id.error_pass_string));

        type(login, "test@example.com", "wrong");
        login.findViewById(R.id.login_auth_btn_ok).performClick();
        // The password is judged by the server, so the test waits for the container to be shown.
        waitFor("the wrong password", () -> login.findViewById(R.id.error_pass_container).isShown());
        assertEquals(login.getString(R.string.err_bad_login), errorText(login, R.id.error_pass_string));
        // Only the password error is shown: type's tap cleared the earlier errors, and a wrong
        // password flags that field alone.
        assertNull(errorText(login, R.id.error_login_string));

        type(login, "test@example.com", "test123");
        login.findViewById(R.id.login_auth_btn_ok).performClick();
        // A successful sign-in passes through the splash before reaching the home.
        UserHomeActivity home = next(next(login, SplashActivity.class), UserHomeActivity.class);
        assertEquals("Alex", app.getAccountService().getUser().name);
    }

    @Test
    public void backFromSignInRestoresTheDeviceSession() throws Exception {
        LoginUserActivity login = openLogin();
        type(login, "test@example.com", "wrong");
        login.findViewById(R.id.login_auth_btn_ok).performClick();
        waitFor("the wrong password", () -> login.findViewById(R.id.error_pass_container).isShown());
        // Back is pressed after a failed attempt, while no user is signed in.
        login.onBackPressed();
        waitFor("the device session", () -> app.getAccountService().getUser() != null);
        // The restored user is compared with the account that serverAuth(null, null) returns, the
        // same call the sign-up test uses to read its new profile.
        assertEquals(serverAuth(null, null).getLong("uid"), app.getAccountService().getUser().uid);
        // initUser succeeding shows the server accepts the restored session, not just that a user
        // object exists.
        assertTrue(app.getAccountService().initUser(false).ok);
    }

    @Test
    public void blockedAccountOpensBlockedScreenWhoseButtonOpensSupportThenStartsAtWelcome() {
        LoginUserActivity login = openLogin();
        type(login, "blocked@example.com", "blocked");
        login.findViewById(R.id.login_auth_btn_ok).performClick();
        BlockedUserActivity blocked = next(login, BlockedUserActivity.class);
        // The support page sits on the fake server's host, under files instead of api.
        String supportUrl = server.url().replace("api/", "files/support.html");
        // The button uses the dictionary's support_url, so the tap waits until the dictionary
        // holds exactly this address.
        waitFor("the dictionary", () -> ChocoApplication.constantDictionary != null
                && supportUrl.equals(ChocoApplication.constantDictionary.optString("support_url")));
        blocked.findViewById(R.id.btn_write_support).performClick();
        Intent support = shadowOf(blocked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(supportUrl, support.getDataString());
        // the app started again has no user: the welcome screen
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), CreateUserMasterStep1.class);
    }

    @Test
    public void lostConnectionOpensNoConnectionAndRetryGoesBackHome() {
        // Signs in through the service, not the screens, so the splash finds a stored session.
        app.getAccountService().authUser("test@example.com", "test123");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] toHome = new Intent[1];
        // The intent is captured rather than followed with next, because the home must be built
        // through a controller here so its lifecycle can be driven.
        waitFor("the splash", () -> (toHome[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(UserHomeActivity.class.getName(), toHome[0].getComponent().getClassName());
        ActivityController<UserHomeActivity> home = Robolectric.buildActivity(UserHomeActivity.class, toHome[0]).setup();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is kept so it can be restored for the second retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network is how the shadow reports being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The home is sent through stop and restart and comes back to the foreground while
        // offline, and this opens the no-connection screen.
        home.pause().stop().restart().start().resume();
        NoConnectionActivity offline = next(home.get(), NoConnectionActivity.class);
        // Retry while still offline starts nothing and leaves the screen open.
        click(offline, offline.getString(R.string.str_start_retry));
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertFalse(offline.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(offline, offline.getString(R.string.str_start_retry));
        // Once the network is back, retry closes the screen and starts the launcher again, which
        // leads to the home.
        assertTrue(offline.isFinishing());
        next(next(offline, SplashActivity.class), UserHomeActivity.class);
    }

    private static LoginUserActivity openLogin() {
        CreateUserMasterStep1 welcome = welcome();
        welcome.findViewById(R.id.login_btn).performClick();
        return next(welcome, LoginUserActivity.class);
    }

    /** Taps the login field (which hides the errors shown) and types both fields. */
    private static void type(LoginUserActivity login, String user, String password) {
        login.findViewById(R.id.user_login).performClick();
        ((EditText) login.findViewById(R.id.user_login)).setText(user);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
    }

    /** The error shown under a field, null when hidden. */
    private static String errorText(LoginUserActivity login, int id) {
        // The container is chosen from the text id: the login text maps to the login container,
        // and any other id maps to the password container.
        View container = login.findViewById(id == R.id.error_login_string ? R.id.error_login_container : R.id.error_pass_container);
        // Text left in a hidden container does not count; GONE and INVISIBLE both give null.
        return container.getVisibility() == View.VISIBLE ? ((TextView) login.findViewById(id)).getText().toString() : null;
    }
}

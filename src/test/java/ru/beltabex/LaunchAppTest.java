package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.SplashActivity;

/**
 * Job 1, and the README's run command: the launcher of a new device opens the welcome screen.
 */
public class LaunchAppTest extends AppTestBase {

    @Test
    public void newDeviceOpensWelcome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Fails unless the splash screen starts the welcome screen within the wait limit.
        CreateUserMasterStep1 welcome = next(splash, CreateUserMasterStep1.class);
        String shown = screen(welcome);
        // The screen dump goes to the test output and into every failure message.
        System.out.println(shown);
        // The splash screen must finish itself once it has started the next screen.
        assertTrue(shown, splash.isFinishing());
        assertTrue(shown, welcome.findViewById(ru.taboo.app.R.id.login_btn).isShown());
        // the WebView keeps its data in the same directory at every start
        assertEquals(Application.getProcessName(), ReflectionHelpers.callStaticMethod(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix"));
    }
}

/*
 * Drives the profile editor of the seeded signed-in user from the side menu and checks what
 * leaving it with back does to the local user and to the fake server. Each test calls signIn and
 * then openEditor. One test saves a name and a height and checks a simulated restart shows them.
 * One test has the server refuse the save, then checks the edit survives a reload and is sent
 * again. One test checks a one-letter name is neither kept nor sent.
 */
package ru.beltabex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.AccountService;
import ru.beltabex.ui.EditUserProfileFragment;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Job 15: edit my profile; back sends the main block (editMainBlock), and it stays after a restart.
 */
public class EditProfileTest extends ProfileTestBase {

    /**
     * Each wait is needed because the fragment swaps do not finish within the click, and the edit
     * button is looked up only after my profile is the current fragment.
     */
    private void openEditor() {
        menuRow(0).findViewById(R.id.profile_container).performClick();
        waitFor("my profile", () -> UserHomeActivity.fragment instanceof MyProfileFragment);
        home.findViewById(R.id.edit_profile_button).performClick();
        waitFor("the editor", () -> UserHomeActivity.fragment instanceof EditUserProfileFragment);
    }

    @Test
    public void nameAndHeightReachServerAndStayAfterRestart() throws Exception {
        signIn();
        openEditor();
        ((EditText) home.findViewById(R.id.edit_profile_name)).setText("Alexander");
        // what a scroll of the picker does
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, home.findViewById(R.id.edit_profile_height), "setValueInternal",
                ClassParameter.from(int.class, 186), ClassParameter.from(boolean.class, true));
        // Back is what sends the edit. NumberPicker.setValue does not notify the change listener,
        // but setValueInternal with true does, so the editor registers the new height.
        home.onBackPressed();
        // The save finishes off the test thread, so the server is polled. The height is read only
        // once the name has landed.
        waitFor("the profile on the server", () -> "Alexander".equals(onServer().optString("name")));
        assertEquals(186, onServer().getInt("height"));

        // a restart: a new AccountService (no User in memory), the launcher, the home, my profile
        home.finish();
        // A new service holds no cached user, so the profile shown next has to be loaded again
        // rather than read from memory.
        app.mAccountService = new AccountService();
        ChocoApplication.isInitialized = false;
        // signInAgain starts the launcher without credentials, so the home comes from the stored
        // session.
        signInAgain();
        menuRow(0).findViewById(R.id.profile_container).performClick();
        waitFor("my profile", () -> UserHomeActivity.fragment instanceof MyProfileFragment);
        String shown = screen(home);
        System.out.println(shown);
        assertTrue(shown, shown.contains("Alexander") && shown.contains("186 cm"));
    }

    @Test
    public void editsRefusedByServerAreKeptAndSentAgain() {
        signIn();
        openEditor();
        ((EditText) home.findViewById(R.id.edit_profile_name)).setText("Alexander");
        server.maintenance = true;
        // The count is taken before back so that the wait below reacts only to a toast shown after
        // the refused save.
        int toasts = ShadowToast.shownToastCount();
        home.onBackPressed();
        waitFor("the refusal", () -> ShadowToast.shownToastCount() > toasts);
        // Maintenance is switched off before the reload, so initUser talks to a working server.
        server.maintenance = false;
        // a reload from the server does not undo what is not sent yet
        app.getAccountService().initUser(false);
        // The local user keeps the unsent name while the server still holds the old one, so the
        // reload did not overwrite the pending edit.
        assertEquals("Alexander", app.getAccountService().getUser().name);
        assertEquals("Alex", onServer().optString("name"));
        // The editor is opened and left with no typing, and that alone sends the kept edit.
        openEditor();
        home.onBackPressed();
        waitFor("the profile on the server", () -> "Alexander".equals(onServer().optString("name")));
    }

    @Test
    public void tooShortNameIsRefused() throws Exception {
        signIn();
        openEditor();
        EditText name = home.findViewById(R.id.edit_profile_name);
        name.setText("A");
        // A one-letter name is flagged on the field as soon as it is typed, before back is
        // pressed.
        assertNotNull(name.getError());
        home.onBackPressed();
        waitFor("my profile", () -> UserHomeActivity.fragment instanceof MyProfileFragment);
        // Half a second of idling gives any delayed save time to run, so the two checks below
        // would see a late request.
        idleFor(500);
        assertEquals("Alex", app.getAccountService().getUser().name);
        assertEquals("Alex", onServer().getString("name"));
    }
}

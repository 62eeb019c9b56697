/*
 * Walks a new device through the registration activities, each reached with next from the one
 * before, and checks where the flow lands and what the fake server then holds. The default flow
 * runs gender, car, height, name with birthday, partner age, photo, then country, region and city
 * on repeated location steps, before the home. Remote config values select the BW layout with
 * intro screens, which skips the car step and adds three intro steps. Other tests build single
 * steps straight from intents to check their refusals. One test counts threads running
 * GeoLocationService code while Play services never connect.
 */
package ru.beltabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import ru.beltabex.ui.CreateUserMasterIntroStep1;
import ru.beltabex.ui.CreateUserMasterIntroStep2;
import ru.beltabex.ui.CreateUserMasterIntroStep3;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.CreateUserMasterStep2;
import ru.beltabex.ui.CreateUserMasterStep3;
import ru.beltabex.ui.CreateUserMasterStep5;
import ru.beltabex.ui.CreateUserMasterStep6;
import ru.beltabex.ui.CreateUserMasterStep7;
import ru.beltabex.ui.CreateUserMasterStep8;
import ru.beltabex.ui.CreateUserMasterStep9;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.GeoLocationService;
import ru.taboo.app.R;

/**
 * Job 2: a new device signs up through the registration steps and lands home, the server holding the
 * profile; the variants of remote config; the checks of the steps.
 */
public class SignUpTest extends StartTestBase {

    @Test
    public void newDeviceSignsUpWithPhotoAndCityThenStartsStraightHome() throws Exception {
        CreateUserMasterStep1 s1 = welcome();
        s1.findViewById(R.id.login_btn_create_new).performClick();
        CreateUserMasterStep2 s2 = next(s1, CreateUserMasterStep2.class);
        // Choosing the female container is what the server later stores as gender F.
        s2.findViewById(R.id.create_user_female_container).performClick();
        CreateUserMasterStep3 s3 = next(s2, CreateUserMasterStep3.class);
        // The yes answer is what the server later holds as car 3.
        s3.findViewById(R.id.have_car_yes).performClick();
        CreateUserMasterStep5 s5 = next(s3, CreateUserMasterStep5.class);
        ((NumberPicker) s5.findViewById(R.id.set_user_height)).setValue(175);
        // The height is set on the picker first and confirmed with this button; the server later
        // shows 175.
        s5.findViewById(R.id.set_height).performClick();
        CreateUserMasterStep6 s6 = next(s5, CreateUserMasterStep6.class);
        ((EditText) s6.findViewById(R.id.userName)).setText("Mila");
        pickBirthday(s6, 1995, Calendar.JANUARY, 15);
        // The field shows day/month/year without zero padding. Calendar.JANUARY is 0, so it reads
        // 15/1/1995.
        assertTrue(screen(s6), screen(s6).contains("15/1/1995"));
        s6.findViewById(R.id.about_self_ok).performClick();
        CreateUserMasterStep7 s7 = next(s6, CreateUserMasterStep7.class);
        // The partner ages are accepted unchanged.
        s7.findViewById(R.id.partner_age_ok).performClick();
        CreateUserMasterStep8 s8 = pickPhoto(next(s7, CreateUserMasterStep8.class));
        // no city is known yet: country, region, city
        CreateUserMasterStep9 region = next(choosePlace(next(s8, CreateUserMasterStep9.class), "Belarus"), CreateUserMasterStep9.class);
        // Each location step opens another location step for the level below, until the city
        // choice leads home.
        CreateUserMasterStep9 city = next(choosePlace(region, "Brest Region"), CreateUserMasterStep9.class);
        UserHomeActivity home = next(choosePlace(city, "Brest"), UserHomeActivity.class);
        assertEquals("Mila", app.getAccountService().getUser().name);

        // The fields below are read from the profile the fake server holds after registration.
        JSONObject held = serverAuth(null, null);
        assertEquals("Mila", held.getString("name"));
        assertEquals("F", held.getString("gender"));
        // The server stores the birthday as year-month-day, unlike the day/month/year the field
        // shows.
        assertEquals("1995-01-15", held.getString("birth"));
        assertEquals(175, held.getInt("height"));
        assertEquals(3, held.getInt("car"));
        assertEquals("Brest", held.getString("city_name"));
        assertEquals(1, held.getJSONArray("photos").length());

        // the new user is signed in: when the server forgets the session, the device signs in again
        server.dropSessions();
        // The first call meets the dropped session. The second must succeed, so the first one must
        // have restored a session on its own.
        app.getAccountService().initUser(false);
        assertTrue(app.getAccountService().initUser(false).ok);
        // a second start of the signed-in device goes straight home
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), UserHomeActivity.class);
    }

    @Test
    public void bwLayoutsAndIntroScreensOpenAndProceed() {
        // The two config values are set before the welcome screen opens, so the whole flow runs in
        // the BW variant with intros.
        FirebaseRemoteConfig.getInstance().setValue(FireBaseRemoteConfigHelper.SECRET_MASTER_VERSION_KEY, "bw");
        FirebaseRemoteConfig.getInstance().setValue(FireBaseRemoteConfigHelper.SECRET_INTRO_ENABLED_KEY, "on");
        CreateUserMasterStep1 s1 = welcome();
        s1.findViewById(R.id.login_btn_create_new).performClick();
        CreateUserMasterStep2 s2 = next(s1, CreateUserMasterStep2.class);
        // Next stays disabled until a gender is chosen.
        assertFalse(s2.findViewById(R.id.next_btn).isEnabled());
        s2.findViewById(R.id.create_user_male_container).performClick();
        s2.findViewById(R.id.next_btn).performClick();
        // In this variant gender leads straight to the height step, with no car step.
        CreateUserMasterStep5 s5 = next(s2, CreateUserMasterStep5.class);
        // The height is left at its default, which the photo step later receives as 180.
        s5.findViewById(R.id.set_height).performClick();
        CreateUserMasterStep6 s6 = next(s5, CreateUserMasterStep6.class);
        // the BW layout shows a short name's error under the field
        ((EditText) s6.findViewById(R.id.userName)).setText("M");
        s6.findViewById(R.id.about_self_ok).performClick();
        assertEquals(View.VISIBLE, s6.findViewById(R.id.userNameError).getVisibility());
        assertTrue(screen(s6), screen(s6).contains(s6.getString(R.string.str_start_dating_name_error_empty)));
        ((EditText) s6.findViewById(R.id.userName)).setText("Max");
        SystemClock.sleep(600); // the button takes one tap per half second
        // a good name with no birthday: the step stays
        PausedExecutorService requests = new PausedExecutorService();
        // A paused executor holds the step's AsyncTasks. runAll and then idling the main looper
        // make sure any request and its result have finished before checking that no step started.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        s6.findViewById(R.id.about_self_ok).performClick();
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(s6).getNextStartedActivity());
        // The default executor is restored so the later steps run their tasks normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // This sleep gives the same half-second gap before the next tap, since the button takes
        // one tap per half second.
        SystemClock.sleep(600);
        pickBirthday(s6, 1990, Calendar.MAY, 2);
        s6.findViewById(R.id.about_self_ok).performClick();
        CreateUserMasterStep7 s7 = next(s6, CreateUserMasterStep7.class);
        s7.findViewById(R.id.partner_age_ok).performClick();
        // With intros on, three intro screens come between partner age and the photo step.
        CreateUserMasterIntroStep1 i1 = next(s7, CreateUserMasterIntroStep1.class);
        i1.findViewById(R.id.next_btn).performClick();
        CreateUserMasterIntroStep2 i2 = next(i1, CreateUserMasterIntroStep2.class);
        i2.findViewById(R.id.next_btn).performClick();
        CreateUserMasterIntroStep3 i3 = next(i2, CreateUserMasterIntroStep3.class);
        i3.findViewById(R.id.next_btn).performClick();
        CreateUserMasterStep8 s8 = next(i3, CreateUserMasterStep8.class);
        assertEquals(180, s8.getIntent().getIntExtra("height", 0));
        // Calendar.MAY is 4, so 2 May 1990 travels as 2/5/1990.
        assertEquals("2/5/1990", s8.getIntent().getStringExtra("birthday"));
        assertTrue(screen(s8), s8.findViewById(R.id.select_from_phone).isShown());
    }

    @Test
    public void stepsRefuseShortNameMinorAndNoCity() {
        // The step is built directly, with the sex and height extras the earlier steps would pass.
        CreateUserMasterStep6 s6 = Robolectric.buildActivity(CreateUserMasterStep6.class,
                new Intent().putExtra("sex", "M").putExtra("height", 180)).setup().get();
        ((EditText) s6.findViewById(R.id.userName)).setText("A");
        s6.findViewById(R.id.about_self_ok).performClick();
        // In the default layout the short-name error is a toast, while the BW layout shows it
        // under the field.
        waitFor("the name error", () -> s6.getString(R.string.str_start_dating_name_error_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(s6).getNextStartedActivity());

        // a birthday under 18 years ago is turned back to the last accepted one
        Calendar adult = Calendar.getInstance();
        adult.add(Calendar.YEAR, -18);
        // The expected text uses the field's format, with the month shifted by one because
        // Calendar months start at 0.
        String lastAccepted = adult.get(Calendar.DAY_OF_MONTH) + "/" + (adult.get(Calendar.MONTH) + 1) + "/" + adult.get(Calendar.YEAR);
        // A date three years past the limit is under 18, and the field shows lastAccepted instead.
        pickBirthday(s6, adult.get(Calendar.YEAR) + 3, Calendar.MARCH, 1);
        assertTrue(screen(s6), screen(s6).contains(lastAccepted));
        ((EditText) s6.findViewById(R.id.userName)).setText("Oleg");
        SystemClock.sleep(600); // the button takes one tap per half second
        s6.findViewById(R.id.about_self_ok).performClick();
        // The corrected birthday is what the next step receives.
        assertEquals(lastAccepted, next(s6, CreateUserMasterStep7.class).getIntent().getStringExtra("birthday"));

        // no city chosen: the step stays
        CreateUserMasterStep9 city = Robolectric.buildActivity(CreateUserMasterStep9.class, new Intent()
                .putExtra("location_mode", CreateUserMasterStep9.MODE_ENTER_CITY).putExtra("county", 2).putExtra("region", 21))
                .setup().get();
        // The city list for these extras loads in the background, so OK is tapped only once it has
        // rows.
        waitFor("cities", () -> ((ListView) city.findViewById(R.id.location_listview)).getCount() > 0);
        // OK with no city selected starts nothing and keeps the step open.
        city.findViewById(R.id.login_enter_location_btn_ok).performClick();
        waitFor("a while", () -> true);
        assertNull(shadowOf(city).getNextStartedActivity());
        assertFalse(city.isFinishing());

        // the server refuses the city: the step closes and the home does not start
        server.maintenance = true;
        choosePlace(city, "Brest");
        waitFor("the step closed", city::isFinishing);
        assertNull(shadowOf(city).getNextStartedActivity());
    }

    /** Location allowed, the welcome screen asks for updates; Play services never connect here. */
    @Test
    public void locationWaitingForPlayServicesKeepsOneThread() {
        // Coarse location is granted so the welcome screen asks for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        welcome();
        Set<Thread> seen = new HashSet<>();
        // The clock is advanced in 100 ms steps and every thread seen running location code is
        // collected. More than three distinct threads means the retries ran on new threads.
        waitFor("three retries", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seen.addAll(locationThreads());
            return seen.size() > 3;
        });
        // Only one such thread is still alive at the end, so the earlier ones ended.
        waitFor("one thread left waiting", () -> locationThreads().size() == 1);
    }

    private static Set<Thread> locationThreads() {
        Set<Thread> found = new HashSet<>();
        // A thread counts if any of its frames has a class name starting with GeoLocationService's
        // name. This also matches nested and anonymous classes, such as names ending in $1.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(GeoLocationService.class.getName())) found.add(thread);
            }
        });
        return found;
    }

    /** Opens the birthday dialog by touching the field and scrolls the picker to this date. */
    private static void pickBirthday(CreateUserMasterStep6 s6, int year, int month, int day) {
        long t = SystemClock.uptimeMillis();
        // The field reacts to a touch, not a click, so an ACTION_DOWN at point (1, 1) is
        // dispatched to open the date dialog.
        s6.findViewById(R.id.userBirthDay).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(year, month, day);
    }

    /** Chooses "from gallery" and answers with a 400x400 picture file, which the step then uploads. */
    private static CreateUserMasterStep8 pickPhoto(CreateUserMasterStep8 s8) throws Exception {
        s8.findViewById(R.id.select_from_phone).performClick();
        Intent pick = shadowOf(s8).getNextStartedActivity();
        // The PNG is written to the step's cache directory, and the result carries that file's
        // plain path as its URI.
        File photo = new File(s8.getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(s8).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(photo.getPath())));
        return s8;
    }

    private static CreateUserMasterStep9 choosePlace(CreateUserMasterStep9 step, String place) {
        ListView list = step.findViewById(R.id.location_listview);
        waitFor("places", () -> list.getCount() > 0);
        // The place must be in the list; the loop stops only when it finds the matching text.
        int pos = 0;
        while (!place.equals(list.getItemAtPosition(pos).toString())) {
            pos++;
        }
        // The place is selected first and then confirmed. The same step is returned so the caller
        // can pass it to next.
        list.performItemClick(null, pos, pos);
        step.findViewById(R.id.login_enter_location_btn_ok).performClick();
        return step;
    }
}

package ru.beltabex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.TrialVIPFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Jobs 17 and 18: the credits and VIP screens; with no Play services they say so or wait, and
 * nothing is granted.
 */
public class CreditsVipTest extends ProfileTestBase {

    @Test
    public void creditsSayPlayIsAbsentAndLeave() throws Exception {
        signIn();
        tapMenu(2);
        String absent = app.getString(R.string.err_play_google_payment_is_absent);
        waitFor("the notice", () -> absent.equals(ShadowToast.getTextOfLatestToast()));
        idleFor(1000);
        System.out.println(screen(home));
        assertTrue(UserHomeActivity.fragment instanceof MeetingsFragment);
        assertFalse("the balance stays with the credits screen", home.creditsBalanceTv.isShown());
        assertEquals(0, app.getAccountService().getUser().balance);
        assertEquals(0, onServer().getInt("credits"));
    }

    @Test
    public void trialPaywallWaitsForPlayAndLeavesWithoutVip() throws Exception {
        signIn();
        tapMenu(1);
        waitFor("the paywall", () -> UserHomeActivity.fragment instanceof TrialVIPFragment);
        idleFor(3000);
        String shown = screen(home);
        System.out.println(shown);
        assertTrue(shown, shown.contains("Start chats with anyone"));
        // with no prices from Play, "Continue" and the dialog's "Try for free" do nothing
        home.findViewById(R.id.btn_continue).performClick();
        home.findViewById(R.id.btn_close_trial).performClick();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("back from the paywall", () -> {
            idleFor(100);
            return UserHomeActivity.fragment instanceof MeetingsFragment;
        });
        assertFalse(app.getAccountService().getUser().checkIsVip());
        assertEquals(0, onServer().getJSONArray("payments").length());
    }

    @Test
    public void payByPhoneIsRecordedNotGranted() throws Exception {
        signIn();
        SubscriptionsVIPFragment offers = new SubscriptionsVIPFragment();
        UserHomeActivity.addFragment(offers, SubscriptionsVIPFragment.class.getName(), false);
        waitFor("the offers", () -> offers.getView() != null);
        home.findViewById(R.id.method_google_play_btn).performClick();
        idleFor(1000);
        String shown = screen(home);
        System.out.println(shown);
        assertTrue(shown, shown.contains(app.getString(R.string.err_play_google_payment_is_absent)));

        SubscriptionsVIPFragment again = new SubscriptionsVIPFragment();
        UserHomeActivity.addFragment(again, SubscriptionsVIPFragment.class.getName(), false);
        waitFor("the offers", () -> again.getView() != null);
        home.findViewById(R.id.method_pay_from_phone_btn).performClick();
        ViewGroup options = home.findViewById(R.id.premium_items_phone);
        System.out.println(screen(home));
        options.getChildAt(0).performClick();
        ((EditText) home.findViewById(R.id.user_phone_number)).setText("9001234567");
        home.findViewById(R.id.buy_premium_send_payment_request).performClick();
        waitFor("the confirm page", () -> home.findViewById(R.id.buy_premium_page_confirm_payment).isShown());
        System.out.println(screen(home));
        assertEquals("9001234567", onServer().getJSONArray("payments").getJSONObject(0).getString("phone"));
        app.getAccountService().initUser(false);
        assertFalse(app.getAccountService().getUser().checkIsVip());
        assertFalse(onServer().getBoolean("is_vip"));
    }
}

/*
 * Opens the credits and VIP screens from the side menu on a device with no Play services. It
 * checks that they show the absence notice and that neither the local user nor the server gains
 * credits or VIP status. A payment by phone goes as far as the confirm page, and it is recorded on
 * the server without granting VIP status. openOffers taps the menu row and waits until the offers
 * fragment has a view, before any button on it is used.
 */
package ru.beltabex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Jobs 17 and 18: the credits and VIP screens, from the side menu; with no Play services they say
 * so, and nothing is granted.
 */
public class CreditsVipTest extends ProfileTestBase {

    @Test
    public void creditsSayPlayIsAbsentAndLeave() throws Exception {
        signIn();
        // Row 2 of the side menu is Credits.
        tapMenu(2);
        String absent = app.getString(R.string.err_play_google_payment_is_absent);
        waitFor("the notice", () -> absent.equals(ShadowToast.getTextOfLatestToast()));
        // After the notice, one second lets the credits screen give way to the meetings screen.
        idleFor(1000);
        System.out.println(screen(home));
        assertTrue(UserHomeActivity.fragment instanceof MeetingsFragment);
        // The balance view belongs to the credits screen, so it must be hidden once that screen
        // has left, and both balances stay at 0.
        assertFalse("the balance stays with the credits screen", home.creditsBalanceTv.isShown());
        assertEquals(0, app.getAccountService().getUser().balance);
        assertEquals(0, onServer().getInt("credits"));
    }

    @Test
    public void payByPhoneIsRecordedNotGranted() throws Exception {
        signIn();
        openOffers();
        String offers = screen(home);
        System.out.println(offers);
        assertTrue(offers, offers.contains(app.getString(R.string.str_buy_premium_google_play))
                && offers.contains(app.getString(R.string.str_buy_premium_from_phone)));
        home.findViewById(R.id.method_google_play_btn).performClick();
        idleFor(1000);
        String shown = screen(home);
        System.out.println(shown);
        // The Google Play button shows the same absence notice on the offers screen itself.
        assertTrue(shown, shown.contains(app.getString(R.string.err_play_google_payment_is_absent)));

        home.onBackPressed();
        waitFor("back from the offers", () -> UserHomeActivity.fragment instanceof MeetingsFragment);
        openOffers();
        home.findViewById(R.id.method_pay_from_phone_btn).performClick();
        ViewGroup options = home.findViewById(R.id.premium_items_phone);
        System.out.println(screen(home));
        // The first phone offer is chosen before the number is typed in.
        options.getChildAt(0).performClick();
        ((EditText) home.findViewById(R.id.user_phone_number)).setText("9001234567");
        home.findViewById(R.id.buy_premium_send_payment_request).performClick();
        waitFor("the confirm page", () -> home.findViewById(R.id.buy_premium_page_confirm_payment).isShown());
        System.out.println(screen(home));
        // The server's first payment carries the typed phone number.
        assertEquals("9001234567", onServer().getJSONArray("payments").getJSONObject(0).getString("phone"));
        // The user is reloaded from the server, so the VIP check reads fresh data and must still
        // be false.
        app.getAccountService().initUser(false);
        assertFalse(app.getAccountService().getUser().checkIsVip());
        assertFalse(onServer().getBoolean("is_vip"));
    }

    /** The side menu's "Get VIP" row, and the offers it opens. */
    private void openOffers() {
        tapMenu(1);
        waitFor("the offers", () -> UserHomeActivity.fragment instanceof SubscriptionsVIPFragment
                && UserHomeActivity.fragment.getView() != null);
    }
}

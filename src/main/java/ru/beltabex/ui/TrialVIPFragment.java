/*
 * Shows a subscription offer screen with three price cards, a bouncing badge, a sweeping shine, a
 * counting-up number and an embedded promo fragment. onCreateView builds and sizes the views,
 * preselects the middle card and calls setTrialPrice. setTrialPrice polls every 500 ms until
 * billing and product details are ready, then fills the cards from three SkuDetails and wires each
 * card's click handler. Each card click sets three shared values: selectedSKU, selectEvent and the
 * application-wide buySuccesEventName. The continue button and the close dialog read those values
 * to start a purchase, or to report through buyPremiumCallback that the user left.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.Random;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.User;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class TrialVIPFragment extends BaseFragment {

    public boolean modalMode = true;

    private static final String TAG = "TrialVIPFragment";

    /**
     * Passed into every purchase sequence started here; when the user declines in the close dialog
     * it gets onFailed(false), and while it is null the screen is left with a back press instead.
     */
    private IPurchaseCallback buyPremiumCallback;

    /**
     * Value shown in the random_count label; reset to zero on each onCreateView and advanced by
     * the countdown timer.
     */
    private int matchCount = 0;
    /**
     * The start value is replaced in onCreateView by 20 to 24, and it grows by one on every timer
     * tick, so the count speeds up.
     */
    private int incrementStep = 129;
    private User user;
    private View popularBadge;
    /**
     * The delayed retry in setTrialPrice calls back through this reference and skips the call once
     * it has been cleared.
     */
    WeakReference<TrialVIPFragment> instance;
    /**
     * Stays null until setTrialPrice has loaded the products, so the continue button and the
     * dialog's buy button do nothing before then.
     */
    private SkuDetails selectedSKU;
    /**
     * Analytics event for the selected card, sent only when the continue button is tapped.
     */
    AnalyticsEvent selectEvent;

    public static final int MENU_OPEN_PRIVACY_POLICY = 1;
    public static final int MENU_OPEN_TERMS = 2;

    /**
     * Clears buySuccesEventName so that a value left from an earlier screen is not reported;
     * setTrialPrice and the card clicks set it again.
     */
    public TrialVIPFragment() {
        super();
        isRootFragment = true;
        user = ChocoApplication.getInstance().getAccountService().getUser();
        instance = new WeakReference<TrialVIPFragment>(this);
        ChocoApplication.buySuccesEventName = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        matchCount = 0;
        // nextInt(5) returns 0 to 4, so each new view starts the counter with a step of 20 to 24.
        incrementStep = (new Random()).nextInt(5) + 20;
        ChocoApplication.sendGoogleAnalyticsScreenView("buy trial");

        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.SHOW_TRIAL);
        UserHomeActivity.getInstance().getSupportActionBar().hide();

        // The navigation drawer is locked closed on phones only; tablets keep their drawer mode.
        if (!ChocoApplication.isTablet)
            ChocoApplication.getInstance().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
        }, 50);


        // If inflation throws an Exception, a back press is posted after 100 ms and null is
        // returned. An OutOfMemoryError triggers the back press at once. In both cases
        // skipBackPressed is set before the back press.
        try {
            root = inflater.inflate(R.layout.fragment_trial_vip, null);
        } catch (Exception e) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserHomeActivity.getInstance().skipBackPressed = true;
                    UserHomeActivity.getInstance().onBackPressed();
                }
            }, 100);
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            UserHomeActivity.getInstance().skipBackPressed = true;
            UserHomeActivity.getInstance().onBackPressed();
            return null;
        }
        UserHomeActivity.currentInflatedRoot = root;

        // Images are turned off in the embedded promo. commitAllowingStateLoss lets the commit go
        // ahead even after the activity's state has been saved.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        VipPromoFragment vipPromoFragment = new VipPromoFragment();
        vipPromoFragment.setShowImages(false);
        fragmentTransaction.replace(R.id.vip_promo_container, vipPromoFragment, VipPromoFragment.class.getCanonicalName());
        fragmentTransaction.commitAllowingStateLoss();

        // Closing does not leave directly; it first asks through the dialog in showAlertDialog.
        root.findViewById(R.id.btn_close_trial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertDialog();
            }
        });

        // The select event is sent before the purchase flow starts, and nothing happens at all
        // while no product is loaded.
        root.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSKU != null) {
                    AnalyticsDataCollector.sendEventToAll(selectEvent);
                    ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(selectedSKU, buyPremiumCallback);
                }
            }
        });


        // Popup height is the screen height minus the status bar and the soft button bar, plus 32
        // dp.
        root.findViewById(R.id.screen_popup).getLayoutParams().height = ChocoApplication.displayMetrics.heightPixels - ChocoApplication.getStatusBarHeight(getActivity()) - ChocoApplication.getSoftButtonsBarSizePort(getActivity(), true) + ChocoApplication.getInstance().convertDPtoPX(32);

        popularBadge = root.findViewById(R.id.trial_popular_badge);

        // Screen width minus two 15 dp margins and two 5 dp gaps, split across three cards.
        // Example: 1080 px wide with 15 dp as 45 px and 5 dp as 15 px gives (1080 - 120) / 3 = 320
        // px wide and 416 px high.
        int cardWidth = (ChocoApplication.displayMetrics.widthPixels - ((ChocoApplication.getInstance().convertDPtoPX(15) * 2) + (ChocoApplication.getInstance().convertDPtoPX(5) * 2))) / 3;
        ViewGroup.LayoutParams paramsLeft = root.findViewById(R.id.trial_card_1).getLayoutParams();
        int height = (int) (cardWidth * 1.3);
        paramsLeft.height = height;
        root.findViewById(R.id.trial_card_1).getLayoutParams().width = cardWidth;

        root.findViewById(R.id.trial_card_2).getLayoutParams().height = height;
        root.findViewById(R.id.trial_card_2).getLayoutParams().width = cardWidth;

        root.findViewById(R.id.trial_card_3).getLayoutParams().height = height;
        root.findViewById(R.id.trial_card_3).getLayoutParams().width = cardWidth;

        popularBadge.getLayoutParams().width = cardWidth;

        // The badge container moves 30 dp up and back over 500 ms each way, repeating forever.
        TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -ChocoApplication.getInstance().convertDPtoPX(30));
        translate.setDuration(500);
        translate.setRepeatCount(TranslateAnimation.INFINITE);
        translate.setRepeatMode(Animation.REVERSE);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());
        root.findViewById(R.id.trial_popular_badge_container).setAnimation(translate);

        // Highlights the middle card to match the weekly trial product that setTrialPrice selects
        // by default.
        setItemSelected(R.id.trial_card_selected_2, R.id.trial_card_price_2, R.id.trial_card_price_2);
        setTrialPrice();

        final TextView matchCountTV = (TextView) root.findViewById(R.id.random_count);
        // Ticks come every 10 to 19 ms for 3 seconds. Each tick shows the current value, then adds
        // the step and raises the step by one, and stops adding once the next sum would reach
        // 9999. Example with step 20: 0, 20, 41, 63.
        new CountDownTimer(3000, new Random().nextInt(10) + 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isAdded()) {
                    matchCountTV.setText(String.valueOf(matchCount));
                    if (matchCount + incrementStep < 9999)
                        matchCount += incrementStep++;
                }
            }

            @Override
            public void onFinish() {
                matchCountTV.setText(String.valueOf(matchCount));
            }
        }.start();

        // After 1 s, slides the shine across the continue button's width plus 120 dp over one
        // second. It reposts itself every 2800 ms for as long as the activity and root are
        // present.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && root != null) {
                    int width = root.findViewById(R.id.btn_continue).getWidth();
                    TranslateAnimation translateShine = new TranslateAnimation(0, width + ChocoApplication.getInstance().convertDPtoPX(120), 0, 0);
                    translateShine.setDuration(1000);
                    translateShine.setFillAfter(false);
                    translateShine.setInterpolator(new AccelerateDecelerateInterpolator());
                    root.findViewById(R.id.shine).startAnimation(translateShine);
                    new Handler().postDelayed(this, 2800);
                }
            }
        }, 1000);

        return root;
    }

    /**
     * Opens only while the host activity exists and is not finishing. The dialog cannot be
     * dismissed by tapping outside, so one of its two buttons must be chosen.
     */
    public void showAlertDialog() {
        if (UserHomeActivity.getInstance() != null && !UserHomeActivity.getInstance().isFinishing()) {
            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.SHOW_ALERT);
            AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.TrialAlertDialogStyle);

            LayoutInflater inflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.view_alert_dialog_title, null);
            ((TextView) titleView.findViewById(R.id.text1)).setText(R.string.str_buy_trial_dialog_title);

            builder.setCustomTitle(titleView)
                    .setMessage(R.string.str_buy_trial_dialog_desc)
                    .setCancelable(false)
                    .setNegativeButton(R.string.str_buy_trial_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Ignored until setTrialPrice has loaded the products, since there
                            // would be nothing to buy.
                            if (selectedSKU == null) return;
                            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.SELECT_TRIAL_AFTERALERT);
                            ChocoApplication.buySuccesEventName = AnalyticsEvent.SELECT_TRIAL_AFTERALERT_SUCCESS;
                            dialog.dismiss();
                            // Clicking the middle card runs its listener, which switches
                            // selectedSKU to the weekly trial and updates the notes before the
                            // purchase starts.
                            root.findViewById(R.id.trial_card_2).performClick();
                            ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(selectedSKU, buyPremiumCallback);
                        }
                    })
                    .setPositiveButton(R.string.str_buy_trial_dialog_cancel, new DialogInterface.OnClickListener() {
                        // The positive button carries the cancel label: it records the loss and
                        // leaves, either through the callback or through a back press.
                        public void onClick(DialogInterface dialog, int id) {
                            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.SELECT_ALERT_LOSE);
                            dialog.cancel();
                            if (buyPremiumCallback != null)
                                buyPremiumCallback.onFailed(false);
                            else {
                                UserHomeActivity.getInstance().skipBackPressed = true;
                                UserHomeActivity.getInstance().onBackPressed();
                            }
                        }

                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // getButton returns the buttons only once the dialog has been created, so styling has
            // to follow show().
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff8c8c8c);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTranslationY(ChocoApplication.getInstance().convertDPtoPX(10));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff1e70eb);
        }
    }

    /**
     * Resets all three cards to the grey frame and white price, then paints the chosen container
     * and price red with white text. The popular badge shows only when the middle card is chosen.
     * Every call here passes the same id as textId and priceBackgroundId.
     */
    private void setItemSelected(int containerId, int textId, int priceBackgroundId) {
        root.findViewById(R.id.trial_card_selected_1).setBackgroundColor(0xffb1b1bd);
        root.findViewById(R.id.trial_card_selected_2).setBackgroundColor(0xffb1b1bd);
        root.findViewById(R.id.trial_card_selected_3).setBackgroundColor(0xffb1b1bd);

        root.findViewById(R.id.trial_card_price_1).setBackgroundColor(0xffffffff);
        root.findViewById(R.id.trial_card_price_2).setBackgroundColor(0xffffffff);
        root.findViewById(R.id.trial_card_price_3).setBackgroundColor(0xffffffff);

        ((TextView) root.findViewById(R.id.trial_card_price_1)).setTextColor(0xffb1b1bd);
        ((TextView) root.findViewById(R.id.trial_card_price_2)).setTextColor(0xffb1b1bd);
        ((TextView) root.findViewById(R.id.trial_card_price_3)).setTextColor(0xffb1b1bd);

        root.findViewById(containerId).setBackgroundColor(0xffbd3649);
        root.findViewById(priceBackgroundId).setBackgroundColor(0xffbd3649);
        ((TextView) root.findViewById(textId)).setTextColor(0xffffffff);

        popularBadge.setVisibility(containerId == R.id.trial_card_selected_2 ? View.VISIBLE : View.INVISIBLE);
    }

    private void setTrialPrice() {
        // The 500 ms retries can outlive the fragment, so this check stops them once it is
        // detached or the activity is gone.
        if (UserHomeActivity.getInstance() == null || !isAdded())
            return;

        // Reschedules itself every 500 ms until the billing client is ready and the subscription
        // details have arrived. It starts billing setup only when no client exists yet.
        if (ChocoApplication.getInstance().billingClient == null || !ChocoApplication.getInstance().billingClient.isReady() || !ChocoApplication.isSKUSubsDetailsReady) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (instance.get() != null)
                        instance.get().setTrialPrice();
                }
            }, 500);
            if (ChocoApplication.getInstance().billingClient == null)
                ChocoApplication.getInstance().setupGoogleVending();
            return;
        }

        ChocoApplication.getInstance().fetchCachedSkuDetails();
        // Returns without scheduling a retry, so the cards keep their layout text and selectedSKU
        // stays null.
        if (ChocoApplication.getInstance().skuDetailsList == null)
            return;

        ChocoApplication.getInstance().getAccountService().getUser();
        try {
            // Products are looked up by ids stored in string resources. A missing one leaves a
            // null that fails at getPrice below and falls into the catch, which leaves the screen.
            SkuDetails month = ChocoApplication.getInstance().skuDetailsList.get(ChocoApplication.getInstance().getString(R.string.ru_android_subcribe_month));
            SkuDetails month3 = ChocoApplication.getInstance().skuDetailsList.get(ChocoApplication.getInstance().getString(R.string.ru_android_subcribe_three_months));
            SkuDetails weekTrial = ChocoApplication.getInstance().skuDetailsList.get(ChocoApplication.getInstance().getString(R.string.ru_android_subcribe_week_with_7_day_trial));
            // Defaults match the middle card highlighted in onCreateView.
            selectedSKU = weekTrial;
            selectEvent = AnalyticsEvent.SELECT_TRIAL;
            ChocoApplication.buySuccesEventName = AnalyticsEvent.SELECT_TRIAL_SUCCESS;

            ((TextView) root.findViewById(R.id.trial_card_price_1)).setText(month.getPrice() + " / " + getString(R.string.str_buy_trial_1_month));
            ((TextView) root.findViewById(R.id.trial_card_price_3)).setText(month3.getPrice() + " / 3 " + getString(R.string.str_buy_trial_3_months));
            ((TextView) root.findViewById(R.id.trial_card_price_2)).setText(getString(R.string.str_buy_trial_prive_per_week, ChocoApplication.getInstance().getString(R.string.str_buy_trial_try_for_free_price, getWeekPrice(1, weekTrial.getPriceCurrencyCode(), weekTrial.getOriginalPriceAmountMicros()))) + "*");
            String text = "7 " + getString(R.string.str_buy_trial_7_days).toUpperCase() + "\n" + getString(R.string.str_buy_trial_try_for_free_2).toUpperCase().replace("*", "");
            ((TextView) root.findViewById(R.id.trial_card_desc_2)).setText(text);
            final TextView notes = ((TextView) root.findViewById(R.id.buy_premium_trial_note));
            // The asterisk here pairs with the one appended to the weekly price. The middle card
            // restores this note, while the other two cards show the general subscription notes.
            final String noteStringWeek = "* " + getString(R.string.str_buy_trial_notes, getWeekPrice(1, weekTrial.getPriceCurrencyCode(), weekTrial.getOriginalPriceAmountMicros()));

            root.findViewById(R.id.trial_card_1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectEvent = AnalyticsEvent.SELECT_TRIALSCREEN_1M;
                    setItemSelected(R.id.trial_card_selected_1, R.id.trial_card_price_1, R.id.trial_card_price_1);
                    selectedSKU = month;
                    notes.setText(R.string.str_buy_subs_notes);
                    ChocoApplication.buySuccesEventName = AnalyticsEvent.SELECT_TRIALSCREEN_1M_SUCCESS;
                }
            });

            root.findViewById(R.id.trial_card_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectEvent = AnalyticsEvent.SELECT_TRIAL;
                    setItemSelected(R.id.trial_card_selected_2, R.id.trial_card_price_2, R.id.trial_card_price_2);
                    selectedSKU = weekTrial;
                    notes.setText(noteStringWeek);
                    ChocoApplication.buySuccesEventName = AnalyticsEvent.SELECT_TRIAL_SUCCESS;
                }
            });

            root.findViewById(R.id.trial_card_3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectEvent = AnalyticsEvent.SELECT_TRIALSCREEN_3M;
                    setItemSelected(R.id.trial_card_selected_3, R.id.trial_card_price_3, R.id.trial_card_price_3);
                    selectedSKU = month3;
                    notes.setText(R.string.str_buy_subs_notes);
                    ChocoApplication.buySuccesEventName = AnalyticsEvent.SELECT_TRIALSCREEN_3M_SUCCESS;
                }
            });

        } catch (Exception e) {
            // Any failure while filling the cards closes the screen instead of leaving it half set
            // up.
            if (getActivity() != null)
                getActivity().onBackPressed();
        }

    }

    public View getRoot() {
        return root;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onBackEvent() {
        setUpActionBar();
    }

    /**
     * May be null; then declining in the dialog falls back to a back press, and the purchase
     * sequence receives null.
     */
    public void setBuyPremiumCallback(IPurchaseCallback buyPremiumCallback) {
        this.buyPremiumCallback = buyPremiumCallback;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpActionBar();
    }

    /**
     * Converts micros to a per-period price rounded to two decimals: price / 10000 / 100 gives
     * whole units, divided by duration, then rounded in cents. Example: 4990000 micros with code
     * "USD" and duration 1 gives 4.99 and returns "4.99 USD". 5000000 gives "5.0 USD", since a
     * double prints at least one decimal. Only the literal code "$" is written as a prefix.
     */
    public String getWeekPrice(int duration, String code, long price) {
        String sign = code.equals("$") ? "$" : "";
        return sign + (Math.round(((float) price / 10000.0) / 100.0 / (float) duration * 100.0) / 100.0) + (!code.equals("$") ? " " + code : "");
    }

    public void setUpActionBar() {

    }

}

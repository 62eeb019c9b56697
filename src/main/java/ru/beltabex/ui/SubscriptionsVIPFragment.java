/*
 * Shows the VIP promo, the payment-method page of BuyVipSubscribeHelper and one Google Play button
 * per available subscription. The Play buttons need both a ready billing client and loaded
 * subscription details. Until then setupGooglePlayItems re-posts itself every 500 ms through a
 * weak reference to the fragment, and it stops once the activity or the fragment is gone.
 * Purchases from both the helper and the Play buttons report to buyPremiumCallback.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.lang.ref.WeakReference;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.User;
import ru.beltabex.util.BuyVipSubscribeHelper;
import ru.taboo.app.R;

/**
 * VIP offers: what VIP gives, then the payment methods of BuyVipSubscribeHelper. The Google Play
 * page lists the weekly, monthly and three-month subscriptions once billing has their details;
 * without Play services it says so. The purchase result goes to buyPremiumCallback.
 */
public class SubscriptionsVIPFragment extends BaseFragment {

	/**
	 * Set through setBuyPremiumCallback. The helper gets the value the field holds when
	 * onCreateView runs, while the Play buttons read the field at click time. So a callback set
	 * after the view exists reaches only the Play buttons.
	 */
	private IPurchaseCallback buyPremiumCallback;
	private User user;
	/**
	 * The delayed retry reaches the fragment only through this reference and does nothing once it
	 * is cleared.
	 */
	WeakReference<SubscriptionsVIPFragment> instance;

	public SubscriptionsVIPFragment() {
		// A root fragment makes UserHomeActivity show the menu button and unlock the drawer while
		// this screen is on top.
		isRootFragment = true;
		// The user is read once, at construction, and handed to the helper.
		user = ChocoApplication.getInstance().getAccountService().getUser();
		instance = new WeakReference<SubscriptionsVIPFragment>(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ChocoApplication.sendGoogleAnalyticsScreenView("buy vip");

		root = inflater.inflate(R.layout.fragment_subscriptions_vip, null);
		UserHomeActivity.currentInflatedRoot = root;

		// The promo goes into a child container with commitAllowingStateLoss, so it is committed
		// even after the state has been saved.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.vip_promo_container, new VipPromoFragment(), VipPromoFragment.class.getCanonicalName())
				.commitAllowingStateLoss();

		new BuyVipSubscribeHelper(getActivity(), root, user, null, buyPremiumCallback)
				.switchBuyPremiumPage(BuyVipSubscribeHelper.SELECT_BUY_PREMIUM_METHOD);
		setupGooglePlayItems();

		return root;
	}

	/**
	 * Retries every 500 ms until the billing client is ready and the subscription details are
	 * loaded, as TrialVIPFragment does.
	 */
	private void setupGooglePlayItems() {
		// This guard is also what ends the retry chain once the home activity is destroyed or the
		// fragment is detached.
		if (UserHomeActivity.getInstance() == null || !isAdded())
			return;

		TextView state = (TextView) root.findViewById(R.id.buy_premium_google_play_state);
		// Without Play services the message stays and no retry is scheduled.
		if (!ChocoApplication.isGooglePlayServicesAvailable) {
			state.setText(R.string.err_play_google_payment_is_absent);
			return;
		}
		if (ChocoApplication.getInstance().billingClient == null || !ChocoApplication.getInstance().billingClient.isReady() || !ChocoApplication.isSKUSubsDetailsReady) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (instance.get() != null)
						instance.get().setupGooglePlayItems();
				}
			}, 500);
			// Vending is set up only when no client exists, so later retries just wait for it to
			// become ready.
			if (ChocoApplication.getInstance().billingClient == null)
				ChocoApplication.getInstance().setupGoogleVending();
			return;
		}

		state.setVisibility(View.GONE);
		ChocoApplication.getInstance().fetchCachedSkuDetails();
		LinearLayout items = (LinearLayout) root.findViewById(R.id.premium_items_google);
		// week, month, three months; the trial week is TrialVIPFragment's offer
		for (int i = 0; i < 3; i++) {
			// Details are looked up by SKU id; a SKU with no details is skipped, so fewer than
			// three buttons may appear.
			final SkuDetails skuDetails = ChocoApplication.getInstance().skuDetailsList.get(ChocoApplication.GOOGLE_SKU_SUBS_LIST[i]);
			if (skuDetails == null)
				continue;
			Button button = new Button(getActivity());
			button.setText(skuDetails.getTitle() + " " + skuDetails.getPrice());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The purchase sequence gets the field's value at click time.
					ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(skuDetails, buyPremiumCallback);
				}
			});
			items.addView(button);
		}
	}

	public void setBuyPremiumCallback(IPurchaseCallback buyPremiumCallback) {
		this.buyPremiumCallback = buyPremiumCallback;
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_get_vip_title);
	}

	@Override
	public void cleanUp() {

	}
}

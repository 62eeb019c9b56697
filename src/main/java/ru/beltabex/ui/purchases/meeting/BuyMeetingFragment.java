/*
 * Sets up a BuyVipHelper for the premium_payment_2 SKU on its buy-method page and wires the Google
 * Play button to the account service's purchase flow. The fragment holds the callback once: the
 * Play button hands it on and clears it. cleanUp reports a cancel only while the fragment still
 * holds it.
 */
package ru.beltabex.ui.purchases.meeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.BuyVipHelper;
import ru.taboo.app.R;

/**
 * The paid meeting offered when the server answers errno 25: Google Play (premium_payment_2) or a
 * payment from the phone balance (BuyVipHelper's pages). The callback hears the outcome; leaving
 * the screen without paying counts as cancelled.
 */
public class BuyMeetingFragment extends BaseFragment {

	private IPurchaseCallback buyPremiumCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_buy_meeting, null);
		UserHomeActivity.currentInflatedRoot = root;

		final String sku = getString(R.string.premium_payment_2);
		BuyVipHelper helper = new BuyVipHelper(getActivity(), root,
				ChocoApplication.getInstance().getAccountService().getUser(), null, sku, buyPremiumCallback);
		helper.updateUI();
		helper.switchBuyPremiumPage(BuyVipHelper.SELECT_BUY_PREMIUM_METHOD);

		root.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taken and cleared before the purchase starts, so that cleanUp on leaving the
				// screen does not also report a cancel for a purchase under way.
				IPurchaseCallback callback = buyPremiumCallback;
				buyPremiumCallback = null;
				ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(
						ChocoApplication.getInstance().skuDetailsList.get(sku), callback);
			}
		});

		return root;
	}

	public void setBuyPremiumCallback(IPurchaseCallback buyPremiumCallback) {
		this.buyPremiumCallback = buyPremiumCallback;
	}

	@Override
	public String getActionBarTitle() {
		return ChocoApplication.getInstance().getString(R.string.str_buy_meeting_title);
	}

	@Override
	public void cleanUp() {
		if (buyPremiumCallback != null) {
			buyPremiumCallback.onFailed(true);
			// Cleared after reporting, so a second cleanUp stays silent.
			buyPremiumCallback = null;
		}
	}
}

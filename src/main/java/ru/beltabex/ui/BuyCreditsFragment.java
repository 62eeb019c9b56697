/*
 * Shows a screen for buying one of three credit packs through Google Play billing. onCreateView
 * first checks Play services: if they are missing or outdated, it shows a toast and navigates
 * back. Otherwise it embeds the promo carousel and calls setupItems, which retries every 500 ms
 * until the billing client and the in-app SKU details are ready, then fills the three rows from
 * the cached SKU details. Tapping a row selects it; the buy button starts the purchase for the SKU
 * stored on the selected row and reports the outcome to buyPurchaseCallback.
 */
package ru.beltabex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.User;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class BuyCreditsFragment extends BaseFragment
{
  private static final String TAG = "BuyCreditsFragment";
  private User user;
  
  public BuyCreditsFragment()
  {
    this.isRootFragment = true;
    // The user is captured once, at construction. The balance label and the success snackbar both
    // read user.balance from this same object.
    this.user = ChocoApplication.getInstance().getAccountService().getUser();
    // The weak self-reference lets the delayed retry in setupItems reach this fragment without
    // keeping it reachable.
    this.instance = new WeakReference<BuyCreditsFragment>(this);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    ChocoApplication.sendGoogleAnalyticsScreenView("buy credits");
    // The root is also published as currentInflatedRoot, which the success snackbar later uses as
    // its anchor view.
    this.root = inflater.inflate(R.layout.fragment_buy_credits, null);
    UserHomeActivity.currentInflatedRoot = this.root;


    // When services are flagged available, this only makes sure billing setup has been started.
    // setupItems then waits for the client to become ready.
    if(ChocoApplication.isGooglePlayServicesAvailable) {
      if( ChocoApplication.getInstance().billingClient == null ||
         !ChocoApplication.getInstance().billingClient.isReady() ) {
        ChocoApplication.getInstance().setupGoogleVending();
      }
    } else {
      // Result codes other than the three handled below show no toast, but they still lead back
      // out of the screen.
      int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ChocoApplication.getInstance());
      switch(isGooglePlayServicesAvailable) {
        case com.google.android.gms.common.ConnectionResult.SERVICE_INVALID:
        case com.google.android.gms.common.ConnectionResult.SERVICE_MISSING:
          ChocoApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
          break;
        case com.google.android.gms.common.api.CommonStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
          ChocoApplication.getInstance().showToast(R.string.err_play_google_payment_need_update);
          break;
      }
      // The screen is left before any item is set up, so the returned root is the bare inflated
      // layout.
      UserHomeActivity.getInstance().onBackPressed();
      return root;
    }

    FragmentManager fm = this.getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment creditsPromoFragment = new BuyCreditsPromoFragment();
    ft.replace(R.id.credits_promo_container, creditsPromoFragment, BuyCreditsPromoFragment.class.getCanonicalName());
    // commitAllowingStateLoss does not throw if the host's state has already been saved.
    ft.commitAllowingStateLoss();

    setupItems();

    UserHomeActivity.getInstance().creditsBalanceTv.setVisibility(View.VISIBLE);
    UserHomeActivity.getInstance().creditsBalanceTv.setText(String.valueOf(user.balance));

    return root;
  }



  private void setupItems() {

    // Precondition: the home activity must exist and this fragment must be attached. Otherwise the
    // method returns without scheduling a retry, and this is what ends the polling once the
    // fragment is detached.
    if(UserHomeActivity.getInstance() != null && isAdded() == true) {
      if( ChocoApplication.getInstance().billingClient == null || !ChocoApplication.getInstance().billingClient.isReady()
      || !ChocoApplication.isSKUInappDetailsReady ) {
        // billing not ready yet: retry later
        new android.os.Handler().postDelayed(
          new Runnable() {
            public void run() {
              // The reference reads null once the fragment has been collected, and then no further
              // retry is made.
              if(instance.get() != null) {
                instance.get().setupItems();
              }
            }
          },
          500);

        // Setup is started only when no client exists at all. A client that exists but is not
        // ready yet is just waited on by the next retry.
        if( ChocoApplication.getInstance().billingClient == null ) {
          ChocoApplication.getInstance().setupGoogleVending();
        }
        return;
      }
    } else {
      return;
    }


    // The cached SKU details are refreshed before the map is read under the lock below.
    ChocoApplication.getInstance().fetchCachedSkuDetails();

    synchronized (ChocoApplication.getInstance().skuDetailsList) {


      if(ChocoApplication.getInstance().skuDetailsList != null) {
        try {

          // Each row gets its index, the displayed quantity, a per-credit price and its SKU id
          // from a string resource. If the map lacks a SKU, the getPrice call throws, the catch
          // records it, and the remaining rows and the buy button are left unset.
          setupItem(0, "550", getOneItemPrice(ChocoApplication.getInstance().skuDetailsList.get(getString(R.string.buy_credits_550)), 550),
                  ChocoApplication.getInstance().skuDetailsList.get(getString(R.string.buy_credits_550)).getPrice(),
                  getString(R.string.buy_credits_550));
          setupItem(1, "1250", getOneItemPrice(ChocoApplication.getInstance().skuDetailsList.get(getString(R.string.buy_credits_1250)), 1250),
                  ChocoApplication.getInstance().skuDetailsList.get(getString(R.string.buy_credits_1250)).getPrice(),
                  getString(R.string.buy_credits_1250));
          setupItem(2, "2750", getOneItemPrice(ChocoApplication.getInstance().skuDetailsList.get(getString(R.string.buy_credits_2750)), 2750),
                  ChocoApplication.getInstance().skuDetailsList.get(getString(R.string.buy_credits_2750)).getPrice(),
                  getString(R.string.buy_credits_2750));


          // This restores the highlight from currentSelectedIndex, so the first show selects row
          // 2, the largest pack.
          setSelected(currentSelectedIndex);

          root.findViewById(R.id.buy_check_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // The SKU and quantity are read back from the tags that setupItem stored on the
              // selected row's views. The views are found by id name, so the index must be one the
              // layout defines.
              final String sku = (String) root.findViewById(getResources().getIdentifier("selected_btn_container_" + currentSelectedIndex, "id", getContext().getPackageName())).getTag();
              String quantity = (String) root.findViewById(getResources().getIdentifier("buy_credits_quantity_" + currentSelectedIndex, "id", getContext().getPackageName())).getTag();

              IPurchaseCallback purchaseCallback = new IPurchaseCallback() {
                @Override
                public void onSuccess() {
                  // The success work is posted with a 50 ms delay and runs only if the fragment is
                  // still attached when it fires.
                  new android.os.Handler().postDelayed(
                    new Runnable() {
                      @Override
                      public void run() {
                        if (UserHomeActivity.getInstance() != null && isAdded() == true) {

                            if (buyPurchaseCallback != null) {
                                buyPurchaseCallback.onSuccess();
                            }
                          if (UserHomeActivity.getInstance().drawerAdapter != null) {
                            UserHomeActivity.getInstance().drawerAdapter.updateMenuEventsIndicators();
                          }


                          ChocoApplication.getInstance().showCustomSnackBar(
                            UserHomeActivity.getInstance(),
                            UserHomeActivity.currentInflatedRoot,
                            R.layout.layout_snackbar,
                            R.drawable.ic_credits_notify,
                            getString(R.string.str_buy_credits_success_snackbar_title)
                              + "\n"
                              + ChocoApplication.getInstance().getResources().getString(R.string.str_buy_credits_success_snackbar_desc, String.valueOf(user.balance)));


                          // The balance label is updated, and the fragment stack popped, only
                          // while this screen is still the current fragment and there is another
                          // fragment to return to.
                          if( UserHomeActivity.getInstance() != null &&
                            UserHomeActivity.fragment instanceof BuyCreditsFragment ) {
                            UserHomeActivity.getInstance().creditsBalanceTv.setText(String.valueOf(user.balance));

                            if( UserHomeActivity.getInstance().mFragmentStack.size() > 1 ) {
                              UserHomeActivity.getInstance().onBackPressed();
                            }
                          }
                        }
                      }
                    },
                  50);
                }

                @Override
                public void onFailed(boolean isUserCancelled) {

                    if (BuyCreditsFragment.this.buyPurchaseCallback != null) {
                        BuyCreditsFragment.this.buyPurchaseCallback.onFailed(isUserCancelled);
                    }

                }
              };

              // The analytics event is chosen by SKU substring. A SKU that matches none of the
              // three leaves the previous event name in place.
              if (sku.contains("credits550")) {
                ChocoApplication.buySuccesEventName = AnalyticsEvent.PRESS_550_BUY_CREDITS_GOOGLE;
              } else if (sku.contains("credits1250")) {
                ChocoApplication.buySuccesEventName = AnalyticsEvent.PRESS_1250_BUY_CREDITS_GOOGLE;
              } else if (sku.contains("credits2750")) {
                ChocoApplication.buySuccesEventName = AnalyticsEvent.PRESS_2750_BUY_CREDITS_GOOGLE;
              }

              ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(ChocoApplication.getInstance().skuDetailsList.get(sku), purchaseCallback);
            }
          });
        }
        catch (Exception ex) {
          // Any failure while building the rows is recorded with Crashlytics and leaves the screen
          // partly set up, without a retry.
          FirebaseCrashlytics.getInstance().recordException(ex);
        }
      }
    }
    return;
  }

  /**
   * View ids are resolved by name with the index as suffix, for example "buy_credits_quantity_1".
   * Each row stores its SKU as the container's tag and its quantity as the label's tag, for the
   * buy button to read back.
   */
  private void setupItem(final int index,final String quantity, String pricePerOne, String price, String tag) {

    ((TextView) root.findViewById(getResources().getIdentifier("buy_credits_quantity_" + index, "id", getContext().getPackageName()))).setText(quantity);
    ((TextView) root.findViewById(getResources().getIdentifier("buy_checks_price_per_one_" + index, "id", getContext().getPackageName()))).setText(pricePerOne);
    root.findViewById(getResources().getIdentifier("selected_btn_container_" + index, "id", getContext().getPackageName())).setTag(tag);
    root.findViewById(getResources().getIdentifier("buy_credits_quantity_" + index, "id", getContext().getPackageName())).setTag(quantity);

    root.findViewById(getResources().getIdentifier("selected_btn_container_" + index, "id", getContext().getPackageName())).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          setSelected(index);
      }
    });
  }

  private int currentSelectedIndex = 2;
  /**
   * All three markers are reset before one is marked, so exactly one row looks selected. The index
   * must be 0 to 2.
   */
  private void setSelected(int index) {
      ((ImageView) root.findViewById(R.id.selected_btn_0)).setImageResource(R.drawable.icon_buy_credits_unselected_item);
      ((ImageView) root.findViewById(R.id.selected_btn_1)).setImageResource(R.drawable.icon_buy_credits_unselected_item);
      ((ImageView) root.findViewById(R.id.selected_btn_2)).setImageResource(R.drawable.icon_buy_credits_unselected_item);
      ((ImageView) root.findViewById(getResources().getIdentifier("selected_btn_" + index, "id", getContext().getPackageName()))).setImageResource(R.drawable.icon_buy_credits_selected_item);
      currentSelectedIndex = index;
  }


  WeakReference<BuyCreditsFragment> instance;

  public String getCurrencySymbol(String originPriceString)
  {
    // Strips whitespace, digits, commas and dots, keeping the currency sign; for example "$4.99"
    // gives "$".
    return originPriceString.replaceAll("(\\s|\\d|\\,|\\.)", "");
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  public String getActionBarTitle()
  {
    return ChocoApplication.getInstance().getString(R.string.str_buy_credits_title);
  }

  public void onBackEvent()
  {
    UserHomeActivity.getInstance().creditsBalanceTv.setVisibility(View.VISIBLE);
  }

  public void cleanUp() {}


  /**
   * For missing details the result is "-". Otherwise the micros are divided by the quantity and by
   * one million, then rounded to cents. For example, 4990000 micros for 550 credits gives 0.00907,
   * times 100 gives 0.907, which rounds to 1, so the result is "0.01 $". String.format uses the
   * default locale, so the decimal separator may be a comma.
   */
  public String getOneItemPrice(SkuDetails skuDetails, int quantity) {
      if( skuDetails == null ) return "-";
      float pre = (float) skuDetails.getPriceAmountMicros() / quantity / 1000000f;
      double rounded = Math.round(pre * 100f) / 100.0;
      String priceValue = String.format("%.2f", rounded);
      return priceValue + " " + getCurrencySymbol(skuDetails.getPrice());
  }

  /**
   * An outside listener that is told the purchase result after this fragment's own success or
   * failure handling.
   */
  public IPurchaseCallback buyPurchaseCallback;

    public void setBuyPurchaseCallback(IPurchaseCallback callback) {
        buyPurchaseCallback = callback;
    }

  private IPurchaseCallback buyChecksOrUnblursCallback;
}

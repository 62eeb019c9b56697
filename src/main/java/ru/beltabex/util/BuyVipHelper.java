/*
 * Runs a multi-page VIP purchase panel inside the view tree held in root: it decides which page is
 * shown, builds price buttons from a billing JSON config, and drives the pay-from-phone flow.
 * updateUI reads the config, picks the default aggregator and either builds one button per option
 * through setPriceRowFromPhoneText or wires the single option straight to the phone flow. The
 * listener from getFromPhoneListener opens the phone-entry page, restores the number saved for
 * this user, sends the request as a background task, and then shows the confirm page or returns to
 * method selection. switchBuyPremiumPage, updateUI and setPriceRowFromPhoneText do nothing while
 * root is null.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

public class BuyVipHelper {

  /**
   * These constants are view ids inside root; switchBuyPremiumPage hides the four page views that
   * are not the Google Play method before showing the requested one.
   */
  public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
  public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;
  public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone;
  public static final int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number;
  public static final int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment;

  /**
   * Records the id last passed to switchBuyPremiumPage; the initial value does not change any view
   * visibility by itself.
   */
  public int currentPageId = SELECT_BUY_PREMIUM_METHOD;
  private User user;
  private LPPopupWindow currentPopup;
  public View root;
  private Activity mActivity;
  private IPurchaseCallback buyPremiumCallback;
  private String SKU;

  /**
   * Leaves every field null, so the view methods return early until a root is available.
   */
  BuyVipHelper() {}

  public BuyVipHelper(Activity activity, View root, User user, LPPopupWindow currentPopup, String SKU, IPurchaseCallback buyPremiumCallback) {
    this.mActivity = activity;
    this.root = root;
    this.user = user;
    this.currentPopup = currentPopup;
    this.buyPremiumCallback = buyPremiumCallback;
    this.SKU = SKU;
  }

  /**
   * Hides all four page views and then shows the requested one, so exactly one of them is visible
   * afterwards when id is one of the four. The id must exist in root, because findViewById returns
   * null for an unknown id and the call on that result would throw.
   */
  public void switchBuyPremiumPage(int id) {
    if (root == null) { return; }
    root.findViewById(SELECT_BUY_PREMIUM_METHOD).setVisibility(View.GONE);
    root.findViewById(BUY_PREMIUM_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
    root.findViewById(BUY_PREMIUM_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
    root.findViewById(BUY_PREMIUM_CONFIRM_PAYMENT).setVisibility(View.GONE);

    root.findViewById(id).setVisibility(View.VISIBLE);
    currentPageId = id;
  }

  public synchronized void updateUI() {
    if (root == null) { return; }

    // The fetch only starts here and does not wait. On this pass the read below throws on the null
    // dictionary, the catch swallows it, and only the Google Play button gets wired.
    if (ChocoApplication.constantDictionary == null) {
      ChocoApplication.getInstance().getAccountService().getConstantDictionaryAsync();
    }

    try {
      JSONObject billings = ChocoApplication.constantDictionary.optJSONObject("billing");
      if (billings == null) {
        // When the server config has no "billing" object, the JSON bundled as a string resource is
        // parsed instead.
        billings = new JSONObject(ChocoApplication.getInstance().getString(R.string.str_buy_vip_from_phone));
      }
      JSONObject vipBilling = billings.getJSONObject("vip");

      String defaultAggregator = vipBilling.getString("default_aggregator");
      JSONArray aggregators = vipBilling.getJSONArray("aggregators");

      // Linear search for the aggregator whose "id" matches default_aggregator; when none matches,
      // aggregator stays null and the phone price section is left as it was.
      JSONObject aggregator = null;
      for (int i = 0; i < aggregators.length(); i++) {
        JSONObject aggregatorTemp = aggregators.getJSONObject(i);
        if (defaultAggregator.equals(aggregatorTemp.getString("id"))) {
          aggregator = aggregatorTemp;
          break;
        }
      }
      if (aggregator != null) {
        JSONArray options = aggregator.getJSONArray("options");
        TextView phonePriceView = (TextView)root.findViewById(R.id.method_pay_from_phone_price);
        // With several options the single price label is hidden, one row is built per option, and
        // the phone button opens the option list page. With one option the label shows its price
        // and the button goes straight to phone entry. An empty options array throws at
        // getJSONObject(0) and is caught below.
        if (options.length() > 1) {
          phonePriceView.setVisibility(View.GONE);
          int i = 0;
          for (; i < options.length(); i++) {
            setPriceRowFromPhoneText(i, options.getJSONObject(i));
          }

          root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
            }
          });

        } else {
          JSONObject option = options.getJSONObject(0);
          // The price is parsed as a whole integer, so a value such as "149.90" throws
          // NumberFormatException; the catch then leaves the label and button unwired.
          int price = Integer.parseInt(option.getString("price"));
          phonePriceView.setText(
                  String.format(ChocoApplication.getInstance().getString(R.string.str_buy_premium_party_screen_text_3),
                          price + " " + option.getString("currency")));
          String itemId = option.getString("id");
          root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(getFromPhoneListener(itemId));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Wired outside the try block, so the Google Play button gets its listener even when the
    // billing config fails to parse; its click only sends an analytics event carrying the SKU.
    root.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase GP", "buy VIP", SKU);
      }
    });

    root.invalidate();
  }

  /**
   * The price string serves as the view tag that identifies a row, so repeated updateUI calls
   * reuse the existing button and description instead of appending duplicates. Two options with
   * the same price therefore share one button, and the later option's text and listener win. Any
   * missing key throws, is caught and yields false, but views appended before the failure stay in
   * the container.
   */
  private boolean setPriceRowFromPhoneText(int i, JSONObject option) {
    if (root == null) { return false; }
    try {
      String price = option.getString("price");
      Button btn = (Button)root.findViewWithTag(price);
      if (btn == null) {
        btn = new Button(mActivity);
      }
      // A freshly created button has no tag, so only new buttons are styled and appended; a button
      // found by its tag already has one.
      if (btn.getTag() == null) {
        btn.setTag(price);
        btn.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));

        ((LayoutParams)btn.getLayoutParams()).leftMargin =
                mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LayoutParams)btn.getLayoutParams()).rightMargin =
                mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LayoutParams)btn.getLayoutParams()).topMargin =
                mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        btn.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.button_with_brown_stroke));
        btn.setTextColor(mActivity.getResources().getColor(R.color.brown));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btn.setGravity(Gravity.CENTER);

        LinearLayout btnsContainer = (LinearLayout)root.findViewById(R.id.premium_items_phone);
        btnsContainer.addView(btn);
      }

      String itemId = option.getString("id");
      JSONObject descVars = option.optJSONObject("desc_vars");
      // optJSONObject returns null for a missing key, so an option without desc_vars, period,
      // price or discount throws a NullPointerException on the next access and ends in the catch.
      JSONObject period = descVars.optJSONObject("period");
      int count = period.getInt("count");
      String perWeek = descVars.optJSONObject("price").getString("per_week");
      String currency = option.getString("currency");

      // Element 0 becomes the button label and element 1 the description shown beneath it.
      String[] result = getPaymentDataAsString(count, period.getString("type"), perWeek, price, currency);
      String buttonText = result[0];

      btn.setOnClickListener(getFromPhoneListener(itemId));
      btn.setText(buttonText);
      JSONObject discountData = descVars.optJSONObject("discount");
      // Only the presence of the key matters here; its value is never read.
      if (discountData.has("special_offer_type")) {
        btn.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.rounded_brown_button));
        btn.setTextColor(mActivity.getResources().getColor(R.color.white));
      }

      // The description tag is the price plus "_tv", so price "299" gives "299_tv". It is appended
      // after its button, which places it directly beneath that button in the container.
      TextView priceDesc = (TextView)root.findViewWithTag(price + "_tv");
      if (priceDesc == null) {
        priceDesc = new TextView(mActivity);
      }
      if (priceDesc.getTag() == null) {
        priceDesc.setTag(price + "_tv");
        priceDesc.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ((LayoutParams)priceDesc.getLayoutParams()).leftMargin =
                mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LayoutParams)priceDesc.getLayoutParams()).rightMargin =
                mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LayoutParams)priceDesc.getLayoutParams()).bottomMargin =
                mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        priceDesc.setGravity(Gravity.CENTER);
        priceDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        LinearLayout btnsContainer = (LinearLayout)root.findViewById(R.id.premium_items_phone);
        btnsContainer.addView(priceDesc);
      }
      priceDesc.setText(result[1]);

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Formats the button and description text for one option. The price strings keep only the part
   * before the first dot, so "149.90" becomes "149". The periodType argument is:
   * "week", "month", or anything else. Any other type leaves the period words empty and uses the
   * generic templates.
   */
  private String[] getPaymentDataAsString(int count, String periodType, String rubPerWeek, String price, String currency) {
    // Only the integer part is kept, by splitting on the literal dot: "37.50" gives "37". A value
    // with no dot passes through unchanged.
    if (rubPerWeek.contains(".")) { rubPerWeek = rubPerWeek.split("\\.")[0]; }
    if (price.contains(".")) { price = price.split("\\.")[0]; }
    // "RUB" is replaced by a localized word; any other currency code is shown exactly as received.
    if ("RUB".equals(currency)) {
      currency = ChocoApplication.getInstance().getString(R.string.str_roubles);
    }

    String period = "";
    String veryLongperiod = "";
    int textId = R.string.str_mk_period_btn;
    int descId = R.string.str_mk_period_btn_desc;

    // Trace: count 1 with "week" picks the one-week templates; count 3 with "month" falls to the
    // count < 5 branch and uses str_months; count 6 with "month" uses str_monthss.
    if ("week".equals(periodType)) {
      if (count == 1) {
        period = ChocoApplication.getInstance().getString(R.string.str_week_in_days);
        veryLongperiod = ChocoApplication.getInstance().getString(R.string.str_week);
        textId = R.string.str_mk_one_week_btn;
        descId = R.string.str_mk_one_week_btn_desc;
      } else {
        period = ChocoApplication.getInstance().getString(R.string.str_weeks);
        veryLongperiod = period;
      }
    } else if ("month".equals(periodType)) {
      if (count == 1) {
        period = ChocoApplication.getInstance().getString(R.string.str_month);
      } else if (count < 5) {
        period = ChocoApplication.getInstance().getString(R.string.str_months);
      } else if (count >= 5) {
        period = ChocoApplication.getInstance().getString(R.string.str_monthss);
      }
      veryLongperiod = period;
    }
    // Both templates take four arguments in the same order: the button uses the per-week price
    // with currency, count and short period, while the description uses the full price with
    // currency, count and long period.
    return new String[] {
        ChocoApplication.getInstance().getString(textId, rubPerWeek, currency, count, period),
        ChocoApplication.getInstance().getString(descId, price, currency, count, veryLongperiod)
    };
  }

  /**
   * Builds the click handler for one purchasable item id. A click moves to phone entry, and a
   * later click on the send button submits the request for that item.
   */
  private OnClickListener getFromPhoneListener(final String itemId) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        SharedPreferences sp = ChocoApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE);
        // Numbers are stored in the "phoneNumber" preferences file under the user's uid plus
        // "_phoneNumber"; the empty default leaves the field blank.
        String savedPhoneNumber = sp.getString(user.uid + "_phoneNumber", "");

        switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);

        ChocoApplication.showSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_FORCED, 0);
        // Tapping the panel background hides the keyboard at once and again 300 ms later through a
        // Handler created on the thread that runs this click listener.
        root.findViewById(R.id.buy_premium_root).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
              }
            }, 300);
          }
        });

        final EditText phoneNumberEdit = (EditText)root.findViewById(R.id.user_phone_number);
        // The text is set before the watcher below is attached, so this restore does not trigger
        // it.
        phoneNumberEdit.setText(savedPhoneNumber);
        phoneNumberEdit.requestFocus();

        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            View btn = root.findViewById(R.id.buy_premium_send_payment_request);
            // The send button is enabled only at exactly 10 characters: "9161234567" enables it,
            // while 9 or 11 characters disable it and dim it to half opacity.
            btn.setEnabled((s.length() == 10));
            btn.setAlpha((s.length() == 10) ? 1f : 0.5f);
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

          @Override
          public void afterTextChanged(Editable s) { }
        });

        Button btnSend = (Button)root.findViewById(R.id.buy_premium_send_payment_request);

        // Because the watcher did not fire for the restored text, the state is set here instead;
        // any non-empty saved number enables sending, whatever its length.
        if (savedPhoneNumber.length() > 0) {
          btnSend.setEnabled(true);
          btnSend.setAlpha(1.0f);
        }

        btnSend.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            final String requestPhoneNumber = phoneNumberEdit.getText().toString();

            ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
              }
            }, 300);

            SharedPreferences sp = ChocoApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE);
            // The number is saved before the request is made, so it is kept whatever the server
            // answers.
            sp.edit().putString(user.uid + "_phoneNumber", requestPhoneNumber).commit();

            // Buttons stay disabled and the progress view stays visible until onPostExecute
            // re-enables the buttons and hides the progress, preventing a second request while one
            // is running.
            ChocoApplication.getInstance().setEnabledButtonsState(root, false, false);
            View processProgress = root.findViewById(R.id.payment_process_progress_request_number);
            if (processProgress != null) {
              processProgress.setVisibility(View.VISIBLE);
            }

            new LPAsyncTask<String, Void, ChocoResponse>(null) {

              @Override
              protected ChocoResponse doInBackground(String... params) {
                return ChocoApplication.getInstance().getAccountService().requestBuyVipWithPhoneNumber(requestPhoneNumber,
                    String.valueOf(itemId));
              }

              @Override
              protected void onPostExecute(ChocoResponse response) {
                super.onPostExecute(response);

                ChocoApplication.getInstance().setEnabledButtonsState(root, true, false);
                View processProgress = root.findViewById(R.id.payment_process_progress_request_number);
                if (processProgress != null) {
                  processProgress.setVisibility(View.INVISIBLE);
                }
                // On success the confirm page is shown and the purchase request is logged with the
                // item id; any other response returns to method selection, and no error message is
                // shown here.
                if (response.ok) {
                  switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);
                  ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase MK", "buy VIP", String.valueOf(itemId));
                } else {
                  switchBuyPremiumPage(SELECT_BUY_PREMIUM_METHOD);
                }
              }
            }.executeInThreadPool();
          }
        });
      }
    };
  }

}

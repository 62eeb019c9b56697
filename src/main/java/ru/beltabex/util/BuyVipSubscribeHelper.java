/*
 * Builds and drives a VIP purchase popup whose pages are child views of root. The constructor
 * reads billing settings from the server constant dictionary, or from a bundled JSON string if
 * that is absent, picks the default aggregator and fills the pay-from-phone price rows.
 * switchBuyPremiumPage hides all five pages, shows one, records it in currentPageId and calls
 * updateUI, which rebinds the selection-page buttons. A phone option's click handler opens the
 * phone-entry page, prefills the number saved for this user, sends the purchase request off the
 * main thread, then opens the confirmation page or returns to method selection.
 * buyPremiumFromPhoneSingleOption is set by the constructor and read by updateUI.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.adapter.IPurchaseCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.UserHomeActivity;
import ru.taboo.app.R;

/**
 * Хелпер всего процесса покупки подписки VIP
 * Разбит: 1) Покупка через InApp billing
 *         2) Покупка с оплатой с телефона
 */
public class BuyVipSubscribeHelper{

  /**
   * Static, so it is shared by every instance and created only once. Keyed by package position;
   * each array holds the button tag at index 0, the button text at 1 and a price string at 2,
   * which the click handler parses as an int.
   */
  private static Map<Integer, String[]> buyPremiumGooglePlayArrayString;
  private Activity mActivity;
  /**
   * True when the default aggregator offers one option; updateUI then keeps the direct-purchase
   * listener the constructor set on the pay-from-phone button.
   */
  private boolean buyPremiumFromPhoneSingleOption = false;
  private OnClickListener lastClickedListener;

  public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
  public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;
  public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone;
  public static final int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number;
  public static final int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment;
  /**
   * Page view id now shown; updateUI binds the method buttons only while this is the selection
   * page.
   */
  public int currentPageId = SELECT_BUY_PREMIUM_METHOD;
  public View root;
  private IPurchaseCallback buyPremiumCallback;
  private User user;
  private PopupWindow currentPopup;

  /*** Конструктор BuyVipSubscribeHelper: инициализация данных окна покупки VIP подписки ***/
  public BuyVipSubscribeHelper(Activity mActivity, View root,
                               User user, PopupWindow currentPopup,
                               IPurchaseCallback buyPremiumCallback) {
    this.mActivity = mActivity;
    this.root = root;
    this.user = user;
    this.currentPopup = currentPopup;
    this.buyPremiumCallback = buyPremiumCallback;

    // Created only on first use, so values stored by one instance are still there for later ones.
    if (buyPremiumGooglePlayArrayString == null)
      buyPremiumGooglePlayArrayString = new HashMap<>();

    // Покупка за рубли InApp Google Billing
     for (int i = 0; i < 3; i++)
      setPriceRowGooglePlayText(i);

    // Покупка через сотовую
    try {
      // Server constants are tried first; the bundled string resource is parsed only when they
      // have no "billing" object.
      JSONObject constantDictionary = ChocoApplication.constantDictionary.optJSONObject("billing");
      if (constantDictionary == null)
        constantDictionary = new JSONObject(ChocoApplication.getInstance().getString(R.string.str_buy_vip_from_phone));
      JSONObject billingVip = constantDictionary.getJSONObject("vip");
      String defaultAggregator = billingVip.getString("default_aggregator");

      JSONArray aggregators = billingVip.getJSONArray("aggregators");
      JSONObject currentAggregator = null;
      // Scans for the aggregator whose "id" equals default_aggregator. Each non-match resets the
      // variable to null, so if none matches it stays null and no phone price is set. Example:
      // default "b" with ids ["a","b"] stops at index 1.
      for(int i = 0; i < aggregators.length(); i++) {
        currentAggregator = aggregators.getJSONObject(i);

        if(defaultAggregator.equals(currentAggregator.getString("id")))
          break;

        currentAggregator = null;
      }

      if(currentAggregator != null) {
        JSONArray options = currentAggregator.getJSONArray("options");
        TextView methodPrice = (TextView) root.findViewById(R.id.method_pay_from_phone_price);

        // Several options hide the single price label and add one button per option. One option
        // shows its price in the label and makes the pay-from-phone button buy it directly. An
        // empty array reaches getJSONObject(0), which throws and is caught below.
        if (options.length() > 1) {
          methodPrice.setVisibility(View.GONE);

          for (int i = 0; i < options.length(); i++)
            setPriceRowFromPhoneText(i, options.getJSONObject(i));
        }
        else {
          // отмечаем что у нас всего один вариант пакета подписки
          buyPremiumFromPhoneSingleOption = true;

          JSONObject option = options.getJSONObject(0);
          // The price must be an integer string: "99" with currency "X" becomes "99 X", while
          // "99.00" makes parseInt throw, so the label and listener stay unset.
          int price = Integer.parseInt(option.getString("price"));
          String priceWithCurrency = price + " " + option.getString("currency");
          methodPrice.setText(String.format(ChocoApplication.getInstance().
              getString(R.string.str_buy_premium_party_screen_text_3), priceWithCurrency));
          String optionId = option.getString("id");
          root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(getFromPhoneListener(optionId));
        }
      }
    }
    catch (Exception e) {
      // Any failure while reading the billing JSON is only printed; construction continues with
      // the phone price rows left unset.
      e.printStackTrace();
    }
    // INVISIBLE keeps the label's layout space, unlike GONE.
    root.findViewById(R.id.method_google_play_price).setVisibility(View.INVISIBLE);
  }

  /**
   * Leaves every field null, so switchBuyPremiumPage and updateUI return at once because root is
   * null.
   */
  BuyVipSubscribeHelper() {}


  /*** switchBuyPremiumPage - переключение между View с разными вкладками покупки VIP ***/
  public void switchBuyPremiumPage(int pageId){
    if(root != null){

      // All five pages are hidden first so that exactly one stays visible. pageId must be a view
      // under root, or findViewById returns null and setVisibility throws.
      root.findViewById(SELECT_BUY_PREMIUM_METHOD).setVisibility(View.GONE);
      root.findViewById(BUY_PREMIUM_METHOD_GOOGLE_PLAY).setVisibility(View.GONE);
      root.findViewById(BUY_PREMIUM_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
      root.findViewById(BUY_PREMIUM_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
      root.findViewById(BUY_PREMIUM_CONFIRM_PAYMENT).setVisibility(View.GONE);

      root.findViewById(pageId).setVisibility(View.VISIBLE);

      currentPageId = pageId;
      // Rebinds listeners for the page just shown.
      updateUI();
    }
  }

  /***
   * updateUI - обновляем окно выбора способа оплаты VIP, при отсутствии констант запрашиваем их с сервера
   */
  public synchronized void updateUI(){
    if (root == null)
      return;

    // This only starts an async fetch and does not wait for it; this pass works with whatever is
    // loaded now.
    if(ChocoApplication.constantDictionary == null)
      ChocoApplication.getInstance().getAccountService().getConstantDictionaryAsync();

    if(currentPageId == SELECT_BUY_PREMIUM_METHOD){
      root.findViewById(R.id.method_google_play_btn).setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          switchBuyPremiumPage(BUY_PREMIUM_METHOD_GOOGLE_PLAY);
        }
      });

      // With a single option the button must keep its direct-purchase listener; replacing it here
      // would send the user to the option list instead.
      if (!buyPremiumFromPhoneSingleOption) {
        root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
          }
        });
      }
    }

    root.invalidate();
  }

  /*** setPriceRowGooglePlayText - установка цены на покупки вип за рублевки
     * @param itemPosition Позиция цены за вип в массиве пакетов
     */
  private boolean setPriceRowGooglePlayText(final int itemPosition){
    // Existing views are found by tag and reused, and a view without a tag is new and gets styled
    // and added once, so repeated calls update text instead of adding rows. Returns false when
    // root is null or any step throws.
    if(root == null)
      return false;
    try {
      Button priceButton = (Button)root.findViewWithTag(buyPremiumGooglePlayArrayString.get(itemPosition)[0]);
      if(priceButton == null)
        priceButton = new Button(mActivity);

      OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
          // только разбирает цену пакета
          Integer.parseInt(buyPremiumGooglePlayArrayString.get(itemPosition)[2]);
        }
      };

      // Position 0 gets the filled style with white text; the others get the outlined style with
      // brown text.
      if(priceButton.getTag() == null){
        priceButton.setTag(buyPremiumGooglePlayArrayString.get(itemPosition)[0]);

        priceButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
        ((LinearLayout.LayoutParams) priceButton.getLayoutParams()).leftMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LinearLayout.LayoutParams) priceButton.getLayoutParams()).rightMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        priceButton.setBackgroundDrawable(mActivity.getResources().
          getDrawable(itemPosition==0 ? R.drawable.rounded_brown_button : R.drawable.button_with_brown_stroke));
        priceButton.setTextColor(mActivity.getResources().getColor(itemPosition==0 ? R.color.white : R.color.brown));
        priceButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ((LinearLayout) root.findViewById(R.id.premium_items_google)).addView(priceButton);
      }
      String btnTag = buyPremiumGooglePlayArrayString.get(itemPosition)[0];

      priceButton.setText(buyPremiumGooglePlayArrayString.get(itemPosition)[1]);
      priceButton.setOnClickListener(clickListener);


      // The label under the button shows the tag string in grey, and the label's own tag is that
      // string plus "_tv" so later calls find it again.
      SpannableStringBuilder buttonText = new SpannableStringBuilder();
      int sp1 = buttonText.length();
      buttonText.append(btnTag); 
      // Устанавливаем цвет значения
      buttonText.setSpan(new ForegroundColorSpan(0xFF777777), sp1, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView priceText = (TextView)root.findViewWithTag(String.valueOf(btnTag) + "_tv");

      if(priceText == null)
        priceText = new TextView(mActivity);

      if(priceText.getTag() == null){
        priceText.setTag(String.valueOf(btnTag) + "_tv");

        priceText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) priceText.getLayoutParams()).leftMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LinearLayout.LayoutParams) priceText.getLayoutParams()).rightMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LinearLayout.LayoutParams) priceText.getLayoutParams()).bottomMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
        priceText.setGravity(Gravity.CENTER);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ((LinearLayout) root.findViewById(R.id.premium_items_google)).addView(priceText);
      }
      priceText.setText(buttonText);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }


  /*** setPriceRowFromPhoneText - установка цены для одной позиции подписки ***/
  private boolean setPriceRowFromPhoneText(int itemPosition, JSONObject billingVipOption){
    // Both views are tagged by the option's price string, so options with equal prices resolve to
    // the same button and label, and the later option overwrites the earlier one.
    if(root == null)
      return false;
    try {
      String cost = billingVipOption.getString("price");
      Button priceButton = (Button)root.findViewWithTag(cost);
      if(priceButton == null)
        priceButton = new Button(mActivity);

      if(priceButton.getTag() == null){
        priceButton.setTag(cost);

        priceButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
        ((LinearLayout.LayoutParams) priceButton.getLayoutParams()).leftMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LinearLayout.LayoutParams) priceButton.getLayoutParams()).rightMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LinearLayout.LayoutParams) priceButton.getLayoutParams()).topMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        priceButton.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.button_with_brown_stroke));
        priceButton.setTextColor(mActivity.getResources().getColor(R.color.brown));
        priceButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        priceButton.setGravity(Gravity.CENTER);

        ((LinearLayout) root.findViewById(R.id.premium_items_phone)).addView(priceButton);
      }

      String optionId = billingVipOption.getString("id");
      // desc_vars must contain period {count, type}, price {per_week} and discount; if any is
      // missing an exception is thrown, caught below, and false is returned.
      JSONObject descVars = billingVipOption.optJSONObject("desc_vars");
      JSONObject period = descVars.optJSONObject("period");

      // Index 0 becomes the button title and index 1 the text of the label below it.
      String[] paymentBtnText = getPaymentDataAsString(period.getInt("count"), period.getString("type"),
          descVars.optJSONObject("price").getString("per_week"), cost, billingVipOption.getString("currency"));
      String btnTag = paymentBtnText[0];
      priceButton.setOnClickListener(getFromPhoneListener(optionId));

      priceButton.setText(btnTag);

      JSONObject discount = descVars.optJSONObject("discount");
      // An option whose discount has special_offer_type is drawn in the filled highlight style.
      if(discount.has("special_offer_type")) {
        priceButton.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.rounded_brown_button));
        priceButton.setTextColor(mActivity.getResources().getColor(R.color.white));
      }

      TextView priceText = (TextView)root.findViewWithTag(String.valueOf(cost) + "_tv");

      if(priceText == null)
        priceText = new TextView(mActivity);

      if(priceText.getTag() == null){
        priceText.setTag(String.valueOf(cost) + "_tv");

        priceText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) priceText.getLayoutParams()).leftMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LinearLayout.LayoutParams) priceText.getLayoutParams()).rightMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
        ((LinearLayout.LayoutParams) priceText.getLayoutParams()).bottomMargin = 
          mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        priceText.setGravity(Gravity.CENTER);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ((LinearLayout) root.findViewById(R.id.premium_items_phone)).addView(priceText);
      }
      priceText.setText(paymentBtnText[1]);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Returns {button title, description}. Decimal parts are cut off: "49.90" becomes "49". "RUB" is
   * replaced by a localized currency word. The title takes price per week, currency, count and
   * period name; the description takes the full cost in place of the weekly price.
   */
  private String[] getPaymentDataAsString(int packetSize, String type, String pricePerWeek, String cost, String currency) {
    if (pricePerWeek.contains(".")) {
      pricePerWeek = pricePerWeek.split("\\.")[0];
    }
    if (cost.contains(".")) {
      cost = cost.split("\\.")[0];
    }
    if ("RUB".equals(currency)) {
      currency = ChocoApplication.getInstance().getString(R.string.str_roubles);
    }
    int titleResId = R.string.str_mk_period_btn;
    int descTitleResId = R.string.str_mk_period_btn_desc;
    String periodName = "";
    String descPeriodName = "";
    // One week uses dedicated resources with their own period words; other week counts use the
    // generic resources with the plural weeks word.
    if ("week".equals(type)) {
      if (packetSize == 1) {
        periodName = ChocoApplication.getInstance().getString(R.string.str_week_in_days);
        descPeriodName = ChocoApplication.getInstance().getString(R.string.str_week);
        titleResId = R.string.str_mk_one_week_btn;
        descTitleResId = R.string.str_mk_one_week_btn_desc;
      } else {
        periodName = ChocoApplication.getInstance().getString(R.string.str_weeks);
        descPeriodName = periodName;
      }
    } else if ("month".equals(type)) {
      // Plural form follows the count: 1 month word, 2 to 4 one form, 5 and above another.
      // Example: count 3 selects str_months. Types other than week or month leave both names
      // empty.
      if (packetSize == 1)
        periodName = ChocoApplication.getInstance().getString(R.string.str_month);
      else if (packetSize < 5)
        periodName = ChocoApplication.getInstance().getString(R.string.str_months);
      else if (packetSize >= 5)
        periodName = ChocoApplication.getInstance().getString(R.string.str_monthss);
      descPeriodName = periodName;
    }

    return new String[] {
        ChocoApplication.getInstance().getString(titleResId, pricePerWeek, currency, packetSize, periodName),
        ChocoApplication.getInstance().getString(descTitleResId, cost, currency, packetSize, descPeriodName)
    };
  }

  /*
   * Покупка VIP с помощью сотового телефона
   */
  private OnClickListener getFromPhoneListener(final String itemId) {
    // itemId is the billing option id that is sent with the purchase request.
    return new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Numbers are stored per user under uid + "_phoneNumber"; an empty string means none is
        // saved yet.
        SharedPreferences sp = ChocoApplication.getInstance().getSharedPreferences("phoneNumber", 0);
        final String userPhoneNumber = sp.getString(user.uid + "_phoneNumber", "");

        switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);
        ChocoApplication.showSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_FORCED, 0);
        // Tapping the popup root hides the keyboard, and it is hidden again 300 ms later.
        root.findViewById(R.id.buy_premium_root).setOnClickListener(new OnClickListener() {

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

        final EditText phone_number = (EditText) root.findViewById(R.id.user_phone_number);
        phone_number.setText(userPhoneNumber);
        phone_number.requestFocus();
        phone_number.addTextChangedListener(new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            View sendNumberButton = root.findViewById(R.id.buy_premium_send_payment_request);
            // The send button is enabled only when the entered text is exactly 10 characters long.
            sendNumberButton.setEnabled(s.length() == 10);
            sendNumberButton.setAlpha((s.length() == 10) ? 1f : 0.5f);
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable s) {}
        });
        Button sendNumberButton = (Button) root.findViewById(R.id.buy_premium_send_payment_request);
        // A saved number enables sending immediately, whatever its length.
        if (userPhoneNumber.length() > 0) {
          sendNumberButton.setEnabled(true);
          sendNumberButton.setAlpha(1f);
        }

        sendNumberButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            final String requestPhoneNumber = phone_number.getText().toString();
            ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);

            new Handler().postDelayed(new Runnable() {

              @Override
              public void run() {
                ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
              }
            }, 300);
            SharedPreferences sp = ChocoApplication.getInstance().getSharedPreferences("phoneNumber", 0);
            // The number is stored before the request, so it is prefilled next time even if the
            // purchase fails.
            sp.edit().putString(user.uid + "_phoneNumber", requestPhoneNumber).commit();
            // Buttons under root stay disabled until the response arrives.
            ChocoApplication.getInstance().setEnabledButtonsState(root, false, false);

            View progress = root.findViewById(R.id.payment_process_progress_request_number);
            if (progress != null)
              progress.setVisibility(View.VISIBLE);

            // The account service call is made in doInBackground; onPostExecute re-enables the
            // buttons and hides the progress view.
            new LPAsyncTask<String, Void, ChocoResponse>(null) {
              @Override
              protected ChocoResponse doInBackground(String... params) {
                return ChocoApplication.getInstance().getAccountService().
                    requestBuyVipWithPhoneNumber(requestPhoneNumber, String.valueOf(itemId));
              }
              @Override
              protected void onPostExecute(ChocoResponse result) {
                super.onPostExecute(result);
                ChocoApplication.getInstance().setEnabledButtonsState(root, true, false);

                View progress = root.findViewById(R.id.payment_process_progress_request_number);
                if (progress != null)
                  progress.setVisibility(View.INVISIBLE);

                // Success opens the confirmation page and logs an analytics event with the option
                // id; any other result returns to method selection.
                if (result.ok) {
                  switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);
                  ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase MK", "buy VIP", String.valueOf(itemId));
                } else
                  switchBuyPremiumPage(SELECT_BUY_PREMIUM_METHOD);
              }
            }.executeInThreadPool();
          }
        });
      }
    };
  }
}

/*
 * Registration screen that picks the user's location one level at a time: country, then region,
 * then city. Each level is a new instance of this same activity, launched with location_mode and
 * the parent ids under "county" and "region", and LocationByStepAdapter fills the list for that
 * level. Confirming a country or region forwards every registration extra to the next level.
 * Confirming a city builds the profile request with that city id, sends it on a worker thread, and
 * then opens the user's home screen. The extras keys and defaults match those of the photo step.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.beltabex.adapter.LocationByStepAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;
import ru.beltabex.data.user.User;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class CreateUserMasterStep9 extends BaseActivity {

    private static final String TAG = "CreateUserMasterStep9";
    public static final int MODE_ENTER_COUNTRY = 1;
    public static final int MODE_ENTER_REGION = 2;
    public static final int MODE_ENTER_CITY = 3;
    /**
     * Country mode is used when the launching intent has no location_mode extra.
     */
    private int mode = MODE_ENTER_COUNTRY;

    private Activity context;
    private ListView locationView;
    private Button setLocationbutton;

    /**
     * Both ids stay 0 unless the launching intent supplies them. They are passed to the adapter to
     * limit the list to the parent country or region.
     */
    private int countryId = 0;
    private int regionId = 0;
    /**
     * Holds the item last tapped in the list. It is null until a tap, and the confirm button does
     * nothing while it is null.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_create_user_master_9);
        context = this;
        setResult(RESULT_CANCELED);

        Bundle data = getIntent().getExtras();

        // A launch without any extras closes at once.
        if (data == null) {
            finish();
            return;
        }

        setLocationbutton = (Button)findViewById(R.id.login_enter_location_btn_ok);
        
        TextView title = (TextView) findViewById(R.id.create_user_set_your_location);
        // This local refers to the same view as the field and is the one the listeners below
        // capture.
        Button setLocationbutton = (Button) findViewById(R.id.login_enter_location_btn_ok);

        String locationType = "country";
        if (getIntent().hasExtra("location_mode")) {
            mode = data.getInt("location_mode");
        }

        // The mode selects the title, the button text and the locationType string given to the
        // adapter. An unknown mode leaves the layout's own texts and lists countries.
        switch (mode) {
            case MODE_ENTER_COUNTRY:
                title.setText(R.string.str_start_dating_set_your_country);
                locationType = "country";
                setLocationbutton.setText(R.string.str_start_dating_is_my_country);
                break;
            case MODE_ENTER_REGION:
                title.setText(R.string.str_start_dating_set_your_region);
                locationType = "region";
                setLocationbutton.setText(R.string.str_start_dating_is_my_region);
                break;
            case MODE_ENTER_CITY:
                title.setText(R.string.str_start_dating_set_your_city);
                locationType = "city";
                setLocationbutton.setText(R.string.str_start_dating_is_my_city);
                break;
            default:
        }
        // The key is spelled "county" here and in both putExtra calls below, and they must match.
        if (getIntent().hasExtra("county")) {
            countryId = data.getInt("county");
        }
        if (getIntent().hasExtra("region")) {
            regionId = data.getInt("region");
        }

        // The button stays dimmed at half opacity until a non-null item is picked.
        setLocationbutton.setAlpha(0.5f);

        locationView = (ListView) findViewById(R.id.location_listview);
        final LocationByStepAdapter adapter = new LocationByStepAdapter(context, locationType, countryId, regionId,
                (ProgressBar) findViewById(R.id.progress_bar));

        locationView.setAdapter(adapter);

        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // A null item dims the button again. The adapter is always told the tapped
                // position and redrawn so the highlight moves.
                location = (Location)adapterView.getItemAtPosition(pos);

                if (null != location) {
                    setLocationbutton.setAlpha(1.0f);
                    findViewById(R.id.mainLayout).requestFocus();
                }
                else {
                    setLocationbutton.setAlpha(0.5f);
                }

                adapter.setSelectedItem(pos);
                adapter.notifyDataSetChanged();
            }
        });

        // No row is highlighted at first.
        adapter.setSelectedItem(-1);

        setLocationbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (null == location)
                    return;

                // Disables the button for 500 ms to absorb repeated taps. The posted runnable
                // re-enables it whatever the outcome.
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 500);

                // The part of the location that matches the current mode must be non-null with a
                // non-zero id. For example, in region mode a location whose region id is 0 shows
                // the toast and nothing opens.
                if ((null == location) ||
                        ((mode == MODE_ENTER_COUNTRY) && ((null == location.getCountry()) || (location.getCountry().id == 0))) ||
                        ((mode == MODE_ENTER_REGION) && ((null == location.getRegion()) || (location.getRegion().id == 0))) ||
                        ((mode == MODE_ENTER_CITY) && ((null == location.getCity()) || (location.getCity().id == 0)))) {
                    ChocoApplication.getInstance().showToast(getString(R.string.err_registration_location_not_specified), Toast.LENGTH_SHORT);
                    v.setEnabled(true);
                }
                else
                if ((mode == MODE_ENTER_COUNTRY) || (mode == MODE_ENTER_REGION)) {

                    AnalyticsDataCollector.sendEventToAll((mode == MODE_ENTER_COUNTRY) ? AnalyticsEvent.REGISTRATION_SELECT_COUNTRY : AnalyticsEvent.REGISTRATION_SELECT_REGION);

                    // The registration extras are re-read with the photo step's defaults and
                    // copied forward, so the city level receives all of them.
                    Bundle data = getIntent().getExtras();

                    final String finalSex = getIntent().hasExtra("sex") ? data.getString("sex") : "M";
                    final boolean finalCar = getIntent().hasExtra("car") ? data.getBoolean("car") : false;
                    final boolean finalPlace = getIntent().hasExtra("place") ? data.getBoolean("place") : false;
                    final int finalHeight = getIntent().hasExtra("height") ? data.getInt("height") : 170;
                    final String finalName = getIntent().hasExtra("name") ? data.getString("name") : "name";
                    final String finalBirthday = getIntent().hasExtra("birthday") ? data.getString("birthday") : "01/01/2000";
                    final int searchForAgeFrom = getIntent().hasExtra("search_age_from") ? data.getInt("search_age_from") : 18;
                    final int searchForAgeTo = getIntent().hasExtra("search_age_to") ? data.getInt("search_age_to") : 85;

                    final Intent selectLocation = new Intent(CreateUserMasterStep9.this, CreateUserMasterStep9.class);
                    selectLocation.putExtra("sex", finalSex);
                    selectLocation.putExtra("car", finalCar);
                    selectLocation.putExtra("place", finalPlace);
                    selectLocation.putExtra("height", finalHeight);
                    selectLocation.putExtra("name", finalName);
                    selectLocation.putExtra("birthday", finalBirthday);
                    selectLocation.putExtra("search_age_from", searchForAgeFrom);
                    selectLocation.putExtra("search_age_to", searchForAgeTo);
                    // The next level follows the current one: country leads to region, and region
                    // leads to city.
                    selectLocation.putExtra("location_mode", (mode == MODE_ENTER_COUNTRY) ? MODE_ENTER_REGION : MODE_ENTER_CITY);
                    // In country mode the picked country id is forwarded. In region mode the
                    // received countryId is kept and the picked region id is added.
                    if (mode == MODE_ENTER_COUNTRY) {
                        selectLocation.putExtra("county", location.getCountry().id);
                    } else {
                        selectLocation.putExtra("county", countryId);
                        selectLocation.putExtra("region", location.getRegion().id);
                    }

                    startActivityForResult(selectLocation, ChocoApplication.CHILD_ACTIVITY);
                }
                else {

                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_SELECT_CITY);

                    // In city mode the profile is rebuilt from the extras and sent in the
                    // background.
                    new LPAsyncTask<Void, Void, ChocoResponse>(context) {
                        @Override
                        protected ChocoResponse doInBackground(Void... params) {

                            // The search age range defaults to 18 to 85 when the extras lack it.
                            AtomicInteger searchForAgeTo = new AtomicInteger(85);
                            AtomicInteger searchForAgeFrom = new AtomicInteger(18);

                            Bundle data = getIntent().getExtras();
                            final String finalSex = getIntent().hasExtra("sex") ? data.getString("sex") : "M";
                            final boolean finalCar = getIntent().hasExtra("car") ? data.getBoolean("car") : false;
                            final boolean finalPlace = getIntent().hasExtra("place") ? data.getBoolean("place") : false;
                            final int finalHeight = getIntent().hasExtra("height") ? data.getInt("height") : 170;
                            final String finalName = getIntent().hasExtra("name") ? data.getString("name") : "name";
                            final String finalBirthday = getIntent().hasExtra("birthday") ? data.getString("birthday") : "01/01/2000";

                            if (getIntent().hasExtra("search_age_from")) {
                                searchForAgeFrom.set(data.getInt("search_age_from"));
                            }

                            if (getIntent().hasExtra("search_age_to")) {
                                searchForAgeTo.set(data.getInt("search_age_to"));
                            }

                            ArrayList<NameValuePair> profileParams = new ArrayList<NameValuePair>();
                            profileParams.add(new BasicNameValuePair("name", finalName));
                            // The height uses the same offset of 137 as the photo step, so 180 is
                            // sent as "47".
                            profileParams.add(new BasicNameValuePair("hheight", String.valueOf(finalHeight - 137)));
                            profileParams.add(new BasicNameValuePair("car", finalCar ? "3" : "1"));
                            profileParams.add(new BasicNameValuePair("gender", finalSex));

                            try {
                                JSONObject age = new JSONObject();
                                // A birthday of "15/06/1995" gives year "1995", month "06", day
                                // "15". With fewer than three parts the "birth" parameter is left
                                // out.
                                String[] birthDayData = finalBirthday.split("/");

                                age.put("year", birthDayData[2]);
                                age.put("month", birthDayData[1]);
                                age.put("day", birthDayData[0]);

                                profileParams.add(new BasicNameValuePair("birth", age.toString()));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Only city_id is sent, under "location". If getCity() fails, the
                            // exception is caught and "{}" is sent.
                            JSONObject userLocation = new JSONObject();
                            try {
                                userLocation.put("city_id", location.getCity().id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            profileParams.add(new BasicNameValuePair("location", userLocation.toString()));

                            final ChocoResponse response = ChocoApplication.getInstance().getAccountService().updateUserProfile(profileParams);

                            if (response.ok) {
                                AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REG_SERVER_SUCCESS_AFTER_MANUAL_GEO);
                            }

                            // Unlike the photo step, this merges the response into the user and
                            // stores the age range even when the request failed. Exceptions here
                            // are swallowed.
                            try {
                                final User user = ChocoApplication.getInstance().getAccountService().getUser();
                                user.updateUserData(response.jsResponse);
                                user.meetingsSearchForAgeTo = searchForAgeTo.get();
                                user.meetingsSearchForAgeFrom = searchForAgeFrom.get();
                                ChocoApplication.getInstance().getAccountService().updateSearchSettings();
                            }catch (Exception e){}

                            return response;
                        }

                        @Override
                        protected void onPostExecute(ChocoResponse response) {
                            super.onPostExecute(response);

                            // After an error toast this stage closes and the user may choose again.
                            if (!response.ok) {
                                ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                CreateUserMasterStep9.this.finish();
                                return;
                            }

                            // The first-launch event fires only while the first-launch flag is
                            // set, and the flag is cleared here.
                            if (Settings.isFirstLaunch()) {
                                Settings.setFirstLaunch(false);
                                ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "first_launch", null);
                            }

                            // Registration ends here by opening the home screen and closing this
                            // level.
                            Intent homeIntent = ChocoApplication.getInstance().getUserHomeIntent();
                            startActivity(homeIntent);

                            CreateUserMasterStep9.this.finish();

                            v.setEnabled(true);
                        }

                    }.executeInThreadPool();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

}

/*
 * Registration step that asks for a profile photo by selfie or from the gallery, and sends the
 * collected registration answers to the account service once the inherited upload flow reports
 * success. The answers arrive as intent extras from earlier steps and are copied into an intent
 * for CreateUserMasterStep9. That location step opens instead of the profile update when the
 * account has no city and there is no usable position or geocoded place. It also opens after the
 * update when the server asks for a geo selection. The upload callbacks show the progress view and
 * lock both buttons during the upload, and a non-cancelled result from the location step closes
 * this screen as well.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.User;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.taboo.app.R;

public class CreateUserMasterStep8 extends BaseUploadPhotoActivity implements View.OnClickListener {

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_PHOTO_SHOW);

        getSupportActionBar().hide();
        // The caller sees a cancelled result unless a later call replaces it.
        setResult(RESULT_CANCELED);
        // A remote config flag chooses between two layouts, so both must contain the three view
        // ids used below.
        setContentView(FireBaseRemoteConfigHelper.isBWMasterVersion() ? R.layout.activity_create_user_master_8_bw : R.layout.activity_create_user_master_8);

        findViewById(R.id.shot_selfie).setOnClickListener(this);
        findViewById(R.id.select_from_phone).setOnClickListener(this);
        // The progress view stays hidden until onPhotoUploadStarted shows it.
        findViewById(R.id.photo_uploading_progress).setVisibility(View.GONE);
    }

    /**
     * Runs after a successful upload, and the photo argument is not read. The method either hands
     * the user to the location step or posts the profile on a worker thread and then opens the
     * home screen.
     */
    @Override
    public void onPhotoUploadFinished(Photo photo) {

        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_SELECT_UPLOADPHOTO_SUCCESS);

        // These are mutable holders that stay effectively final, so the anonymous task below can
        // read the values set from the extras.
        AtomicInteger searchForAgeTo = new AtomicInteger(85);
        AtomicInteger searchForAgeFrom = new AtomicInteger(18);

        Bundle data = getIntent().getExtras();
        // Each missing extra falls back to a default, so an intent without "height" yields 170 and
        // one without "birthday" yields "01/01/2000".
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

        final Location lastLocation = Settings.getLastLocation();

        Log.v("TEST", "lat:" + Settings.getLastLocation().getLatitude() + " lng:" + Settings.getLastLocation().getLongitude());

        // This intent carries the same answers so the location step can rebuild the same profile
        // request later.
        final Intent selectLocation = new Intent(CreateUserMasterStep8.this, CreateUserMasterStep9.class);
        selectLocation.putExtra("sex", finalSex);
        selectLocation.putExtra("car", finalCar);
        selectLocation.putExtra("place", finalPlace);
        selectLocation.putExtra("height", finalHeight);
        selectLocation.putExtra("name", finalName);
        selectLocation.putExtra("birthday", finalBirthday);
        selectLocation.putExtra("search_age_from", searchForAgeFrom.get());
        selectLocation.putExtra("search_age_to", searchForAgeTo.get());

        boolean locationSpecified = true;
        final User user = ChocoApplication.getInstance().getAccountService().getUser();

        // With no city on the account and either coordinate exactly 0, the user goes straight to
        // country selection and no request is sent.
        if (user.cityId == 0) {
            if(Settings.getLastLocation().getLatitude() == 0d || Settings.getLastLocation().getLongitude() == 0d) {
                selectLocation.putExtra("location_mode", CreateUserMasterStep9.MODE_ENTER_COUNTRY);
                startActivityForResult(selectLocation, ChocoApplication.CHILD_ACTIVITY);
                return;
            }
        }

        final ArrayList<NameValuePair> profileParams = new ArrayList<NameValuePair>();
        profileParams.add(new BasicNameValuePair("name", finalName));
        // Height is sent offset by 137, so the default 170 is sent as "33".
        profileParams.add(new BasicNameValuePair("hheight", String.valueOf(finalHeight - 137)));
        profileParams.add(new BasicNameValuePair("car", finalCar ? "3" : "1"));
        profileParams.add(new BasicNameValuePair("gender", finalSex));

        try {
            JSONObject age = new JSONObject();

            // Birthday is read as day/month/year, so "01/01/2000" gives year "2000", month "01",
            // day "01". A string with fewer than three parts throws, the exception is caught, and
            // "birth" is left out.
            String[] birthDayData = finalBirthday.split("/");
            age.put("year", birthDayData[2]);
            age.put("month", birthDayData[1]);
            age.put("day", birthDayData[0]);

            profileParams.add(new BasicNameValuePair("birth", age.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject location = new JSONObject();
        try {

            // Coordinates are added only when both are non-zero.
            if ((lastLocation.getLatitude() != 0d) && (lastLocation.getLongitude() != 0d)) {

                location.put("lat", lastLocation.getLatitude());
                location.put("lng", lastLocation.getLongitude());
            }

            // Index 0 of the geocoding result fills country_name and index 1 fills city_name. If
            // either is null or empty, locationSpecified is set to false.
            String[] cityAndCountry = ChocoApplication.getInstance().getGeoLocation().getGeoCodingData(lastLocation);

            // This flag is set only when the geocoding call returned without throwing.
            ChocoApplication.justRegistered = true;
            if ((cityAndCountry[0] == null) || (cityAndCountry[0].isEmpty()) || (cityAndCountry[1] == null) || (cityAndCountry[1].isEmpty())) {
                locationSpecified = false;
            } else {
                location.put("country_name", cityAndCountry[0]);
                location.put("city_name", cityAndCountry[1]);
            }

            // This intent has no location_mode extra, so the location step opens in its default
            // country mode.
            if ((user.cityId == 0) && (!locationSpecified)) {
                startActivityForResult(selectLocation, ChocoApplication.CHILD_ACTIVITY);
                return;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        // The "geo" parameter is sent only when coordinates or place names were added.
        if (location.length() > 0) {
            profileParams.add(new BasicNameValuePair("geo", location.toString()));
        }

        new LPAsyncTask<Void, Void, ChocoResponse>(this) {

            @Override
            protected void onPreExecute() {
                // This is set before super.onPreExecute() so the value is already in place when
                // the base class runs its pre-execute step.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected ChocoResponse doInBackground(Void... params) {
                // Runs on a worker thread. On success it merges the response into the current
                // user, stores the search age range and pushes the search settings, and any
                // exception in that block is swallowed so the response is still returned.
                final ChocoResponse response = ChocoApplication.getInstance().getAccountService().updateUserProfile(profileParams);

                if (response.ok) {
                    try {
                        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_SERVER_SUCCESS);

                        final User user = ChocoApplication.getInstance().getAccountService().getUser();
                        user.updateUserData(response.jsResponse);
                        user.meetingsSearchForAgeTo = searchForAgeTo.get();
                        user.meetingsSearchForAgeFrom = searchForAgeFrom.get();
                        ChocoApplication.getInstance().getAccountService().updateSearchSettings();
                    }catch (Exception e){}
                }

                return response;
            }

            @Override
            protected void onPostExecute(ChocoResponse response) {
                super.onPostExecute(response);

                // On failure the server's error is shown as a toast and only this screen closes.
                if (!response.ok) {
                    ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                    CreateUserMasterStep8.this.finish();
                } else {
                    // The server can ask for a manual geo pick with select_geo == 1 in jsActions.
                    // In that case the location step opens and the home screen is not started.
                    if ((response.jsActions != null) && (response.jsActions.optInt("select_geo", 0) == 1)) {
                        startActivityForResult(selectLocation, ChocoApplication.CHILD_ACTIVITY);
                        return;
                    }

                    // The first-launch analytics event is sent only while the first-launch flag is
                    // still set, and the flag is cleared here.
                    if (Settings.isFirstLaunch()) {
                        Settings.setFirstLaunch(false);
                        ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "first_launch", null);
                    }

                    Intent homeIntent = ChocoApplication.getInstance().getUserHomeIntent();
                    startActivity(homeIntent);

                    CreateUserMasterStep8.this.finish();
                }
            }

        }.executeInThreadPool();
    }

    /**
     * Hides the progress view and unlocks both buttons so the user can try another photo.
     */
    @Override
    public void onPhotoUploadFailed() {
        Log.e("TEST", "onPhotoUploadFailed");
        findViewById(R.id.photo_uploading_progress).setVisibility(View.GONE);
        findViewById(R.id.shot_selfie).setEnabled(true);
        findViewById(R.id.select_from_phone).setEnabled(true);
    }

    @Override
    public void onPhotoUploadStarted() {
        // Shows progress and locks both buttons so a second upload cannot start while one is
        // running.
        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_PHOTO_SELECT_UPLOADPHOTO);

        findViewById(R.id.photo_uploading_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.shot_selfie).setEnabled(false);
        findViewById(R.id.select_from_phone).setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Clicks rejected by the base class's clickIsAllowed are ignored.
        if (!clickIsAllowed(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.select_from_phone:
                AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_PHOTO_SELECT_CHOOSEPHOTO);
                openGallery();
                break;
            case R.id.shot_selfie:
                AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.REGISTRATION_PHOTO_SELECT_SELFIE);
                openCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Handles only CHILD_ACTIVITY requests. Any result other than RESULT_CANCELED from the
     * location step closes this screen too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ChocoApplication.CHILD_ACTIVITY) {
            if (resultCode != RESULT_CANCELED) {
                finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide animation used in onCreate.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
}

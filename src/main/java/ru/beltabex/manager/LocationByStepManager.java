/*
 * Loads one level of a location hierarchy (country, region or city) from the account service and
 * turns each item of the reply's "data" array into a Location tagged with the filter type. Every
 * failure path returns the list built so far and posts a toast to the main thread, so callers
 * always get a list rather than an exception.
 */
package ru.beltabex.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;
import ru.taboo.app.R;

public class LocationByStepManager {


    private static final String TAG = LocationByStepManager.class.getSimpleName();

    public static final String TYPE_FILTER_COUNTRY ="country";
    public static final String TYPE_FILTER_REGION = "region";
    public static final String TYPE_FILTER_CITY = "city";
    /**
     * filterType picks the level; countryId and regionId are passed to the service unchanged to
     * narrow the request.
     */
    private String filterType;
    private int countryId;
    private int regionId;

    public LocationByStepManager(String filterType, int countryId, int regionId) {
        this.filterType = filterType;
        this.countryId = countryId;
        this.regionId = regionId;
    }

    /**
     * Calls the service synchronously; a non-zero errno or a missing "data" array gives an empty
     * list, while an exception mid-parse gives the locations parsed before it.
     */
    public ArrayList<Location> getLocationList() {
        ArrayList<Location> result = new ArrayList<>();
        try {
            ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadLocationByStep(filterType, countryId, regionId);
            if (response.errno != ChocoResponse.ERR_CODE_NONE) {
                showError();
                return result;
            }

            final JSONArray objects = response.jsResponse.optJSONArray("data");
            if (objects == null) {
                showError();
                return result;
            }
            final int length = objects.length();
            for (int i = 0; i < length; i++) {
                final Location location = new Location(filterType, objects.getJSONObject(i));
                result.add(location);
            }

        }catch (Exception e) {
            Log.e(TAG, "", e);
            showError();
        }

        return result;
    }

    /**
     * Posting through a main-looper Handler lets showError be called from any thread, including
     * the one running the request.
     */
    private void showError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_internet_failed, 1));
            }
        });

    }
}

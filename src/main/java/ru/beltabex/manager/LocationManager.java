/*
 * Searches locations of one filter type by a name typed by the user, and returns the results while
 * also reporting them to an optional callback. setNameSuggestion must be called first; with fewer
 * than three characters no request is made and an empty list comes back with no callback at all.
 * Errors reach the callback through onException, while onFinish fires only after a full parse.
 */
package ru.beltabex.manager;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;
import ru.taboo.app.R;

public class LocationManager {


    private static final String TAG = LocationManager.class.getSimpleName();
    public static final String TYPE_FILTER_COUNTRY ="country";
    public static final String TYPE_FILTER_REGION = "region";
    public static final String TYPE_FILTER_CITY = "city";

    private String filterType;
    /**
     * Starts empty so a call before setNameSuggestion returns at once; a null set here throws
     * inside the try and is reported as UNKNOWN_ERROR.
     */
    private String nameSuggestion = "";

    public LocationManager(String filterType) {
        this.filterType = filterType;
    }

    public ArrayList<Location> getLocationList(IManagerUsersCallback callback) {
        ArrayList<Location> result = new ArrayList<>();
        try {
            // For example, "Mo" (2 characters) returns an empty list silently, while "Mos" sends
            // the request.
            if (nameSuggestion.length() < 3)
                return result;
            ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadLocation(filterType, nameSuggestion);
            if (response.errno != ChocoResponse.ERR_CODE_NONE) {
                // Server errors are passed on with their own errno and message, unlike the
                // exception path below, which uses UNKNOWN_ERROR and no server response.
                if (callback != null)callback.onException(new ChocoResponse(response.errno, response.strErr, response.strServerResponse));
                return result;
            }

            final JSONArray objects = response.jsResponse.optJSONArray("data");
            if (objects == null) {
                // A missing "data" array is reported as a connection error with code UNKNOWN_ERROR.
                if (callback != null)callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed),
                        response.strServerResponse));
                return result;
            }
            final int length = objects.length();
            for (int i = 0; i < length; i++) {
                final Location location = new Location(objects.getJSONObject(i));
                result.add(location);
            }

            // Reached only after every item has parsed; a JSON error on any item goes to the catch
            // instead, so the callback never sees a partial list, though the returned list may
            // hold one.
            if (callback != null)callback.onFinish(result);

        }catch (Exception e) {
            Log.e(TAG, "", e);
            if (callback != null)callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
        }

        return result;
    }

    public void setNameSuggestion(String nameSuggestion) {
        this.nameSuggestion = nameSuggestion;
    }
}

/*
 * Tracks the device location through a Google Play services client that connects at construction,
 * and passes each fix on to the app. Fixes enter onLocationChanged, which saves them to Settings
 * and sends a one-time analytics event after a start from CreateUserMasterStep1. It then uploads
 * the coordinates through a single in-flight task, notifies every registered listener and records
 * the fix. startLocationUpdates and stopLocationUpdates retry each second until the client is
 * connected. onConnected seeds the last known fix, checkIsLocationServicesEnabled asks the
 * settings API and reports to listeners, and the static registry is shared by every instance.
 */
package ru.beltabex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.listener.OnLocationUpdateListener;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;

public class GeoLocationService implements ConnectionCallbacks, LocationListener {

    public static final int REQUEST_LOCATION = 2564;
    private static final String TAG = "GeoLocationService";
    /**
     * Both values feed the location request: 5*60*1000 = 300000 ms interval, half of that as the
     * fastest interval, and a 50 m smallest displacement.
     */
    private static final int UPDATE_MIN_DISTANCE = 50; //meters
    private static final int UPDATE_MIN_TIME = 5 * 60 * 1000; //in millis
    /**
     * Used as a concurrent set with key and value the same object. Its keySet iteration is weakly
     * consistent, so a listener may add or remove itself during a dispatch without
     * ConcurrentModificationException. A null listener throws NullPointerException on put or
     * remove.
     */
    private static ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener> listeners = new ConcurrentHashMap<>();
    /**
     * Null until the first fix or a seeded last location; the settings check sets it back to null
     * when resolution is required or settings can't be changed.
     */
    private Location lastKnownLocation;

    /**
     * Non-null while a server update is running; updateLocationOnServer uses it to allow one
     * request at a time.
     */
    private LPAsyncTask<Double, Void, ChocoResponse> updateTask;

    private boolean isLocationServicesEnabled = false;
    /**
     * Set only by the settings-check callback, so it is false until one arrives.
     */
    private boolean isGeoLocationServiceEnabled = false;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /** The looper of the thread that the current location updates are delivered on. */
    private Looper updatesLooper;

    /**
     * Set when updates start from CreateUserMasterStep1 and cleared on the next fix, so the
     * success event goes out once per such start.
     */
    private boolean needSendEvent;

    //--------- Public methods-----------

    public GeoLocationService(){

        this.locationRequest = LocationRequest.create();
        locationRequest.setInterval(UPDATE_MIN_TIME);
        // Fastest interval is 300000 / 2 = 150000 ms.
        locationRequest.setFastestInterval(UPDATE_MIN_TIME /2);
        locationRequest.setSmallestDisplacement(UPDATE_MIN_DISTANCE);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        this.googleApiClient = new GoogleApiClient.Builder(ChocoApplication.getInstance())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once and onConnected runs later; start and stop calls made before
        // then keep retrying until the client is connected.
        googleApiClient.connect();


    }

    @Override
    public void onLocationChanged(Location location) {

        // The order matters: settings, event, server, listeners, and only then lastKnownLocation.
        // During listener calls, getLastKnownLocation therefore still returns the previous fix.
        Settings.setLastLocation(location);

        Log.v("TEST", "onLocationChanged " + location.toString() + " location getLatitude:"+location.getLatitude()+ " location getLongitude:"+location.getLongitude());

        if(needSendEvent){
            needSendEvent = false;
            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.FIRSTSCREEN_GEO_SUCCESS);
        }

        // The server upload needs coarse location permission; listeners are notified either way.
        if(isPermissionExist())
            updateLocationOnServer(location.getLatitude(), location.getLongitude());

        Set<OnLocationUpdateListener> list = listeners.keySet();
        for(OnLocationUpdateListener listener : list){
            listener.onLocationUpdate(location);
        }

        lastKnownLocation = location;
    }

    /**
     * Returns a two-slot array with the country name at 0 and the locality at 1; both stay null
     * when no address is found or the lookup throws. At most one address is requested.
     */
    public String[] getGeoCodingData(Location location){

        String[] geoCodingData = new String[2];

        Geocoder geocoder = new Geocoder(ChocoApplication.getInstance(), ChocoApplication.currentLocale);
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if(addresses.size() > 0) {
                Log.v("TEST", "addresses.get(0):"+addresses.get(0).toString());
                String cityName = addresses.get(0).getLocality();

                geoCodingData[0] = (addresses.get(0).getCountryName());
                geoCodingData[1] = cityName;

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return geoCodingData;
    }

    /**
     * Each call, including each 1 s retry, starts a new thread and gives it a looper. Both
     * Handler() calls and requestLocationUpdates bind to that thread, so location callbacks arrive
     * on it rather than the main thread. A thread ends once its retry has started the next one,
     * and the thread of the previous updates ends when a later call requests them again.
     */
    public void startLocationUpdates(final AppCompatActivity activity) {

        Thread t = new Thread() {
            public void run() {
                // Preparing a looper on the new thread lets the plain Handler() calls below and
                // the update callbacks bind to it.
                Looper.prepare();

                if(googleApiClient.isConnected()) {
                    Log.v("TEST", "onLocationChanged START");

                    Handler handler = new Handler();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without an activity or permission, nothing is requested and this
                            // thread's looper quits at once, ending the thread.
                            if (activity != null && isPermissionExist()) {

                                // Marks the next fix for the one-time analytics event.
                                if(activity instanceof CreateUserMasterStep1){
                                    needSendEvent = true;
                                }

                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, GeoLocationService.this);
                                // The old looper is quit only after the new request is placed, and
                                // the new looper is stored for the next call to quit.
                                if (updatesLooper != null) updatesLooper.quit();
                                updatesLooper = Looper.myLooper();
                            } else {
                                Looper.myLooper().quit();
                            }
                        }
                    } );
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLocationUpdates(activity);
                            // After scheduling the retry, which starts its own thread, this
                            // thread's looper quits and the thread ends.
                            Looper.myLooper().quit();
                        }
                    }, 1000);
                }
                // Blocks here, handling posted work, until quit() is called on this looper.
                Looper.loop();
            }

        };

        // If the thread can't be created, the error is caught and a garbage collection is
        // requested; no retry is scheduled.
        try {
            t.start();
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Only coarse location is checked; every permission gate in this class uses this result.
     */
    public static boolean isPermissionExist() {
        return ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Once connected, removes updates for this listener, but only when an activity is given and
     * permission is granted. While disconnected it reposts itself on the main looper every 1000 ms
     * with no limit.
     */
    public void stopLocationUpdates(final AppCompatActivity activity) {

        if(googleApiClient.isConnected()) {
            if (activity != null && isPermissionExist()) {
                Log.v("TEST", "onLocationChanged STOP");
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopLocationUpdates(activity);
                                        }
                                    }, 1000);
        }
    }

    public void updateLocationOnServer(double lat, double lon){

        // A call made while a request is running is dropped, not queued. Example: with fixes at 0
        // s and 1 s and the first upload still in flight, only the first coordinates are sent.
        if(updateTask != null){
            return;
        }

        updateTask = new LPAsyncTask<Double, Void, ChocoResponse>(null){

            @Override
            protected ChocoResponse doInBackground(Double... params) {
                // params[0] is latitude and params[1] longitude, in the order of the array passed
                // to executeInThreadPool below.
                return ChocoApplication.getInstance().getAccountService().updateLocation(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(final ChocoResponse chocoResponse) {
                super.onPostExecute(chocoResponse);

                if(!chocoResponse.ok && chocoResponse.strErr != null){
                    int length = chocoResponse.strErr.length();
                }
                // Clearing the field on both the finish path and the cancel path reopens the gate
                // for the next fix.
                updateTask = null;
            }

            @Override
            protected void onCancelled(ChocoResponse data) {
                super.onCancelled(data);

                updateTask = null;
            }
        };
        updateTask.executeInThreadPool( new Double[]{ lat, lon } );
    }

    /**
     * The check is asynchronous and its result arrives later in the callback. State changes show
     * up through isGeoLocationServiceEnabled and listener calls, not in this method's return
     * value.
     */
    public boolean checkIsLocationServicesEnabled(final Activity activity, boolean isShowEnableServicesPopup) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        ResultCallback<LocationSettingsResult> callback =
                new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();

                        // Status codes other than these three leave the previous enabled flag
                        // unchanged.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // All location settings are satisfied. The user can initialize location requests here.
                                isGeoLocationServiceEnabled = true;
                                break;
                            // The settings can be fixed by a user change, so the service still
                            // counts as enabled, but the old fix is dropped.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                isGeoLocationServiceEnabled = true;
                                lastKnownLocation = null;
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                isGeoLocationServiceEnabled =  false;
                                lastKnownLocation = null;
                                break;
                        }
                        // Listeners are told only when the service counts as enabled, so
                        // onLocationStateChanged is only ever called with true here.
                        if(isGeoLocationServiceEnabled){
                            if(locationSettingsStates!=null && locationSettingsStates.isLocationPresent()) {
                                // The popup needs location to be present on the device but not
                                // usable, and the caller to have asked for it.
                                if(!locationSettingsStates.isLocationUsable() && isShowEnableServicesPopup) {

                                    ChocoApplication.getInstance().showEnableLocationServcesPopup(activity);
                                }
                            }
                            Log.v("TEST", "listener:"+listeners.size());
                            Set<OnLocationUpdateListener> list = listeners.keySet();

                            for(OnLocationUpdateListener listener : list){
                                listener.onLocationStateChanged(isGeoLocationServiceEnabled);
                            }
                        }
                    }
                };
        result.setResultCallback(callback);

        return this.isLocationServicesEnabled;
    }

    public boolean hasLastLocation() {
        return (this.lastKnownLocation != null);
    }

    /**
     * The listener is its own key, so adding it twice keeps one entry.
     */
    public static void addLocationUpdateListener(OnLocationUpdateListener onLocationUpdateListener) {
        listeners.put(onLocationUpdateListener,onLocationUpdateListener);
    }

    public static void removeLocationUpdateListener(OnLocationUpdateListener onLocationUpdateListener) {
        listeners.remove(onLocationUpdateListener);
    }

    //----------ConnectionCallbacks  implementation----------------

    @Override
    public void onConnected(Bundle bundle)   {
        // Runs only while UserHomeActivity exists and permission is granted, on a fresh
        // single-thread executor per connection, shut down once its task is done. A null last
        // location or any exception leaves state unchanged.
        if(UserHomeActivity.getInstance() != null && isPermissionExist()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation( googleApiClient );
                    Log.v("TEST", "connected! mLastLocation:" + lastLocation + " hasLastLocation():" + hasLastLocation());

                    // Seeding here makes hasLastLocation true before the first onLocationChanged,
                    // and Settings gets the same fix.
                    if (lastLocation != null) {
                        lastKnownLocation = lastLocation;
                        Settings.setLastLocation(lastKnownLocation);

                        Log.v("TEST", "has last location on connect lat:" + lastLocation.getLatitude() + " lng:" + lastLocation.getLongitude());
                        // If LocationListener not yet fired onLocationChanged event, update listeners with last known location
                        Set<OnLocationUpdateListener> list = listeners.keySet();
                        for (OnLocationUpdateListener listener : list) {
                            listener.onLocationUpdate(lastKnownLocation);
                        }
                    }
                } catch (Exception e) { }
            });
            // shutdown lets the one queued task run to its end and then frees the thread; it does
            // not wait for the task.
            executor.shutdown();
        }
    }

    /**
     * Nothing is reset on suspension; start and stop calls keep retrying until isConnected is true
     * again.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    public Location getLastKnownLocation() {
        return this.lastKnownLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return this.googleApiClient;
    }

    public boolean isGeoLocationServiceEnabled(){
        return isGeoLocationServiceEnabled;
    }


}

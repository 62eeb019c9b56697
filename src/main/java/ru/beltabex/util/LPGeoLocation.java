/*
 * Tracks the device location through the system LocationManager, records each fix with
 * Settings.setLastLocation and, when the user allows it, sends the coordinates to the server. The
 * constructor picks a provider, seeds the last location and builds one listener;
 * startLocationUpdates registers that listener and stopLocationUpdates removes the same instance.
 * getProvider is the shared step that chooses network or GPS, refreshes the stored location and
 * sets isLocationServicesEnabled. updateLocationOnServer lets only one request run at a time
 * through the updateTask field.
 */
package ru.beltabex.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;

public class LPGeoLocation {
	private static final String TAG = LPGeoLocation.class.getSimpleName();
	/**
	 * Milliseconds: 1000 * 60 * 5 = 300000. In sleep mode startLocationUpdates multiplies it by 5,
	 * giving 1500000 ms (25 minutes).
	 */
	private final static int	UPDATE_MIN_TIME					= 1000 * 60 * 5;	// 5 минут
	private final static int	UPDATE_MIN_DISTANCE = 500;						// 500 metrov
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Non-null only while a server update is in flight; it is cleared in both onPostExecute and
	 * onCancelled, so a later call can start a new one.
	 */
	private LPAsyncTask<Double, Void, ChocoResponse> updateTask;
	private boolean	isLocationServicesEnabled		= false;
	
	public LPGeoLocation() {
		locationManager = (LocationManager) ChocoApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);	

		// getProvider already stores the last known location when it finds a provider, so the next
		// line repeats that lookup.
		String provider = getProvider();

		if (provider != null)
			Settings.setLastLocation(locationManager.getLastKnownLocation(provider));

		locationListener = new LocationListener() {
			// шлется при изменении координат
			public void onLocationChanged(Location location) {
				Settings.setLastLocation(location);

				Log.v("TEST", "onLocationChanged " + location.toString() + " location getLatitude:" + location.getLatitude() + " location getLongitude:" + location.getLongitude());		
				if(Settings.getSendUserLocationPermissionIsEnabled())
					updateLocationOnServer(location.getLatitude(), location.getLongitude());
			}

			public void onProviderEnabled(String provider) {
				Log.d("TEST", "enabled provider " + provider);

				// Only re-runs provider selection to refresh the flag and stored location; the
				// returned provider is discarded, so the registered subscription is not moved to
				// another provider.
				getProvider();
			}

			public void onProviderDisabled(String provider) {
				Log.d("TEST", "disabled provider " + provider);

				getProvider();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d("TEST", provider + " provider, status changed to " + status);

				getProvider();
			}
		};
	}
	
	public  String[] getGeoCodingData(Location location){
		String[] geoCodingData = new String[2];
		
		Geocoder geocoder = new Geocoder(ChocoApplication.getInstance(), ChocoApplication.currentLocale);
		try {
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			
			if(addresses.size() > 0){
				Log.v("TEST", "addresses.get(0):" + addresses.get(0).toString());
				String city = addresses.get(0).getAddressLine(1); 
				String street = addresses.get(0).getAddressLine(2);
				geoCodingData[0] = street;
				geoCodingData[1] = city;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return geoCodingData;
	}
	
	public void startLocationUpdates(final boolean sleepMode) {
		// doInBackground does nothing, so all the work happens in onPostExecute.
		new LPAsyncTask<Void, Void, Void>(null) {

			@Override
			protected Void doInBackground(Void... args) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				try {
					String bestProvider = getProvider();
					Log.v("TEST", "startLocationUpdates sleepMode" + sleepMode + " bestProvider:" + bestProvider);

					if (bestProvider != null)
						locationManager.requestLocationUpdates(bestProvider, (sleepMode ? UPDATE_MIN_TIME * 5 : UPDATE_MIN_TIME), UPDATE_MIN_DISTANCE, locationListener);
					else if(locationManager.getAllProviders().size() > 0) { // providers not ready
						// With no enabled provider, a thread polls every 5000 ms until a provider
						// is enabled and the stored location has non-zero coordinates. It only
						// seeds the location and never registers the listener.
						new Thread() {
							@Override
							public void run() {
								boolean isOK = false;
								while(!isOK) {
									try {
										sleep(5000);									
									} catch (InterruptedException e) { }
									
									String provider = getProvider();
									if (provider != null) {
										Settings.setLastLocation(locationManager.getLastKnownLocation(provider));
										if(hasLastLocation())
											isOK = true;
									}
								}
							}
						}.start();
					}
				}
				catch (Exception e) {
					Log.e(TAG, "", e);
				}		
			}
		}.executeInThreadPool();
	}

	public void stopLocationUpdates(final boolean sleepMode) {
		new LPAsyncTask<Void, Void, Void>(null) {

			@Override
			protected Void doInBackground(Void... args) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
		
				// Removes the same listener instance that startLocationUpdates registered;
				// sleepMode is only logged here.
				locationManager.removeUpdates(locationListener);
				Log.v("TEST", "stopLocationUpdates sleepMode" + sleepMode);
			}
		}.executeInThreadPool();
	}
	
	/**
	 * Calls made while a request is pending are dropped, not queued. The coordinates reach
	 * doInBackground as params[0] and params[1].
	 */
	public void updateLocationOnServer(final double latitude, final double longitude) {
		if (updateTask != null)
			return;
		
		updateTask = new LPAsyncTask<Double, Void, ChocoResponse>(null) {
			@Override
			protected ChocoResponse doInBackground(Double... params) {
				double latitude = params[0];
				double longitude = params[1];
				return ChocoApplication.getInstance().getAccountService().updateLocation(latitude, longitude);
			}

			@Override
			protected void onPostExecute(ChocoResponse answer) {
				super.onPostExecute(answer);

				if (!answer.ok && answer.strErr != null)
					answer.strErr.length();

				updateTask = null;
			}
			
			@Override
			protected void onCancelled(ChocoResponse answer) {
				super.onCancelled(answer);
				updateTask = null;
			}
		};
		updateTask.executeInThreadPool(latitude, longitude);
	}

	/**
	 * Network is preferred over GPS, and a provider counts only if it exists and is enabled. This
	 * also stores its last known location and sets isLocationServicesEnabled.
	 */
	private String getProvider() {
		String bestProvider = null;
		if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			bestProvider = LocationManager.NETWORK_PROVIDER;
		else if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			bestProvider = LocationManager.GPS_PROVIDER;

		if(bestProvider != null) {
			Settings.setLastLocation(locationManager.getLastKnownLocation(bestProvider));
			isLocationServicesEnabled = true;
		}
		else {
			isLocationServicesEnabled = false;
		}
		
		return bestProvider;
	}

	public boolean isLocationServicesEnabled() {
		return isLocationServicesEnabled;
	}
	
	/**
	 * A coordinate of exactly 0 on either axis counts as no location, so a real fix on the equator
	 * or the prime meridian reads as absent.
	 */
	public boolean hasLastLocation() {
		return Settings.getLastLocation().getLatitude() != 0 && Settings.getLastLocation().getLongitude() != 0;
	}
}

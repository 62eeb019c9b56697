/*
 * Reports network state from the system ConnectivityManager. isOnline queries the active network
 * on every call, while isEnabledWifi reads Wi-Fi info fetched once in the constructor. Without a
 * ConnectivityManager both report false.
 */
package ru.beltabex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetStatus {
    private final Context context;
    private static final String TAG = "InternetStatus";
    private final ConnectivityManager connectivity;
    private NetworkInfo networkInfo;
    /**
     * Fetched once in the constructor and not refreshed afterwards.
     */
    private NetworkInfo wifiInfo;
    private NetworkInfo mobileInfo;



    public InternetStatus(Context context) {
        this.context = context;

        connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {
            wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            Log.d(TAG, "no connectivity");
        }
    }

    public boolean isEnabledWifi() {
        return wifiInfo != null && wifiInfo.isAvailable();
    }

    public boolean isOnline() {
        if (connectivity == null) {
            return false;
        }
        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        // Online requires an active network that is both available and connected; a network that
        // is still connecting counts as offline.
        boolean online = netInfo != null && netInfo.isAvailable()
                        && netInfo.isConnected();

        if (!online) {
            Log.d(TAG, "online " + online);
        }

        return online;
    }


}

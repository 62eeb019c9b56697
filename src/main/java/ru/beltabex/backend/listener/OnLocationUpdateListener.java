package ru.beltabex.backend.listener;

import android.location.Location;

/**
 * Receives device locations and changes of the location settings.
 */
public interface OnLocationUpdateListener {

    public void onLocationUpdate(Location location);

    /**
     * enabled is whether the device's location settings allow updates.
     */
    public void onLocationStateChanged(boolean enabled);

}

/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/** The device's location, as Android's LocationManager last knew it. */
public class FusedLocationProviderApi {

    /**
     * Unlike the fused provider, this reads LocationManager's enabled providers directly.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return lastKnownLocation(client.getContext());
    }

    /** The newest last known location of the enabled providers, or null. */
    public static Location lastKnownLocation(Context context) throws SecurityException {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }
}

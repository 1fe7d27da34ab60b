/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** A map that keeps what is added to it: each marker is a line of its view. */
public class GoogleMap {

    final TextView view;
    private boolean _myLocationEnabled;

    GoogleMap(Context context) {
        view = new TextView(context);
    }

    public Marker addMarker(MarkerOptions options) {
        view.append(options.getTitle() + "\n" + options.getSnippet() + "\n");
        return new Marker();
    }

    public void clear() {
        view.setText("");
    }

    /**
     * No permission check here, unlike Play services, which throws SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) throws SecurityException {
        _myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        return _myLocationEnabled ? FusedLocationProviderApi.lastKnownLocation(view.getContext()) : null;
    }

    public void moveCamera(CameraUpdate update) {
    }
}

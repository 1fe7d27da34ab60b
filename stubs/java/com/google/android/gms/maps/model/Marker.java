/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.maps.model;

/** A marker on the map. Nothing is drawn, so it cannot be dragged nor show its window. */
public final class Marker {

    public void setDraggable(boolean draggable) {
    }

    public void showInfoWindow() {
    }
}

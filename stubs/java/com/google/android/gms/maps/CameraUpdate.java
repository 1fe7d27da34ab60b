/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.maps;

/** Where the camera goes. No map is drawn, so nowhere. */
public final class CameraUpdate {
}

/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.common.api;

/** A Google Play services API that a GoogleApiClient connects to. */
public final class Api {
}

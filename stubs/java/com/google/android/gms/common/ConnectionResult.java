/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.common;

/** Why a connection to Google Play services failed. The stand-in never fails. */
public class ConnectionResult {
}

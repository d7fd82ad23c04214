// Stand-in for Google Play services' ConnectionResult (the device's Play services, not rebuilt).
// Only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

// Stand-in for Google Play services' availability check (the device's Play services, not rebuilt):
// the stand-in services are always there. Only the members the app calls.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

// Stand-in for Google Play services' location listener (a device, not rebuilt). Only the members
// the app calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

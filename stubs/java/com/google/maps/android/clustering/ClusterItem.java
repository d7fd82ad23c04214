// Stand-in for android-maps-utils' ClusterItem (served, but it cannot load without the Google Maps
// renderer it draws through). Only the members the app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}

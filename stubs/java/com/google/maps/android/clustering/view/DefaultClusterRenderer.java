// Stand-in for android-maps-utils' DefaultClusterRenderer (served, but it cannot load without the
// Google Maps renderer it draws through): draws each item as one marker, through the two hooks
// that subclasses override. Only the members the app calls.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    public void drawItem(T item) {
        MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, markerOptions);
        onClusterItemRendered(item, map.addMarker(markerOptions));
    }
}

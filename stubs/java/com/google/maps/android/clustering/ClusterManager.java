// Stand-in for android-maps-utils' ClusterManager (served, but it cannot load without the Google
// Maps renderer it draws through). It does not cluster: on each camera change its renderer draws
// the items not drawn yet, one marker each; marker clicks are not consumed. Only the members the
// app calls.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
    private final List<T> items = new ArrayList<T>();
    private int drawnItems;
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        for (; drawnItems < items.size(); drawnItems++) {
            renderer.drawItem(items.get(drawnItems));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}

/*
 * Wraps a BusStop as a cluster item for the map. Its position comes from the stop's latitude and
 * longitude, and its marker title is fixed once at construction according to the selected
 * database.
 */
package it.midanix.busitalia;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import it.midanix.busitalia.singletons.SettingsManager;

public class MyClusterItem implements ClusterItem {
    /**
     * Public so that the renderer and the marker map in HomeMapFragment can reach the wrapped
     * stop.
     */
    public final BusStop mBusStop;
    private final LatLng mPosition;
    private final String mTitle;

    public MyClusterItem(Context context, BusStop busStop) {
        mBusStop = busStop;
        mPosition = new LatLng(busStop.stop_lat, busStop.stop_lon);

        SettingsManager sm = SettingsManager.getInstance(context);
        // Database 1 titles markers with stop_code, and databases 2 and 3 use stop_id. Any other
        // value leaves the title empty. For example, database 3 with stop_id "12" and stop_name
        // "Centro" gives "12 Centro".
        switch(sm.getCurrentlySelectedDatabase()) {
            case 1:
                mTitle = busStop.stop_code + " " + busStop.stop_name;
                break;
            case 2:
            case 3:
                mTitle = busStop.stop_id + " " + busStop.stop_name;
                break;
            default:
                mTitle = "";
                break;
        }
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}

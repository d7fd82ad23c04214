/*
 * Shows every bus stop from the database as clustered markers on a map and moves the camera to the
 * user's position. onCreateView builds the ad, the map, the clusterer with all stops, the location
 * request and the client. onStart connects the client, and onConnected centres on the last known
 * fix and asks for one update. onResume and onPause add and remove updates, and onStop removes
 * them and disconnects. The renderer fills markerBusStopHashMap as markers are drawn, and the
 * info-window listener reads it to open the times screen for the tapped stop.
 */
package it.midanix.busitalia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeMapFragment extends Fragment implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private ClusterManager<MyClusterItem> mClusterManager;
    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;

    /**
     * Links each drawn marker to its stop. It is filled in MyClusterRenderer.onClusterItemRendered
     * and read in the info-window click listener. Nothing in this class removes entries.
     */
    private HashMap<Marker, BusStop> markerBusStopHashMap;

    private MapView mapView;
    private PublisherAdView adView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.home_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true only for the list action. Every other id, favourites included, returns
        // whatever the superclass returns.
        boolean boolReturn = true;

        int id = item.getItemId();
        if (id == R.id.action_list) {
            SettingsManager sm = SettingsManager.getInstance(getActivity());
            // Records the list choice in SettingsManager before the map is swapped for the list
            // fragment in the same container.
            sm.setHomeSelectList(true);

            HomeListFragment fragment = new HomeListFragment();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
        else {
            if (id == R.id.action_favorites) {
                Intent intent = new Intent(getActivity(), FavoritesActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
            }
            // Reached after the favourites activity starts as well, so that action also falls
            // through to the superclass result.
            boolReturn = super.onOptionsItemSelected(item);
        }

        return boolReturn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home_map, container, false);
        setHasOptionsMenu(true);

        // Look up the AdView as a resource and load a request.
        adView = (PublisherAdView) v.findViewById(R.id.adView);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);

        markerBusStopHashMap = new HashMap<Marker, BusStop>();

        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) v.findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before getMap is used below. Its
        // other lifecycle calls are forwarded in the matching fragment callbacks.
        mapView.onCreate(savedInstanceState);

        // Initialize the Maps API
        MapsInitializer.initialize(getActivity());

        mapView.getMap().setMyLocationEnabled(true);
        // The info window belongs to a single stop marker. The stop comes from the map the
        // renderer filled, and its number, id and name go to BusTimesActivity as extras.
        mapView.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                BusStop bs = markerBusStopHashMap.get(marker);
                DatabaseManager dm = DatabaseManager.getInstance(getActivity());
                Bundle bundle = new Bundle();
                // The displayed stop number is looked up through DatabaseManager instead of being
                // read from a BusStop field.
                bundle.putString("stopNumber", dm.getStopNumberFromBusStop(bs));
                bundle.putString("stop_id", bs.stop_id);
                bundle.putString("stopName", bs.stop_name);
                Intent intent = new Intent(getActivity(), BusTimesActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
            }
        });

        // Set up the clusterer
        setUpClusterer();

        // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();
        // Set the update interval (in milliseconds)
        mLocationRequest.setInterval(1500L);
        // Set the number of updates
        mLocationRequest.setNumUpdates(1);
        // Balance accuracy and power use
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the fastest update interval (in milliseconds)
        mLocationRequest.setFastestInterval(1000L);
        // The fragment itself receives connect, failure and location callbacks. The client is only
        // created here; it is connected in onStart, and every update call checks isConnected
        // first.
        mLocationClient = new LocationClient(getActivity(), this, this);

        return v;
    }

    @Override
    public void onResume() {
        // Resumes the ad and the map first. Location updates are asked for again only if the
        // client is still connected from onStart.
        adView.resume();
        // Resume the MapView
        mapView.onResume();
        super.onResume();
        // Updates removed on pause are asked again; after a stop, onConnected asks for them.
        if (mLocationClient.isConnected()) {
            startPeriodicUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect the client.
        mLocationClient.connect();

        // The Flurry session is opened here and closed in onStop, matching the location client's
        // connect and disconnect.
        FlurryAgent.onStartSession(getActivity(), Common.FLURRY_KEY);
    }

    /**
     * Removes updates only while connected, because removal needs a live client. The disconnect
     * then ends this connection, and the next onStart connects again.
     */
    @Override
    public void onStop() {
        // If the client is connected
        if (mLocationClient.isConnected()) {
            /*
             * Remove location updates for a listener.
             * This fragment is the listener.
             */
            stopPeriodicUpdates();
        }

        /*
         * After disconnect() is called, the client is
         * considered "dead".
         */
        mLocationClient.disconnect();

        FlurryAgent.onEndSession(getActivity());

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop adView
        adView.pause();
        // Pause the MapView
        mapView.onPause();
        // Drops the pending update while paused. onResume requests it again if the client is still
        // connected.
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ad and the map view, which are both created in onCreateView.
        adView.destroy();
        // Destroy the map and clean up resources
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Passes the map's state into the bundle so that mapView.onCreate can restore it the next
        // time the view is built.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void setUpClusterer() {
        // The ClusterManager is installed as both the camera-change and the marker-click listener.
        // It re-clusters as the camera moves and handles taps on clusters and markers.
        mClusterManager = new ClusterManager<MyClusterItem>(getActivity(), mapView.getMap());

        mClusterManager.setRenderer(new MyClusterRenderer(getActivity(), mapView.getMap(), mClusterManager));

        mapView.getMap().setOnCameraChangeListener(mClusterManager);
        mapView.getMap().setOnMarkerClickListener(mClusterManager);

        // Items are added only after the renderer is set, so every stop is drawn through
        // MyClusterRenderer.
        addItems();
    }

    private void addItems() {
        DatabaseManager dm = DatabaseManager.getInstance(getActivity());

        // Every stop in the database is loaded at once. Each is wrapped in a MyClusterItem, whose
        // title depends on the selected database.
        ArrayList<BusStop> busStopDB = dm.getBusStopsArray();

        for (final BusStop busStop : busStopDB) {
            MyClusterItem clusterItem = new MyClusterItem(getActivity(), busStop);
            mClusterManager.addItem(clusterItem);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // This can be null when no fix exists yet. The camera then waits for the single requested
        // update to arrive in onLocationChanged.
        Location lastLocation = mLocationClient.getLastLocation();

        if (lastLocation != null) {
            updateMapPosition(lastLocation);
        }

        // The request allows one update only, so after the first fix the client sends nothing more
        // until resumed or reconnected.
        startPeriodicUpdates();
    }

    @Override
    public void onDisconnected() {
        // Do nothing
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is only logged. The map still shows the stops, but the camera is never
        // centred on the user.
        Log.e(Common.TAG, connectionResult.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        // With setNumUpdates(1), this runs at most once per request, so the camera recentres once
        // per connect or resume.
        updateMapPosition(location);
    }

    /**
     * In response to a request to start updates, send a request
     * to Location Services
     */
    private void startPeriodicUpdates() {
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    /**
     * In response to a request to stop updates, send a request to
     * Location Services
     */
    private void stopPeriodicUpdates() {
        mLocationClient.removeLocationUpdates(this);
    }

    void updateMapPosition(Location location) {
        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        // Animates to zoom level 16 at the fix. The clusterer redraws markers when the camera
        // change reaches it.
        mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
        // Markers will be added when we get map movement
    }

    /**
     * Adds a title and a route-list snippet to each single-stop marker, and records which stop
     * each marker shows.
     */
    private class MyClusterRenderer extends DefaultClusterRenderer<MyClusterItem> {
        private Context ctx;

        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyClusterItem> clusterManager) {
            super(context, map, clusterManager);
            ctx = context;
        }

        @Override
        protected void onBeforeClusterItemRendered(MyClusterItem item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            markerOptions.title(item.getTitle());
            // The snippet lists the routes that serve the stop, built by Common from its stop_id.
            markerOptions.snippet(Common.getRouteListFromBusId(ctx, item.mBusStop.stop_id));
        }

        @Override
        protected void onClusterItemRendered(MyClusterItem clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // This runs after the marker exists, which is the first point where the Marker key for
            // the info-window lookup is available.
            markerBusStopHashMap.put(marker, clusterItem.mBusStop);
        }
    }
}

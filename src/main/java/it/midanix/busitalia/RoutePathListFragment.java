/*
 * Shows the ordered stops of one route group and marks how far along it the user is, using Play
 * services location. onCreateView reads routingGroup, busNumber and isWeekDay from the hosting
 * activity's intent. It may also start a text-to-speech service, builds the adapter from the
 * route's stop ids and sets the heading. The location client connects in onStart and disconnects
 * in onStop. Periodic updates start in onConnected, or in onResume when already connected, and
 * stop in onPause and onStop. Each fix reloads the ad with that location and goes to the adapter,
 * which finds the nearest stop and fills in the markers of every stop up to it.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;

import java.util.List;

public class RoutePathListFragment extends Fragment implements LocationListener, GooglePlayServicesClient
        .ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * Created in onCreateView, which runs before onStart, so the connect call in onStart always
     * has a client.
     */
    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Set on every resume and cleared after the first nearest-stop pass, so the list scrolls to
     * the user once per resume rather than on every fix.
     */
    private boolean firstLocate;
    private ListView listView;
    private RoutePathListAdapter routePathListAdapter;
    private PublisherAdView adView;
    private int mapBtnId = 1;
    /**
     * Non-null only when the read-stops setting was on at view creation; onDestroy uses it to stop
     * that service.
     */
    private Intent ttsBackgroundServiceIntent = null;

    @Override
    public void onStart() {
        super.onStart();
        mLocationClient.connect();
        FlurryAgent.onStartSession(getActivity(), Common.FLURRY_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the client is connected
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
        // Disconnects whether or not updates were running, so the next onStart connects afresh and
        // onConnected requests updates again.
        mLocationClient.disconnect();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adView.destroy();
        // Se è in ascolto stoppalo
        if (ttsBackgroundServiceIntent != null) {
            getActivity().stopService(ttsBackgroundServiceIntent);
        }
    }
    
    @Override
    public void onResume() {
        adView.resume();
        // Re-armed before updates restart, so the first fix after returning scrolls the list
        // again.
        firstLocate = true;
        super.onResume();
        // When the client is not connected yet, onConnected starts the updates instead.
        if (mLocationClient.isConnected()) {
            startPeriodicUpdates();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
        // Location updates stop on pause. They are requested again on resume, or on a new
        // connection in onConnected.
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_path, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true; 
        
        if (item.getItemId() == R.id.action_map) {
            
            RoutePathMapFragment fragment = new RoutePathMapFragment();
            FragmentManager fragmentManager = getFragmentManager();
            // The map fragment replaces this one in the container, and the transaction is not
            // added to the back stack.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        
        return isHandled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_route_path_list, container, false);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked, and the map
        // action would not appear.
        setHasOptionsMenu(true);
        
        adView = (PublisherAdView) v.findViewById(R.id.adView);
        adView.loadAd(new PublisherAdRequest.Builder().build());
        
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Fixes are requested about every 1.5 s, but never delivered faster than once per second
        // even when other clients get more frequent ones.
        mLocationRequest.setInterval(1500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the fastest update interval
        mLocationRequest.setFastestInterval(1000);

        // Create a new location client, using the enclosing class to handle callbacks.
         mLocationClient = new LocationClient(getActivity(), this, this);
        
        // Processo il bundle passeto all'activity
        Bundle bundle = getActivity().getIntent().getExtras();
        String routingGroupStr = bundle.getString("routingGroup"); 
        String busNumberStr = bundle.getString("busNumber");
        // Bundle.getInt returns 0 when the extra is absent, which falls to the empty day label
        // below.
        Integer workDay = bundle.getInt("isWeekDay");
        
        SettingsManager sm = SettingsManager.getInstance(getActivity());
        
        // The service gets only the route group; whether it runs is decided once, when the view is
        // created.
        if (sm.getReadPathStops()) {
            ttsBackgroundServiceIntent = new Intent(getActivity(), TTSBackgroundService.class);
            ttsBackgroundServiceIntent.putExtra("routingGroup", routingGroupStr);
            getActivity().startService(ttsBackgroundServiceIntent);
        }
        
        listView = (ListView)v.findViewById(R.id.listView);
        // The adapter loads the route's stop ids once here; the stops themselves are looked up
        // from the database each time they are needed.
        routePathListAdapter = new RoutePathListAdapter(getActivity(), routingGroupStr, workDay);
        listView.setAdapter(routePathListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                RoutePathListAdapter rpa = (RoutePathListAdapter) l.getAdapter(); 
                BusStop bs = (BusStop) rpa.getItem(position);
                
                DatabaseManager dm = DatabaseManager.getInstance(getActivity());
                
                Bundle bundle = new Bundle();
                bundle.putString("stopNumber", dm.getStopNumberFromBusStop(bs));
                bundle.putString("stop_id", bs.stop_id);
                bundle.putString("stopName",bs.stop_name);

                
                Intent intent = new Intent(getActivity(), BusTimesActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
            }
        });
        
        String weekDayString;
        
        switch (workDay){
            case 1: weekDayString = getString(R.string.weekday); break;
            case 2: weekDayString = getString(R.string.holiday); break;
            default: weekDayString = "";
        }
        
        
        TextView routeTextView = (TextView)v.findViewById(R.id.routeTextView);
        // The heading joins the line label, bus number and day label with spaces.
        routeTextView.setText(getString(R.string.line) + " "+ busNumberStr +" "+weekDayString);
        
        
        // Inflate the layout for this fragment
        return v;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // se ancora attivo spegni la localizzazione
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
        super.finalize();
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            Log.d(Common.TAG, "Google services available");
            return true;
            // Google Play services was not available for some reason
        } else {
            return false;
        }
    }
    
    // Stops location updates if Google Play services is available
    public void stopUpdates(View v) {
        // When Play services is not available, nothing is done.
        if (servicesConnected()) {
            stopPeriodicUpdates();
        }
    }
    
 // Google Location Manager
    @Override
    public void onConnected(Bundle bundle) {
        // Feeds the cached last fix first, so a stop can be highlighted before the first periodic
        // update; when no fix is cached it is null and the list waits for updates.
        Location lastLocation = mLocationClient.getLastLocation();
        if (lastLocation != null) {
            routePathListAdapter.onLocationChanged(lastLocation);
        }
        startPeriodicUpdates();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The ad is reloaded with the current location on every fix, so it refreshes at the
        // location update rate.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().setLocation(location).build();
        adView.loadAd(adRequest);
        routePathListAdapter.onLocationChanged(location);
    }
    
    /**
     * In response to a request to start updates, send a request to Location
     * Services
     */
    private void startPeriodicUpdates() {
        // This fragment is the listener, so fixes arrive in onLocationChanged above.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }
    
    /**
     * In response to a request to stop updates, send a request to Location
     * Services
     */
    private void stopPeriodicUpdates() {
        // Removes the same listener that startPeriodicUpdates registered.
        mLocationClient.removeLocationUpdates(this);
    }

    /**
     * Holds the route's stop ids in path order and the index of the stop nearest the user; a
     * selected index of -1 means no marker is filled.
     */
    private class RoutePathListAdapter extends BaseAdapter{

        private final Context context;
        private List<String> busStops;
        private int posSelected;

        public RoutePathListAdapter(Context context, String routingGroup, Integer workDay) {
            this.context = context;
            DatabaseManager dm = DatabaseManager.getInstance(context);
            busStops = dm.getRouteTripForRouteGroup(routingGroup);
            posSelected = -1;
        }

        @Override
        public int getCount() {
            return busStops.size();
        }

        @Override
        public Object getItem(int position) {
            DatabaseManager dm = DatabaseManager.getInstance(context);
            BusStop bs = dm.getStopWithStopId(busStops.get(position));
            return bs;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when no recycled view is offered; its child views are
            // cached in a ViewHolder kept in the tag.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.route_path_list_row, null);
                viewHolder = new ViewHolder();

                viewHolder.topLineImageView = (ImageView) convertView.findViewById(R.id.topLineImageView);
                viewHolder.centralLineImageView = (ImageView) convertView.findViewById(R.id.centralLineImageView);
                viewHolder.bottomLineImageView = (ImageView) convertView.findViewById(R.id.bottomLineImageView);
                
                viewHolder.stopNumberTextView = (TextView) convertView.findViewById(R.id.stopNumberTextView);
                
                viewHolder.stopNameTextView = (TextView) convertView.findViewById(R.id.stopNameTextView);
                
                viewHolder.routesTextView = (TextView) convertView.findViewById(R.id.routesTextView);

                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            DatabaseManager dm = DatabaseManager.getInstance(context);
            BusStop bs = dm.getStopWithStopId(busStops.get(position));

            // The displayed number comes from the stop id and stop code together, not from either
            // field alone.
            viewHolder.stopNumberTextView.setText(dm.getStopNumberFromStopId(bs.stop_id, bs.stop_code));
            viewHolder.stopNameTextView.setText(bs.stop_name);
            viewHolder.routesTextView.setText(Common.getRouteListFromBusId(context, bs.stop_id));
            
            // The connecting line is hidden above the first row and below the last, so the drawn
            // path begins and ends at the terminal stops; for a single stop both halves are
            // hidden.
            if (position == 0) {
                viewHolder.topLineImageView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.topLineImageView.setVisibility(View.VISIBLE);
            }
            if (position == busStops.size()-1) {
                viewHolder.bottomLineImageView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.bottomLineImageView.setVisibility(View.VISIBLE);
            }
            // Stops up to and including the nearest one get the filled circle: with posSelected 3,
            // rows 0 to 3 are filled and row 4 onward are white, and with -1 every row is white.
            if (position <= posSelected) {
                viewHolder.centralLineImageView.setImageResource(R.drawable.path_stop_circle);
            } else {
                viewHolder.centralLineImageView.setImageResource(R.drawable.path_stop_circle_white);
            }

            return convertView;
        }

        public void onLocationChanged(Location location) {
            
            // Linear scan over every stop. The strict less-than keeps the first of equal
            // distances, so distances 500, 120, 120 and 900 give index 1. The starting bound of
            // 1e9 m is far above any distance on Earth, so a non-empty route always yields an
            // index, and an empty one leaves -1.
            int minPos = -1;
            float minDistance = 1000000000; // initial upper bound, in meters
            
            DatabaseManager dm = DatabaseManager.getInstance(context);
            for (int i = 0; i< busStops.size(); i++){
                BusStop bs = dm.getStopWithStopId(busStops.get(i));
                
                // The provider string only labels this Location object, which serves to compute
                // distances.
                Location curr_location = new Location("current");
                curr_location.setLatitude(bs.stop_lat);
                curr_location.setLongitude(bs.stop_lon);
                
                // distanceTo returns the distance in meters.
                float val = location.distanceTo(curr_location);
                if (val < minDistance) {
                   minPos = i;
                   minDistance = val;
                }
            }
           posSelected = minPos;
            
            if (firstLocate) {
                listView.smoothScrollToPosition(posSelected);
                firstLocate = false;
            }
            
            // Triggers getView again for the visible rows, so the circle markers match the new
            // nearest stop.
            this.notifyDataSetChanged();
        }
        
        private class ViewHolder {
            public ImageView topLineImageView;
            public ImageView centralLineImageView;
            public ImageView bottomLineImageView;
            
            public TextView stopNumberTextView;
            public TextView stopNameTextView;
            public TextView routesTextView;
        }
    }
}

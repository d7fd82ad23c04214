/*
 * Shows one bus route on a map: the routing group in the hosting activity's intent extras selects
 * an ordered list of stop IDs. Each stop becomes a red marker and a vertex of a blue polyline,
 * drawn in that order. While looping, the code tracks the stops' bounding box, which a one-shot
 * camera listener later uses to frame the route. A marker-to-stop map lets an info window tap open
 * that stop's timetable. The map and ad views need the fragment's lifecycle calls passed on to
 * them, which the overrides at the bottom do.
 */
package it.midanix.busitalia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.midanix.busitalia.singletons.DatabaseManager;

import java.util.HashMap;
import java.util.List;

public class RoutePathMapFragment extends Fragment {
    private MapView mapView;
    private PublisherAdView adView;
    /**
     * Filled in onCreateView with every marker added, so the info window listener can find the
     * BusStop behind the tapped marker.
     */
    private HashMap<Marker, BusStop> markerBusStopHashMap;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Inflate the menu items for use in the action bar
	    inflater.inflate(R.menu.route_path, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean fHandled = false;
		
		// The list action swaps this fragment for the list view inside the activity's container;
		// any other item falls through to the superclass.
		if (item.getItemId() == R.id.action_list) {
			RoutePathListFragment f = new RoutePathListFragment();

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.container, f).commit();
			
			fHandled = true;
		} else {
			fHandled = super.onOptionsItemSelected(item);
		}
			
	    return fHandled;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_route_path_map, container, false);
		// Without this, the framework does not call onCreateOptionsMenu for this fragment.
		this.setHasOptionsMenu(true);

		adView = (PublisherAdView) v.findViewById(R.id.adView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
	    adView.loadAd(adRequest);		
		
	    /* prepare the map */
	    mapView = (MapView) v.findViewById(R.id.mapView);
	    // MapView must receive onCreate with the saved state before its map is used, and
	    // initialize readies factories such as BitmapDescriptorFactory and CameraUpdateFactory
	    // used below.
	    mapView.onCreate(savedInstanceState);
	    MapsInitializer.initialize(getActivity());

	    mapView.getMap().setMyLocationEnabled(true);

		Bundle bundle = getActivity().getIntent().getExtras();
		String routingGroupStr = bundle.getString("routingGroup");
		String busNumberStr = bundle.getString("busNumber");
		String weekdayStr = bundle.getString("isWeekDay");
		
		DatabaseManager dm = DatabaseManager.getInstance(getActivity());
		final List<String> busStops = dm.getRouteTripForRouteGroup(routingGroupStr);

		PolylineOptions polylineOptions = new PolylineOptions().width(4).color(Color.argb(255, 11, 126, 234)).geodesic(true);
		this.markerBusStopHashMap = new HashMap<Marker, BusStop>();
		// Starting at opposite infinities makes the first stop set all four bounds; stops at
		// (45.07, 7.68) and (45.11, 7.65) end with min (45.07, 7.65) and max (45.11, 7.68).
		double min_lat = Double.POSITIVE_INFINITY;
		double min_lon = Double.POSITIVE_INFINITY;
		double max_lat = Double.NEGATIVE_INFINITY;
		double max_lon = Double.NEGATIVE_INFINITY;
		
		for (String stopId : busStops) {
			BusStop bs = dm.getStopWithStopId(stopId);
			
			if (bs.stop_lat < min_lat) {
				min_lat = bs.stop_lat;
			}
			if (bs.stop_lon < min_lon) {
				min_lon = bs.stop_lon;
			}
			if (bs.stop_lat > max_lat) {
				max_lat = bs.stop_lat;
			}
			if (bs.stop_lon > max_lon) {
				max_lon = bs.stop_lon;
			}

			MarkerOptions marker = new MarkerOptions().position(new LatLng(bs.stop_lat, bs.stop_lon));
			// The title is the stop number plus the name, and the snippet lists the routes serving
			// the stop; both appear in the marker's info window.
			marker.title(dm.getStopNumberFromStopId(bs.stop_id, bs.stop_code) + " " + bs.stop_name);
			marker.snippet(Common.getRouteListFromBusId(getActivity(), bs.stop_id));
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

			Marker m = mapView.getMap().addMarker(marker);
			this.markerBusStopHashMap.put(m, bs);

			// Vertices follow the order of busStops, so the line traces the trip from the first
			// stop to the last.
			polylineOptions.add(new LatLng(bs.stop_lat, bs.stop_lon));
		}

	    mapView.getMap().addPolyline(polylineOptions);

	    // Passes the tapped stop's number, ID and name as extras to the timetable screen, which
	    // slides in from the right.
	    mapView.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				BusStop bs = RoutePathMapFragment.this.markerBusStopHashMap.get(marker);
				
				DatabaseManager dm = DatabaseManager.getInstance(getActivity());

				Bundle bundle = new Bundle();
				bundle.putString("stopNumber", dm.getStopNumberFromBusStop(bs));
				bundle.putString("stop_id", bs.stop_id);
				bundle.putString("stopName", bs.stop_name);

				Intent intent = new Intent(getActivity(), BusTimesActivity.class);
				intent.putExtras(bundle);
				RoutePathMapFragment.this.startActivity(intent);
				RoutePathMapFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
			}
		});
	    
	    final double final_min_lat = min_lat;
	    final double final_min_lon = min_lon;
	    final double final_max_lat = max_lat;
	    final double final_max_lon = max_lon;
	    // Framing waits for the first camera change because newLatLngBounds needs a map view that
	    // has been laid out, which has not happened yet in onCreateView; the listener then removes
	    // itself so later pans and zooms are not undone.
	    mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// A single stop gives a zero-size box, so the camera centres on it at zoom 17;
				// otherwise the box is fitted with 50 pixels of padding.
				if (busStops.size() == 1) {
					mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(final_min_lat, final_min_lon), 17));					
				} else {
					LatLngBounds bounds = new LatLngBounds(new LatLng(final_min_lat, final_min_lon), new LatLng(final_max_lat, final_max_lon));
					mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
				
				mapView.getMap().setOnCameraChangeListener(null);
			}
		});
	    
		return v;
	}

    @Override
	public void onStart() {
		super.onStart();
		
		// Opens an analytics session while the fragment is started; onStop closes it.
		FlurryAgent.onStartSession(getActivity(), Common.FLURRY_KEY);
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onResume() {
        // The ad and the map resume with the fragment; the pause, destroy, save-state and
        // low-memory overrides below pass those calls on to the map view in the same way.
        adView.resume();
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adView.destroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    
}

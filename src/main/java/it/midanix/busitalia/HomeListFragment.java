/*
 * Home screen list of bus stops near a position, taken from the device location or from a typed
 * search. The Play services location client connects in onStart. onConnected fills the list from
 * the last known location and, when updates are wanted, asks for a single update;
 * onLocationChanged then reloads the ad with that location and rebuilds the list. A digits-only
 * search looks up one stop; other text is geocoded on a background thread, and the resulting
 * adapter changes are posted back to the UI thread. Taps and long presses open the timetable or a
 * route chooser.
 */
package it.midanix.busitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeListFragment extends Fragment implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private ListAdapter listAdapter;
    private SearchView searchView;
    private MenuItem searchItem;

    private ListView listView;
	private PublisherAdView adView;
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    /**
     * Tells onConnected whether to request location updates; it is set at the end of onCreateView
     * and by refresh, and cleared in onDisconnected.
     */
    private boolean mUpdatesRequested = false;

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.home_list, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search_edit_text));
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean queryTextFocused) {
				// Losing focus collapses the field and clears the query, so an abandoned search
				// leaves no text behind.
				if(!queryTextFocused) {
					searchItem.collapseActionView();
					searchView.setQuery("", false);
				}
			}
		});
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting runs the search, then collapses and clears the field; returning false
				// also lets the SearchView run its default submit action.
				searchBusStop(query);
				searchItem.collapseActionView();
				searchView.setQuery("", false);
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				searchView.setQuery("", false);
				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        boolean result = false;
	    int id = item.getItemId();
        // Saves the choice of map view and swaps this fragment for the map fragment in the
        // container; only this branch consumes the event without calling super.
        if (id == R.id.action_map) {
        	SettingsManager.getInstance(getActivity()).setHomeSelectList(false);
        	Fragment fragment = new HomeMapFragment();
    		// Insert the fragment by replacing any existing fragment
    		FragmentManager fragmentManager = getFragmentManager();
    		fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            result = true;
        }
		else {
		    if (id == R.id.action_favorites) {
	    		Intent intent = new Intent(getActivity(), FavoritesActivity.class);
	    		startActivity(intent);
	            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
		    }
		    else if (id == R.id.action_refresh) {
		    	// Favorites and refresh both fall through to super, so the result comes from the
		    	// default handling.
		    	refreshCurrentPosition();
		    }
	        result = super.onOptionsItemSelected(item);
		}
	    return result;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home_list, container, false);
        setHasOptionsMenu(true);

         // Look up the AdView as a resource and load a request.
	    adView = (PublisherAdView) v.findViewById(R.id.adView);
	    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
	    adView.loadAd(adRequest);

	    SettingsManager sm = SettingsManager.getInstance(getActivity());
	    // Database 0 means none is selected; the dialog only informs the user, and setup of the
	    // view continues regardless.
	    if (sm.getCurrentlySelectedDatabase() == 0)
	    {
			new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.s_title_error_no_database))
			.setMessage(getString(R.string.s_msg_error_no_database))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    dialog.cancel();
				}
			})
			.show();  
			
	    }
        listView = (ListView) v.findViewById(R.id.listView);
        
        // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();
         
        /*
         * Set the update interval
         */
        mLocationRequest.setInterval(1500);

        // Only one fix is delivered per request, so each refresh rebuilds the list once.
        mLocationRequest.setNumUpdates(1);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the fastest update interval to one second
        mLocationRequest.setFastestInterval(1000);

        mUpdatesRequested = false;

        // The fragment serves as both the connection callback and the failure listener; the client
        // is connected in onStart.
        mLocationClient = new LocationClient(getActivity(), this, this);
        
        listAdapter = new ListAdapter(getActivity());
        listView.setAdapter(listAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        		DatabaseManager dm = DatabaseManager.getInstance(getActivity());
        		ListAdapter adapter = (ListAdapter) l.getAdapter();
        		BusStop busStop = (BusStop) adapter.getItem(position);
        		Bundle bundle = new Bundle();
        		// Same three extras as the favorites screen, so the timetable screen behaves the
        		// same from either list.
        		bundle.putString("stopNumber", dm.getStopNumberFromBusStop(busStop));
        		bundle.putString("stop_id", busStop.stop_id);
        		bundle.putString("stopName", busStop.stop_name);
        		Intent intent = new Intent(getActivity(), BusTimesActivity.class);
        		intent.putExtras(bundle);
        		startActivity(intent);
        		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
        	}
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v,
					int position, long id) {
				ListAdapter adapter = (ListAdapter) l.getAdapter();
				BusStop busStop = (BusStop) adapter.getItem(position);
				DatabaseManager dm = DatabaseManager.getInstance(getActivity());
				final ArrayList<BusRoute> busRoutesArray = dm.getRoutesForStopId(busStop.stop_id);
				
				// Same length-then-alphabetical order as in the favorites screen: 4, 10, 4a.
				Collections.sort(busRoutesArray, new Comparator<BusRoute>() {
					@Override
					public int compare(BusRoute o1, BusRoute o2) {
						return o1.route_short_name.length() < o2.route_short_name.length() ? -1 :
							   o1.route_short_name.length() > o2.route_short_name.length() ? 1 : 
								   o1.route_short_name.compareTo(o2.route_short_name);
					}
				});
				
				PopupMenu menu = new PopupMenu(getActivity(), v);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                    	// The item id is the index assigned in the loop below, so the sorted list
                    	// and the menu must stay in step.
                    	BusRoute br = busRoutesArray.get(menuItem.getItemId());
                    	Bundle bundle = new Bundle();
                    	bundle.putString("routingGroup", br.route_group);
                    	bundle.putString("busNumber", br.route_short_name);
                    	bundle.putInt("isWeekDay", br.weekday);
                    	Intent intent = new Intent(getActivity(), RoutePathListActivity.class);
                    	intent.putExtras(bundle);
                    	startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
                        return false;
                    }
                });
                int pos = 0;
				for (BusRoute br: busRoutesArray) {
					String weekDayString = "";
					switch (br.weekday) {
					case 1:
						weekDayString = getString(R.string.weekday);
						break;
					case 2:
						weekDayString = getString(R.string.holiday);
						break;
					}
				    menu.getMenu().add(1, pos, Menu.NONE, getString(R.string.line)+" "+br.route_short_name+" "+weekDayString); 
				    pos++;
				}
                menu.show();
                return true;					
			}
		});

        // Set after the listeners are installed, so the first onConnected after onStart both fills
        // the list from the last location and requests a fresh fix.
        mUpdatesRequested = true;

        return v;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The analytics session and the location connection both start here and end in onStop.
        FlurryAgent.onStartSession(getActivity(), Common.FLURRY_KEY);
        // Connect the client.
        mLocationClient.connect();
    }

    @Override
    public void onStop() {
        // If the client is connected
        if (mLocationClient.isConnected()) {
            /*
             * Remove location updates for a listener.
             * The current Fragment is the listener, so
             * the argument is "this".
             */
        	stopPeriodicUpdates();
        }
        // The client disconnects on every stop, so it reconnects on the next onStart, and
        // onConnected then runs again.
        mLocationClient.disconnect();
        FlurryAgent.onEndSession(getActivity());
        super.onStop();
    }
    
    @Override
    public void onResume() {
        adView.resume();
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();        
        adView.pause();

        // Updates stop on pause while the client stays connected until onStop; nothing in onResume
        // requests them again.
        if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
    }
    
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    private void refreshCurrentPosition(){
        // Clears any search text, marks updates as wanted and asks for a fix; the fix arrives in
        // onLocationChanged, which clears and refills the list.
        searchItem.collapseActionView();
        searchView.setQuery("", false);
        mUpdatesRequested = true;
        startPeriodicUpdates();
    }
    
	public void searchBusStop(String busStop)
	{
		// Stops location updates first so that a late fix cannot overwrite the search results.
		stopPeriodicUpdates();
		listAdapter.clear();
	    try  
	    {  
	      // The parsed value is thrown away; the call only sorts input into two paths. "1234" goes
	      // to a stop lookup, while "via po", or a number too large for an int, goes to the
	      // address path.
	      Integer.parseInt(busStop);
	      
	      DatabaseManager dm = DatabaseManager.getInstance(getActivity());
	      BusStop bs = null;
	      SettingsManager sm = SettingsManager.getInstance(getActivity());
	      // Database 1 looks up by stop code, 2 and 3 by stop id; any other value leaves bs null,
	      // so nothing is added.
	      switch (sm.getCurrentlySelectedDatabase()) {
	      case 1: //Turin
	    	  bs = dm.getStopWithStopCode(busStop);
	    	  break;
	      case 2: //Milan
	      case 3: //Rome
	    	  bs = dm.getStopWithStopId(busStop);
	    	  break;
	      }
          if (bs != null) {
              listAdapter.addItem(bs);
          }
	  }  
	  catch(NumberFormatException e)  
	  {
      final String bs = busStop;

		 // The geocoding request blocks on the network, so it runs off the UI thread;
		 // populateNearBusStops posts its adapter changes back to the UI thread.
		 new Thread() { // handle in a separate thread the geocoder, not in the UI thread.
	          public void run() {
	        	Location loc = searchForAddress(bs);
		  		if (loc != null) {
		  			populateNearBusStops(loc);
		  		}
	          }
		 }.start();
	  }
	}
	
	public Location searchForAddress(String street)
	{
		String jsonString = "";
		
	    try {  
	    //Send request  
		    String stringToAdd = "";
		    SettingsManager sm = SettingsManager.getInstance(getActivity());
		    switch(sm.getCurrentlySelectedDatabase()) {
		    case 1: //Turin
		    	stringToAdd = ",torino,to,italy";
		    	break;
		    case 2: //Milan
		    	stringToAdd = ",milano,mi,italy";
		    	break;
		    case 3: //Rome
		    	stringToAdd = ",roma,rm,italy";
		    	break;
		    } 
		    String strToSearch = "";
			// Text without a comma gets the selected city appended, so "via po" with database 1
			// becomes "via po,torino,to,italy"; text with a comma gets only ",italy".
			if (!street.contains(",")) {
				strToSearch = street + stringToAdd;
			}
			else {
				strToSearch = street + ",italy";
			}
	    	
			String encodedStreet = URLEncoder.encode(strToSearch, "UTF-8");
			URL url = new URL("http://maps.googleapis.com/maps/api/geocode/json?address=" + encodedStreet + "&sensor=false");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// A stalled response ends after 10 s of reading or 15 s of connecting; the exception
			// is caught below and the method returns null.
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			//Read JSON response
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line is prefixed with a newline, so the text starts with one; the JSON
				// parser skips that whitespace.
				jsonString += "\n" + line;
			}
			reader.close();
			
			//try parse the string  
			JSONObject jo = new JSONObject(jsonString); 
			JSONArray ja = jo.getJSONArray("results");
			try {
				// Only the first result's coordinates are used; an empty result list, or a missing
				// geometry or location field, returns null.
				if (ja.length() > 0) {
					JSONObject joElement = ja.getJSONObject(0);
					JSONObject geometry = joElement.getJSONObject("geometry");
					JSONObject joCoordinates = geometry.getJSONObject("location");
					double lat = joCoordinates.getDouble("lat");
					double lng = joCoordinates.getDouble("lng");
					
					Location location = new Location("searchLocation");
					location.setLatitude(lat);
					location.setLongitude(lng);
					    
					return location;
				}
				else {
					return null;
				}
			}
			catch (JSONException e) {
				return null;
			}
	    }// end try  
			catch (Exception ex) {
			// Network, encoding and top-level JSON failures are logged and end in the same null as
			// an empty result, so the caller adds nothing.
			Log.e(Common.TAG, " ", ex);
			}  
		return null;        
	}
	
	private void populateNearBusStops(final Location loc)
	{
		// An address search may end after the user left this screen; its stops are then dropped.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		DatabaseManager dm = DatabaseManager.getInstance(activity);
		// Scans every stop in the database, measuring the straight-line distance from loc in
		// metres and keeping those within the configured search distance.
		ArrayList<BusStop> busStopDB = dm.getBusStopsArray();
		for (int i=0; i < busStopDB.size(); i++) {
			final BusStop bs;
			BusStop busStop = busStopDB.get(i);
			Location db_location = new Location("db");
			db_location.setLatitude(busStop.stop_lat);
			db_location.setLongitude(busStop.stop_lon);
			final double val = loc.distanceTo(db_location);
			SettingsManager sm = SettingsManager.getInstance(activity);
			if (val <= sm.getBusStopSearchDistance()) {
				// The item added is the stop fetched again by id, with the computed distance
				// stored on it for sorting.
				bs = dm.getStopWithStopId(busStop.stop_id);
				bs.distance = val;
				// Adapter changes run on the UI thread, because this method is also called from
				// the geocoding thread.
				activity.runOnUiThread(new Runnable() {
				     public void run() {
			            listAdapter.addItem(bs);
					}
				});
			}
		}
		// Queued after every add, and the UI thread runs queued work in order, so the sort sees
		// every stop that was added.
		activity.runOnUiThread(new Runnable() {
		     public void run() {
		        listAdapter.sortByDistance();
			}
		});
	}

    @Override
    public void onConnected(Bundle bundle) {
		// The last known fix gives the list an immediate fill; when it is null, only the update
		// requested below can fill it.
		Location lastLocation = mLocationClient.getLastLocation();

		if (lastLocation != null) {
			listAdapter.clear();
			populateNearBusStops(lastLocation);
		}
		if (mUpdatesRequested) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }
    
    @Override
    public void onDisconnected() {
        // From here on, onConnected requests no updates until refreshCurrentPosition sets the flag
        // again.
        mUpdatesRequested = false;        
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	Log.e(Common.TAG, connectionResult.toString());
    }

	@Override
	public void onLocationChanged(Location location) {
		// Each fix also rebuilds the ad request with that location, then the list is cleared and
		// refilled around it.
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().setLocation(location).build();
		adView.loadAd(adRequest);
		
		listAdapter.clear();
		populateNearBusStops(location);
	}
	
    private void startPeriodicUpdates() {
        // Uses the single-update request built in onCreateView, so one fix triggers one
        // onLocationChanged.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    private void stopPeriodicUpdates() {
        // Called from onStop, onPause and searchBusStop to halt delivery to this fragment.
        mLocationClient.removeLocationUpdates(this);
    }
}

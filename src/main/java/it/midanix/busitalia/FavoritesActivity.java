/*
 * Shows the user's saved stops as a list, with a banner ad and an analytics session that opens in
 * onStart and closes in onStop. The list is cleared and rebuilt from settings and the stop
 * database on every resume. A tap opens the stop's timetable screen with its number, id and name.
 * A long press looks up the routes serving the stop, sorts them and shows them in a popup menu;
 * picking one opens that route's path list. Both listeners read the stop back from the adapter by
 * position, so they see the order populateList adds items in.
 */
package it.midanix.busitalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavoritesActivity extends Activity {
    private ListAdapter listAdapter;
    private PublisherAdView adView;
    private ListView listView;

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes to the declared parent activity with a scale-in and slide-right
        // animation; the call still falls through to super, so other items keep their default
        // handling.
        if (item.getItemId() == android.R.id.home) {
        	NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
            overridePendingTransition(R.anim.activity_open_scale, R.anim.slide_out_right);
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		getActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (PublisherAdView) findViewById(R.id.adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        listView = (ListView) findViewById(R.id.listView);
        listAdapter = new ListAdapter(this);
        listView.setAdapter(listAdapter);
        // Kept as a final local so the anonymous listeners below can use the activity as Context
        // and Intent source, since this inside them is the listener.
        final FavoritesActivity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        		DatabaseManager dm = DatabaseManager.getInstance(activity);
        		ListAdapter adapter = (ListAdapter) l.getAdapter();
        		BusStop busStop = (BusStop) adapter.getItem(position);
        		Bundle bundle = new Bundle();
        		// The stop number comes from the database manager, while id and name are read from
        		// the BusStop itself; the timetable screen reads these three keys.
        		bundle.putString("stopNumber", dm.getStopNumberFromBusStop(busStop));
        		bundle.putString("stop_id", busStop.stop_id);
        		bundle.putString("stopName", busStop.stop_name);
        		Intent intent = new Intent(activity, BusTimesActivity.class);
        		intent.putExtras(bundle);
        		startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
        	}
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v,
					int position, long id) {
				ListAdapter adapter = (ListAdapter) l.getAdapter();
				BusStop busStop = (BusStop) adapter.getItem(position);
				DatabaseManager dm = DatabaseManager.getInstance(activity);
				// Captured as final so the menu click listener can index it by item id after the
				// popup is shown.
				final ArrayList<BusRoute> busRoutesArray = dm.getRoutesForStopId(busStop.stop_id);
				
				Collections.sort(busRoutesArray, new Comparator<BusRoute>() {
					@Override
					public int compare(BusRoute o1, BusRoute o2) {
						// Orders by short-name length first, then alphabetically, so lines sort as
						// 4, 10, 4a rather than 10, 4, 4a.
						return o1.route_short_name.length() < o2.route_short_name.length() ? -1 :
							   o1.route_short_name.length() > o2.route_short_name.length() ? 1 : 
								   o1.route_short_name.compareTo(o2.route_short_name);
					}
				});
				
				PopupMenu menu = new PopupMenu(activity, v);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                    	// Menu item ids are the list positions assigned in the loop below, so this
                    	// lookup relies on the list keeping the order it had when the menu was
                    	// built; returning false leaves the event unconsumed.
                    	BusRoute br = busRoutesArray.get(menuItem.getItemId());
                    	Bundle bundle = new Bundle();
                    	bundle.putString("routingGroup", br.route_group);
                    	bundle.putString("busNumber", br.route_short_name);
                    	bundle.putInt("isWeekDay", br.weekday);
                    	Intent intent = new Intent(activity, RoutePathListActivity.class);
                    	intent.putExtras(bundle);
                    	startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
                        return false;
                    }
                });
                
                int pos = 0;
				for (BusRoute br: busRoutesArray) {
					String weekDayString = "";
					// Only weekday values 1 and 2 add a label; any other value leaves it empty,
					// and the entry text then ends with a space.
					switch (br.weekday) {
					case 1:
						weekDayString = getString(R.string.weekday);
						break;
					case 2:
						weekDayString = getString(R.string.holiday);
						break;
					}
				    // Group 1 with id pos ties each entry to its index in busRoutesArray.
				    menu.getMenu().add(1, pos, Menu.NONE, getString(R.string.line)+" "+br.route_short_name+" "+weekDayString); 
				    pos++;
				}
                menu.show();
                return true;					
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

        // Paired with onEndSession in onStop, so the session spans the time the screen is visible.
        FlurryAgent.onStartSession(this, Common.FLURRY_KEY);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
        FlurryAgent.onEndSession(this);
	}

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        // Fills the list from settings on every resume, so favorites added or removed on a stop's
        // screen show on return.
        listAdapter.clear();
        populateList();
    }

    @Override
    protected void onPause() {
        // The ad is paused before super here and resumed after super in onResume.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
    
    private void populateList()
    {
    	SettingsManager sm = SettingsManager.getInstance(this);
    	DatabaseManager dm = DatabaseManager.getInstance(this);
    	// Walks the favorites by index in the order settings keep them, resolving each stored stop
    	// id to a full BusStop through the database before adding it.
    	for (int i=0; i < sm.mngFavorites.count(); i++) {
    		String stop_id = sm.mngFavorites.stopIdAtIndex(i);
    		BusStop bs = dm.getStopWithStopId(stop_id);
    		listAdapter.addItem(bs);
    	}
    }

}

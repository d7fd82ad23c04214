/*
 * Lists bus routes from the database and narrows them by route short name as the user types in the
 * filter box. Each text change asks the adapter to reload its list with the new text. Tapping a
 * row opens the route's stop list, passing its routing group, short name and weekday code. The
 * adapter owns the route list and builds each row from a recycled view holder; when a route has no
 * headsign, the row shows the name of the last stop of its trip instead. If no database is
 * selected, an error dialog appears, but the list is still built.
 */
package it.midanix.busitalia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;

import java.util.ArrayList;

public class RoutesListFragment extends Fragment {
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_routes_list, container, false);

		PublisherAdView adView = (PublisherAdView) v.findViewById(R.id.adView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
	    adView.loadAd(adRequest);

	    SettingsManager sm = SettingsManager.getInstance(getActivity());
	    // A selected database of 0 is taken as none chosen; the dialog only informs, and its
	    // button just closes it.
	    if (sm.getCurrentlySelectedDatabase() == 0) {
			new AlertDialog.Builder(getActivity())
	        	.setTitle(getString(R.string.s_title_error_no_database))
	        	.setMessage(getString(R.string.s_msg_error_no_database))
	        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		   
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            	
		            }
		       })
		        .show();
	    }
	    
	    final EditText text = (EditText) v.findViewById(R.id.filterText);
	    text.addTextChangedListener(new TextWatcher() {

	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		// Re-runs the filter on every change of the text, from a hardware or a software
	    		// keyboard.
	    		RoutesListAdapter la = (RoutesListAdapter)listView.getAdapter();
	    		la.changeFilter(text.getText().toString(), 0);
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	}

	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	}
	    });
	    
	    text.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
                boolean handled = false;
                
		        // Search action or hardware Enter key-down only hides the keyboard; the text
		        // watcher already filters. event is null for plain IME actions, hence the check.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	// Hides the keyboard tied to the filter field's window; returning true
		        	// consumes the action, so the default Enter handling does not run.
		        	imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

		        	handled = true;
		        }

		        return handled;
			}
		});
	    
		this.listView = (ListView)v.findViewById(R.id.listView);
		// The adapter starts with every route, loaded with an empty filter.
		this.listView.setAdapter(new RoutesListAdapter(getActivity()));
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				RoutesListAdapter la = (RoutesListAdapter)l.getAdapter();
				// The position indexes the adapter's current, possibly filtered, list, so the
				// route sent on is the one in the tapped row.
				BusRoute br = (BusRoute)la.getItem(position);
				
				Bundle bundle = new Bundle();
				bundle.putString("routingGroup", br.route_group);
				bundle.putString("busNumber", br.route_short_name);
				// The weekday code goes in as an int: 1 for weekday and 2 for holiday service, as
				// the row labels in getView show.
				bundle.putInt("isWeekDay", br.weekday);

				Intent intent = new Intent(getActivity(), RoutePathListActivity.class);
				intent.putExtras(bundle);
				RoutesListFragment.this.startActivity(intent);
				RoutesListFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
			}
		});
		
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), Common.FLURRY_KEY);
	}
	
    @Override
    public void onStop() {
    	super.onStop();
    	
      	FlurryAgent.onEndSession(getActivity());
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    
    /**
     * Holds the routes currently shown; a database query fills it at construction and again on
     * each filter change.
     */
    private class RoutesListAdapter extends BaseAdapter {
    	private final Context context;
    	private ArrayList<BusRoute> busLinesArray;
     
    	public RoutesListAdapter(Context context) {
    		this.context = context;
    		
    		DatabaseManager dm = DatabaseManager.getInstance(context);
    		// An empty pattern gives the unfiltered query; a null result becomes an empty list, so
    		// getCount returns 0 instead of failing.
    		this.busLinesArray = dm.getRoutesWhereRouteShortNameIsLike("");
    		if (this.busLinesArray == null) {
    			this.busLinesArray = new ArrayList<BusRoute>();
    		}
    	}
    	
    	@Override
    	protected void finalize() throws Throwable {
    		super.finalize();
    	}
    	    	 
    	@Override
    	public int getCount() {
    		return busLinesArray.size();
    	}
    	
    	@Override
    	public Object getItem(int position) {
    		return busLinesArray.get(position);
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		// Row IDs are positions, so the same route can get a different ID after the filter
    		// changes.
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder viewHolder;
         
    		// Logica di riciclaggio delle righe tramite ViewHolder
    		if (convertView == null) {
    			// Creo la riga dal layout xml
    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.routes_list_row, null);
     
    			viewHolder = new ViewHolder();
    			viewHolder.routeTextView = (TextView)convertView.findViewById(R.id.routeTextView);
    			viewHolder.headsignTextView = (TextView)convertView.findViewById(R.id.headsignTextView);
    			viewHolder.workdayTextView = (TextView)convertView.findViewById(R.id.workdayTextView);

    			// Storing the holder as the tag lets a recycled row skip the three findViewById
    			// lookups.
    			convertView.setTag(viewHolder);
    		} else {
    			viewHolder = (ViewHolder)convertView.getTag();
    		}
         
    		// Recupero della linea dall'array
    		BusRoute br = busLinesArray.get(position);
    		viewHolder.routeTextView.setText(br.route_short_name);
    		// With no headsign, the last stop ID of the route group's trip is resolved to a stop
    		// whose name serves as the destination; for a trip of stops A, B and C the row shows
    		// C's name. This means a database lookup each time such a row is bound.
    		if (br.headsign.equals("")) {
    			DatabaseManager dm = DatabaseManager.getInstance(context);
    			ArrayList<String> tripArray = dm.getRouteTripForRouteGroup(br.route_group);
    			BusStop busStop = dm.getStopWithStopId(tripArray.get(tripArray.size() - 1));
        		viewHolder.headsignTextView.setText(busStop.stop_name);
    		} else {
    			viewHolder.headsignTextView.setText(br.headsign);
    		}
    		// Code 1 labels the row as a weekday service and 2 as a holiday service; any other
    		// value sets an empty label, which also clears text left over from a recycled row.
    		switch (br.weekday) {
				case 1:
					viewHolder.workdayTextView.setText(getString(R.string.weekday));
					break;
				case 2:
					viewHolder.workdayTextView.setText(getString(R.string.holiday));
					break;
				default:
					viewHolder.workdayTextView.setText("");
					break;
    		}

    		return convertView;
    	}
     
		/**
		 * Replaces the list with the database routes whose short name matches strFilter;
		 * notifyDataSetChanged then makes the list view call getCount and getView again.
		 */
		public void changeFilter(String strFilter, int filter) {
			this.busLinesArray.clear();
			
			DatabaseManager dm = DatabaseManager.getInstance(context);
			this.busLinesArray = dm.getRoutesWhereRouteShortNameIsLike(strFilter);

			this.notifyDataSetChanged();
		}
     
		// Elementi della riga
		private class ViewHolder {
			public TextView headsignTextView;
			public TextView routeTextView;
			public TextView workdayTextView;
		}
	}

}

/*
 * Lists the user's recently viewed bus stops and lets them open a stop's times or pick one of the
 * stop's routes. onCreateView sets up the ad banner and the list with a tap and a long-tap
 * handler, and onResume empties and refills the list from the recents kept in SettingsManager.
 * Each stored stop id is turned into a BusStop through DatabaseManager. A tap opens
 * BusTimesActivity for that stop. A long tap shows a popup of the stop's routes and opens
 * RoutePathListActivity for the chosen one. The analytics session runs from onStart to onStop, and
 * the ad follows resume, pause and destroy.
 */
package it.midanix.busitalia;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class RecentsFragment extends Fragment {
    
    private PublisherAdView adView;
    private ListView listView;
    private ListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recents, container, false);
    
        adView = (PublisherAdView) v.findViewById(R.id.adView);
        adView.loadAd(new PublisherAdRequest.Builder().build());
        
        // -- List section
          listView = (ListView) v.findViewById(R.id.listView);
          // A solid cache color hint lets the list draw its background with that color while
          // scrolling.
          listView.setCacheColorHint(Color.WHITE);
          listAdapter = new ListAdapter(getActivity());
          listView.setAdapter(listAdapter);
          // Copied into a final local so the anonymous listeners below can capture it.
          final Activity finalActivity = getActivity();
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

              @Override
              public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                  DatabaseManager dm = DatabaseManager.getInstance(finalActivity);
                  ListAdapter adapter = (ListAdapter) l.getAdapter();
                  BusStop busStop = (BusStop) adapter.getItem(position);
                  
                  Bundle bundle = new Bundle();
                  // BusTimesActivity reads these three extras: the display number from the
                  // database, the raw stop id and the stop name.
                  bundle.putString("stopNumber", dm.getStopNumberFromBusStop(busStop));
                  bundle.putString("stop_id", busStop.stop_id);
                  bundle.putString("stopName", busStop.stop_name);


                  Intent intent = new Intent(finalActivity, BusTimesActivity.class);
                  intent.putExtras(bundle);
                  startActivity(intent);
                  // Called right after startActivity so the new screen slides in with these
                  // animations instead of the default transition.
                  getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
              }
          });

          listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
              @Override
              public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

                  ListAdapter adapter = (ListAdapter) l.getAdapter();
                  BusStop busStop = (BusStop) adapter.getItem(position);
                  DatabaseManager dm = DatabaseManager.getInstance(finalActivity);
                  // The routes are loaded and sorted once per long tap, and the final list is
                  // captured by the menu listener, so menu item ids index into this same order.
                  final ArrayList<BusRoute> busRoutesArray = dm.getRoutesForStopId(busStop.stop_id);
                  Collections.sort(busRoutesArray, new Comparator<BusRoute>() {
                      @Override
                      public int compare(BusRoute lhs, BusRoute rhs) {
                          // Shorter names sort first, and names of equal length compare as
                          // strings, so numeric names sort by value: "9" before "10", and "10"
                          // before "12".
                          return (lhs.route_short_name.length() < rhs.route_short_name.length()) ? -1 : (lhs.route_short_name
                                  .length() > rhs.route_short_name.length()) ? 1 :
                                  lhs.route_short_name.compareTo(rhs.route_short_name);
                      }
                  });
                  PopupMenu menu = new PopupMenu(finalActivity, v);
                  menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem item) {
                          // The item id is the route's position set in the loop below, so it maps
                          // straight back to the sorted list.
                          BusRoute br = busRoutesArray.get(item.getItemId());

                          Bundle bundle = new Bundle();
                          bundle.putString("routingGroup", br.route_group);
                          bundle.putString("busNumber", br.route_short_name);
                          // 1 marks a weekday route and 2 a holiday route, the same codes the
                          // label switch below uses.
                          bundle.putInt("isWeekDay", br.weekday);

                          Intent intent = new Intent(finalActivity, RoutePathListActivity.class);
                          intent.putExtras(bundle);
                          startActivity(intent);
                          getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.activity_close_scale);
                          // Returns false after starting the activity, so the menu item is not
                          // reported as consumed.
                          return false;
                      }
                  });
                  int pos = 0;
                  for (BusRoute br: busRoutesArray){
                      String weekDayString;
                      // For any other weekday value the label is empty, which leaves a trailing
                      // space after the route name.
                      switch (br.weekday){
                          case 1: weekDayString = getString(R.string.weekday); break;
                          case 2: weekDayString = getString(R.string.holiday); break;
                          default: weekDayString = "";
                      }
                      // Group 1, with ids 0..n-1 matching positions in busRoutesArray and no order
                      // (Menu.NONE), so items appear in insertion order, which is the sorted route
                      // order.
                      menu.getMenu().add(1, pos, Menu.NONE, getString(R.string.line)+" "+br.route_short_name+" "+weekDayString);
                      pos++;
                  }
                  // With no routes the popup has no items.
                  menu.show();
                  // Returning true consumes the long press, so no normal click follows it.
                  return true;
              }
          });
        
        
        return v;
    }

    /*
     * Called when the Activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), Common.FLURRY_KEY);
    }

    /*
     * Called when the Activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        // Fills the list from settings on every resume, so a stop opened since shows on return.
        listAdapter.clear();
        populateList();
    }

    @Override
    public void onPause() {
        // The ad is paused before the fragment's own pause and destroyed before its own destroy.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    private void populateList(){
        SettingsManager sm = SettingsManager.getInstance(getActivity());
        DatabaseManager dm = DatabaseManager.getInstance(getActivity());

        // Walks the recents in their stored index order and adds each resolved stop to the adapter
        // as returned, with no filtering.
        for (int i = 0; i < sm.mngRecents.count(); i++){
            String stop_id = sm.mngRecents.stopIdAtIndex(i);
            BusStop bs = dm.getStopWithStopId(stop_id);
            listAdapter.addItem(bs);
        }
    }


}

/*
 * Covers the map and route screens. drawn turns the MapView's children, each tagged with the
 * Marker or Polyline it stands for, into strings, and assertCamera reads the camera target and
 * zoom. Together they let the tests compare what was placed on the map. The tests drive the home
 * map, the routes list with its filter, and the route path list and map opened by openRoutePath
 * with a routing group, route name and weekday flag, checking taps, menu swaps and the drawable
 * chosen for each stop circle.
 */
package it.midanix.busitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import it.midanix.busitalia.singletons.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapAndRoutesTest extends AppTest {

    /** Each marker's title and snippet, and the number of points of each line. */
    private static List<String> drawn(MapView map) {
        List<String> drawn = new ArrayList<String>();
        for (int i = 0; i < map.getChildCount(); i++) {
            Object tag = map.getChildAt(i).getTag();
            drawn.add(tag instanceof Marker ? ((Marker) tag).getTitle() + "|" + ((Marker) tag).getSnippet()
                    : "line of " + ((Polyline) tag).getPoints().size());
        }
        return drawn;
    }

    /**
     * The target is compared to within 1e-9 and the zoom exactly, so any rounding in the app's
     * camera values would fail.
     */
    private static void assertCamera(MapView map, double lat, double lon, float zoom) {
        CameraPosition camera = map.getMap().getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lon, camera.target.longitude, 1e-9);
        assertEquals(zoom, camera.zoom, 0);
    }

    @Test
    public void homeMapShowsEveryStopGoesToTheFixAndSwapsWithTheList() throws Exception {
        selectCity(1);
        // Turning off the list preference makes MainActivity open on the map.
        SettingsManager.getInstance(app).setHomeSelectList(false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        MapView map = (MapView) main.findViewById(R.id.mapView);
        // There is one marker per stop, in stop order, titled with number and name, with the route
        // list as snippet.
        assertEquals(Arrays.asList("1 PORTA NUOVA|4,15,1a", "2 CARLO FELICE|4,10", "3 MAD. CAMP. SATTI|4,1a",
                "4 V CIRCOSCRIZIONE|4", "5 PIAZZA CASTELLO|10,15"), drawn(map));
        fix(45.0625, 7.6785);
        // A fix recentres the camera at zoom 16 without adding a marker, since the child count
        // stays at five.
        assertCamera(map, 45.0625, 7.6785, 16);
        assertEquals(5, map.getChildCount());

        // Child 1 is CARLO FELICE's marker, and clicking it opens that stop's arrivals.
        map.getChildAt(1).performClick();
        assertEquals("BusTimesActivity {stopName=CARLO FELICE, stopNumber=2, stop_id=102}", started(main));

        // The chosen view is stored: the list sets the home preference to true and the map sets it
        // back to false.
        assertEquals(HomeListFragment.class, openFromMenu(main, R.id.action_list).getClass());
        assertTrue(SettingsManager.getInstance(app).getHomeSelectList());
        assertEquals(HomeMapFragment.class, openFromMenu(main, R.id.action_map).getClass());
        assertFalse(SettingsManager.getInstance(app).getHomeSelectList());
    }

    @Test
    public void routesListShowsHeadsignOrLastStopAndFiltersAsYouType() throws Exception {
        selectCity(1);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        openFromMenu(main, R.id.action_routes);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Each route row holds route, destination and day type; the destination is the headsign
        // or, failing that, the last stop.
        assertEquals(Arrays.asList("4|FALCHERA|weekday", "4|PORTA NUOVA|holiday", "10|MASSARI|weekday", "15|SASSI|weekday",
                "1a|VALLETTE|holiday"), rows(list));

        View filter = main.findViewById(R.id.filterText);
        // One key press of "1" filters the list to 10, 15 and 1a.
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        assertEquals(Arrays.asList("10|MASSARI|weekday", "15|SASSI|weekday", "1a|VALLETTE|holiday"), rows(list));
        // Index 2 of the filtered list is 1a.
        tap(list, 2);
        assertEquals("RoutePathListActivity {busNumber=1a, isWeekDay=2, routingGroup=1a_1}", started(main));

        // A software keyboard changes the text without key events.
        ((EditText) filter).setText("15");
        // The filter also follows plain text changes, leaving only 15.
        assertEquals(Arrays.asList("15|SASSI|weekday"), rows(list));
    }

    /**
     * Builds the path screen from the three extras it reads, sets it up, and idles so the stop
     * list is loaded.
     */
    private Activity openRoutePath(String group, String busNumber, int weekday) {
        Intent intent = new Intent(app, RoutePathListActivity.class).putExtra("routingGroup", group)
                .putExtra("busNumber", busNumber).putExtra("isWeekDay", weekday);
        Activity activity = Robolectric.buildActivity(RoutePathListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Builds a fresh row view for the position and returns the resource id its circle drawable was
     * created from.
     */
    private static int circle(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.centralLineImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void routePathListsTheStopsAndDrawsThosePassedOnAFix() throws Exception {
        selectCity(1);
        Activity activity = openRoutePath("4_1", "4", 1);
        assertEquals("Line 4 weekday", texts(activity.findViewById(R.id.routeTextView)));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(Arrays.asList("1|PORTA NUOVA|4,15,1a", "2|CARLO FELICE|4,10", "3|MAD. CAMP. SATTI|4,1a",
                "4|V CIRCOSCRIZIONE|4"), rows(list));
        // Before any fix, the first stop shows the white circle.
        assertEquals(R.drawable.path_stop_circle_white, circle(list, 0));

        fix(45.0701, 7.6851);
        // After this fix, the third stop gets the filled circle while the fourth stays white.
        assertEquals(R.drawable.path_stop_circle, circle(list, 2));
        assertEquals(R.drawable.path_stop_circle_white, circle(list, 3));
        View first = list.getAdapter().getView(0, null, list);
        // The first row hides the line above its circle and shows the one below, since no stop
        // comes before it.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.topLineImageView).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.bottomLineImageView).getVisibility());

        tap(list, 3);
        assertEquals("BusTimesActivity {stopName=V CIRCOSCRIZIONE, stopNumber=4, stop_id=104}", started(activity));
        // From the path list, the map item swaps in a RoutePathMapFragment.
        assertEquals(RoutePathMapFragment.class, openFromMenu(activity, R.id.action_map).getClass());
    }

    @Test
    public void routePathMapDrawsTheStopsAndALineAndFitsTheCamera() throws Exception {
        selectCity(1);
        Activity activity = openRoutePath("4_1", "4", 1);
        openFromMenu(activity, R.id.action_map);
        idle();
        MapView map = (MapView) activity.findViewById(R.id.mapView);
        assertEquals(Arrays.asList("1 PORTA NUOVA|4,15,1a", "2 CARLO FELICE|4,10", "3 MAD. CAMP. SATTI|4,1a",
                "4 V CIRCOSCRIZIONE|4", "line of 4"), drawn(map));
        // The camera fits the four stops, centred at 45.069, 7.684 with zoom 14.
        assertCamera(map, 45.069, 7.684, 14);

        map.getChildAt(2).performClick();
        assertEquals("BusTimesActivity {stopName=MAD. CAMP. SATTI, stopNumber=3, stop_id=103}", started(activity));
        // From the map, the list item swaps back to RoutePathListFragment.
        assertEquals(RoutePathListFragment.class, openFromMenu(activity, R.id.action_list).getClass());

        selectCity(3);
        activity = openRoutePath("C3_1", "C3", 2);
        openFromMenu(activity, R.id.action_map);
        idle();
        // A Rome route gets its own centre and a zoom of 17.
        assertCamera((MapView) activity.findViewById(R.id.mapView), 41.9025, 12.4960, 17);
    }
}

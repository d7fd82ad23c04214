/*
 * Checks the home list of MainActivity, which shows stops near a location fix, stops matched by
 * number, or stops near a geocoded address. start selects a city and sets up the activity, search
 * submits text through the action-bar SearchView, and shown reads the rows back as strings that
 * end in a formatted distance. One test holds a local geocoder's answer behind a latch so the map
 * replaces the list first, then watches the search thread for an uncaught exception. The last
 * tests cover ListAdapter's distance sort and Common's route list and city file paths.
 */
package it.midanix.busitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SearchView;

import com.sun.net.httpserver.HttpServer;

import it.midanix.busitalia.singletons.SettingsManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class HomeListTest extends AppTest {
    /**
     * The expected rows for a search that matches nothing.
     */
    private static final List<String> NONE = Collections.emptyList();
    private MainActivity main;

    private void start(int city) throws Exception {
        selectCity(city);
        main = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    /**
     * Reads back the rows of whichever list currently sits in main.
     */
    private List<String> shown() {
        return rows((ListView) main.findViewById(R.id.listView));
    }

    /**
     * Passing true submits the query as pressing search would, and the idle lets the results reach
     * the list.
     */
    private void search(String query) {
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        idle();
    }

    @Test
    public void aFixListsTheStopsWithinTheSearchDistanceNearestFirst() throws Exception {
        start(1);
        fix(45.0625, 7.6785);
        // Only stops within the search distance appear, nearest first, with the distance in whole
        // metres.
        assertEquals(Arrays.asList("1|PORTA NUOVA|4,15,1a|68m", "2|CARLO FELICE|4,10|204m"), shown());

        SettingsManager.getInstance(app).setMetricSystem(false);
        SettingsManager.getInstance(app).setBusStopSearchDistance(100);
        // Once the first fix has answered a request, a new fix without a new request is ignored,
        // so the list keeps its two metric rows.
        fix(45.0626, 7.6786);
        assertEquals("one fix per request", 2, shown().size());
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        fix(45.0626, 7.6786);
        // After refresh the next fix is used. 268 ft is about 82 m, inside the limit of 100, while
        // CARLO FELICE now falls outside it.
        assertEquals(Arrays.asList("1|PORTA NUOVA|4,15,1a|268ft"), shown());
    }

    @Test
    public void aStopNumberFindsTurinStopsByCodeAndOtherCitiesByID() throws Exception {
        start(1);
        // In Turin a number is matched against stop codes: "1" finds PORTA NUOVA, while its id
        // "101" finds nothing.
        search("1");
        assertEquals(Arrays.asList("1|PORTA NUOVA|4,15,1a|"), shown());
        search("101");
        assertEquals(NONE, shown());

        selectCity(2);
        // In city 2 the number is matched against stop ids: 11001 finds the stop shown as 901, and
        // 901 finds nothing.
        search("11001");
        assertEquals(Arrays.asList("901|DUOMO|1|"), shown());
        search("901");
        assertEquals(NONE, shown());
    }

    @Test
    public void anAddressListsTheStopsNearIt() throws Exception {
        start(1);
        search("via Roma");
        // Address lookup answers later, so the test waits for the two rows. Their distances are
        // measured from the geocoded point, not from a fix.
        idleUntil(() -> shown().size() == 2);
        assertEquals(Arrays.asList("2|CARLO FELICE|4,10|109m", "1|PORTA NUOVA|4,15,1a|163m"), shown());

        search("via Inesistente");
        HomeListFragment home = (HomeListFragment) shown(main);
        // An unknown address makes searchForAddress return null and leaves the list empty.
        assertNull(home.searchForAddress("via Inesistente"));
        idle();
        assertEquals(NONE, shown());

        // The map is chosen before the geocoder answers: the late answer finds no list to fill.
        CountDownLatch mapShown = new CountDownLatch(1);
        HttpServer geocoder = localServer(exchange -> {
            // The handler blocks until the map is shown. An interrupt is rethrown as IOException
            // because that is the only checked exception a handler may throw.
            try {
                mapShown.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] json = "{\"results\": [{\"geometry\": {\"location\": {\"lat\": 45.0632, \"lng\": 7.6792}}}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        // The proxy port routes the app's HTTP through this server. The finally block restores the
        // usual port.
        System.setProperty("http.proxyPort", Integer.toString(geocoder.getAddress().getPort()));
        try {
            // Live threads are recorded before the search so the new worker can be picked out as
            // the thread whose class is nested in HomeListFragment.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            search("via Roma");
            Thread worker = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> !before.contains(t) && t.getClass().getEnclosingClass() == HomeListFragment.class).findFirst().get();
            AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
            // An exception on the worker is captured here instead of escaping, so the test can
            // assert that none occurred.
            worker.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
            openFromMenu(main, R.id.action_map);
            mapShown.countDown();
            // Waits up to 10 seconds for the worker to finish handling the late answer.
            worker.join(10000);
            assertNull(crash.get());
        } finally {
            // A second countdown does nothing once the latch is open, and it frees a still-blocked
            // handler if the test failed earlier.
            mapShown.countDown();
            System.setProperty("http.proxyPort", Integer.toString(StandInServer.PORT));
            geocoder.stop(0);
        }
    }

    @Test
    public void aLongPressListsTheStopsRoutesShortestFirstAndOpensTheChosenPath() throws Exception {
        start(1);
        search("1");
        assertEquals(Arrays.asList("Line 4 weekday", "Line 4 holiday", "Line 15 weekday", "Line 1a holiday"),
                longPressAndChoose((ListView) main.findViewById(R.id.listView), 0, 3));
        assertEquals("RoutePathListActivity {busNumber=1a, isWeekDay=2, routingGroup=1a_1}", started(main));
    }

    /**
     * Builds a stop with only the id and the distance, the two fields the sort and the check read.
     */
    private static BusStop stop(String id, double distance) {
        BusStop stop = new BusStop();
        stop.stop_id = id;
        stop.distance = distance;
        return stop;
    }

    @Test
    public void sortByDistancePutsTheNearestFirstAndKeepsTies() {
        ListAdapter adapter = new ListAdapter(app);
        // a and c tie at 200, while d at 10 and b at 50 must come ahead of them.
        for (BusStop stop : Arrays.asList(stop("a", 200), stop("b", 50), stop("c", 200), stop("d", 10))) {
            adapter.addItem(stop);
        }
        adapter.sortByDistance();
        String order = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            order += ((BusStop) adapter.getItem(i)).stop_id;
        }
        // The tie keeps insertion order, so a stays before c: d, b, a, c.
        assertEquals("dbac", order);
    }

    @Test
    public void commonRouteListAndCityFiles() throws Exception {
        selectCity(1);
        assertEquals("4,15,1a", Common.getRouteListFromBusId(app, "101"));
        // An unknown stop id gives null rather than an empty string.
        assertNull(Common.getRouteListFromBusId(app, "999"));
        // City 0 has no file, so its path is empty.
        assertEquals("", Common.getFilePathForCity(0));
        assertTrue(Common.getFilePathForCity(2).endsWith("/BusItalia/milan.db"));
        assertTrue(Common.getFilePathForCity(3).endsWith("/BusItalia/rome.db"));
    }
}

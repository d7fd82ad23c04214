/*
 * Exercises the stop-arrivals screen and the favorites and recents stores that it feeds, driving
 * real activities under Robolectric. Each scenario selects a city and opens a BusTimesActivity,
 * either by tapping the home list or from an intent built by busTimesIntent. openBusTimes then
 * waits until the arrivals list has rows, and the scenario checks what FavoritesActivity and the
 * recents view of MainActivity show. Rows are compared as the strings produced by the shared rows
 * helper, with fields joined by "|". The last tests call ManageFavorites, ManageRecents and Helper
 * directly, building fresh instances to show that stored entries survive a new object.
 */
package it.midanix.busitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.widget.ListView;

import it.midanix.busitalia.singletons.SettingsManager;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BusTimesTest extends AppTest {

    /**
     * Builds and sets up the activity from the given intent, then blocks until the arrivals
     * adapter reports at least one row, so callers read a filled list rather than one still
     * loading.
     */
    private BusTimesActivity openBusTimes(Intent intent) throws InterruptedException {
        BusTimesActivity activity = Robolectric.buildActivity(BusTimesActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * BusTimesActivity, FavoritesActivity and MainActivity all use the same R.id.listView id, so
     * this one cast serves every screen in this class.
     */
    private static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    @Test
    public void aTappedStopShowsItsArrivalsAndIsRecorded() throws Exception {
        selectCity(1);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        fix(45.0625, 7.6785);
        tap(list(main), 0);
        // The intent the tap produced is kept so it can be replayed into openBusTimes, carrying
        // exactly the extras the home list sent.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals("BusTimesActivity {stopName=PORTA NUOVA, stopNumber=1, stop_id=101}", started(main));

        BusTimesActivity times = openBusTimes(intent);
        assertEquals("1 PORTA NUOVA", times.getTitle().toString());
        List<String> rows = rows(list(times));
        assertEquals(6, rows.size());
        // Each arrival row must read as route, clock time and wait in minutes, separated by two
        // spaces, for example "4  08:15  7 min".
        Pattern row = Pattern.compile("(\\S+)  (\\d\\d:\\d\\d)  (\\d+) min");
        for (String text : rows) {
            Matcher m = row.matcher(text);
            assertTrue(text, m.matches());
            assertTrue(text, Arrays.asList("4", "15", "1a").contains(m.group(1)));
            // every is the spacing in minutes allowed per route: 30 for 1a, 10 for 4 and 12 for
            // the rest. The wait must stay below twice that, for example under 20 minutes for
            // route 4.
            int every = m.group(1).equals("1a") ? 30 : m.group(1).equals("4") ? 10 : 12;
            assertTrue(text, Integer.parseInt(m.group(3)) < 2 * every);
        }

        // Opening the stop is what recorded it: the recents list now holds exactly this one stop
        // with its three routes.
        openFromMenu(main, R.id.action_recents);
        assertEquals(Arrays.asList("1|PORTA NUOVA|4,15,1a|"), rows(list(main)));
    }

    private Intent busTimesIntent(String stopNumber, String stopId, String stopName) {
        return new Intent(app, BusTimesActivity.class).putExtra("stopNumber", stopNumber)
                .putExtra("stop_id", stopId).putExtra("stopName", stopName);
    }

    @Test
    public void favoritesAreAddedAndRemovedFromBusTimesAndListed() throws Exception {
        selectCity(1);
        BusTimesActivity times = openBusTimes(busTimesIntent("3", "103", "MAD. CAMP. SATTI"));
        assertTrue(shadowOf(times).clickMenuItem(R.id.action_favorite));
        // Favorites are keyed by stop_id ("103"), not by the visible stop number "3".
        assertTrue(SettingsManager.getInstance(app).mngFavorites.isPresent("103"));

        FavoritesActivity favorites = Robolectric.setupActivity(FavoritesActivity.class);
        assertEquals(Arrays.asList("3|MAD. CAMP. SATTI|4,1a|"), rows(list(favorites)));
        tap(list(favorites), 0);
        assertEquals("BusTimesActivity {stopName=MAD. CAMP. SATTI, stopNumber=3, stop_id=103}", started(favorites));
        assertEquals(Arrays.asList("Line 4 weekday", "Line 4 holiday", "Line 1a holiday"), longPressAndChoose(list(favorites), 0, 1));
        assertEquals("RoutePathListActivity {busNumber=4, isWeekDay=2, routingGroup=4_2}", started(favorites));
        // Up goes to the parent that NavUtils reads from the manifest; Robolectric does not carry out navigateUpTo.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(favorites).getComponent().getClassName());

        // A second press of the same menu item removes the favorite again, so a freshly set-up
        // FavoritesActivity has an empty adapter.
        shadowOf(times).clickMenuItem(R.id.action_favorite);
        assertEquals(0, list(Robolectric.setupActivity(FavoritesActivity.class)).getAdapter().getCount());
    }

    @Test
    public void recentsListTheStopsSeenNewestFirst() throws Exception {
        selectCity(1);
        openBusTimes(busTimesIntent("1", "101", "PORTA NUOVA"));
        openBusTimes(busTimesIntent("2", "102", "CARLO FELICE"));
        // Reopening stop 101 after 102 moves it back to the front without a duplicate, giving two
        // rows with PORTA NUOVA first.
        openBusTimes(busTimesIntent("1", "101", "PORTA NUOVA"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        openFromMenu(main, R.id.action_recents);
        assertEquals(Arrays.asList("1|PORTA NUOVA|4,15,1a|", "2|CARLO FELICE|4,10|"), rows(list(main)));
        tap(list(main), 1);
        assertEquals("BusTimesActivity {stopName=CARLO FELICE, stopNumber=2, stop_id=102}", started(main));
        assertEquals(Arrays.asList("Line 4 weekday", "Line 4 holiday", "Line 10 weekday"), longPressAndChoose(list(main), 1, 2));
        assertEquals("RoutePathListActivity {busNumber=10, isWeekDay=1, routingGroup=10_1}", started(main));
    }

    @Test
    public void favoritesAndRecentsBelongToTheCityTheyWereRecordedIn() throws Exception {
        selectCity(1);
        BusTimesActivity times = openBusTimes(busTimesIntent("3", "103", "MAD. CAMP. SATTI"));
        shadowOf(times).clickMenuItem(R.id.action_favorite);
        // City 2 is checked before returning to 1. The empty result there shows that lists are
        // kept per city, and the city 1 result afterwards shows that switching away did not clear
        // them.
        for (int city : new int[] {2, 1}) {
            selectCity(city);
            List<String> expected = city == 1 ? Arrays.asList("3|MAD. CAMP. SATTI|4,1a|") : Arrays.asList();
            assertEquals(expected, rows(list(Robolectric.setupActivity(FavoritesActivity.class))));
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            openFromMenu(main, R.id.action_recents);
            assertEquals(expected, rows(list(main)));
        }
    }

    @Test
    public void recentsKeepAtMostTheirLimit() throws Exception {
        selectCity(1);
        ManageRecents recents = SettingsManager.getInstance(app).mngRecents;
        // Fills the store to exactly its limit with made-up ids before a real stop is opened.
        for (int i = 0; i < ManageRecents.MAX_NUM_RECENTS; i++) {
            recents.add("old" + i);
        }
        openBusTimes(busTimesIntent("1", "101", "PORTA NUOVA"));
        // One more stop keeps the count at the limit: the new stop takes index 0 and the oldest
        // entry, old0, is dropped.
        assertEquals(ManageRecents.MAX_NUM_RECENTS, recents.count());
        assertEquals("101", recents.stopIdAtIndex(0));
        assertFalse(recents.isPresent("old0"));
    }

    @Test
    public void helperRules() throws Exception {
        // "08:15" gives 8*60+15 = 495 minutes since midnight.
        assertEquals(495, Helper.convertStringToMinutes("08:15"));
        assertEquals(23 * 60 + 59, Helper.convertStringToMinutes("23:59"));
        selectCity(2);
        // The route-name conversion depends on the selected city. In city 2 the name passes
        // through unchanged, in city 1 it becomes "1a", and a plain number stays as it is.
        assertEquals("NightBuster1arancio", Helper.convertToGTFSRouteShortNameFromTimesXML("NightBuster1arancio"));
        selectCity(1);
        assertEquals("1a", Helper.convertToGTFSRouteShortNameFromTimesXML("NightBuster1arancio"));
        assertEquals("4", Helper.convertToGTFSRouteShortNameFromTimesXML("4"));
        // isNumeric accepts a sign and a decimal part but rejects a leading dot and trailing
        // letters.
        assertTrue(Helper.isNumeric("-4.5"));
        assertFalse(Helper.isNumeric(".5"));
        assertFalse(Helper.isNumeric("12a"));
    }

    @Test
    public void favoritesAndRecentsAreKeptAcrossInstances() {
        // The constructor takes the city number directly, without going through SettingsManager.
        ManageFavorites favorites = new ManageFavorites(app, 1);
        favorites.add("101");
        favorites.add("102");
        // Adding 101 a second time makes no second entry, as the count of 2 after reloading shows.
        favorites.add("101");
        favorites = new ManageFavorites(app, 1);
        assertEquals(2, favorites.count());
        favorites.removeStopWithId("101");
        assertEquals("102", new ManageFavorites(app, 1).stopIdAtIndex(0));
        // Entries added by id alone carry no description, so the first remaining entry gives null.
        assertNull(favorites.descriptionAtIndex(0));

        ManageRecents recents = new ManageRecents(app, 1);
        recents.add("101");
        recents.add("102");
        recents.add("101");
        recents = new ManageRecents(app, 1);
        assertEquals(2, recents.count());
        // Recents order by last use: re-adding 101 puts it ahead of 102 even on a new instance.
        assertEquals("101", recents.stopIdAtIndex(0));
        assertEquals("102", recents.stopIdAtIndex(1));
    }
}

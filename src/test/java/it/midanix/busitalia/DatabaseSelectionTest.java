/*
 * Covers how per-city database files are fetched, chosen and queried. The download tests press
 * buttons on the databases view opened from MainActivity's menu, then watch toasts, dialogs and
 * the file at the path from Common.getFilePathForCity. Failures come from three sources: a hidden
 * served file, a local HttpServer that cuts the body short, and StorageManager's serviceUrl
 * pointed by reflection at a port with no listener. The remaining tests check that selecting a
 * city moves the tick and changes which database DatabaseManager answers from, and what its
 * lookups return for known ids.
 */
package it.midanix.busitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;
import it.midanix.busitalia.singletons.StorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class DatabaseSelectionTest extends AppTest {

    /**
     * Sets up a fresh MainActivity and switches it to the databases view, where each city has
     * download and select buttons and a tick image.
     */
    private MainActivity openDatabases() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        openFromMenu(activity, R.id.action_databases);
        return activity;
    }

    @Test
    public void downloadSavesTheCityFileAndTurnsItsSelectButtonOn() throws Exception {
        MainActivity activity = openDatabases();
        Button select = (Button) activity.findViewById(R.id.selectTurinButton);
        // Before any download the city has no file, so its select button starts disabled.
        assertFalse(select.isEnabled());

        activity.findViewById(R.id.downloadTurinButton).performClick();
        // The download finishes off the main thread, so the success toast is awaited before the
        // file, the button and the progress bar are checked.
        idleUntil(() -> "File downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Common.getFilePathForCity(1)).length() > 0);
        assertTrue(select.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.turinProgressBar).getVisibility());
    }

    @Test
    public void aFailedDownloadShowsTheErrorDialogOrToast() throws Exception {
        MainActivity activity = openDatabases();
        // Renaming the served milan file makes the request answer 404. The finally block puts it
        // back so later tests still find it.
        File blob = new File(StandInServer.BLOBS, "cities/milan.db");
        File away = new File(StandInServer.BLOBS, "milan.db.away");
        assertTrue(blob.renameTo(away));
        try {
            activity.findViewById(R.id.downloadMilanButton).performClick();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            away.renameTo(blob);
        }
        assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(((Button) activity.findViewById(R.id.selectMilanButton)).isEnabled());

        // The connection drops after the first 4 KB of the database: no part of it is kept.
        HttpServer storage = localServer(exchange -> {
            // A POST answers 201 with JSON whose sasUrl points back at this server's own port, so
            // the following GET also lands in this handler.
            if (exchange.getRequestMethod().equals("POST")) {
                byte[] sas = ("{\"sasUrl\": \"http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/cities/milan.db\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(201, sas.length);
                exchange.getResponseBody().write(sas);
                exchange.close();
            } else {
                // A length of 0 selects chunked encoding. After 4096 zero bytes the handler
                // throws, so the body ends without its closing chunk, which the client reports as
                // "Premature EOF".
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[4096]);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
        });
        // serviceUrl is private, so reflection overwrites it on the singleton. The new value stays
        // in place for the rest of this test.
        Field serviceUrl = StorageManager.class.getDeclaredField("serviceUrl");
        serviceUrl.setAccessible(true);
        serviceUrl.set(StorageManager.getInstance(app), "http://127.0.0.1:" + storage.getAddress().getPort() + "/");
        activity.findViewById(R.id.downloadMilanButton).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast().endsWith("EOF"));
        storage.stop(0);
        assertEquals("Download error: java.io.IOException: Premature EOF", ShadowToast.getTextOfLatestToast());
        // A partial 4 KB download leaves no file at city 2's path.
        assertFalse(new File(Common.getFilePathForCity(2)).exists());

        // Port 1 is expected to refuse the connection, which surfaces as an error dialog rather
        // than a toast.
        serviceUrl.set(StorageManager.getInstance(app), "http://127.0.0.1:1/");
        activity.findViewById(R.id.downloadMilanButton).performClick();
        String title = activity.getString(R.string.s_title_error_download_database);
        // Waits until the latest dialog carries the download-error title, because some other
        // dialog may have been the latest before.
        idleUntil(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void selectingACityShowsOnlyItsTickAndOpensItsDatabase() throws Exception {
        // Selecting 3 and then 1 leaves Turin current, so the view opens with only Turin's tick
        // visible.
        selectCity(3);
        selectCity(1);
        MainActivity activity = openDatabases();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedTurinImageView).getVisibility());

        activity.findViewById(R.id.selectRomeButton).performClick();
        // Pressing Rome's select stores 3 as the current database. The other ticks become
        // INVISIBLE rather than GONE, so they keep their space in the layout.
        assertEquals(3, SettingsManager.getInstance(app).getCurrentlySelectedDatabase());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectedTurinImageView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectedMilanImageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedRomeImageView).getVisibility());
        // A stop id found only in Rome's data resolving to a name shows that DatabaseManager now
        // reads Rome's file.
        assertEquals("TERMINI", DatabaseManager.getInstance(app).getStopWithStopId("70001").stop_name);
    }

    /**
     * Flattens routes to "short name/weekday", for example "4/2", so order and day type are
     * compared in one list.
     */
    private static List<String> names(ArrayList<BusRoute> routes) {
        List<String> names = new ArrayList<String>();
        for (BusRoute route : routes) {
            names.add(route.route_short_name + "/" + route.weekday);
        }
        return names;
    }

    @Test
    public void queriesAnswerFromTheSelectedDatabase() throws Exception {
        DatabaseManager dm = DatabaseManager.getInstance(app);
        // With no city selected, every query returns empty or null instead of failing.
        assertTrue(dm.getBusStopsArray().isEmpty());
        assertNull(dm.getStopWithStopId("101"));
        assertTrue(dm.getRoutesWhereRouteShortNameIsLike("").isEmpty());

        selectCity(1);
        assertEquals(5, dm.getBusStopsArray().size());
        // Stop code "1" and stop id "101" are separate keys: looking the id up as a code finds
        // nothing.
        assertEquals("101", dm.getStopWithStopCode("1").stop_id);
        assertNull(dm.getStopWithStopCode("101"));
        assertEquals(45.0620, dm.getStopWithStopId("101").stop_lat, 1e-9);
        // An empty pattern lists all five routes. "1" keeps 10, 15 and 1a and drops both entries
        // for 4.
        assertEquals(Arrays.asList("4/1", "4/2", "10/1", "15/1", "1a/2"), names(dm.getRoutesWhereRouteShortNameIsLike("")));
        assertEquals(Arrays.asList("10/1", "15/1", "1a/2"), names(dm.getRoutesWhereRouteShortNameIsLike("1")));
        // Group 4_2 yields its stop ids in the order 104, 103, 102, 101.
        assertEquals(Arrays.asList("104", "103", "102", "101"), dm.getRouteTripForRouteGroup("4_2"));
        assertEquals(4, dm.getRoutesForStopId("101").size());
        // In city 1 the stop number is the stop code, "1" for id 101.
        assertEquals("1", dm.getStopNumberFromBusStop(dm.getStopWithStopId("101")));

        selectCity(2);
        // In city 2 the first argument, 11001, comes back as the stop number rather than 901.
        assertEquals("11001", dm.getStopNumberFromStopId("11001", "901"));
    }
}
